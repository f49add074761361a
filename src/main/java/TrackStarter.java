/**
 * Calls startTrack on the given player with the given index from a thread of its own, once
 * started.
 */
final class TrackStarter extends Thread {
	private final int index;
	private final MusicPlayer player;

	TrackStarter(int index, MusicPlayer player) {
		this.index = index;
		this.player = player;
	}

	public void run() {
		player.startTrack(index);
	}
}
