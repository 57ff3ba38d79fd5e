package app.device.UI;

import app.device.Settings;
import app.device.Utils;
import math.Trig;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap fonts drawn from sprite-sheet PNGs, plus a word-wrapping, scrollable
 * text box drawn with system fonts.
 *
 *   - Fonts 0-4 hold digits, a-z, A-Z and space
 *   - Fonts 5 and up hold digits and a few symbols; on larger screens they are
 *     replaced by bigger variants
 *   - Text can be drawn horizontally, vertically or slanted
 *   - Text box markup: \u0002=alternate font, \u0004=main font, \u0005=red,
 *     \u0006=black, \u0007=blue, \u0003=phone icon, \b=centered line with rules
 *     on both sides, \f=rule after the text, \u0010 at a line start=page break
 *
 * Sprite fonts are cached per requested index.
 */
public final class BitmapFont
{
    // Pairs of (horizontal sheet, vertical sheet) base names. null second name = no vertical sheet
    private static final String[] imageNames = {
        "f_nh", "f_nv",
        "f_nh_w", null,
        "f_nh_wb", "f_nv_wb",
        "f_sh", "f_sv",
        "f_sh_w", null,
        "f_lh", null,
        "f_lh_w", null,
        "f_lh_r", null,
        "f_lh2", null,
        "f_lh2_w", null,
        "f_lh2_r", null,
        "f_lh3", null,
        "f_lh3_w", null,
        "f_lh3_r", null
    };

    // Glyph widths of fonts 3 and 4 (digits, a-z, A-Z, space)
    private static final int[] widths5 = new int[]{
        5, 3, 5, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 4, 3, 5, 5,
        2, 2, 4, 2, 6, 5, 5, 5, 5,
        3, 4, 3, 5, 4, 6, 4, 4, 4,
        6, 6, 6, 6, 5, 5, 6, 6, 2,
        4, 6, 5, 7, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 8, 6, 6, 5, 2
    };

    // Glyph widths of fonts 0 and 1 (digits, a-z, A-Z, space)
    private static final int[] widths6 = new int[]{
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 5, 6, 6, 4, 6, 6, 2, 3, 6, 2, 8,
        6, 6, 6, 6, 5, 5, 5, 6, 6, 8, 6, 6, 5,
        6, 6, 6, 6, 5, 5, 6, 6, 2, 5, 6, 5, 8,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 6,
        3
    };

    // Glyph widths of font 2 (digits, a-z, A-Z, space)
    private static final int[] widths7 = new int[]{
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
        7, 7, 6, 7, 7, 6, 7, 7, 3, 4, 7, 3, 9,
        7, 7, 7, 7, 6, 6, 6, 7, 7, 9, 7, 7, 6,
        7, 7, 7, 7, 6, 6, 7, 7, 3, 6, 7, 6, 9,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 9, 7, 7, 7,
        3
    };

    // Glyph widths of fonts 5-7 (digits, k, m, '.', ':', '+', 'H', ')', '(', space)
    private static final int[] widths15 = new int[]{
        15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
        20, 7, 6, 14, 15, 6, 6, 6
    };

    // Glyph widths of fonts 8-10
    private static final int[] widths20 = new int[]{
        20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
        28, 8, 7, 18, 20, 7, 7, 8
    };

    // Glyph widths of fonts 11-13
    private static final int[] widths24 = new int[]{
        24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24,
        32, 11, 10, 22, 24, 10, 10, 10
    };

    private static Image phoneImage;

    private static BitmapFont[] cache = new BitmapFont[11];
    int index;

    int glyphWidths[];
    Image image;
    Image altImage;
    protected boolean wrap;
    int ascent;
    int descent;
    int gap;
    int letterSpacing;
    int cellHeight;
    protected Font font, altFont;
    protected int lineCount, overflow, topLine, originX, originY, linesPerPage, maxHeight, columnWidth;
    protected int[] lineStarts;
    protected char[] chars, charFlags;

