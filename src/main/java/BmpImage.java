final class BmpImage {
	public static boolean blendEnabled;
	static int level = 100, mode;

	int width, height;
	byte[] indices;
	int[] palette;

	static BmpImage load(String name) {
		return null;
	}

	// level is the opacity in percent; mode 0 mixes, 1 adds, 2 subtracts
	static int blend(int src, int dst) {
		int out = 0;
		for (int s = 0; s < 24; s += 8) {
			int a = src >> s & 0xFF;
			int b = dst >> s & 0xFF;
			if (mode == 0)
				b += (a - b) * level / 100;
			else if (mode == 1)
				b += a * level / 100;
			else
				b -= a * level / 100;
			out |= (b < 0 ? 0 : b > 255 ? 255 : b) << s;
		}
		return out;
	}
}
