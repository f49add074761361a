/*
 * Two checks of script execution. One draws a rectangle over a set background colour in a running
 * game and reads pixels at its corners and just past them. The other runs a script in-process and
 * inspects the bytes it wrote into ScriptEngine.script.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StartTest {
	@Test
	public void scriptDrawsRectangleOnBackground() throws Exception {
		Script s = new Script().ext(229).s32(0x102030).op(32, 0, 255, 0).ext(62, 0, 0);
		int loop = s.here();
		s.op(18, 10, 20, 0).ext(100, 3).s16(0, 30, 40, 0, 0).op(17, 5).s16(loop);
		Map<String, byte[]> files = new HashMap<>();
		files.put("allscripts1.bin", Script.pack(s));
		GameRun.start(files);
		GameRun.waitFrames(3);
		// The rectangle covers x 10 to 39 and y 20 to 59, so x 40 and y 60 show the background.
		assertEquals(0x00FF00, GameRun.pixel(10, 20));
		assertEquals(0x00FF00, GameRun.pixel(39, 59));
		assertEquals(0x102030, GameRun.pixel(40, 20));
		assertEquals(0x102030, GameRun.pixel(10, 60));
	}

	@Test
	public void fillsOf16And32BitElementsStartAtTheElementOffset() throws Exception {
		// The address 19 passes the 16 zero bytes at 3 to 18 that serve as the area being filled.
		Script s = new Script().op(5).s16(19).op(new byte[16]);
		GameData.run(1, s.ext(111).s16(3).op(2, 1, 5).ext(112).s16(11).op(1, 1, -2).op(17));
		// The 16-bit fill leaves 5 at byte 4 of the area. The 32-bit fill leaves -2 at byte 12 as
		// the four bytes FE FF FF FF.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, -2, -1, -1, -1 },
				Arrays.copyOfRange(ScriptEngine.script, 3, 19));
	}
}
