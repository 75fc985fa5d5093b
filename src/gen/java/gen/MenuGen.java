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
            T_CAREER = 616, T_VS_CPU = 617, T_ONLINE = 618, T_STOP = 766, T_MORE_MODES = 619, T_PRACTICE = 620,
            T_RESUME = 621, T_RESTART = 622, T_MAIN_MENU = 623, T_PLAY_AGAIN = 624, T_GAME_TYPE = 625,
            T_SINGLE = 626, T_CHALLENGES = 627, T_START = 628, T_GAME_TYPE_CODE = 206,
            T_RESET = 700, T_RESET_Q = 701, T_YES = 702, T_NO = 703, T_LEVEL = 704, T_LOCKED = 705, T_COACH = 707,
            T_REWARD = 710, T_WELL_DONE = 712, T_RANK_NAMES = 730, T_RANK = 740, T_TABS = 750, T_NO_GAMES = 754,
            T_NO_FRIENDS = 756, T_FIND = 758, T_QUICK_BODY = 759, T_WAITING = 760, T_STOP_WAIT = 761, T_LINK = 762,
            T_LINK_BODY = 763, T_KEYPAD = 764, T_MY_ACCOUNT = 765, T_DIGITS = 770, T_DEL = 780, T_CONNECTING = 781,
            T_LINKED = 782, T_LINKED_BODY = 783, T_NET_ERROR = 784, T_NET_ERROR_BODY = 785, T_LOGIN_NEEDED = 786,
            T_NOT_FOUND = 787, T_BAD_CODE = 788, T_ABANDON_Q = 789, T_CHALLENGE_TYPE = 790, T_ACCOUNT_BODY = 791;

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

    /** A wrapped text; its template's leaf, not the instance, sets the width the text is wrapped in. */
    static byte[] body(int x, int y, int w, int h, byte[] patches) {
        return inst(x, y, w, h, w < 220 ? 10 : 3, patches, null);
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
        box(220, 262, 0x103838, 0xffffff, true),  // 9 panel of the in-game menus
    };
    static final String[][] RESOURCES = {{"/ui0.spr", "", ""}, {"/ui1.spr", "", ""}, {"/font_main.png", "", ""}};
    static final byte[][] TEMPLATES = {
        cat(b(0), patches(), cont(0, 0, 200, 20, 0, 1, leaf(0, 3, 200, 14, TEXT_ITEM, 2, 0))), // 0 button
        cat(b(0), patches(), leaf(0, 0, 1, 1, 5, 0, 0)),                                       // 1 key catcher
        cat(b(0), patches(), leaf(0, 0, 240, 16, TEXT_LINE, 2, 0)),                            // 2 text line
        cat(b(0), patches(), leaf(0, 0, 220, 200, BODY, 0, 0)),                                // 3 wrapped body
        cat(b(0), patches(), leaf(0, 0, 50, 16, NUMBER, 2, 0)),                                // 4 number
        cat(b(0), patches(), leaf(0, 0, 190, 16, TEXT_LINE, 0, 0)),                            // 5 left-aligned line
        cat(b(0), patches(), cont(0, 0, 56, 18, 0, -1, leaf(0, 2, 56, 14, TEXT_ITEM, 2, 0))),  // 6 lobby tab
        cat(b(0), patches(), cont(0, 0, 56, 18, 1, -1, leaf(0, 2, 56, 14, TEXT_ITEM, 2, 0))),  // 7 current lobby tab
        cat(b(0), patches(), cont(0, 0, 64, 24, 0, 1, leaf(0, 5, 64, 14, TEXT_ITEM, 2, 0))),   // 8 keypad key
        cat(b(0), patches(), leaf(0, 0, 70, 16, TEXT_LINE, 2, 0)),                             // 9 column head
        cat(b(0), patches(), leaf(0, 0, 200, 200, BODY, 0, 0)),                                // 10 narrow wrapped body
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

    /** A left-aligned line at x, y: text id + gv[indexVar] (indexVar < 0: index 0), group gv[groupVar] if groupVar >= 0. */
    static byte[] leftLine(int x, int y, int id, int groupVar, int indexVar) {
        byte[] group = groupVar >= 0 ? var(TEXT_LINE, 4, 2, groupVar) : lit(TEXT_LINE, 4, id >> 8, id);
        return inst(x, y, 190, 16, 5, patches(group, indexVar >= 0 ? var(TEXT_LINE, 6, 1, indexVar) : lit(TEXT_LINE, 6, 0)), null);
    }

    /** Wrapped body text id + gv[indexVar] (indexVar < 0: the text id itself). */
    static byte[] bodyText(int x, int y, int w, int h, int id, int indexVar) {
        return body(x, y, w, h, indexVar >= 0 ? patches(lit(BODY, 4, id >> 8, id), var(BODY, 6, 1, indexVar)) : label(BODY, id));
    }

    /** A leaf that only runs the screen's widget code (invisible frame 5). */
    static byte[] widget(int x, int y, int w, int h, int widget) {
        return leaf(x, y, w, h, 5, 0, widget);
    }

    /** The lobby tabs Games, Friends, Quick, Account (ids 23, 24, 25/26, 27/28) with tab `current` lit. */
    static byte[] tabs(int current) {
        byte[][] t = new byte[4][];
        for (int i = 0; i < 4; i++) {
            t[i] = inst(4 + 58 * i, 4, 56, 18, i == current ? 7 : 6, label(TEXT_ITEM, T_TABS + i), null);
        }
        return cont(0, 0, 240, 26, -1, -1, t);
    }

    /** An information page: title, wrapped body, and a key catcher. */
    static byte[] infoPage(int titleId, int bodyId, int header, byte[]... cmds) {
        return page(title(titleId, 40), bodyText(10, 70, 220, 200, bodyId, -1), catcher(header, cmds));
    }

    // on-screen keypad: keys 1..9, Del, 0, OK in 4 rows of 3; handler screens 41..52 (digits 1..9 and 0 with
    // handlers 71..80, Del 81, OK 53) run their handler once and return to the keypad
    static final int KEYPAD_FIRST = 41;
    static final int[] KEY_LABELS = {T_DIGITS + 1, T_DIGITS + 2, T_DIGITS + 3, T_DIGITS + 4, T_DIGITS + 5, T_DIGITS + 6,
        T_DIGITS + 7, T_DIGITS + 8, T_DIGITS + 9, T_DEL, T_DIGITS, T_OK};
    static final int[] KEY_SCREENS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 9, 11};   // + KEYPAD_FIRST

    /** The keypad: with keys, a cursor over the 12 keys; without, the same picture and a catcher with the handler. */
    static byte[] keypad(boolean withKeys, int handler) {
        byte[][] nodes = new byte[15][];
        nodes[0] = title(T_LINK, 40);
        nodes[1] = inst(20, 70, 200, 20, 0, label(TEXT_ITEM, T_NONE), null);
        nodes[2] = widget(20, 70, 200, 34, 13);
        for (int k = 0; k < 12; k++) {
            int row = k / 3, col = k % 3;
            int up = row == 0 ? 9 : -3, down = row == 3 ? -9 : 3, left = col == 0 ? 2 : -1, right = col == 2 ? -2 : 1;
            byte[] keys = withKeys ? keys(header(up, down, left, right, 255), c(OK, 1, KEYPAD_FIRST + KEY_SCREENS[k]), c(BACK, 1, 28)) : null;
            nodes[3 + k] = inst(14 + 74 * col, 110 + 34 * row, 64, 24, 8, label(TEXT_ITEM, KEY_LABELS[k]), keys);
        }
        byte[] root = page(nodes);
        return withKeys ? root : cont(0, 0, 240, 304, -1, -1, root, catcher(header(0, 0, 0, 0, handler)));
    }

    static void write(File dir) throws IOException {
        Art.write(dir, "menu02.bin", menu02());
        Art.write(dir, "menu01.bin", menu01());
        Art.write(dir, "menu03.bin", GameMenus.menu03());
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
            e(T_VS_CPU, 255, c(OK, 6, 5), toMain), e(T_ONLINE, 60, toMain), e(T_MORE_MODES, 255, c(OK, 1, 9), toMain),
            e(T_PRACTICE, 14, toMain)};
        Object[][] offline = {online[0], online[1], online[2], online[4], online[5]};
        s.put(4, screen(list(T_PLAY, 70, online), T_SELECT, T_BACK, 1));
        s.put(5, s.get(4));
        s.put(6, screen(list(T_PLAY, 70, offline), T_SELECT, T_BACK, 1));
        s.put(7, s.get(6));
        // more modes: the cursor gives menuMode 3, 0, 4; the fourth row asks before erasing the progress
        byte[] toPlay = c(BACK, 1, 4);
        Object[][] modes = {e(T_SINGLE, 255, c(OK, 6, 5), toPlay), e(T_CAREER, 255, c(OK, 6, 5), toPlay),
            e(T_CHALLENGES, 255, c(OK, 6, 5), toPlay), e(T_RESET, 255, c(OK, 1, 13), toPlay)};
        s.put(9, screen(list(T_MORE_MODES, 80, modes), T_SELECT, T_BACK, 1));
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
        s.put(13, screen(infoPage(T_RESET, T_RESET_Q, header(0, 0, 0, 0, 13)), T_YES, T_NO, 0));
        // career map: the code draws the 18 cells (y 118..283) and the cursor; handler 9 moves it and sets
        // gv0-gv7: gv1 rank, gv2 opponent, gv3 game type, gv4 19 + average rank, gv5 open, gv6 its label, gv7 shown
        s.put(16, screen(page(title(T_CAREER, 4), widget(8, 4, 32, 32, 10),
                leftLine(48, 26, 485, -1, 2), leftLine(48, 44, T_GAME_TYPE_CODE, -1, 3), leftLine(48, 62, T_RANK, -1, 1),
                leftLine(48, 80, 0, 6, -1),
                inst(150, 80, 88, 16, 5, patches(lit(TEXT_LINE, 4, T_RANK_NAMES - 19 >> 8, T_RANK_NAMES - 19),
                        var(TEXT_LINE, 6, 1, 4), var(TEXT_LINE, 1, 1, 7)), null),
                leftLine(48, 98, T_LOCKED, -1, 5),
                catcher(header(0, 0, 0, 0, 9), c(OK, 6, 7), c(BACK, 1, 4))), T_SELECT, T_BACK, 0));
        // level info: the opponent's face and the level text 441 + gv0
        s.put(17, screen(page(title(T_LEVEL, 40), widget(104, 66, 32, 32, 10), bodyText(10, 110, 220, 160, 441, 0),
                catcher(header(0, 0, 0, 0, 255), c(OK, 6, 3), c(BACK, 1, 16))), T_START, T_BACK, 0));
        // challenge grid: the code draws the 20 cells (y 127..277); the preview shows the table under the cursor
        s.put(18, screen(page(title(T_CHALLENGES, 4), widget(20, 22, 200, 100, 11),
                catcher(header(0, 0, 0, 0, 8), c(OK, 6, 6), c(BACK, 1, 4))), T_SELECT, T_BACK, 0));
        // challenge info: title gv1 (204/213), the table, the task 100 + gv0; handler 10 goes back to 18 or 16
        s.put(19, screen(page(varLine(20, 0, 1, -1), widget(20, 44, 200, 100, 11), bodyText(10, 156, 220, 120, 100, 0),
                catcher(header(0, 0, 0, 0, 10), c(OK, 6, 3))), T_START, T_BACK, 0));
        // practice with the coach (face 13); handler 15 starts the practice game
        s.put(32, screen(page(title(T_PRACTICE, 40), widget(104, 66, 32, 32, 10), bodyText(10, 110, 220, 160, T_COACH, -1),
                catcher(header(0, 0, 0, 0, 15), toPlay)), T_START, T_BACK, 0));
        // reward after the career: gv0 0 = the finals are open, 1 = everything mastered
        s.put(33, screen(page(title(T_WELL_DONE, 40), widget(104, 66, 32, 32, 10), bodyText(10, 110, 220, 160, T_REWARD, 0),
                catcher(header(0, 0, 0, 0, 255), c(OK, 1, 16))), T_OK, T_NONE, 0));

        // ---- online lobby: tabs 23 games, 24 friends, 25/26 quick match, 27/28 account
        byte[] toPlayMenu = c(BACK, 1, 4);
        s.put(23, screen(page(tabs(0), varLine(120, T_NO_GAMES, -1, 180), widget(10, 28, 220, 250, 12),
                catcher(header(0, 0, 0, 0, 62))), T_OPTIONS, T_BACK, 0));
        s.put(24, screen(page(tabs(1), varLine(120, T_NO_FRIENDS, -1, 180), widget(10, 28, 220, 250, 12),
                catcher(header(0, 0, 0, 0, 63))), T_OPTIONS, T_BACK, 0));
        s.put(25, screen(page(tabs(2), title(T_QUICK, 40), bodyText(10, 70, 220, 110, T_QUICK_BODY, -1),
                item(200, T_FIND, keys(vlist(2, 0, 64))), item(228, T_MY_ACCOUNT, keys(vlist(2, 1, 65), c(OK, 1, 27)))),
                T_SELECT, T_BACK, 1));
        s.put(26, screen(page(tabs(2), title(T_WAITING, 60), widget(104, 100, 32, 32, 15), bodyText(10, 150, 220, 100, T_STOP_WAIT, -1),
                catcher(header(0, 0, 0, 0, 64))), T_STOP, T_BACK, 0));
        s.put(27, screen(page(tabs(3), title(T_MY_ACCOUNT, 40), bodyText(10, 70, 220, 200, T_ACCOUNT_BODY, -1),
                catcher(header(0, 0, 0, 0, 65), c(OK, 1, 28))), T_OK, T_BACK, 0));
        // link an account: the 9 digits (widget 13, handler 67 types them; OK logs in), or the keypad (66)
        s.put(28, screen(page(tabs(3), title(T_LINK, 40), bodyText(10, 64, 220, 60, T_LINK_BODY, -1),
                inst(20, 130, 200, 20, 0, label(TEXT_ITEM, T_NONE), keys(vlist(2, 0, 67), toPlayMenu)), widget(20, 130, 200, 34, 13),
                item(172, T_KEYPAD, keys(vlist(2, 1, 66)))), T_OK, T_BACK, 1));
        s.put(29, screen(keypad(true, 255), T_SELECT, T_BACK, 1));
        for (int k = 0; k < 12; k++) {
            int handler = k < 9 ? 71 + k : k == 9 ? 80 : k == 10 ? 81 : 53;
            s.put(KEYPAD_FIRST + k, screen(keypad(false, handler), T_SELECT, T_BACK, 0));
        }
        s.put(30, screen(page(title(T_CONNECTING, 100), widget(104, 130, 32, 32, 15),
                catcher(header(0, 0, 0, 0, 255), toPlayMenu)), T_NONE, T_BACK, 0));
        s.put(31, screen(infoPage(T_LINKED, T_LINKED_BODY, header(0, 0, 0, 0, 60), toPlayMenu), T_OK, T_BACK, 0));
        // connection error: gv1 blinks the headline; OK tries again (validate, then the lists)
        s.put(34, screen(page(inst(0, 40, 240, 16, 2, patches(lit(TEXT_LINE, 4, T_NET_ERROR >> 8, T_NET_ERROR, 0),
                        var(TEXT_LINE, 1, 1, 1)), null), widget(112, 14, 16, 16, 14),
                bodyText(10, 70, 220, 200, T_NET_ERROR_BODY, -1), catcher(header(0, 0, 0, 0, 60), toPlayMenu)), T_OK, T_BACK, 0));
        s.put(36, screen(infoPage(T_ONLINE, T_LOGIN_NEEDED, header(0, 0, 0, 0, 255), c(OK, 1, 28), toPlayMenu), T_OK, T_BACK, 0));
        s.put(38, screen(infoPage(T_ONLINE, T_NOT_FOUND, header(0, 0, 0, 0, 255), c(OK, 6, 9), toPlayMenu), T_OK, T_BACK, 0));
        s.put(39, screen(infoPage(T_ONLINE, T_BAD_CODE, header(0, 0, 0, 0, 255), c(OK, 1, 28), toPlayMenu), T_OK, T_BACK, 0));
        // the chosen game of the list: abandon it (handler 55), or back to the list
        s.put(40, screen(infoPage(T_ONLINE, T_ABANDON_Q, header(0, 0, 0, 0, 55), c(BACK, 1, 23)), T_YES, T_NO, 0));
        // game type of a friend challenge: handlers 56..58 choose it, OK sends the challenge
        Object[][] challenge = {e(206, 56, c(BACK, 1, 24)), e(207, 57, c(BACK, 1, 24)), e(208, 58, c(BACK, 1, 24))};
        s.put(14, screen(list(T_GAME_TYPE, 100, challenge, title(T_CHALLENGE_TYPE, 66)), T_START, T_BACK, 1));

        byte[] wait = screen(page(title(T_WAIT, 140), catcher(header(0, 0, 0, 0, 255), toMain)), T_NONE, T_BACK, 0);
        s.put(37, screen(page(title(T_ONLINE, 40), body(10, 70, 220, 200, label(BODY, 634)),
                catcher(header(0, 0, 0, 0, 255), c(OK, 1, 0))), T_OK, T_NONE, 0));
        return menu(s, wait, 0, KEYPAD_FIRST + 12);
    }
}
