/*
 * Tests GameCore's draw list on a 40 by 30 PixelSurface. Shapes queued with drawSpriteSized must
 * land at their places, layer level and mode blend them, the viewport clips them and its margins
 * take the background color. A frame slot stamps an index that the surface's effect turns into a
 * darker color or a tint. The last two tests run scripts, one straight in the engine through
 * GameData and one in the Headless host through GameRun.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

public class DrawListTest {
	private PixelSurface surface;

	/**
	 * GameCore's settings are static, so each test starts from a full-screen view with no margins,
	 * a black background, a fresh bitstream and a begun frame.
	 */
	@Before
	public void view() {
		GameCore.screenWidth = 40;
		GameCore.screenHeight = 30;
		GameCore.marginLeft = GameCore.marginTop = GameCore.marginRight = GameCore.marginBottom = 0;
		GameCore.updateViewport();
		GameCore.backgroundColor = 0;
		surface = new PixelSurface(40, 30);
		GameCore.initBitstream();
		GameCore.beginFrame();
	}

	/**
	 * Splits 0xRRGGBB into GameCore's three channel fields; rgb >> 16 is red alone only while the
	 * top byte is zero, as it is for every color used here.
	 */
	private void color(int rgb) {
		GameCore.colorRed = rgb >> 16;
		GameCore.colorGreen = rgb >> 8 & 0xFF;
		GameCore.colorBlue = rgb & 0xFF;
	}

	/**
	 * Each test queues all its shapes first and calls this once: it writes two zero values of 31
	 * bits, sets read block 1, paints the layers onto surface and answers pixel (x, y); pixel()
	 * then reads more of the same result.
	 */
	private int paint(int x, int y) {
		GameCore.writeBits(0, 31);
		GameCore.writeBits(0, 31);
		GameCore.setReadBlock(1);
		GameCore.paintLayers(surface, null);
		return pixel(x, y);
	}

	/**
	 * Masks off alpha so that checks compare RGB only; 40 is the surface width.
	 */
	private int pixel(int x, int y) {
		return surface.pixels[y * 40 + x] & 0xFFFFFF;
	}

	@Test
	public void shapesPaintAtTheirPlaces() {
		color(0xFF0000);
		// A shape at (2, 2) sized 5 by 4 covers x 2 to 6 and y 2 to 5, so (6, 5) below is red and
		// (7, 5) is not.
		GameCore.drawSpriteSized(false, 7, 2, 2, 5, 4);
		GameCore.drawSpriteSized(false, 6, 10, 2, 6, 5);
		GameCore.drawSpriteSized(false, 15, 30, 10, -5, 1);
		GameCore.drawSpriteSized(false, 14, 2, 20, 8, 26);
		GameCore.drawSpriteSized(false, 13, 20, 15, 9, 9);
		assertEquals(0xFF0000, paint(6, 5));
		assertEquals(0, pixel(7, 5));
		assertEquals(0xFF0000, pixel(15, 6));
		assertEquals(0, pixel(12, 4));
		assertEquals(0xFF0000, pixel(25, 10));
		assertEquals(0, pixel(30, 10));
		assertEquals(0xFF0000, pixel(7, 25));
		assertEquals(0, pixel(4, 22));
		assertEquals(0xFF0000, pixel(24, 19));
		assertEquals(0, pixel(20, 15));
	}

	@Test
	public void layerLevelAndModeBlendShapes() {
		color(0xC86400);
		// Level 50 with mode 0 over black halves each channel: 0xC8 becomes 0x64 and 0x64 becomes
		// 0x32, giving 0x643200.
		GameCore.setLayer(50, 0, 1);
		GameCore.drawSpriteSized(false, 7, 0, 0, 4, 4);
		color(0x64C800);
		// Mode 1 at full level adds channels to what lies below. At (2, 0), 0x64C800 over 0x643200
		// gives 0x64+0x64 = 0xC8 and 0x32+0xC8 = 0xFA, so 0xC8FA00.
		GameCore.setLayer(100, 1, 1);
		GameCore.drawSpriteSized(false, 7, 2, 0, 4, 4);
		GameCore.setLayer(100, 0, 1);
		// Level 100 with mode 0 draws the color unchanged, so (6, 0), past the second shape, holds
		// 0x64C800.
		GameCore.drawSpriteSized(false, 7, 5, 0, 4, 4);
		assertEquals(0x643200, paint(0, 0));
		assertEquals(0xC8FA00, pixel(2, 0));
		assertEquals(0x64C800, pixel(6, 0));
	}

	@Test
	public void viewShapesAreClippedToTheViewAndMarginsTakeTheBackground() {
		// With margins of 4 and 3 the view starts at (4, 3). The shape at view (-2, -2), 5 by 5,
		// would span screen x 2 to 6 and y 1 to 5. Clipped, it fills (4, 3) to (6, 5), while (3,
		// 3) and (7, 6) show the background.
		GameCore.marginLeft = 4;
		GameCore.marginTop = 3;
		GameCore.updateViewport();
		GameCore.backgroundColor = 0x0000FF;
		color(0xFFFFFF);
		GameCore.drawSpriteSized(false, 7, -2, -2, 5, 5);
		// With true the shape is placed at screen (30, 0), not shifted by the margins, and at 2 by
		// 2 it reaches (31, 1).
		GameCore.drawSpriteSized(true, 7, 30, 0, 2, 2);
		assertEquals(0xFFFFFF, paint(4, 3));
		assertEquals(0x0000FF, pixel(3, 3));
		assertEquals(0xFFFFFF, pixel(6, 5));
		assertEquals(0x0000FF, pixel(7, 6));
		assertEquals(0xFFFFFF, pixel(31, 1));
	}

	@Test
	public void frameSlotStampsTheIndexThatTheEffectTurnsIntoBrightnessOrTint() {
		// With effect 128, pixels stamped through frame slot 64 go from 0x0000FF to 0x00007F after
		// render, while the shape drawn after setFrameSlot(-1) keeps its color.
		surface.setEffect(128);
		color(0x0000FF);
		GameCore.setFrameSlot(64);
		GameCore.drawSpriteSized(false, 7, 0, 0, 2, 2);
		GameCore.setFrameSlot(-1);
		GameCore.drawSpriteSized(false, 7, 2, 0, 2, 2);
		paint(0, 0);
		// A Graphics whose drawRGB does nothing, since only the surface's own pixels are checked
		// after render.
		surface.render(new Graphics() {
			public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
			}
		}, 0, 0, 0, 0, 40, 30);
		assertEquals(0x00007F, pixel(0, 0));
		assertEquals(0x0000FF, pixel(2, 0));
		// A script buffer holding a table at tintAddress 4, three bytes an entry. Only the last
		// byte of entry 64 is set, and a pixel filled with index 64 again renders as 0x00007F.
		ScriptEngine.script = new byte[4 + 65 * 3];
		ScriptEngine.script[4 + 64 * 3 + 2] = 64;
		surface.tintAddress = 4;
		surface.setEffect(128);
		surface.fillIndex = 64;
		surface.fillRect(0, 0, 1, 1);
		surface.render(new Graphics(), 0, 0, 0, 0, 0, 0);
		assertEquals(0x00007F, pixel(0, 0));
		// With no tint table and fillIndex -1, effect 64 still takes the unstamped pixel (1, 0) to
		// 0x00007F.
		surface.tintAddress = -1;
		surface.setEffect(64);
		surface.fillIndex = -1;
		surface.fillRect(1, 0, 1, 1);
		surface.render(new Graphics(), 0, 0, 0, 0, 0, 0);
		assertEquals("a brightness without stamps", 0x00007F, pixel(1, 0));
		surface.fillIndex = 64;
		surface.fillRect(0, 0, 1, 1);
		// Effect -1 renders the stamped pixel with its color unchanged.
		surface.setEffect(-1);
		surface.render(new Graphics(), 0, 0, 0, 0, 0, 0);
		assertEquals("turned off after a stamp", 0x0000FF, pixel(0, 0));
	}

	@Test
	public void aClearedCutEndsAtItsPlaceInTheList() throws Exception {
		for (Map.Entry<String, byte[]> f : SpritesTest.game(new Script()).entrySet())
			GameData.put(f.getKey(), f.getValue());
		GameData.run(1, new Script().ext(16).str("t").ext(230).ext(62, 0, 0).op(18, 10, 10, 0).ext(100, 2).s16(6, 6, 0, 0)
				.op(25, 4).ext(100, 2).s16(0, 0, 0, 0).op(18, 8, 10, 0).op(25, 4).op(17));
		PixelSurface screen = new PixelSurface(176, 220);
		ScriptEngine.render(screen, false);
		assertEquals("inside the cut", 0, screen.pixels[12 * 176 + 15] & 0xFFFFFF);
		assertEquals("after the clear", 0x0000FF, screen.pixels[12 * 176 + 12] & 0xFFFFFF);
	}

	@Test
	public void aTintIsPaintedOnceWhileTheScriptsWait() throws Exception {
		// The background is 0x808080, and the loop holds the scripts for 40 frames at a time with
		// ext 161, so most repaints during the sampling bring no new frame.
		Script s = new Script().ext(229).s32(0x808080).ext(107).s16(0).ext(104, 64).ext(16).str("t").ext(230).ext(62, 0, 0)
				.op(18, 20, 20, 0);
		int loop = s.here();
		s.op(25, 4).ext(161, 40).op(5).s16(loop);
		// Offset 8 gets the address of a table of 65 entries, each three equal bytes, appended at
		// the end.
		s.patch(8, s.here());
		for (int i = 0; i < 65; i++)
			s.op(i, i, i);
		GameRun.start(SpritesTest.game(s));
		Thread.sleep(800);
		boolean tinted = false;
		// Five samples 30 ms apart, after 800 ms. Each must be the plain 0x808080 or the tinted
		// 0x404040, and at least one must be tinted; any other color, such as a tint stacked on a
		// replayed frame, fails.
		for (int i = 0; i < 5; i++, Thread.sleep(30)) {
			int c = GameRun.pixel(5, 5);
			assertTrue("the background is " + Integer.toHexString(c), c == 0x404040 || c == 0x808080);
			tinted |= c == 0x404040;
		}
		assertTrue(tinted);
	}
}
