package gen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the menu scripts /menu01.bin (front end), /menu02.bin (boot prompt) and /menu03.bin
 * (in-game menus) that GameLogic interprets: elements, fonts, resources, templates, screens.
 */
final class MenuGen {
    // key bits of a command: left, right, up, down, back, OK
    static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3, BACK = 5, OK = 6;
    static final int DYN = 0x8000;
    // texts written by the menus (ids of texts.txt)
    static final int T_OK = 30, T_NONE = 31, T_BACK = 126, T_SELECT = 600, T_ONOFF = 601, T_WAIT = 603,
            T_SOUND_Q = 604, T_SOUND = 605, T_VIBRATION = 606, T_OPTIONS = 607, T_PLAY = 608, T_HELP = 609,
            T_ABOUT = 610, T_EXIT = 611, T_MORE_GAMES = 612, T_TITLE = 613, T_ABOUT_BODY = 614, T_QUICK = 615,
            T_CAREER = 616, T_VS_CPU = 617, T_ONLINE = 618, T_MORE_MODES = 619, T_PRACTICE = 620,
            T_RESUME = 621, T_RESTART = 622, T_MAIN_MENU = 623, T_PLAY_AGAIN = 624, T_GAME_TYPE = 625,
            T_SINGLE = 626, T_CHALLENGES = 627, T_START = 628;

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (byte) v[i];
        }
        return r;
    }

    static byte[] u16(int v) {
        return b(v, v >> 8);
    }

    static byte[] be16(int v) {
        return b(v >> 8, v);
    }

    static byte[] s32(int v) {
        return b(v, v >> 8, v >> 16, v >> 24);
    }

    static byte[] be32(int v) {
        return b(v >> 24, v >> 16, v >> 8, v);
    }

    // ---- graphic elements
    static byte[] text(int group, int font) {
        return b(7, 1, 0, 0, group >> 8, group, 0, font, 0);
    }

    static byte[] wrap(int group) {
        return b(8, 1, 0, 0, group >> 8, group, 0, 0, 0, 0, 0, 0, 0);
    }

    static byte[] box(int w, int h, int fill, int border, boolean visible) {
        return b(5, visible ? 1 : 0, w, h, fill >> 16, fill >> 8, fill, border >> 16, border >> 8, border, 0, 0, 0, 0, 0);
    }

    static byte[] frame(int sprite, int frame) {
        return b(1, 1, sprite, frame, 0);
    }

    static byte[] number(int font) {
        return cat(b(12, 1, 0, 0, font, 0), be32(0));
    }

    // ---- patch lists: off = byte index inside the element (1 = visible)
    static byte[] lit(int elem, int off, int... vals) {
        return cat(b(elem, off - 1, vals.length), b(vals));
    }

    static byte[] var(int elem, int off, int n, int var) {
        return b(elem, off - 1, 0x80 | n, var);
    }

    static byte[] patches(byte[]... ps) {
        return cat(b(ps.length), cat(ps));
    }

    // ---- key records
    static byte[] c(int key, int op, int arg) {
        return b(key << 4 | op, arg);
    }

    static byte[] save(int key, int value, int slot) {
        return b(key << 4 | 7, value, slot);
    }

    static int header(int up, int down, int left, int right, int handler) {
        return (up & 63) | (down & 63) << 6 | (left & 63) << 12 | (right & 63) << 18 | handler << 24;
    }

    static byte[] keys(int header, byte[]... cmds) {
        byte[] body = cat(cmds);
        return cat(s32(header), b(body.length), body);
    }

    /** Header of item i of an n-item vertical list: up and down wrap at the ends. */
    static int vlist(int n, int i, int handler) {
        return header(i == 0 ? n - 1 : -1, i == n - 1 ? -(n - 1) : 1, 0, 0, handler);
    }

    // ---- nodes
    static byte[] rect(int x, int y, int w, int h) {
        return cat(u16(x), u16(y), u16(w), u16(h));
    }

    static byte[] cont(int x, int y, int w, int h, int frame, int selFrame, byte[]... children) {
        int t = (frame >= 0 ? 0x80 : 0) | (selFrame >= 0 ? 0x40 : 0);
        byte[] r = cat(b(t), rect(x, y, w, h), b(children.length));
        if (frame >= 0) {
            r = cat(r, b(frame));
        }
        if (selFrame >= 0) {
            r = cat(r, b(selFrame));
        }
        return cat(r, cat(children));
    }

    static byte[] leaf(int x, int y, int w, int h, int frame, int align, int widget) {
        return cat(b(2), rect(x, y, w, h), b(frame, widget << 2 | align));
    }

    static byte[] inst(int x, int y, int w, int h, int template, byte[] patches, byte[] keys) {
        return cat(b(keys != null ? 0x83 : 0x03), rect(x, y, w, h), b(template), patches, keys != null ? keys : new byte[0]);
    }

    static byte[] screen(byte[] root, int lsk, int rsk, int camera) {
        return cat(b(0, 0), be16(lsk), be16(rsk), b(255, 0x32, camera, 0), b(0, 0, 0, 0), root);
    }

    // ---- building blocks of the screens
    static final int TEXT_ITEM = 2, TEXT_LINE = 3, BODY = 4, NUMBER = 6;

    static byte[] label(int elem, int id) {
        return patches(lit(elem, 4, id >> 8, id, 0));
    }

    static byte[] item(int y, int id, byte[] keys) {
        return inst(20, y, 200, 20, 0, label(TEXT_ITEM, id), keys);
    }

    static byte[] title(int id, int y) {
        return inst(0, y, 240, 16, 2, label(TEXT_LINE, id), null);
    }

    static byte[] catcher(int header, byte[]... cmds) {
        return inst(0, 0, 1, 1, 1, patches(), keys(header, cmds));
    }

    /** A line whose text is group gv[groupVar] + gv[indexVar], or text id + gv[indexVar]. */
    static byte[] varLine(int y, int id, int groupVar, int indexVar) {
        byte[] group = groupVar >= 0 ? var(TEXT_LINE, 4, 2, groupVar) : lit(TEXT_LINE, 4, id >> 8, id);
        return inst(0, y, 240, 16, 2, indexVar >= 0 ? patches(group, var(TEXT_LINE, 6, 1, indexVar)) : patches(group, lit(TEXT_LINE, 6, 0)), null);
    }

    static byte[] body(int x, int y, int w, int h, byte[] patches) {
        return inst(x, y, w, h, 3, patches, null);
    }

    static byte[] page(byte[]... children) {
        return cont(0, 0, 240, 304, -1, -1, children);
    }

    /** A vertical list of buttons under a title; each entry is {text id, handler, commands...}. */
    static byte[] list(int titleId, int top, Object[][] entries, byte[]... extra) {
        int n = entries.length;
        byte[][] nodes = new byte[n + 1 + extra.length][];
        nodes[0] = title(titleId, 40);
        for (int i = 0; i < n; i++) {
            byte[][] cmds = new byte[entries[i].length - 2][];
            for (int k = 2; k < entries[i].length; k++) {
                cmds[k - 2] = (byte[]) entries[i][k];
            }
            nodes[i + 1] = item(top + 28 * i, (Integer) entries[i][0], keys(vlist(n, i, (Integer) entries[i][1]), cmds));
        }
        System.arraycopy(extra, 0, nodes, n + 1, extra.length);
        return page(nodes);
    }

    static Object[] e(int id, int handler, byte[]... cmds) {
        Object[] r = new Object[cmds.length + 2];
        r[0] = id;
        r[1] = handler;
        System.arraycopy(cmds, 0, r, 2, cmds.length);
        return r;
    }

    // ---- file layout
    static final byte[][] ELEMENTS = {
        box(200, 20, 0x1e5a5a, 0xffffff, true),   // 0 item box
        box(200, 20, 0xd08020, 0xffffff, true),   // 1 selected item box
        text(0, 0),                               // 2 item label
        text(0, 0),                               // 3 title / value line
        wrap(0),                                  // 4 wrapped body
        box(1, 1, 0, 0, false),                   // 5 invisible
        number(0),                                // 6 decimal number
        frame(1, 39),                             // 7 challenge table preview
        frame(0, 18),                             // 8 widget frame
    };
    static final String[][] RESOURCES = {{"/ui0.spr", "", ""}, {"/ui1.spr", "", ""}, {"/font_main.png", "", ""}};
    static final byte[][] TEMPLATES = {
        cat(b(0), patches(), cont(0, 0, 200, 20, 0, 1, leaf(0, 3, 200, 14, TEXT_ITEM, 2, 0))), // 0 button
        cat(b(0), patches(), leaf(0, 0, 1, 1, 5, 0, 0)),                                       // 1 key catcher
        cat(b(0), patches(), leaf(0, 0, 240, 16, TEXT_LINE, 2, 0)),                            // 2 text line
        cat(b(0), patches(), leaf(0, 0, 220, 200, BODY, 0, 0)),                                // 3 wrapped body
        cat(b(0), patches(), leaf(0, 0, 240, 16, NUMBER, 2, 0)),                               // 4 number line
    };

    static byte[] menu(Map<Integer, byte[]> screens, byte[] other, int start, int count) {
        int table = ELEMENTS.length * 2;
        byte[] offsets = new byte[0], bodies = new byte[0];
        for (byte[] el : ELEMENTS) {
            offsets = cat(offsets, u16(table + bodies.length));
            bodies = cat(bodies, el);
        }
        byte[] elements = cat(offsets, bodies);
        byte[] fonts = new byte[0];
        for (int i = 0; i < 3; i++) {
            fonts = cat(fonts, b(2, 14, 0, 0, 0, 0));
        }
        byte[] res = b(RESOURCES.length);
        for (String[] r : RESOURCES) {
            res = cat(res, (r[0] + "\0" + r[1] + "\0" + r[2] + "\0").getBytes());
        }
        int pos = 18;
        int elemStart = pos;
        pos += elements.length;
        int elemEnd = pos;
        pos += fonts.length;
        int resPos = pos;
        pos += res.length;
        int tmplTable = pos;
        pos += 2 * TEMPLATES.length;
        byte[] tmplOffsets = new byte[0];
        for (byte[] t : TEMPLATES) {
            tmplOffsets = cat(tmplOffsets, u16(pos));
            pos += t.length;
        }
        int screenTable = pos;
        pos += 1 + 2 * count;
        Map<byte[], Integer> placed = new HashMap<byte[], Integer>();
        byte[] screenOffsets = new byte[0], blob = new byte[0];
        for (int id = 0; id < count; id++) {
            byte[] rec = screens.containsKey(id) ? screens.get(id) : other;
            if (!placed.containsKey(rec)) {
                placed.put(rec, pos + blob.length);
                blob = cat(blob, rec);
            }
            screenOffsets = cat(screenOffsets, u16(placed.get(rec)));
        }
        byte[] h = new byte[18];
        System.arraycopy(u16(screenTable), 0, h, 2, 2);
        System.arraycopy(u16(tmplTable), 0, h, 4, 2);
        System.arraycopy(u16(elemStart), 0, h, 6, 2);
        System.arraycopy(u16(elemEnd), 0, h, 8, 2);
        System.arraycopy(u16(resPos), 0, h, 12, 2);
        h[16] = (byte) start;
        return cat(h, elements, fonts, res, tmplOffsets, cat(TEMPLATES), b(count), screenOffsets, blob);
    }

    /** Sound and vibration rows with their value lines, as in the options screens. */
    static byte[] options(byte[] back) {
        return page(title(T_OPTIONS, 40),
                inst(20, 80, 200, 20, 0, label(TEXT_ITEM, T_SOUND), keys(vlist(2, 0, 30), back)), varLine(104, T_ONOFF, -1, 0),
                inst(20, 130, 200, 20, 0, label(TEXT_ITEM, T_VIBRATION), keys(vlist(2, 1, 31), back)), varLine(154, T_ONOFF, -1, 1));
    }

    /** Help page: title group gv0 + gv1, body text gv2 + gv3. */
    static byte[] helpPage(byte[] back) {
        return page(varLine(40, 0, 0, 1), body(10, 70, 220, 200, patches(var(BODY, 4, 2, 2), var(BODY, 6, 1, 3))),
                catcher(header(0, 0, 0, 0, 11), back));
    }

    static void write(File dir) throws IOException {
        Art.write(dir, "menu02.bin", menu02());
        Art.write(dir, "menu01.bin", menu01());
        Art.write(dir, "menu03.bin", menu03());
    }

    static byte[] menu02() {
        Map<Integer, byte[]> s = new HashMap<Integer, byte[]>();
        byte[] sound = screen(page(title(T_SOUND_Q, 100),
                inst(0, 140, 240, 16, 2, patches(lit(TEXT_LINE, 4, T_ONOFF >> 8, T_ONOFF), var(TEXT_LINE, 6, 1, 0)),
                        keys(header(0, 0, 0, 0, 30), c(OK, 6, 0)))), T_OK, T_NONE, 0);
        s.put(0, sound);
        s.put(1, sound);
        return menu(s, screen(page(), T_NONE, T_NONE, 0), 1, 2);
    }

    static byte[] menu01() {
        Map<Integer, byte[]> s = new HashMap<Integer, byte[]>();
        byte[] toMain = c(BACK, 1, 0);
        Object[][] main = {e(T_PLAY, 255, c(OK, 1, 4)), e(T_OPTIONS, 255, c(OK, 1, 3)), e(T_HELP, 255, c(OK, 1, 21)),
            e(T_ABOUT, 255, c(OK, 1, 20)), e(T_EXIT, 255, c(OK, 6, 1))};
        s.put(1, screen(list(T_TITLE, 90, main), T_SELECT, T_NONE, 1));
        Object[][] mainMore = {main[0], main[1], main[2], main[3], e(T_MORE_GAMES, 255, c(OK, 6, 8)), main[4]};
        s.put(0, screen(list(T_TITLE, 80, mainMore), T_SELECT, T_NONE, 1));
        s.put(3, screen(options(toMain), T_NONE, T_BACK, 1));
        // Play: the cursor gives menuMode 2, 0, 1, 5 for the first four rows
        Object[][] online = {e(T_QUICK, 255, c(OK, 6, 5), toMain), e(T_CAREER, 255, c(OK, 6, 5), toMain),
            e(T_VS_CPU, 255, c(OK, 6, 5), toMain), e(T_ONLINE, 52, toMain), e(T_MORE_MODES, 255, c(OK, 1, 9), toMain),
            e(T_PRACTICE, 14, toMain)};
        Object[][] offline = {online[0], online[1], online[2], online[4], online[5]};
        s.put(4, screen(list(T_PLAY, 70, online), T_SELECT, T_BACK, 1));
        s.put(5, s.get(4));
        s.put(6, screen(list(T_PLAY, 70, offline), T_SELECT, T_BACK, 1));
        s.put(7, s.get(6));
        // more modes: the cursor gives menuMode 3, 0, 4
        byte[] toPlay = c(BACK, 1, 4);
        Object[][] modes = {e(T_SINGLE, 255, c(OK, 6, 5), toPlay), e(T_CAREER, 255, c(OK, 6, 5), toPlay),
            e(T_CHALLENGES, 255, c(OK, 6, 5), toPlay)};
        s.put(9, screen(list(T_MORE_MODES, 90, modes), T_SELECT, T_BACK, 1));
        s.put(10, s.get(9));
        // game type: handlers 1..3 keep the choice, OK starts the game
        Object[][] types = {e(206, 1, c(OK, 6, 0), toPlay), e(207, 2, c(OK, 6, 0), toPlay), e(208, 3, c(OK, 6, 0), toPlay)};
        s.put(12, screen(list(T_GAME_TYPE, 90, types, varLine(60, 0, 1, -1)), T_START, T_BACK, 1));
        // about: dynamic "Version x" line and the body
        s.put(20, screen(page(varLine(40, 0, 0, -1), body(10, 70, 220, 200, label(BODY, T_ABOUT_BODY)),
                catcher(header(0, 0, 0, 0, 255), toMain)), T_NONE, T_BACK, 0));
        Object[][] topics = new Object[5][];
        for (int i = 0; i < 5; i++) {
            topics[i] = e(629 + i, 255, save(OK, i + 1, 20), c(OK, 1, 22), toMain);
        }
        s.put(21, screen(list(T_HELP, 80, topics), T_SELECT, T_BACK, 1));
        s.put(22, screen(helpPage(c(BACK, 1, 21)), T_NONE, T_BACK, 0));
        byte[] wait = screen(page(title(T_WAIT, 140), catcher(header(0, 0, 0, 0, 255), toMain)), T_NONE, T_BACK, 0);
        s.put(37, screen(page(title(T_ONLINE, 40), body(10, 70, 220, 200, label(BODY, 634)),
                catcher(header(0, 0, 0, 0, 255), c(OK, 1, 0))), T_OK, T_NONE, 0));
        return menu(s, wait, 0, 41);
    }

    static byte[] menu03() {
        Map<Integer, byte[]> s = new HashMap<Integer, byte[]>();
        Object[][] pause = {e(T_RESUME, 255, c(OK, 6, 0), c(BACK, 6, 0)), e(T_RESTART, 255, c(OK, 6, 7), c(BACK, 6, 0)),
            e(T_OPTIONS, 255, c(OK, 1, 7), c(BACK, 6, 0)), e(T_HELP, 255, c(OK, 1, 8), c(BACK, 6, 0)),
            e(T_MAIN_MENU, 255, c(OK, 6, 1), c(BACK, 6, 0))};
        byte[] paused = screen(list(T_PLAY, 80, pause), T_SELECT, T_BACK, 1);
        Object[][] over = {e(T_PLAY_AGAIN, 255, c(OK, 6, 7)), e(T_MAIN_MENU, 255, c(OK, 6, 1))};
        byte[] finished = screen(list(T_PLAY, 100, over), T_SELECT, T_NONE, 1);
        for (int i = 1; i <= 6; i++) {
            s.put(i, i % 2 == 0 ? paused : finished);
        }
        s.put(7, screen(options(c(BACK, 3, 0)), T_NONE, T_BACK, 1));
        // help topics in game, then the page (handler 11 returns to the topics)
        Object[][] topics = new Object[5][];
        for (int i = 0; i < 5; i++) {
            topics[i] = e(629 + i, 255, save(OK, i + 1, 20), c(OK, 1, 9), c(BACK, 1, 2));
        }
        s.put(8, screen(list(T_HELP, 80, topics), T_SELECT, T_BACK, 1));
        s.put(9, screen(page(varLine(40, 0, 0, 1), body(10, 70, 220, 200, patches(var(BODY, 4, 2, 2), var(BODY, 6, 1, 3))),
                catcher(header(0, 0, 0, 0, 255), c(BACK, 1, 8))), T_NONE, T_BACK, 0));
        byte[] empty = screen(page(), T_NONE, T_NONE, 0);
        return menu(s, empty, 39, 40);
    }
}
