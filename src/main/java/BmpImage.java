// a paletted (1, 4 or 8 bits a pixel) uncompressed BMP file
final class BmpImage {
	public static boolean blendEnabled;
	static int level = 100, mode;

	int width, height;
	byte[] indices;
	int[] palette;

	/**
	 * Answers null unless the data starts with "BM", has at most 8 bits a pixel and compression 0;
	 * the offsets are those of the BMP info header, and the palette begins right after that
	 * header, whose size is stored at offset 14.
	 */
	static BmpImage load(String name) {
		byte[] d = GameCore.readResource(name);
		if (d == null || d[0] != 'B' || d[1] != 'M')
			return null;
		int bits = d[28] & 0xFF;
		if (bits > 8 || readInt(d, 30) != 0)
			return null;
		BmpImage img = new BmpImage();
		img.width = readInt(d, 18);
		int rows = readInt(d, 22);
		// A negative height marks rows stored top down; with a positive one the first row read is
		// the file's last.
		img.height = Math.abs(rows);
		int colors = readInt(d, 46);
		img.palette = new int[colors == 0 ? 1 << bits : colors];
		int p = 14 + readInt(d, 14);
		for (int i = 0; i < img.palette.length; i++, p += 4)
			img.palette[i] = (d[p + 2] & 0xFF) << 16 | (d[p + 1] & 0xFF) << 8 | d[p] & 0xFF;
		img.indices = new byte[img.width * img.height];
		// Rows are padded to whole 32-bit words: width 5 at 4 bits is 20 bits, which gives 4
		// bytes.
		int stride = (img.width * bits + 31) / 32 * 4;
		int mask = (1 << bits) - 1;
		int pixels = readInt(d, 10);
		for (int y = 0; y < img.height; y++) {
			int row = pixels + (rows > 0 ? img.height - 1 - y : y) * stride;
			for (int x = 0; x < img.width; x++) {
				int bit = x * bits;
				// Pixels fill each byte from its high bits: at 4 bits, x 0 shifts by 4 and x 1 by
				// 0.
				img.indices[y * img.width + x] = (byte) (d[row + (bit >> 3)] >> (8 - bits - (bit & 7)) & mask);
			}
		}
		return img;
	}

	private static int readInt(byte[] d, int p) {
		// Little endian; the top byte keeps its sign, so a negative height comes out negative.
		return d[p] & 0xFF | (d[p + 1] & 0xFF) << 8 | (d[p + 2] & 0xFF) << 16 | d[p + 3] << 24;
	}

	// level is the opacity in percent; mode 0 mixes, 1 adds, 2 subtracts
	static int blend(int src, int dst) {
		int out = 0;
		// Works on the channels at shifts 0, 8 and 16; the top byte of the result stays 0.
		for (int s = 0; s < 24; s += 8) {
			int a = src >> s & 0xFF;
			int b = dst >> s & 0xFF;
			// Any mode other than 0 or 1 subtracts. Example, mode 0 at level 50: a 200 over b 100
			// gives 150.
			if (mode == 0)
				b += (a - b) * level / 100;
			else if (mode == 1)
				b += a * level / 100;
			else
				b -= a * level / 100;
			// Each channel is clamped to 0..255 before it is packed back.
			out |= (b < 0 ? 0 : b > 255 ? 255 : b) << s;
		}
		return out;
	}
}
