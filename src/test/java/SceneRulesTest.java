/*
 * Unit tests that set GameCore's static fields directly, call its viewport, scroll, layout,
 * map-loading and loading-bar routines, and then check the fields or pixels these produce. view
 * sets up a 100x80 screen, 10-pixel tiles and a map of the given size, then calls updateViewport
 * so later calls see the new sizes. All of this state is static, so each test sets what it reads,
 * and values left by one test can carry into the next.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SceneRulesTest {
	private static void view(int cols, int rows) {
		GameCore.screenWidth = 100;
		GameCore.screenHeight = 80;
		GameCore.tileWidth = GameCore.tileHeight = 10;
		GameCore.mapCols = GameCore.totalCols = cols;
		GameCore.mapRows = GameCore.totalRows = rows;
		GameCore.updateViewport();
	}

	@Test
	public void scrollStopsAtTheMapEdgesAndTheCameraLagsBehindItsTarget() {
		view(30, 20);
		GameCore.viewReady = true;
		GameCore.cameraX = GameCore.cameraY = GameCore.scrollMinX;
		GameCore.targetX = 1000 << 7;
		GameCore.targetY = -5;
		GameCore.clampScroll();
		// Targets carry 7 fractional bits. The x target of 1000 pixels is pulled back to 250, 50
		// short of the 300-pixel map width. The y target of -5 is raised to 40.
		assertEquals((300 - 50) << 7, GameCore.targetX);
		assertEquals(40 << 7, GameCore.targetY);
		GameCore.cameraLag = 1;
		GameCore.beginFrame();
		// With lag 1 a single frame only takes the view to 100.
		assertEquals(100, GameCore.viewX);
		GameCore.cameraLag = 0;
		GameCore.beginFrame();
		// With lag 0 the view lands on 200, the clamped target less 50.
		assertEquals(200, GameCore.viewX);
		assertEquals(0, GameCore.viewY);
		// A 5x5 map is 50 pixels wide, narrower than the 100-pixel screen, so viewX stays 0
		// whatever the target.
		view(5, 5);
		GameCore.targetX = 1000 << 7;
		GameCore.clampScroll();
		GameCore.beginFrame();
		assertEquals(0, GameCore.viewX);
	}

	@Test
	public void layoutsPickRowsOrColumnsOfTheWholeMap() {
		view(8, 6);
		// Mode 0 reads a one-byte row from layoutAddress + row: row 0 reads byte 5 at address 1,
		// giving 2 + 5 * 8. Row 2 is not below mapRows 2, so it gives -1.
		ScriptEngine.script = new byte[] { 0, 5, 2, 3, 1, 0 };
		GameCore.layoutAddress = 1;
		GameCore.layoutMode = 0;
		GameCore.mapRows = 2;
		assertEquals(2 + 5 * 8, GameCore.tileIndexAt(2, 0));
		assertEquals(-1, GameCore.tileIndexAt(2, 2));
		GameCore.layoutMode = 1;
		// Mode 1 reads two bytes per row, low first: row 1 reads address 3, giving 3 + 1 * 256 =
		// 259.
		assertEquals(2 + 259 * 8, GameCore.tileIndexAt(2, 1));
		GameCore.layoutMode = 2;
		GameCore.mapRows = 6;
		GameCore.mapCols = 3;
		// Mode 2 maps the column instead: column 2 reads byte 3 at address 3, and row 4 is kept.
		// Column 3 is not below mapCols 3, so it gives -1.
		assertEquals(3 + 4 * 8, GameCore.tileIndexAt(2, 4));
		assertEquals(-1, GameCore.tileIndexAt(3, 0));
		GameCore.layoutMode = -1;
		assertEquals(-1, GameCore.tileIndexAt(-1, 0));
	}

	@Test
	public void mapFileGivesTilesFlagsAndTheSpriteLayer() throws Exception {
		GameData.put("m.map", GameData.map(12, 6, 3, 2, new int[] { 1, 2, 3, 4, 5, 6 }, new int[] { 0, 0, 9, 0, 0, 1 }));
		GameCore.layoutMode = -1;
		assertEquals(true, GameCore.loadMap("m", 0));
		assertEquals(12, GameCore.tileWidth);
		assertEquals(6, GameCore.tileHeight);
		assertEquals(3, GameCore.totalCols);
		// Row 1, column 0 of a 3-column map is tiles[3], which is 4. Flags at (2, 0) are flags[2],
		// which is 9.
		assertEquals(4, GameCore.tileValues[GameCore.tileIndexAt(0, 1)]);
		assertEquals(9, GameCore.tileFlags[GameCore.tileIndexAt(2, 0)]);
		GameCore.loadMap("m", 1);
		// Loading with 1 fills mainLayer from the tile values, so mainLayer[5] is tiles[5], which
		// is 6.
		assertEquals(6, GameCore.mainLayer[5]);
		assertEquals(false, GameCore.loadMap("none", 0));
	}

	@Test
	public void loadingBarShowsTheProgressInItsColour() {
		GameCore.screenWidth = 100;
		GameCore.screenHeight = 80;
		PixelSurface surface = new PixelSurface(100, 80);
		GameCore.loadingScreenEnabled = GameCore.loadingBarEnabled = true;
		GameCore.loadingBarX = 10;
		GameCore.loadingBarY = 20;
		GameCore.loadingBarColor = 0x1C;
		GameCore.progress = 50;
		GameCore.paintLoading(surface);
		// With colour 0x1C and progress 50, the bar starts at x 10 and reaches column 49 of row 20
		// in green, stopping before column 50. Row 24 at x 10 stays unpainted.
		assertEquals(0x00FF00, surface.pixels[20 * 100 + 49] & 0xFFFFFF);
		assertEquals(0, surface.pixels[20 * 100 + 50]);
		assertEquals(0, surface.pixels[24 * 100 + 10]);
	}

	@Test
	public void aSceneWhoseBitmapsAreMissingLoadsAndRuns() throws Exception {
		GameData.put("m.map", GameData.map(12, 6, 3, 2, new int[6], new int[6]));
		// The first script names the bitmap "none", which has no file. The scene must still reach
		// the second script, which sets the background colour the assertions check.
		GameData.run(3, new Script().op(51).str("m").ext(0).str("none").ext(11, 1), new Script().ext(229).s32(0x123456).op(17, 5).s16(6));
		assertEquals(true, CGame.active);
		assertEquals("the scene runs", 0x123456, GameCore.backgroundColor);
		assertEquals(0, GameCore.overlayFrameCount);
		assertEquals(null, GameCore.backgroundImage);
	}
}
