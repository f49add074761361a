import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Builds the game's data files (sprite tables, .rls banks, BMP images) for tests. */
final class GameData {
	/** A .rls bank: the palette, then each frame as {width, height, indices...}. */
	static byte[] bank(int[] palette, int[]... frames) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only the low byte of the palette length is written, so 256 colours are written as 0,
		// which load reads back as 256.
		out.write(palette.length & 0xFF);
		for (int c : palette) {
			out.write(c >> 16);
			out.write(c >> 8);
			out.write(c);
		}
		for (int[] f : frames)
			for (int v : f)
				out.write(v);
		return out.toByteArray();
	}

	/** The offset of frame n in a bank made by bank(). */
	static int offset(int[] palette, int n, int[]... frames) {
		// Each frame array holds its width and height too. With 2 colours and frame 0 = {2, 1, a,
		// b}, frame 1 starts at 1 + 6 + 4 = 11.
		int offset = 1 + palette.length * 3;
		for (int i = 0; i < n; i++)
			offset += frames[i].length;
		return offset;
	}

	/** A sprite table (.bin): bank groups, font base frames, then one {bank, offset, w, h, originX, originY, flip} a frame. */
	static byte[] table(int[] groups, int[] fonts, int[]... frames) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = frames.length;
		out.write(1);
		out.write(0);
		short16(out, n);
		short16(out, n);
		out.write(groups.length);
		out.write(0);
		for (int g : groups)
			short16(out, g);
		out.write(fonts.length);
		for (int f : fonts)
			short16(out, f);
		// Field by field for all the frames: offset low byte, offset high byte, width, height,
		// bank. write keeps only the low 8 bits.
		int[][] rows = { { 1, 0 }, { 1, 8 }, { 2, 0 }, { 3, 0 }, { 0, 0 } };
		for (int[] r : rows)
			for (int[] f : frames)
				out.write(f[r[0]] >> r[1]);
		// Origins take one byte each; their signs go into bits 6 and 7 of the last byte of the
		// frame.
		for (int[] f : frames)
			out.write(f[4]);
		for (int[] f : frames)
			out.write(f[5]);
		for (int i = 0; i < n; i++)
			out.write(i);
		// Bits 0-3 take the high bits of the frame index and bit 4 up take the flip.
		for (int i = 0; i < n; i++)
			out.write(i >> 8 | frames[i][6] << 4 | (frames[i][4] < 0 ? 0x40 : 0) | (frames[i][5] < 0 ? 0x80 : 0));
		return out.toByteArray();
	}

	/** A map (.map): tile size, then a tile number and a flag a cell. */
	static byte[] map(int tileW, int tileH, int cols, int rows, int[] tiles, int[] flags) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tileW);
		out.write(tileH);
		short16(out, cols);
		short16(out, rows);
		for (int t : tiles)
			out.write(t);
		for (int f : flags)
			out.write(f);
		return out.toByteArray();
	}

	/** An 8-bit paletted BMP, rows stored bottom-up as BMP files do. */
	static byte[] bmp(int w, int h, int[] palette, int... indices) {
		// BMP rows are padded to a multiple of 4 bytes: a width of 5 gives 8.
		int stride = (w + 3) & ~3;
		// 54 = the 14-byte file header plus the 40-byte info header; each palette entry takes 4
		// bytes.
		int data = 54 + palette.length * 4;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('B');
		out.write('M');
		int32(out, data + stride * h);
		int32(out, 0);
		int32(out, data);
		int32(out, 40);
		int32(out, w);
		int32(out, h);
		short16(out, 1);
		short16(out, 8);
		for (int i = 0; i < 4; i++)
			int32(out, 0);
		int32(out, palette.length);
		int32(out, 0);
		for (int c : palette)
			int32(out, c);
		for (int y = h - 1; y >= 0; y--)
			for (int x = 0; x < stride; x++)
				out.write(x < w ? indices[y * w + x] : 0);
		return out.toByteArray();
	}

	/** Puts a resource where GameCore.getResourceStream finds it when a test calls the engine directly. */
	static void put(String name, byte[] data) throws Exception {
		// Writes into the root of the test classes, so a classpath lookup of "/" + name finds the
		// resource.
		Files.write(Paths.get(GameData.class.getResource("/").toURI()).resolve(name), data);
	}

	/** Runs the scripts (script 0 starts) in the engine itself, without the host, for some frames. */
	static void run(int frames, Script... scripts) throws Exception {
		GameCore.screenWidth = 176;
		GameCore.screenHeight = 220;
		GameCore.updateViewport();
		put("allscripts1.bin", Script.pack(scripts));
		ScriptEngine.startGame();
		for (int i = 0; i < frames; i++)
			ScriptEngine.updateFrame();
	}

	private static void short16(ByteArrayOutputStream out, int v) {
		// Little-endian, as the BMP and table formats store it.
		out.write(v);
		out.write(v >> 8);
	}

	private static void int32(ByteArrayOutputStream out, int v) {
		short16(out, v);
		short16(out, v >> 16);
	}
}
