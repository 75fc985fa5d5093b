import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class Backdrop {
    static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32;
    static MIDlet midlet;
    private static byte[] header, table;
    private static int[] starts;
    private static short[] lengths;
    private static byte encoding;
    private static Graphics graphics;
    private static Font font = Font.getDefaultFont();
    private static int color = -1;                       // -1: keep the Graphics colour
    private static Object[] args = new Object[2];
    private static int argCount;
    private static char[] chars = new char[256];

    static void setMidlet(MIDlet m) { midlet = m; }
    static void loadHeader(byte[] data) { header = data; }
    static int resolveLanguage(int option) {
        int count = header == null ? 1 : header[0];
        return option >= 0 && option < count ? option : -1;   // -1 = "-1 - language 0"
    }
    static void setLanguage(int language) {
        byte[] data = ResourceLoader.loadBytes("/lang" + language);
        if (data == null) { if (table != null) return; data = ResourceLoader.loadBytes("/lang0"); if (data == null) return; }
        int count = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8), pos = 3;
        int[] s = new int[count]; short[] l = new short[count];
        for (int i = 0; i < count; i++) {
            l[i] = (short) ((data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8));
            s[i] = pos + 2;
            pos += 2 + (data[0] == 0 ? l[i] << 1 : l[i]);
        }
        table = data; starts = s; lengths = l; encoding = data[0];
    }
    static void setMode(int bank) {}
    static void setGraphics(Graphics g) { graphics = g; }
    static ByteStringBuilder loadText(int id, ByteStringBuilder out) {
        if (out == null) out = new ByteStringBuilder();
        out.bytes = table; out.flags = encoding;
        if (starts == null || id < 0 || id >= starts.length) { out.offset = 0; out.length = 0; }
        else { out.offset = starts[id]; out.length = lengths[id]; }
        return out;
    }
    static short encodeHigh(short c) { return c > 0xFF ? (short) '?' : c; }
    static short decodeHigh(short c) { return (short) (c & 0xFF); }
    static Object create(Object unused, byte[] data) {
        try { if (data != null && data.length >= 3) return Font.getFont(data[0], data[1], data[2]); } catch (Exception e) {}
        return Font.getDefaultFont();
    }
    static void push(Object o) { if (argCount < 2) args[argCount] = o; argCount++; }
    static void push(int value) { argCount++; }
    static Object pop() {
        int rgb = -1;
        if (args[1] != null) { int[] p = new int[1]; ((Image) args[1]).getRGB(p, 0, 1, 0, 0, 1, 1); rgb = p[0] & 0xFFFFFF; }
        Object[] f = { args[0], new Integer(rgb) };
        argCount = 0; args[0] = args[1] = null;
        setFont(f);
        return f;
    }
    static void setFont(Object f) {
        if (f == null) return;
        font = (Font) ((Object[]) f)[0];
        color = ((Integer) ((Object[]) f)[1]).intValue();
    }
    static int getLineHeight() { return font.getHeight(); }
    static int getLineSpacing() { return 0; }
    private static int fill(ByteStringBuilder t, int off, int len) {
        if (chars.length < len) chars = new char[len];
        for (int i = 0; i < len; i++) chars[i] = t.charAt(off + i);
        return len;
    }
    static int getTextWidth(ByteStringBuilder t) { return font.charsWidth(chars, 0, fill(t, 0, t.getLength())); }
    static void drawRegion(ByteStringBuilder t, int off, int len, int x, int y, int anchor) {
        int w = font.charsWidth(chars, 0, fill(t, off, len));
        if ((anchor & HCENTER) != 0) x -= w >> 1; else if ((anchor & RIGHT) != 0) x -= w;
        if ((anchor & VCENTER) != 0) y -= (getLineHeight() - getLineSpacing()) >> 1;
        else if ((anchor & BOTTOM) != 0) y -= getLineHeight();
        graphics.setFont(font);
        if (color != -1) graphics.setColor(color);
        graphics.drawChars(chars, 0, len, x, y, TOP | LEFT);
    }
    static void drawText(ByteStringBuilder t, int x, int y, int anchor) { drawRegion(t, 0, t.getLength(), x, y, anchor); }
    // out[0] = n, out[k] = absolute start of line k, out[n+1] = end
    static void wrapText(ByteStringBuilder t, int off, int len, short[] out, int width, int breakChar) {
        int n = 0, end = off + len, start = off;
        while (start < end && n < out.length - 2) {
            out[++n] = (short) start;
            int lineEnd = start, lastSpace = -1, w = 0;
            while (lineEnd < end) {
                char c = t.charAt(lineEnd);
                if (c == breakChar) break;
                w += font.charWidth(c);
                if (w > width && lineEnd > start) break;
                if (c == ' ') lastSpace = lineEnd;
                lineEnd++;
            }
            if (lineEnd < end && t.charAt(lineEnd) != breakChar && lastSpace > start) lineEnd = lastSpace;
            start = lineEnd;
            if (start < end && (t.charAt(start) == breakChar || t.charAt(start) == ' ')) start++;
        }
        out[0] = (short) n;
        out[n + 1] = (short) end;
    }
    static short[] wrapText(ByteStringBuilder t, int width) {
        short[] out = new short[t.getLength() + 2];
        wrapText(t, 0, t.getLength(), out, width, '|');
        short[] r = new short[out[0] + 2];
        System.arraycopy(out, 0, r, 0, r.length);
        return r;
    }
    static void drawWrappedText(ByteStringBuilder t, short[] lines, int first, int count, int x, int y, int anchor) {
        int h = count * getLineHeight() - getLineSpacing();
        if ((anchor & VCENTER) != 0) y -= h >> 1; else if ((anchor & BOTTOM) != 0) y -= h;
        anchor = (anchor & (LEFT | RIGHT | HCENTER)) | TOP;
        for (int k = first; k < first + count && k <= lines[0]; k++) {
            int s = lines[k], e = lines[k + 1];
            while (e > s && (t.charAt(e - 1) == ' ' || t.charAt(e - 1) == '|')) e--;
            drawRegion(t, s, e - s, x, y, anchor);
            y += getLineHeight();
        }
    }
    static short readShort(byte[] data, int off) { return (short) ((data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8)); }
}
