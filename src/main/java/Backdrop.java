import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The text layer: the language tables of texts (/hdr, /lang0), the fonts of the font sprites, and
 * measuring, wrapping and drawing of texts held in ByteStringBuilders.
 */
final class Backdrop {
    /**
     * The values match the MIDP Graphics anchor bits, so drawRegion can pass TOP | LEFT straight
     * to drawChars.
     */
    static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32;
    static MIDlet midlet;
    private static byte[] header;
    private static byte[] table;
    private static int[] starts;
    private static short[] lengths;
    private static byte encoding;
    private static Graphics graphics;
    private static Font font = Font.getDefaultFont();
    // -1: keep the Graphics colour
    private static int color = -1;
    private static Object[] args = new Object[2];
    private static int argCount;
    private static char[] chars = new char[256];

    static void setMidlet(MIDlet m) {
        midlet = m;
    }

    /** Keeps /hdr, whose first byte is the number of languages. */
    static void loadHeader(byte[] data) {
        header = data;
    }

    /** The language of the option, or -1 (language 0) when there is no such language. */
    static int resolveLanguage(int option) {
        // Without /hdr only language 0 counts as present.
        int count = header == null ? 1 : header[0];
        if (option >= 0 && option < count) {
            return option;
        }
        return -1;
    }

