/*
 * Unit tests that drive Resources, SpriteSheet, BmpImage and GameCore's layer painting against a
 * 20x10 PixelSurface and read back its pixels. pixel masks off the top byte, so comparisons use
 * RGB only. The last test first runs the clipping test to reuse its viewport margins and the c
 * table, and it clears the cut fields it leaves set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SpriteRulesTest {
	private final PixelSurface surface = new PixelSurface(20, 10);

	private int pixel(int x, int y) {
		return surface.pixels[y * 20 + x] & 0xFFFFFF;
	}

	@Test
	public void flipBitsMirrorAFrameAroundItsFarEdgeAndMagentaStaysClear() throws Exception {
		// ARROW is a 4x2 frame whose rows are 1, 1, 1, 2: red with a green last column.
		GameData.put("f.rls", GameData.bank(SpritesTest.PALETTE, SpritesTest.ARROW));
		Resources bank = Resources.load("f.rls");
		int at = GameData.offset(SpritesTest.PALETTE, 0);
		bank.paint(surface, 0, 0, at, 0, false);
		bank.paint(surface, 10, 5, at, 3, false);
		// Unflipped at (0, 0), pixel (3, 1) is the green last column.
		assertEquals(0x00FF00, pixel(3, 1));
		// With 3 as the flip value, the frame drawn at (10, 5) extends left and up to cover x 6 to
		// 9 and y 3 to 4. Its green column lands at x 6, and nothing reaches x 10.
		assertEquals(0x00FF00, pixel(6, 3));
		assertEquals(0xFF0000, pixel(9, 4));
		assertEquals(0, pixel(10, 4));
		// A 1x1 frame of index 0, which is magenta in PALETTE. Pixel (0, 0) keeps the red painted
		// earlier.
		GameData.put("m.rls", GameData.bank(SpritesTest.PALETTE, new int[] { 1, 1, 0 }));
		Resources.load("m.rls").paint(surface, 0, 0, at, 0, false);
		assertEquals(0xFF0000, pixel(0, 0));
	}

	@Test
	public void framesAreClippedAtTheViewEdgeInsideTheMargins() throws Exception {
		GameCore.screenWidth = 20;
		GameCore.screenHeight = 10;
		GameCore.marginLeft = 2;
		GameCore.marginTop = 1;
		// The margins leave a view from x 2 to 11 and y 1 to 8 on the 20x10 surface. The asserts
		// check pixels just inside and just outside its left and right edges.
		GameCore.marginRight = 8;
		GameCore.marginBottom = 1;
		GameCore.updateViewport();
		GameData.put("c.bin", GameData.table(new int[] { 65535 }, new int[0],
				new int[] { 0, GameData.offset(SpritesTest.PALETTE, 0), 4, 2, 2, 0, 0 }));
		GameData.put("c0.rls", GameData.bank(SpritesTest.PALETTE, SpritesTest.ARROW));
		SpriteSheet table = new SpriteSheet("c", true);
		table.draw(surface, 0, 0, 0, false);
		table.draw(surface, 0, 10, 3, false);
		assertEquals(0, pixel(1, 1));
		assertEquals(0xFF0000, pixel(2, 1));
		assertEquals(0x00FF00, pixel(3, 2));
		assertEquals(0xFF0000, pixel(11, 4));
		assertEquals(0, pixel(12, 4));
	}

	@Test
	public void bankWithPaletteSizeZeroHas256Colours() throws Exception {
		int[] palette = new int[256];
		palette[255] = 0x123456;
		// Index 255 must reach the last of the 256 palette colours.
		GameData.put("p.rls", GameData.bank(palette, new int[] { 1, 1, 255 }));
		Resources.load("p.rls").paint(surface, 4, 4, GameData.offset(palette, 0), 0, false);
		assertEquals(0x123456, pixel(4, 4));
	}

	@Test
	public void bmpOf4BitsTopDownWithPaddedRowsDecodes() throws Exception {
		byte[] bmp = GameData.bmp(3, 2, new int[] { 0x000000, 0xFFFFFF }, 0, 0, 0, 0, 0, 0);
		// In the standard BMP header, offset 28 is the bit count, here 4. Offsets 22 to 25 are the
		// height, written as -2; a negative height marks rows stored top down.
		bmp[28] = 4;
		bmp[22] = -2;
		bmp[23] = bmp[24] = bmp[25] = -1;
		// Three 4-bit pixels take 2 bytes, padded to 4 per row. Row 0 holds 1, 0, 2 and row 1
		// holds 0, 1.
		byte[] rows = { 0x10, 0x20, 0, 0, 0x01, 0x00, 0, 0 };
		// Pixel data starts after the 54-byte header and a palette of two 4-byte colours.
		System.arraycopy(rows, 0, bmp, 54 + 8, rows.length);
		GameData.put("b.bmp", bmp);
		BmpImage img = BmpImage.load("/b.bmp");
		assertEquals(2, img.height);
		assertEquals(1, img.indices[0]);
		assertEquals(0, img.indices[1]);
		assertEquals(2, img.indices[2]);
		// indices[4] is row 1, column 1 with width 3.
		assertEquals(1, img.indices[4]);
		// Data that does not start with a BMP signature yields null.
		GameData.put("n.bmp", new byte[] { 'P', 'N', 'G', 0 });
		assertNull(BmpImage.load("/n.bmp"));
	}

	@Test
	public void cutShapeKeepsLaterSpritesOutOfItsBox() throws Exception {
		// Reuses the margins, the c table and its bank set up by the clipping test.
		framesAreClippedAtTheViewEdgeInsideTheMargins();
		GameCore.backgroundColor = 65535;
		GameCore.initBitstream();
		GameCore.beginFrame();
		GameCore.drawSpriteSized(false, 12, 3, 0, 1, 9);
		GameCore.drawSprite(false, 0, 4, 5);
		GameCore.writeBits(0, 31);
		GameCore.setReadBlock(1);
		GameCore.paintLayers(surface, new SpriteSheet("c", true));
		// Clears the cut box so later tests are not clipped by it.
		GameCore.cutRight = GameCore.cutLeft = GameCore.cutBottom = 0;
		assertEquals(0xFF0000, pixel(4, 6));
		assertEquals(0, pixel(5, 6));
		assertEquals(0x00FF00, pixel(7, 6));
	}
}
