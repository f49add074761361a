import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {
	static final int FRAME_MS = 50;

	public static PixelSurface screen;
	public static boolean redrawAll;
	public static int frameCounter;
	public static long startTime, resumeTime;
	public static int[] flags = new int[128];
	public static int[] flags2 = new int[128];
	public static int[] counters = new int[128];
	public static int keyState, keyCode, lastValue;

	private static Thread thread;
	private static boolean paused, restart = true, newFrame;

	public GameScreen() {
		setFullScreenMode(true);
	}

	public void start() {
		paused = false;
		if (thread != null)
			return;
		thread = new Thread(this);
		thread.start();
	}

	public static void pause() {
		paused = true;
	}

	public void resetState() {
		restart = true;
	}

	public static void ensureSound(boolean stop) {
	}

	public static void queueEvent(int value) {
		lastValue = value;
	}

	public void run() {
		GameCore.screenWidth = getWidth();
		GameCore.screenHeight = getHeight();
		GameCore.updateViewport();
		while (CGame.active) {
			long next = System.currentTimeMillis() + FRAME_MS;
			if (restart) {
				restart = false;
				startTime = System.currentTimeMillis();
				ScriptEngine.loadPreview();
			}
			if (paused || System.currentTimeMillis() < resumeTime)
				next = System.currentTimeMillis() + FRAME_MS;
			else if (GameCore.waitDuration > 0)
				GameCore.waitDuration--;
			else {
				ScriptEngine.exitApp();
				newFrame = true;
			}
			repaint();
			serviceRepaints();
			try {
				while (System.currentTimeMillis() < next)
					Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		CGame.exitApp();
	}

	protected void paint(Graphics g) {
		if (screen == null)
			return;
		if (GameCore.loading)
			GameCore.paintLoading(screen);
		else
			GameCore.drawing = false;
		if (!GameCore.loading && GameCore.frameDrawn && (newFrame || redrawAll)) {
			ScriptEngine.render(screen, !newFrame);
			newFrame = false;
			redrawAll = false;
		}
		screen.render(g, 0, 0, 0, 0, screen.width, screen.height);
	}
}
