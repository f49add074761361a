final class BitmapFont
{
    int[] advances;

    private int baseOffset;
    public int heightOverride = -1;

    BitmapFont(SpriteSheet sheet, int baseFrame)
    {
        this.baseOffset = baseFrame;
        advances = new int[224];

        // each glyph has two frames: one at its index and one 224 frames further
        for (int ch = 1; ch < advances.length; ch++)
        {
            int glyphLeft = sheet.getOffsetX(ch + baseFrame);
            int glyphRight = sheet.getOffsetX(ch + baseFrame + 224);
            int itemRight = glyphLeft + sheet.getFrameWidth(ch + baseFrame);
            int blockRight = glyphRight + sheet.getFrameWidth(ch + baseFrame + 224);

            if (glyphRight != blockRight)
            {
                int left = glyphLeft < glyphRight ? glyphLeft : glyphRight;
                int right = itemRight > blockRight ? itemRight : blockRight;
                advances[ch] = (right - left + Engine.glyphPadding);
            }
            else
            {
                advances[ch] = (itemRight - glyphLeft + Engine.glyphPadding);
            }
        }

        advances[128] = (advances[0] = ((advances[33] << 1) / 3 + Engine.glyphPadding));
    }


    static int glyphIndex(int ch)
    {
        int result = (ch &= 0xFF) - 32;
        if (ch < 32)
        {
            result = 0;
        }
        return result;
    }


    final int drawChars(PixelSurface pixelSurface, char[] chars, int offset, int count, int x,
                        int y, boolean monoWidth)
    {
        int letterSpacing = Engine.charSpacing + Engine.extraCharSpacing;
        int glyph = chars[offset] & 0xFF;
        int xOffset;
        if ((glyph = glyphIndex(glyph)) == 0)
        {
            xOffset = Assets.fontSheet.getOffsetX(baseOffset + glyphIndex(65));
        }
        else
        {
            int itemX = Assets.fontSheet.getOffsetX(baseOffset + glyph);
            int listX = Assets.fontSheet.getOffsetX(baseOffset + glyph + 224);
            xOffset = itemX < listX ? itemX : listX;
        }

        int initialOffset = -xOffset;

        int endOffset = count + offset;
        for (int i = offset; i < endOffset; i++)
        {
            if (chars[i] == 0) break;
            if ((glyph = glyphIndex(chars[i])) == 124)
            {
                continue;
            }

            int flipFlag = 0;

            int frame = glyph + baseOffset;

            if (Assets.fontSheet.getFrameWidth(frame) != 0)
            {
                Assets.fontSheet.drawFrame(pixelSurface, frame, x + initialOffset, y, false);
                Assets.fontSheet.drawFrame(pixelSurface, frame + 224, x + initialOffset, y, false);
            }

            x += (monoWidth ? advances[16] : advances[glyph]) + letterSpacing;
        }
        return x;
    }


    final int charWidth(int ch)
    {
        return advances[glyphIndex(ch)] + Engine.charSpacing + Engine.extraCharSpacing;
    }


    final int getLineHeight()
    {
        if (heightOverride != -1)
        {
            return heightOverride;
        }

        return Assets.fontSheet.getFrameHeight(baseOffset + 65 - 32) * 10 >> 3;
    }
}
