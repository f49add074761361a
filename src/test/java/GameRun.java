/*
 * Launches the game under MicroEmulator's Headless host, either inside the test JVM (start) or as
 * a java process of its own (process). It runs from a temporary directory that holds a copy of
 * target/classes plus the test's files. Tests then read the running game's static fields by
 * reflection through the MIDlet's class loader, and waitFrames and pixel build on that.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts CGame in MicroEmulator's Headless host, from a copy of the classes with the resources a test makes. */
final class GameRun {
	/**
	 * Set by start; get(String, String), and with it waitFrames and pixel, need it, so start has
	 * to come first.
	 */
	static ClassLoader loader;

	static void start(Map<String, byte[]> files) throws Exception {
		Headless.main(args(prepare(files)).toArray(new String[0]));
		// Waits up to 100 times 50 ms for the host to report its MIDlet. The MIDlet's class loader
		// is then used to find the game's classes in the copied directory.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++)
			Thread.sleep(50);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** Runs the game in a host process of its own with home as its user.home; answers what it printed once it ended. */
	static String process(Path dir, Path home, String... options) throws Exception {
		// The child uses this JVM's java binary and class path, with home as user.home, so runs
		// given the same home share it.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "org.microemu.app.Headless"));
		command.addAll(args(dir, options));
		File log = Files.createTempFile("game", ".log").toFile();
		// Output and errors go together into a temporary log, which is read once the process has
		// ended.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// Fails if the game has not ended within 30 seconds.
		assertTrue("the game did not stop", p.waitFor(30, TimeUnit.SECONDS));
		return new String(Files.readAllBytes(log.toPath()));
	}

	private static List<String> args(Path dir, String... options) {
		List<String> args = new ArrayList<>(Arrays.asList(options));
		// Options come first, then the manifest passed as JAD properties, the copied directory as
		// the application class path, and CGame as the MIDlet class.
		args.addAll(Arrays.asList("--propertiesjad", dir.resolve("META-INF/MANIFEST.MF").toString(), "--appclasspath",
				dir.toString(), "CGame"));
		return args;
	}

	static Path prepare(Map<String, byte[]> files) throws Exception {
		Path dir = Files.createTempDirectory("game");
		Path classes = Paths.get("target/classes");
		try (Stream<Path> all = Files.walk(classes)) {
			// Copies every regular file of target/classes, keeping its relative path.
			for (Path p : (Iterable<Path>) all::iterator)
				if (Files.isRegularFile(p)) {
					Path to = dir.resolve(classes.relativize(p).toString());
					Files.createDirectories(to.getParent());
					Files.copy(p, to);
				}
		}
		// Written after the copy, so a test file with the name of a copied one replaces it.
		for (Map.Entry<String, byte[]> f : files.entrySet())
			Files.write(dir.resolve(f.getKey()), f.getValue());
		return dir;
	}

	/**
	 * Reads a static field, private ones too, of the game's copy of class cls.
	 */
	static Object get(String cls, String name) throws Exception {
		Field f = loader.loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/**
	 * getDeclaredField looks only at the object's own class, so a field inherited from a
	 * superclass is not found here.
	 */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Polls every 20 ms, at most 200 times (about 4 s), until frameCounter is n past its starting
	 * value; it returns without failing if that never happens.
	 */
	static void waitFrames(int n) throws Exception {
		int end = (Integer) get("GameScreen", "frameCounter") + n;
		for (int i = 0; i < 200 && (Integer) get("GameScreen", "frameCounter") < end; i++)
			Thread.sleep(20);
	}

	/**
	 * Indexes pixels by y times the screen's width plus x, and drops the alpha byte.
	 */
	static int pixel(int x, int y) throws Exception {
		Object screen = get("GameScreen", "screen");
		return ((int[]) get(screen, "pixels"))[y * (Integer) get(screen, "width") + x] & 0xFFFFFF;
	}
}
