/*
 * Holds a picture in one of two forms. Files starting with the bytes "BM" become 8-bit palette
 * indices plus a palette. Anything else the platform can decode becomes plain ARGB pixels stored
 * in the palette array, with no indices. drawTo clips the picture to a PixelSurface's clip
 * rectangle and copies it into the surface's pixels. It picks a loop by whether indices exist,
 * whether BmpImage.blendEnabled is set and whether the palette holds the colour key 0xFF00FF. When
 * the surface has an index buffer and a fill index other than -1, written pixels also stamp that
 * index and mark the surface dirty.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class IndexedImage
{
    int width;
    int height;
    /**
     * Null for non-BMP pictures, which sends drawTo down the ARGB path.
     */
    private byte[] indices;
    /**
     * With indices present this maps an index to an RGB value; without them it holds width *
     * height ARGB pixels, row by row.
     */
    int[] palette;
    private boolean hasColorKey;

    public static IndexedImage load(String fileName)
    {
        try
        {
            // Only the first two bytes are read to sniff the format; the chosen loader then opens
            // the resource again.
            InputStream stream = GameCore.getResourceStream(fileName);
            int magic = stream.read();
            int magicNext = stream.read();
            stream.close();

            // When decoding fails this empty image, with zero size and a null palette, is
            // returned; an exception returns null instead.
            IndexedImage im = new IndexedImage();
            // files starting with "BM" are decoded as indexed bitmaps
            if ((magic != 66) || (magicNext != 77)) {
                Image image = GameCore.loadImage(fileName, null);
                if (image == null)
                {
                    return im;
                }
                im = fromImage(image);
                return im;
            }
            BmpImage img = BmpImage.load(fileName);

            if (img == null) return im;

            im.width = img.width;
            im.height = img.height;
            im.indices = img.indices;
            im.palette = img.palette;

            // magenta (0xFF00FF) marks transparent pixels
            for (int i = 0; i < im.palette.length; i++)
            {
                if (im.palette[i] == 16711935)
                {
                    im.hasColorKey = true;
                    break;
                }
            }

            return im;
        } catch (Exception e) {}
        return null;
    }


    public static IndexedImage fromImage(Image image)
    {
        if (image == null) return null;

        IndexedImage img = new IndexedImage();
        img.width = image.getWidth();
        img.height = image.getHeight();
        // getRGB fills the array row by row with a scan length equal to the width.
        img.palette = new int[img.width * img.height];
        image.getRGB(img.palette, 0, img.width, 0, 0, img.width, img.height);
        return img;
    }


    public static IndexedImage create(int width, int height)
    {
        IndexedImage img = new IndexedImage();
        img.width = width;
        img.height = height;
        img.palette = new int[width * height];

        for (int i = 0; i < img.palette.length; i++)
        {
            // -1 is 0xFFFFFFFF, opaque white, so every pixel of a new image passes drawTo's
            // opacity test.
            img.palette[i] = -1;
        }

        return img;
    }


    final void drawTo(PixelSurface dest, int x, int y)
    {
        int offsetX = 0;
        int offsetY = 0;

        // Clipping example: x = -3 with clipLeft 0 gives offsetX 3 and x 0; then with width 10 and
        // clipRight 100, actualWidth becomes 10 - 3 = 7.
        if (x < dest.clipLeft)
        {
            offsetX = dest.clipLeft - x;
            x = dest.clipLeft;
        }

        int actualWidth;
        if ((actualWidth = dest.clipRight - x) + offsetX > width)
        {
            actualWidth = width - offsetX;
        }

        if (actualWidth <= 0) return;

        if (y < dest.clipTop)
        {
            offsetY = dest.clipTop - y;
            y = dest.clipTop;
        }

        int actualHeight;
        if ((actualHeight = dest.clipBottom - y) + offsetY > height)
        {
            actualHeight = height - offsetY;
        }

        if (actualHeight <= 0) return;

        int[] dstPixels = dest.pixels;
        byte[] dstIndices = dest.indexBuffer;
        byte fill = dstIndices != null ? dest.fillIndex : -1;

        // The surface is marked dirty before any pixel is written, even when every pixel is keyed
        // out.
        if (fill != -1) dest.dirty = true;

        if (indices != null)
        {
            int row;
            if (BmpImage.blendEnabled)
            {
                if (!hasColorKey)
                {
                    for (row = 0; row < actualHeight; row++)
                    {
                        int si = (row + offsetY) * width + offsetX;
                        int di = (y + row) * dest.width + x;

                        for (int col = 0; col < actualWidth; col++)
                        {
                            // blend takes the source colour first and the destination second.
                            dstPixels[di] = BmpImage.blend(palette[(indices[(si++)] & 0xFF)],
                                    dstPixels[di]);
                            if (fill != -1) dstIndices[di] = fill;
                            di++;
                        }
                    }
                }
                else
                {
                    for (row = 0; row < actualHeight; row++)
                    {
                        int si = (row + offsetY) * width + offsetX;
                        int di = (y + row) * dest.width + x;

                        for (int col = 0; col < actualWidth; col++)
                        {
                            int pixel = palette[(indices[(si++)] & 0xFF)];
                            // The palette entry is compared whole against 0xFF00FF, so it must
                            // carry no alpha bits to be skipped.
                            if (pixel != 16711935)
                            {
                                dstPixels[di] = BmpImage.blend(pixel, dstPixels[di]);
                                if (fill != -1) dstIndices[di] = fill;
                            }
                            di++;
                        }
                    }
                }
            }
            else if (!hasColorKey)
            {
                for (row = 0; row < actualHeight; row++)
                {
                    int si = (row + offsetY) * width + offsetX;
                    int di = (y + row) * dest.width + x;

                    for (int col = 0; col < actualWidth; col++)
                    {
                        dstPixels[di] = palette[(indices[(si++)] & 0xFF)];
                        if (fill != -1) dstIndices[di] = fill;
                        di++;
                    }
                }
            }
            else
            {
                for (row = 0; row < actualHeight; row++)
                {
                    int si = (row + offsetY) * width + offsetX;
                    int di = (y + row) * dest.width + x;

                    for (int col = 0; col < actualWidth; col++)
                    {
                        int pixel = palette[(indices[(si++)] & 0xFF)];
                        if (pixel != 16711935)
                        {
                            dstPixels[di] = pixel;
                            if (fill != -1) dstIndices[di] = fill;
                        }
                        di++;
                    }
                }
            }
        }
        else
        {
            // only fully opaque pixels are copied
            for (int row = 0; row < actualHeight; row++)
            {
                int si = (row + offsetY) * width + offsetX;
                int di = (y + row) * dest.width + x;

                for (int col = 0; col < actualWidth; col++)
                {
                    int pixel = palette[(si++)];
                    // -16777216 is 0xFF000000: pixels with any transparency are dropped, never
                    // blended, and blendEnabled is ignored on this path.
                    if ((pixel & 0xFF000000) == -16777216)
                    {
                        dstPixels[di] = pixel;
                        if (fill != -1) dstIndices[di] = fill;
                    }
                    di++;
                }
            }
        }
    }
}