    // Constructors
    /**
     * Word-wrapping text box. Parses the input text for special
     * control characters (\u0002=alternate font, \u0003=phone icon, \u0004=main font,
     * \u0005=red, \u0006=black, \u0007=blue), computes per-character style flags, then
     * calls wrapText() to determine line breaks, and stores the result in lineStarts[]
     * for later rendering by paint().
     */
    public BitmapFont(Font font, Font altFont, int originX, int originY, int columnWidth, int maxHeight,
        String text, boolean wrap)
    {
        this.font = font;
        this.altFont = altFont;
        this.originX = originX;
        this.originY = originY;
        this.columnWidth = columnWidth;
        this.maxHeight = maxHeight;
        this.wrap = wrap;
        int numChars = text.length();
        chars = text.toCharArray();

        // Parse special flag characters in text (\u0002=alternate font, \u0003=phone, etc.) into per-char flags
        charFlags = new char[numChars];
        int styleMask = 0, boldFlag = 0;
        for (int l = 0; l < numChars; l++)
        {
            switch (chars[l])
            {
            case 3: // Phone icon
                charFlags[l] = (char)(charFlags[l] | 0x10);
                break;
            case 2: // Alternate font start
                boldFlag = 2;
                break;
            case 4: // Main font
                boldFlag = 0;
                break;
            case 5: // Red text start
                styleMask = 4;
                break;
            case 6: // Black text start
                styleMask = 0;
                break;
            case 7: // Blue text start
                styleMask = 8;
                break;
            default:
                if (chars[l] >= 32) // Printable char
                    charFlags[l] = 1;
                break;
            }
            charFlags[l] = (char)(charFlags[l] | (boldFlag | styleMask));
        }

        // Determine number of lines needed via wrapText (no drawing, just layout)
        int estimatedSize = text.length() > 1000 ? 200 : 100;
        lineStarts = new int[estimatedSize];
        lineCount = wrapText(text, null, font, originX, originY, columnWidth, 0, 0, lineStarts, 0, wrap);

        // Number of lines that do not fit on one page
        linesPerPage = maxHeight / font.getHeight();
        overflow = lineCount - linesPerPage;
        if (overflow < 0)
            overflow = 0;
    }

    private BitmapFont(int fontIdx)
    {
        if (fontIdx >= 5)
        {
            if (Settings.screenWidth > 176)
            {
                fontIdx += 6;
            }
            else if (Settings.screenWidth > 128)
            {
                fontIdx += 3;
            }
        }
        index = fontIdx;
        image = Utils.loadResource(imageNames[2 * index] + ".png");
        if (imageNames[2 * index + 1] != null)
        {
            altImage = Utils.loadResource(imageNames[2 * index + 1] + ".png");
        }
        switch (index)
        {
        case 0:
        case 1:
            ascent = 2;
            descent = 3;
            gap = 1;
            cellHeight = 12;
            letterSpacing = 0;
            glyphWidths = widths6;
            break;

        case 2:
            ascent = 2;
            descent = 3;
            gap = 0;
            cellHeight = 14;
            letterSpacing = 0;
            glyphWidths = widths7;
            break;

        case 3:
        case 4:
            ascent = 2;
            descent = 2;
            gap = 1;
            cellHeight = 8;
            letterSpacing = 0;
            glyphWidths = widths5;
            break;

        case 5:
        case 6:
        case 7:
            ascent = 2;
            descent = 3;
            gap = 1;
            letterSpacing = 2;
            cellHeight = 21;
            glyphWidths = widths15;
            break;

        case 8:
        case 9:
        case 10:
            ascent = 3;
            descent = 5;
            gap = 2;
            letterSpacing = 3;
            cellHeight = 32;
            glyphWidths = widths20;
            break;

        case 11:
        case 12:
        case 13:
            ascent = 3;
            descent = 5;
            gap = 2;
            letterSpacing = 3;
            cellHeight = 32;
            glyphWidths = widths24;
            break;
        }
    }

    // Helper methods and utilities
    /**
     * Offline text measurement: runs wrapText with all flags off to produce
     * the number of lines the text would take at the given column width
     * using the given Font. Does not draw anything.
     */
    public static int countLines(String text, Font font, int columnWidth)
    {
        return wrapText(text, null, font, 0, 0, columnWidth, 0, 0, null, 0, false);
    }

