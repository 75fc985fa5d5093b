package gen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Table-play resources: the maths tables, the table and cushion meshes, the HUD, plus loading/faces/badge and sounds. */
final class TableGen {
    private static final int WOOD = 0x6B3A1E, CLOTH = 0x1E8232, HOLE = 0x000000, CUSH = 0x166A26;
    private static final int H = 5, D = 8;                  // cushion height and depth
    private static final String[] SOUNDS = {"title", "ballhit", "ballhitcushion", "ballhitsoft", "break2",
        "cuehitball", "placecueontable", "pocket1", "spreadshot", "twoballshit"};

    private TableGen() {
    }

    static void write(File dir) throws IOException {
        // ---- /sin.bin: 2048 LE int32, round(65536*sin(2*pi*k/2048))
        ByteBuffer bb = Art.le(8192);
        // Scaled by 65536; for example k = 512 gives 65536 and k = 256 gives 46341.
        for (int k = 0; k < 2048; k++) bb.putInt((int) Math.rint(65536 * Math.sin(2 * Math.PI * k / 2048)));
        Art.write(dir, "sin.bin", bb.array());

        // ---- /atan.bin: 32 bytes. atan2Angle(x,y) returns a (0..2047) with (x,y) ~ (sin a, cos a)
        byte[] b = new byte[32];
        // Bytes 0..15 hold (base, sign) pairs in 1/256 turn (64 = a quarter turn). For example g =
        // 5 ends at base 192, sign +1.
        for (int g = 0; g < 8; g++) {                       // g = flags>>6: bit0 swap(|x|>|y|), bit1 y<0, bit2 x<0
            int base = (g & 1) != 0 ? 64 : 0, sgn = (g & 1) != 0 ? -1 : 1;     // angle from +y toward +x
            if ((g & 2) != 0) { base = 128 - base; sgn = -sgn; }                // mirror about x axis
            if ((g & 4) != 0) { base = 256 - base; sgn = -sgn; }                // mirror about y axis
            // Bases above 127 are stored as their low 8 bits, so 192 reads as -64 if taken as
            // signed.
            b[2 * g] = (byte) base;
            b[2 * g + 1] = (byte) sgn;
        }
        // Bytes 16..23 form a 64-bit map, most significant bit first, with bit n set where the
        // rounded angle steps up between n/64 and (n+1)/64. It goes from 0 to 32, so exactly 32
        // bits are set.
        for (int n = 0; n < 64; n++) {
            if (a256(n + 1) > a256(n)) b[16 + (n >> 3)] |= (byte) (0x80 >> (n & 7));
        }
        // Only even g are written (32, 96, 224, 160 for g = 0, 2, 4, 6); the odd bytes stay 0.
        for (int g = 0; g < 8; g += 2) {                    // the |x|==|y| values
            int v = 32;
            if ((g & 2) != 0) v = 128 - v;
            if ((g & 4) != 0) v = 256 - v;
            b[24 + g] = (byte) v;
        }
        Art.write(dir, "atan.bin", b);

        // ---- meshes (.dds): frame (rail) strips around the cloth, cloth, pocket holes; z=0
        List<int[]> t = new ArrayList<>();
        // Rails are 24 wide around a cloth of x -100..100 and y -200..200. Each piece is cut into
        // tiles at multiples of 50, so the cloth alone gives 4 x 8 tiles (64 faces).
        rectXY(t, -124, -224, 124, -200, WOOD);
        rectXY(t, -124, 200, 124, 224, WOOD);
        rectXY(t, -124, -200, -100, 200, WOOD);
        rectXY(t, 100, -200, 124, 200, WOOD);
        rectXY(t, -100, -200, 100, 200, CLOTH);
        for (int p = 0; p < 4; p++) {
            int px = p % 2 == 0 ? -100 : 100, py = p < 2 ? -200 : 200;
            // Corner pockets sit 3 outward from each cloth corner with radius 11; the middle
            // pockets below are at x ±104 with radius 10.
            octagon(t, px + (px > 0 ? 3 : -3), py + (py > 0 ? 3 : -3), 11, HOLE);
        }
        octagon(t, -104, 0, 10, HOLE);
        octagon(t, 104, 0, 10, HOLE);
        Art.write(dir, "table.dds", mesh(t));
        // The segments leave gaps at the pockets: sides run ±12..±186 and ends run -86..86.
        int[][] side = {{-186, -12}, {12, 186}}, end = {{-86, 86}};
        Art.write(dir, "cush_right.dds", mesh(cushion(true, -100, -1, side)));
        Art.write(dir, "cush_left.dds", mesh(cushion(true, 100, 1, side)));
        Art.write(dir, "cush_bot.dds", mesh(cushion(false, -200, -1, end)));
        Art.write(dir, "cush_top.dds", mesh(cushion(false, 200, 1, end)));

        // ---- /ballrects.bin: 32 records (record i = size 32-i): count, then count*(x,y,w,h) bytes
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 32; i++) {
            int s = Math.max(1, 32 - i);
            double r = s / 2.0;
            List<byte[]> runs = new ArrayList<>();   // values < 128
            for (int y = 0; y < s; y++) {
                double dy = Math.abs(y + 0.5 - r), hw = Math.sqrt(Math.max(0.0, r * r - dy * dy));
                int x0 = (int) Math.rint(r - hw), x1 = (int) Math.rint(r + hw);
                // A row that rounds to nothing still gets one pixel at the centre.
                if (x1 <= x0) { x0 = (int) r; x1 = x0 + 1; }
                byte[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
                // A row with the same start and width, directly below the last run, extends that
                // run instead of adding a rectangle.
                if (last != null && last[0] == x0 && last[2] == x1 - x0 && last[1] + last[3] == y) {
                    last[3]++;
                } else {
                    runs.add(new byte[] {(byte) x0, (byte) y, (byte) (x1 - x0), 1});
                }
            }
            out.write(runs.size());
            for (byte[] run : runs) out.write(run, 0, 4);
        }
        Art.write(dir, "ballrects.bin", out.toByteArray());

        // ---- /shadow.png (indexed, PLTE 2 entries, tRNS), /shadow.bin (32*4 bytes), /shadowpal.bin
        int sw = 200, x = 0, y = 0, rowh = 0;
        byte[] recs = new byte[128];
        for (int i = 0; i < 32; i++) {
            // Shadow height is 2/5 of the size but at least 2; for example size 32 gives 12.
            int s = Math.max(1, 32 - i), h = Math.max(2, s * 2 / 5);
            // Shelf packing into 200-wide rows: sizes 32..27 fill the first row (177 wide, 12
            // high).
            if (x + s > sw) { x = 0; y += rowh; rowh = 0; }
            System.arraycopy(new byte[] {(byte) s, (byte) h, (byte) x, (byte) y}, 0, recs, 4 * i, 4);
            x += s;
            rowh = Math.max(rowh, h);
        }
        int sh = y + rowh;
        byte[] pix = new byte[sw * sh];
        for (int i = 0; i < 32; i++) {
            // x can pass 127, so it is masked; size, height and y stay below 128.
            int s = recs[4 * i], h = recs[4 * i + 1], ex = recs[4 * i + 2] & 255, ey = recs[4 * i + 3];
            for (int yy = 0; yy < h; yy++) {
                for (int xx = 0; xx < s; xx++) {
                    double nx = (xx + 0.5 - s / 2.0) / (s / 2.0), ny = (yy + 0.5 - h / 2.0) / (h / 2.0);
                    if (nx * nx + ny * ny <= 1.0) pix[(ey + yy) * sw + ex + xx] = 1;
                }
            }
        }
        // Palette index 0 is fully transparent; index 1 is (8, 40, 16) at alpha 160.
        Art.write(dir, "shadow.png", Art.pngIndexed(sw, sh, pix, new byte[] {0, 0, 0, 8, 40, 16}, new byte[] {0, (byte) 160}));
        Art.write(dir, "shadow.bin", recs);
        int[][] pals = {{8, 40, 16}, {16, 16, 48}, {48, 8, 8}, {40, 8, 40}, {24, 24, 24}};  // colour 1; colour 0 is black
        // 8 header bytes plus 5 entries of 10 bytes gives 58 bytes.
        bb = Art.le(8 + 10 * pals.length).putInt(pals.length).putInt(4 + 3 * 2);   // entry: 2 RGB triples + 4 bytes padding
        for (int[] p : pals) bb.put(new byte[] {0, 0, 0, (byte) p[0], (byte) p[1], (byte) p[2], 0, 0, 0, 0});
        Art.write(dir, "shadowpal.bin", bb.array());

        // ---- HUD sprites. hud: 34 frames of 18x18 in a 10-column grid (ball icons 14..22 10x10)
        int[][] cells = new int[34][];
        for (int f = 0; f < 34; f++) {
            int s = f >= 14 && f <= 22 ? 10 : 18;
            // The 20-pixel pitch leaves a 2-pixel gap between 18-pixel frames; frame 33 sits at
            // (60, 60).
            cells[f] = new int[] {(f % 10) * 20, (f / 10) * 20, s, s, 0, 0};
        }
        Art.cells(dir, "hud", cells, null);
        // power: 0 panel 40x100, 1 fill 16x100 (offset 12,0), 2..4 hilites, 5 marker (centred at 20,20 of panel), 6..11 tabs
        cells = new int[][] {{0, 0, 40, 100, 0, 0}, {40, 0, 16, 100, 12, 0}, {60, 0, 8, 8, 32, 40}, {60, 10, 8, 8, 0, 40},
            {60, 20, 8, 8, 16, 0}, {60, 30, 6, 6, 17, 17}, null, null, null, null, null, null};
        for (int i = 0; i < 6; i++) cells[6 + i] = new int[] {70, 10 * i, 8, 8, 0, 90};
        Art.cells(dir, "power", cells, null);
        // swerve: 0 big ball 80x80 centred, 1..3 hilites, 4 marker 8x8 centred, 5..10 tabs
        cells = new int[][] {{0, 0, 80, 80, -40, -40}, {80, 0, 10, 10, -5, -50}, {80, 10, 10, 10, -50, -5},
            {80, 20, 10, 10, 40, -5}, {80, 30, 8, 8, -4, -4}, null, null, null, null, null, null};
        for (int i = 0; i < 6; i++) cells[5 + i] = new int[] {92, 10 * i, 8, 8, -4, 44};
        Art.cells(dir, "swerve", cells, null);

        // ---- loading: frame 0 the bar frame (192x12, anchor x 96: x 24..216 when drawn at 120),
        // frame 1 the fill (188x8, 2 down, anchor x 94: x 26..214 when full)
        Art.cells(dir, "loading", new int[][] {{0, 0, 192, 12, 0, 0}, {0, 12, 188, 8, 0, 2}}, new int[][] {{96, 0}, {94, 0}});
        Art.sprite(dir, "faces", 16, 32, 32, 0xFFC08060);   // frame = opponent id, 13 coach, 14 player
        Art.sprite(dir, "badge", 16, 24, 24, 0xFFE0C020);   // frames 0..8 badge kinds, 9 unknown
        for (String name : SOUNDS) {
            Art.write(dir, name + ".wav", Art.wav(800));
        }
    }

