/*
 * Runs one ext 196 script twice in separate host processes that share a directory and a home. The
 * first run has a Python server from stubs/ listening on the port named by the manifest's Ad-Url;
 * the second comes after that server is gone. The values the script prints, and whether a URL is
 * handed to the device, tell the runs apart: answers and an opened link the first time, failing
 * results with the texts unchanged the second time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

/** Ext 196 against the stand-in ad service of stubs/ on a loopback port, the game a host process. */
public class AdsTest {
	static Script show(Script s, int var) {
		return s.op(0x7F, 255, 3, var);
	}

	@Test
	public void scriptGetsAdsFromTheServiceAndGoesOnWithoutIt() throws Exception {
		// Opening and closing a server socket on port 0 yields a port that is free for the stub to
		// bind.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Script s = new Script().ext(124).str("text").ext(196, 0, 5, 6).ext(196, 2);
		show(s.ext(196, 7, 1), 1);
		show(s.ext(196, 3, 2), 2);
		show(s.ext(196, 4, 3 + 2, 0).ext(196, 7, 1), 1);
		SavesTest.print(s.ext(127, 3 + 2, 1 + 2), 3);
		SavesTest.print(s.ext(196, 5, 2, 4 + 2).ext(127, 4 + 2, 2 + 2), 3);
		show(s.ext(196, 6, 1).ext(196, 7, 1), 1).ext(24);
		Map<String, byte[]> files = TextsTest.game(s);
		// Texts for the game; the second run's check expects them unchanged when no service
		// answers.
		files.put("text.txt", "x\nPlay Kestrel Racing\nPlay Kestrel Racing|Try Kestrel Golf|\n\n........................................\n".getBytes());
		files.put("META-INF/MANIFEST.MF", ("MIDlet-Name: A\nMIDlet-Vendor: K\nMIDlet-Version: 1\nAd-Url: http://localhost:" + port
				+ "/\n").getBytes());
		Path dir = GameRun.prepare(files);
		Path home = Files.createTempDirectory("home");
		// python3 has to be on the path, and the stub's output shows in the test's own through
		// inheritIO.
		Process stub = new ProcessBuilder("python3", "stubs/adserver.py", String.valueOf(port)).inheritIO().start();
		try {
			// Tries to connect every 50 ms, up to 100 times, so the game does not start before the
			// stub listens.
			for (int i = 0; i < 100; i++, Thread.sleep(50))
				try (Socket up = new Socket("localhost", port)) {
					break;
				} catch (Exception e) {
				}
			String out = GameRun.process(dir, home);
			// Six printed values, one for each step named in the message.
			assertEquals("init, mode, ad, its text, two ads, opened", "[1, 1, 1, 0, 0, 1]", SavesTest.printed(out).toString());
			// The first run must hand the golf link to the device.
			assertTrue(out.contains("device handle the following URL: http://localhost/golf"));
		} finally {
			stub.destroy();
			stub.waitFor();
		}
		// The stub was destroyed and awaited above, so this run finds nothing on the port.
		String out = GameRun.process(dir, home);
		assertEquals("failing results, texts unchanged, and the game goes on", "[0, 0, 0, -19, -34, 0]",
				SavesTest.printed(out).toString());
		assertFalse(out.contains("device handle"));
	}
}
