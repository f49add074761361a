/*
 * Loads a sprite sheet and draws its frames. load reads the .bin header, the bank group ids, the
 * font ids and two tables: frame rows of five bytes and index records of four bytes. The
 * constructor then calls loadFrames, which fetches the .rls resource of each bank whose group is
 * enabled in GameCore.groupFlags. draw maps an entry id through its index record to a frame row.
 * It clips the frame to the view, the script clip box and the area around GameCore's cut
 * rectangle, then paints it through the frame's bank.
 */
import java.io.InputStream;

public final class SpriteSheet {

	private boolean
	load( String fname, boolean keepFonts ) {
		int[] fontIds;
		int idx_font = 0;
		try {
			this.basePath = fname;
			InputStream stream = GameCore.getResourceStream(fname + ".bin");

			int i = stream.read();

			stream.read();

			this.rowCount = GameCore.readUnsignedShort(stream);
			this.entryCount = GameCore.readUnsignedShort(stream);
			this.bankCount = stream.read();

			this.bankGroups = new int[this.bankCount];

			stream.read();

			for (int k = 0; k < this.bankCount; k++) {
				int id = GameCore.readUnsignedShort(stream);
				this.bankGroups[k] = id;
			}

			idx_font = (stream.read() & 0x7F);
			if (idx_font != 0) {
				fontIds = new int[idx_font];
				for (int k = 0; k < idx_font; k++) {
					fontIds[k] = GameCore.readUnsignedShort(stream);
				}
			} else {
				fontIds = null;
			}
			this.frameData = new byte[this.rowCount * 5];
			this.indexData = new byte[this.entryCount << 2];
			i = (this.entryCount > this.rowCount) ? this.entryCount : this.rowCount;
			byte[] buf = new byte[i];

			// The file stores each field as a column of rowCount bytes; this loop interleaves
			// them, so row k's five bytes sit at k*5 to k*5+4 (row 2, field 3 lands at 13). buf is
			// sized for the larger count so it serves both tables.
			for (int m = 0; m < 5; m++) {
				GameCore.readFully(stream, buf, 0, this.rowCount);
				for (int k = 0; k < this.rowCount; k++) {
					this.frameData[(k * 5 + m)] = buf[k];
				}
			}

			for (int m = 0; m < 4; m++) {
				GameCore.readFully(stream, buf, 0, this.entryCount);
				for (int k = 0; k < this.entryCount; k++) {
					this.indexData[((k << 2) + m)] = buf[k];
				}
			}

			stream.close();

			// Unless fonts are kept, the text cache is cleared and GameCore.fonts is rebuilt from
			// this sheet's font ids; any exception makes load return false.
			if (!keepFonts) {
				GameCore.clearTextCache();
				GameCore.fonts = null;
				GameCore.fonts = new BitmapFont[idx_font];
				for (int k = 0; k < idx_font; k++) {
					GameCore.fonts[k] = new BitmapFont(this, fontIds[k]);
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean	loaded = true;

	private int[]	bankGroups;
	byte[]			frameData;
	private byte[]	indexData;					// オフセット、データ位置、反転フラグ
	private int		rowCount;
	int				entryCount;
	Resources[]		banks;
	private String	basePath;
	private int		bankCount;
	public static boolean screenCoords = false;

	public
	SpriteSheet(String fname, boolean keepFonts) {
		if (!load( fname, keepFonts )) {
			this.loaded = false;
			return;
		}
		this.banks = new Resources[this.bankCount];
		loadFrames();
	}

	public final void
	loadFrames() {
		int toLoad = 0;

		for (int j = 0; j < this.bankCount; j++) {
			int k = this.bankGroups[j];
			// A bank whose group bit is clear is dropped, except for group 65535, which always
			// loads; toLoad counts the banks still needing a file.
			if ((GameCore.groupFlags & (1 << k)) == 0 && k != 65535) {
				this.banks[j] = null;
			} else if (this.banks[j] == null) {
				toLoad++;
			}
		}

		boolean first = false;
		// Only the call that finds initPhase clear owns the phase: its progress runs from 0 to
		// under 100, and it resets the flags at the end. Other calls run from 20 to under 40, e.g.
		// bank 2 of 4 gives 50 or 30.
		if ( !GameCore.initPhase ) {
			GameCore.initPhase = true;
			first = true;
		}
		for (int k = 0; k < this.bankCount; k++) {
			int group = this.bankGroups[k];
			if (((GameCore.groupFlags & 1 << group) != 0) || (group == 65535)) {
				String file = this.basePath + k + ".rls";

				int percent;
				if (first) {
					percent = k * 100 / this.bankCount;
				} else {
					percent = 20 + k * 20 / this.bankCount;
				}
				if (toLoad != 0) {
					ScriptEngine.setLoadProgress(percent);
				}
				if (this.banks[k] == null) {
					this.banks[k] = Resources.load(file);
				}
			}
		}
		if (first) {
			GameCore.initPhase = false;
			GameCore.resetPending = false;
			GameCore.drawing = false;
		}
	}

	final int
	getDataOffset(int id) {
		int i = id << 2;
		int j;
		// Byte 2 and the low nibble of byte 3 form a 12-bit row number; the shift sign-extends
		// byte 3, but the mask drops that. E.g. 0x10 and 0x01 give row 272 at offset 1360.
		int k = ((j = (this.indexData[(i + 2)] & 0xFF | this.indexData[(i + 3)] << 8) & 0xFFF) * 5);
		return k;
	}

	public final int
	getOffsetX(int id) {
		int i = id << 2;
		id = this.indexData[(i + 0)] & 0xFF;
		// Bit 6 of byte 3 marks the x byte as negative, and the result is negated, so a stored
		// 0xFB with that bit set returns 5.
		if ((this.indexData[(i + 3)] & 0x40) != 0) {
			id |= 0xFFFFFF00;
		}
		return -id;
	}

	public final int
	getOffsetY(int id) {
		int i = id << 2;
		id = this.indexData[(i + 1)] & 0xFF;
		if ((this.indexData[(i + 3)] & 0x80) != 0) {
			id |= 0xFFFFFF00;
		}
		return -id;
	}

	public final int
	getFrameWidth(int i) {
		int j = getDataOffset(i);
		return this.frameData[(j + 2)] & 0xFF;
	}

	public final int
	getFrameHeight(int i) {
		int j = getDataOffset(i);
		return this.frameData[(j + 3)] & 0xFF;
	}

	public static boolean
	clip(PixelSurface g, int x, int y, int w, int h) {
		// A box with zero right or bottom counts as unset. Otherwise the rectangle is cut to the
		// box, e.g. x 10 width 20 in a box from 15 to 25 becomes x 15 width 10. An empty result
		// returns false and leaves the clip unchanged.
		if ((ScriptEngine.clipBoxRight != 0) && (ScriptEngine.clipBoxBottom != 0)) {
			int x2 = x + w;
			int y2 = y + h;
			if (ScriptEngine.clipBoxLeft > x) {
				x = ScriptEngine.clipBoxLeft;
			}
			if (ScriptEngine.clipBoxTop > y) {
				y = ScriptEngine.clipBoxTop;
			}
			if (ScriptEngine.clipBoxRight < x2) {
				x2 = ScriptEngine.clipBoxRight;
			}
			if (ScriptEngine.clipBoxBottom < y2) {
				y2 = ScriptEngine.clipBoxBottom;
			}
			w = x2 - x;
			h = y2 - y;
			if ((w <= 0) || (h <= 0)) {
				return false;
			}
		}
		g.setClip(x, y, w, h);
		return true;
	}

	public final void
	draw(PixelSurface obj, int id, int x, int y, boolean f) {
		int hh;
		int hw;
		if (!screenCoords) {
			hw = GameCore.viewWidth;
			hh = GameCore.viewHeight;
		} else {
			hw = GameCore.screenWidth;
			hh = GameCore.screenHeight;
		}
		int doff = getDataOffset(id);
		int bw = this.frameData[doff + 2] & 0xFF;
		int bh = this.frameData[doff + 3] & 0xFF;
		// A frame row holds a two-byte little-endian value passed to paint, then width, height and
		// bank index; bits 4 and 5 of index byte 3 are the flip flags.
		int flg = (this.indexData[(id << 2) + 3] >> 4 & 0x3);

		if (bw <= 0) {
			return;
		}

		int ow = bw;
		int oh = bh;
		int left = getOffsetX(id);
		int top = getOffsetY(id);
		int di = this.frameData[(doff + 4)] & 0xFF;

		int dx = x + left;
		int dy = y + top;

		int x2 = dx;
		int y2 = dy;
		// x2, y2, bw and bh become the visible part clamped to the view, while dx and dy keep the
		// unclipped origin for paint.
		if (x2 < 0) {
			bw += x2;
			x2 = 0;
		}
		if (y2 < 0) {
			bh += y2;
			y2 = 0;
		}
		if (y2 + bh > hh) {
			bh = hh - y2;
		}
		if (x2 + bw > hw) {
			bw = hw - x2;
		}

		if ((bw <= 0) || (bh <= 0))
			return;

		if (!screenCoords) {
			dx += GameCore.marginLeft;
			dy += GameCore.marginTop;
			x2 += GameCore.marginLeft;
			y2 += GameCore.marginTop;
		}
		if (!clip(obj, x2, y2, bw, bh))
			return;

		if ( this.banks[di] == null )
			return;
		int cnt = (this.frameData[(doff + 0)] & 0xFF & 0xFF)
				+ ((this.frameData[(doff + 1)] & 0xFF & 0xFF) << 8);

		int uncut = 0;
		if ((GameCore.cutLeft == 0) && (GameCore.cutRight == 0) && (GameCore.cutTop == 0) && (GameCore.cutBottom == 0)) {
			uncut = 1;
		}
		int cutL = GameCore.cutLeft;
		int cutR = GameCore.cutRight;
		int cutT = GameCore.cutTop;
		int cutB = GameCore.cutBottom;
		int x3 = x2 + bw;
		int y3 = y2 + bh;

		if (GameCore.noCut != 0) {
			cutB = 0;
			cutT = 0;
			cutR = 0;
			cutL = 0;
		}

		// A flipped frame's origin moves by its full, unclipped size.
		if ((flg & 1) != 0) {
			dx += ow;
		}
		if ((flg & 2) != 0) {
			dy += oh;
		}

		// 切り抜き領域と重ならなければそのまま描画
		if ((uncut != 0) || (x3 <= cutL) || (x2 >= cutR) || (y2 >= cutB) || (y3 <= cutT)) {
			if (clip(obj, x2, y2, bw, bh)) {
				this.banks[di].paint(obj, dx, dy, cnt, flg, f);
			}
			return;
		}

		// 切り抜き領域の上下左右を分けて描画
		if (y3 > cutT) {
			if ((y2 < cutT) && clip(obj, x2, y2, x3 - x2, cutT - y2)) {
				this.banks[di].paint(obj, dx, dy, cnt, flg, f);
			}
		}

		if ((y2 < cutB) && (y3 > cutB) && clip(obj, x2, cutB, x3 - x2, y3 - cutB)) {
			this.banks[di].paint(obj, dx, dy, cnt, flg, f);
		}

		if ((x3 > cutL) && (x2 < cutL) && clip(obj, x2, y2, cutL - x2, y3 - y2)) {
			this.banks[di].paint(obj, dx, dy, cnt, flg, f);
		}

		if ((x2 < cutR) && (x3 > cutR) && clip(obj, cutR, y2, x3 - cutR, y3 - y2)) {
			this.banks[di].paint(obj, dx, dy, cnt, flg, f);
		}
	}
}