    /**
     * Loads /lang<n> (or /lang0 when it is missing and nothing is loaded yet): an encoding byte, the
     * number of texts, then each text as a 16-bit length and its characters.
     */
    static void setLanguage(int language) {
        byte[] data = ResourceLoader.loadBytes("/lang" + language);
        // A missing file keeps the language already loaded. Only when nothing is loaded yet is
        // /lang0 tried, and if that fails too every text stays empty.
        if (data == null) {
            if (table != null) {
                return;
            }
            data = ResourceLoader.loadBytes("/lang0");
            if (data == null) {
                return;
            }
        }
        int count = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);
        int pos = 3;
        int[] s = new int[count];
        short[] l = new short[count];
        for (int i = 0; i < count; i++) {
            l[i] = (short) ((data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8));
            s[i] = pos + 2;
            // Encoding 0 stores two bytes per character and any other encoding one: a text of
            // length 5 takes 2 + 10 bytes in encoding 0 and 2 + 5 otherwise.
            pos += 2 + (data[0] == 0 ? l[i] << 1 : l[i]);
        }
        // The fields change only after every entry is parsed, so a file that ends early leaves the
        // previous language in place.
        table = data;
        starts = s;
        lengths = l;
        encoding = data[0];
    }

    /** The image bank of a part of the game; all of them share one here. */
    static void setMode(int bank) {
    }

    static void setGraphics(Graphics g) {
        graphics = g;
    }

    /** Points out (a new builder when null) at text id of the language table; empty when there is none. */
    static ByteStringBuilder loadText(int id, ByteStringBuilder out) {
        if (out == null) {
            out = new ByteStringBuilder();
        }
        // The builder points into the table array itself; a later setLanguage makes new arrays, so
        // older builders keep the old table.
        out.bytes = table;
        out.flags = encoding;
        if (starts == null || id < 0 || id >= starts.length) {
            out.offset = 0;
            out.length = 0;
        } else {
            out.offset = starts[id];
            out.length = lengths[id];
        }
        return out;
    }

    /** A character as one byte of the one-byte encoding: what does not fit becomes '?'. */
    static short encodeHigh(short c) {
        if (c > 0xFF) {
            return (short) '?';
        }
        return c;
    }

    /** A byte of the one-byte encoding as a character. */
    static short decodeHigh(short c) {
        return (short) (c & 0xFF);
    }

    /** The font of a font sprite: face, style and size from its data, else the default font. */
    static Object create(Object unused, byte[] data) {
        try {
            if (data != null && data.length >= 3) {
                // Face, style and size go to Font.getFont unchecked; values it rejects end in the
                // default font.
                return Font.getFont(data[0], data[1], data[2]);
            }
        } catch (Exception e) {
        }
        return Font.getDefaultFont();
    }

    /** Collects the font and the colour image of a font sprite's frame for pop(). */
    static void push(Object o) {
        // Only the first two objects are kept, the font in slot 0 and the image in slot 1. An int
        // pushed earlier still counts and moves later objects one slot on.
        if (argCount < 2) {
            args[argCount] = o;
        }
        argCount++;
    }

    static void push(int value) {
        argCount++;
    }

    /** Makes the pushed font and the colour of the image's first pixel the current font. */
    static Object pop() {
        int rgb = -1;
        if (args[1] != null) {
            int[] p = new int[1];
            ((Image) args[1]).getRGB(p, 0, 1, 0, 0, 1, 1);
            // Dropping the alpha byte means the colour can never be -1, the value that leaves the
            // Graphics colour alone.
            rgb = p[0] & 0xFFFFFF;
        }
        Object[] f = {args[0], new Integer(rgb)};
        argCount = 0;
        args[0] = null;
        args[1] = null;
        setFont(f);
        return f;
    }

    /** Makes a font of pop() ({font, colour}) the current font. */
    static void setFont(Object f) {
        if (f == null) {
            return;
        }
        font = (Font) ((Object[]) f)[0];
        color = ((Integer) ((Object[]) f)[1]).intValue();
    }

    static int getLineHeight() {
        return font.getHeight();
    }

    static int getLineSpacing() {
        return 0;
    }

    /** Copies len characters of t from off into chars. */
    private static int fill(ByteStringBuilder t, int off, int len) {
        // The buffer only grows, never shrinks.
        if (chars.length < len) {
            chars = new char[len];
        }
        for (int i = 0; i < len; i++) {
            chars[i] = t.charAt(off + i);
        }
        return len;
    }

    /** The width of len characters of t from off in the current font, as drawRegion draws them. */
    private static int measure(ByteStringBuilder t, int off, int len) {
        return font.charsWidth(chars, 0, fill(t, off, len));
    }

    static int getTextWidth(ByteStringBuilder t) {
        return measure(t, 0, t.getLength());
    }

    /** Draws len characters of t from off at (x, y), placed by the anchor bits of this class. */
    static void drawRegion(ByteStringBuilder t, int off, int len, int x, int y, int anchor) {
        // measure also fills chars, which drawChars below draws, so it has to run first.
        int w = measure(t, off, len);
        if ((anchor & HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & VCENTER) != 0) {
            y -= (getLineHeight() - getLineSpacing()) >> 1;
        } else if ((anchor & BOTTOM) != 0) {
            y -= getLineHeight();
        }
        graphics.setFont(font);
        if (color != -1) {
            graphics.setColor(color);
        }
        graphics.drawChars(chars, 0, len, x, y, TOP | LEFT);
    }

    static void drawText(ByteStringBuilder t, int x, int y, int anchor) {
        drawRegion(t, 0, t.getLength(), x, y, anchor);
    }

    /**
     * Breaks len characters of t from off into lines that drawRegion draws no wider than width in
     * the current font, at spaces where it can; breakChar also ends a line. out[0] is the number of
     * lines n, out[k] the start of line k in t, out[n + 1] the end.
     */
    static void wrapText(ByteStringBuilder t, int off, int len, short[] out, int width, int breakChar) {
        int n = 0;
        int end = off + len;
        int start = off;
        // out[0] holds the count and out[n + 1] the end, so at most out.length - 2 lines fit; text
        // past them is left out.
        while (start < end && n < out.length - 2) {
            out[++n] = (short) start;
            int lineEnd = start;
            int lastSpace = -1;
            while (lineEnd < end) {
                char c = t.charAt(lineEnd);
                if (c == breakChar) {
                    break;
                }
                // A space never breaks a line by width, so a line may run past width by its
                // trailing spaces.
                if (c == ' ') {
                    // spaces at the end of a line are not drawn
                    lastSpace = lineEnd;
                } else if (lineEnd > start && measure(t, start, lineEnd + 1 - start) > width) {
                    break;
                }
                lineEnd++;
            }
            // Only a break by width goes back to the last space. A breakChar, the end of the text,
            // or a line with no space after its first character keeps the break where it is.
            if (lineEnd < end && t.charAt(lineEnd) != breakChar && lastSpace > start) {
                lineEnd = lastSpace;
            }
            start = lineEnd;
            // One breakChar or space is skipped so the next line does not start with it; it stays
            // inside the previous line's range.
            if (start < end && (t.charAt(start) == breakChar || t.charAt(start) == ' ')) {
                start++;
            }
        }
        out[0] = (short) n;
        out[n + 1] = (short) end;
    }

    /** The lines of the whole of t in width, as wrapText writes them, in an array of their size. */
    static short[] wrapText(ByteStringBuilder t, int width) {
        // Every line holds at least one character, so length + 2 entries always fit: a text of 10
        // characters has at most 10 lines.
        short[] out = new short[t.getLength() + 2];
        wrapText(t, 0, t.getLength(), out, width, '|');
        short[] r = new short[out[0] + 2];
        System.arraycopy(out, 0, r, 0, r.length);
        return r;
    }

    /** Draws count lines of wrapText's lines from line first, one under another. */
    static void drawWrappedText(ByteStringBuilder t, short[] lines, int first, int count, int x, int y, int anchor) {
        int h = count * getLineHeight() - getLineSpacing();
        if ((anchor & VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & BOTTOM) != 0) {
            y -= h;
        }
        // y is already moved for the vertical anchor, so each line is placed by its top.
        anchor = (anchor & (LEFT | RIGHT | HCENTER)) | TOP;
        // Line numbers count from 1. Since k <= lines[0], k + 1 reaches at most the end entry.
        for (int k = first; k < first + count && k <= lines[0]; k++) {
            int s = lines[k];
            int e = lines[k + 1];
            // '|' is the breakChar that wrapText(t, width) uses. It and trailing spaces are kept
            // in the line's range but not drawn.
            while (e > s && (t.charAt(e - 1) == ' ' || t.charAt(e - 1) == '|')) {
                e--;
            }
            drawRegion(t, s, e - s, x, y, anchor);
            y += getLineHeight();
        }
    }

    /** A little-endian 16-bit value of data at off. */
    static short readShort(byte[] data, int off) {
        return (short) ((data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8));
    }
}
