package gen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Placeholder art: PNGs written by hand, .spr sprite files, silent WAVs. */
final class Art {
    // box colours of the cell atlases, as ARGB
    private static final int[] COLS = {0xFFFF4040, 0xFF40FF40, 0xFF4040FF, 0xFFFFFF40,
                                       0xFFFF40FF, 0xFF40FFFF, 0xFFFFFFFF, 0xFF808080};

    private Art() {
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    /** RGBA PNG (colour type 6) of w*h ARGB pixels, rows top to bottom. */
    static byte[] png(int w, int h, int[] argb) {
        ByteBuffer raw = ByteBuffer.allocate(h * (1 + 4 * w));
        for (int y = 0; y < h; y++) {
            raw.put((byte) 0);                              // filter: none
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                raw.putInt(c << 8 | c >>> 24);              // ARGB -> RGBA
            }
        }
        return png(w, h, 6, raw.array(), null, null);
    }

    /** Indexed PNG (colour type 3): one palette index per pixel, PLTE as RGB triples, tRNS alphas. */
    static byte[] pngIndexed(int w, int h, byte[] index, byte[] plte, byte[] trns) {
        byte[] raw = new byte[h * (1 + w)];
        for (int y = 0; y < h; y++) {
            System.arraycopy(index, y * w, raw, y * (1 + w) + 1, w);
        }
        return png(w, h, 3, raw, plte, trns);
    }

    private static byte[] png(int w, int h, int type, byte[] raw, byte[] plte, byte[] trns) {
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {   // zlib default level, as zlib.compress
                d.write(raw);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) type).array());
            if (plte != null) chunk(out, "PLTE", plte);
            if (trns != null) chunk(out, "tRNS", trns);
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);             // in-memory streams do not fail
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** A one-colour w*h PNG. */
    static void box(File dir, String name, int w, int h, int argb) throws IOException {
        int[] pix = new int[w * h];
        Arrays.fill(pix, argb);
        write(dir, name, png(w, h, pix));
    }

    /** name.spr + name.png: frames frames, each one cell showing the whole one-colour w*h image. */
    static void sprite(File dir, String name, int frames, int w, int h, int argb) throws IOException {
        int[][] cells = new int[frames][];
        Arrays.fill(cells, new int[] {0, 0, w, h, 0, 0});
        write(dir, name + ".spr", spr(cells, null));
        box(dir, name + ".png", w, h, argb);
    }

    /**
     * name.spr + name.png with one cell per frame, cell = {l, t, w, h, xr, yr} (atlas position, size, offset
     * from the draw point); anchors (per frame {fx, fy}) may be null. The atlas shows each cell as a box of
     * one flat colour of its own.
     */
    static void cells(File dir, String name, int[][] cells, int[][] anchors) throws IOException {
        int[] colours = new int[cells.length];
        for (int i = 0; i < cells.length; i++) {
            colours[i] = COLS[i % COLS.length];
        }
        cells(dir, name, cells, anchors, colours);
    }

    /** As cells(dir, name, cells, anchors), with the ARGB colour of each cell given. */
    static void cells(File dir, String name, int[][] cells, int[][] anchors, int[] colours) throws IOException {
        write(dir, name + ".spr", spr(cells, anchors));
        int w = 0, h = 0;
        for (int[] c : cells) {
            w = Math.max(w, c[0] + c[2]);
            h = Math.max(h, c[1] + c[3]);
        }
        int[] pix = new int[w * h];
        for (int i = cells.length - 1; i >= 0; i--) {       // backwards: the first cell covering a pixel wins
            for (int y = cells[i][1]; y < cells[i][1] + cells[i][3]; y++) {
                for (int x = cells[i][0]; x < cells[i][0] + cells[i][2]; x++) {
                    pix[y * w + x] = colours[i];
                }
            }
        }
        write(dir, name + ".png", png(w, h, pix));
    }

    /** .spr bytes: HD, FR, S?, D?, O?, and F? if anchored; all 16-bit ("?s") if any value needs it. */
    static byte[] spr(int[][] cells, int[][] anchors) {
        int n = cells.length;
        boolean wide = false;
        int[] fr = new int[n], s = new int[2 * n], d = new int[2 * n], o = new int[2 * n], f = new int[2 * n];
        for (int i = 0; i < n; i++) {
            int[] c = cells[i], a = anchors == null ? new int[2] : anchors[i];
            fr[i] = 1;
            for (int j = 0; j < 2; j++) {
                s[2 * i + j] = c[j];
                d[2 * i + j] = c[2 + j] << 1;
                o[2 * i + j] = c[4 + j];
                f[2 * i + j] = a[j];
            }
            wide |= Math.max(c[0], c[1]) > 255 || Math.max(c[2], c[3]) > 127 || Math.max(a[0], a[1]) > 255
                    || Math.max(c[4], c[5]) > 127 || Math.min(c[4], c[5]) < -128;
        }
        String k = wide ? "s" : "b";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {'S', 'P', 'R', '0'}, 0, 4);
        sprChunk(out, "HD", new int[] {n & 255, n >> 8, 0, 0, 1}, false);
        sprChunk(out, "FR", fr, false);
        sprChunk(out, "S" + k, s, wide);
        sprChunk(out, "D" + k, d, wide);
        sprChunk(out, "O" + k, o, wide);
        if (anchors != null) sprChunk(out, "F" + k, f, wide);
        return out.toByteArray();
    }

    private static void sprChunk(ByteArrayOutputStream out, String tag, int[] v, boolean wide) {
        int len = v.length * (wide ? 2 : 1);
        out.write(tag.charAt(0));
        out.write(tag.charAt(1));
        out.write(len);
        out.write(len >> 8);
        for (int x : v) {
            out.write(x);                                   // low byte
            if (wide) out.write(x >> 8);
        }
    }

    /** A PCM WAV (44-byte header, 8 kHz, 16-bit mono) of n bytes of silence. */
    static byte[] wav(int n) {
        return le(44 + n).put(ascii("RIFF")).putInt(36 + n).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put(ascii("data")).putInt(n).array();
    }

    /** A little-endian buffer of the given size. */
    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }
}
