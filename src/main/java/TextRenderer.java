/**
 * Measures and draws text in GameCanvas.font through a SpriteRenderer, with optional centred or
 * right alignment and greedy word wrapping.
 */
public final class TextRenderer
{
    public final void drawString(SpriteRenderer renderer, int x, int y, String text)
    {
        renderer.drawString(text, x, y);
    }

    public final void drawChars(SpriteRenderer renderer, int x, int y, char[] chars, int offset, int length)
    {
        renderer.drawString(new String(chars, offset, length), x, y);
    }

    public final void drawStringAligned(SpriteRenderer renderer, int x, int y, String text, byte align)
    {
        this.drawCharsAligned(renderer, x, y, text.toCharArray(), 0, text.length(), align);
    }

    public final void drawCharsAligned(SpriteRenderer renderer, int x, int y,
                                       char[] chars, int offset, int length, byte align)
    {
        // Align 1 centres the text on x, align 2 ends it at x, and any other value draws from x.
        // For example, a 40-pixel string at x 64 starts at 44 when centred and at 24 when
        // right-aligned.
        switch (align)
        {
            case 1:
                x -= this.textWidthRange(chars, offset, offset + length) / 2;
                break;
            case 2:
                x -= this.textWidthRange(chars, offset, offset + length);
            default:
                break;
        }

        this.drawChars(renderer, x, y, chars, offset, length);
    }

    public final int charWidth(char c)
    {
        return GameCanvas.font.charWidth(c);
    }

    public final int textWidth(char[] chars)
    {
        return this.textWidthRange(chars, 0, chars.length);
    }

    public final int textWidthRange(char[] chars, int start, int end)
    {
        int width = 0;

        for (int index = start; index < end; index++)
        {
            int charW;

            // A character width of -1 is skipped rather than subtracted.
            if ((charW = this.charWidth(chars[index])) != -1)
            {
                width += charW;
            }
        }

        return width;
    }

    public final int stringWidth(String text)
    {
        return this.textWidth(text.toCharArray());
    }

    public final int lineHeight()
    {
        return GameCanvas.font.getHeight();
    }

    /**
     * Returns the lines as strings, where each break index ends one line and starts the next.
     * Newlines in chars are overwritten with spaces in the caller's own array, and each line keeps
     * the space it breaks after.
     */
    public final String[] wrapText(char[] chars, int maxWidth)
    {
        int[] breaks = new int[chars.length];
        int breakCount = 0;
        int lineStart = 0;

        while (lineStart < chars.length)
        {
            int lineWidth = 0;
            int lastSpace = 0;
            int pos = lineStart;

            while (pos < chars.length)
            {
                if (chars[pos] == '\n')
                {
                    chars[pos] = ' ';
                    breaks[breakCount++] = pos + 1;
                    lineStart = pos + 1;
                    break;
                }

                if ((lineWidth += this.charWidth(chars[pos])) <= maxWidth)
                {
                    if (chars[pos] == ' ')
                    {
                        lastSpace = pos;
                    }

                    pos++;
                    continue;
                }

                // Breaks after the last space seen past the line start. For example, "ab cd" with
                // 5-pixel characters and maxWidth 15 gives "ab " and "cd".
                if (lastSpace > lineStart)
                {
                    breaks[breakCount++] = lastSpace + 1;
                    lineStart = lastSpace + 1;
                }
                else
                {
                    // A character wider than maxWidth at the start of a line gets a line of its own.
                    if (pos == lineStart)
                    {
                        pos++;
                    }

                    breaks[breakCount++] = pos;
                    lineStart = pos;
                }

                break;
            }

            // Reaching the end without overflowing leaves the remainder for the final break added
            // below.
            if (pos == chars.length)
            {
                break;
            }
        }

        // A trailing newline has already ended the text, so no empty last line is added. Empty
        // input yields an empty array.
        if (lineStart != chars.length)
        {
            breaks[breakCount++] = chars.length;
        }

        String[] lines = new String[breakCount];
        int copyStart = 0;

        for (int line = 0; line < breakCount; line++)
        {
            int end = breaks[line];
            lines[line] = new String(chars, copyStart, end - copyStart);
            copyStart = end;
        }

        return lines;
    }
}
