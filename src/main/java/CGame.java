import javax.microedition.lcdui.Display;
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
	}

	public static void initMusic() {
		music = new MusicPlayer();
	}

	public static void exitApp() {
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
