/*
 * Records each frame's drawing as packed commands in a bit stream and plays them back onto a
 * PixelSurface: draw calls after beginFrame append to the write block, and paintLayers replays the
 * block chosen by setReadBlock twice, around the map background and the overlay tiles. All state
 * is static and shared: updateViewport derives the view, scroll and buffer sizes that camera
 * movement, tile lookup and painting read, so it has to run again after the screen, margin or map
 * values change. Texts sit in one char array with a fixed room each and are measured with the
 * bitmap fonts. Options persist in a record store, and ad calls start an HTTP request whose reply
 * waitFinish collects.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameCore {

	public static final int maxObjects = 64;
	public static final int maxSprites = 128;
	public static final int localVarCount = 60;
	public static final int saveDataSize = 256;
	/**
	 * Minimum room of every text in textChars, so setText can store up to 32 characters even in a
	 * text whose file line was shorter.
	 */
	public static final int saveTextSize = 32;

	public static int screenWidth, screenHeight;
	public static int viewX, viewY, viewWidth, viewHeight;
	/**
	 * viewCols and viewRows are the view size in whole tiles, rounded up; the buffer values add
	 * one tile each way.
	 */
	public static int viewWidthAligned, viewHeightAligned, viewCols, viewRows;
	public static int bufferCols, bufferRows, bufferWidth, bufferHeight;
	/**
	 * The Fixed halves are in the camera's unit of 1/128 pixel.
	 */
	public static int halfViewWidth, halfViewHeight, halfViewWidthFixed, halfViewHeightFixed;
	public static int marginLeft, marginTop, marginRight, marginBottom;
	public static int scrollMinX, scrollMaxX, scrollMinY, scrollMaxY;
	/**
	 * cameraX, cameraY and their targets give the view centre in 1/128 pixels; cameraLag slows the
	 * approach to the target.
	 */
	public static int cameraX, cameraY, targetX, targetY, cameraMode, cameraLag, cameraSpeedX, cameraSpeedY;
	public static boolean viewReady;

	public static int tileWidth = 16, tileHeight = 16;
	/**
	 * mapCols and mapRows bound the map in use; totalCols and totalRows size the whole map that
	 * the cell arrays cover, of which a layout can pick rows or columns.
	 */
	public static int mapCols = 100, mapRows = 100, totalCols = 100, totalRows = 100;
	public static int tileCount, mapPixelWidth, mapPixelHeight;
	/**
	 * One entry per cell of the whole map, indexed as tileIndexAt answers.
	 */
	public static int[] tileFlags, tileValues, altTileValues;
	public static byte[] mainLayer, altLayer;
	public static boolean altTilesEnabled, altLayerEnabled;
	/**
	 * layoutMode -1 uses cells directly; 0, 1 and 2 look rows or columns up in script memory at
	 * layoutAddress.
	 */
	public static int layoutMode = -1, layoutSize, layoutAddress;
	public static Resources backgroundImage, overlayImage, spriteImage;
	public static int overlayFrameCount;
	/**
	 * needsUpdate forces the background buffer to be repainted on the next paint.
	 */
	public static boolean spriteDirty, imagesEnabled = true, noBackground, needsUpdate;
	public static int overlayX, overlayY, overlayWidth, overlayHeight;
	public static boolean overlayEnabled, overlaySecondary;

	public static boolean loading, loadingScreenEnabled, loadingAnimEnabled, loadingAnimLoop, loadingBarEnabled;
	public static int loadingAnimFirst, loadingAnimLast, loadingAnimSpeed, loadingAnimX, loadingAnimY;
	public static int loadingBarX, loadingBarY, loadingBarColor, progress;
	public static boolean initPhase, resetPending, drawing;

	public static int colorRed = 255, colorGreen = 255, colorBlue = 255;
	public static int savedRed, savedGreen, savedBlue;
	public static boolean savedColorSet;
	/**
	 * 65535 marks no background colour: the margins and the buffer are then filled with 0, and the
	 * view is not filled.
	 */
	public static int backgroundColor = 65535;
	public static boolean hideShapes;
	/**
	 * Shape id 12 sets the cut rectangle; noCut is 1 while a text is painted.
	 */
	public static int cutLeft, cutTop, cutRight, cutBottom, noCut;
	public static boolean frameDrawn;
	public static int groupFlags;

	public static BitmapFont[] fonts;
	public static int fontId, textShadow, textAlignment;
	public static int glyphPadding = 1, charSpacing, extraCharSpacing;
	public static char[] textChars;
	/**
	 * Text t has its room from textOffsets[t] up to textOffsets[t + 1] in textChars and ends at
	 * its first '\0'; textCache holds its width, -1 while unknown.
	 */
	public static int[] textOffsets, textCache;
	public static byte[] textData;
	/**
	 * Filled from the record store while the class initialises.
	 */
	public static Option[] options = loadOptions();
	private static String textName;

	public static int pointerX, pointerY;
	public static int pressHandler = -1, releaseHandler = -1, idleHandler = -1;

	public static int waitDuration;
	public static boolean singleObjectMode, singleObjectRequested, allObjectsRequested;
	public static int activeObjectId = -1;
	public static boolean restartAllowed;
	public static int adParamA, adParamB, adResult;
	private static int adMode, adRequest, adText;
	private static boolean adPending;

	// draw list: three blocks of packed commands, ended by a zero command
	private static final int BLOCK_WORDS = 8192;
	/**
	 * blocks[n] holds one list; writing goes to bitBlock at bitPos and playing reads readBlock
	 * from readPos, so one block can be filled while another is played.
	 */
	private static int[][] blocks;
	private static int[] bitBlock, readBlock;
	private static int bitPos, readPos;
	/**
	 * Per list: the levels of layers 0 to 2, then their modes, then the frame slot; listState is
	 * what the written commands have set so far, paintState what the played ones have.
	 */
	private static int[] listState = new int[7];
	private static int[] paintState = new int[7];
	/**
	 * The top left cell that the background buffer was last painted for.
	 */
	private static int bufferTileX, bufferTileY, loadingTicks;

	// option 0 is the language: texts come from NAMEn.txt while it is n > 0
	static final class Option {
		int value;
	}

	public static InputStream getResourceStream(String name) {
		// The jar is searched first, and the record stores only when it has no such resource.
		InputStream in = GameCore.class.getResourceAsStream(name);
		if (in == null)
			in = RecordStores.openRecordStream(name);
		return in;
	}

	public static Image loadImage(String name, Image fallback) {
		InputStream in = getResourceStream(name);
		try {
			// Any failure to decode gives fallback; errors on closing are ignored.
			return Image.createImage(in);
		} catch (Exception e) {
			return fallback;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	// a whole resource, or null where there is none
	static byte[] readResource(String name) {
		InputStream in = getResourceStream(name);
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Copies in 1 KB chunks until read answers 0 or less; an IOException answers null.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public static int readUnsignedShort(InputStream in) throws IOException {
		// Little endian: bytes 0x34 then 0x12 answer 0x1234.
		int low = in.read() & 0xFF;
		return low | (in.read() & 0xFF) << 8;
	}

	// reads len bytes, or to the end of the stream when len is -1; answers the count
	public static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		int n = 0;
		while (len < 0 || n < len) {
			// With len -1 each read asks for the rest of buf, so the count is at most buf.length -
			// off.
			int r = in.read(buf, off + n, len < 0 ? buf.length - off - n : len - n);
			if (r <= 0)
				break;
			n += r;
		}
		return n;
	}

	public static void initBitstream() {
		// Writing starts in block 1.
		blocks = new int[3][BLOCK_WORDS];
		setBitBlock(1);
	}

	public static void beginFrame() {
		// The camera moves once a frame, before the commands for that frame are written.
		moveCamera();
		// Rewinding the write position begins a new list in the current write block.
		bitPos = 0;
		resetState(listState);
		if (singleObjectRequested)
			singleObjectMode = true;
		// When both were requested, all objects wins, being checked last; both requests are used
		// up either way.
		if (allObjectsRequested)
			singleObjectMode = false;
		singleObjectRequested = false;
		allObjectsRequested = false;
	}

	private static void resetState(int[] state) {
		for (int i = 0; i < 3; i++) {
			// Level 100 and mode 0 for each layer and no frame slot, the same values plain sets.
			state[i] = 100;
			state[i + 3] = 0;
		}
		state[6] = -1;
	}

	public static void writeBits(int value, int bits) {
		// Bits are packed from the low end of each word: at bitPos 30 a 5-bit value puts its low 2
		// bits in bits 30 and 31 of word 0 and its high 3 bits in word 1.
		int i = bitPos >> 5;
		int o = bitPos & 31;
		value &= (1 << bits) - 1;
		// Keeps the o bits already written below the position and clears the rest of the word
		// before adding value.
		bitBlock[i] = bitBlock[i] & ((1 << o) - 1) | value << o;
		if (o + bits > 32)
			bitBlock[i + 1] = value >>> (32 - o);
		bitPos += bits;
	}

	private static int readBits(int bits) {
		int i = readPos >> 5;
		int o = readPos & 31;
		// Mirrors writeBits: the low part comes from word i, the rest from word i + 1.
		int value = readBlock[i] >>> o;
		if (o + bits > 32)
			value |= readBlock[i + 1] << (32 - o);
		readPos += bits;
		return value & ((1 << bits) - 1);
	}

	private static int readSigned(int bits) {
		// Sign extends: 16 bits of 0xFFFF read as -1, so coordinates keep the range -32768 to
		// 32767.
		return readBits(bits) << (32 - bits) >> (32 - bits);
	}

	public static void setBitBlock(int n) {
		// Also rewinds, so the block's list is written from its start.
		bitBlock = blocks[n];
		bitPos = 0;
	}

	public static void setReadBlock(int n) {
		readBlock = blocks[n];
	}

	// opens a command when the block has room for it and its closing marks
	private static boolean command(int cmd) {
		// A block has 262144 bits; the 256 kept free exceed the longest command, 137 bits with its
		// code. When the block is full, the command and all its fields are dropped.
		if (bitPos > (BLOCK_WORDS << 5) - 256)
			return false;
		writeBits(cmd, 5);
		return true;
	}

	public static void setLayer(int level, int mode, int layer) {
		// An unchanged level and mode write nothing; the state is only updated once the command
		// has been written.
		if (listState[layer] == level && listState[layer + 3] == mode || !command(1))
			return;
		listState[layer] = level;
		listState[layer + 3] = mode;
		writeBits(layer, 2);
		// Level is written in 16 bits and mode in 8, and both are played back unsigned.
		writeBits(level, 16);
		writeBits(mode, 8);
	}

	public static void setScrollPos(int level, int mode) {
		// The same level and mode go to all three layers; each layer writes a command only if it
		// changes.
		for (int i = 0; i < 3; i++)
			setLayer(level, mode, i);
	}

	public static void setFrameSlot(int slot) {
		if (listState[6] == slot || !command(2))
			return;
		listState[6] = slot;
		// Written in 16 bits and read back signed, so slot -1 plays back as -1.
		writeBits(slot, 16);
	}

	private static void writePlace(boolean screenCoords, int x, int y) {
		// 33 bits: the coordinate flag, then x and y as 16-bit two's complement.
		writeBits(screenCoords ? 1 : 0, 1);
		writeBits(x, 16);
		writeBits(y, 16);
	}

	public static void drawSprite(boolean screenCoords, int frame, int x, int y) {
		writeItem(3, screenCoords, frame, x, y);
	}

	// painted over the overlay
	public static void drawSpriteOverlay(boolean screenCoords, int frame, int x, int y) {
		writeItem(4, screenCoords, frame, x, y);
	}

	// a frame (commands 3, 4) or an image slot (7) at a place
	private static void writeItem(int cmd, boolean screenCoords, int n, int x, int y) {
		if (!command(cmd))
			return;
		writePlace(screenCoords, x, y);
		// Commands 3, 4 and 7 share this layout, with the 16-bit frame or slot last.
		writeBits(n, 16);
	}

	public static void drawSpriteSized(boolean screenCoords, int id, int x, int y, int w, int h) {
		if (!command(5))
			return;
		writePlace(screenCoords, x, y);
		writeBits(id, 4);
		writeBits(w, 16);
		writeBits(h, 16);
		// The colour is taken when the command is written, not when it is played.
		writeBits(colorRed << 16 | colorGreen << 8 | colorBlue, 24);
	}

	public static void drawSpriteFull(boolean screenCoords, int id, int x, int y, int alignX, int alignY, int text, int alpha) {
		if (!command(6))
			return;
		writePlace(screenCoords, x, y);
		// The 3-bit id holds 0 to 7, so text ids 3 to 5 fit.
		writeBits(id, 3);
		writeBits(alignX, 8);
		writeBits(alignY, 8);
		writeBits(text, 16);
		// An alpha of -32768 leaves the list's blend in place when the text is painted.
		writeBits(alpha, 16);
		// Font, shadow, alignment and colour are captured now, from the current fields.
		writeBits(fontId, 8);
		writeBits(textShadow, 8);
		writeBits(textAlignment, 8);
		writeBits(colorRed << 16 | colorGreen << 8 | colorBlue, 24);
	}

	public static void drawImage(boolean screenCoords, int slot, int x, int y) {
		writeItem(7, screenCoords, slot, x, y);
	}

	// plays the draw list: margins and background, list, overlay, sprites over the overlay
	public static void paintLayers(PixelSurface g, SpriteSheet table) {
		// The whole screen is painted each time, margins first.
		g.setClip(0, 0, screenWidth, screenHeight);
		plain(g);
		// Without a background colour the margins are filled with 0 and the view is left to the
		// background map.
		g.color = backgroundColor != 65535 ? backgroundColor : 0;
		g.fillRect(0, 0, screenWidth, marginTop);
		g.fillRect(0, screenHeight - marginBottom, screenWidth, marginBottom);
		g.fillRect(0, marginTop, marginLeft, viewHeight);
		g.fillRect(screenWidth - marginRight, marginTop, marginRight, viewHeight);
		if (backgroundColor != 65535)
			g.fillRect(marginLeft, marginTop, viewWidth, viewHeight);
		// The order sets what covers what: map, list items, overlay tiles, then the items drawn
		// over the overlay.
		paintBackground(g);
		playList(g, table, false);
		// Resets the blend and slot that list commands left behind, before the overlay and again
		// after the last pass.
		plain(g);
		paintOverlay(g);
		playList(g, table, true);
		plain(g);
	}

	private static void playList(PixelSurface g, SpriteSheet table, boolean overlayPass) {
		// Each pass replays the whole list from bit 0 with fresh state.
		resetState(paintState);
		readPos = 0;
		// A zero code ends the list.
		for (int cmd; (cmd = readBits(5)) != 0;) {
			if (cmd == 1) {
				// Layer and slot commands apply in both passes, so each pass sees the same state.
				int layer = readBits(2);
				paintState[layer] = readBits(16);
				paintState[layer + 3] = readBits(8);
				continue;
			}
			if (cmd == 2) {
				paintState[6] = readSigned(16);
				continue;
			}
			boolean screenCoords = readBits(1) != 0;
			int x = readSigned(16);
			int y = readSigned(16);
			// Frames use layer 0's blend, shapes layer 1's, and texts and images layer 2's.
			int layer = cmd <= 4 ? 0 : cmd == 5 ? 1 : 2;
			// Command 4 shows only in the overlay pass and every other item only in the first;
			// hidden items are still read so the position stays in step.
			boolean shown = (cmd == 4) == overlayPass;
			if (shown) {
				Resources.setBlend(paintState[layer], paintState[layer + 3]);
				// Slot -1 casts to byte -1, the no-stamp value that plain also uses.
				g.fillIndex = (byte) paintState[6];
				SpriteSheet.screenCoords = screenCoords;
			}
			if (cmd == 3 || cmd == 4) {
				int frame = readBits(16);
				// Frames past the table's entry count are skipped.
				if (shown && table != null && frame < table.entryCount)
					table.draw(g, frame, x, y, false);
			} else if (cmd == 5) {
				int id = readBits(4);
				int w = readSigned(16);
				int h = readSigned(16);
				int color = readBits(24);
				if (shown)
					paintShape(g, screenCoords, id, x, y, w, h, color);
			} else if (cmd == 6) {
				int id = readBits(3);
				int alignX = readSigned(8);
				int alignY = readSigned(8);
				int text = readSigned(16);
				int alpha = readSigned(16);
				int font = readBits(8);
				int shadow = readSigned(8);
				int alignment = readSigned(8);
				int color = readBits(24);
				if (shown)
					paintText(g, id, x, y, alignX, alignY, text, alpha, font, shadow, alignment, color);
			} else {
				int slot = readBits(16);
				IndexedImage[] images = ScriptEngine.images;
				// The image slot must exist and the clip must show something; view coordinates are
				// shifted past the margins.
				if (shown && images != null && slot < images.length && images[slot] != null && clipTo(g, screenCoords))
					images[slot].drawTo(g, screenCoords ? x : x + marginLeft, screenCoords ? y : y + marginTop);
			}
			// Reset after each item so the flag does not carry over into other drawing.
			SpriteSheet.screenCoords = false;
		}
	}

	// the map under the list, from the buffer that holds the tiles around the view
	private static void paintBackground(PixelSurface g) {
		PixelSurface buffer = g.cachedImage;
		// Nothing is drawn without a buffer, when neither image is set, or when the view clip is
		// empty.
		if (noBackground || buffer == null || backgroundImage == null && spriteImage == null || !clipTo(g, false))
			return;
		int tx = cellOf(viewX, tileWidth);
		int ty = cellOf(viewY, tileHeight);
		// The buffer is repainted only when forced or when the view's top left cell changes; moves
		// inside a cell just shift where it is drawn.
		if (needsUpdate || tx != bufferTileX || ty != bufferTileY) {
			needsUpdate = false;
			bufferTileX = tx;
			bufferTileY = ty;
			// Cleared to the background colour, or 0, before any tiles are painted.
			buffer.setClip(0, 0, bufferWidth, bufferHeight);
			buffer.color = backgroundColor != 65535 ? backgroundColor : 0;
			buffer.fillRect(0, 0, bufferWidth, bufferHeight);
			if (backgroundImage != null)
				paintTiles(buffer, backgroundImage, backgroundImage.getCount(), null, 0, 0, bufferCols, bufferRows);
			if (spriteImage != null)
				paintTiles(buffer, spriteImage, spriteImage.getCount(), altLayerEnabled ? altLayer : mainLayer, 0, 0,
						bufferCols, bufferRows);
		}
		// Example: viewX 37 with 16-pixel tiles gives cell 2 and draws the buffer at marginLeft -
		// 5, so pixel 37 lands on the view's left edge.
		g.drawSurface(buffer, marginLeft + tx * tileWidth - viewX, marginTop + ty * tileHeight - viewY);
	}

	// the overlay: its tile n over each cell of tile n, inside the region of ext 100/5 (view) or 158 (screen)
	private static void paintOverlay(PixelSurface g) {
		boolean shown;
		// Without the overlay region the view clips; the secondary region is in screen pixels, the
		// other one is relative to the view.
		if (!overlayEnabled)
			shown = clipTo(g, false);
		else if (overlaySecondary)
			shown = SpriteSheet.clip(g, overlayX, overlayY, overlayWidth, overlayHeight);
		else
			shown = SpriteSheet.clip(g, marginLeft + overlayX, marginTop + overlayY, overlayWidth, overlayHeight);
		// One more tile each way than the view, so partly shown cells at both edges are covered;
		// tile numbers at or past overlayFrameCount are skipped.
		if (shown && overlayFrameCount > 0)
			paintTiles(g, overlayImage, overlayFrameCount, null, marginLeft + cellOf(viewX, tileWidth) * tileWidth - viewX,
					marginTop + cellOf(viewY, tileHeight) * tileHeight - viewY, viewCols + 1, viewRows + 1);
	}

	private static int cellOf(int pixel, int size) {
		// Rounds down for negative pixels too: with size 16, -1 gives -1 and -17 gives -2, where
		// plain division would give 0 and -1.
		return pixel >= 0 ? pixel / size : (pixel + 1) / size - 1;
	}

	// tiles of the cells from the view's top left cell on, the first at x, y; values from layer, else the tile values
	private static void paintTiles(PixelSurface g, Resources tiles, int count, byte[] layer, int x, int y, int cols, int rows) {
		int tx = cellOf(viewX, tileWidth);
		int ty = cellOf(viewY, tileHeight);
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++) {
				// Cells outside the map in use answer -1 and are skipped.
				int cell = tileIndexAt(tx + c, ty + r);
				if (cell < 0 || cell >= tileCount)
					continue;
				// Layer bytes are read unsigned, 0 to 255; negative tile values or values at or
				// past count draw nothing.
				int v = layer != null ? layer[cell] & 0xFF : altTilesEnabled ? altTileValues[cell] : tileValues[cell];
				if (v >= 0 && v < count)
					tiles.paintTile(g, x + c * tileWidth, y + r * tileHeight, v);
			}
	}

	// the loading screen: plain screen (ext 187/0), animation (187/1) and bar (187/2)
	static void paintLoading(PixelSurface g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		plain(g);
		// Ticks restart whenever drawing was false, so the animation starts from its first frame.
		if (!drawing)
			loadingTicks = 0;
		drawing = true;
		if (loadingScreenEnabled) {
			g.color = 0;
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		SpriteSheet table = ScriptEngine.secondaryTable;
		if (loadingAnimEnabled && table != null) {
			int n = loadingAnimLast - loadingAnimFirst + 1;
			int f = loadingTicks / Math.max(1, loadingAnimSpeed);
			SpriteSheet.screenCoords = true;
			// One frame every loadingAnimSpeed ticks: first 10, last 13 and speed 3 show frame 12
			// at tick 7; without looping, tick 30 holds on frame 13.
			table.draw(g, loadingAnimFirst + (loadingAnimLoop ? f % n : Math.min(f, n - 1)), loadingAnimX, loadingAnimY, false);
			SpriteSheet.screenCoords = false;
		}
		if (loadingBarEnabled) {
			int c = loadingBarColor;
			// The colour byte is 3-3-2: red in bits 7 to 5, green in 4 to 2, blue in 1 to 0, each
			// scaled to 0..255; 0xE0 is pure red.
			g.setColor((c >> 5 & 7) * 255 / 7, (c >> 2 & 7) * 255 / 7, (c & 3) * 255 / 3);
			g.setClip(0, 0, screenWidth, screenHeight);
			// A 4-pixel bar between equal side gaps: screen 240, x 20 and progress 50 fill 100
			// pixels.
			g.fillRect(loadingBarX, loadingBarY, (screenWidth - 2 * loadingBarX) * progress / 100, 4);
		}
		loadingTicks++;
	}

	// no blend and no frame-slot stamp
	private static void plain(PixelSurface g) {
		Resources.setBlend(100, 0);
		g.fillIndex = -1;
	}

	// clips to the view, or to the screen for screen coordinates; false when nothing shows
	private static boolean clipTo(PixelSurface g, boolean screenCoords) {
		if (screenCoords)
			return SpriteSheet.clip(g, 0, 0, screenWidth, screenHeight);
		return SpriteSheet.clip(g, marginLeft, marginTop, viewWidth, viewHeight);
	}

	private static void paintShape(PixelSurface g, boolean screenCoords, int id, int x, int y, int w, int h, int color) {
		if (id == 14) {
			// Id 14 gives the opposite corner in w and h, turned here into a size, and draws an
			// outline.
			w -= x;
			h -= y;
		}
		if (id == 15) {
			// Id 15 accepts negative sizes and moves the corner: x 50 with w -20 becomes x 30 with
			// w 20.
			if (w < 0)
				x += w;
			if (h < 0)
				y += h;
			w = Math.abs(w);
			h = Math.abs(h);
		}
		if (!screenCoords) {
			// View coordinates are moved past the margins.
			x += marginLeft;
			y += marginTop;
		}
		if (id == 12) {
			// Id 12 only records the cut rectangle, before any clipping, and draws nothing.
			cutLeft = x;
			cutTop = y;
			cutRight = x + w;
			cutBottom = y + h;
			return;
		}
		if (!clipTo(g, screenCoords))
			return;
		g.color = color;
		// Ids 6 and 14 draw outlines, 13 an ellipse, and any other id a filled box.
		if (id == 6 || id == 14) {
			g.drawRect(x, y, w, h);
		} else if (id == 13) {
			// filled ellipse inside the box, one row at a time
			long rx = w, ry = h;
			for (int row = 0; row < h; row++) {
				// dy is the row centre's offset from the ellipse centre in half pixels; the half
				// width follows x²/a² + y²/b² = 1. For a 10 by 10 box, row 0 is 4 pixels wide and
				// row 4 is 8.
				long dy = 2 * row + 1 - ry;
				int half = (int) (rx * Math.sqrt(1.0 - (double) (dy * dy) / (ry * ry)) / 2);
				// w & 1 adds the middle pixel of odd widths so the row stays centred.
				g.fillRect(x + (w >> 1) - half, y + row, half * 2 + (w & 1), 1);
			}
		} else {
			g.fillRect(x, y, w, h);
		}
	}

	// a text (ids 3, 4) or one character (id 5), in lines that '|' ends, with its shadow under it
	private static void paintText(PixelSurface g, int id, int x, int y, int alignX, int alignY, int text, int alpha,
			int font, int shadow, int alignment, int color) {
		// Nothing is drawn without fonts, a valid font index or a frame table.
		if (fonts == null || font < 0 || font >= fonts.length || ScriptEngine.frameTable == null)
			return;
		char[] chars = textChars;
		int start, end;
		if (id == 5) {
			// Id 5 draws the low byte of text as a single character.
			chars = new char[] { (char) (text & 0xFF) };
			start = 0;
			end = 1;
		} else {
			// The text number is checked against textCache, which has one entry per text.
			if (textOffsets == null || text < 0 || text >= textCache.length)
				return;
			start = textOffsets[text];
			end = start + textLength(text);
		}
		BitmapFont f = fonts[font];
		int w = blockWidth(f, chars, start, end);
		// alignX 1 centres the block on x and 2 ends it there: a width of 60 with alignX 1 moves x
		// left by 30; alignY does the same with the height.
		x -= alignX == 1 ? w >> 1 : alignX == 2 ? w : 0;
		int h = lineCount(chars, start, end) * f.getLineHeight();
		y -= alignY == 1 ? h >> 1 : alignY == 2 ? h : 0;
		// -32768 keeps the blend set by the list.
		if (alpha != -32768)
			Resources.setBlend(alpha, 0);
		noCut = 1;
		// The shadow is painted first, offset by shadow pixels both ways in the solid colour, so
		// the text lands over it; the command's colour is used only for the shadow.
		if (shadow != 0) {
			Resources.solidColor = color;
			paintLines(g, f, chars, start, end, x + shadow, y + shadow, w, alignment);
			Resources.solidColor = -1;
		}
		paintLines(g, f, chars, start, end, x, y, w, alignment);
		noCut = 0;
	}

	private static void paintLines(PixelSurface g, BitmapFont f, char[] chars, int start, int end, int x, int y, int w,
			int alignment) {
		// Each '|' ends a line and moves y down by one line height; empty lines draw nothing but
		// still take their height.
		for (int i = start; i < end; y += f.getLineHeight()) {
			int j = i;
			while (j < end && chars[j] != '|')
				j++;
			int lw = lineWidth(f, chars, i, j);
			if (j > i)
				f.drawChars(g, chars, i, j - i, x + (alignment == 1 ? (w - lw) >> 1 : alignment == 2 ? w - lw : 0), y, false);
			i = j + 1;
		}
	}

	private static int lineWidth(BitmapFont f, char[] chars, int start, int end) {
		int w = 0;
		// The sum of the character widths, with no added spacing.
		for (int i = start; i < end; i++)
			w += f.charWidth(chars[i]);
		return w;
	}

	// the widest line
	private static int blockWidth(BitmapFont f, char[] chars, int start, int end) {
		int w = 0;
		for (int i = start; i < end; i++) {
			int j = i;
			while (j < end && chars[j] != '|')
				j++;
			w = Math.max(w, lineWidth(f, chars, i, j));
			// i lands on the '|' and the loop step passes it.
			i = j;
		}
		return w;
	}

	// a '|' ends a line; the last line needs none
	private static int lineCount(char[] chars, int start, int end) {
		// Example: "a|b" has 2 lines, "a|" has 1 and an empty text has 0.
		int n = start < end && chars[end - 1] != '|' ? 1 : 0;
		for (int i = start; i < end; i++)
			if (chars[i] == '|')
				n++;
		return n;
	}

	// derives the view values from the screen, the margins, the tiles and the map
	public static void updateViewport() {
		// The pixel size comes from the map in use, the cell count from the whole map.
		mapPixelWidth = mapCols * tileWidth;
		mapPixelHeight = mapRows * tileHeight;
		tileCount = totalCols * totalRows;
		viewWidth = screenWidth - marginLeft - marginRight;
		viewHeight = screenHeight - marginTop - marginBottom;
		// Adding a whole tile makes the division below round up: width 100 with 16-pixel tiles
		// gives 116, so viewCols is 7.
		viewWidthAligned = viewWidth % tileWidth == 0 ? viewWidth : viewWidth + tileWidth;
		viewHeightAligned = viewHeight % tileHeight == 0 ? viewHeight : viewHeight + tileHeight;
		// Half the view in 1/128 pixels (viewWidth × 64) is the least camera centre that keeps the
		// view inside the map; the greatest is the map width less the same amount.
		scrollMinX = viewWidth << 6;
		scrollMaxX = (mapPixelWidth << 7) - scrollMinX;
		scrollMinY = viewHeight << 6;
		scrollMaxY = (mapPixelHeight << 7) - scrollMinY;
		viewCols = viewWidthAligned / tileWidth;
		viewRows = viewHeightAligned / tileHeight;
		// One cell more each way, as a view not aligned to the grid spans partial cells at both
		// edges.
		bufferCols = viewCols + 1;
		bufferRows = viewRows + 1;
		bufferWidth = bufferCols * tileWidth;
		bufferHeight = bufferRows * tileHeight;
		halfViewWidth = viewWidth >> 1;
		halfViewHeight = viewHeight >> 1;
		halfViewWidthFixed = halfViewWidth << 7;
		halfViewHeightFixed = halfViewHeight << 7;
		// The arrays are reallocated, and so cleared, only when the cell count changes; tileFlags
		// decides for all three int arrays.
		if (tileFlags == null || tileFlags.length != tileCount) {
			tileFlags = new int[tileCount];
			tileValues = new int[tileCount];
			altTileValues = new int[tileCount];
		}
		if (mainLayer == null || mainLayer.length != tileCount) {
			mainLayer = new byte[tileCount];
			altLayer = new byte[tileCount];
		}
	}

	// moves the camera toward its target, by a part that cameraLag sets, and the view with it
	private static void moveCamera() {
		if (!viewReady)
			return;
		// Each frame covers 1/(cameraLag + 1) of the distance: lag 3 with 1000 units to go moves
		// 250. A step that rounds to 0 snaps to the target.
		cameraSpeedX = (targetX - cameraX) / (cameraLag + 1);
		cameraSpeedY = (targetY - cameraY) / (cameraLag + 1);
		cameraX = cameraSpeedX == 0 ? targetX : cameraX + cameraSpeedX;
		cameraY = cameraSpeedY == 0 ? targetY : cameraY + cameraSpeedY;
		// The shift applies to the difference and rounds down, giving the view's top left pixel.
		viewX = cameraX - halfViewWidthFixed >> 7;
		viewY = cameraY - halfViewHeightFixed >> 7;
	}

	public static void clampScroll() {
		// If the map is smaller than the view, scrollMax falls below scrollMin and the target ends
		// at scrollMin.
		targetX = Math.max(scrollMinX, Math.min(scrollMaxX, targetX));
		targetY = Math.max(scrollMinY, Math.min(scrollMaxY, targetY));
	}

	// the cell of the map in use; under a layout, rows (ext 226: a byte each, 227: 16 bits) or columns (228)
	// of the whole map are picked by the table at layoutAddress in script memory
	public static int tileIndexAt(int x, int y) {
		// The bounds are those of the map in use and are checked before any lookup.
		if (x < 0 || y < 0 || x >= mapCols || y >= mapRows)
			return -1;
		byte[] m = ScriptEngine.script;
		if (layoutMode == 0)
			y = m[layoutAddress + y] & 0xFF;
		else if (layoutMode == 1)
			y = m[layoutAddress + 2 * y] & 0xFF | (m[layoutAddress + 2 * y + 1] & 0xFF) << 8;
		else if (layoutMode == 2)
			x = m[layoutAddress + x] & 0xFF;
		// Row-major in the whole map, so totalCols is the stride.
		return x + y * totalCols;
	}

	// NAME.map: tile width, tile height, columns and rows (16 bits), then a byte a cell, row by row, of tile
	// numbers and then of flags; kind 1, the sprite layer, keeps its tile numbers in mainLayer
	public static boolean loadMap(String name, int kind) {
		byte[] d = readResource("/" + name + ".map");
		if (d == null)
			return false;
		// Columns and rows are little-endian 16 bits at bytes 2 and 4; the cells start at byte 6.
		int cols = d[2] & 0xFF | (d[3] & 0xFF) << 8;
		int rows = d[4] & 0xFF | (d[5] & 0xFF) << 8;
		int count = cols * rows;
		if (kind == 1) {
			// Kind 1 replaces both layers, with altLayer all zero, and keeps the tile sizes and
			// the other arrays.
			mainLayer = new byte[count];
			altLayer = new byte[count];
			System.arraycopy(d, 6, mainLayer, 0, count);
			return true;
		}
		tileWidth = d[0] & 0xFF;
		tileHeight = d[1] & 0xFF;
		// The map in use and the whole map become the same size; tileCount and the view values are
		// derived again only by updateViewport.
		mapCols = totalCols = cols;
		mapRows = totalRows = rows;
		tileFlags = new int[count];
		tileValues = new int[count];
		altTileValues = new int[count];
		for (int i = 0; i < count; i++) {
			tileValues[i] = d[6 + i] & 0xFF;
			tileFlags[i] = d[6 + count + i] & 0xFF;
		}
		return true;
	}

	public static void createBuffers() {
		// The old buffer is dropped before the new one is made, so both need not be held at once.
		GameScreen.screen.cachedImage = null;
		GameScreen.screen.cachedImage = new PixelSurface(bufferWidth, bufferHeight);
		needsUpdate = true;
	}

	public static void resetBuffers() {
		PixelSurface buffer = GameScreen.screen.cachedImage;
		// Recreated only when its size no longer matches; a repaint is forced either way.
		if (buffer == null || buffer.width != bufferWidth || buffer.height != bufferHeight)
			createBuffers();
		needsUpdate = true;
	}

	public static void refreshBackground() {
		needsUpdate = true;
	}

	// NAME.txt (".txt" is added to a name without one): a text a line; each has room for its line or
	// saveTextSize characters, whichever is more
	public static void loadText(String name) {
		// The name is kept as given, so applyOptions can reload it in another language.
		textName = name;
		if (name.indexOf('.') < 0)
			name += ".txt";
		if (options[0].value > 0)
			name = name.substring(0, name.lastIndexOf('.')) + options[0].value + name.substring(name.lastIndexOf('.'));
		byte[] d = readResource("/" + name);
		if (d == null)
			return;
		textData = d;
		// One text per line, so a final newline adds an empty last text.
		int count = 1;
		for (int i = 0; i < d.length; i++)
			if (d[i] == '\n')
				count++;
		textOffsets = new int[count + 1];
		textCache = new int[count];
		int[] lengths = new int[count];
		for (int i = 0, t = 0; i < d.length; i++)
			if (d[i] == '\n')
				t++;
			else if (d[i] != '\r')
				lengths[t]++;
		for (int t = 0; t < count; t++)
			textOffsets[t + 1] = textOffsets[t] + Math.max(lengths[t], saveTextSize);
		// New chars are '\0', which ends any text shorter than its room.
		textChars = new char[textOffsets[count]];
		for (int i = 0, t = 0, p = 0; i < d.length; i++)
			if (d[i] == '\n')
				p = textOffsets[++t];
			else if (d[i] != '\r')
				textChars[p++] = (char) (d[i] & 0xFF);
		clearTextCache();
	}

	public static void clearTextCache() {
		if (textCache != null)
			for (int i = 0; i < textCache.length; i++)
				textCache[i] = -1;
	}

	public static String getText(int text) {
		// The text runs to its first '\0' or to the end of its room.
		return new String(textChars, textOffsets[text], textLength(text));
	}

	// as much of value as the text's room holds
	public static void setText(int text, String value) {
		int off = textOffsets[text];
		int room = textOffsets[text + 1] - off;
		int n = Math.min(value.length(), room);
		value.getChars(0, n, textChars, off);
		// A text that fills its room needs no terminator, as textLength stops at the room's end.
		if (n < room)
			textChars[off + n] = '\0';
		// Clears the cached width so it is measured again.
		textCache[text] = -1;
	}

	public static void setTextChar(int text, int index, char c) {
		// Indexes outside the room are ignored, and the cached width is cleared anyway; writing
		// '\0' cuts the text at that point.
		if (index >= 0 && index < textOffsets[text + 1] - textOffsets[text])
			textChars[textOffsets[text] + index] = c;
		textCache[text] = -1;
	}

	public static int textLength(int text) {
		int n = 0;
		for (int i = textOffsets[text]; i < textOffsets[text + 1] && textChars[i] != '\0'; i++)
			n++;
		return n;
	}

	// removes the characters from..to-1
	public static void deleteText(int text, int from, int to) {
		int off = textOffsets[text];
		int length = textLength(text);
		// Needs 0 <= from <= to <= the text's length. Example: "abcdef" with 1 and 3 becomes
		// "adef", with the terminator written after it.
		System.arraycopy(textChars, off + to, textChars, off + from, length - to);
		textChars[off + length - to + from] = '\0';
		textCache[text] = -1;
	}

	// lays the words of source from character start on into lines no wider than width, as many as the room of
	// target holds; answers the count of characters of source used
	public static int wrapText(int start, int target, int source, int width) {
		char[] c = getText(source).toCharArray();
		BitmapFont f = fonts[fontId];
		int space = f.charWidth(' ');
		int room = textOffsets[target + 1] - textOffsets[target];
		StringBuffer out = new StringBuffer();
		// -1 while no word has been placed, so the first word gets no gap before it.
		int lineW = -1;
		boolean breakNext = false;
		int i = start;
		while (i < c.length) {
			int j = i;
			while (j < c.length && c[j] != ' ' && c[j] != '|')
				j++;
			int w = lineWidth(f, c, i, j);
			// A word goes to a new line after a '|' in the source or when it would pass width; a
			// word wider than width still takes a line of its own.
			char gap = lineW < 0 ? 0 : breakNext || lineW + space + w > width ? '|' : ' ';
			// Stops before a word that would overflow the target's room; i then still points at
			// that word.
			if (out.length() + (gap == 0 ? 0 : 1) + j - i > room)
				break;
			if (gap != 0)
				out.append(gap);
			lineW = gap == ' ' ? lineW + space + w : w;
			out.append(c, i, j - i);
			breakNext = j < c.length && c[j] == '|';
			// Steps over the space or '|' that ended the word.
			i = j + 1;
		}
		setText(target, out.toString());
		// After the last word i passes the end by one, hence the min; a caller can continue from
		// start plus the count.
		return Math.min(i, c.length) - start;
	}

	public static int getTextWidth(int text) {
		// Measured with the current font and kept until a change clears it; the -1 left when there
		// is no font answers 0.
		if (textCache[text] == -1 && fonts != null && fontId < fonts.length)
			textCache[text] = blockWidth(fonts[fontId], textChars, textOffsets[text], textOffsets[text] + textLength(text));
		return Math.max(textCache[text], 0);
	}

	public static int getTextHeight(int text) {
		if (fonts == null || fontId >= fonts.length)
			return 0;
		int start = textOffsets[text];
		// Line count times line height: a text "a|b" is two lines tall.
		return lineCount(textChars, start, start + textLength(text)) * fonts[fontId].getLineHeight();
	}

	// width | height << 16 of one character
	public static int getTextSize(int ch, int font) {
		return fonts[font].charWidth(ch) | fonts[font].getLineHeight() << 16;
	}

	// takes the options' values: the language reloads the texts
	public static void applyOptions() {
		if (textName != null)
			loadText(textName);
		// Saving with kind 1 stores the options without leaving.
		saveRecord(1);
	}

	// the options as saveRecord keeps them in the record store "KestrelOptions"
	private static Option[] loadOptions() {
		// One option; when the store is missing or short, the value stays 0.
		Option[] kept = { new Option() };
		try {
			DataInputStream in = new DataInputStream(RecordStores.openRecordStream("KestrelOptions"));
			for (int i = 0; i < kept.length; i++)
				kept[i].value = in.readInt();
		} catch (Exception e) {
		}
		return kept;
	}

	// before the game leaves (0: ext 24, 2: a link, 3: an ad) or its options change (1): keeps the options;
	// leaving, the game restarts instead of closing when line 11 of the ini is "t"
	public static void saveRecord(int kind) {
		// Only kind 0 reads the ini; the other kinds just save the options.
		if (kind == 0)
			restartAllowed = readIniLine(11).equals("t");
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < options.length; i++)
				out.writeInt(options[i].value);
			try {
				// Deleting first leaves the store with just the one new record; a missing store is
				// ignored, and any failure drops the save.
				RecordStore.deleteRecordStore("KestrelOptions");
			} catch (Exception e) {
			}
			RecordStore store = RecordStore.openRecordStore("KestrelOptions", true);
			try {
				store.addRecord(bytes.toByteArray(), 0, bytes.size());
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	// line n of /game.ini, "" where there is none
	public static String readIniLine(int line) {
		InputStream in = getResourceStream("/game.ini");
		String s = "";
		// Reads line + 1 lines; past the end each read is "", so a missing line answers "".
		for (int i = 0; in != null && i <= line; i++)
			s = readLine(in);
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
		return s;
	}

	// one line without its end, "" at the end of the stream
	public static String readLine(InputStream in) {
		StringBuffer line = new StringBuffer();
		try {
			// Each byte becomes one char; '\r' is dropped so CRLF files read the same as LF files.
			for (int c; (c = in.read()) != -1 && c != '\n';)
				if (c != '\r')
					line.append((char) c);
		} catch (IOException e) {
		}
		return line.toString();
	}

	// the "more games" entry: false while line 4 of the ini turns its link on, so that ext 194/6 opens it
	public static boolean runMenu(int a, int text) {
		return !readIniLine(4).equals("t");
	}

	// asks the phone to open the url; the game closes when the phone needs that first
	public static void openUrl(String url) {
		try {
			if (CGame.instance.platformRequest(url))
				CGame.active = false;
		} catch (Exception e) {
		}
	}

	// n != 0: the game closes after asking
	public static void openLink(String url, int n) {
		openUrl(url);
		if (n != 0)
			CGame.active = false;
	}

	// the ad service at the MIDlet attribute Ad-Url: a call asks it for something and answers false; waitFinish
	// then waits for the reply and takes it, adResult 1, or 0 when there was none
	private static boolean requestAd(int kind, String path, int n, int text) {
		String base = CGame.instance.getAppProperty("Ad-Url");
		HttpFetcher fetcher = HttpFetcher.getInstance();
		fetcher.startFetching();
		adRequest = kind;
		adText = text;
		// Example: path "ad" with n 2 asks for base + "ad?n=2&a=…&b=…"; the request is pending
		// only when Ad-Url is set and submitRequest answers 0.
		adPending = base != null && fetcher.submitRequest(base + path + "?n=" + n + "&a=" + adParamA + "&b=" + adParamB, null) == 0;
		adResult = 0;
		return false;
	}

	public static boolean initAds() {
		// Once adMode is non-zero the answer is true and no request goes out.
		return adMode != 0 || requestAd(0, "init", 0, 0);
	}

	public static int getAdMode() {
		return adMode;
	}

	public static boolean showAd(int text, int n) {
		return requestAd(1, "ad", n, text);
	}

	// the texts of n ads, a line each
	public static boolean showTextAds(int n, int text) {
		return requestAd(2, "ads", n, text);
	}

	// the reply is a redirect to the ad's link, which the phone opens
	public static boolean openAd(int n) {
		return requestAd(3, "click", n, 0);
	}

	public static void waitFinish() {
		HttpFetcher fetcher = HttpFetcher.getInstance();
		boolean pending = adPending;
		// Clearing the flag first makes a second call without a new request return at once.
		adPending = false;
		try {
			// Polls every 20 ms while the fetch runs.
			while (pending && fetcher.isBusy())
				Thread.sleep(20);
			if (!pending || fetcher.isFailed())
				return;
			Object reply = fetcher.getResult();
			if (adRequest == 3) {
				// For a click the reply is the redirect target, which is opened as a URL.
				openUrl((String) reply);
				adResult = 1;
				return;
			}
			// Only the getBytesRead bytes of the reply are decoded, as UTF-8.
			JsonObject json = JsonObject.parse(new String((byte[]) reply, 0, fetcher.getBytesRead(), "UTF-8"));
			if (adRequest == 0)
				adMode = json.getInt("mode").intValue();
			else if (adRequest == 1)
				setText(adText, json.getObject("ad").getString("text"));
			else {
				JsonObject ads = json.getObject("ads");
				StringBuffer lines = new StringBuffer();
				for (int i = 0; ads.keyAt(i) != null; i++)
					lines.append(ads.getObject(ads.keyAt(i)).getString("text")).append('|');
				setText(adText, lines.toString());
			}
			// Reached only when the reply was taken; any exception, such as a missing field,
			// leaves adResult at 0.
			adResult = 1;
		} catch (Exception e) {
		}
	}
}
