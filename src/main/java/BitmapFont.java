/*
 * Draws and measures text in a proportional bitmap font whose glyphs are found by binary search in
 * a character table kept in ascending order. Each glyph owns five metric bytes: width, height,
 * vertical offset, horizontal offset and advance. The constructor turns per-glyph alpha bytes into
 * PNG images, gives digits a common width and picks a fallback glyph. Every draw call then
 * converts the string to glyph indices whose element 0 holds the total width, used for centred or
 * right anchoring, and walks the pen forward, or backward for reversed text; toImage renders the
 * same layout into an image with a transparent background.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * metrics holds five bytes per entry of chars, offsets gives each glyph's start in pixels (one
     * alpha byte per pixel, row by row), spacing is subtracted from every advance and yOff is
     * added to every drawn y.
     */
    public BitmapFont(int height, char[] chars, byte[] metrics, int[] offsets, byte[] pixels, int spacing, boolean colored, int yOff, int color) {
        this.chars = chars;
        this.metrics = metrics;
        this.spacing = spacing;
        this.height = height;
        this.yOffset = yOff;
        computeSpacing();
        // Runs after computeSpacing and sets the first glyph's advance to the second glyph's
        // advance minus a third of it, rounded down: 9 becomes 6, 10 becomes 7.
        metrics[4] = (byte)(metrics[9] - metrics[9] / 3);
        glyphImages = new Image[this.chars.length];
        for (int g = this.chars.length; --g >= 0;) {
            int pi = g * 5;
            byte glyphWidth = metrics[pi++];
            byte glyphHeight = metrics[pi];
            // Glyphs with zero width or height get no image; drawing skips them but still advances
            // the pen.
            if (glyphWidth != 0 && glyphHeight != 0) {
                int offset = offsets[g];
                // Rows are glyphWidth + 1 wide and there is one extra row, leaving room for a
                // one-pixel shadow; the rgbIndex++ after each row skips the spare column.
                int[] rgb = new int[(glyphWidth + 1) * (glyphHeight + 1)];
                int pixelIndex = 0;
                int rgbIndex = 0;
                for (int i = glyphHeight; i-- > 0;) {
                    for (int j = glyphWidth; j-- > 0;) {
                        // Shifting the byte left by 24 puts the alpha in the top byte and pushes
                        // the sign extension out, so a byte of -1 gives alpha 0xff.
                        int alphaShifted = pixels[offset + pixelIndex++] << 24;
                        if (colored) {
                            // The glyph pixel is blended over any shadow an earlier pixel already
                            // left in this slot, and an alpha-only black pixel goes one row down
                            // and one column right (stride glyphWidth + 1, plus 1).
                            rgb[rgbIndex] =  MenuScreen.blendColor(rgb[rgbIndex], alphaShifted | color);
                            rgb[rgbIndex + glyphWidth + 2] = alphaShifted;
                        } else {
                            // Without colour each pixel is white carrying the glyph's alpha.
                            rgb[rgbIndex] = alphaShifted | 0xffffff;
                        }
                        rgbIndex++;
                    }
                    rgbIndex++;
                }
                byte[] png = MenuScreen.encodePng(rgb, glyphWidth + 1, true);
                glyphImages[g] = Image.createImage(png, 0, png.length);
            }
        }
        int lo = 0;
        int hi = this.chars.length - 1;
        int mid = (lo + hi) / 2;
        // Finds '?' with the same search toIndices uses, to serve as the glyph for characters
        // missing from the table; without a '?', glyph 1 is used.
        if (this.chars[hi] == '?') {
            mid = hi;
        } else if (this.chars[0] == '?') {
            mid = 0;
        } else {
            while (hi - lo > 1) {
                if (this.chars[mid] > '?') {
                    hi = mid;
                } else if (this.chars[mid] < '?') {
                    lo = mid;
                } else {
                    break;
                }
                mid = (hi + lo) / 2;
            }
            if (this.chars[mid] != '?') {
                mid = 1;
            }
        }
        defaultIndex = mid;
        measure("0");
        // toImage creates its image with height rows, so this is the image height of a rendered
        // "W".
        lineHeight = toImage("W", 0, 0).getHeight();
    }

    public final int measure(String s) {
        return measureRange(s, 0, s.length());
    }

    public final int measure(char c) {
        // A newline has no width; any other character is measured as a one-character string, so a
        // positive spacing is added once.
        if (c == '\n') {
            return 0;
        } else {
            String s = new StringBuffer().append("").append(c).toString();
            return measureRange(s, 0, s.length());
        }
    }

    public final void drawText(Graphics g, String s, int x, int y, int anchor, boolean reversed) {
        if (reversed) {
            drawTextReversed(s, x, y, g, anchor);
        } else {
            drawText(s, x, y, g, anchor);
        }
    }

    public final void drawTextLimited(Graphics g, String s, int x, int y, int flags, int maxWidth) {
        drawClipped(s, x, y, g, flags, maxWidth);
    }

    // Gives the digits '0'..'9' and '-' the same advance so numbers line up.
    private void computeSpacing() {
        // The do-while leaves pos at the index of '0', or -1 when there is none; the ten entries
        // from pos on are taken to be '0' to '9'.
        int pos = chars.length;
        int prev;
        do {
            prev = pos;
            pos = prev - 1;
        } while (prev > 0 && chars[pos] != '0');
        byte maxAdv = 0;
        if (pos >= 0) {
            for (int idx = pos + 10; --idx >= pos;) {
                if (maxAdv < metrics[idx * 5 + 4]) {
                    maxAdv = metrics[idx * 5 + 4];
                }
            }
            // Each digit gets the widest digit advance and an x offset that centres it: width 5 in
            // an advance of 7 gives offset 1.
            for (int idx = pos + 10; --idx >= pos;) {
                metrics[idx * 5 + 3] = (byte)((maxAdv - metrics[idx * 5]) / 2);
                metrics[idx * 5 + 4] = maxAdv;
            }
        }
        for (pos = chars.length; pos-- > 0;) {
            if (chars[pos] == '-') {
                metrics[pos * 5 + 3] = (byte)((maxAdv - metrics[pos * 5]) / 2);
                metrics[pos * 5 + 4] = maxAdv;
                break;
            }
        }
    }

    public final void drawText(String text, int x, int y, Graphics g, int anchor) {
        if (text != null && text.length() > 0) {
            int[] indices = toIndices(text);
            // Bit 1 centres on x and bit 8 right-aligns, both using the total width in indices[0];
            // any other anchor draws from x.
            if ((anchor & 1) > 0) {
                drawGlyphs(g, indices, x - indices[0] / 2, y + yOffset);
            } else if ((anchor & 8) > 0) {
                drawGlyphs(g, indices, x - indices[0], y + yOffset);
            } else {
                drawGlyphs(g, indices, x, y + yOffset);
            }
        }
    }

    public final void drawTextReversed(String text, int x, int y, Graphics g, int anchor) {
        if (text != null && text.length() > 0) {
            int[] indices = toIndices(text);
            if ((anchor & 1) > 0) {
                // For reversed text x is where the first glyph starts, and that glyph ends up
                // rightmost; centring moves it right by half the width, and right anchoring is
                // handled like the default.
                drawGlyphsReversed(g, indices, x + indices[0] / 2, y + yOffset);
            } else if ((anchor & 8) > 0) {
                drawGlyphsReversed(g, indices, x, y + yOffset);
            } else {
                drawGlyphsReversed(g, indices, x, y + yOffset);
            }
        }
    }

    public final void drawClipped(String s, int x, int y, Graphics g, int anchor, int maxWidth) {
        if (s != null && s.length() > 0) {
            // Overlong text is cut by truncate against maxWidth less the width of "...", then the
            // dots are appended; only the centring bit is honoured here.
            if (measure(s) > maxWidth) {
                maxWidth -= measure("...");
                s = new StringBuffer().append(truncate(s, 0, s.length(), maxWidth)).append("...").toString();
            }
            int[] indices = toIndices(s);
            if ((anchor & 1) > 0) {
                drawGlyphs(g, indices, x - indices[0] / 2, y + yOffset);
            } else {
                drawGlyphs(g, indices, x, y + yOffset);
            }
        }
    }

    public final Image toImage(String text, int x, int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        return toImage(text, x, y, 20);
    }

    public final Image toImage(String text, int x, int y, int anchor) {
        Image image = null;
        if (text != null && text.length() > 0) {
            int[] indices = toIndices(text);
            // The image is as wide as the laid-out text and height rows tall; x and y place the
            // glyphs inside it.
            int total = indices[0] * height;
            int[] pixels = new int[total];
            Image image1 = Image.createImage(indices[0], height);
            Graphics graphics = image1.getGraphics();
            // Glyphs are drawn onto opaque black, then each pixel still exactly opaque black
            // becomes fully transparent; a glyph pixel that is itself pure opaque black vanishes
            // too, while semi-transparent edges keep the black they were blended with.
            graphics.setColor(0);
            graphics.fillRect(0, 0, indices[0], height);
            if ((anchor & 1) > 0) {
                drawGlyphs(graphics, indices, x - indices[0] / 2, y + yOffset);
            } else {
                drawGlyphs(graphics, indices, x, y + yOffset);
            }
            image1.getRGB(pixels, 0, indices[0], 0, 0, indices[0], height);
            for (int k = 0; k < total; k++) {
                if (pixels[k] == 0xff000000) {
                    pixels[k] = 0;
                }
            }
            image = Image.createRGBImage(pixels, indices[0], height, true);
        }
        return image;
    }

    public final void drawGlyphs(Graphics graphics, int indices[], int startX, int y) {
        int count = indices.length - 1;
        int glyphIndex = 0;
        int penX = startX;
        while (glyphIndex < count) {
            int glyphIdx;
            // (g << 2) + g is g * 5, the start of the glyph's metric bytes; byte 3 shifts the
            // image right, byte 2 down, and byte 4 minus spacing moves the pen.
            int metricIdx = ((glyphIdx = indices[glyphIndex + 1]) << 2) + glyphIdx;
            if (glyphImages[glyphIdx] != null) {
                graphics.drawImage(glyphImages[glyphIdx], penX + metrics[metricIdx + 3], y + metrics[metricIdx + 2], 20);
            }
            penX += metrics[metricIdx + 4] - spacing;
            glyphIndex++;
        }
    }

    public final void drawGlyphsReversed(Graphics graphics, int indices[], int rightEdge, int y) {
        int count = indices.length - 1;
        int glyphIndex = 0;
        int penX = rightEdge;
        while (glyphIndex < count) {
            int glyphIdx;
            int metricIdx = ((glyphIdx = indices[glyphIndex + 1]) << 2) + glyphIdx;
            // The first glyph is drawn at rightEdge itself, and each later glyph first moves the
            // pen left by its own advance, so the string runs right to left with its first
            // character rightmost.
            if (glyphIndex != 0) {
                penX -= metrics[metricIdx + 4] - spacing;
            }
            if (glyphImages[glyphIdx] != null) {
                graphics.drawImage(glyphImages[glyphIdx], penX + metrics[metricIdx + 3], y + metrics[metricIdx + 2], 20);
            }
            glyphIndex++;
        }
    }

    /**
     * Returns null for an empty string, which is why each drawing caller checks the length first.
     * Elements 1..len are glyph indices; the search needs chars in ascending order and maps
     * unknown characters to defaultIndex.
     */
    public final int[] toIndices(String s) {
        int len;
        if ((len = s.length()) == 0) {
            return null;
        }
        int[] idx = new int[len + 1];
        int total = 0;
        int pos = 0;
        while (pos < len) {
            char ch = s.charAt(pos);
            int lo = 0;
            int hi = chars.length - 1;
            int mid = (lo + hi) / 2;
            if (chars[hi] == ch) {
                mid = hi;
            } else if (chars[0] == ch) {
                mid = 0;
            } else {
                while (hi - lo > 1) {
                    if (chars[mid] > ch) {
                        hi = mid;
                    } else if (chars[mid] < ch) {
                        lo = mid;
                    } else {
                        break;
                    }
                    mid = (hi + lo) / 2;
                }
                if (chars[mid] != ch) {
                    mid = defaultIndex;
                }
            }
            idx[pos + 1] = mid;
            total += metrics[mid * 5 + 4] - spacing;
            pos++;
        }
        // Width is the sum of (advance - spacing) plus spacing once when positive: advances 6 and
        // 7 with spacing 1 give 5 + 6 + 1 = 12.
        idx[0] = total + (spacing < 0 ? 0 : spacing);
        return idx;
    }

    /**
     * Gives the same width as indices[0] from toIndices, but only over start..end-1 and without an
     * array.
     */
    public final int measureRange(String text, int start, int end) {
        int total = 0;
        for (int i = start; i < end; i++) {
            char ch = text.charAt(i);
            int lo = 0;
            int hi = chars.length - 1;
            int mid = (lo + hi) / 2;
            if (chars[hi] == ch) {
                mid = hi;
            } else if (chars[0] == ch) {
                mid = 0;
            } else {
                while (hi - lo > 1) {
                    if (chars[mid] > ch) {
                        hi = mid;
                    } else if (chars[mid] < ch) {
                        lo = mid;
                    } else {
                        break;
                    }
                    mid = (hi + lo) / 2;
                }
                if (chars[mid] != ch) {
                    mid = defaultIndex;
                }
            }
            total += metrics[mid * 5 + 4] - spacing;
        }
        total += spacing < 0 ? 0 : spacing;
        return total;
    }

    /**
     * Width is checked before each character is added, so the last kept character may overrun:
     * advances of 4 against a limit of 10 with spacing 0 keep three characters, width 12. After
     * the limit the loop runs on but adds nothing.
     */
    public final String truncate(String s, int start, int end, int maxWidth) {
        String out = "";
        int used = 0;
        for (int i = start; i < end; i++) {
            if (used >= maxWidth) {
                continue;
            }
            char ch = s.charAt(i);
            int lo = 0;
            int hi = chars.length - 1;
            int mid = (lo + hi) / 2;
            if (chars[hi] == ch) {
                mid = hi;
            } else if (chars[0] == ch) {
                mid = 0;
            } else {
                while (hi - lo > 1) {
                    if (chars[mid] > ch) {
                        hi = mid;
                    } else if (chars[mid] < ch) {
                        lo = mid;
                    } else {
                        break;
                    }
                    mid = (hi + lo) / 2;
                }
                if (chars[mid] != ch) {
                    mid = defaultIndex;
                }
            }
            used += metrics[mid * 5 + 4] - spacing;
            out = new StringBuffer().append(out).append(s.charAt(i)).toString();
        }
        return out;
    }

    /**
     * One image per entry of chars, null where the glyph has zero width or height.
     */
    private Image glyphImages[];
    private char chars[];
    private byte metrics[];
    public int spacing;
    public final int height;
    private final int yOffset;
    /**
     * Index of '?' in chars, or 1 when there is none.
     */
    private final int defaultIndex;
    public int lineHeight;
}
