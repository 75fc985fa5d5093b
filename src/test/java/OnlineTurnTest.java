import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Two phones and the server stand-in: a match made through GameSync, a shot played on one phone,
 * sent, read back and played again on the other; then the stand-in stops answering.
 */
public class OnlineTurnTest {
    static int port;
    /**
     * ids first holds the two user ids. From A's challenge on, it holds the game id and A's user
     * id. It is copied into each phone with set.
     */
    static int[] ids = new int[2];

    /** Links this phone to an account with a 9-digit code (GameSync mode 7), as the login screen does. */
    public static class Link implements Callable<Object> {
        /**
         * The default code is nine 1s; phone b is given nine 2s, so it gets its own account.
         */
        static int[] code = {1, 1, 1, 1, 1, 1, 1, 1, 1};

        public Object call() throws Exception {
            System.arraycopy(code, 0, GameLogic.digits, 0, 9);
            // userId is cleared so the wait below sees the new account. Each wait lasts at most
            // 200 × 25 ms = 5 s.
            GameSync.userId = 0;
            GameSync.setMode(7);
            for (int i = 0; i < 200 && GameSync.userId == 0; i++) {
                Thread.sleep(25);
            }
            GameSync.setMode(18);
            for (int i = 0; i < 200 && GameSync.authResult == 0; i++) {
                Thread.sleep(25);
            }
            return GameSync.userId;
        }
    }

    /** Challenges the other player to a US 8-ball game (mode 9, as the friends list does). */
    public static class Challenge implements Callable<Object> {
        public Object call() throws Exception {
            // The code waits for GameSync to be idle (state 0) before starting a new mode.
            for (int i = 0; i < 200 && GameSync.state != 0; i++) {
                Thread.sleep(25);
            }
            GameSync.opponentId = ids[1];
            GameLogic.levelTiers[GameLogic.menuCursor] = -1;
            GameLogic.difficulty = 0;
            GameSync.setMode(9);
            return null;
        }
    }

    /** Opens the game of the list (mode 10), as the current-games list does. */
    public static class Resume implements Callable<Object> {
        public Object call() throws Exception {
            for (int i = 0; i < 200 && GameSync.state != 0; i++) {
                Thread.sleep(25);
            }
            GameSync.gameId = ids[0];
            GameSync.opponentId = ids[1];
            GameSync.setMode(10);
            return null;
        }
    }

    public static class Balls implements Callable<Object> {
        public Object call() {
            // Each ball takes three ints: x, y and the in-play flag, so 16 × 3 = 48.
            int[] b = new int[48];
            for (int i = 0; i < 16; i++) {
                b[i * 3] = Config.balls[i][0];
                b[i * 3 + 1] = Config.balls[i][1];
                b[i * 3 + 2] = Config.balls[i][21];
            }
            return b;
        }
    }

    static Phone phone(File dir, String name) throws Exception {
        StringBuilder jad = new StringBuilder();
        // Every line that starts with SVR_URL is pointed at the stub server's port.
        for (String line : new String(java.nio.file.Files.readAllBytes(new File("pool3d.jad").toPath()), "UTF-8").split("\n")) {
            jad.append(line.startsWith("SVR_URL") ? "SVR_URL: 127.0.0.1:" + port : line).append('\n');
        }
        File file = new File(dir, name);
        java.nio.file.Files.write(file.toPath(), jad.toString().getBytes("UTF-8"));
        return Phone.toMainMenu(false, file.getPath());
    }

    @Test
    public void aShotSentByOnePhoneIsPlayedAgainOnTheOther() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("online").toFile();
        com.sun.net.httpserver.HttpServer server = OnlineServerStub.start(0, new File(dir, "store.txt").getPath());
        port = server.getAddress().getPort();
        // MicroEmulator's stored data is deleted, so both phones start with no linked account.
        Phone.delete(new File(System.getProperty("user.home"), ".microemulator"));
        Phone a = phone(dir, "a.jad");
        Phone b = phone(dir, "b.jad");
        ids[0] = (Integer) a.run(Link.class);
        b.set("OnlineTurnTest$Link", "code", new int[] {2, 2, 2, 2, 2, 2, 2, 2, 2});
        ids[1] = (Integer) b.run(Link.class);
        assertTrue(ids[0] > 0 && ids[1] > 0 && ids[0] != ids[1]);

        // A challenges B; A is player 1 and breaks
        a.set("OnlineTurnTest", "ids", ids);
        a.run(Challenge.class);
        a.waitFor("GameCanvas", "screenMode", 7, 20000);
        a.screen(3, 23);
        // From here on, ids holds the game id and A's user id, which is B's opponent.
        ids[0] = a.getInt("GameSync", "gameId");
        ids[1] = (Integer) a.get("GameSync", "userId");
        b.set("OnlineTurnTest", "ids", ids);
        b.run(Resume.class);
        b.waitFor("GameCanvas", "screenMode", 7, 20000);
        b.screen(3, 23);
        b.press(Phone.FIRE);
        // B waits in state 35 while A plays.
        b.waitFor("Config", "gameState", 35, 5000);

        a.press(Phone.FIRE);
        a.waitFor("Config", "gameState", 11, 5000);
        a.press(Phone.FIRE, Phone.FIRE);
        for (int i = 0; i < 12; i++) {
            a.press(Phone.UP);
        }
        a.press(Phone.FIRE);
        // the shot is sent and played here; B reads it back and plays it to the same table
        a.waitFor("Config", "gameState", 9, 10000);
        // The tables are polled for up to 30 s until both match ball for ball.
        long end = System.currentTimeMillis() + 30000;
        int[] here;
        int[] there;
        do {
            Thread.sleep(200);
            here = (int[]) a.run(Balls.class);
            there = (int[]) b.run(Balls.class);
        } while (!java.util.Arrays.equals(here, there) && System.currentTimeMillis() < end);
        assertArrayEquals(here, there);
        // The cue ball must have moved from (0, -150 << 16); two tables where nothing was played
        // would also be equal.
        assertTrue(here[0] != 0 || here[1] != -150 << 16);

        // the phone at play shoots when the server no longer answers, fire held as a player holds it:
        // the connection error of the in-game menu stays until OK, which leads to the main menu
        Phone p = null;
        // This looks for the phone whose turn it is, in state 11 or 3, for up to 30 s.
        for (end = System.currentTimeMillis() + 30000; p == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            p = a.getInt("Config", "gameState") == 11 ? a : a.getInt("Config", "gameState") == 3 ? a
                    : b.getInt("Config", "gameState") == 11 ? b : b.getInt("Config", "gameState") == 3 ? b : null;
        }
        // The server is stopped before the shot, so sending it fails.
        server.stop(0);
        // From state 11, one more press is needed before the shot.
        if (p.getInt("Config", "gameState") == 11) {
            p.press(Phone.FIRE);
        }
        p.press(Phone.FIRE, Phone.UP, Phone.UP);
        // Fire is held for 800 ms, the way a player holds it.
        p.hold(Phone.FIRE, 800);
        p.screen(3, 35);
        // Half a second later the error must still be on screen: it waits for OK and does not
        // clear itself.
        Thread.sleep(500);
        assertEquals(35, p.getInt("GameLogic", "subState"));
        assertEquals(44, p.getInt("Config", "gameState"));
        p.press(Phone.FIRE);
        // After OK, screenId 1 is the main menu.
        p.waitFor("GameLogic", "screenId", 1, 5000);
    }
}