    private static int a256(int n) {                        // angle (1/256 turn) of ratio n/64, rounded
        // atan(n/64) converted to 1/256 turns; for example n = 64 gives 32.
        return (int) Math.rint(Math.atan(n / 64.0) * 128 / Math.PI);
    }

    /** LE int32 mesh: [H, V, F, C], counts, vertices (x,y,z), faces (vertex index*3), colours; faces are {a, b, c, col}. */
    private static byte[] mesh(List<int[]> faces) {
        // Vertices are shared by exact coordinates and numbered in first-seen order.
        Map<String, Integer> idx = new LinkedHashMap<>();
        List<Integer> tri = new ArrayList<>();
        for (int[] f : faces) {
            for (int v = 0; v < 9; v += 3) {
                String key = f[v] + "," + f[v + 1] + "," + f[v + 2];
                Integer i = idx.get(key);
                if (i == null) idx.put(key, i = idx.size());
                // Faces store index*3, which is the vertex's offset within the vertex block.
                tri.add(i * 3);
            }
        }
        // Offsets are in ints. One triangle gives v0 = 6, f0 = 15, c0 = 18: 19 ints, or 76 bytes.
        int nv = idx.size(), nf = faces.size(), v0 = 6, f0 = v0 + 3 * nv, c0 = f0 + 3 * nf;
        int[] arr = new int[c0 + nf];
        System.arraycopy(new int[] {4, v0, f0, c0, nv, nf}, 0, arr, 0, 6);
        int p = v0;
        for (String key : idx.keySet()) {
            for (String c : key.split(",")) arr[p++] = Integer.parseInt(c);
        }
        for (int i : tri) arr[p++] = i;
        for (int[] f : faces) arr[p++] = f[9];
        ByteBuffer b = Art.le(4 * arr.length);
        // The int view keeps the buffer's byte order.
        b.asIntBuffer().put(arr);
        return b.array();
    }

