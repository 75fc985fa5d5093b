package gen;

import static gen.MenuGen.*;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-game menus, /menu03.bin: pause and game-over menus, the rule dialogs that hand their
 * answer back to Config, the start and result messages, statistics and the loading tips.
 */
final class GameMenus {
    static final int T_REPLAY = 800, T_STATISTICS = 801, T_CONCEDE = 802, T_CONCEDE_Q = 803,
            T_RESTART_Q = 806, T_PUSH_Q = 807, T_FOUL_CHOICE = 808, T_FROM_HERE = 809,
            T_IN_HAND = 810, T_AGAIN = 811, T_PUSHED = 812, T_PASS_BACK = 813, T_FOUL = 814, T_RERACK = 815,
            T_CONTINUE = 816, T_REMATCH = 817, T_QUIT = 818, T_NEW_TABLE = 819, T_STATS_HEAD = 820, T_YOUR_TURN = 827,
            T_BADGE = 829, T_LOST = 830, T_OPPONENT = 831, T_TIPS = 650;

    /** The panel the in-game menus are drawn on, over the table. */
    static byte[] panel(int y, int h) {
        return leaf(10, y, 220, h, 9, 0, 0);
    }

    /** MenuGen.list on the panel: the panel first, as nodes are drawn in tree order. */
    static byte[] sheet(int titleId, int top, Object[][] entries, byte[]... extra) {
        byte[][] all = new byte[extra.length + 2][];
        all[0] = panel(24, 262);
        all[1] = list(titleId, top, entries);
        System.arraycopy(extra, 0, all, 2, extra.length);
        return page(all);
    }

    /** A dialog: a wrapped question above a list of answers. */
    static byte[] dialog(int question, int top, Object[][] answers) {
        return screen(sheet(T_NONE, top, answers, body(20, 50, 200, top - 60, label(BODY, question))), T_SELECT, T_NONE, 1);
    }

    /** A message (one line from gv0 + gv1, or a wrapped text) that OK leaves with the commands. */
    static byte[] message(byte[] text, byte[]... cmds) {
        return screen(page(panel(90, 130), text, catcher(header(0, 0, 0, 0, 255), cmds)), T_OK, T_NONE, 0);
    }


