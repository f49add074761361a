/*
 * Runs two scripted game sessions as separate host processes that share one home directory, so
 * whatever the first run stores under the "--rms file" option is still there for the second. run
 * builds the game files around a script, starts the process and turns its output into the list of
 * values the script printed. printed collects them from the "Break n" lines of that output. The
 * first test checks the values of both runs in order. The second checks that a character above 127
 * in the text file comes back after a store and a reload.
 */
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Saves in one run of the game and loads in the next, with the phone's services, each run a host process. */
public class SavesTest {
	static Script print(Script s, int var) {
		// Each call adds one entry to the list that printed returns, so the order of print calls
		// fixes the order the assertions expect.
		return s.op(21, var).op(0x7F, 255, 3, var);
	}

	static List<Integer> run(Path home, Script s) throws Exception {
		Map<String, byte[]> files = TextsTest.game(s.ext(24));
		files.put("game.ini", "\n\n\nhello\n".getBytes());
		files.put("gmg", "t\nhttp://more.example/\n".getBytes());
		// ISO-8859-1 turns É into the single byte 0xC9, which is 201, the value the second test
		// expects back.
		files.put("text.txt", (TextsTest.TEXTS + "\u00C9\n").getBytes(StandardCharsets.ISO_8859_1));
		String out = GameRun.process(GameRun.prepare(files), home, "--rms", "file");
		List<Integer> printed = printed(out);
		// -1 is appended after every printed value, so it records that the link was handed to the
		// device without changing the positions of the numbers before it.
		if (out.contains("device handle the following URL: http://more.example/"))
			printed.add(-1);
		return printed;
	}

	/** The values that ext 255/3 printed. */
	static List<Integer> printed(String out) {
		List<Integer> printed = new ArrayList<>();
		// The optional minus sign lets negative values through, and matches are added in output
		// order.
		for (Matcher m = Pattern.compile("Break (-?\\d+)").matcher(out); m.find();)
			printed.add(Integer.valueOf(m.group(1)));
		return printed;
	}

	@Test
	public void savedVariablesAndTextsComeBackInTheNextRun() throws Exception {
		Path home = Files.createTempDirectory("home");
		Script first = new Script().ext(124).str("text");
		print(first.ext(39), 1);
		print(first.ext(194, 7).str("Kestrel0"), 2);
		first.ext(2, 77, 3).ext(50, 0, 2, 9).ext(142, 0, 2, 12);
		print(first.ext(38), 3);
		assertEquals("[0, 0, 1]", run(home, first).toString());
		Script next = new Script().ext(124).str("text").ext(50, 0, 2, 9);
		print(next.ext(194, 7).str("Kestrel0"), 1);
		print(next.ext(39), 2);
		next.ext(3, 5, 3).op(0x7F, 255, 3, 5);
		print(next.ext(127, 2, 8), 3);
		next.ext(177, 4, 10).op(0x7F, 255, 3, 4);
		print(next.ext(194, 3, 3, 6), 6);
		print(next.ext(194, 3, 40, 6), 6);
		print(next.ext(239, 7), 7);
		print(next.ext(240, 125).str("MIDlet-Vendor").op(5), 8);
		next.ext(237, 2, 100).ext(240, 126, 7).op(0x3F, 255, 3, 9);
		// The message names the eleven entries in order; the last, -1, comes from the URL check in
		// run.
		assertEquals("found, loaded, variable, text, long text cut, ini line, missing ini line, gmg, property, "
				+ "after the alert and link, link opened", "[1, 1, 77, 0, 31, 5, 0, 1, 1, 9, -1]", run(home, next).toString());
	}

	@Test
	public void loadedTextsKeepCharactersAbove127() throws Exception {
		// É was appended after the nine lines of TEXTS, so it is the text with index 9.
		Script s = new Script().ext(124).str("text").ext(50, 0, 9 + 2, 1).ext(38).ext(142, 0, 9 + 2, 7).ext(39);
		s.ext(52, 1, 9 + 2, 0).op(0x7F, 255, 3, 1);
		assertEquals("[201]", run(Files.createTempDirectory("home"), s).toString());
	}
}