    /** Two faces a,b,c and a,c,d of colour col; p = a,b,c,d as 12 ints, counter-clockwise seen from the visible side. */
    private static void quad(List<int[]> fs, int col, int... p) {
        fs.add(new int[] {p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], col});
        // The second face is a, c, d, which keeps the same winding as a, b, c.
        fs.add(new int[] {p[0], p[1], p[2], p[6], p[7], p[8], p[9], p[10], p[11], col});
    }

    private static void rectXY(List<int[]> fs, int x0, int y0, int x1, int y1, int col) {
        Integer[] xs = grid(x0, x1), ys = grid(y0, y1);
        for (int i = 0; i < xs.length - 1; i++) {
            for (int j = 0; j < ys.length - 1; j++) {
                quad(fs, col, xs[i], ys[j], 0, xs[i + 1], ys[j], 0, xs[i + 1], ys[j + 1], 0, xs[i], ys[j + 1], 0);
            }
        }
    }

    private static Integer[] grid(int a0, int a1) {         // a0, a1 and the multiples of 50 between
        TreeSet<Integer> s = new TreeSet<>();
        s.add(a0);
        s.add(a1);
        // This is the first multiple of 50 above a0, and floorMod keeps negatives right: -124
        // gives -100. Multiples equal to a1 are not added twice.
        for (int a = a0 - Math.floorMod(a0, 50) + 50; a < a1; a += 50) s.add(a);
        return s.toArray(new Integer[0]);
    }

    private static void octagon(List<int[]> fs, int cx, int cy, int r, int col) {
        for (int k = 0; k < 8; k++) {
            // (k + 1) % 8 closes the fan of 8 triangles back to angle 0.
            double a0 = k * Math.PI / 4, a1 = (k + 1) % 8 * Math.PI / 4;
            fs.add(new int[] {cx, cy, 0, (int) Math.rint(cx + r * Math.cos(a0)), (int) Math.rint(cy + r * Math.sin(a0)), 0,
                (int) Math.rint(cx + r * Math.cos(a1)), (int) Math.rint(cy + r * Math.sin(a1)), 0, col});
        }
    }

    /**
     * A cushion strip: nose at n (x if alongX, else y), body toward sgn (outward), in pieces of at most 45;
     * a top face at z=H and an inner vertical face.
     */
    private static List<int[]> cushion(boolean alongX, int n, int sgn, int[][] segs) {
        List<int[]> fs = new ArrayList<>();
        // The outer edge lies D beyond the nose, on the outward side.
        int o = n + sgn * D;
        for (int[] seg : segs) {
            List<Integer> cs = new ArrayList<>();
            // Pieces are at most 45 long; -186..-12 splits at -141, -96, -51, leaving a last piece
            // of 39.
            for (int c = seg[0]; c < seg[1]; c += 45) cs.add(c);
            cs.add(seg[1]);
            for (int i = 0; i < cs.size() - 1; i++) {
                int a = cs.get(i), b = cs.get(i + 1);
                // Each branch orders its vertices so the faces are counter-clockwise seen from
                // above and from the cloth; swapping a and b would turn a face away.
                if (alongX && sgn < 0) {            // right cushion at x=-100, inner normal +x
                    quad(fs, CUSH, o, a, H, n, a, H, n, b, H, o, b, H);
                    quad(fs, CUSH, n, a, 0, n, b, 0, n, b, H, n, a, H);
                } else if (alongX) {                // left cushion at x=+100, inner normal -x
                    quad(fs, CUSH, n, a, H, o, a, H, o, b, H, n, b, H);
                    quad(fs, CUSH, n, b, 0, n, a, 0, n, a, H, n, b, H);
                } else if (sgn < 0) {               // bottom cushion y=-200, inner normal +y
                    quad(fs, CUSH, a, o, H, b, o, H, b, n, H, a, n, H);
                    quad(fs, CUSH, b, n, 0, a, n, 0, a, n, H, b, n, H);
                } else {                            // top cushion y=+200, inner normal -y
                    quad(fs, CUSH, a, n, H, b, n, H, b, o, H, a, o, H);
                    quad(fs, CUSH, a, n, 0, b, n, 0, b, n, H, a, n, H);
                }
            }
        }
        return fs;
    }
}
