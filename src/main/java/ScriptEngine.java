/*
 * Runs a bytecode interpreter that drives every game object and draws its output each frame.
 * startGame loads script 0 and builds the tables. updateFrame walks the draw order in slotIds,
 * culls objects outside the view, runs runScript for the rest, draws stored sprites, re-sorts by
 * depth when asked and rotates the three buffer indices that render later reads. All objects share
 * the static script bytes, global variables, object and sprite tables and the GameCore view state,
 * while each keeps its own pc, position, bounding box and local variables. runScript decodes
 * instructions until one ends the object's turn for this frame or removes the object.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

/**
 * Each instance is one script-driven object with its own program counter, position and locals; the
 * static members hold the interpreter and world state that all objects share.
 */
final class ScriptEngine extends GameCore {

	/**
	 * Image slots created, loaded, drawn and freed by extended instructions 134 to 151; all of
	 * them work on the entry selected by imageSlot.
	 */
	public static IndexedImage images[] = null;
	/**
	 * Set by extended instruction 139 and read by every image instruction, so a script must select
	 * a slot before loading, drawing or editing an image.
	 */
	private static int imageSlot;

	/**
	 * Parallax factor in 1/1024 units, where 1024 means the object scrolls with the view;
	 * isVisible and the culling in updateFrame scale the view position around the map centre by
	 * this value.
	 */
	private int zoom;

	private int parsedNumber = -1;

	/**
	 * Level and mode of the three drawing layers; runScript pushes them to GameCore.setLayer
	 * before the object runs, and ext 125 copies them into the sprites it creates. New objects
	 * start at level 100, mode 0.
	 */
	private int layer0Level;
	private int layer0Mode;
	private int layer1Level;
	private int layer1Mode;
	private int layer2Level;
	private int layer2Mode;

	/**
	 * Passed to GameCore.setFrameSlot before each run and copied into sprites; set by extended
	 * instruction 105.
	 */
	private int frameSlot = -1;

	/**
	 * opcode holds the decoded operation and is reused for the sub-code of some extended
	 * instructions; both fields are static because only one object runs at a time.
	 */
	private static int opcode, argMode;
	// per-argument flags of the current instruction: a set bit means the argument names a variable
	public static byte script[];
	/**
	 * Number of object slots handed out so far; spawnObject reuses a null slot below it before
	 * growing it, so it is a high-water mark rather than a count of live objects.
	 */
	private static int objectCount;
	/**
	 * Indexed by object id; slot 0 is the main object that starts at pc 0, and a null entry is a
	 * free slot.
	 */
	private static ScriptEngine objects[];
	/**
	 * Number of live entries at the front of slotIds and sortKeys.
	 */
	private static int orderCount;
	/**
	 * Draw and update order: a value of 0 or more is an object index, a negative value ~k is
	 * sprite k, and -9999 marks a slot reserved by ext 125 that updateFrame skips.
	 */
	private static int slotIds[];
	/**
	 * Depth keys parallel to slotIds, only filled and sorted at the end of a frame in which
	 * delayFrames became non-zero.
	 */
	private static int sortKeys[];

	/**
	 * Cleared at the start of every frame; a non-zero value at its end makes updateFrame re-sort
	 * the draw order. Op 49 sets it to 1000 and ext 73 adds to it.
	 */
	private static int delayFrames;
	/**
	 * Position of the updateFrame loop in slotIds; registerObject decrements it when it removes an
	 * earlier entry, so the loop neither skips nor repeats an entry.
	 */
	private static int currentSlot;
	/**
	 * Sprite sheet that supplies frame offsets and sizes for setFrame and frame data for ext 159;
	 * replaced on script load only when its name or the text file changed.
	 */
	public static SpriteSheet frameTable;
	/**
	 * Sheet loaded from pendingTableName during a script load and dropped again once that load
	 * completes.
	 */
	public static SpriteSheet secondaryTable;
	/**
	 * Snapshot sprites made by ext 125; each copies an object's box, position, frame and layers,
	 * and is drawn by updateFrame without running a script.
	 */
	private static Sprite sprites[];
	private static int spriteCount;
	/**
	 * Set after a script load; the next camera-follow instruction (ext 15 or 179) then moves the
	 * view straight to its target instead of following.
	 */
	private static boolean needsRefresh;
	/**
	 * Tile flag at or above which a tile blocks movement and sight; lookups outside the map return
	 * this value as well.
	 */
	private static int blockingTile = 1;
	/**
	 * Loaded by GameCore.loadText; its hash is cached in cacheKeys[9] so a script load reloads
	 * text only when the name changed.
	 */
	private static String textFileName = "text.txt";
	/**
	 * Resource names set by string instructions and read on the next script load (ext 11); for
	 * background, layer, sprite image and map the name "*" means none.
	 */
	private static String backgroundName;
	private static String overlayName;
	private static String tableName;
	private static String pendingTableName;
	private static String layerName;
	private static String spriteName;
	private static String spriteBmpName;
	private static String mapName;
	/**
	 * Hashes of the resources last loaded, -1 meaning nothing cached: 0 background, 1 overlay, 2
	 * frame table, 5 sprite image, 6 map name, 7 script id, 8 held at -1, 9 text file.
	 */
	private static int cacheKeys[];
	/**
	 * Clip box edges, set back to zero when ext 24 restarts the game.
	 */
	public static int clipBoxLeft;
	public static int clipBoxTop;
	public static int clipBoxRight;
	public static int clipBoxBottom;

	/**
	 * Width in pixels of one script coordinate cell: the tile width in coordMode 0, a fraction of
	 * the screen width in modes 1 to 3 (see ext 1).
	 */
	private int cellWidth;

	private int cellHeight;

	/**
	 * Indices of three bit blocks: updateFrame writes the back buffer and swaps it to the front,
	 * render swaps the front into the spare slot and paints from it.
	 */
	private static int frontBuffer;

	private static int backBuffer;
	private static int spareBuffer;

	/**
	 * Ticker thread started when progress is 0 and stopped when it reaches 100, so loading
	 * graphics keep moving while a load blocks the game thread.
	 */
	private static FrameTicker loadThread;

	/**
	 * 68 shared values: variable numbers 0 to 59 map to entries 0 to 59 and numbers 120 to 127 map
	 * to entries 60 to 67.
	 */
	private static int globalVars[] = new int[68];
	/**
	 * Bytes written to and read from the record store by saveGame and loadGame; ext 2 and ext 3
	 * store and fetch 16-bit values at even offsets in it.
	 */
	private static byte saveData[] = new byte[GameCore.saveDataSize];
	private static Random random = new Random();

	/**
	 * Set when tiles change or the view jumps; at the end of updateFrame it triggers
	 * GameCore.refreshBackground unless there is no background.
	 */
	public static boolean viewDirty;
	/**
	 * First text entry and number of entries saved with the game; set by ext 50/0, with textBase
	 * shifted down by 2 like other text numbers.
	 */
	private static int textBase = 0;
	private static int textCount = 0;
	/**
	 * Set by ext 254; the next script load (ext 11) saves the game first and clears it.
	 */
	private boolean savePending;
	/**
	 * Set by ext 27 on a target object; updateFrame frees the slot on its next visit instead of
	 * running the script.
	 */
	private boolean removed;
	/**
	 * Offset into script of the next instruction byte to decode.
	 */
	private int pc;
	/**
	 * -1 when not inside a call, 0 or more for a single saved return address, below -1 for a stack
	 * pointer into script with bit 15 set (see ext 233).
	 */
	private int returnPc;
	/**
	 * Set by op 22 to the position after it and jumped to by op 13.
	 */
	private int loopPc;
	/**
	 * Condition register: tests write 0 or 1 to it and ops 1, 2 and ext 18, 19 branch on it;
	 * arithmetic instructions leave their value in it too.
	 */
	private int result;
	/**
	 * Position inside the frame cycle of ext 23, wrapped to 0 once it reaches the given count.
	 */
	private int frameCursor;
	/**
	 * animPhase is the frame offset of the current step and animCounter the runs left before the
	 * next step; both belong to drawAnimation and ext 67.
	 */
	private int animPhase;
	private int animCounter;
	/**
	 * 1 if the last isVisible call passed, else 0; read by ext 75.
	 */
	private int visible;
	/**
	 * 0 for world coordinates that scroll with the view; any other value places the object in
	 * screen space with the cell grid chosen by ext 1.
	 */
	private int coordMode;
	/**
	 * Culling rule in updateFrame: -1 never skips the object, -2 skips it against the box set by
	 * ext 74, a positive value widens the view by that many tiles, 0 uses the exact view.
	 */
	private int cullMargin;
	/**
	 * Base frame of the animation last drawn; a different base restarts the phase.
	 */
	private int animBaseFrame;
	/**
	 * Address for the next callScript; jumps also store their destination here.
	 */
	private int jumpTarget;
	/**
	 * -1 until a frame is chosen; centerX, centerY and op 35 reset it, and updateFrame does not
	 * cull an object whose frame is -1.
	 */
	private int frameId;
	/**
	 * Position in pixels; spawnObject sets worldX to -1, which keeps the object out of culling
	 * until it is placed.
	 */
	private int worldX, worldY;
	/**
	 * Depth added to worldY to form the sort key; layers are stored shifted left by 16 so the
	 * layer outweighs any y position.
	 */
	private int zOrder;
	/**
	 * Bounding box in pixels, set by setFrame, drawText, drawShape, ext 138 and ext 154, and used
	 * by overlap and collision tests.
	 */
	private int left, right, top, bottom;
	/**
	 * Drawing position computed by isVisible: world position minus the view origin, or position
	 * plus viewOffset in screen space.
	 */
	private int screenX, screenY;
	/**
	 * Position in 1/128 pixel; worldX and worldY follow as fixedX >> 7 and fixedY >> 7, so
	 * sub-pixel movement accumulates here.
	 */
	private int fixedX, fixedY;
	/**
	 * worldY at the last flat snap of followSlope, so the snap is not repeated while the object
	 * stays at that height; -1 after a slope adjustment.
	 */
	private int lastSnapY;
	/**
	 * Flag of the tile below the object when it sits on the bottom pixel row of its cell,
	 * otherwise the same as currentTile; set by updateTile.
	 */
	private int groundTile;
	/**
	 * Flag of the tile at tileX, tileY, set by updateTile.
	 */
	private int currentTile;
	/**
	 * Pixel offset inside the current cell, kept within 0 to cellWidth - 1 and 0 to cellHeight - 1
	 * by shiftView.
	 */
	private int subTileX, subTileY;
	private int tileX, tileY;
	/**
	 * Reached by this object through variable numbers 60 to 119 and by other objects through 128
	 * and up while this object is their target.
	 */
	private int localVars[] = new int[GameCore.localVarCount];
	/**
	 * Object picked by searches and ext 45; a negative value ~k names sprite k, -1 means none.
	 */
	private int targetIndex;
	/**
	 * objectId of the object that spawned this one; used by ext 65 and readable through ext 131.
	 */
	private int parentIndex;
	private int objectId;
	/**
	 * Box that updateFrame culls against; copied from left, right, top and bottom each frame
	 * unless cullMargin is -2.
	 */
	private int prevLeft, prevRight, prevTop, prevBottom;
	/**
	 * pingPongReverse is the current direction of a ping-pong animation; animReversed records the
	 * direction of the last drawAnimation call, and a change restarts the phase.
	 */
	private boolean pingPongReverse;
	private boolean animReversed;
	/**
	 * Pixel offset that centres the screen-space cell grid; subtracted when placing and added when
	 * drawing.
	 */
	private int viewOffsetX, viewOffsetY;
	/**
	 * Start point of the round-robin overlap searches (ext 12, ext 156), so repeated searches move
	 * on to other overlapping objects.
	 */
	private int scanIndex;

	/**
	 * The one-entry table here only lets loadScript run; resetObjects then builds the full-size
	 * tables and a fresh main object at pc 0.
	 */
	public static boolean startGame() {
		objects = new ScriptEngine[1];
		objects[0] = new ScriptEngine(0, 0);
		loadScript(0);

		GameCore.viewX = 0;
		GameCore.viewY = 0;

		resetObjects();

		// Every cache key starts at -1, so the first script load reads each resource.
		cacheKeys = new int[10];

		for (int i = 0; i < 10; i++)
			cacheKeys[i] = -1;

		// Buffer indices start as front 0, back 1, spare 2 and are rotated by updateFrame and
		// render.
		GameCore.initBitstream();
		frontBuffer = 0;
		backBuffer = 1;
		spareBuffer = 2;
		GameScreen.redrawAll = true;
		initScreen();
		return true;
	}

	/**
	 * Reads one script block from the packed resource into script; returns false on a read error.
	 */
	private static boolean loadScript(int id) {
		InputStream input = GameCore.getResourceStream("/allscripts1.bin");

		try {
			// Two header bytes come before the index of 3-byte little-endian offsets, one per
			// script id.
			input.read();
			input.read();
			input.skip(id * 3);
			// 24-bit offset of the script block in the index table
			int offset = input.read() & 0xff | (input.read() & 0xff) << 8 | (input.read() & 0xff) << 16;

			// The offset counts from the start of the index, and the stream already stands 3 + id
			// * 3 bytes into it. Example: id 2, offset 100: reading stops at byte 11, skipping 91
			// reaches byte 102, which is 2 + 100.
			input.skip(offset - 3 - id * 3);
			setLoadProgress(10);

			// Each block starts with a 16-bit size and one byte that is skipped, then the script
			// bytes.
			int size = GameCore.readUnsignedShort(input);
			input.skip(1);

			script = new byte[size];
			GameCore.readFully(input, script, 0, size);
			input.close();

			return true;
		} catch (IOException e) {
		}

		return false;
	}

	/**
	 * Replaces all object and sprite tables; slotIds has room for every object plus every sprite,
	 * and the order starts with the main object alone.
	 */
	private static void resetObjects() {
		spriteCount = 0;
		sprites = new Sprite[GameCore.maxSprites];
		slotIds = new int[GameCore.maxObjects + GameCore.maxSprites];
		sortKeys = new int[slotIds.length];
		orderCount = 1;
		objectCount = 1;
		objects = new ScriptEngine[GameCore.maxObjects];
		objects[0] = new ScriptEngine(0, 0);

		slotIds[0] = 0;
		// Both touch handler addresses go back to -1, so no handler from the previous script can
		// be called.
		GameCore.releaseHandler = -1;
		GameCore.pressHandler = -1;
	}

