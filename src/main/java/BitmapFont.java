/**
 * Builds a table of advance widths for 224 glyph slots from a sprite sheet, then draws strings and
 * measures them with it. Each slot has a main frame and a second frame 224 frames later, and
 * drawing blits both. Character codes reach slots through glyphIndex, which masks to a byte and
 * subtracts 32. drawChars, charWidth and getLineHeight read frames from ScriptEngine.frameTable
 * instead of the sheet given to the constructor. Measured widths match the drawn glyphs only when
 * the two hold the same frames.
 */
final class BitmapFont
{
    int[] advances;

    private int baseOffset;
    public int heightOverride = -1;

    BitmapFont(SpriteSheet sheet, int baseFrame)
    {
        this.baseOffset = baseFrame;
        // One entry per slot; slot 0 is skipped by the loop and filled afterwards.
        advances = new int[224];

        // each glyph has two frames: one at its index and one 224 frames further
        for (int ch = 1; ch < advances.length; ch++)
        {
            int glyphLeft = sheet.getOffsetX(ch + baseFrame);
            int overLeft = sheet.getOffsetX(ch + baseFrame + 224);
            int glyphRight = glyphLeft + sheet.getFrameWidth(ch + baseFrame);
            int overRight = overLeft + sheet.getFrameWidth(ch + baseFrame + 224);

            // A second frame of nonzero width widens the advance to cover both frames, e.g. main
            // frame spanning 2..8 and second frame 1..6 gives 8 - 1 = 7 plus padding.
            if (overLeft != overRight)
            {
                int left = glyphLeft < overLeft ? glyphLeft : overLeft;
                int right = glyphRight > overRight ? glyphRight : overRight;
                advances[ch] = (right - left + GameCore.glyphPadding);
            }
            else
            {
                advances[ch] = (glyphRight - glyphLeft + GameCore.glyphPadding);
            }
        }

        // Slot 0 (space and every code below 32) and slot 128 get two thirds of slot 33's advance
        // plus padding; slot 33 is character code 65, so an advance of 12 there gives 24 / 3 = 8
        // plus padding.
        advances[128] = (advances[0] = ((advances[33] << 1) / 3 + GameCore.glyphPadding));
    }


    static int glyphIndex(int ch)
    {
        // Codes 32..255 map to slots 0..223, e.g. 65 gives 33; masking first means 0x141 also
        // gives 33.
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
        int letterSpacing = GameCore.charSpacing + GameCore.extraCharSpacing;
        int glyph = chars[offset] & 0xFF;
        int xOffset;
        // The first character's leftmost frame offset (slot 33's when it is slot 0) shifts every
        // glyph of the string, so the string's left edge lands at x.
        if ((glyph = glyphIndex(glyph)) == 0)
        {
            xOffset = ScriptEngine.frameTable.getOffsetX(baseOffset + glyphIndex(65));
        }
        else
        {
            int glyphX = ScriptEngine.frameTable.getOffsetX(baseOffset + glyph);
            int overX = ScriptEngine.frameTable.getOffsetX(baseOffset + glyph + 224);
            xOffset = glyphX < overX ? glyphX : overX;
        }

        int initialOffset = -xOffset;

        int endOffset = count + offset;
        for (int i = offset; i < endOffset; i++)
        {
            // A zero character ends the string early even when count has not been reached.
            if (chars[i] == 0) break;
            // Slot 124 (code 156) is neither drawn nor advanced past.
            if ((glyph = glyphIndex(chars[i])) == 124)
            {
                continue;
            }

            int frame = glyph + baseOffset;

            // Zero-width frames draw nothing but still move the pen.
            if (ScriptEngine.frameTable.getFrameWidth(frame) != 0)
            {
                ScriptEngine.frameTable.draw(pixelSurface, frame, x + initialOffset, y, false);
                ScriptEngine.frameTable.draw(pixelSurface, frame + 224, x + initialOffset, y, false);
            }

            // In monoWidth mode every character steps by slot 16's advance (code 48). The value
            // returned is the pen position after the last character.
            x += (monoWidth ? advances[16] : advances[glyph]) + letterSpacing;
        }
        return x;
    }


    final int charWidth(int ch)
    {
        // Equals the per-character step that drawChars uses in proportional mode.
        return advances[glyphIndex(ch)] + GameCore.charSpacing + GameCore.extraCharSpacing;
    }


    final int getLineHeight()
    {
        if (heightOverride != -1)
        {
            return heightOverride;
        }

        // Ten eighths of slot 33's main frame height, e.g. 16 pixels gives 160 >> 3 = 20.
        return ScriptEngine.frameTable.getFrameHeight(baseOffset + 65 - 32) * 10 >> 3;
    }
}
