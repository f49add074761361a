/*
 * Runs each script in its own host process with a game.ini and a fresh home directory, and returns
 * the process output. The first test needs the run with an empty ini only to return. It then
 * expects Break 1 to 3 from a counting script run with --quit under an ini whose twelfth line is
 * "t". The second expects a jump to 0x7000 to show ArrayIndexOutOfBoundsException in the output.
 */
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Runs the game in its own Headless host process and waits for it to end. */
public class StopTest {
	private static String run(String ini, Script s, String... options) throws Exception {
		Map<String, byte[]> files = new HashMap<>();
		files.put("allscripts1.bin", Script.pack(s));
		files.put("game.ini", ini.getBytes());
		return GameRun.process(GameRun.prepare(files), Files.createTempDirectory("home"), options);
	}

	@Test
	public void ext24ClosesTheMidletOrRestartsTheScriptWhereTheIniAllows() throws Exception {
		// The output is not checked; the call only has to return.
		run("", new Script().op(17).ext(24));
		Script s = new Script().ext(3, 1, 0).op(11, 1).op(0xBF, 1, 2, 1, 0).op(0x7F, 255, 3, 1);
		s.op(6, 1, 3).op(1, 1, 3).ext(24).op(5).s16(0x7000);
		// Eleven newlines put "t" on the twelfth line.
		String out = run("\n\n\n\n\n\n\n\n\n\n\nt\n", s, "--quit");
		assertTrue(out, out.contains("Break 1") && out.contains("Break 2") && out.contains("Break 3"));
	}

	@Test
	public void scriptFaultStopsTheGame() throws Exception {
		assertTrue(run("", new Script().op(5).s16(0x7000), "--quit").contains("ArrayIndexOutOfBoundsException"));
	}
}