	/**
	 * Does nothing unless the loading animation or loading screen is on. Progress 0 starts the
	 * ticker thread and 100 stops it and turns all loading displays off; every call then spends
	 * about 30 ms yielding and sleeping so the ticker can draw.
	 */
	public static void setLoadProgress(int percent) {
		if (!GameCore.loadingAnimEnabled && !GameCore.loadingScreenEnabled)
			return;

		GameCore.progress = percent;

		if (percent == 0) {
			loadThread = new FrameTicker();
			loadThread.setPriority(Thread.MAX_PRIORITY);
			loadThread.start();
		} else if (percent == 100) {
			if (loadThread != null) {
				loadThread.stopped = true;
				loadThread = null;
			}

			GameCore.loadingScreenEnabled = false;
			GameCore.loadingAnimEnabled = false;
			GameCore.loadingBarEnabled = false;
		}

		try {
			final int timeout = 30;
			long time = System.currentTimeMillis() + timeout;

			while (System.currentTimeMillis() <= time) {
				Thread.yield();
				Thread.sleep(15);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Creates the screen surface only once and clears it to colour 0 with the blend set to level
	 * 100, mode 0.
	 */
	private static void initScreen() {
		if (GameScreen.screen == null) {
			GameScreen.screen = new PixelSurface(GameCore.screenWidth, GameCore.screenHeight);
			GameScreen.screen.color = 0;
			Resources.setBlend(100, 0);
			GameScreen.screen.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		}
	}

	// replaces %0..%9 with the given arguments, %% with a single %
	private static String formatText(String template, String[] args) {
		// Example: template "%0 won %1%%" with args "Ann", "3" gives "Ann won 3%". A digit with no
		// matching argument and any other character after % stay as they are, and a % in the last
		// position is never examined.
		StringBuffer buffer = new StringBuffer(template);

		for (int i = 0; i < buffer.length() - 1; i++) {
			if (buffer.charAt(i) == '%') {
				if (buffer.charAt(i + 1) == '%') {
					// Deleting one of the pair leaves the second % at i, and the loop's i++ steps
					// past it.
					buffer.deleteCharAt(i);
				} else {
					int arg;

					if ((arg = buffer.charAt(i + 1) - 48) >= 0 && arg < args.length) {
						buffer.delete(i, i + 2);
						buffer.insert(i, args[arg]);
						// Moves i to the last inserted character so the loop's i++ continues after
						// the inserted text and % signs inside an argument are not expanded.
						i += args[arg].length() - 1;
					}
				}
			}
		}

		return buffer.toString();
	}

	/**
	 * Starts a new object at the given pc with tile-sized cells, no target, no pending return,
	 * full layer level and zoom 1024.
	 */
	private ScriptEngine(int pc, int id) {
		this.pc = pc;
		cellWidth = GameCore.tileWidth;
		cellHeight = GameCore.tileHeight;
		targetIndex = -1;
		returnPc = -1;
		objectId = id;

		layer0Level = 100;
		layer0Mode = 0;
		layer1Level = 100;
		layer1Mode = 0;
		layer2Level = 100;
		layer2Mode = 0;
		zoom = 1024;
	}

	// sorts the draw order by the keys in sortKeys
	private static void sortDrawOrder(int start, int size) {
		int i, k;
		i = start;
		k = size;
		int compare = sortKeys[(start + size) / 2];

		while (i <= k) {
			while (sortKeys[i] < compare)
				i++;
			while (sortKeys[k] > compare)
				k--;

			if (i <= k) {
				if (sortKeys[i] != sortKeys[k]) {
					int temp;
					temp = slotIds[i];

					slotIds[i] = slotIds[k];
					slotIds[k] = temp;
					temp = sortKeys[i];

					sortKeys[i] = sortKeys[k];
					sortKeys[k] = temp;
				}

				i++;
				k--;
			}
		}

		if (start < k)
			sortDrawOrder(start, k);
		if (i < size)
			sortDrawOrder(i, size);
	}

	/**
	 * Runs one game frame; must be called once per tick before render shows the new back buffer.
	 */
	public static void updateFrame() {
		GameCore.beginFrame();
		delayFrames = 0;
		viewDirty = false;
		GameScreen.frameCounter++;

		// Objects spawned during the loop are appended at the end of slotIds, so they run in the
		// same pass.
		for (currentSlot = 0; currentSlot < orderCount; currentSlot++) {
			int j = slotIds[currentSlot];

			// In single-object mode only the entry equal to GameCore.activeObjectId is processed;
			// -9999 entries are reserved sprite slots.
			if (j == -9999 || (GameCore.singleObjectMode && j != GameCore.activeObjectId))
				continue;

			// Stops at once when the game is no longer active, leaving the rest of the order unrun
			// and the buffers unswapped.
			if (!CGame.active)
				return;

			if (j >= 0) {
				if (objects[j] == null)
					continue;

				// A removed object is freed one frame after ext 27, on the next visit to its slot.
				if (objects[j].removed) {
					objects[j] = null;
					continue;
				}

				int margin;

				// Objects are culled only when they have a margin other than -1, have been placed
				// (worldX not -1) and have a frame.
				if ((margin = objects[j].cullMargin) != -1 && objects[j].worldX != -1
						&& objects[j].frameId != -1) {
					// With margin -2 the box from ext 74 is kept; otherwise the current box
					// becomes the cull box.
					if (margin != -2) {
						objects[j].prevLeft = objects[j].left;
						objects[j].prevRight = objects[j].right;
						objects[j].prevTop = objects[j].top;
						objects[j].prevBottom = objects[j].bottom;
					}

					int marginY = 0;
					int marginX = 0;

					if (objects[j].cullMargin > 0) {
						marginX = margin * GameCore.tileWidth;
						marginY = margin * GameCore.tileHeight;
					}

					int objectZoom;
					int k;

					// Zoomed objects are tested against the view x scaled around the map centre.
					// Example: map 640 px, view 160: centre 240; viewX 400 and zoom 512 give k =
					// 240 + (160 * 512 >> 10) = 320.
					if ((objectZoom = objects[j].zoom) != 1024) {
						int width = GameCore.viewWidth;
						int center = (GameCore.mapCols * GameCore.tileWidth >> 1) - (width >> 1);
						k = center + ((GameCore.viewX - center) * objectZoom >> 10);
					} else {
						k = GameCore.viewX;
					}

					// Skips the object this frame when its box lies wholly outside the view
					// widened by the margin; the vertical test uses the unscaled viewY.
					if (objects[j].prevRight < k - marginX
							|| objects[j].prevLeft > k + GameCore.viewWidth + marginX
							|| objects[j].prevTop > GameCore.viewY + GameCore.viewHeight
									+ marginY
							|| objects[j].prevBottom < GameCore.viewY - marginY)
						continue;
				}

				// A true result means the object ended or the game stopped; the slot is freed
				// immediately.
				if (objects[j].runScript(j))
					objects[j] = null;
				continue;
			}

			// Negative entries name sprites; ~j turns -1 into sprite 0.
			j = ~j;
			if (sprites[j] == null)
				continue;

			GameCore.frameDrawn = true;

			// A sprite registered behind its creator's depth skips one draw, set up by
			// registerObject.
			if (sprites[j].skipNextDraw) {
				sprites[j].skipNextDraw = false;
				continue;
			}

			Sprite s = sprites[j];

			if (Sprite.viewReady) {
				int drawX;
				int spriteLeft;
				int spriteRight;

				// Same parallax shift as isVisible, applied with the sprite's own zoom and
				// Sprite's copy of the view values.
				if (s.zoom != 1024) {
					int width = Sprite.viewWidth;
					int center = (Sprite.mapCols * Sprite.tileWidth >> 1) - (width >> 1);
					int scrolled = center + ((Sprite.viewX - center) * s.zoom >> 10);
					drawX = s.x - scrolled + Sprite.viewX;
					spriteLeft = s.left + drawX - s.x;
					spriteRight = s.right + drawX - s.x;
				} else {
					drawX = s.x;
					spriteLeft = s.left;
					spriteRight = s.right;
				}

				// Draws the sprite only when its box reaches into the view, restoring the layer
				// and frame slot it was created with.
				if (spriteLeft <= Sprite.viewX + Sprite.viewWidth
						&& s.top <= Sprite.viewY + Sprite.viewHeight
						&& spriteRight >= Sprite.viewX && s.bottom >= Sprite.viewY) {
					GameCore.setLayer(s.layer0Level, s.layer0Mode, 0);
					GameCore.setLayer(s.layer1Level, s.layer1Mode, 1);
					GameCore.setLayer(s.layer2Level, s.layer2Mode, 2);
					GameCore.setFrameSlot(s.frameSlot);
					GameCore.drawSprite(false, s.frame, drawX - Sprite.viewX, s.y - Sprite.viewY);
				}
			}
		}

		// Builds depth keys as zOrder plus y; empty entries and objects with id -1 get
		// Integer.MAX_VALUE so the sort moves them to the end.
		if (delayFrames > 0) {
			for (int i = 0; i < orderCount; i++) {
				int k = Integer.MAX_VALUE;
				int slot;

				if ((slot = slotIds[i]) >= 0) {
					if (objects[slot] != null && objects[slot].objectId != -1)
						k = objects[slot].zOrder + objects[slot].worldY;
				} else if (sprites[~slot] != null)
					k = sprites[~slot].z + sprites[~slot].y;

				sortKeys[i] = k;
			}

			sortDrawOrder(0, orderCount - 1);
		}

		// The background is redrawn only when something marked the view dirty and a background
		// exists.
		if (!GameCore.noBackground && viewDirty) {
			needsRefresh = false;
			GameCore.refreshBackground();
		}

		// Swaps front and back, writes two 31-bit zero fields to the bit block just filled, then
		// selects the new back buffer for the next frame.
		int swap = frontBuffer;
		frontBuffer = backBuffer;
		backBuffer = swap;
		GameCore.writeBits(0, 31);
		GameCore.writeBits(0, 31);
		GameCore.setBitBlock(backBuffer);
	}

	/**
	 * Reads a NUL-terminated string and leaves pc after the terminator; each byte is cast
	 * directly, so bytes of 0x80 and above sign-extend to chars above 0xFF7F.
	 */
	private String readString() {
		StringBuffer buf = new StringBuffer();

		while (script[pc] != 0)
			buf.append((char) script[pc++]);

		pc++;

		return buf.toString();
	}

	/**
	 * Each readByte, readShort and readInt call consumes the lowest bit of argMode; when it is set
	 * the value read is a variable number and its content is returned. argMode -1 stays -1 under
	 * >>, so every argument is a variable.
	 */
	private int readByte() {
		int value;
		value = script[pc++];

		if ((argMode & 1) != 0)
			value = readVar(value);

		argMode >>= 1;

		return value;
	}

	/**
	 * Little-endian signed 16-bit: bytes 0x34, 0x12 give 0x1234, bytes 0xff, 0xff give -1; address
	 * users mask the value with 0xffff.
	 */
	private int readShort() {
		int value;
		value = script[pc + 1];
		value = (value << 8) | (script[pc] & 0xff);
		pc += 2;

		if ((argMode & 1) != 0)
			value = readVar(value);

		argMode >>= 1;

		return value;
	}

	/**
	 * Little-endian 32-bit value; the top byte carries the sign.
	 */
	private int readInt() {
		int value;
		value = script[pc + 3];
		value = (value << 8) | (script[pc + 2] & 0xff);
		value = (value << 8) | (script[pc + 1] & 0xff);
		value = (value << 8) | (script[pc] & 0xff);
		pc += 4;

		if ((argMode & 1) != 0)
			value = readVar(value);

		argMode >>= 1;

		return value;
	}

	// variable slots: 0-59 and 120-127 global, 60-119 local, 128+ locals of the target object
	private int readVar(int index) {
		// Only the low 8 bits count, so a negative byte such as -1 means variable 255, the last
		// local of the target. Example: 130 reads local 2 of objects[targetIndex]; with no valid
		// target the catch returns 0.
		int slot;

		if ((slot = index & 0xff) < 60)
			return globalVars[slot];

		if (slot < 120)
			return localVars[slot - 60];

		if (slot < 128)
			return globalVars[(slot - 120) + 60];

		try {
			return objects[targetIndex].localVars[slot - 128];
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Uses the same slot map as readVar; a write to a missing target object is dropped by the
	 * catch.
	 */
	private void writeVar(int index, int value) {
		int slot;

		if ((slot = index & 0xff) < 60) {
			globalVars[slot] = value;
			return;
		}

		if (slot < 120) {
			localVars[slot - 60] = value;
			return;
		}

		if (slot < 128) {
			globalVars[(slot - 120) + 60] = value;
			return;
		}

		try {
			objects[targetIndex].localVars[slot - 128] = value;
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * World objects use their tracked tile; screen-space objects convert screen position plus the
	 * view origin into tile coordinates.
	 */
	private int tileUnderEntity() {
		int tile;

		if (coordMode == 0)
			tile = tileIndexAt(tileX, tileY);
		else
			tile = tileIndexAt((GameCore.viewX + worldX + viewOffsetX)
					/ GameCore.tileWidth, (GameCore.viewY + worldY + viewOffsetY)
					/ GameCore.tileHeight);

		return tile;
	}

	/**
	 * Script coordinates are 1/64 of a cell and this returns 1/128 pixels. Example: cellWidth 16,
	 * i = 64: 64 * 16 * 2 = 2048, and 2048 >> 7 = 16 pixels, one cell.
	 */
	private int toPixelX(int i) {
		return (i * cellWidth) << 1;
	}

	private int toPixelY(int i) {
		return (i * cellHeight) << 1;
	}

	/**
	 * Inverse of toPixelY: 1/128 pixels back to 1/64 cells. Example: cellHeight 16, 2048 gives
	 * 1024 / 16 = 64.
	 */
	private int toTileY(int i) {
		return (i >> 1) / cellHeight;
	}

	private int toTileX(int i) {
		return (i >> 1) / cellWidth;
	}

	/**
	 * Pixel position to tile flag; any index outside the tile table counts as blocking.
	 */
	private int tileValueAt(int x, int y) {
		int tile;
		tile = tileIndexAt(x / cellWidth, y / cellHeight);

		if (tile >= GameCore.tileCount || tile < 0)
			return blockingTile;

		return GameCore.tileFlags[tile];
	}

	/**
	 * The box is the frame's offset and size from frameTable placed at the current world position;
	 * the frame is not drawn here.
	 */
	private void setFrame(int id) {
		frameId = id;

		left = worldX + frameTable.getOffsetX(frameId);
		top = worldY + frameTable.getOffsetY(frameId);
		right = left + frameTable.getFrameWidth(frameId);
		bottom = top + frameTable.getFrameHeight(frameId);
	}

	/**
	 * visible is cleared first so ext 75 reports 0 when the view is not ready or the object is
	 * off-screen. Screen-space objects always count as visible.
	 */
	private boolean isVisible() {
		int sx, sLeft;

		visible = 0;

		if (!GameCore.viewReady)
			return false;

		if (coordMode == 0) {
			if (zoom != 1024) {
				int width = GameCore.viewWidth;
				int center = (GameCore.mapCols * GameCore.tileWidth >> 1) - (width >> 1);
				// Parallax: the view x is scaled around the map centre by zoom / 1024 and the
				// object's screen x moves by the difference, shifting its left edge the same
				// amount.
				int scrolled = center + ((GameCore.viewX - center) * zoom >> 10);
				sx = worldX - scrolled + GameCore.viewX;
				sLeft = left + sx - worldX;
			} else {
				sx = worldX;
				sLeft = left;
			}
			screenX = sx - GameCore.viewX;
			screenY = worldY - GameCore.viewY;

			// The right and bottom edges keep their unscaled values, so only the left edge
			// reflects the parallax shift.
			if (sLeft > GameCore.viewX + GameCore.viewWidth)
				return false;
			if (top > GameCore.viewY + GameCore.viewHeight)
				return false;
			if (sLeft < GameCore.viewX && right < GameCore.viewX)
				return false;
			if (top < GameCore.viewY && bottom < GameCore.viewY)
				return false;
		} else {
			screenX = worldX + viewOffsetX;
			screenY = worldY + viewOffsetY;
		}

		visible = 1;
		return true;
	}

	/**
	 * Draws the current frame at the screen position from isVisible; nothing is drawn or marked
	 * when the object is off-screen.
	 */
	private void drawFrame() {
		if (!isVisible())
			return;

		GameCore.drawSprite(coordMode != 0, frameId, screenX, screenY);
		GameCore.frameDrawn = true;
	}

	/**
	 * For ids 3 and 4 the box is sized from the text: alignX 1 centres it, 2 puts the text left of
	 * the point, and alignY 1 centres it vertically, 2 puts it above. Other ids keep a zero-size
	 * box at the position.
	 */
	private void drawText(int id, int alignX, int alignY, int text, int alpha) {
		int w, h;
		left = right = worldX;
		top = bottom = worldY;

		if (id == 4 || id == 3) {
			w = GameCore.getTextWidth(text);

			switch (alignX) {
			case 0:
				right += w;
			case 1:
				left -= w >> 1;
				right += w >> 1;
				break;
			case 2:
				left -= w;
				break;
			}

			h = GameCore.getTextHeight(text);

			switch (alignY) {
			case 0:
				bottom += h;
				top -= h >> 1;
				bottom += h >> 1;
				break;
			case 1:
				top -= h >> 1;
				bottom += h >> 1;
				break;
			case 2:
				top -= h;
				break;
			}
		}

		if (!isVisible())
			return;

		GameCore.drawSpriteFull(coordMode != 0, id, screenX, screenY, alignX, alignY,
				text, alpha);
		GameCore.frameDrawn = true;
	}

	/**
	 * The box is built from width, height and alignment (1 centred, 2 ending at the position);
	 * worldX and worldY are moved to its corner only while isVisible computes the screen position,
	 * then restored.
	 */
	private void drawShape(int id, int width, int height, int alignX, int alignY) {
		if (id == -1 && GameCore.hideShapes)
			return;

		if (id == 12 && width == 0 && height == 0) {
			// an empty box at screen 0, 0 clears the cut at this place in the draw list
			GameCore.drawSpriteSized(true, 12, 0, 0, 0, 0);
			return;
		}

		int saveX, saveY;
		saveX = worldX;
		saveY = worldY;
		left = right = worldX;
		top = bottom = worldY;

		if (alignX == 1) {
			left -= width >> 1;
		} else if (alignX == 2) {
			left -= width;
		}

		right = left + width;

		if (alignY == 1) {
			top -= height >> 1;
		} else if (alignY == 2) {
			top -= height;
		}

		bottom = top + height;
		worldX = left;
		worldY = top;

		boolean shown = isVisible();

		worldX = saveX;
		worldY = saveY;

		if (!shown)
			return;

		GameCore.drawSpriteSized(coordMode != 0, id, screenX, screenY, width,
				height);
		GameCore.frameDrawn = true;
	}

	/**
	 * Unless ignoreUpdate is set, the frame just finished by updateFrame moves into the spare slot
	 * and is painted; with ignoreUpdate the last painted block is shown again.
	 */
	public static void render(PixelSurface g, boolean ignoreUpdate) {
		if (!ignoreUpdate) {
			int swap = spareBuffer;
			spareBuffer = frontBuffer;
			frontBuffer = swap;
		}

		GameCore.setReadBlock(spareBuffer);
		GameCore.paintLayers(g, frameTable);
	}

	/**
	 * Adds a move in 1/64 cells to the fixed position and passes the change of whole pixels to
	 * shiftView. Example: cellWidth 16, fixedX 1280 (worldX 10), dx 32 adds 1024, giving worldX 18
	 * and px = -8, which moves the box 8 pixels right.
	 */
	private void moveBy(int dx, int dy) {
		if (dx != 0)
			fixedX += toPixelX(dx);

		if (dy != 0)
			fixedY += toPixelY(dy);

		int px;
		px = worldX;
		worldX = fixedX >> 7;
		px -= worldX;

		int py;
		py = worldY;
		worldY = fixedY >> 7;
		py -= worldY;

		shiftView(px, py);
	}

	/**
	 * Moves the box by the negated delta and carries sub-cell overflow into the tile position; the
	 * loops allow moves of more than one cell.
	 */
	private void shiftView(int dx, int dy) {
		left -= dx;
		right -= dx;
		top -= dy;
		bottom -= dy;
		subTileX -= dx;

		for (; subTileX < 0; subTileX += cellWidth)
			tileX--;

		for (; subTileX >= cellWidth; subTileX -= cellWidth)
			tileX++;

		subTileY -= dy;

		for (; subTileY < 0; subTileY += cellHeight)
			tileY--;

		for (; subTileY >= cellHeight; subTileY -= cellHeight)
			tileY++;

		// Tile flags are refreshed after every move so slope and ground checks see the new cell.
		updateTile();
	}

	/**
	 * Screen-space objects and maps without a background keep their old flags.
	 */
	private void updateTile() {
		if (coordMode != 0)
			return;

		if (GameCore.noBackground)
			return;

		int index;

		// An index outside the tile table reads as tile 0.
		if ((index = tileIndexAt(tileX, tileY)) >= GameCore.tileCount || index < 0)
			index = 0;

		currentTile = groundTile = GameCore.tileFlags[index];

		// On the bottom pixel row of a cell the ground flag comes from the tile one row below, so
		// an object standing on a cell edge sees the floor.
		if (subTileY >= cellHeight - 1) {
			int below;

			if ((below = index + GameCore.totalCols) >= GameCore.tileCount || below < 0)
				below = 0;

			groundTile = GameCore.tileFlags[below];
		}
	}

	/**
	 * Reads record 1 of the store named by name plus a fixed suffix (an empty name uses the suffix
	 * followed by 0) into saveData and the saved text slots; returns false when the store is
	 * missing, empty or too short.
	 */
	private static boolean loadGame(String name) {
		GameCore.loading = true;
		setLoadProgress(0);
		setLoadProgress(5);
		setLoadProgress(10);
		setLoadProgress(15);

		String id;
		id = name + "Kestrel";
		if (name.length() == 0)
			id = "Kestrel" + 0;

		RecordStore recordStore = null;
		int records;

		try {
			recordStore = RecordStore.openRecordStore(id, false);
			records = recordStore.getNumRecords();
		} catch (Exception e) {
			GameCore.loading = false;
			return false;
		}

		if (records == 0) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}

			GameCore.loading = false;
			return false;
		}

		try {
			byte record[] = recordStore.getRecord(1);

			// Progress is reported about five times over the copy, moving from 15 toward 30.
			for (int i = 0; i < GameCore.saveDataSize; i++) {
				saveData[i] = record[i];

				if ((i % ((GameCore.saveDataSize / 5) + 1)) == 0)
					setLoadProgress(15 + ((i * 15) / GameCore.saveDataSize));
			}

			// Each text slot is saveTextSize bytes with its length in the last byte. Example:
			// saveTextSize 32: text i starts at saveDataSize + 32 * i and its length sits at
			// offset 31 of the slot.
			for (int i = 0; i < textCount; i++) {
				int len;
				len = record[GameCore.saveDataSize + (i * GameCore.saveTextSize) + GameCore.saveTextSize - 1] & 0xff;

				StringBuffer chars = new StringBuffer();
				chars.setLength(len);

				for (int c = 0; c < len; c++) {
					// Bytes are masked to 0 to 255, so each restores as a char in that range.
					chars.setCharAt(c, (char) (record[GameCore.saveDataSize
							+ (i * GameCore.saveTextSize) + c] & 0xff));
				}

				GameCore.setText(textBase + i, chars.toString());

				if ((i % ((textCount / 5) + 1)) == 0)
					setLoadProgress(50);
			}

			setLoadProgress(80);
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception x) {
			}

			GameCore.loading = false;
			return false;
		}

		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception e) {
			GameCore.loading = false;
			return false;
		}

		setLoadProgress(85);
		setLoadProgress(90);
		setLoadProgress(95);

		GameCore.loading = false;
		GameCore.loadingScreenEnabled = false;
		GameCore.loadingAnimEnabled = false;
		GameCore.loadingBarEnabled = false;
		return true;
	}

	/**
	 * The old store is deleted first, so the reopened store starts empty and the record goes in
	 * through addRecord as record 1; returns false if any record store call fails.
	 */
	private static boolean saveGame(String name) {
		boolean returnValue;
		RecordStore recordStore = null;
		GameCore.loading = true;
		setLoadProgress(0);
		setLoadProgress(5);
		setLoadProgress(10);
		setLoadProgress(15);

		String id;
		id = name + "Kestrel";
		if (name.length() == 0)
			id = "Kestrel" + 0;

		int records;

		try {
			try {
				RecordStore.deleteRecordStore(id);
			} catch (Exception e) {
			}

			recordStore = RecordStore.openRecordStore(id, true);
			records = recordStore.getNumRecords();

			// One record holds saveData followed by textCount fixed-size text slots.
			byte record[] = new byte[GameCore.saveDataSize
					+ (textCount * GameCore.saveTextSize)];

			for (int i = 0; i < GameCore.saveDataSize; i++) {
				record[i] = saveData[i];

				if ((i % ((GameCore.saveDataSize / 5) + 1)) == 0)
					setLoadProgress(15 + ((i * 15) / GameCore.saveDataSize));
			}

			for (int i = 0; i < textCount; i++) {
				int len = GameCore.textLength(textBase + i);
				int c;

				// Text is cut to saveTextSize - 1 characters so it never overwrites the length
				// byte at the end of the slot.
				if (len >= GameCore.saveTextSize)
					len = GameCore.saveTextSize - 1;

				for (c = 0; c < len; c++) {
					// Characters are cast to byte, so only their low 8 bits are stored.
					record[GameCore.saveDataSize + (i * GameCore.saveTextSize) + c] = (byte) GameCore.textChars[GameCore.textOffsets[textBase
							+ i] + c];
				}

				record[GameCore.saveDataSize + (i * GameCore.saveTextSize) + GameCore.saveTextSize - 1] = (byte) len;

				if ((i % ((textCount / 5) + 1)) == 0)
					setLoadProgress(50);
			}

			if (records > 0)
				recordStore.setRecord(1, record, 0, record.length);
			else
				recordStore.addRecord(record, 0, record.length);

			returnValue = true;
			setLoadProgress(80);
		} catch (Exception e) {
			returnValue = false;
		}

		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}

		setLoadProgress(85);
		setLoadProgress(90);
		setLoadProgress(95);

		GameCore.loading = false;
		GameCore.loadingScreenEnabled = false;
		GameCore.loadingAnimEnabled = false;
		GameCore.loadingBarEnabled = false;
		return returnValue;
	}

	/**
	 * Centres the object horizontally in its tile column and clears the frame. Example: tileX 3,
	 * cellWidth 16: subTileX 8, worldX 56, fixedX 7168.
	 */
	private void centerX() {
		frameId = -1;
		subTileX = (cellWidth >> 1);
		worldX = ((tileX * cellWidth + subTileX));
		fixedX = worldX << 7;
	}

	private void centerY() {
		frameId = -1;
		subTileY = (cellHeight >> 1);
		worldY = ((tileY * cellHeight + subTileY));
		fixedY = worldY << 7;
	}

	// a returnPc below -1 points into a return stack kept inside the script data
	private void callScript() {
		// The return address is pushed low byte first at the stack pointer, which then advances by
		// two.
		if (returnPc < -1) {
			int pos = returnPc & 0x7fff;
			returnPc += 2;
			script[pos++] = (byte) pc;
			script[pos] = (byte) (pc >> 8);
			pc = jumpTarget;
		} else {
			// Without a stack only one return address is kept, so a call made while returnPc is 0
			// or more overwrites it.
			returnPc = pc;
			pc = jumpTarget;
		}
	}

	// calls a handler (ext 113, 114) in the main object, as op 7 calls; false while that object is inside a call
	static boolean callHandler(int address) {
		ScriptEngine main = objects[0];
		if (main == null || main.returnPc >= 0)
			return false;
		main.jumpTarget = address;
		main.callScript();
		return true;
	}

	/**
	 * Reuses the highest free slot below objectCount, otherwise appends a new slot; when the table
	 * is full nothing is spawned and targetIndex stays -1.
	 */
	private void spawnObject(int pc, int layer) {
		targetIndex = -1;

		for (int i = 0; i < objectCount; i++)
			if (objects[i] == null)
				targetIndex = i;

		if (targetIndex == -1) {
			if (objectCount >= GameCore.maxObjects - 1)
				return;

			targetIndex = objectCount;
			slotIds[objectCount + spriteCount] = targetIndex;
			objectCount++;
		}

		// The new object's worldX is -1 so it is not culled before its script places it; its
		// parent is this object and its depth is the given layer.
		objects[targetIndex] = new ScriptEngine(pc, targetIndex);
		objects[targetIndex].worldX = -1;
		objects[targetIndex].parentIndex = objectId;
		objects[targetIndex].zOrder = layer;
		registerObject(targetIndex);
	}

	/**
	 * Removes any existing entry for j and every entry whose object or sprite is gone, compacting
	 * the order, then appends j at the end.
	 */
	private void registerObject(int j) {
		for (int i = 0; i < orderCount; i++) {
			int k = slotIds[i];

			if (k == j || (k >= 0 && objects[k] == null)
					|| (k < 0 && sprites[~k] == null)) {
				System.arraycopy(slotIds, i + 1, slotIds, i, orderCount - i - 1);
				slotIds[--orderCount] = 0;
				// Keeps the updateFrame loop on the same entry after earlier entries shift down.
				if (currentSlot > i)
					currentSlot--;
				i--;
			}
		}

		slotIds[orderCount++] = j;

		// A new sprite with a depth below its creator's is skipped once by updateFrame.
		if (j < 0) {
			int depth = zOrder + worldY;

			if (sprites[~j].z + sprites[~j].y < depth)
				sprites[~j].skipNextDraw = true;
		}
	}

	// keeps the object on the slope or step of its tile (flags 1-5)
	private void followSlope(int count)
	{
		// Slope handling applies while the current tile is a slope (flags 1 to 4) over
		// non-blocking ground, or the ground tile itself is a slope.
		if (currentTile <= 4 && currentTile > 0 && groundTile < blockingTile
				|| (groundTile <= 4 && groundTile > 0))
		{
			// pos is the target sub-cell height, rising one pixel per two pixels of x. Example:
			// cellHeight 16, currentTile 2, subTileX 10, subTileY 8: pos 5, so fixedY drops by 3
			// << 7 and the object moves up 3 pixels.
			int pos = subTileX >> 1;

			switch (currentTile)
			{
			case 1:
				if (groundTile != 4 && groundTile < blockingTile || subTileY != cellHeight - 1) {
					pos += (cellHeight >> 1);
					break;
				}

				// At the bottom row over a blocking or matching ground tile, pos is set to the
				// full cell height, which moves the object into the cell below.
				pos = cellHeight;
				break;
			case 2:
				break;
			case 3:
				if (groundTile != 2 && groundTile < blockingTile || subTileY != cellHeight - 1) {
					pos = cellHeight - pos - 1;
					break;
				}

				pos = cellHeight;
				break;
			case 4:
				pos = (cellHeight >> 1) - pos;
				break;
			default:
				// Over flat or unknown tiles the object sinks one pixel per call; ground 5 or a
				// non-zero count keeps it in place.
				pos = subTileY + 1;

				if (groundTile == 5)
					pos = subTileY;

				if (count != 0)
					pos = subTileY;
				break;
			}

			fixedY += (pos - subTileY) << 7;
			moveBy(0, 0);
			lastSnapY = -1;
			return;
		}

		// Off slopes the object is snapped to the bottom row of the nearest cell, once per height.
		if (worldY == lastSnapY)
			return;

		// Example: cellHeight 16, worldY 37: (29 / 16) * 16 + 15 = 31, so the object moves up 6
		// pixels; worldY 45 gives 47 and a move down of 2.
		int above = worldY - ((worldY - (cellHeight >> 1)) / cellHeight * cellHeight + cellHeight - 1);

		fixedY -= (above << 7);

		moveBy(0, 0);
		lastSnapY = worldY;
	}

	/**
	 * Deletes every sprite whose anchor lies inside the cell-sized box at x, y and counts them in
	 * result.
	 */
	private void clearSpritesIn(int x, int y) {
		int k;
		result = 0;

		for (k = 0; k < spriteCount; k++) {
			if (sprites[k] != null)
				if (sprites[k].x >= x)
					if (sprites[k].x < x + cellWidth)
						if (sprites[k].y >= y)
							if (sprites[k].y < y + cellHeight) {
								sprites[k] = null;
								result++;
							}
		}
	}

	// draws frames base + phase .. of a cycling animation: count steps of step frames, a step every delay frames
	// (negative: backwards); the mask picks the frames of a step that show; pingPong turns at the ends
	private void drawAnimation(boolean pingPong) {
		int frame;
		int left = 0;
		int right = 0;
		int top = 0;
		int bottom = 0;
		int base = readByte();
		int count = readByte();
		int step = readByte();
		boolean hasBox = false;
		boolean reverse = false;
		int delay = readByte();

		if (delay < 0) {
			reverse = true;
			delay = -delay;
		}

		if (pingPong)
			reverse = pingPongReverse;

		// The phase restarts when the base or direction changes; the counter is re-armed on such a
		// change and each time it has run down.
		if (base != animBaseFrame || animReversed != reverse || animCounter <= 0) {
			animCounter = delay;

			// Example: base 10, count 3, step 2, delay 4: phases 0, 2, 4 draw frames 10-11, 12-13,
			// 14-15, each for four runs.
			if (base != animBaseFrame || animReversed != reverse)
				animPhase = reverse ? (short) ((count - 1) * step) : 0;
		}

		animReversed = reverse;
		int mask = readByte();
		animBaseFrame = base;
		frame = animPhase + base;
		animCounter--;

		if (animCounter == 0)
			if (reverse)
				animPhase -= step;
			else
				animPhase += step;

		// Past the last step a ping-pong animation turns and stays on the last step, a looping one
		// returns to phase 0.
		if (animPhase >= count * step)
			if (pingPong) {
				pingPongReverse = !pingPongReverse;
				animPhase = (count - 1) * step;
			} else {
				animPhase = 0;
			}

		// Below phase 0 a ping-pong animation turns and moves to the second step, a reverse loop
		// wraps to the last step.
		if (animPhase < 0)
			if (pingPong) {
				pingPongReverse = !pingPongReverse;
				animPhase = step;
			} else {
				animPhase = (count - 1) * step;
			}

		// Example: step 2 with mask 1 draws only the first frame of each step, mask 3 draws both.
		for (int i = 0; i < step; i++, mask >>>= 1) {
			if ((mask & 1) == 1) {
				setFrame(frame);
				drawFrame();

				if (!hasBox) {
					left = this.left;
					right = this.right;
					top = this.top;
					bottom = this.bottom;
					hasBox = true;
				} else {
					if (left > this.left)
						left = this.left;

					if (right < this.right)
						right = this.right;

					if (top > this.top)
						top = this.top;

					if (bottom < this.bottom)
						bottom = this.bottom;
				}
			}

			frame++;
		}

		// The object's box becomes the union of all frames drawn, or an empty box at 0, 0 when the
		// mask selects none.
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
	}

	/**
	 * Returns false when the object yields its turn for this frame and true when it ends, so
	 * updateFrame frees it; any exception also returns true after stopping the game.
	 */
	private boolean runScript(int id) {
		try {
			int tileW, tileH;
			int hitTileX, hitTileY;

			tileW = cellWidth;
			tileH = cellHeight;
			hitTileX = hitTileY = 0;
			// Layer and frame slot state are shared in GameCore, so each object restores its own
			// before running.
			GameCore.setLayer(layer0Level, layer0Mode, 0);
			GameCore.setLayer(layer1Level, layer1Mode, 1);
			GameCore.setLayer(layer2Level, layer2Mode, 2);
			GameCore.setFrameSlot(frameSlot);

			for (;;) {
				// The low six bits are the operation; the top two give the argument mode: 0 all
				// literal, 1 all variables, 2 a following mask byte, 3 the first two arguments are
				// variables.
				opcode = script[pc++];
				argMode = (opcode & 0xc0) >> 6;
				opcode &= 0x3f;

				if (argMode == 1) {
					argMode = -1;
				} else if (argMode == 2) {
					argMode = script[pc++] & 0xff;
				}

				switch (opcode) {
				case 0:
					// Op 0: sets a variable to a literal byte or to another variable.
					writeVar(script[pc++], argMode != 0 ? readVar(script[pc++]) : script[pc++]);
					break;
				case 1: {
					// Op 1: when result equals the value, the signed skip byte is added to pc
					// while pc still points at that byte; otherwise pc just steps past it.
					// Example: skip 5 stored at 100 jumps to 105.
					int value = script[pc++];

					if (argMode != 0)
						value = readVar(value);

					byte skip = script[pc];

					if (result == value) {
						pc += skip;
						jumpTarget = pc;
						break;
					}

					pc++;
					break;
				}
				case 2: {
					// Op 2: the same relative skip, taken when result differs from the value.
					int value = script[pc++];

					if (argMode != 0)
						value = readVar(value);

					byte skip = script[pc];

					if (result != value) {
						pc += skip;
						jumpTarget = pc;
						break;
					}

					pc++;
					break;
				}
				case 3:
					// Op 3: sets a variable to a 16-bit value.
					writeVar(script[pc++], readShort());
					break;
				case 4: {
					// Op 4: jumps forward by an unsigned byte counted from that byte; with a
					// non-zero argument mode the jump goes backward.
					int offset = script[pc] & 0xff;

					if (argMode != 0)
						offset = -offset;

					pc += offset;
					jumpTarget = pc;
					break;
				}
				case 5:
					// Op 5: absolute jump to a 16-bit address.
					jumpTarget = readShort() & 0xffff;
					pc = jumpTarget;
					break;
				case 6:
					// Op 6: result is 1 when the variable equals the operand, else 0.
					if (readVar(script[pc++]) == (argMode != 0 ? readVar(script[pc++]) : script[pc++])) {
						result = 1;
						break;
					}

					result = 0;
					break;
				case 7:
					// Op 7: calls a 16-bit address; op 15 returns from it.
					jumpTarget = readShort() & 0xffff;
					callScript();
					break;
				case 8:
					// Op 8: loads result with a literal or a variable.
					result = script[pc++];

					if (argMode != 0)
						result = readVar(result);
					break;
				case 9:
					// Op 9: moves by dx, dy in 1/64 cells.
					moveBy(readByte(), readByte());
					break;
				case 10: {
					// Op 10: adds to a variable and leaves the sum in result.
					byte var = script[pc++];
					result = readVar(var)
							+ (argMode != 0 ? readVar(script[pc++]) : script[pc++]);
					writeVar(var, result);
					break;
				}
				case 11: {
					byte var = script[pc++];
					result = readVar(var) + 1;
					writeVar(var, result);
					break;
				}
				case 12: {
					byte var = script[pc++];
					result = readVar(var)
							- (argMode != 0 ? readVar(script[pc++]) : script[pc++]);
					writeVar(var, result);
					break;
				}
				case 13:
					// Op 13 jumps back to the position saved by op 22.
					pc = loopPc;
					break;
				case 14:
					// Op 14: result is 1 when the variable is less than the operand.
					if (readVar(script[pc++]) < (argMode != 0 ? readVar(script[pc++]) : script[pc++])) {
						result = 1;
						break;
					}

					result = 0;
					break;
				case 15:
					// Op 15: with no pending return the object ends; a stack return pops two
					// bytes, a single return restores pc and marks no call pending.
					if (returnPc == -1)
						return true;

					if (returnPc < 0) {
						returnPc -= 2;
						int k = returnPc & 0x7fff;
						pc = (script[k] & 0xff | script[k + 1] << 8) & 0xffff;
						break;
					}

					pc = returnPc;
					returnPc = -1;
					break;
				case 16:
					// Op 16: result is 1 when the variable is greater than the operand.
					if (readVar(script[pc++]) > (argMode != 0 ? readVar(script[pc++]) : script[pc++])) {
						result = 1;
						break;
					}

					result = 0;
					break;
				case 17:
					// Op 17 ends this object's turn; it resumes at the next instruction next
					// frame.
					return false;
				case 18: {
					// Op 18: places the object relative to the view or screen. Bits 0-1 of align
					// choose left, centre or right, bits 2-3 top, middle or bottom. Example: align
					// 5, world mode, view 160 by 120 at 32, 0, offsets 0, 0: position becomes 112,
					// 60.
					int x = readByte();
					int y = readByte();
					int align = readByte() & 0xff;

					switch (align & 3) {
					case 1:
						if (coordMode == 0)
							x += GameCore.viewWidth >> 1;
						else
							x += GameCore.screenWidth >> 1;
						break;
					case 2:
					case 3:
						if (coordMode == 0)
							x += GameCore.viewWidth;
						else
							x += GameCore.screenWidth;
						break;
					}

					switch (align & 0xc) {
					case 4:
						if (coordMode == 0)
							y += GameCore.viewHeight >> 1;
						else
							y += GameCore.screenHeight >> 1;
						break;
					case 8:
					case 12:
						if (coordMode == 0)
							y += GameCore.viewHeight;
						else
							y += GameCore.screenHeight;
						break;
					}

					if (coordMode == 0) {
						x += GameCore.viewX;
						y += GameCore.viewY;
					}

					// The stored position excludes viewOffset, which isVisible adds back for
					// screen-space objects.
					worldX = x - viewOffsetX;
					worldY = y - viewOffsetY;
					fixedX = worldX << 7;
					fixedY = worldY << 7;

					// Guards the division for cell sizes of 0, which ext 1 can produce on small
					// screens.
					if (cellWidth > 0 && cellHeight > 0) {
						tileX = worldX / cellWidth;
						tileY = worldY / cellHeight;
						subTileX = worldX % cellWidth;
						subTileY = worldY % cellHeight;
					}
					break;
				}
				case 19: {
					// Op 19: a positive flag number calls the address when that flag is set and
					// clears it; a negative number calls while the flag is clear and leaves it
					// unchanged.
					int flag = readByte();
					jumpTarget = readShort() & 0xffff;

					if (flag < 0) {
						if (GameScreen.flags[-flag] == 0)
							callScript();

						break;
					}

					if (GameScreen.flags[flag] != 0) {
						callScript();
						GameScreen.flags[flag] = 0;
					}
					break;
				}
				case 20: {
					byte var = script[pc++];
					// Op 20: decrements a variable and leaves the new value in result.
					result = readVar(var) - 1;
					writeVar(var, result);
					break;
				}
				case 21:
					// Op 21: stores result into a variable.
					writeVar(script[pc++], result);
					break;
				case 22:
					loopPc = pc;
					break;
				case 23: {
					byte var = script[pc++];
					// Op 23: multiplies a variable by the operand.
					writeVar(var, readVar(var)
							* (argMode != 0 ? readVar(script[pc++])
									: script[pc++]));
					break;
				}
				case 24: {
					byte var = script[pc++];
					int divisor = script[pc++];

					if (argMode != 0)
						divisor = readVar(divisor);

					// Op 24: a zero divisor leaves the variable unchanged instead of throwing.
					if (divisor != 0)
						writeVar(var, readVar(var) / divisor);
					break;
				}
				case 25:
					// Op 25 sets and draws a frame and continues; op 26 does the same and ends the
					// turn.
					setFrame(argMode != 0 ? readVar(script[pc++]) : script[pc++]);
					drawFrame();
					break;
				case 26:
					setFrame(argMode != 0 ? readVar(script[pc++]) : script[pc++]);
					drawFrame();
					return false;
				case 27: {
					// Op 27: text numbers in scripts are offset by 2, so 2 is subtracted before
					// use; the text is drawn with kind 3 and the given alignment.
					int text = readByte() - 2;
					drawText(3, readByte(), readByte(), text, -32768);
					break;
				}
				case 28: {
					byte var = script[pc++];
					// Op 28: reads a little-endian 16-bit entry from a table in script; index
					// counts entries, so it is doubled, and the high byte keeps its sign.
					int base = readShort() & 0xffff;
					int index = readByte() << 1;
					writeVar(var, (script[base + index] & 0xff) + (script[base + index + 1] << 8));
					break;
				}
				case 29: {
					byte var = script[pc++];
					int base = readShort() & 0xffff;
					int index = readByte();
					// Op 29: reads a signed byte from a table in script.
					writeVar(var, script[base + index]);
					break;
				}
				case 30: {
					byte var = script[pc++];
					// Ops 30 and 31 shift a variable left or arithmetically right.
					writeVar(var, readVar(var)
							<< (argMode != 0 ? readVar(script[pc++]) : script[pc++]));
					break;
				}
				case 31: {
					byte var = script[pc++];
					writeVar(var, readVar(var)
							>> (argMode != 0 ? readVar(script[pc++]) : script[pc++]));
					break;
				}
				case 32:
					// Op 32: sets the drawing colour from three bytes masked to 0 to 255.
					GameCore.colorRed = readByte() & 0xff;
					GameCore.colorGreen = readByte() & 0xff;
					GameCore.colorBlue = readByte() & 0xff;
					break;
				case 33: {
					int mode = readShort();
					int rawWidth = readShort();
					int w;
					// Op 33: a filled or outlined box sized in 1/64 cells; any positive size gives
					// at least one pixel, and nothing is drawn unless both sizes end up positive.
					int width = (w = toPixelX(rawWidth) >> 7) == 0 && rawWidth > 0 ? 1 : w;
					int rawHeight = readShort();
					int h;
					int height = (h = toPixelY(rawHeight) >> 7) == 0 && rawHeight > 0 ? 1 : h;
					int alignX = readShort();
					int alignY = readShort();
					int shape;

					if (mode == 0)
						shape = 7;
					else
						shape = 6;

					if (height > 0 && width > 0)
						drawShape(shape, width, height, alignX, alignY);
					break;
				}
				case 34:
					// Op 34: moves to the centre of a tile and clears the frame.
					tileX = readShort();
					tileY = readShort();
					centerX();
					centerY();
					break;
				case 35:
					frameId = -1;
					// Op 35: moves to a position given in 1/64 cells and recomputes tile and
					// sub-cell offsets, using the cell size held in tileW and tileH.
					fixedX = toPixelX(readShort());
					fixedY = toPixelY(readShort());
					worldX = fixedX >> 7;
					worldY = fixedY >> 7;
					tileX = worldX / tileW;
					tileY = worldY / tileH;
					subTileX = worldX - tileX * tileW;
					subTileY = worldY - tileY * tileH;
					updateTile();
					break;
				case 36: {
					// Op 36: sets all three layers to the same level and mode and passes layer 0's
					// values to GameCore.setScrollPos.
					int level = readByte();
					layer2Level = level;
					layer1Level = level;
					layer0Level = level;
					int mode = readByte();
					layer2Mode = mode;
					layer1Mode = mode;
					layer0Mode = mode;
					GameCore.setScrollPos(layer0Level, layer0Mode);
					break;
				}
				case 37: {
					// Op 37: a bounds-checked jump table after low and high: a default offset,
					// then one 16-bit offset per value. Offsets count from the start of the table.
					// Example: low 3, value 5: reads the entry at start + 6.
					int value = readByte();
					int low = readShort();
					int high = readShort();
					int start = pc;

					if (value >= low && value <= high) {
						pc += (value - low << 1) + 2;
						pc = start + readShort();
						jumpTarget = pc;
						break;
					}

					pc = start + readShort();
					break;
				}
				case 38: {
					// Op 38: writes a byte into a table in script.
					int value = readByte();
					int base = readShort() & 0xffff;
					int index = readByte();
					script[base + index] = (byte) value;
					break;
				}
				case 39: {
					// Op 39: writes a 16-bit value little-endian into the table entry index * 2.
					int value = readByte();
					int base = readShort() & 0xffff;
					int index = readByte() << 1;
					script[base + index] = (byte) value;
					script[base + index + 1] = (byte) (value >> 8);
					break;
				}
				case 40:
					// Ops 40 and 41 convert pixels to 1/64 cells. Example: cellHeight 16, 8 pixels
					// gives 512 / 16 = 32.
					writeVar(script[pc++], (readByte() << 6) / cellHeight);
					break;
				case 41:
					writeVar(script[pc++], (readByte() << 6) / cellWidth);
					break;
				case 42: {
					// Op 42: stores a 32-bit offset plus the position of its last byte, giving an
					// address relative to the instruction.
					byte var = script[pc++];
					int value = script[pc++] & 0xff;
					value |= (script[pc++] & 0xff) << 8;
					value |= (script[pc++] & 0xff) << 16;
					value |= (script[pc++] & 0xff) << 24;
					writeVar(var, value + (pc - 1));
					break;
				}
				case 43:
					// Op 43: draws a looping animation and ends the turn.
					drawAnimation(false);
					return false;
				case 44: {
					// Op 44: probes the tile at a point offset in 1/64 cells from the box: anchor
					// 0 centre, 1 bottom-left, 2 bottom-right, 3 top-centre, 4 bottom-centre, 5
					// position plus offset, others the position without offset.
					int x = toPixelX(readByte()) >> 7;
					int y = toPixelY(readByte()) >> 7;
					int frame = readByte();
					int anchor = readByte();

					if (frame != -1 && anchor != 5)
						setFrame(frame);

					int dx, z;

					switch (anchor) {
					case 0:
						dx = (left + right >> 1) + x;
						z = (top + bottom >> 1) + y;
						break;
					case 1:
						dx = x + left;
						z = y + bottom;
						break;
					case 2:
						dx = x + right;
						z = y + bottom;
						break;
					case 3:
						dx = (left + right >> 1) + x;
						z = y + top;
						break;
					case 4:
						dx = (left + right >> 1) + x;
						z = y + bottom;
						break;
					case 5:
						dx = x + worldX;
						z = y + worldY;
						break;
					default:
						dx = worldX;
						z = worldY;
						break;
					}

					// Screen-space positions are turned into map pixels before the tile lookup.
					if (coordMode != 0) {
						dx += GameCore.viewX + viewOffsetX;
						z += GameCore.viewY + viewOffsetY;
					}

					// The probed tile is kept for ext 149, and result receives its flag or the
					// blocking value when outside the map.
					hitTileX = dx / tileW;
					hitTileY = z / tileH;
					int index;

					if ((index = tileIndexAt(hitTileX, hitTileY)) < GameCore.tileCount && index >= 0) {
						result = GameCore.tileFlags[index];
						break;
					}

					result = blockingTile;
					break;
				}
				case 45:
					// Op 45: selects the target object from a variable.
					targetIndex = readVar(script[pc++]);
					break;
				case 46: {
					// Op 46: a positive counter calls the address when non-zero and then clears
					// it; a negative one calls unless the counter is set and has been reached by
					// the frame counter.
					int counter = readByte();
					jumpTarget = readShort() & 0xffff;

					if (counter < 0) {
						if (GameScreen.counters[-counter] != 0
								&& GameScreen.counters[-counter] <= GameScreen.frameCounter)
							break;

						callScript();
						break;
					}

					if (GameScreen.counters[counter] != 0) {
						callScript();
						GameScreen.counters[counter] = 0;
					}
					break;
				}
				case 47: {
					// Op 47: calls the address when the held state matches, 1 for a positive
					// number and 0 for a negative one.
					int flag = readByte();
					jumpTarget = readShort() & 0xffff;
					int expected = 1;

					if (flag < 0) {
						expected = 0;
						flag = -flag;
					}

					if (GameScreen.held[flag] == expected)
						callScript();
					break;
				}
				case 48:
					layerName = readString();
					break;
				case 49: {
					// Op 49: spawns an object on a layer and forces a re-sort of the draw order at
					// the end of the frame.
					int layer = readByte();
					spawnObject(readShort() & 0xffff, layer << 16);
					delayFrames = 1000;
					break;
				}
				case 50:
					// Op 50 ends the object for good.
					return true;
				case 51:
					backgroundName = readString();
					// Ops 51 and 54 store names that the next script load uses; needsUpdate marks
					// that a load is pending.
					GameCore.needsUpdate = true;
					break;
				case 52:
					GameScreen.ensureSound(false);
					break;
				case 53:
					// Op 53: spawns on layer 0 without forcing a re-sort.
					spawnObject(readShort() & 0xffff, 0);
					break;
				case 54:
					spriteBmpName = readString();
					// A sprite image name of "*" drops the current sprite image.
					if (spriteBmpName.equals("*")) {
						GameCore.spriteImage = null;
						GameCore.spriteDirty = false;
					} else {
						GameCore.needsUpdate = true;
						GameCore.spriteDirty = true;
					}
					break;
				case 55:
					spriteName = readString();
					break;
				case 63:
					// extended instruction set: the next byte selects the operation
					switch (opcode = script[pc++] & 0xff) {
					case 0:
						overlayName = readString();
						GameCore.needsUpdate = true;
						continue;
					case 1:
						// Ext 1: screen-space modes switch culling off. Modes 1 to 3 split the
						// screen into 8, 16 or 15 cells and centre the remainder; modes 4 to 6 use
						// tile-sized cells centred horizontally. Example: mode 3 on a 176-pixel
						// screen: cell 11, offset 5.
						coordMode = readByte();

						if (coordMode != 0)
							cullMargin = -1;

						switch (coordMode) {
						case 0:
							cellWidth = GameCore.tileWidth;
							cellHeight = GameCore.tileHeight;
							viewOffsetX = 0;
							viewOffsetY = 0;
							break;
						case 1:
							cellWidth = GameCore.screenWidth >> 3;
							cellHeight = GameCore.screenHeight >> 3;
							viewOffsetX = GameCore.screenWidth - (cellWidth << 3) >> 1;
							viewOffsetY = GameCore.screenHeight - (cellHeight << 3) >> 1;
							break;
						case 2:
							cellWidth = GameCore.screenWidth >> 4;
							cellHeight = GameCore.screenHeight >> 4;
							viewOffsetX = GameCore.screenWidth - (cellWidth << 4) >> 1;
							viewOffsetY = GameCore.screenHeight - (cellHeight << 4) >> 1;
							break;
						case 3:
							cellWidth = GameCore.screenWidth / 15;
							cellHeight = GameCore.screenHeight / 15;
							viewOffsetX = GameCore.screenWidth - cellWidth * 15 >> 1;
							viewOffsetY = GameCore.screenHeight - cellHeight * 15 >> 1;
							break;
						case 4:
							cellWidth = GameCore.tileWidth;
							cellHeight = GameCore.tileHeight;
							viewOffsetX = GameCore.screenWidth - GameCore.tileWidth >> 1;
							viewOffsetY = -GameCore.tileHeight >> 1;
							break;
						case 5:
							cellWidth = GameCore.tileWidth;
							cellHeight = GameCore.tileHeight;
							viewOffsetX = GameCore.screenWidth - GameCore.tileWidth >> 1;
							viewOffsetY = GameCore.screenHeight - GameCore.tileHeight >> 1;
							break;
						case 6:
							cellWidth = GameCore.tileWidth;
							cellHeight = GameCore.tileHeight;
							viewOffsetX = GameCore.screenWidth - GameCore.tileWidth >> 1;
							viewOffsetY = GameCore.screenHeight - (GameCore.tileHeight >> 1);
							break;
						}

						// The cached cell size used by later instructions in this run must follow
						// the new mode.
						tileW = cellWidth;
						tileH = cellHeight;
						continue;
					case 2: {
						// Ext 2 and 3 store and fetch a 16-bit value at entry index * 2 of
						// saveData.
						int value = readByte();
						int index = readByte() << 1;
						saveData[index++] = (byte) value;
						saveData[index] = (byte) (value >> 8);
						continue;
					}
					case 3: {
						byte var = script[pc++];
						int index = readByte() << 1;
						writeVar(var, (saveData[index] & 0xff) + (saveData[index + 1] << 8));
						continue;
					}
					case 4:
						// Ext 4 sets the culling margin.
						cullMargin = readByte();
						continue;
					case 6: {
						byte var = script[pc++];
						// Ext 6 to 8 are logical OR, NOT and AND that store 0 or 1 in the variable
						// and in result.
						result = (argMode != 0 ? readVar(script[pc++]) : script[pc++]) == 0
								&& readVar(var) == 0 ? 0 : 1;
						writeVar(var, result);
						continue;
					}
					case 7: {
						byte var = script[pc++];
						result = readVar(var) == 0 ? 1 : 0;
						writeVar(var, result);
						continue;
					}
					case 8: {
						byte var = script[pc++];
						result = (argMode != 0 ? readVar(script[pc++]) : script[pc++]) != 0
								&& readVar(var) != 0 ? 1 : 0;
						writeVar(var, result);
						continue;
					}
					case 9:
						// Ext 9: a random value from 0 up to the operand minus 1.
						writeVar(script[pc++], (random.nextInt() & 0x7fffffff) % readByte());
						continue;
					case 10:
						// Ext 10: result is 1 about once in n calls.
						if (random.nextInt() % readByte() == 0) {
							result = 1;
							continue;
						}

						result = 0;
						continue;
					case 11: {
						// loads another script together with its graphics and map
						if (savePending) {
							savePending = false;
							saveGame("");
						}

						int scriptId = readByte();
						GameCore.marginBottom = 0;
						GameCore.marginLeft = 0;
						GameCore.marginRight = 0;
						GameCore.marginTop = 0;

						if (GameScreen.screen != null)
							GameScreen.screen.cachedImage = null;

						GameCore.noBackground = false;
						GameCore.loading = true;

						// The loading flags are kept around the secondary sheet load so that load
						// does not change them.
						if (pendingTableName != null) {
							secondaryTable = null;
							boolean screenEnabled = GameCore.loadingScreenEnabled;
							boolean animEnabled = GameCore.loadingAnimEnabled;
							boolean barEnabled = GameCore.loadingBarEnabled;
							secondaryTable = new SpriteSheet(pendingTableName, true);
							GameCore.loadingScreenEnabled = screenEnabled;
							GameCore.loadingAnimEnabled = animEnabled;
							GameCore.loadingBarEnabled = barEnabled;
							pendingTableName = null;
						}

						setLoadProgress(0);
						GameCore.layoutSize = 0;
						GameCore.layoutMode = -1;
						setLoadProgress(5);

						// All following reloads are skipped when the script cannot be read; the
						// instruction still ends the turn.
						if (loadScript(scriptId)) {
							cacheKeys[7] = scriptId;
							setLoadProgress(20);
							objectCount = 0;
							objects = new ScriptEngine[1];
							objects[0] = new ScriptEngine(0, 0);
							slotIds = null;
							GameCore.textData = null;

							if (tableName != null) {
								int hashCode = tableName.hashCode();
								int textHash = textFileName.hashCode();

								// With the same table and text file the frames are only reloaded;
								// otherwise the sheet is rebuilt and text reloaded when options
								// exist.
								if (hashCode == cacheKeys[2] && textHash == cacheKeys[9]) {
									frameTable.loadFrames();
								} else {
									frameTable = null;
									frameTable = new SpriteSheet(tableName, hashCode == cacheKeys[2]);
									setLoadProgress(40);

									if (GameCore.options != null && GameCore.options.length > 0)
										GameCore.loadText(textFileName);

									cacheKeys[2] = hashCode;
									cacheKeys[9] = textHash;
								}
							}

							setLoadProgress(80);
							needsRefresh = true;

							// The sprite image is reloaded when either its name or the map name
							// changed, then the sprite map is loaded.
							if (GameCore.imagesEnabled && GameCore.spriteDirty) {
								int hashCode = spriteBmpName.hashCode();
								int mapHash = -1;

								if (mapName != null && !mapName.equals("*"))
									mapHash = mapName.hashCode();

								if (hashCode != cacheKeys[5] || mapHash != cacheKeys[6])
									GameCore.spriteImage = Resources.loadImage("/" + spriteBmpName + ".bmp");

								cacheKeys[5] = hashCode;
								cacheKeys[6] = mapHash;
								loadMap(spriteName, 1);
							} else {
								GameCore.spriteImage = null;
								cacheKeys[5] = -1;
								cacheKeys[6] = -1;
							}

							setLoadProgress(85);
							int backgroundHash = -1;
							int overlayHash = -1;
							String map;

							// The tile map comes from the layer name when one is set, otherwise
							// from the background name.
							if (layerName != null && !layerName.equals("*"))
								map = layerName;
							else
								map = backgroundName;

							if (backgroundName != null && !backgroundName.equals("*")) {
								backgroundHash = backgroundName.hashCode();
								GameCore.noBackground = false;
							} else {
								GameCore.noBackground = true;
							}

							if (overlayName != null)
								overlayHash = overlayName.hashCode();

							int reloaded = 0;

							// The background image is reloaded when its name hash differs from the
							// cached one.
							if (backgroundHash != cacheKeys[0] || -1 != cacheKeys[8]) {
								GameCore.backgroundImage = null;

								if (!GameCore.noBackground)
									GameCore.backgroundImage = Resources.loadImage("/" + backgroundName + ".bmp");

								cacheKeys[0] = backgroundHash;
								cacheKeys[8] = -1;
								reloaded = 1;
							}

							setLoadProgress(90);

							if (!GameCore.noBackground) {
								if (loadMap(map, 0))
									updateViewport();
							} else {
								// Without a background a default map of 100 by 100 tiles of 16
								// pixels is set.
								GameCore.tileWidth = 16;
								GameCore.tileHeight = 16;
								GameCore.mapCols = 100;
								GameCore.mapRows = 100;
								GameCore.totalCols = 100;
								GameCore.totalRows = 100;
								updateViewport();
							}

							if (overlayName != null && !overlayName.equals("*")) {
								// The overlay image is reloaded when its name changed or the
								// background was reloaded; "*" or no name means no overlay frames.
								if (overlayHash != cacheKeys[1] || reloaded != 0)
									GameCore.overlayFrameCount = (GameCore.overlayImage = Resources.loadImage("/"
											+ overlayName + ".bmp")).getCount();
							} else {
								GameCore.overlayFrameCount = 0;
							}

							cacheKeys[1] = overlayHash;

							// A background image without frames is dropped.
							if (GameCore.backgroundImage != null && GameCore.backgroundImage.getCount() == 0)
								GameCore.backgroundImage = null;

							setLoadProgress(95);

							if (GameCore.textData == null)
								GameCore.createBuffers();
							else
								GameCore.resetBuffers();

							setLoadProgress(97);
							// The new script's main object starts with culling off and the view
							// marked not ready until a camera instruction runs.
							resetObjects();
							objects[0].cullMargin = -1;
							GameCore.viewReady = false;
							GameCore.frameDrawn = false;
							initScreen();
							GameCore.backgroundColor = 65535;
							setLoadProgress(100);

							if (secondaryTable != null)
								secondaryTable = null;

							backgroundName = null;
							GameCore.loading = false;
							GameCore.loadingScreenEnabled = false;
							// The game waits 200 ms after the load before resuming.
							GameScreen.resumeTime = System.currentTimeMillis() + 200L;
							GameScreen.ensureSound(false);
						}
						return false;
					}
					case 12: {
						int frame;

						// Ext 12: round-robin search for another live object whose box overlaps
						// this one's; a frame of -1 keeps the current box. result is 1 and the
						// object becomes the target when one is found.
						if ((frame = readByte()) != -1)
							setFrame(frame);

						result = 0;
						targetIndex = -1;

						for (int n = 0; n < objectCount; n++) {
							scanIndex++;

							if (scanIndex >= objectCount)
								scanIndex = 0;

							if (objects[scanIndex] != null && objects[scanIndex] != this
									&& !objects[scanIndex].removed
									&& objects[scanIndex].left <= right
									&& objects[scanIndex].right >= left
									&& objects[scanIndex].top <= bottom
									&& objects[scanIndex].bottom >= top) {
								result = 1;
								targetIndex = scanIndex;
								break;
							}
						}
						continue;
					}
					case 13: {
						// Ext 13: appends the source text to the target with a trailing '|',
						// unless the source is exactly "|".
						int target = readByte() - 2;
						int source = readByte() - 2;
						StringBuffer buffer = new StringBuffer(GameCore.getText(target));
						String s;

						if (!(s = GameCore.getText(source)).equals("|"))
							s = s + "|";

						buffer.append(s);
						GameCore.setText(target, buffer.toString());
						continue;
					}
					case 14:
						// Ext 14: selects the font.
						GameCore.fontId = argMode != 0 ? readVar(script[pc++]) : script[pc++];
						continue;
					case 15:
					case 179:
						// Ext 15 and 179: the camera follows this object. In camera modes 1 and 5
						// a jump larger than the aligned view, or a pending update, requests a
						// redraw; 179 also snaps the view. Example: worldX 100 gives targetX
						// 12800.
						GameCore.targetX = worldX << 7;
						GameCore.targetY = worldY << 7;
						clampScroll();

						if (GameCore.cameraMode == 1 || GameCore.cameraMode == 5) {
							if (Math.abs(GameCore.cameraX - GameCore.targetX) > GameCore.viewWidthAligned << 7
									|| Math.abs(GameCore.cameraY - GameCore.targetY) > GameCore.viewHeightAligned << 7
									|| GameCore.needsUpdate) {
								if (opcode == 179)
									needsRefresh = true;

								GameCore.needsUpdate = true;
							}

							// After a load or a far jump the view is placed on the target
							// directly.
							if (needsRefresh) {
								GameCore.viewX = GameCore.targetX - GameCore.halfViewWidthFixed >> 7;
								GameCore.viewY = GameCore.targetY - GameCore.halfViewHeightFixed >> 7;
								viewDirty = true;
								needsRefresh = false;
							}

							GameCore.cameraX = GameCore.targetX;
							GameCore.cameraY = GameCore.targetY;
						}

						GameCore.viewReady = true;
						continue;
					case 16:
						// Ext 16 stores the frame table name for the next load.
						tableName = readString();
						continue;
					case 17: {
						// Ext 17: stores a text's width and height in 1/64 cells.
						int text = readByte() - 2;
						byte varWidth = script[pc++];
						byte varHeight = script[pc++];
						writeVar(varWidth, toTileX(GameCore.getTextWidth(text) << 7));
						writeVar(varHeight, toTileY(GameCore.getTextHeight(text) << 7));
						continue;
					}
					case 18: {
						// Ext 18 and 19 jump to an absolute address when result equals or differs
						// from the value.
						int value = readByte();
						int target = readShort() & 0xffff;

						if (result == value) {
							pc = target;
							jumpTarget = pc;
						}
						continue;
					}
					case 19: {
						int value = readByte();
						int target = readShort() & 0xffff;

						if (result != value) {
							pc = target;
							jumpTarget = pc;
						}
						continue;
					}
					case 20: {
						// Ext 20: a list of count pairs of value and offset; a match jumps to
						// start plus its offset, otherwise pc ends after the list.
						int value = readByte();
						int count = readShort();
						int start = pc;

						for (int n = 0; n < count; n++) {
							if (value == readShort()) {
								pc = start + readShort();
								jumpTarget = pc;
								break;
							}

							pc += 2;
						}
						continue;
					}
					case 21:
						// Ext 21: sets a variable to a 32-bit value.
						writeVar(script[pc++], readInt());
						continue;
					case 22: {
						// Ext 22: a signed 16-bit jump counted from the second offset byte.
						int offset = script[pc++] & 0xff | script[pc] << 8;
						pc += offset;
						jumpTarget = pc;
						continue;
					}
					case 23: {
						// Ext 23: draws frames base to base + count - 1 in turn, one per run.
						int base = readByte();
						int count = readByte();

						if (frameCursor >= count)
							frameCursor = 0;

						setFrame(frameCursor + base);
						drawFrame();
						frameCursor++;
						continue;
					}
					case 24:
						// Ext 24: when a restart is allowed, names, caches, colours, fonts and
						// global variables are reset and the turn ends; otherwise the application
						// exits.
						saveRecord(0);

						if (GameCore.restartAllowed) {
							CGame.enabled = true;
							textFileName = "text";
							backgroundName = null;
							overlayName = null;
							tableName = null;
							layerName = null;
							spriteName = null;

							for (int n = 0; n < 10; n++)
								cacheKeys[n] = -1;

							clipBoxBottom = 0;
							clipBoxTop = 0;
							clipBoxRight = 0;
							clipBoxLeft = 0;
							GameCore.colorBlue = 255;
							GameCore.colorGreen = 255;
							GameCore.colorRed = 255;
							GameCore.textShadow = 0;
							GameCore.fontId = 0;
							GameCore.restartAllowed = false;
							GameScreen.screen.color = 0;
							Resources.setBlend(100, 0);

							for (int n = 0; n < 68; n++)
								globalVars[n] = 0;

							CGame.screen.resetState();
							CGame.enabled = true;
							CGame.music = null;
							return false;
						}

						System.exit(0);
						CGame.active = false;
						return true;
					case 25:
						// Ext 25 keeps the object on the slope under it.
						followSlope(0);
						continue;
					case 26: {
						// checks the tile under the entity, taking slopes into account
						int wanted = argMode != 0 ? readVar(script[pc++]) : script[pc++];
						int hit;

						check: {
							if (wanted > 0) {
								hit = wanted == groundTile ? 1 : 0;
							} else if (groundTile == 0 && (currentTile == 0 || currentTile >= 5)) {
								hit = 0;
							} else if (groundTile >= blockingTile) {
								hit = 1;
							} else {
								slope: {
									if (groundTile <= 5 && wanted >= 0) {
										int surface = subTileX >> 1;
										// The surface may be up to a quarter cell below the
										// object. Example: cellHeight 16, currentTile 2, subTileX
										// 12: surface 6, tolerance 4, hit when subTileY is 2 or
										// more.
										int tolerance = cellHeight >> 2;

										switch (currentTile) {
										case 1:
											surface += cellHeight >> 1;
											break;
										case 2:
											break;
										case 3:
											if (cellHeight - surface - tolerance <= subTileY) {
												hit = 1;
												break check;
											}
											break slope;
										case 4:
											if ((cellHeight >> 1) - surface - tolerance <= subTileY) {
												hit = 1;
												break check;
											}
											break slope;
										default:
											hit = 1;
											break check;
										}

										if (surface - tolerance <= subTileY) {
											hit = 1;
											break check;
										}
									}
								}
								hit = 0;
							}
						}

						result = hit;
						continue;
					}
					case 27:
						// Ext 27: removes the target; a sprite is freed at once, an object is only
						// flagged and freed by updateFrame.
						if (targetIndex < 0) {
							int slot;

							if ((slot = ~targetIndex) < spriteCount)
								sprites[slot] = null;
							continue;
						}

						if (targetIndex < objectCount + spriteCount && objects[targetIndex] != null)
							objects[targetIndex].removed = true;
						continue;
					case 28:
						// Ext 28 and 29 store this object's position in 1/64 cells.
						writeVar(script[pc++], toTileX(fixedX));
						continue;
					case 29:
						writeVar(script[pc++], toTileY(fixedY));
						continue;
					case 30:
						// Ext 30 sets the camera mode tested by ext 15.
						GameCore.cameraMode = script[pc++];
						continue;
					case 31: {
						// Ext 31 draws text with an alpha value; ext 32 draws kind 5 with two
						// values packed as low bits and bits 4 and up.
						int text = readByte() - 2;
						int alpha = readByte();
						drawText(4, readByte(), readByte(), text, alpha);
						continue;
					}
					case 32: {
						int alpha = readByte();
						int packed = readByte() | readByte() << 4;
						drawText(5, readByte(), readByte(), packed, alpha);
						continue;
					}
					case 33:
						// Ext 33 and 34 store the tile position and leave it in result.
						writeVar(script[pc++], result = tileX);
						continue;
					case 34:
						writeVar(script[pc++], result = tileY);
						continue;
					case 35:
						GameScreen.queueEvent(readByte());
						continue;
					case 36:
						// Ext 36 stores the target index, which is negative for sprites.
						writeVar(script[pc++], targetIndex);
						continue;
					case 37:
						// Ext 37: draws shape 14 from the box corners relative to the view when
						// the box reaches the view.
						if (right >= GameCore.viewX && bottom >= GameCore.viewY)
							GameCore.drawSpriteSized(coordMode != 0, 14, left - GameCore.viewX, top - GameCore.viewY,
									right - GameCore.viewX, bottom - GameCore.viewY);
						continue;
					case 38:
						// Ext 38 and 39 save and load the game, result 1 on success.
						result = saveGame("") ? 1 : 0;
						continue;
					case 39:
						result = loadGame("") ? 1 : 0;
						continue;
					case 40:
						// Ext 40 sets a frame without drawing and ends the turn.
						setFrame(readByte());
						return false;
					case 42:
						readByte();
						continue;
					case 43:
						readByte();
						readShort();
						continue;
					case 44:
						textFileName = readString();
						continue;
					case 45: {
						byte varX = script[pc++];
						byte varY = script[pc++];
						// Ext 45: the pointer position in 1/64 cells, in map space for world
						// objects.
						int px = GameCore.pointerX;
						int py = GameCore.pointerY;

						if (coordMode == 0) {
							px += GameCore.viewX;
							py += GameCore.viewY;
						}

						writeVar(varX, toTileX(px - viewOffsetX << 7));
						writeVar(varY, toTileY(py - viewOffsetY << 7));
						continue;
					}
					case 46: {
						byte varFirst = script[pc++];
						byte varLast = script[pc++];
						// Ext 46 and 47: the visible tile rows or columns, widened by one tile on
						// each side.
						writeVar(varFirst, GameCore.viewY / GameCore.tileHeight - 1);

						if (coordMode == 0) {
							writeVar(varLast, (GameCore.viewY + GameCore.viewHeight) / GameCore.tileHeight + 1);
							continue;
						}

						writeVar(varLast, (GameCore.viewY + GameCore.screenHeight) / GameCore.tileHeight + 1);
						continue;
					}
					case 47: {
						byte varFirst = script[pc++];
						byte varLast = script[pc++];
						writeVar(varFirst, GameCore.viewX / GameCore.tileWidth - 1);

						if (coordMode == 0) {
							writeVar(varLast, (GameCore.viewX + GameCore.viewWidth) / GameCore.tileWidth + 1);
							continue;
						}

						writeVar(varLast, (GameCore.viewX + GameCore.screenWidth) / GameCore.tileWidth + 1);
						continue;
					}
					case 48: {
						byte varX = script[pc++];
						byte varY = script[pc++];
						// Ext 48: camera distance from its target, rounded up to whole tiles.
						writeVar(varX, (Math.abs(GameCore.cameraX - GameCore.targetX >> 7) + GameCore.tileWidth - 1)
								/ GameCore.tileWidth);
						writeVar(varY, (Math.abs(GameCore.cameraY - GameCore.targetY >> 7) + GameCore.tileHeight - 1)
								/ GameCore.tileHeight);
						continue;
					}
					case 49:
						GameCore.cameraLag = readByte();
						continue;
					case 50:
						switch (script[pc++] & 0xff) {
						case 0:
							// Ext 50/0 sets the range of texts included in save games.
							textBase = readByte() - 2;
							textCount = readByte();
							continue;
						default:
							continue;
						}
					case 51: {
						// integer square root by Newton iteration
						int value = readByte();
						// Values below 2 give root 0 and are returned unchanged. Example: 100 with
						// 4 steps: 50, 26, 14, 10.
						int steps = readByte();
						int root;

						if ((root = value >> 1) == 0) {
							result = value;
							continue;
						}

						for (int n = 0; n < steps; n++)
							root = root + value / root >> 1;

						result = root;
						continue;
					}
					case 52: {
						byte var = script[pc++];
						// Ext 52: reads one character of a text, 0 when the index is outside it.
						int text = readByte() - 2;
						int index = readByte();

						if (GameCore.textLength(text) > index && index >= 0) {
							writeVar(var, GameCore.textChars[GameCore.textOffsets[text] + index]);
							continue;
						}

						writeVar(var, 0);
						continue;
					}
					case 53: {
						// Ext 53: the character is read first, then text number and position.
						char c1 = (char) readByte();
						GameCore.setTextChar(readByte() - 2, readByte(), c1);
						continue;
					}
					case 54: {
						// Ext 54 and 55 are the continuing forms of ops 19 and 46.
						int flag = readByte();
						jumpTarget = readShort() & 0xffff;

						if (flag < 0) {
							if (GameScreen.flags[-flag] == 0)
								callScript();
							continue;
						}

						if (GameScreen.flags[flag] != 0) {
							callScript();
							GameScreen.flags[flag] = 0;
						}
						continue;
					}
					case 55: {
						int counter = readByte();
						jumpTarget = readShort() & 0xffff;

						if (counter < 0) {
							if (GameScreen.counters[-counter] != 0
									&& GameScreen.counters[-counter] <= GameScreen.frameCounter)
								continue;

							callScript();
							continue;
						}

						if (GameScreen.counters[counter] != 0) {
							callScript();
							GameScreen.counters[counter] = 0;
						}
						continue;
					}
					case 56:
						centerX();
						continue;
					case 57:
						// Ext 57 to 60: scroll limits for the camera centre so the view edge stops
						// at the given tile. Example: tile 16, half view 80, tile 2: (32 + 80) <<
						// 7.
						GameCore.scrollMinX = readByte() * GameCore.tileWidth + GameCore.halfViewWidth << 7;
						continue;
					case 58:
						GameCore.scrollMaxX = readByte() * GameCore.tileWidth - GameCore.halfViewWidth << 7;
						continue;
					case 59:
						GameCore.scrollMinY = readByte() * GameCore.tileHeight + GameCore.halfViewHeight << 7;
						continue;
					case 60:
						GameCore.scrollMaxY = readByte() * GameCore.tileHeight - GameCore.halfViewHeight << 7;
						continue;
					case 61:
						mapName = readString();
						continue;
					case 62:
					case 178: {
						// Ext 62 and 178: jump the camera to a tile at once; 178 shifts by 1
						// instead of 7, so its cell values are taken in other units.
						int cellX = readByte();
						int cellY = readByte();
						int shift = 7;

						if (opcode == 178)
							shift = 1;

						GameCore.targetX = cellX * GameCore.tileWidth << shift;
						GameCore.targetY = cellY * GameCore.tileHeight << shift;
						clampScroll();
						GameCore.cameraX = GameCore.targetX;
						GameCore.cameraY = GameCore.targetY;
						GameCore.cameraSpeedX = 0;
						GameCore.cameraSpeedY = 0;
						GameCore.viewX = GameCore.cameraX - GameCore.halfViewWidthFixed >> 7;
						GameCore.viewY = GameCore.cameraY - GameCore.halfViewHeightFixed >> 7;
						GameCore.viewReady = true;
						viewDirty = true;
						continue;
					}
					case 63:
						// Ext 63 and 64 set the camera target in pixels or tiles without moving
						// the view directly.
						GameCore.targetX = readShort() << 7;
						GameCore.targetY = readShort() << 7;
						clampScroll();
						GameCore.viewReady = true;
						continue;
					case 64:
						GameCore.targetX = readByte() * GameCore.tileWidth << 7;
						GameCore.targetY = readByte() * GameCore.tileHeight << 7;
						clampScroll();
						GameCore.viewReady = true;
						continue;
					case 65: {
						int frame;

						// Ext 65: tests whether the parent's box overlaps this one's and makes it
						// the target.
						if ((frame = readByte()) != -1)
							setFrame(frame);

						result = 0;
						targetIndex = -1;

						if (objects[parentIndex] != null && !objects[parentIndex].removed
								&& objects[parentIndex].left <= right && objects[parentIndex].right >= left
								&& objects[parentIndex].top <= bottom && objects[parentIndex].bottom >= top) {
							result = 1;
							targetIndex = parentIndex;
						}
						continue;
					}
					case 66: {
						byte var = script[pc++];
						// Ext 66: reads a little-endian 32-bit table entry; index counts entries
						// of four bytes.
						int base = readShort() & 0xffff;
						int index = readByte() << 2;
						writeVar(var, (script[base + index] & 0xff)
								+ ((script[base + index + 1] & 0xff) << 8)
								+ ((script[base + index + 2] & 0xff) << 16)
								+ (script[base + index + 3] << 24));
						continue;
					}
					case 67: {
						// Ext 67: predicts the step of an animation: 0 for another base, the
						// current step while more than one run remains, otherwise the next step, 0
						// after the last.
						int base = readByte();
						int count = readByte();
						int step = readByte();
						readByte();

						if (base != animBaseFrame) {
							result = 0;
							continue;
						}

						if (animCounter > 1) {
							result = animPhase / step;
							continue;
						}

						if (animPhase + step >= count * step) {
							result = 0;
							continue;
						}

						result = animPhase / step + 1;
						continue;
					}
					case 68: {
						byte var = script[pc++];
						// Ext 68, 69, 70 and 72: AND, OR, unsigned right shift and AND NOT on a
						// variable.
						result = readVar(var)
								& (argMode != 0 ? readVar(script[pc++])
										: script[pc++]);
						writeVar(var, result);
						continue;
					}
					case 69: {
						byte var = script[pc++];
						result = readVar(var)
								| (argMode != 0 ? readVar(script[pc++])
										: script[pc++]);
						writeVar(var, result);
						continue;
					}
					case 70: {
						byte var = script[pc++];
						writeVar(var, readVar(var)
								>>> (argMode != 0 ? readVar(script[pc++])
										: script[pc++]));
						continue;
					}
					case 71:
						// Ext 71 sets the parent from a variable.
						parentIndex = readVar(script[pc++]);
						continue;
					case 72: {
						byte var = script[pc++];
						result = readVar(var)
								& ~(argMode != 0 ? readVar(script[pc++])
										: script[pc++]);
						writeVar(var, result);
						continue;
					}
					case 73:
						// Ext 73 adds to delayFrames, so a non-zero value re-sorts the draw order
						// this frame.
						delayFrames += script[pc++] & 0xff;
						continue;
					case 74:
						// Ext 74: culling box in tiles, used when cullMargin is -2.
						prevLeft = readByte() * GameCore.tileWidth;
						prevRight = readByte() * GameCore.tileWidth;
						prevTop = readByte() * GameCore.tileHeight;
						prevBottom = readByte() * GameCore.tileHeight;
						continue;
					case 75:
						result = visible;
						continue;
					case 76: {
						byte var = script[pc++];
						// Ext 76 makes a variable positive.
						writeVar(var, Math.abs(readVar(var)));
						continue;
					}
					case 77: {
						byte var = script[pc++];
						int tile;

						// Ext 77 and 78 read or write the value of the tile under the object, in
						// the alternate table when it is enabled; writes mark the view dirty.
						if ((tile = tileUnderEntity()) < GameCore.tileCount && tile >= 0) {
							int value;

							if (GameCore.altTilesEnabled)
								value = GameCore.altTileValues[tile];
							else
								value = GameCore.tileValues[tile];

							result = value;
							writeVar(var, value);
						}
						continue;
					}
					case 78: {
						int value = readByte();
						int tile;

						if ((tile = tileUnderEntity()) < GameCore.tileCount && tile >= 0) {
							if (GameCore.altTilesEnabled)
								GameCore.altTileValues[tile] = value;
							else
								GameCore.tileValues[tile] = value;

							viewDirty = true;
						}
						continue;
					}
					case 79: {
						// Ext 79: empties a text to the lone "|" terminator and invalidates its
						// cached form.
						int text = readByte() - 2;
						int pos = GameCore.textOffsets[text];
						GameCore.textChars[pos] = '|';
						pos++;

						if (pos < GameCore.textOffsets[text + 1])
							GameCore.textChars[pos] = '\0';

						GameCore.textCache[text] = -1;
						continue;
					}
					case 80: {
						// Ext 80: copies a text up to its NUL or the end of its slot, terminates
						// the target when room is left and invalidates its cache.
						int target = readByte() - 2;
						int source = readByte() - 2;
						int end = GameCore.textOffsets[source + 1];
						int dst = GameCore.textOffsets[target];

						for (int src = GameCore.textOffsets[source]; src < end
								&& GameCore.textChars[src] != '\0'; src++) {
							GameCore.textChars[dst] = GameCore.textChars[src];
							dst++;
						}

						if (dst < GameCore.textOffsets[target + 1])
							GameCore.textChars[dst] = '\0';

						GameCore.textCache[target] = -1;
						continue;
					}
					case 82: {
						// Ext 82 is the continuing form of op 47.
						int flag = readByte();
						jumpTarget = readShort() & 0xffff;
						int expected = 1;

						if (flag < 0) {
							expected = 0;
							flag = -flag;
						}

						if (GameScreen.held[flag] == expected)
							callScript();
						continue;
					}
					case 83:
						// Ext 83: a text's width in 1/64 cells.
						writeVar(script[pc++], toTileX(GameCore.getTextWidth(readByte() - 2) << 7));
						continue;
					case 84:
						result = GameScreen.lastValue;
						writeVar(script[pc++], result);
						continue;
					case 85:
						// Ext 85 reads a byte and only sets jumpTarget without jumping.
						readByte();
						jumpTarget = readShort() & 0xffff;
						continue;
					case 86:
						// Ext 86 sets the depth layer, shifted like op 49.
						zOrder = readByte() << 16;
						continue;
					case 87: {
						byte varCols = script[pc++];
						byte varRows = script[pc++];
						writeVar(varCols, GameCore.totalCols);
						writeVar(varRows, GameCore.totalRows);
						continue;
					}
					case 88: {
						int tx = readByte();
						int ty = readByte();
						int value = readByte();

						if (coordMode != 0) {
							// Screen-space coordinates are shifted by the view's position in
							// cells, rounding halves up. Example: viewX 40, offset 0, tile 16:
							// cells 5, so tx grows by 3.
							int cells = (GameCore.viewX + viewOffsetX << 1) / tileW;
							tx += cells >> 1;

							if ((cells & 1) == 1)
								tx++;

							cells = (GameCore.viewY + viewOffsetY << 1) / tileH;
							ty += cells >> 1;

							if ((cells & 1) == 1)
								ty++;
						}

						int index;

						if ((index = tileIndexAt(tx, ty)) < GameCore.tileCount && index >= 0)
							GameCore.tileFlags[index] = value;
						continue;
					}
					case 89:
						try {
							// Ext 89 and 90: the target's position in 1/64 cells; a missing target
							// leaves the variable as it was.
							writeVar(script[pc++], toTileX(objects[targetIndex].fixedX));
							continue;
						} catch (Exception e) {
							continue;
						}
					case 90:
						try {
							writeVar(script[pc++], toTileY(objects[targetIndex].fixedY));
							continue;
						} catch (Exception e) {
							continue;
						}
					case 91:
						// Ext 91 stores this object's table index.
						writeVar(script[pc++], id);
						continue;
					case 92: {
						// finds the nearest object of kind 7 in the given direction with a free line to it
						result = -1;
						int x = toPixelX(readByte()) >> 7;
						int y = toPixelY(readByte()) >> 7;
						int dir = readByte();
						int range = toPixelX(readByte()) >> 7;
						int dx = x + worldX;
						int z = y + worldY;

						if (range == 0)
							range = 1;

						// nearest starts far off in the search direction, so any candidate ahead
						// is closer.
						int nearest = dir * 32768;

						for (int k = 0; k < GameCore.maxObjects; k++) {
							// Candidates have local 0 equal to 7 and a vertical span holding the
							// probe y; one whose box holds the probe x wins immediately.
							if (objects[k] != null && objects[k].localVars[0] == 7 && objects[k].bottom > z
									&& objects[k].top <= z) {
								if (objects[k].left <= dx && objects[k].right >= dx) {
									result = k;
									targetIndex = k;
									nearest = dx;
									break;
								}

								// Otherwise the nearest candidate ahead in dir within range is
								// kept.
								if (dir > 0) {
									if (dx <= objects[k].worldX && nearest > objects[k].worldX
											&& objects[k].worldX - dx < range) {
										nearest = objects[k].worldX;
										result = k;
									}
								} else if (dx >= objects[k].worldX && nearest < objects[k].worldX
										&& objects[k].worldX - dx > -range) {
									nearest = objects[k].worldX;
									result = k;
								}
							}
						}

						sight: {
							if (result > -1) {
								int fromX = dx / tileW;
								int row = z / tileH;
								int toX;

								// The tiles of the probe row are walked toward the found column; a
								// blocking tile clears the result.
								if ((toX = nearest / tileW) >= 0 && toX < GameCore.mapCols) {
									int k = fromX;

									while (true) {
										if (k == toX)
											break sight;

										if (GameCore.tileFlags[k + row * GameCore.mapCols] >= blockingTile) {
											result = -1;
											break sight;
										}

										k += dir;
									}
								}

								// Reached when the found column lies outside the map.
								result = -1;
								continue;
							}
						}

						targetIndex = result;
						continue;
					}
					case 93: {
						int first = readByte();
						int second = readByte();
						// Ext 93: traces tiles from one row above this object toward the first
						// object, stopping with the second one if its tile is passed. A local 0 of
						// 0 raises the checked row by one.
						int dx = objects[first].tileX - tileX;
						int dy = objects[first].tileY - (tileY - 1);
						int secondX = objects[second].tileX;
						int secondY = objects[second].tileY;

						if (objects[first].localVars[0] == 0)
							dy--;

						if (objects[second].localVars[0] == 0)
							secondY--;

						result = first;

						if (dx == 0 && dy == 0)
							continue;

						// Only lines at most as steep as diagonal are traced; steeper ones give
						// -1. slope is rows per column in 1/128. Example: dx 8, dy 2: slope 32,
						// one row every four columns.
						if (Math.abs(dx) >= Math.abs(dy)) {
							int row = tileY - 1;
							int stepX = dx < 0 ? -1 : 1;
							int slope = dy * 128 / Math.abs(dx);
							int acc = 0;

							for (int col = tileX; col != objects[first].tileX; col += stepX) {
								if (GameCore.tileFlags[col + row * GameCore.mapCols] >= blockingTile) {
									result = -1;
									break;
								}

								if (col == secondX && row == secondY) {
									result = second;
									break;
								}

								if ((acc += slope) >= 128) {
									row++;
									acc -= 128;
								} else if (acc <= -128) {
									row--;
									acc += 128;
								}

								if (row < 0) {
									result = -1;
									break;
								}

								if (GameCore.tileFlags[col + row * GameCore.mapCols] >= blockingTile) {
									result = -1;
									break;
								}

								if (col == secondX && row == secondY) {
									result = second;
									break;
								}
							}
							continue;
						}

						result = -1;
						continue;
					}
					case 94:
						// Ext 94 is followSlope with a count that stops the sinking step.
						followSlope(readByte());
						continue;
					case 95: {
						byte varWidth = script[pc++];
						byte varHeight = script[pc++];
						writeVar(varWidth, GameCore.screenWidth);
						writeVar(varHeight, GameCore.screenHeight);
						continue;
					}
					case 96:
						// Ext 96 sets the parallax zoom in 1/1024 units.
						zoom = readByte();
						continue;
					case 97: {
						byte var = script[pc++];
						int divisor;

						// Ext 97: remainder; a zero divisor leaves the variable unchanged.
						if ((divisor = readByte()) != 0)
							writeVar(var, readVar(var) % divisor);
						continue;
					}
					case 98: {
						// Ext 98: vertical move in 1/64 cells with collision, probing 3 pixels
						// inside each side at the row just beyond the leading edge. It moves only
						// while the box stays in the map and both probes are free.
						setFrame(readByte());
						int y = readByte();
						int shift;
						int z;

						if ((shift = toPixelY(y) >> 7) < 0)
							z = top + shift;
						else
							z = bottom + shift;

						if (shift < 0 && top > -shift || shift > 0 && bottom < GameCore.mapPixelHeight - shift) {
							int v = tileValueAt(left + 3, z);
							int w = tileValueAt(right - 3, z);

							if (v < blockingTile && w < blockingTile) {
								moveBy(0, y);
								result = 0;
								continue;
							}

							// When blocked the result is 0 if the right probe reads 0, otherwise
							// the left probe's flag.
							if (w == 0) {
								result = w;
								continue;
							}

							result = v;
						}
						continue;
					}
					case 99: {
						// Ext 99: horizontal move with a probe at the leading edge after the move,
						// at the box's middle row; result is 0 when it moved, otherwise the
						// blocking flag.
						setFrame(readByte());
						int y = readByte();
						int shift = toPixelX(y);
						int z = fixedX + shift >> 7;
						int dx;

						if (shift < 0)
							dx = z + (left - worldX);
						else
							dx = z + (right - worldX);

						int tile;

						if ((tile = tileValueAt(dx, top + bottom >> 1)) < blockingTile) {
							moveBy(y, 0);
							result = 0;
							continue;
						}

						result = tile;
						continue;
					}
					case 100:
						switch (opcode = script[pc++] & 0xff) {
						case 0: {
							// Ext 100/0: moves by whole pixels; shiftView subtracts its arguments,
							// so the delta is negated.
							int dx = readShort();
							int dy = readShort();
							fixedX += dx << 7;
							fixedY += dy << 7;
							worldX += dx;
							worldY += dy;
							shiftView(-dx, -dy);
							continue;
						}
						case 1: {
							int width;

							// Ext 100/1: positive sizes become 1 before the shape is drawn.
							if ((width = readShort()) > 0)
								width = 1;

							int height;

							if ((height = readShort()) > 0)
								height = 1;

							drawShape(15, width, height, 0, 0);
							continue;
						}
						case 2:
							// Ext 100/2 and 100/3 draw shapes with sizes in pixels rather than
							// 1/64 cells.
							drawShape(12, readShort(), readShort(), readShort(), readShort());
							continue;
						case 3: {
							int mode = readShort();
							int width = readShort();
							int height = readShort();
							int alignX = readShort();
							int alignY = readShort();
							int shape;

							if (mode == 0)
								shape = 7;
							else
								shape = 6;

							drawShape(shape, width, height, alignX, alignY);
							continue;
						}
						case 4:
							// Ext 100/4: margins in pixels; view, tile-aligned view, scroll limits
							// and buffers are recomputed. Example: 176-pixel screen, margins 8 and
							// 8, tile 16: view 160, 10 columns, buffer 11 columns.
							GameCore.marginLeft = readByte();
							GameCore.marginTop = readByte();
							GameCore.marginRight = readByte();
							GameCore.marginBottom = readByte();
							GameCore.viewWidth = GameCore.screenWidth
									- GameCore.marginLeft - GameCore.marginRight;
							GameCore.viewHeight = GameCore.screenHeight
									- GameCore.marginTop - GameCore.marginBottom;

							if (GameCore.viewWidth % GameCore.tileWidth == 0)
								GameCore.viewWidthAligned = GameCore.viewWidth;
							else
								GameCore.viewWidthAligned = GameCore.viewWidth
										+ GameCore.tileWidth;

							if (GameCore.viewHeight % GameCore.tileHeight == 0)
								GameCore.viewHeightAligned = GameCore.viewHeight;
							else
								GameCore.viewHeightAligned = GameCore.viewHeight + GameCore.tileHeight;

							// The minimum scroll is half the view in 1/128 pixels, written as a
							// shift by 6.
							GameCore.scrollMinX = GameCore.viewWidth << 6;
							GameCore.scrollMaxX = (GameCore.mapPixelWidth << 7)
									- GameCore.scrollMinX;
							GameCore.scrollMinY = GameCore.viewHeight << 6;
							GameCore.scrollMaxY = (GameCore.mapPixelHeight << 7)
									- GameCore.scrollMinY;
							GameCore.viewCols = (GameCore.viewWidthAligned / GameCore.tileWidth);
							GameCore.viewRows = (GameCore.viewHeightAligned / GameCore.tileHeight);
							GameCore.bufferCols = GameCore.viewCols + 1;
							GameCore.bufferRows = GameCore.viewRows + 1;
							GameCore.bufferWidth = GameCore.bufferCols * GameCore.tileWidth;
							GameCore.bufferHeight = GameCore.bufferRows * GameCore.tileHeight;
							GameCore.halfViewWidth = (GameCore.viewWidth >> 1);
							GameCore.halfViewHeight = (GameCore.viewHeight >> 1);
							GameCore.halfViewWidthFixed = (GameCore.halfViewWidth << 7);
							GameCore.halfViewHeightFixed = (GameCore.halfViewHeight << 7);
							GameCore.viewX = ((GameCore.cameraX - GameCore.halfViewWidthFixed)) >> 7;
							GameCore.viewY = ((GameCore.cameraY - GameCore.halfViewHeightFixed)) >> 7;

							if (GameCore.viewX < 0)
								GameCore.viewX = 0;

							if (GameCore.viewY < 0)
								GameCore.viewY = 0;

							GameCore.resetBuffers();
							GameCore.refreshBackground();
							continue;
						case 5:
							// Ext 100/5 sets the primary overlay rectangle; ext 158 sets the
							// secondary one.
							GameCore.overlayX = readByte();
							GameCore.overlayY = readByte();
							GameCore.overlayWidth = readByte();
							GameCore.overlayHeight = readByte();
							GameCore.overlayEnabled = true;
							GameCore.overlaySecondary = false;
							continue;
						default:
							continue;
						}
					case 101:
						// Ext 101 and 123 draw animations without ending the turn, 101 in
						// ping-pong mode.
						drawAnimation(true);
						continue;
					case 103:
						result = 0;
						continue;
					case 104:
						GameScreen.screen.setEffect(readByte());
						continue;
					case 105:
						// Ext 105 stores the frame slot so it is restored on every later run.
						frameSlot = readByte();
						GameCore.setFrameSlot(frameSlot);
						continue;
					case 106:
						// Ext 106 draws the frame through the overlay path.
						setFrame(readByte());

						if (isVisible()) {
							GameCore.drawSpriteOverlay(coordMode != 0, frameId, screenX, screenY);
							GameCore.frameDrawn = true;
						}
						continue;
					case 107:
						GameScreen.screen.tintAddress = readShort();
						continue;
					case 109:
						centerY();
						continue;
					case 110: {
						// Ext 110 to 112 fill count entries of 1, 2 or 4 bytes in a script table,
						// starting at entry offset; multi-byte values are stored little-endian.
						int base = readShort() & 0xffff;
						int offset = readByte();
						int count = readByte();
						int value = readByte();

						for (int k = base + offset; k < base + offset + count; k++)
							script[k] = (byte) value;
						continue;
					}
					case 111: {
						int base = readShort() & 0xffff;
						int offset = readByte();
						int count = readByte();
						int value = readByte();
						int low = value & 0xff;
						int high = value >> 8 & 0xff;
						int length = count << 1;
						int start = offset << 1;

						for (int k = base + start; k < base + start + length; k += 2) {
							script[k] = (byte) low;
							script[k + 1] = (byte) high;
						}
						continue;
					}
					case 112: {
						int base = readShort() & 0xffff;
						int offset = readByte();
						int count = readByte();
						int value = readByte();
						int byte0 = value & 0xff;
						int byte1 = value >> 8 & 0xff;
						int byte2 = value >> 16 & 0xff;
						int byte3 = value >>> 24;
						int length = count << 2;
						int start = offset << 2;

						for (int k = base + start; k < base + start + length; k += 4) {
							script[k] = (byte) byte0;
							script[k + 1] = (byte) byte1;
							script[k + 2] = (byte) byte2;
							script[k + 3] = (byte) byte3;
						}
						continue;
					}
					case 113:
						// Ext 113 and 114 set handler addresses that callHandler runs in the main
						// object.
						GameCore.idleHandler = readShort() & 0xffff;
						continue;
					case 114:
						if (readByte() == 0) {
							GameCore.pressHandler = readShort() & 0xffff;
							continue;
						}

						GameCore.releaseHandler = readShort() & 0xffff;
						continue;
					case 115:
						switch (opcode = script[pc++] & 0xff) {
						case 0:
							readByte();
							continue;
						case 1:
							result = 1;
							continue;
						default:
							continue;
						}
					case 117:
						GameCore.textShadow = readByte();
						continue;
					case 118:
						animPhase = readByte();
						continue;
					case 119: {
						// Ext 119: inserts a number into a text; a position outside the text
						// appends it.
						int text = readByte() - 2;
						int pos = readByte();
						int value = readByte();
						int asInt = readByte();
						StringBuffer str;
						str = new StringBuffer(GameCore.getText(text));

						if (pos < 0 || pos > str.length())
							pos = str.length();

						if (asInt != 0)
							str.insert(pos, String.valueOf(value));
						else
							str.insert(pos, String.valueOf((long) value));

						GameCore.setText(text, str.toString());
						continue;
					}
					case 120:
						switch (script[pc++] & 0xff) {
						case 0:
							// Ext 120/0: milliseconds since start, kept to 31 bits.
							result = (int) ((System.currentTimeMillis() - GameScreen.startTime) & 0x7fffffffL);
							continue;
						case 1: {
							// minutes elapsed since the start of the given year
							int year;

							if ((year = readByte()) < 1970) {
								result = 0;
								continue;
							}

							int years = year - 1970;
							long leapDays = years / 4 - (years + 65) / 127 + years / 400;
							result = (int) ((System.currentTimeMillis() / 1000L
									- (leapDays * 86400L * 366L + (years - leapDays) * 86400L * 365L)) / 60L);
							continue;
						}
						default:
							continue;
						}
					case 121: {
						// Ext 121: glyph size packed with width in the low 16 bits and height in
						// the high 16 bits, stored in 1/64 cells.
						int glyph = readByte();
						byte varWidth = script[pc++];
						byte varHeight = script[pc++];
						int size = GameCore.getTextSize(glyph, GameCore.fontId);
						writeVar(varWidth, toTileX((size & 0xffff) << 7));
						writeVar(varHeight, toTileY((size >> 16 & 0xffff) << 7));
						continue;
					}
					case 123:
						drawAnimation(false);
						continue;
					case 124:
						// Ext 124 stores the text file name and loads it at once.
						GameCore.loadText(textFileName = readString());
						continue;
					case 125: {
						// Ext 125: snapshots the current frame, box and layers into a sprite with
						// depth z << 16; it reuses a free sprite slot or appends one, and the
						// sprite becomes the target so ext 27 can remove it.
						int frame = readByte();
						int z = readByte();
						int v = -1;
						setFrame(frame);

						for (int k = 0; k < spriteCount; k++)
							if (sprites[k] == null) {
								v = k;
								break;
							}

						if (v == -1) {
							if (spriteCount >= GameCore.maxSprites)
								continue;

							v = spriteCount;
							// The reserved order entry is -9999 until registerObject appends the
							// real one.
							slotIds[spriteCount + objectCount] = -9999;
							spriteCount++;
						}

						sprites[v] = new Sprite(left, right, top, bottom, worldX, worldY,
								frameId, z << 16);
						sprites[v].layer0Level = layer0Level;
						sprites[v].layer0Mode = layer0Mode;
						sprites[v].layer1Level = layer1Level;
						sprites[v].layer1Mode = layer1Mode;
						sprites[v].layer2Level = layer2Level;
						sprites[v].layer2Mode = layer2Mode;
						sprites[v].frameSlot = frameSlot;
						registerObject(~v);
						targetIndex = ~v;
						continue;
					}
					case 126:
						// Ext 126 clears sprites in a tile; ext 149 clears those in the tile last
						// probed by ext 44 or 155.
						clearSpritesIn(readByte() * tileW, readByte() * tileH);
						continue;
					case 127: {
						int first = readByte() - 2;
						int second = readByte() - 2;
						// Ext 127 compares two texts; result is negative, 0 or positive.
						result = GameCore.getText(first).compareTo(GameCore.getText(second));
						continue;
					}
					case 131:
						writeVar(script[pc++], parentIndex);
						continue;
					case 134:
						// Ext 134 creates the image table with the given number of slots; ext 135
						// drops it.
						images = new IndexedImage[readByte()];
						continue;
					case 135:
						images = null;
						continue;
					case 136: {
						int slot = imageSlot;
						String path = "";

						// Ext 136: loads into the current slot from a literal path (0) or a text
						// (1); other sub-codes do nothing.
						switch (opcode = (short) (script[pc++] & 0xff)) {
						case 0:
							path = "/" + readString();
							break;
						case 1:
							break;
						default:
							continue;
						}

						if (opcode == 1) {
							int text = readByte() - 2;
							path = "/" + GameCore.getText(text);
						}

						images[slot] = null;
						images[slot] = IndexedImage.load(path);
						continue;
					}
					case 137:
						switch (script[pc++] & 0xff) {
						case 0:
							images[imageSlot] = null;
							continue;
						default:
							continue;
						}
					case 138: {
						int slot = imageSlot;
						// Ext 138: draws the current image aligned like drawShape, setting the box
						// to the image.
						int alignX = readByte();
						int alignY = readByte();

						if (images[slot] != null) {
							int saveX = worldX;
							int saveY = worldY;
							int xx, yy;
							xx = images[slot].width;
							yy = images[slot].height;

							if (alignX == 1)
								worldX -= xx >> 1;
							else if (alignX == 2)
								worldX -= xx;

							if (alignY == 1)
								worldY -= yy >> 1;
							else if (alignY == 2)
								worldY -= yy;

							left = worldX;
							top = worldY;
							right = left + xx;
							bottom = top + yy;

							boolean shown = isVisible();
							worldX = saveX;
							worldY = saveY;

							if (shown) {
								GameCore.drawImage(coordMode != 0, slot, screenX,
										screenY);
								GameCore.frameDrawn = true;
							}
						}
						continue;
					}
					case 139:
						imageSlot = readByte();
						continue;
					case 140: {
						int width = readByte();
						int height = readByte();
						// Ext 140 creates a blank image; ext 141 writes the current colour as an
						// opaque pixel into it.
						images[imageSlot] = IndexedImage.create(width, height);
						continue;
					}
					case 141: {
						int x = readByte();
						int y = readByte();
						IndexedImage image = images[imageSlot];
						int red = GameCore.colorRed;
						int green = GameCore.colorGreen;
						int blue = GameCore.colorBlue;
						image.palette[x + (y * image.width)] = blue | green << 8 | red << 16 | 0xff000000;
						continue;
					}
					case 142:
						switch (script[pc++] & 0xff) {
						case 0:
							// Ext 142/0 writes a number as decimal text.
							GameCore.setText(readByte() - 2, Integer.toString(readByte()));
							continue;
						default:
							continue;
						}
					case 143:
						readByte();
						continue;
					case 146:
						// Ext 146 invalidates the cached form of a text.
						GameCore.textCache[readShort() - 2] = -1;
						continue;
					case 147:
						switch (script[pc++] & 0xff) {
						case 0:
							// Ext 147 wraps a text; sub-code 0 gives the width in cells, 1 in
							// pixels.
							result = GameCore.wrapText(readByte(), readByte() - 2, readByte() - 2,
									readByte() * cellWidth);
							continue;
						case 1:
							result = GameCore.wrapText(readByte(), readByte() - 2, readByte() - 2,
									readByte());
							continue;
						default:
							continue;
						}
					case 148:
						readByte();
						System.getProperty("microedition.platform");
						continue;
					case 149:
						clearSpritesIn(hitTileX * tileW, hitTileY * tileH);
						continue;
					case 150:
						pc++;
						readByte();
						continue;
					case 151: {
						byte varWidth = script[pc++];
						byte varHeight = script[pc++];

						if (images[imageSlot] != null) {
							// Ext 151: size of the current image, or 0 by 0 when the slot is
							// empty.
							writeVar(varWidth, images[imageSlot].width);
							writeVar(varHeight, images[imageSlot].height);
							continue;
						}

						writeVar(varWidth, 0);
						writeVar(varHeight, 0);
						continue;
					}
					case 152:
						readString();
						continue;
					case 153: {
						// Ext 153: sets one layer for this object and applies it now.
						int layer = readByte();
						int level = readByte();
						int mode = readByte();

						switch (layer) {
						case 0:
							layer0Level = level;
							layer0Mode = mode;
							break;
						case 1:
							layer1Level = level;
							layer1Mode = mode;
							break;
						case 2:
							layer2Level = level;
							layer2Mode = mode;
							break;
						}

						GameCore.setLayer(level, mode, layer);
						continue;
					}
					case 154: {
						// Ext 154: sets the box relative to the position in 1/64 cells, only when
						// it is not inverted.
						int x = toPixelX(readByte()) >> 7;
						int y = toPixelY(readByte()) >> 7;
						int v = toPixelX(readByte()) >> 7;
						int w = toPixelY(readByte()) >> 7;

						if (v >= x && w >= y) {
							left = worldX + x;
							top = worldY + y;
							right = worldX + v;
							bottom = worldY + w;
						}
						continue;
					}
					case 155: {
						// line of sight to another object through the tile map
						int other = readByte();
						int offX = toPixelX(readByte());
						int offY = toPixelY(readByte());
						int steps = readByte();
						int dx = objects[other].fixedX - fixedX + offX >> 7;
						int dy = objects[other].fixedY - fixedY + offY >> 7;
						int px = (offX >> 7) + worldX;
						int py = (offY >> 7) + worldY;

						if (coordMode != 0) {
							px += GameCore.viewX + viewOffsetX;
							py += GameCore.viewY + viewOffsetY;
						}

						hitTileX = px / tileW;
						hitTileY = py / tileH;
						result = 1;
						targetIndex = other;

						// Objects less than one tile apart see each other at once.
						if (Math.abs(dx) < tileW && Math.abs(dy) < tileH)
							continue;

						if (Math.abs(dx) >= Math.abs(dy)) {
							int stepX = dx < 0 ? -1 : 1;
							int slope = (dy << 7) / Math.abs(dx);
							// acc starts at the point's position within its tile row in 1/128, so
							// row changes fall where the line crosses tile edges.
							int acc = (py - hitTileY * tileH << 7) / tileH;
							hitTileX += stepX;

							for (; hitTileX != objects[other].tileX; hitTileX += stepX) {
								if (steps != -1) {
									if (steps <= 0) {
										result = 0;
										targetIndex = -1;
										break;
									}
									steps--;
								}

								if ((acc += slope) >= 128) {
									hitTileY++;
									acc -= 128;
								} else if (acc <= -128) {
									hitTileY--;
									acc += 128;
								}

								int index = tileIndexAt(hitTileX, hitTileY);

								if (GameCore.tileFlags[index] >= blockingTile) {
									result = 0;
									targetIndex = -1;
									break;
								}
							}
							continue;
						}

						int stepY = dy < 0 ? -1 : 1;
						// Steep lines step through rows from this object's tile row and move
						// across columns instead.
						int slope = (dx << 7) / Math.abs(dy);
						int acc = (px - hitTileX * tileW << 7) / tileW;

						for (hitTileY = tileY; hitTileY != objects[other].tileY; hitTileY += stepY) {
							if (steps != -1) {
								if (steps <= 0) {
									result = 0;
									targetIndex = -1;
									break;
								}
								steps--;
							}

							if ((acc += slope) >= 128) {
								hitTileX++;
								acc -= 128;
							} else if (acc <= -128) {
								hitTileX--;
								acc += 128;
							}

							int index = hitTileX + hitTileY * GameCore.mapCols;

							if (GameCore.tileFlags[index] >= blockingTile) {
								result = 0;
								targetIndex = -1;
								break;
							}
						}
						continue;
					}
					case 156: {
						// Ext 156: round-robin search for an object overlapping a box given in
						// 1/64 cells relative to the position.
						int x = toPixelX(readByte()) >> 7;
						int v = toPixelX(readByte()) >> 7;
						int y = toPixelY(readByte()) >> 7;
						int w = toPixelY(readByte()) >> 7;
						int boxLeft = x + worldX;
						int boxRight = v + worldX;
						int boxTop = y + worldY;
						int boxBottom = w + worldY;
						result = 0;
						targetIndex = -1;

						for (int n = 0; n < objectCount; n++) {
							scanIndex++;

							if (scanIndex >= objectCount)
								scanIndex = 0;

							if (objects[scanIndex] != null && objects[scanIndex] != this
									&& !objects[scanIndex].removed
									&& objects[scanIndex].left <= boxRight
									&& objects[scanIndex].right >= boxLeft
									&& objects[scanIndex].top <= boxBottom
									&& objects[scanIndex].bottom >= boxTop) {
								result = 1;
								targetIndex = scanIndex;
								break;
							}
						}
						continue;
					}
					case 157:
						// Ext 157: the same view setup as ext 100/4 with margins in 1/64 cells.
						GameCore.marginLeft = toPixelX(readByte()) >> 7;
						GameCore.marginTop = toPixelY(readByte()) >> 7;
						GameCore.marginRight = toPixelX(readByte()) >> 7;
						GameCore.marginBottom = toPixelY(readByte()) >> 7;
						GameCore.viewWidth = GameCore.screenWidth
								- GameCore.marginLeft - GameCore.marginRight;
						GameCore.viewHeight = GameCore.screenHeight
								- GameCore.marginTop - GameCore.marginBottom;

						if (GameCore.viewWidth % GameCore.tileWidth == 0)
							GameCore.viewWidthAligned = GameCore.viewWidth;
						else
							GameCore.viewWidthAligned = GameCore.viewWidth + GameCore.tileWidth;

						if (GameCore.viewHeight % GameCore.tileHeight == 0)
							GameCore.viewHeightAligned = GameCore.viewHeight;
						else
							GameCore.viewHeightAligned = GameCore.viewHeight + GameCore.tileHeight;

						GameCore.scrollMinX = GameCore.viewWidth << 6;
						GameCore.scrollMaxX = (GameCore.mapPixelWidth << 7) - GameCore.scrollMinX;
						GameCore.scrollMinY = GameCore.viewHeight << 6;
						GameCore.scrollMaxY = (GameCore.mapPixelHeight << 7) - GameCore.scrollMinY;
						GameCore.viewCols = (GameCore.viewWidthAligned / GameCore.tileWidth);
						GameCore.viewRows = (GameCore.viewHeightAligned / GameCore.tileHeight);
						GameCore.bufferCols = GameCore.viewCols + 1;
						GameCore.bufferRows = GameCore.viewRows + 1;
						GameCore.bufferWidth = GameCore.bufferCols * GameCore.tileWidth;
						GameCore.bufferHeight = GameCore.bufferRows * GameCore.tileHeight;
						GameCore.halfViewWidth = (GameCore.viewWidth >> 1);
						GameCore.halfViewHeight = (GameCore.viewHeight >> 1);
						GameCore.halfViewWidthFixed = (GameCore.halfViewWidth << 7);
						GameCore.halfViewHeightFixed = (GameCore.halfViewHeight << 7);
						GameCore.viewX = (GameCore.cameraX - GameCore.halfViewWidthFixed) >> 7;
						GameCore.viewY = (GameCore.cameraY - GameCore.halfViewHeightFixed) >> 7;

						if (GameCore.viewX < 0)
							GameCore.viewX = 0;

						if (GameCore.viewY < 0)
							GameCore.viewY = 0;

						GameCore.resetBuffers();
						GameCore.refreshBackground();
						continue;
					case 158:
						GameCore.overlayX = readByte();
						GameCore.overlayY = readByte();
						GameCore.overlayWidth = readByte();
						GameCore.overlayHeight = readByte();
						GameCore.overlayEnabled = true;
						GameCore.overlaySecondary = true;
						continue;
					case 159: {
						// Ext 159: copies raw frame data into script; the entry holds a 16-bit
						// offset in bytes 0-1 and the bank in byte 4.
						int frame = readVar(script[pc++]);
						int base = readShort() & 0xffff;
						int length = readByte();
						SpriteSheet table = frameTable;
						byte[] data = script;

						if (frame < table.entryCount) {
							int entry = table.getDataOffset(frame);
							int bank = table.frameData[entry + 4] & 0xff;

							if (table.banks[bank] != null) {
								int offset = table.frameData[entry] & 0xff | (table.frameData[entry + 1] & 0xff) << 8;
								table.banks[bank].copyTo(offset, data, base, length);
							}
						}
						continue;
					}
					case 160:
						// Ext 160 saves the current colour.
						GameCore.savedRed = GameCore.colorRed;
						GameCore.savedGreen = GameCore.colorGreen;
						GameCore.savedBlue = GameCore.colorBlue;
						GameCore.savedColorSet = true;
						continue;
					case 161:
						GameScreen.ensureSound(false);
						// Ext 161 sets a wait and ends the turn.
						GameCore.waitDuration = readByte();
						return false;
					case 162: {
						int text = readByte() - 2;
						// Ext 162: lists the key codes -127 to 127 that map to a game action.
						String s = "key code-game action:|";

						for (int k = -127; k < 128; k++) {
							try {
								int code;

								if ((code = CGame.screen.getGameAction(k)) != 0)
									s = s + k + ":" + code + " ";
							} catch (Exception e) {
							}
						}

						GameCore.setText(text, s);
						continue;
					}
					case 164: {
						// Ext 164: fills a template with up to three texts; numbers below 2 after
						// the shift leave an argument empty.
						int target = readByte() - 2;
						int template = readByte() - 2;
						int arg0 = readByte() - 2;
						int arg1 = readByte() - 2;
						int arg2 = readByte() - 2;
						String args[] = new String[3];
						args[0] = "";
						args[1] = "";
						args[2] = "";

						if (arg0 >= 2)
							args[0] = GameCore.getText(arg0);

						if (arg1 >= 2)
							args[1] = GameCore.getText(arg1);

						if (arg2 >= 2)
							args[2] = GameCore.getText(arg2);

						// A trailing '|' is stripped so it does not land inside the result.
						for (int p = 0; p < 3; p++)
							if (args[p] != null && args[p].length() > 0)
								if (args[p].charAt(args[p].length() - 1) == '|')
									args[p] = args[p].substring(0, args[p].length() - 1);

						GameCore.setText(target, formatText(
										GameCore.getText(template), args));
						continue;
					}
					case 165:
						result = 0;
						continue;
					case 166: {
						byte var = script[pc++];
						// Ext 166: XOR.
						result = readVar(var)
								^ (argMode != 0 ? readVar(script[pc++])
										: script[pc++]);
						writeVar(var, result);
						continue;
					}
					case 167:
						// Ext 167: result is the tested bit itself, such as 8 for bit 3, not 1.
						result = readVar(script[pc++])
								& 1 << (argMode != 0 ? readVar(script[pc++]) : script[pc++]);
						continue;
					case 168: {
						byte var = script[pc++];
						// Ext 168: 0 clears the bit, otherwise value << bit is ORed in.
						int bit = readByte();
						int value;

						if ((value = readByte()) == 0)
							result = readVar(var) & ~(1 << bit);
						else
							result = readVar(var) | value << bit;

						writeVar(var, result);
						continue;
					}
					case 169: {
						// Ext 169: stores a 32-bit value little-endian at entry index * 4.
						int value = readByte();
						int base = readShort() & 0xffff;
						int index = readByte() << 2;
						script[base + index] = (byte) value;
						script[base + index + 1] = (byte) (value >> 8);
						script[base + index + 2] = (byte) (value >> 16);
						script[base + index + 3] = (byte) (value >>> 24);
						continue;
					}
					case 170:
						// Ext 170 and 171: 1/64 cells to pixels. Example: cell 16, 32 gives 8.
						writeVar(script[pc++], readByte() * cellWidth >> 6);
						continue;
					case 171:
						writeVar(script[pc++], readByte() * cellHeight >> 6);
						continue;
					case 173:
						GameCore.textAlignment = readByte();
						continue;
					case 174: {
						// Ext 174: deletes a clamped range of a text.
						int text = readByte() - 2;
						int from = readByte();
						int to = readByte();
						int length = GameCore.textLength(text);

						if (from >= length - 1)
							from = length - 1;

						if (to >= length - 1)
							to = length - 1;

						if (from < to)
							GameCore.deleteText(text, from, to);

						GameCore.textCache[text] = -1;
						continue;
					}
					case 175:
						result = GameScreen.keyState;
						continue;
					case 176:
						// Ext 176, 231 and 194/11 draw shapes 13 or 12; 176 and 231 take 1/64
						// cells.
						drawShape(13, toPixelX(readShort()) >> 7, toPixelY(readShort()) >> 7, readShort(), readShort());
						continue;
					case 177:
						writeVar(script[pc++], GameCore.textLength(readByte() - 2));
						continue;
					case 180: {
						// Ext 180 and 181 set or read a byte of the main or alternate layer.
						int tx = readByte();
						int ty = readByte();
						int value = readByte();
						int index = tileIndexAt(tx, ty);

						if (GameCore.altLayerEnabled)
							GameCore.altLayer[index] = (byte) value;
						else
							GameCore.mainLayer[index] = (byte) value;

						viewDirty = true;
						continue;
					}
					case 181: {
						int index = tileIndexAt(readByte(), readByte());

						if (GameCore.altLayerEnabled) {
							result = GameCore.altLayer[index];
							continue;
						}

						result = GameCore.mainLayer[index];
						continue;
					}
					case 187:
						switch (script[pc++] & 0xff) {
						case 0:
							// Ext 187: 0 shows the loading screen, 1 the loading animation at this
							// object's screen position or the screen centre, 2 the loading bar.
							GameCore.loadingScreenEnabled = true;
							continue;
						case 1:
							GameCore.loadingAnimEnabled = true;
							pendingTableName = readString();
							GameCore.loadingAnimFirst = readByte();
							GameCore.loadingAnimLast = readByte();
							GameCore.loadingAnimSpeed = readByte();
							GameCore.loadingAnimLoop = readByte() != 0;

							if (isVisible()) {
								GameCore.loadingAnimX = screenX;
								GameCore.loadingAnimY = screenY;
								continue;
							}

							GameCore.loadingAnimX = GameCore.screenWidth >> 1;
							GameCore.loadingAnimY = GameCore.screenHeight >> 1;
							continue;
						case 2:
							GameCore.loadingBarEnabled = true;
							GameCore.loadingBarX = readByte();
							GameCore.loadingBarY = readByte();
							GameCore.loadingBarColor = readByte();
							continue;
						default:
							continue;
						}
					case 189:
						pc++;
						continue;
					case 190:
						pc++;
						continue;
					case 193:
						readByte();
						continue;
					case 194: {
						int sub;

						switch (sub = script[pc++] & 0xff) {
						case 0:
							// Ext 194/0: the number is read once and cached.
							if (parsedNumber == -1) {
								String str;

								if ((str = readIniLine(9)).length() == 0)
									parsedNumber = 0;
								else
									try {
										parsedNumber = Integer.parseInt(str);
									} catch (Exception e) {
										parsedNumber = 0;
									}
							}

							result = parsedNumber;
							continue;
						case 1:
							result = 0;
							// Ext 194/1, 2 and 4: result 1 when the given ini line is "t".
							if (readIniLine(10).equals("t"))
								result = 1;
							continue;
						case 2:
							result = 0;
							if (readIniLine(11).equals("t"))
								result = 1;
							continue;
						case 3: {
							// Ext 194/3: copies an ini line into a text and returns its length.
							int line = readByte();
							int text = readByte() - 2;
							String str = readIniLine(line);
							result = str.length();
							GameCore.setText(text, str);
							continue;
						}
						case 4:
							result = 0;
							if (readIniLine(4).equals("t"))
								result = 1;
							continue;
						case 5:
							GameCore.openLink(readString(), readByte());
							continue;
						case 6:
							if (!runMenu(readByte(), readByte() - 2)) {
								openUrl(readIniLine(12));
								return false;
							}
							continue;
						case 7:
						case 15: {
							String str;

							// Ext 194/7 and 15: result 1 when a record store or resource of that
							// name exists.
							if (sub == 7)
								str = readString();
							else
								str = GameCore.getText(readByte() - 2);

							result = 0;

							if (!RecordStores.recordStoreExists(str)
									&& GameCore.getResourceStream(str) == null)
								continue;

							result = 1;
							continue;
						}
						case 9:
							// Ext 194/9 and 10 switch single-object mode on or off and end the
							// turn.
							GameCore.singleObjectRequested = true;
							GameCore.activeObjectId = objectId;
							return false;
						case 10:
							GameCore.allObjectsRequested = true;
							GameCore.activeObjectId = -1;
							return false;
						case 11:
							drawShape(13, readShort(), readShort(), readShort(), readShort());
							continue;
						case 12: {
							int text = readByte() - 2;
							byte varWidth = script[pc++];
							byte varHeight = script[pc++];
							// Ext 194/12: text size in pixels.
							writeVar(varWidth, GameCore.getTextWidth(text));
							writeVar(varHeight, GameCore.getTextHeight(text));
							continue;
						}
						default:
							continue;
						}
					}
					case 195:
						switch (script[pc++] & 0xff) {
						case 17:
							// Ext 195/17 stores the low 32 bits of the clock.
							writeVar(script[pc++], (int) System.currentTimeMillis());
							continue;
						default:
							continue;
						}
					case 196:
						switch (script[pc++] & 0xff) {
						case 0:
							// Ext 196: ad control; when a step fails, waitFinish runs and the turn
							// ends.
							GameCore.adParamA = readByte();
							GameCore.adParamB = readByte();
							continue;
						case 1:
							readByte();
							readByte();
							readByte();
							continue;
						case 2:
							if (!initAds()) {
								waitFinish();
								return false;
							}
							continue;
						case 3:
							writeVar(script[pc++], getAdMode());
							continue;
						case 4:
							if (!showAd(readByte() - 2, readByte())) {
								waitFinish();
								return false;
							}
							continue;
						case 5:
							if (!showTextAds(readByte(), readByte() - 2)) {
								waitFinish();
								return false;
							}
							continue;
						case 6:
							saveRecord(3);

							if (!openAd(readByte())) {
								waitFinish();
								return false;
							}

							return false;
						case 7:
							writeVar(script[pc++], GameCore.adResult);
							continue;
						default:
							continue;
						}
					case 198:
						switch (script[pc++] & 0xff) {
						case 0: {
							// Ext 198/0 plays a track, creating the player on first use; nothing
							// plays while music is disabled.
							int track = readByte();

							if (CGame.enabled) {
								if (CGame.music == null)
									CGame.initMusic();
								CGame.music.play(track);
							}
							continue;
						}
						case 3: {
							int loops = readByte();

							if (CGame.music != null) {
								// 0 and 1 play once; any other count loops without end.
								if (loops == 0)
									loops = 1;

								if (loops != 1)
									loops = -1;

								MusicPlayer.setLoopCount(loops);
							}
							continue;
						}
						case 4:
							// 0 stops all music and disables it, any other value enables it.
							if (readByte() == 0) {
								if (CGame.music != null)
									CGame.music.stopAll();
								CGame.enabled = false;
								continue;
							}

							CGame.enabled = true;
							continue;
						default:
							continue;
						}
					case 210: {
						// searches the map for the next tile whose value lies in a range
						byte varX = script[pc++];
						byte varY = script[pc++];
						byte varTile = script[pc++];
						int low = readByte();
						int high = readByte();
						// The search starts after the position held in the variables; -1 lets it
						// begin at index 0.
						boolean byRows = readByte() == 0;
						int x = readVar(varX);
						int w = readVar(varY);

						if (byRows) {
							if (w < 0)
								w = 0;
							if (x < 0)
								x = -1;
						} else {
							if (x < 0)
								x = 0;
							if (w < 0)
								w = -1;
						}

						result = 0;

						for (int tile;;) {
							if (byRows) {
								x++;

								if (x >= GameCore.mapCols) {
									x = 0;
									w++;

									if (w >= GameCore.mapRows)
										break;
								}
							} else {
								w++;

								if (w >= GameCore.mapRows) {
									w = 0;
									x++;

									if (x >= GameCore.mapCols)
										break;
								}
							}

							if ((tile = tileIndexAt(x, w)) >= GameCore.tileCount || tile < 0)
								break;

							tile = GameCore.tileFlags[tile];

							if (tile >= low && tile <= high) {
								result = 1;
								writeVar(varTile, tile);
								break;
							}
						}

						// The position found, or where the scan stopped, is written back, so a
						// repeated call continues from it.
						writeVar(varX, x);
						writeVar(varY, w);
						continue;
					}
					case 211: {
						// Ext 211 reads a tile flag with the screen-space shift of ext 88.
						int tx = readByte();
						int ty = readByte();
						byte var = script[pc++];

						if (coordMode != 0) {
							int cells = (GameCore.viewX + viewOffsetX << 1) / tileW;
							tx += cells >> 1;

							if ((cells & 1) != 0)
								tx++;

							cells = (GameCore.viewY + viewOffsetY << 1) / tileH;
							ty += cells >> 1;

							if ((cells & 1) != 0)
								ty++;
						}

						int index;

						if ((index = tileIndexAt(tx, ty)) < GameCore.tileCount && index >= 0) {
							result = GameCore.tileFlags[index];
							writeVar(var, result);
						}
						continue;
					}
					case 224: {
						// Ext 224: loads a resource into script at base; result is what readFully
						// returns.
						result = 0;
						int base = readShort() & 0xffff;
						InputStream inputStream;

						if ((inputStream = GameCore.getResourceStream("/" + readString())) != null) {
							result = readFully(inputStream, script, base, -1);
							inputStream.close();
						}
						continue;
					}
					case 226:
						// Ext 226 and 227 fall to the shared tail with layout mode 0 or 1.
						GameCore.layoutMode = -2;
						break;
					case 227:
						break;
					case 228: {
						// Ext 228: column layout with size as the column count.
						int size = readByte();
						int address = readShort() & 0xffff;
						GameCore.layoutSize = size;
						GameCore.layoutAddress = address;
						GameCore.layoutMode = 2;
						GameCore.mapCols = size;
						GameCore.mapRows = GameCore.totalRows;
						GameCore.updateViewport();
						viewDirty = true;
						GameCore.needsUpdate = true;
						continue;
					}
					case 229:
						// Ext 229 sets the background colour from 32 bits.
						GameCore.backgroundColor = readInt();
						continue;
					case 230:
						// Ext 230 creates the frame table if needed and reloads its frames.
						if (frameTable == null)
							frameTable = new SpriteSheet(
									tableName, false);

						frameTable.loadFrames();
						continue;
					case 231:
						drawShape(12, toPixelX(readShort()) >> 7, toPixelY(readShort()) >> 7, readShort(), readShort());
						continue;
					case 232:
						// Ext 232 sets group flags.
						GameCore.groupFlags = readByte();
						continue;
					case 233:
						// Ext 233: starts a return stack at an address; bit 15 makes the short
						// negative. Example: 0x1200 becomes 0x9200, which callScript masks back to
						// 0x1200.
						returnPc = (short) (readShort() & 0xffff | 0x8000);
						continue;
					case 234:
						readShort();
						continue;
					case 235:
						// Ext 235 and 236 set result to 0.
						result = 0;
						continue;
					case 236:
						result = 0;
						continue;
					case 237: {
						// Ext 237: shows text in an alert unless one is already showing; a
						// negative time becomes -2, the Alert.FOREVER value.
						int x = readByte() - 2;
						int y;

						if ((y = readByte()) < 0)
							y = -2;

						Displayable current = CGame.display.getCurrent();

						if (!(current instanceof Alert)) {
							Alert alert = new Alert("Alert",
									GameCore.getText(x), null,
									AlertType.ALARM);
							alert.setTimeout(y);
							CGame.display.setCurrent(alert, current);
						}
						continue;
					}
					case 238:
						// Ext 238: the variable number is read with readByte.
						writeVar(readByte(), animPhase);
						result = animPhase;
						continue;
					case 239: {
						int text = readByte() - 2;
						InputStream stream;
						boolean enabled;
						String value;

						if ((stream = getClass().getResourceAsStream("/gmg")) == null) {
							enabled = readIniLine(4).equals("t") && readIniLine(10).equals("t");
							value = readIniLine(12);
						} else {
							enabled = readLine(stream).equals("t");
							value = readLine(stream);
						}

						result = 0;

						if (enabled && !value.equals("Null") && value.length() != 0) {
							GameCore.setText(text, value);
							result = 1;
						}

						if (stream != null)
							stream.close();
						continue;
					}
					case 240:
						switch (script[pc++] & 0xff) {
						case 125: {
							// Ext 240/125 copies an application property into a text.
							String property = readString();
							int text = readByte() - 2;

							property = CGame.instance.getAppProperty(property);

							if (property != null) {
								GameCore.setText(text, property);
								result = 1;
								continue;
							}

							result = 0;
							continue;
						}
						case 126:
							// Ext 240/126 opens a URL from a text and ends the turn.
							saveRecord(2);
							openUrl(GameCore.getText(readByte() - 2));
							return false;
						default:
							continue;
						}
					case 250: {
						int index = readByte();
						int value = readByte();

						// Ext 250 sets an option when the index is in range and applies all
						// options.
						if (index >= 0 && index < GameCore.options.length) {
							GameCore.options[index].value = value;
							GameCore.applyOptions();
						}
						continue;
					}
					case 251: {
						// Ext 251: shape 15 sized in 1/64 cells, at least one pixel.
						int rawWidth = readShort();
						int w;
						int width = (w = toPixelX(rawWidth) >> 7) == 0 && rawWidth > 0 ? 1 : w;
						int rawHeight = readShort();
						int h;
						drawShape(15, width, (h = toPixelY(rawHeight) >> 7) == 0 && rawHeight > 0 ? 1 : h, 0, 0);
						continue;
					}
					case 253:
						// Ext 253 stores the last key code.
						writeVar(script[pc++], GameScreen.keyCode);
						continue;
					case 254:
						// Ext 254 makes the next script load save first.
						savePending = true;
						continue;
					case 255:
						switch (script[pc++] & 0xff) {
						case 2: {
							// Ext 255 prints debug lines to standard error.
							String str = readString();
							System.err.println(str);
							continue;
						}
						case 3: {
							int value = readByte();
							System.err.println("ObjID: " + objectId + "   Break "
									+ value);
							continue;
						}
						default:
							continue;
						}
					default:
						continue;
					}

					// shared tail of extended instructions 226 and 227
					if (GameCore.layoutMode == -2)
						GameCore.layoutMode = 0;
					else
						GameCore.layoutMode = 1;

					// Row layout: size gives the map rows and the address the layout data; the
					// view is updated and redrawn.
					int size = readByte();
					int address = readShort() & 0xffff;
					GameCore.layoutSize = size;
					GameCore.layoutAddress = address;
					GameCore.mapRows = size;
					GameCore.mapCols = GameCore.totalCols;
					GameCore.updateViewport();
					viewDirty = true;
					GameCore.needsUpdate = true;
					break;
				// Unknown base operations are ignored and decoding goes on with the next byte.
				default:
					break;
				}
			}
		} catch (Exception e) {
			// Any exception stops the game.
			e.printStackTrace();
			CGame.active = false;
			return true;
		}
	}
}
