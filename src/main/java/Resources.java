// a bank of frames (.rls) or a bitmap cut into tiles (.bmp)
final class Resources {
	static int solidColor = -1;

	private byte[] data;
	private int[] palette;
	private BmpImage image;

	static void setBlend(int level, int mode) {
		BmpImage.level = level;
		BmpImage.mode = mode;
		// A level of 100 with mode 0 is a plain copy, so blending is turned off for it.
		BmpImage.blendEnabled = level != 100 || mode != 0;
	}

	// .rls: palette size (0 = 256), RGB triples, then frames: width, height, one palette index a pixel
	static Resources load(String name) {
		byte[] data = GameCore.readResource(name);
		if (data == null)
			return null;
		Resources r = new Resources();
		r.data = data;
		// A count byte cannot hold 256, so 0 stands for it. With 3 colours the frames start at 1 +
		// 3 * 3 = 10.
		int n = data[0] == 0 ? 256 : data[0] & 0xFF;
		r.palette = new int[n];
		for (int i = 0; i < n; i++)
			r.palette[i] = (data[1 + i * 3] & 0xFF) << 16 | (data[2 + i * 3] & 0xFF) << 8 | data[3 + i * 3] & 0xFF;
		return r;
	}

	// a missing or unreadable bitmap has no tiles
	static Resources loadImage(String name) {
		BmpImage image = BmpImage.load(name);
		if (image == null)
			image = new BmpImage();
		Resources r = new Resources();
		r.image = image;
		r.data = image.indices;
		r.palette = image.palette;
		return r;
	}

	// tiles of the current tile size
	int getCount() {
		return (image.width / GameCore.tileWidth) * (image.height / GameCore.tileHeight);
	}

	// draws the frame stored at offset; flip bit 1 mirrors x, bit 2 mirrors y, x and y then name the far edge
	void paint(PixelSurface g, int x, int y, int offset, int flip, boolean f) {
		int w = data[offset] & 0xFF;
		int h = data[offset + 1] & 0xFF;
		paintBlock(g, x, y, offset + 2, w, w, h, flip);
	}

	// draws tile n of the bitmap
	void paintTile(PixelSurface g, int x, int y, int n) {
		int tw = GameCore.tileWidth;
		int th = GameCore.tileHeight;
		int cols = image.width / tw;
		// Start of tile n: the tile row times th pixel rows, plus the tile column times tw. For a
		// 32-wide image with 8x8 tiles, n = 5 gives 8 * 32 + 8 = 264.
		paintBlock(g, x, y, (n / cols) * th * image.width + (n % cols) * tw, image.width, tw, th, 0);
	}

	private void paintBlock(PixelSurface g, int x, int y, int start, int stride, int w, int h, int flip) {
		int stepX = (flip & 1) != 0 ? -1 : 1;
		int stepY = (flip & 2) != 0 ? -1 : 1;
		// A mirrored axis counts back from the far edge, so the first pixel goes one step inside
		// it.
		if (stepX < 0)
			x--;
		if (stepY < 0)
			y--;
		byte fill = g.indexBuffer != null ? g.fillIndex : -1;
		for (int row = 0; row < h; row++) {
			int py = y + row * stepY;
			if (py < g.clipTop || py >= g.clipBottom)
				continue;
			int si = start + row * stride;
			for (int col = 0; col < w; col++) {
				int px = x + col * stepX;
				int c = palette[data[si + col] & 0xFF];
				// 0xFF00FF pixels are skipped before solidColor replaces the colour, so a solid
				// fill keeps the frame's outline.
				if (px < g.clipLeft || px >= g.clipRight || c == 0xFF00FF)
					continue;
				if (solidColor != -1)
					c = solidColor;
				int di = py * g.width + px;
				g.pixels[di] = BmpImage.blendEnabled ? BmpImage.blend(c, g.pixels[di]) : c;
				// With an index buffer, every drawn pixel is stamped with the fill index and the
				// surface is marked dirty.
				if (fill != -1) {
					g.indexBuffer[di] = fill;
					g.dirty = true;
				}
			}
		}
	}

	void copyTo(int offset, byte[] dst, int dstOff, int len) {
		System.arraycopy(data, offset, dst, dstOff, len);
	}
}
