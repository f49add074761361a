/*
 * Unit tests of GameCore's text routines. Before each test, the texts and font from TextsTest are
 * put into GameData and loaded. Each test then edits, wraps, formats or measures numbered texts
 * and checks the results.
 */
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class TextRulesTest {
	@Before
	public void textsAndFont() throws Exception {
		Map<String, byte[]> files = TextsTest.game(new Script());
		for (String name : new String[] { "t.bin", "t0.rls", "text.txt" })
			GameData.put(name, files.get(name));
		ScriptEngine.frameTable = new SpriteSheet("t", false);
		GameCore.fontId = 0;
		GameCore.loadText("text");
	}

	@Test
	public void wrappingBreaksAtBarsPutsWideWordsAloneAndStopsAtTheTargetsRoom() {
		GameCore.setText(4, "AAAAA B|C");
		// AAAAA is wider than the room, so it takes a line of its own, and B and C follow on
		// separate lines.
		assertEquals(9, GameCore.wrapText(0, 5, 4, 12));
		assertEquals("AAAAA|B|C", GameCore.getText(5));
		assertEquals(32, GameCore.wrapText(0, 5, 8, 100));
		assertEquals(31, GameCore.textLength(5));
		// Text 8 is 39 characters long. From 32, 7 characters are left, "A A A A", and the call
		// returns 7.
		assertEquals(7, GameCore.wrapText(32, 5, 8, 100));
		assertEquals("A A A A", GameCore.getText(5));
	}

	@Test
	public void percentArgumentsAreFormattedFromTexts() throws Exception {
		GameData.run(1, new Script().ext(124).str("text").ext(164, 4 + 2, 7 + 2, 5 + 2, 6 + 2, 0).op(17));
		// %% yields a single percent sign.
		assertEquals("AB-12%", GameCore.getText(4));
	}

	@Test
	public void editsStayInsideTheTextsRoom() {
		GameCore.setText(3, "BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB");
		// Forty characters are cut to 32.
		assertEquals(32, GameCore.textLength(3));
		assertEquals("", GameCore.getText(4));
		GameCore.setTextChar(3, 32, 'C');
		GameCore.setTextChar(3, 0, 'C');
		assertEquals('C', GameCore.getText(3).charAt(0));
		// A write at index 32 is ignored, so text 4 stays empty.
		assertEquals("", GameCore.getText(4));
		GameCore.deleteText(1, 0, 2);
		// Deleting 2 characters from position 0 of "CAB" leaves "B".
		assertEquals("B", GameCore.getText(1));
	}

	@Test
	public void measuresCountLinesAndFollowEdits() {
		// "AB" is 10 wide, 5 per character.
		assertEquals(10, GameCore.getTextWidth(0));
		GameCore.setText(0, "A|ABC|");
		assertEquals(15, GameCore.getTextWidth(0));
		// "A|ABC|" has two lines, each 7 high, and its width is that of the widest line: 3 * 5 =
		// 15. getTextSize packs the width low and the height from bit 16.
		assertEquals(2 * 7, GameCore.getTextHeight(0));
		assertEquals(5 | 7 << 16, GameCore.getTextSize('A', 0));
	}
}
