/*
 * An in-memory ARGB frame buffer with a clip rectangle; other code draws into it, and render
 * pushes it to a Graphics with drawRGB. An optional byte buffer, one entry per pixel, picks a
 * brightness or tint for each pixel. Drawing calls stamp fillIndex into it and set dirty. Before
 * each render every pixel is recoloured from it, either by scaling each channel by the index over
 * 128 or by three per-channel factors from Assets.tintTable. When the surface is dirty the buffer
 * is then reset to fillValue. setEffect and fillIndexBuffer create and reset this buffer; a
 * negative effect value removes it.
 */
import javax.microedition.lcdui.Graphics;

public final class PixelSurface
{
  /**
   * Row-major, pixel (x, y) at y * width + x.
   */
  public int[] pixels;
  public int width, height;
  /**
   * The right and bottom clip edges are exclusive.
   */
  public int clipLeft, clipTop, clipRight, clipBottom;
  int color;
  public byte[] indexBuffer;
  public byte fillIndex;
  /**
   * Value the index buffer is reset to after a dirty render; 128 means no change.
   */
  private int fillValue;
  public boolean dirty;

  public int tintOffset;
  /**
   * -1 means no tint table; setEffect reads the table from this script address.
   */
  public int tintAddress = -1;
  public PixelSurface cachedImage;

  public PixelSurface(int width, int height)
  {
    this.width = width;
    clipRight = width;
    this.height = height;
    clipBottom = height;
    pixels = new int[this.width * this.height];
    fillIndex = -1;
  }

  public final void setClip(int x, int y, int w, int h)
  {
    // Clamps the rectangle to the surface, e.g. setClip(-5, 0, 20, 10) on a 100-wide surface gives
    // clipLeft 0 and clipRight 15; an empty result becomes a zero-size clip.
    if (x < 0)
    {
      w += x;
      x = 0;
    }

    if (y < 0)
    {
      h += y;
      y = 0;
    }

    if (x + w > width)
    {
      w = width - x;
    }

    if (y + h > height)
    {
      h = height - y;
    }

    if (w < 0 || h < 0)
    {
      h = 0;
      w = 0;
    }

    clipLeft = x;
    clipTop = y;
    clipRight = clipLeft + w;
    clipBottom = clipTop + h;
  }

  public final void render(Graphics g, int screenX, int screenY, int clipX, int clipY,
                           int clipW, int clipH)
  {
    // Recolouring is skipped when there is no index buffer, or when the buffer is known to be all
    // 128 and no tint is active. Results overwrite pixels in place, so pixels not redrawn before
    // the next render are recoloured again.
    if ((indexBuffer != null) && (dirty || ((fillValue != 128) || (tintOffset != -1))))
    {
      PixelSurface surf = this;
      int i = 0;
      int x;
      if (surf.tintOffset != -1)
      {
        // per-channel tint from the table, one RGB triple per index value
        for (int y = 0; y < surf.height; y++)
        {
          for (x = 0; x < surf.width; x++)
          {
            int c = surf.pixels[i];
            // Each index selects three consecutive table entries after tintOffset, e.g. index 2
            // reads entries 6, 7 and 8.
            int o = surf.tintOffset + (surf.indexBuffer[i] & 0xFF) * 3;
            // A factor of 128 leaves a channel unchanged, e.g. red 0x40: 0x400000 >> 7 = 0x8000,
            // times 128 = 0x400000. Alpha is dropped from the result.
            int r = ((c & 0xFF0000) >> 7) * Assets.tintTable[o];
            int gr = ((c & 0xFF00) * Assets.tintTable[(o + 1)] >> 7);
            int b = ((c & 0xFF) * Assets.tintTable[(o + 2)] >> 7);
            surf.pixels[(i++)] = (r & 0xFF0000 | gr & 0xFF00 | b & 0xFF);
          }
        }
      }
      else
      {
        // index value is used directly as brightness (128 = unchanged)
        for (int y = 0; y < surf.height; y++)
        {
          for (x = 0; x < surf.width; x++)
          {
            int c = surf.pixels[i];
            // The index itself is the factor: 64 halves each channel and 128 keeps it; the masks
            // keep each product within its own channel's bits.
            int c2 = surf.indexBuffer[i] & 0xFF;
            surf.pixels[(i++)] =
            (((c & 0xFF0000) >> 7) * c2 & 0xFF0000 | (c & 0xFF00) * c2 >> 7 & 0xFF00 | (c & 0xFF) *
             c2 >> 7 & 0xFF);
          }
        }
      }
    }

    // Only a dirty buffer is reset, so stamped indices affect a single render.
    if (dirty)
    {
      for (int i = width * height - 1; i >= 0; i--)
      {
        indexBuffer[i] = ((byte)fillValue);
      }
    }

    dirty = false;

    // Draws the clipW by clipH region from the buffer's top-left corner at screenX, screenY,
    // ignoring alpha.
    g.drawRGB(pixels, 0 * width, width, screenX, screenY, clipW, clipH, false);
  }

  public final void setColor(int r, int g, int b)
  {
    // Carries no alpha bits; with blending on, fillRect passes it to BmpImage.blend as the source.
    this.color = (r << 16 | g << 8 | b);
  }

