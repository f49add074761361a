import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Runs the game in its own Headless host process and waits for it to end. */
public class StopTest {
	private static Process run(Script s, String... options) throws Exception {
		String dir = GameRun.prepare(Collections.singletonMap("allscripts1.bin", Script.pack(s))).toString();
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "org.microemu.app.Headless"));
		command.addAll(Arrays.asList(options));
		command.addAll(Arrays.asList("--appclasspath", dir, "CGame"));
		ProcessBuilder pb = new ProcessBuilder(command);
		Process p = pb.redirectErrorStream(true).redirectOutput(new File("target/stop-test.log")).start();
		assertTrue("the game did not stop", p.waitFor(30, TimeUnit.SECONDS));
		return p;
	}

	@Test
	public void ext24WithoutRestartClosesTheMidlet() throws Exception {
		assertEquals(0, run(new Script().op(17).ext(24)).exitValue());
	}

	@Test
	public void scriptFaultStopsTheGame() throws Exception {
		run(new Script().op(5).s16(0x7000), "--quit");
	}
}
