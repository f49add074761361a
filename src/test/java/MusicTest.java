/*
 * Builds a short silent WAV and a one-note MIDI file, maps tracks to them through s.map, and runs
 * scripts whose ext 198 calls play, loop, stop and release tracks in the Headless host. The checks
 * read MusicPlayer's players array or its current player by reflection. They compare Player states
 * after keys queued straight into GameScreen, and after GameScreen.pause and the screen's start,
 * which stop and resume the music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

/** Tracks of /s.map played by ext 198 through MMAPI in the Headless host (needs an audio device, see .ci/run). */
public class MusicTest {
	/**
	 * Eleven 32-bit header words are written little-endian, then the samples, each 128; at 8000
	 * samples a second, 2400 of them last 0.3 s.
	 */
	static byte[] wav(int samples) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] header = { 0x46464952, 36 + samples, 0x45564157, 0x20746d66, 16, 0x10001, 8000, 8000, 0x80001, 0x61746164,
				samples };
		for (int v : header)
			for (int i = 0; i < 4; i++)
				out.write(v >> 8 * i);
		for (int i = 0; i < samples; i++)
			out.write(128);
		return out.toByteArray();
	}

	/**
	 * One note 60 held for 12 ticks at 24 a quarter note, then the end-of-track meta event 0x2F,
	 * written as a type 0 file.
	 */
	static byte[] midi() throws Exception {
		Sequence seq = new Sequence(Sequence.PPQ, 24);
		Track track = seq.createTrack();
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 64), 0));
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 12));
		track.add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), 12));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MidiSystem.write(seq, 0, out);
		return out.toByteArray();
	}

	/**
	 * Queues a press of key number n straight into GameScreen, with no key code, and gives it
	 * three frames.
	 */
	static void key(int n) throws Exception {
		GameRun.loader.loadClass("GameScreen").getMethod("queueEvent", int.class).invoke(null, n);
		GameRun.waitFrames(3);
	}

	@Test
	public void scriptPlaysLoopsStopsAndReleasesTracks() throws Exception {
		// Track 7 plays first. The loop then checks keys 1 to 6, and each check's jump address at
		// loop + 2 + 4k is patched to the k-th call script, ended by op 15.
		Script s = new Script().ext(198, 0, 7);
		int loop = s.here();
		for (int k = 1; k <= 6; k++)
			s.op(19, k).s16(0);
		s.op(17, 5).s16(loop);
		Script[] calls = { new Script().ext(198, 0, 0), new Script().ext(198, 3, 2).ext(198, 0, 1),
				new Script().ext(198, 4, 0).ext(198, 0, 1), new Script().ext(198, 4, 1).ext(198, 0, 1).ext(198, 0, 7),
				new Script().ext(198, 0, -1), new Script().op(5).s16(0x7000) };
		for (int k = 0; k < 6; k++) {
			s.patch(loop + 2 + 4 * k, s.here());
			s.op(calls[k].op(15).bytes());
		}
		Map<String, byte[]> files = SpritesTest.game(s);
		files.put("s.map", new byte[] { 3, 0, 1, 0, 2, 7, 6 });
		files.put("0", wav(2400));
		files.put("1", midi());
		files.put("META-INF/MANIFEST.MF", "MIDlet-Name: M\nMIDlet-Vendor: K\nMIDlet-Version: 1\nSound-Flags: 1\n".getBytes());
		GameRun.start(files);
		GameRun.waitFrames(2);
		Object music = GameRun.get("CGame", "music");
		Player[] players = (Player[]) GameRun.get(music, "players");
		CountDownLatch ended = new CountDownLatch(1);
		// The listener counts the latch down at END_OF_MEDIA, so the wait below ends as soon as
		// the WAV track has played out, or fails after 5 s.
		players[0].addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player p, String event, Object data) {
				if (PlayerListener.END_OF_MEDIA.equals(event))
					ended.countDown();
			}
		});
		key(1);
		assertTrue("the WAV track did not reach its end", ended.await(5, TimeUnit.SECONDS));
		key(2);
		assertEquals(Player.STARTED, players[1].getState());
		// At the MIDI default of 120 beats a minute, the 12-tick note at 24 a beat ends in 0.25 s,
		// so a player still STARTED after 1.5 s is looping.
		Thread.sleep(1500);
		assertEquals("ext 198/3 makes it loop", Player.STARTED, players[1].getState());
		key(3);
		assertEquals("ext 198/4 0 stops it and plays do nothing", Player.PREFETCHED, players[1].getState());
		key(4);
		assertEquals(Player.STARTED, players[1].getState());
		Method pause = GameRun.loader.loadClass("GameScreen").getMethod("pause");
		// pause stops all music and remembers that a track was playing, so start resumes it.
		pause.invoke(null);
		assertEquals("paused with the game", Player.PREFETCHED, players[1].getState());
		Object screen = GameRun.get("CGame", "screen");
		screen.getClass().getMethod("start").invoke(screen);
		assertEquals("and back after", Player.STARTED, players[1].getState());
		// Key 5 calls ext 198/0 with -1, and no track is playing at the pause that follows, so
		// start leaves player 1 stopped.
		key(5);
		pause.invoke(null);
		screen.getClass().getMethod("start").invoke(screen);
		assertEquals("a stopped track stays stopped after", Player.PREFETCHED, players[1].getState());
		key(6);
		// Half a second lets the sixth key's script run before the players array is read again.
		Thread.sleep(500);
		assertNull("closing released the players", ((Object[]) GameRun.get(music, "players"))[1]);
	}

	@Test
	public void aNewTrackStopsThePlayingOneAndAMissingPlayerLeavesTheOthers() throws Exception {
		// Only files 1 and 2 exist here, so not every mapped track gets a player. Starting the
		// next track still stops player 1, while player 2 plays.
		Script s = new Script().ext(198, 0, 7).ext(198, 3, 2).ext(198, 0, 0).ext(198, 0, 1).op(17, 5).s16(16);
		Map<String, byte[]> files = SpritesTest.game(s);
		files.put("s.map", new byte[] { 2, 1, 2, 3, 6, 6, 6 });
		files.put("1", midi());
		files.put("2", midi());
		GameRun.start(files);
		GameRun.waitFrames(2);
		Player[] players = (Player[]) GameRun.get(GameRun.get("CGame", "music"), "players");
		assertEquals("stopped by the next track", Player.PREFETCHED, players[1].getState());
		assertEquals(Player.STARTED, players[2].getState());
	}

	@Test
	public void onDemandPlayersOpenTheTracksOwnPlayer() throws Exception {
		// With Sound-Flags 128, a track's player is opened when the track is asked for. Track 0
		// gets the MidiAudioPlayer of file 2, and asking for track 0 again on key 1 closes that
		// first player.
		Script s = new Script().ext(198, 0, 0).op(19, 1).s16(12).op(17, 5).s16(4).ext(198, 0, 0).op(15);
		Map<String, byte[]> files = SpritesTest.game(s);
		files.put("s.map", new byte[] { 3, 2, 0, 1, 3, 7, 7, 6 });
		files.put("0", wav(2400));
		files.put("1", wav(2400));
		files.put("2", midi());
		files.put("META-INF/MANIFEST.MF", "MIDlet-Name: M\nMIDlet-Vendor: K\nMIDlet-Version: 1\nSound-Flags: 128\n".getBytes());
		GameRun.start(files);
		GameRun.waitFrames(2);
		Player first = (Player) GameRun.get("MusicPlayer", "current");
		assertEquals("track 0 plays player 2", "MidiAudioPlayer", first.getClass().getSimpleName());
		key(1);
		assertEquals("asked again, the track closed its old player", Player.CLOSED, first.getState());
	}
}