  public final void fillRect(int x, int y, int w, int h)
  {
    if (x < clipLeft)
    {
      w -= clipLeft - x;
      x = clipLeft;
    }

    if (y < clipTop)
    {
      h -= clipTop - y;
      y = clipTop;
    }

    if (x + w > clipRight)
    {
      w = clipRight - x;

      if (w <= 0)
      {
        return;
      }
    }

    if (y + h > clipBottom)
    {
      h = clipBottom - y;

      if (h <= 0)
      {
        return;
      }
    }

    int offset = y * width + x;

    if (BmpImage.blendEnabled)
    {
      for (int row = 0; row < h; row++)
      {
        int i = offset + row * width;
        for (int col = 0; col < w; col++)
        {
          pixels[i] = BmpImage.blend(this.color, pixels[i]);
          i++;
        }
      }
    }
    else
    {
      for (int row = 0; row < h; row++)
      {
        int i = offset + row * width;
        for (int col = 0; col < w; col++)
        {
          pixels[(i++)] = this.color;
        }
      }
    }

    // Index stamping runs only when a fill index is set, and it marks the surface dirty so render
    // resets it later.
    if ((indexBuffer != null) && (fillIndex != -1))
    {
      dirty = true;

      for (int row = 0; row < h; row++)
      {
        int i = offset + row * width;
        for (int col = 0; col < w; col++)
        {
          indexBuffer[i] = fillIndex;
          i++;
        }
      }
    }
  }

  public final void drawRect(int x, int y, int w, int h)
  {
    // Four one-pixel-wide fills. The side edges are inset by a row at each end, so no corner is
    // filled twice, which matters when blending is on.
    fillRect(x, y + 1, 1, h - 2);
    fillRect(x, y, w, 1);
    fillRect(x + w - 1, y + 1, 1, h - 2);
    fillRect(x, y + h - 1, w, 1);
  }

  public final void drawSurface(PixelSurface src, int x, int y)
  {
    int used = src.width;
    int usedH = src.height;
    int srcX = 0;

    int srcY = 0;
    int clipW = used;
    int clipH = usedH;

    PixelSurface source = src;
    PixelSurface target = this;

    // Clips first against this surface's clip rectangle and then against the source bounds; the
    // copy is a plain overwrite, with no blending, alpha test or index stamping.
    if (x < target.clipLeft)
    {
      clipW -= target.clipLeft - x;
      srcX += target.clipLeft - x;
      x = target.clipLeft;
    }

    if (y < target.clipTop)
    {
      clipH -= target.clipTop - y;
      srcY += target.clipTop - y;
      y = target.clipTop;
    }

    if (x + clipW > target.clipRight)
    {
      clipW = target.clipRight - x;
    }

    if (y + clipH > target.clipBottom)
    {
      clipH = target.clipBottom - y;
    }

    if (srcX < 0)
    {
      clipW += srcX;
      x -= srcX;
      srcX = 0;
    }

    if (srcY < 0)
    {
      clipH += srcY;
      y -= srcY;
      srcY = 0;
    }

    if (srcX + clipW > source.width)
    {
      clipW = source.width - srcX;
    }

    if (srcY + clipH > source.height)
    {
      clipH = source.height - srcY;
    }

    if ((clipW <= 0) || (clipH <= 0))
    {
      return;
    }

    int[] srcPix = source.pixels;
    int dfW = target.width;
    int sfW = source.width;
    for (int row = 0; row < clipH; row++)
    {
      int si = srcX + (srcY + row) * sfW;
      int di = x + (y + row) * dfW;
      for (int col = 0; col < clipW; col++)
      {
        target.pixels[(di++)] = srcPix[(si++)];
      }
    }
  }

  // v < 0 turns the effect off; tintAddress >= 0 is the script address of a tint table
  public final void setEffect(int v)
  {
    if (v < 0)
    {
      indexBuffer = null;
      dirty = false;
      return;
    }

    // fillIndexBuffer sets tintOffset to -1, so a tint stays active only when a table address is
    // set.
    fillIndexBuffer(v);

    if (tintAddress >= 0)
    {
      // Replaces the shared tint table with up to 768 bytes (256 indices by three channels),
      // stopping early at the end of the script.
      Assets.tintTable = new int[768];
      for (int i = 0; i < 768 && tintAddress + i < ScriptEngine.script.length; i++)
      {
        Assets.tintTable[i] = ScriptEngine.script[tintAddress + i] & 0xFF;
      }
      tintOffset = 0;
    }
  }

  public final void fillIndexBuffer(int v)
  {
    // A buffer of the wrong size is replaced, so it always matches width * height.
    if ((indexBuffer != null) && (indexBuffer.length != width * height))
    {
      indexBuffer = null;
    }

    if (indexBuffer == null)
    {
      indexBuffer = new byte[width * height];
    }

    fillValue = v;

    int size = width * height;
    for (int i = size - 1; i >= 0; i--)
    {
      indexBuffer[i] = ((byte)fillValue);
    }

    tintOffset = -1;
  }
}