    // Bit 0 of mode selects the vertical sheet, bit 1 shifts the glyph so that it is centered on the position
    private void drawGlyph(Graphics g, int glyphIndex, int screenX, int screenY, int mode)
    {
        int srcOffset = 0;
        for (int i = 0; i < glyphIndex; i++)
        {
            srcOffset += glyphWidths[i];
        }
        if ((mode & 2) != 0)
        {
            if ((mode & 1) != 0)
            {
                screenX -= ascent;
            }
            else
            {
                screenY -= cellHeight - ascent - 1;
            }
        }
        if ((mode & 1) != 0)
        {
            Utils.drawClipped(g, altImage, screenX, screenY, cellHeight, glyphWidths[glyphIndex], 0,
                srcOffset, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            Utils.drawClipped(g, image, screenX, screenY, glyphWidths[glyphIndex], cellHeight,
                srcOffset, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawChar(Graphics g, char ch, int screenX, int screenY, int mode)
    {
        int glyph = glyphIndex(ch);
        if (glyph >= 0)
        {
            drawGlyph(g, glyph, screenX, screenY, mode);
        }
    }

    // Drawing and rendering
    /**
     * Draws slanted text centered on the given point. The angle is in hundredths
     * of a degree and is normalized to 0..18000; angles from 4500 to 13500 are
     * drawn with vertical glyphs, all others with horizontal glyphs.
     */
    public final void drawAngled(Graphics g, int originX, int originY, int angle, String text)
    {
        while (angle > 18000)
        {
            angle -= 18000;
        }
        while (angle < 0)
        {
            angle += 18000;
        }
        if (angle >= 4500 && angle <= 13500)
        {
            drawSlantedColumn(g, originX, originY, angle, text);
        }
        else
        {
            drawSlantedRow(g, originX, originY, angle, text);
        }
    }

    /**
     * Draws text along a shallow slope: characters advance horizontally and are
     * shifted vertically in proportion to their position.
     */
    private void drawSlantedRow(Graphics g, int originX, int originY, int angle, String text)
    {
        char[] arr = text.toCharArray();
        int arcAngle = -angle;
        int charHeight = getUsableHeight();
        int totalWidth = textWidth(text) + gap * arr.length;
        int arcHeight = Trig.sin(arcAngle, Trig.cos(arcAngle, totalWidth, true), false);
        int cx = originX - totalWidth / 2;
        int cy = originY - arcHeight / 2;
        int prevX = 0;
        int glyphW = 0;
        for (int i = 0; i < arr.length; i++)
        {
            glyphW = charWidth(arr[i]) + gap;
            prevX += glyphW / 2;
            int arcY = arcHeight * prevX / totalWidth;
            int left = -glyphW / 2 + 1;
            int top = charHeight / 2;
            drawChar(g, arr[i], cx + left + prevX, cy + top + arcY, 2);
            prevX += glyphW - glyphW / 2;
        }
    }

    /**
     * Draws text along a steep slope: characters advance vertically (vertical glyphs)
     * and are shifted horizontally in proportion to their position.
     */
    private void drawSlantedColumn(Graphics g, int originX, int originY, int angle, String text)
    {
        char[] arr = text.toCharArray();
        int innerAngle = -angle;
        int charHeight = getUsableHeight();
        int totalW = textWidth(text) + gap * arr.length;
        int w = Trig.sin(innerAngle, totalW, true);
        int h = Trig.cos(innerAngle, w, false);
        int cx = originX - h / 2;
        int cy = originY - totalW / 2;
        int x = 0;
        int prevW = 0;
        for (int j = 0; j < arr.length; j++)
        {
            prevW = charWidth(arr[j]) + gap;
            x += prevW / 2;
            int arcY = h * x / totalW;
            int drawX = -(charHeight / 2);
            int leftOff = -(prevW / 2) + 1;
            drawChar(g, arr[j], cx + drawX + arcY, cy + leftOff + x, 3);
            x += prevW - prevW / 2;
        }
    }

    /**
     * Draws a string glyph by glyph, advancing along x, or along y when bit 0
     * of mode selects the vertical sheet. Characters without a glyph are skipped.
     */
    public final void drawString(Graphics g, String text, int screenX, int screenY, int mode)
    {
        for (int l = 0; l < text.length(); l++)
        {
            int glyph = glyphIndex(text.charAt(l));
            if (glyph >= 0)
            {
                drawGlyph(g, glyph, screenX, screenY, mode);
                if ((mode & 1) != 0)
                {
                    screenY += glyphWidths[glyph] + letterSpacing;
                }
                else
                {
                    screenX += glyphWidths[glyph] + letterSpacing;
                }
            }
        }
    }

    /**
     * Draws centered text with explicit per-character letter spacing.
     */
    public static void drawCenteredString(Font font, Graphics g, int spacing, String text,
        int centerX, int y)
    {
        int charDelta = spacing * text.length();
        int startX = centerX - (font.stringWidth(text) + charDelta) / 2;
        for (int i = 0; i < text.length(); i++)
        {
            g.drawChar(text.charAt(i), startX, y, Graphics.TOP | Graphics.LEFT);
            startX += font.charWidth(text.charAt(i)) + spacing;
        }
    }

    // Text layout and wrapping
    /**
     * Word-wrapping text rendering engine. Breaks lines at spaces, commas,
     * colons, dashes and newlines when the column width is exceeded.
     * If drawGraphics is non-null, actually draws the text; if null, it's a
     * measure-only pass (used by the BitmapFont constructor). Lines before
     * startLine are counted but not drawn. Returns the number of lines.
     *
     * When lineStarts is non-null, records each line's start character index
     * for later paginated rendering by paint().
     */
    public static int wrapText(String text, Graphics drawGraphics, Font font, int originX, int originY,
        int columnWidth, int maxHeight, int startLine, int[] lineStarts, int flags, boolean wrap)
    {
        int length = text.length();
        char[] chars = new char[length];
        text.getChars(0, length, chars, 0);
        int lineHeight = font.getHeight();
        int lastCellWidth = 0;
        int lineY = originY;
        int lineX = originX;
        int j = 0;
        int i = 0;
        while (i < length)
        {
            // Skip leading spaces
            while (i < length && chars[i] == 32)
            {
                i++;
            }
            int index = i;
            int remainingChars = length - index;
            if (remainingChars <= 0)
            {
                break;
            }

            // Reduce available width while the line lies inside the reserved top-left area
            int effectiveWidth = columnWidth;
            if (wrap && lineY < Settings.cornerHeight && lineX < Settings.cornerWidth)
            {
                effectiveWidth = columnWidth - (Settings.cornerWidth - lineX);
            }

            // Find how many chars fit in this line, stopping at a newline
            int charCount = 0;
            boolean hasNewline = false;
            for (; charCount < remainingChars &&
                (charCount <= 0 || font.charsWidth(chars, index, charCount + 1) <= effectiveWidth) &&
                !(hasNewline = (chars[index + charCount] == 10)); charCount++)
            {
            }

            // If no newline found and line is full, try to break at a word boundary
            if (!hasNewline && charCount < remainingChars)
            {
                // Scan backward from line capacity to find a break point (space/comma/dash/colon/newline)
                // The break point must lie in the last four fifths of the line
                int minIndex = charCount / 5;
                int breakIndex = charCount;
                for (; breakIndex >= minIndex; breakIndex--)
                {
                    char breakch = chars[index + breakIndex];
                    if (breakch == 32 || breakch == 44 || breakch == 58 || breakch == 45 || breakch == 10)
                    {
                        breakIndex++;
                        break;
                    }
                }
                if (breakIndex > minIndex && breakIndex > 0)
                {
                    charCount = breakIndex;
                }
                if (charCount == 0)
                {
                    break;
                }
            }

            // Draw or measure the line
            if (j >= startLine)
            {
                // Past the max visible height: append the truncated rest to the previous line
                if (maxHeight > 0 && lineY - originY + lineHeight - 1 > maxHeight)
                {
                    if (drawGraphics != null && lineY > originY)
                    {
                        String truncated = truncate(new String(chars, index, charCount), font,
                            columnWidth - lastCellWidth, false);
                        drawGraphics.drawString(truncated, originX + lastCellWidth, lineY - lineHeight, flags);
                    }
                    break;
                }
                if (drawGraphics != null)
                {
                    drawGraphics.drawChars(chars, index, charCount, originX, lineY, flags);
                }
                if (maxHeight > 0)
                {
                    lastCellWidth = font.charsWidth(chars, index, charCount);
                }
                lineY += lineHeight;
                lineX = originX;
            }

            // Record this line's start offset for paginated drawing
            if (lineStarts != null && j < lineStarts.length)
            {
                lineStarts[j] = index;
            }

            i = index + charCount;
            if (hasNewline)
            {
                i++;
            }
            j++;

            // Bail out if line index buffer full
            if (lineStarts != null && j + 1 >= lineStarts.length)
            {
                break;
            }
        }
        if (lineStarts != null)
        {
            lineStarts[j] = i;
        }
        return j;
    }

    public final int getUsableHeight()
    {
        return cellHeight - descent - ascent;
    }

    private int glyphIndex(char ch)
    {
        if (index >= 5) // Numeric font: digits and a few symbols
        {
            if (ch >= '0' && ch <= '9')
            {
                return ch - 48;
            }
            switch (ch)
            {
            case 107: // lowercase 'k'
                return 10;
            case 109: // lowercase 'm'
                return 11;
            case 46: // '.'
                return 12;
            case 58: // ':'
                return 13;
            case 43: // '+'
                return 14;
            case 72: // 'H'
                return 15;
            case 40: // '('
                return 17;
            case 41: // ')'
                return 16;
            case 32: // space
                return 18;
            }
            return -1;
        }
        if (ch >= '0' && ch <= '9')
        {
            return ch - 48;
        }
        else if (ch >= 'a' && ch <= 'z')
        {
            return ch - 97 + 10;
        }
        else if (ch >= 'A' && ch <= 'Z')
        {
            return ch - 65 + 36;
        }
        else if (ch == 32)
        {
            return 62;
        }
        return -1;
    }

    public final int getAscent()
    {
        return ascent;
    }

    public static BitmapFont getInstance(int fontIdx)
    {
        if (cache[fontIdx] == null)
        {
            cache[fontIdx] = new BitmapFont(fontIdx);
        }
        return cache[fontIdx];
    }

    public final int getCellHeight()
    {
        return cellHeight;
    }

    public static Font getLargeBoldFont()
    {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    public static Font getLargePlainFont()
    {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    public static Font getMediumBoldFont()
    {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static Font getMediumPlainFont()
    {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static Image getPhoneImage()
    {
        if (phoneImage == null)
        {
            phoneImage = Utils.loadResource("phone.png");
        }
        return phoneImage;
    }

    public static Font getSmallBoldFont()
    {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public static Font getSmallPlainFont()
    {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /** Small plain font for the hint line under the selected menu row. */
    public static Font getHintFont()
    {
        return getSmallPlainFont();
    }

    public final int textWidth(String str)
    {
        int total = 0;
        for (int j = 0; j < str.length(); j++)
        {
            total += charWidth(str.charAt(j));
        }
        return total;
    }

    private int charWidth(char ch)
    {
        int idx = glyphIndex(ch);
        if (idx < 0)
        {
            return 0;
        }
        return glyphWidths[idx] + letterSpacing;
    }

    public final boolean hasOverflow()
    {
        if (overflow == 0)
        {
            return false;
        }
        return true;
    }

    // Text truncation and layout
    /**
     * Truncate a string to fit in the given column width. With trimToWord the cut
     * is moved back to the last space; otherwise "..." is appended if it fits.
     */
    public static String truncate(String text, Font font, int columnWidth, boolean trimToWord)
    {
        char[] chars = text.toCharArray();
        for (int j = 0; j <= chars.length; j++)
        {
            if (font.charsWidth(chars, 0, j) > columnWidth)
            {
                int boundary = j - 1;
                if (trimToWord)
                {
                    for (int k = boundary; k >= 0; k--)
                    {
                        if (chars[k] == 32)
                        {
                            if (k < boundary)
                            {
                                boundary = k + 1;
                            }
                            break;
                        }
                    }
                    return new String(chars, 0, boundary);
                }
                else
                {
                    // Mid-word truncation: append "..." and truncate at character level
                    int suffixWidth = font.stringWidth("...");
                    int cutoff;
                    for (cutoff = 0; cutoff <= chars.length; cutoff++)
                    {
                        if (font.charsWidth(chars, 0, cutoff) > columnWidth - suffixWidth)
                        {
                            cutoff--;
                            break;
                        }
                    }
                    if (cutoff < 1)
                    {
                        return new String(chars, 0, boundary);
                    }
                    return new String(chars, 0, cutoff) + "...";
                }
            }
        }
        return text;
    }

    /**
     * Renders the currently visible page of text (starting at topLine) to the
     * screen, honoring maxHeight clipping for scrollable text boxes, and handling
     * style flag switches per-character.
     *
     * @return the y offset of the line below the last drawn line
     */
    public final int paint(Graphics g)
    {
        int currentColor = 0, currentStyle = 0;
        int lineHeight = font.getHeight();
        int curX = originX, curY = originY;
        int maxY = maxHeight;
        Font currentFont = font;
        int rowHeight = lineHeight;
        int i = topLine; // Start at the first visible line
        while (i < lineCount && (maxY <= 0 || curY - originY + lineHeight - 1 <= maxY))
        {
            if (wrap && curY < Settings.cornerHeight && curX < Settings.cornerWidth)
            {
                curX = Settings.cornerWidth;
            }
            int colStart = lineStarts[i];
            int colEnd = lineStarts[i + 1];
            int wrapLen = colEnd - colStart;
            int ruleAfter = 0, centerNext = 0;
            int segmentStart = colStart;
            int pos;
            for (pos = colStart; pos < colStart + wrapLen; pos++)
            {
                if ((charFlags[pos] & 1) == 0)
                {
                    g.setFont(currentFont);
                    int segmentWidth = currentFont.charsWidth(chars, segmentStart, pos - segmentStart);
                    int drawX;
                    if (centerNext != 0)
                    {
                        // Centered text with rules on both sides
                        centerNext = 0;
                        drawX = curX + (columnWidth - segmentWidth) / 2;
                        g.drawLine(originX + 4, curY + lineHeight / 2, drawX - 4, curY + lineHeight / 2);
                        g.drawLine(drawX + segmentWidth + 4, curY + lineHeight / 2, originX + columnWidth - 4, curY + lineHeight / 2);
                        segmentWidth = columnWidth;
                    }
                    else
                    {
                        drawX = curX;
                    }
                    g.drawChars(chars, segmentStart, pos - segmentStart, drawX, curY, Graphics.TOP | Graphics.LEFT);
                    curX += segmentWidth;
                    segmentStart = pos + 1;
                    if (ruleAfter != 0 && curX + 4 < originX + columnWidth - 4)
                    {
                        // Rule from the end of the text to the right edge
                        g.drawLine(curX + 4, curY + lineHeight / 2, originX + columnWidth - 4, curY + lineHeight / 2);
                    }
                }
                if ((charFlags[pos] & 0x10) != 0)
                {
                    // Phone icon embedded in text
                    BitmapFont.getPhoneImage();
                    g.drawImage(phoneImage, curX, curY, Graphics.TOP | Graphics.LEFT);
                    curX += phoneImage.getWidth();
                    if (rowHeight < phoneImage.getHeight())
                    {
                        rowHeight = phoneImage.getHeight();
                    }
                }
                int style = charFlags[pos] & 0xe;
                if (currentStyle != style)
                {
                    // Style flag changed: switch font (main/alternate) or color (red/black/blue)
                    currentStyle = style;
                    currentFont = (style & 2) != 0 ? altFont : font;
                    int color;
                    if ((style & 4) != 0)
                    {
                        color = 0xff0000;
                    }
                    else
                    {
                        color = (style & 8) != 0 ? 255 : 0;
                    }
                    if (color != currentColor)
                    {
                        g.setColor(color);
                        currentColor = color;
                    }
                }
                if (chars[pos] == 8)
                {
                    centerNext = 1;
                }
                if (chars[pos] == 12)
                {
                    ruleAfter = 1;
                }
            }
            g.setFont(currentFont);
            g.drawChars(chars, segmentStart, pos - segmentStart, curX, curY, Graphics.TOP | Graphics.LEFT);
            curX = originX;
            curY += rowHeight;
            rowHeight = lineHeight;
            i++;
        }
        return curY;
    }

    /**
     * Scrolls forward or backward, jumping to the next line that starts with the
     * page-break character (16) when it is within one page, else by one line.
     * Returns true if the cursor moved, false if already at an end.
     */
    public final boolean moveCursor(int direction)
    {
        int next;
        if (direction > 0) // Scroll forward
        {
            for (next = topLine + 1; next < lineCount && chars[lineStarts[next]] != 16; next++);
            if (next - topLine > linesPerPage)
            {
                next = topLine + 1;
            }
            if (next > overflow && (next >= lineCount || chars[lineStarts[next]] != 16))
            {
                next = next == lineCount && chars[lineStarts[topLine]] == 16 ? topLine : overflow;
            }
        }
        else // Scroll backward
        {
            for (next = topLine - 1; next >= 0 && chars[lineStarts[next]] != 16; next--);
            if (next >= 0 || topLine < lineCount && chars[lineStarts[topLine]] == 16)
            {
                if (topLine - next > linesPerPage)
                {
                    next = topLine - 1;
                }
            }
            else
            {
                next = topLine - 1;
            }
            if (next < 0)
            {
                next = 0;
            }
        }
        if (next == topLine)
        {
            return false;
        }
        topLine = next;
        return true;
    }
}
