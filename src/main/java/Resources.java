final class Resources {

	static void setProgress(int level, int mode) {
		BmpImage.level = level;
		BmpImage.mode = mode;
		BmpImage.blendEnabled = level != 100 || mode != 0;
	}

	static Resources load(String name) {
		return null;
	}

	static Resources loadImage(String name) {
		return null;
	}

	int getCount() {
		return 0;
	}

	void paint(PixelSurface g, int x, int y, int offset, int flip, boolean f) {
	}

	void copyTo(int offset, byte[] dst, int dstOff, int len) {
	}
}