    static byte[] menu03() {
        Map<Integer, byte[]> s = new HashMap<Integer, byte[]>();
        byte[] resume = c(BACK, 6, 0);
        byte[] toPause = c(BACK, 1, 1);
        Object[] replay = e(T_REPLAY, 255, c(OK, 6, 22), resume);
        Object[] options = e(T_OPTIONS, 255, c(OK, 1, 7), resume);
        Object[] help = e(T_HELP, 255, c(OK, 1, 8), resume);
        Object[] statistics = e(T_STATISTICS, 255, c(OK, 1, 25), resume);
        Object[] mainMenu = e(T_MAIN_MENU, 255, c(OK, 6, 1), resume);
        // 2 pause, 4 online pause, 6 challenge pause; 1, 3, 5 the same after the game
        s.put(2, screen(sheet(T_PLAY, 62, new Object[][] {e(T_RESUME, 255, c(OK, 6, 0), resume), replay,
            e(T_RESTART, 255, c(OK, 1, 18), resume), options, help, statistics, e(T_CONCEDE, 255, c(OK, 1, 10), resume),
            mainMenu}), T_SELECT, T_BACK, 1));
        s.put(4, screen(sheet(T_ONLINE, 80, new Object[][] {e(T_RESUME, 255, c(OK, 6, 0), resume), replay, options,
            help, statistics, mainMenu}), T_SELECT, T_BACK, 1));
        s.put(6, screen(sheet(T_CHALLENGES, 80, new Object[][] {e(T_RESUME, 255, c(OK, 6, 0), resume), replay,
            e(T_RESTART, 255, c(OK, 6, 7), resume), options, help, e(T_QUIT, 255, c(OK, 6, 21), resume)}), T_SELECT, T_BACK, 1));
        Object[] again = e(T_PLAY_AGAIN, 255, c(OK, 6, 7));
        Object[] overStats = e(T_STATISTICS, 255, c(OK, 1, 25));
        s.put(1, screen(sheet(T_PLAY, 90, new Object[][] {again, overStats, e(T_MAIN_MENU, 255, c(OK, 6, 1))}), T_SELECT, T_NONE, 1));
        s.put(3, screen(sheet(T_ONLINE, 90, new Object[][] {e(T_REMATCH, 255, c(OK, 6, 26)), overStats,
            e(T_MAIN_MENU, 255, c(OK, 6, 1))}), T_SELECT, T_NONE, 1));
        s.put(5, screen(sheet(T_CHALLENGES, 90, new Object[][] {e(T_CONTINUE, 255, c(OK, 6, 21)), again}), T_SELECT, T_NONE, 1));
        s.put(7, screen(page(panel(24, 262), MenuGen.options(toPause)), T_NONE, T_BACK, 1));
        Object[][] topics = new Object[5][];
        for (int i = 0; i < 5; i++) {
            topics[i] = e(629 + i, 255, save(OK, i + 1, 20), c(OK, 1, 9), toPause);
        }
        s.put(8, screen(sheet(T_HELP, 80, topics), T_SELECT, T_BACK, 1));
        s.put(9, screen(page(panel(24, 262), varLine(40, 0, 0, 1), body(20, 70, 200, 200, patches(var(BODY, 4, 2, 2), var(BODY, 6, 1, 3))),
                catcher(header(0, 0, 0, 0, 255), c(BACK, 1, 8))), T_NONE, T_BACK, 0));
        // the rule dialogs, answered through Config
        s.put(10, dialog(T_CONCEDE_Q, 150, new Object[][] {e(T_YES, 255, c(OK, 6, 18)), e(T_NO, 255, c(OK, 6, 19))}));
        s.put(18, dialog(T_RESTART_Q, 150, new Object[][] {e(T_YES, 255, c(OK, 6, 9)), e(T_NO, 255, c(OK, 1, 1))}));
        s.put(13, dialog(T_PUSH_Q, 150, new Object[][] {e(T_YES, 255, c(OK, 6, 3)), e(T_NO, 255, c(OK, 6, 4))}));
        s.put(14, dialog(T_FOUL_CHOICE, 140, new Object[][] {e(T_FROM_HERE, 255, c(OK, 6, 13)), e(T_IN_HAND, 255, c(OK, 6, 14)),
            e(T_AGAIN, 255, c(OK, 6, 15))}));
        s.put(15, dialog(T_PUSHED, 150, new Object[][] {e(T_FROM_HERE, 255, c(OK, 6, 16)), e(T_PASS_BACK, 255, c(OK, 6, 17))}));
        s.put(19, message(body(20, 105, 200, 100, label(BODY, T_FOUL)), c(OK, 6, 8)));
        s.put(24, message(body(20, 105, 200, 100, label(BODY, T_RERACK)), c(OK, 6, 11)));
        // before play: who breaks, or the level's or table's text
        byte[] start = message(varLine(130, 0, 0, -1), c(OK, 6, 11));
        s.put(23, start);
        s.put(33, start);
        s.put(28, message(body(20, 105, 200, 100, patches(var(BODY, 4, 2, 0), var(BODY, 6, 1, 1))), c(OK, 6, 11)));
        // after the game: the winner, then who won from the player's side, then the game-over menu
        byte[] winner = message(varLine(130, 0, 0, 1), c(OK, 1, 37));
        for (int id : new int[] {11, 12, 16, 17}) {
            s.put(id, winner);
        }
        byte[] won = message(varLine(130, 0, 0, -1), c(OK, 1, 1));
        s.put(37, won);
        s.put(38, won);
        s.put(26, screen(sheet(T_NONE, 170, new Object[][] {e(T_CONTINUE, 255, c(OK, 6, 21)), again, overStats},
                body(20, 50, 200, 110, patches(var(BODY, 4, 2, 0), var(BODY, 6, 1, 1)))), T_SELECT, T_NONE, 1));
        s.put(27, s.get(26));
        s.put(36, message(page(title(T_NEW_TABLE, 100), body(20, 125, 200, 90, patches(lit(BODY, 4, 0, 100), var(BODY, 6, 1, 0)))),
                c(OK, 1, 26)));
        // the practice tutorial: a lesson (OK: handler 2 goes on), a step to do on the table, the end
        byte[] lesson = page(panel(160, 120), body(20, 170, 200, 100, patches(var(BODY, 4, 2, 0), var(BODY, 6, 1, 1))));
        s.put(29, screen(page(lesson, catcher(header(0, 0, 0, 0, 2))), T_OK, T_NONE, 0));
        s.put(30, screen(page(panel(200, 70), body(20, 210, 200, 50, label(BODY, T_YOUR_TURN)),
                catcher(header(0, 0, 0, 0, 255), c(OK, 6, 0))), T_OK, T_NONE, 0));
        s.put(31, screen(page(lesson, catcher(header(0, 0, 0, 0, 255), c(OK, 6, 23))), T_OK, T_NONE, 0));
        // online: a badge earned (widget 14 draws it), waiting for the server, the connection lost
        s.put(34, message(page(title(T_BADGE, 100), leaf(95, 130, 50, 50, 8, 0, 14)), c(OK, 6, 24)));
        s.put(32, screen(page(panel(90, 130), title(T_WAIT, 140)), T_NONE, T_NONE, 0));
        s.put(35, message(body(20, 105, 200, 100, label(BODY, T_LOST)), c(OK, 6, 1)));
        s.put(25, statistics());
        s.put(39, screen(page(body(10, 200, 220, 90, patches(lit(BODY, 4, T_TIPS >> 8, T_TIPS), var(BODY, 6, 1, 0)))), T_NONE, T_NONE, 0));
        return menu(s, screen(page(), T_NONE, T_NONE, 0), 39, 40);
    }

    /** Two columns, the player and the other side, of the six numbers of Config.resultStats. */
    static byte[] statistics() {
        byte[][] rows = new byte[23][];
        rows[0] = panel(24, 262);
        rows[1] = title(T_STATISTICS, 34);
        rows[2] = inst(105, 58, 70, 16, 9, label(TEXT_LINE, T_STATS_HEAD), null);
        rows[3] = inst(155, 58, 70, 16, 9, label(TEXT_LINE, T_OPPONENT), null);
        for (int r = 0; r < 6; r++) {
            int y = 82 + 26 * r;
            rows[4 + r * 3] = inst(18, y, 130, 16, 5, patches(lit(TEXT_LINE, 4, T_STATS_HEAD + 1 >> 8, T_STATS_HEAD + 1, r)), null);
            rows[5 + r * 3] = inst(115, y, 50, 16, 4, patches(var(NUMBER, 6, 4, 100 + r)), null);
            rows[6 + r * 3] = inst(165, y, 50, 16, 4, patches(var(NUMBER, 6, 4, 106 + r)), null);
        }
        rows[22] = catcher(header(0, 0, 0, 0, 35), c(BACK, 1, 1));
        return screen(page(rows), T_NONE, T_BACK, 0);
    }
}
