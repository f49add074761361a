/*
 * End-to-end test that starts the game in the host with a 40x30 map, tile and overlay bitmaps and
 * two scripts, then polls pixels and fields as frames pass. It first waits for a red pixel at (10,
 * 50), taken as the loading bar. It then checks the ground flags read by the scene script and the
 * first tiles drawn, that viewX grows while the walker moves, and that viewX settles at the map's
 * right edge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** A scene load with map, background, overlay and loading bar, then a walk with the camera following. */
public class ScenesTest {
	static final int COLS = 40, ROWS = 30;

	@Test
	public void sceneLoadsWithItsMapAndTheViewFollowsTheWalkerToTheEdge() throws Exception {
		int[] tiles = new int[COLS * ROWS];
		int[] flags = new int[COLS * ROWS];
		for (int r = 0; r < ROWS; r++) {
			// Columns 0 and 39 of every row get tile 1. Because r only runs to ROWS, flag 1 goes
			// into the first 30 cells of the bottom row.
			tiles[r * COLS] = tiles[r * COLS + COLS - 1] = 1;
			flags[(ROWS - 1) * COLS + r] = 1;
		}
		int[] twoTiles = new int[128];
		// Each 16-pixel row holds 8 pixels of index 0 and then 8 of index 1, so a 16x8 bitmap
		// carries two 8x8 tiles.
		for (int i = 0; i < 128; i++)
			twoTiles[i] = i % 16 < 8 ? 0 : 1;
		Script start = new Script().op(51).str("bg").ext(16).str("t").ext(0).str("ov").ext(187, 0).ext(187, 2, 10, 50, 0xE0)
				.ext(11, 1);
		Script scene = new Script().op(18, 20, 100, 0).ext(62, 0, 0).ext(211, 5, 29, 1).ext(211, 5, 28, 2);
		int loop = scene.here();
		scene.op(9, 32, 0).ext(15).op(25, 4).op(17, 5).s16(loop);
		Map<String, byte[]> files = SpritesTest.game(start, scene);
		files.put("bg.map", GameData.map(8, 8, COLS, ROWS, tiles, flags));
		files.put("bg.bmp", GameData.bmp(16, 8, new int[] { 0x204020, 0x804020 }, twoTiles));
		files.put("ov.bmp", GameData.bmp(16, 8, new int[] { 0xFF00FF, 0xFFFFFF }, twoTiles));
		GameRun.start(files);
		boolean bar = false;
		// Up to 1000 polls with 3 ms sleeps between them; the loop stops as soon as the bar pixel
		// shows.
		for (int i = 0; i < 1000 && !bar; i++, Thread.sleep(3))
			bar = GameRun.get("GameScreen", "screen") != null && GameRun.pixel(10, 50) == 0xFF0000;
		assertTrue("no loading bar", bar);
		GameRun.waitFrames(3);
		int[] vars = (int[]) GameRun.get("ScriptEngine", "globalVars");
		assertEquals("flag of a ground cell", 1, vars[1]);
		assertEquals(0, vars[2]);
		assertEquals("overlay over tile 1", 0xFFFFFF, GameRun.pixel(3, 10));
		assertEquals("background tile 0", 0x204020, GameRun.pixel(12, 10));
		int viewX = (Integer) GameRun.get("GameCore", "viewX");
		GameRun.waitFrames(20);
		assertTrue("the view did not follow", (Integer) GameRun.get("GameCore", "viewX") > viewX);
		assertEquals("the walker in the middle", 0x0000FF, GameRun.pixel(94, 102));
		GameRun.waitFrames(60);
		// The map is 40 * 8 = 320 pixels wide, so the view must stop at 320 - 176 = 144.
		assertEquals("the view stops at the map's edge", COLS * 8 - 176, GameRun.get("GameCore", "viewX"));
		assertEquals(0xFFFFFF, GameRun.pixel(170, 10));
		assertEquals(0x204020, GameRun.pixel(160, 10));
	}
}
