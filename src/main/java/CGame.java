/*
 * MIDlet entry point: the constructor builds the shared GameScreen and a player listener, startApp
 * shows and starts that screen, and pauseApp pauses it. The static fields hand the MIDlet,
 * display, screen and music player to other classes. initMusic must run after the constructor
 * because it reads instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet {
	public static GameScreen	screen = null;
	public static CGame		instance;
	public static Display		display;
	public static boolean		enabled = true;
	public static MusicPlayer	music;
	public static boolean		active = true;
	public static PlayerListener	playerListener;

	public CGame() {
		instance = this;
		screen = new GameScreen();
		// no track plays while the sound is off, also one that a TrackStarter starts late
		playerListener = new PlayerListener() {
			public void playerUpdate(Player player, String event, Object data) {
				try {
					if (!enabled && PlayerListener.STARTED.equals(event))
						player.stop();
				} catch (Exception e) {
				}
			}
		};
	}

	// the attribute Sound-Flags sets MusicPlayer's flags
	public static void initMusic() {
		try {
			// A missing or non-numeric attribute makes parseInt throw, so the flags keep their
			// previous value; the player is built either way.
			MusicPlayer.setFlags(Integer.parseInt(instance.getAppProperty("Sound-Flags")));
		} catch (Exception e) {
		}
		music = new MusicPlayer();
	}

	public static void exitApp() {
		// Players are released only when flag bit 0 is set and initMusic has run; the app is
		// destroyed in both cases.
		if (((MusicPlayer.getFlags() & 1) != 0) && music != null)
			music.releasePlayers();
		instance.notifyDestroyed();
	}

	// shows the loading screen while a scene loads
	void tick() {
		screen.repaint();
		screen.serviceRepaints();
	}

	public void startApp() {
		display = Display.getDisplay( this );
		display.setCurrent(screen);
		screen.start();
	}

	public void pauseApp() {
		GameScreen.pause();
	}

	protected void destroyApp(boolean unconditional) {
	}
}
