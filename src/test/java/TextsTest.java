/*
 * Builds a game whose font table maps characters to coloured blocks, then checks in a running game
 * that texts are drawn in that font, centred, wrapped and empty. game makes 448 font entries and
 * fills only A to C and the digits. It reuses SpritesTest.game for the other files, then replaces
 * the scripts, table, bank and text file. TEXTS is also read by TextRulesTest and SavesTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

/** Texts from the text file drawn in the table's font: one centred, one wrapped, one empty. */
public class TextsTest {
	/**
	 * Nine texts numbered from 0; texts 3 and 4 are empty.
	 */
	static final String TEXTS = "AB\nCAB\nA B C A B C\n\n\nAB|\n12\n%0-%1%%\nA A A A A A A A A A A A A A A A A A A A\n";

	/** A table whose font draws A, B, C as red, green, blue blocks of 4x6 and digits as yellow ones. */
	static Map<String, byte[]> game(Script... scripts) {
		// Width 4 and height 6, followed by 24 colour indices.
		int[] block = new int[26];
		block[0] = 4;
		block[1] = 6;
		int[][] colours = new int[4][];
		for (int c = 0; c < 4; c++) {
			colours[c] = block.clone();
			// Colour c + 1 gives red, green, blue or yellow from PALETTE.
			java.util.Arrays.fill(colours[c], 2, 26, c + 1);
		}
		// Entries are indexed by character code minus 32; all others stay zero.
		int[][] entries = new int[448][];
		for (int i = 0; i < 448; i++)
			entries[i] = new int[] { 0, 0, 0, 0, 0, 0, 0 };
		for (int ch = 'A'; ch <= 'C'; ch++)
			entries[ch - 32] = new int[] { 0, GameData.offset(SpritesTest.PALETTE, ch - 'A', colours), 4, 6, 0, 0, 0 };
		for (int ch = '0'; ch <= '9'; ch++)
			entries[ch - 32] = new int[] { 0, GameData.offset(SpritesTest.PALETTE, 3, colours), 4, 6, 0, 0, 0 };
		Map<String, byte[]> files = SpritesTest.game(scripts[0]);
		// Packs all scripts, replacing the file SpritesTest.game packed from scripts[0] alone.
		files.put("allscripts1.bin", Script.pack(scripts));
		files.put("t.bin", GameData.table(new int[] { 65535 }, new int[] { 0 }, entries));
		files.put("t0.rls", GameData.bank(SpritesTest.PALETTE, colours));
		files.put("text.txt", TEXTS.getBytes(StandardCharsets.ISO_8859_1));
		return files;
	}

	@Test
	public void textsShowInTheFontCentredWrappedAndEmpty() throws Exception {
		Script s = new Script().ext(229).s32(0x101010).ext(16).str("t").ext(230).ext(124).str("text").ext(62, 0, 0)
				.ext(147, 1, 0, 4 + 2, 2 + 2, 14).op(21, 1).ext(127, 1 + 2, 0 + 2).op(21, 2);
		int loop = s.here();
		s.op(18, 50, 20, 0).op(27, 2, 1, 0).op(18, 10, 60, 0).op(27, 6, 0, 0).op(18, 10, 100, 0).op(27, 5, 0, 0);
		s.op(17, 5).s16(loop);
		GameRun.start(game(s));
		GameRun.waitFrames(3);
		// "AB" is 10 wide, so centred on x 50 it puts A at 45 to 48, leaves x 49 as background and
		// starts B at 50.
		assertEquals(0xFF0000, GameRun.pixel(45, 22));
		assertEquals(0x00FF00, GameRun.pixel(50, 22));
		assertEquals(0x101010, GameRun.pixel(44, 22));
		assertEquals(0x101010, GameRun.pixel(49, 22));
		// Wrapped lines are 7 apart: red at y 62, blue at 69, green at 76.
		assertEquals(0xFF0000, GameRun.pixel(10, 62));
		assertEquals(0x00FF00, GameRun.pixel(19, 62));
		assertEquals(0x0000FF, GameRun.pixel(10, 69));
		assertEquals(0x00FF00, GameRun.pixel(10, 76));
		int[] vars = (int[]) GameRun.get("ScriptEngine", "globalVars");
		assertEquals("characters wrapped", 11, vars[1]);
		assertTrue("ext 127 compares", vars[2] > 0);
		int frame = (Integer) GameRun.get("GameScreen", "frameCounter");
		GameRun.waitFrames(2);
		// Drawing the empty text must not stop frames from advancing.
		assertTrue("the empty text stopped the game", (Integer) GameRun.get("GameScreen", "frameCounter") > frame);
	}
}
