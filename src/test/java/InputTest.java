/*
 * Starts one game in the Headless host whose script registers press and release handlers and loops
 * over key checks, then sends key and pointer events to its GameScreen by reflection. The checks
 * read object 0's worldX and the global variables that the handlers and branches set: counts of
 * presses and releases, sums of event values, and var 7, which grows while no release is due. All
 * tests share the game and its globals, so the later two read the current values first and compare
 * differences.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Keys and the pointer sent to GameScreen drive a script in the Headless host. */
public class InputTest {
	static Object screen;

	@BeforeClass
	public static void start() throws Exception {
		// The two ext 114 handlers get their script addresses later, through patch(3, onPress) and
		// patch(8, onRelease).
		Script s = new Script().ext(114, 0).s16(0).ext(114, 1).s16(0).ext(16).str("t").ext(230).ext(62, 0, 0).op(18, 20, 20, 0);
		int loop = s.here();
		// Five checks in a row, four bytes each. The 16-bit address after each is patched at loop
		// + 2, + 6, + 10, + 14 and + 18 to the branch defined below.
		s.op(47, 5).s16(0).op(19, 8).s16(0).op(46, 8).s16(0).op(46, -9).s16(0).op(19, 13).s16(0);
		s.op(25, 4).op(17, 5).s16(loop);
		int right = s.here();
		s.op(9, 32, 0).op(15);
		int fire = s.here();
		s.op(11, 1).op(15);
		int release = s.here();
		s.op(11, 2).op(15);
		int notReleased = s.here();
		s.op(11, 7).op(15);
		int tap = s.here();
		s.ext(45, 5, 6).op(35 | 0xC0).s16(5, 6).op(15);
		int onPress = s.here();
		// The checks below show that onPress counts in var 3 and adds the event's value to var 10,
		// and that onRelease does the same with var 4 and var 12.
		s.op(11, 3).ext(84, 11).op(0x4A, 10, 11).op(15);
		int onRelease = s.here();
		s.op(11, 4).ext(84, 11).op(0x4A, 12, 11).op(15);
		s.patch(3, onPress).patch(8, onRelease);
		s.patch(loop + 2, right).patch(loop + 6, fire).patch(loop + 10, release).patch(loop + 14, notReleased).patch(loop + 18, tap);
		GameRun.start(SpritesTest.game(s));
		screen = GameRun.get("CGame", "screen");
		GameRun.waitFrames(2);
	}

	/**
	 * Waits two frames so that the queued event has reached its handler before the caller checks.
	 */
	static void event(String name, int... args) throws Exception {
		send(name, args);
		GameRun.waitFrames(2);
	}

	/**
	 * getDeclaredMethod with all-int parameters finds the protected key and pointer callbacks, and
	 * setAccessible lets invoke call them.
	 */
	static void send(String name, int... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, int.class);
		Method m = screen.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++)
			values[i] = args[i];
		m.invoke(screen, values);
	}

	/**
	 * Asks the game's Canvas for the key code of a game action.
	 */
	static int code(int action) throws Exception {
		return (Integer) screen.getClass().getMethod("getKeyCode", int.class).invoke(screen, action);
	}

	static int var(int n) throws Exception {
		return ((int[]) GameRun.get("ScriptEngine", "globalVars"))[n];
	}

	/**
	 * The worldX of the first entry of ScriptEngine.objects.
	 */
	static int worldX() throws Exception {
		return (Integer) GameRun.get(((Object[]) GameRun.get("ScriptEngine", "objects"))[0], "worldX");
	}

	@Test
	public void keysAndThePointerMoveTheObjectAndCallTheScript() throws Exception {
		int x = worldX();
		event("keyPressed", code(5));
		GameRun.waitFrames(3);
		// The key stays held through event's two frames and the three here, so five frames at no
		// less than 8 each give x + 40.
		assertTrue("a held key moves every frame", worldX() >= x + 5 * 8);
		event("keyReleased", code(5));
		x = worldX();
		GameRun.waitFrames(3);
		assertEquals("a released key stops", x, worldX());
		event("keyPressed", code(8));
		GameRun.waitFrames(3);
		// Though the key is held for several frames, the press sets var 1 only once.
		assertEquals("a press is consumed once", 1, var(1));
		event("keyReleased", code(8));
		assertEquals("a release is taken once", 1, var(2));
		assertTrue("press and release handlers", var(3) >= 2 && var(4) >= 2);
		int waiting = var(7);
		GameRun.waitFrames(2);
		// With no release due, var 7 keeps rising from frame to frame.
		assertTrue("a negative counter calls while no release is due", var(7) > waiting);
		event("keyPressed", code(9));
		event("keyReleased", code(9));
		waiting = var(7);
		GameRun.waitFrames(3);
		// Once key 9 has been pressed and released, var 7 no longer changes.
		assertEquals(waiting, var(7));
		// Key code 35 is not one that the loop checks, so vars 1 and 2 stay at 1.
		event("keyPressed", 35);
		event("keyReleased", 35);
		assertEquals(1, var(1));
		assertEquals(1, var(2));
		event("pointerPressed", 100, 150);
		event("pointerReleased", 100, 150);
		assertEquals("a tap moves it to the tapped place", 100, worldX());
	}

	@Test
	public void eventsOfOneFrameReachTheirHandlersInTurnWithTheirOwnValues() throws Exception {
		int presses = var(3), releases = var(4), pressSum = var(10), releaseSum = var(12);
		// Four events arrive within one frame, and a fifth through queueEvent(7). dispatch hands
		// over at most one event a frame, so eight frames leave room for the presses 42, 35 and 7
		// (sum 84) and the releases 42 and 35 (sum 77).
		send("keyPressed", 42);
		send("keyPressed", 35);
		send("keyReleased", 42);
		send("keyReleased", 35);
		GameRun.loader.loadClass("GameScreen").getMethod("queueEvent", int.class).invoke(null, 7);
		GameRun.waitFrames(8);
		assertEquals(presses + 3, var(3));
		assertEquals(releases + 2, var(4));
		assertEquals("values of the presses", pressSum + 42 + 35 + 7, var(10));
		assertEquals("values of the releases", releaseSum + 42 + 35, var(12));
	}

	@Test
	public void repeatsOfAWaitingPressReachThePressHandlerOnce() throws Exception {
		int presses = var(3);
		send("keyPressed", 42);
		for (int i = 0; i < 5; i++)
			send("keyRepeated", 42);
		send("keyReleased", 42);
		GameRun.waitFrames(8);
		assertEquals(presses + 1, var(3));
	}
}
