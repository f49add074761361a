/*
 * Starts one shared game before all tests, with a table of six frame entries over banks 0 to 2, a
 * 2x2 BMP and a script that places objects, a static sprite and images. The tests then check
 * pixels on screen. game builds those files for any main script plus extra scripts, and other
 * tests reuse it and replace or add files in the map it returns. The script's call site holds zero
 * addresses that patch later fills with the addresses of parts a and b, assembled after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Objects, static sprites and images from a two-bank table, through CGame in the Headless host. */
public class SpritesTest {
	/**
	 * Index 0 is magenta, which the sprite rules test shows is left unpainted.
	 */
	static final int[] PALETTE = { 0xFF00FF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00 };
	/**
	 * Width 4 and height 2, followed by the 8 colour indices.
	 */
	static final int[] ARROW = { 4, 2, 1, 1, 1, 2, 1, 1, 1, 2 };
	static final int[] YELLOW = { 4, 2, 4, 4, 4, 4, 4, 4, 4, 4 };

	static Map<String, byte[]> game(Script main, Script... more) {
		// A 6x6 frame whose 36 pixels are all index 3, blue.
		int[] box = new int[38];
		box[0] = box[1] = 6;
		java.util.Arrays.fill(box, 2, 38, 3);
		int arrow = GameData.offset(PALETTE, 0, ARROW, YELLOW);
		int yellow = GameData.offset(PALETTE, 1, ARROW, YELLOW);
		Map<String, byte[]> files = new HashMap<>();
		files.put("t.bin", GameData.table(new int[] { 65535, 65535, 65535 }, new int[0],
				new int[] { 0, arrow, 4, 2, 0, 0, 0 }, new int[] { 0, yellow, 4, 2, 0, 0, 0 },
				new int[] { 0, arrow, 4, 2, 0, 0, 1 }, new int[] { 0, yellow, 4, 2, 0, 0, 1 },
				new int[] { 1, GameData.offset(PALETTE, 0), 6, 6, 0, 0, 0 }, new int[] { 2, 0, 6, 6, 0, 0, 0 }));
		files.put("t0.rls", GameData.bank(PALETTE, ARROW, YELLOW));
		files.put("t1.rls", GameData.bank(PALETTE, box));
		// Palette black, white, red; the pixel indices are 1, 2 in the top row and 2, 1 in the
		// bottom row.
		files.put("i.bmp", GameData.bmp(2, 2, new int[] { 0, 0xFFFFFF, 0xFF0000 }, 1, 2, 2, 1));
		Script[] all = new Script[more.length + 1];
		all[0] = main;
		System.arraycopy(more, 0, all, 1, more.length);
		// main is packed first, so it is script 0.
		files.put("allscripts1.bin", Script.pack(all));
		return files;
	}

	@BeforeClass
	public static void start() throws Exception {
		Script s = new Script().ext(229).s32(0x101010).ext(16).str("t").ext(230).ext(62, 0, 0);
		int call = s.here();
		// The two s16(0) values sit at call + 2 and call + 6 and are filled in by the patch calls
		// at startup.
		s.op(49, 1).s16(0).op(49, 0).s16(0);
		s.op(18, 60, 10, 0).ext(125, 4, 0).op(18, 80, 10, 0).ext(125, 5, 0);
		s.ext(134, 2).ext(139, 0).ext(136, 0).str("i.bmp").ext(139, 1).ext(140, 3, 3).op(32, 0, 255, 0).ext(141, 1, 1);
		int loop = s.here();
		s.op(18, 10, 40, 0).ext(139, 0).ext(138, 0, 0).op(18, 30, 40, 0).ext(139, 1).ext(138, 0, 0).op(17, 5).s16(loop);
		int a = s.here();
		s.op(18, 10, 10, 0);
		int loopA = s.here();
		s.ext(23, 0, 2).ext(12, -1).ext(36, 0).op(17, 5).s16(loopA);
		int b = s.here();
		// b + 4 points at op 26, just past the four bytes of op 18.
		s.op(18, 12, 11, 0).op(26, 2).op(5).s16(b + 4);
		GameRun.start(game(s.patch(call + 2, a).patch(call + 6, b)));
		// Four frames pass before any test reads pixels.
		GameRun.waitFrames(4);
	}

	@Test
	public void objectsSpritesAndImagesShowAtTheirPlaces() throws Exception {
		Set<Integer> seen = new HashSet<>();
		// Samples six frames. Both red and yellow must appear, so the shown frame changed.
		for (int i = 0; i < 6; i++) {
			seen.add(GameRun.pixel(10, 10));
			assertFalse("the lower object drew over the upper one", GameRun.pixel(12, 11) == 0x00FF00);
			GameRun.waitFrames(1);
		}
		assertTrue("the animation did not advance", seen.contains(0xFF0000) && seen.contains(0xFFFF00));
		assertEquals("flipped frame", 0x00FF00, GameRun.pixel(12, 12));
		assertEquals(0xFF0000, GameRun.pixel(15, 12));
		assertEquals("static sprite", 0x0000FF, GameRun.pixel(65, 15));
		assertEquals("frame of a missing bank", 0x101010, GameRun.pixel(82, 12));
		assertEquals("BMP image", 0xFFFFFF, GameRun.pixel(10, 40));
		assertEquals(0xFF0000, GameRun.pixel(11, 40));
		assertEquals("created image", 0xFFFFFF, GameRun.pixel(30, 40));
		assertEquals(0x00FF00, GameRun.pixel(31, 41));
		assertEquals("ext 12 found the overlapping object", 2, ((int[]) GameRun.get("ScriptEngine", "globalVars"))[0]);
	}
}
