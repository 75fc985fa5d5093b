package gen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * Writes every resource the game loads into the class output folder: texts, menus, table,
 * sprites, sounds, the catalogue, the challenge tables, and last /flen.txt with the real sizes.
 * Usage: ResourceGen SOURCE_FOLDER OUTPUT_FOLDER (the source folder holds texts.txt).
 */
public final class ResourceGen {
    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        // Every file below is written into this folder, so it must exist first.
        out.mkdirs();
        writeTexts(new File(args[0], "texts.txt"), out);
        TableGen.write(out);
        MenuGen.write(out);
        uiSheets(out);
        Art.box(out, "font_main.png", 1, 1, 0xffffffff);
        Art.box(out, "logo1.png", 160, 80, 0xff2060a0);
        Art.box(out, "logo2.png", 160, 80, 0xffa06020);
        Art.write(out, "moregames", moreGames());
        // the catalogue's product images (BackdropScreen loads /<name>.png)
        String[] products = {"log", "bowling", "darts", "snooker"};
        // Product i gets colour 0xff204080 + i * 0x302000; for example "snooker" (i = 3) gets
        // 0xffb0a080. The alpha byte is unchanged for i up to 3.
        for (int i = 0; i < products.length; i++) {
            Art.box(out, products[i] + ".png", 120, 60, 0xff204080 + i * 0x302000);
        }
        Art.write(out, "chall.chl", challenges());
        // Must stay last: the index records the sizes of files already on disk, so a resource
        // written after it would be missing or have a stale size.
        writeIndex(out);
    }

    /**
     * /ui0.spr and /ui1.spr, the menu sheets: 64 frames of 16x16 one-colour boxes, except the frames the
     * menu code draws with a size, place or colour of their own. Each entry: frame, w, h, colour; frames
     * the code draws at a centre point with TOP|LEFT are offset by half their size.
     */
    static void uiSheets(File out) throws IOException {
        int white = 0xffffffff, teal = 0xff1e5a5a, orange = 0xffd08020;
        int[][] ui0 = {
            // 0..8 list row / popup panel and 21..29 the selected list row: 9-slice with a 2-pixel white border
            {0, 2, 2, white}, {1, 2, 16, white}, {2, 2, 2, white}, {3, 16, 2, white}, {4, 16, 16, teal},
            {5, 16, 2, white}, {6, 2, 2, white}, {7, 2, 16, white}, {8, 2, 2, white},
            {21, 2, 2, white}, {22, 2, 16, white}, {23, 2, 2, white}, {24, 16, 2, white}, {25, 16, 16, orange},
            {26, 16, 2, white}, {27, 2, 2, white}, {28, 2, 16, white}, {29, 2, 2, white},
            {9, 16, 16, 0xff3c8c8c}, {10, 16, 16, 0xff3c8c8c}, {11, 16, 16, 0xff3c8c8c},   // popup row
            {12, 16, 16, orange}, {13, 16, 16, orange}, {14, 16, 16, orange},             // popup row, selected
            {15, -6, 6, white}, {16, -8, 8, white}, {17, -10, 10, white},                 // cursor / busy pulse
            {18, -12, 12, 0xffff4040}, {19, -12, 12, 0xff802020},                         // blink
        };
        int[][] ui1 = {
            {3, -16, 16, 0xff40c040}, {4, -16, 16, 0xffe0c020}, {5, -16, 16, 0xff707070}, {6, -16, 16, 0xff4060ff},
            {15, -6, 6, white}, {16, -8, 8, white}, {17, -10, 10, white}, {18, -12, 12, 0xffff4040}, {19, -12, 12, 0xff802020},
            {32, 16, 6, white}, {33, 16, 6, white},                                       // list arrows
            {34, 12, 12, 0xffd0d040}, {35, 12, 12, 0xff40d0d0}, {36, 12, 12, 0xffd040d0}, // game type of a list row
            {37, -10, 10, 0xff707070}, {38, -10, 10, 0xff40ff40},                         // offline / online
            {39, -200, 100, 0xff207040},                                                  // challenge table
            {40, -8, 8, white}, {41, -8, 8, 0xffffe020}, {42, -8, 8, 0xff2040ff}, {43, -8, 8, 0xffff2020},
            {44, -8, 8, 0xffa020c0}, {45, -8, 8, 0xffff8000}, {46, -8, 8, 0xff20a020}, {47, -8, 8, 0xff802020},
            {48, -8, 8, 0xff000000}, {49, -8, 8, 0xfff0f080},                             // balls 0 (cue) .. 9
        };
        uiSheet(out, "ui0", 0xff2080c0, ui0);
        uiSheet(out, "ui1", 0xffc0c040, ui1);
    }

    /** One sheet: a negative width in an entry means centred on the draw point. */
    static void uiSheet(File out, String name, int colour, int[][] special) throws IOException {
        int[][] cells = new int[64][];
        int[] colours = new int[64];
        for (int i = 0; i < 64; i++) {
            // Each cell is {x, y, w, h, dx, dy} on a 16-column grid of 16-pixel boxes, so frame 17
            // sits at (16, 16) and the grid fills y 0..63.
            cells[i] = new int[] {i % 16 * 16, i / 16 * 16, 16, 16, 0, 0};
            colours[i] = colour;
        }
        for (int[] e : special) {
            int w = Math.abs(e[1]), h = e[2];
            // Any big frame is moved to (0, 64), below the grid, so a sheet can hold only one; two
            // would overlap.
            boolean big = w > 16 || h > 16;                  // the one big frame sits under the 16x16 grid
            cells[e[0]] = new int[] {big ? 0 : cells[e[0]][0], big ? 64 : cells[e[0]][1], w, h,
                e[1] < 0 ? -w / 2 : 0, e[1] < 0 ? -h / 2 : 0};
            colours[e[0]] = e[3];
        }
        Art.cells(out, name, cells, null, colours);
    }

    /** /hdr (one language) and /lang0: u8 encoding 0, u16 count, then per id u16 length + UTF-16BE chars. */
    static void writeTexts(File source, File out) throws IOException {
        TreeMap<Integer, String> texts = new TreeMap<Integer, String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(source), "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            int tab = line.indexOf('\t');
            // Lines starting with '#', and lines with no tab or a tab in column 0, are skipped. A
            // repeated id keeps its last text, and a non-numeric id throws NumberFormatException.
            if (tab > 0 && !line.startsWith("#")) {
                texts.put(Integer.valueOf(line.substring(0, tab).trim()), line.substring(tab + 1));
            }
        }
        in.close();
        // Ids missing below the highest id are written as empty strings. A file with no entries
        // makes lastKey throw NoSuchElementException.
        int count = texts.lastKey() + 1;
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        b.write(0);
        // The count and lengths are low byte first, but the characters below are high byte first.
        // Only the low 16 bits of the count survive.
        b.write(count);
        b.write(count >> 8);
        for (int id = 0; id < count; id++) {
            String t = texts.containsKey(id) ? texts.get(id) : "";
            // The length counts UTF-16 units, so a character outside the BMP counts as 2.
            b.write(t.length());
            b.write(t.length() >> 8);
            for (char ch : t.toCharArray()) {
                b.write(ch >> 8);
                b.write(ch);
            }
        }
        Art.write(out, "lang0", b.toByteArray());
        Art.write(out, "hdr", new byte[] {1});
    }

    /** The more-games catalogue: product names and the text ids ProductScreen shows. */
    static byte[] moreGames() {
        String[] names = {"BOWLING", "DARTS", "SNOOKER"};
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        b.write(0);
        b.write(names.length);
        for (String n : names) {
            b.write(n.length());
            // The names are ASCII, so the character count matches the byte count written.
            b.write(n.getBytes(), 0, n.length());
        }
        // Three ids per block, each low byte first: 540..542, 544..546, 548..550. The expression
        // parses as (base + i) >> 8.
        for (int base : new int[] {540, 544, 548}) {          // main text, category label, label
            for (int i = 0; i < names.length; i++) {
                b.write(base + i);
                b.write(base + i >> 8);
            }
        }
        // Eleven more ids follow: 552..562.
        for (int i = 0; i < 11; i++) {
            b.write(552 + i);
            b.write(552 + i >> 8);
        }
        return b.toByteArray();
    }

    /**
     * /chall.chl: 20 offsets, then per challenge: ball count, then (along 0..400, across 0..200,
     * ball number) triples. Positions are table coordinates; the cue ball is placed by the player.
     */
    static byte[] challenges() {
        int[][] tables = {
            {200, 100, 1},
            {300, 100, 1, 100, 50, 2},
            {380, 10, 3, 380, 190, 5},
            {200, 100, 8, 250, 100, 1},
            {390, 100, 1, 340, 60, 2, 340, 140, 3},
            {200, 10, 1, 200, 190, 2, 300, 100, 3},
            {300, 90, 1, 300, 110, 2, 312, 100, 3},
            {120, 40, 4, 280, 160, 5, 350, 100, 6},
            {250, 100, 1, 262, 94, 2, 262, 106, 3, 274, 100, 8},
            {380, 20, 1, 380, 180, 2, 20, 20, 3, 20, 180, 4},
            {200, 60, 1, 200, 140, 2, 300, 60, 3, 300, 140, 4},
            {390, 190, 1, 370, 170, 2, 350, 150, 3, 330, 130, 4},
            {200, 100, 9, 150, 100, 1, 250, 40, 2, 250, 160, 3},
            {100, 100, 1, 200, 100, 2, 300, 100, 3, 350, 100, 4, 380, 100, 5},
            {300, 50, 1, 300, 150, 2, 350, 100, 3, 250, 100, 4, 300, 100, 8},
            {390, 10, 1, 390, 190, 2, 10, 190, 3, 200, 5, 4, 200, 195, 5},
            {280, 100, 1, 292, 93, 2, 292, 107, 3, 304, 86, 4, 304, 100, 5, 304, 114, 6},
            {150, 30, 1, 150, 170, 2, 250, 30, 3, 250, 170, 4, 350, 70, 5, 350, 130, 6},
            {200, 100, 1, 220, 80, 2, 220, 120, 3, 240, 60, 4, 240, 140, 5, 260, 100, 9},
            {300, 100, 1, 312, 93, 2, 312, 107, 3, 324, 86, 4, 324, 100, 8, 324, 114, 5, 336, 93, 6, 336, 107, 7},
        };
        List<Integer> d = new ArrayList<Integer>();
        for (int i = 0; i < 20; i++) {
            d.add(0);
        }
        for (int i = 0; i < 20; i++) {
            // Offsets count int32 slots, not bytes. Challenge 0 starts at slot 20 (count 1 plus 3
            // values), so challenge 1 starts at 24.
            d.set(i, d.size());
            d.add(tables[i].length / 3);
            for (int k = 0; k < tables[i].length; k += 3) {
                // Each triple is written across first, then along, then the ball number, swapping
                // the first two values of the literal.
                d.add(tables[i][k + 1]);
                d.add(tables[i][k]);
                d.add(tables[i][k + 2]);
            }
        }
        java.nio.ByteBuffer bb = Art.le(d.size() * 4);
        for (int v : d) {
            bb.putInt(v);
        }
        return bb.array();
    }

    /** /flen.txt: "name size" CRLF lines for every resource, in name order. */
    static void writeIndex(File out) throws IOException {
        File[] files = out.listFiles();
        // All the files are in one folder, so sorting by path sorts by name.
        Arrays.sort(files);
        StringBuilder index = new StringBuilder();
        for (File f : files) {
            // Folders, class files and any earlier flen.txt are left out of the index.
            if (f.isFile() && !f.getName().endsWith(".class") && !f.getName().equals("flen.txt")) {
                index.append('/').append(f.getName()).append(' ').append(f.length()).append("\r\n");
            }
        }
        Art.write(out, "flen.txt", index.toString().getBytes("US-ASCII"));
    }
}
