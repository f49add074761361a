import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas of the game: one thread runs a frame every FRAME_MS, while the key and pointer callbacks
 * only record input for the next frames.
 */
public final class GameScreen extends Canvas implements Runnable {
	// a frame every 50 ms; ext 161 holds the scripts for waitDuration frames
	static final int FRAME_MS = 50;

	public static PixelSurface screen;
	public static boolean redrawAll;
	public static int frameCounter;
	public static long startTime, resumeTime;
	public static int[] flags = new int[128];
	public static int[] held = new int[128];
	public static int[] counters = new int[128];
	public static int keyState, keyCode, lastValue;

	// key number of the pointer; keys count by their code (0-127) and by their game action
	static final int POINTER = 13;

	private static Thread thread;
	private static boolean paused, restart = true, newFrame;
	private static boolean idle, soundPaused;
	// events waiting for their handlers, in the order they came: key number << 1, bit 0 set for a release
	private static final Vector events = new Vector();

	public GameScreen() {
		setFullScreenMode(true);
	}

	public void start() {
		paused = false;
		ensureSound(false);
		// A second start only unpauses, so the one game thread keeps running and no second loop is
		// created.
		if (thread != null)
			return;
		thread = new Thread(this);
		thread.start();
	}

	public static void pause() {
		paused = true;
		ensureSound(true);
	}

	public void resetState() {
		restart = true;
	}

	// true: the music stops with the game; false: a track that was playing then plays on
	public static void ensureSound(boolean stop) {
		if (CGame.music == null)
			return;
		if (stop) {
			// Remembers whether a track was playing, so start resumes only music that the pause
			// interrupted.
			soundPaused = CGame.music.isPlaying();
			CGame.music.stopAll();
		} else if (soundPaused && CGame.enabled) {
			CGame.music.resume();
			soundPaused = false;
		}
	}

	// a press of key number value: flags it and queues it for the press handler, unless it already waits there
	public static void queueEvent(int value) {
		if (value > 0 && value < flags.length)
			flags[value] = 1;
		// The press is wrapped as value << 1 with bit 0 clear, so a press still waiting is not
		// queued again and key repeats collapse into one event.
		if (!events.contains(new Integer(value << 1)))
			events.addElement(new Integer(value << 1));
	}

	private void key(int code, boolean down) {
		int action = 0;
		// getGameAction throws for a code that is not a key, and then only the raw code is
		// recorded.
		try {
			action = getGameAction(code);
		} catch (Exception e) {
		}
		if (down)
			keyCode = code;
		// Codes of 0 or below, or 128 and up, reach held only through their game action.
		if (code > 0 && code < flags.length)
			hold(code, down);
		if (action > 0)
			hold(action, down);
	}

	// held keys are in held[] and keyState; a release stamps counters with the next frame
	private static void hold(int n, boolean down) {
		held[n] = down ? 1 : 0;
		// keyState is an int bitmask, so only key numbers below 32 get a bit.
		if (n < 32)
			keyState = down ? keyState | 1 << n : keyState & ~(1 << n);
		if (down)
			queueEvent(n);
		else {
			// The release is stamped with the frame after the current one.
			counters[n] = frameCounter + 1;
			events.addElement(new Integer(n << 1 | 1));
		}
	}

	protected void keyPressed(int code) {
		key(code, true);
	}

	protected void keyRepeated(int code) {
		key(code, true);
	}

	protected void keyReleased(int code) {
		key(code, false);
	}

	protected void pointerPressed(int x, int y) {
		// The position is stored before the press is queued, so the handler sees the new point.
		pointerDragged(x, y);
		hold(POINTER, true);
	}

	protected void pointerDragged(int x, int y) {
		GameCore.pointerX = x;
		GameCore.pointerY = y;
	}

	protected void pointerReleased(int x, int y) {
		pointerDragged(x, y);
		hold(POINTER, false);
	}

	protected void hideNotify() {
		idle = true;
	}

	// before a frame: the next waiting event goes to its handler (ext 114 press or release) with its value in
	// lastValue; with none waiting, the idle handler (ext 113)
	private static void dispatch() {
		if (!events.isEmpty()) {
			int e = ((Integer) events.firstElement()).intValue();
			lastValue = e >> 1;
			// An event leaves the queue only when its handler returns true, so a refused event is
			// offered again next frame. A handler of -1 counts as done.
			if (call((e & 1) != 0 ? GameCore.releaseHandler : GameCore.pressHandler))
				events.removeElementAt(0);
		} else if (idle)
			idle = !call(GameCore.idleHandler);
	}

	private static boolean call(int handler) {
		return handler == -1 || ScriptEngine.callHandler(handler);
	}

	public void run() {
		GameCore.screenWidth = getWidth();
		GameCore.screenHeight = getHeight();
		GameCore.updateViewport();
		while (CGame.active) {
			// The deadline is taken before the frame's work, so the loop keeps a FRAME_MS period
			// unless the work takes longer than that.
			long next = System.currentTimeMillis() + FRAME_MS;
			if (restart) {
				restart = false;
				startTime = System.currentTimeMillis();
				ScriptEngine.startGame();
			}
			if (!paused && System.currentTimeMillis() >= resumeTime) {
				// While waitDuration counts down, no events are dispatched and the scripts do not
				// run, but the screen is still repainted.
				if (GameCore.waitDuration > 0)
					GameCore.waitDuration--;
				else {
					dispatch();
					ScriptEngine.updateFrame();
					newFrame = true;
				}
			}
			repaint();
			serviceRepaints();
			try {
				while (System.currentTimeMillis() < next)
					Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		// The loop ends once CGame.active turns false.
		CGame.exitApp();
	}

	protected void paint(Graphics g) {
		if (screen == null)
			return;
		if (GameCore.loading)
			GameCore.paintLoading(screen);
		else
			GameCore.drawing = false;
		// a repaint without a new frame plays the last one again, so that the effect tints it once
		if (!GameCore.loading && GameCore.frameDrawn) {
			ScriptEngine.render(screen, !newFrame);
			newFrame = false;
		}
		screen.render(g, 0, 0, 0, 0, screen.width, screen.height);
	}
}
