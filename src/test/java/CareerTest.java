import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Career levels, challenge tables and the quick match, played through the menus. */
public class CareerTest {
    /** Wins the game on the table: the deciding ball alone, in front of the top right corner. */
    public static class Win implements Callable<Object> {
        public Object call() {
            // Game types 2 and 4 are 9-ball, so the deciding ball there is the 9 and otherwise the
            // 8. It sits at (70, 170), where the shot below drives it into the top right corner.
            GameRulesTest.table(Config.gameMode, Config.gameMode == 2 || Config.gameMode == 4 ? 9 : 8, 70, 170);
            // With groups given and no group ball left on the table, the deciding ball is legal
            // for side 0.
            Config.playerColours[0] = 0;
            Config.playerColours[1] = 1;
            GameRulesTest.shot(0, 40, 140, 70, 170, 12);
            // winLevel expects 0 here, meaning side 0 won.
            return Config.winnerSide;
        }
    }

    /** The shot of Win, up to the replay of the deciding shot, where the right soft key opens the in-game menu. */
    public static class DecidingShot implements Callable<Object> {
        public Object call() {
            GameRulesTest.table(Config.gameMode, Config.gameMode == 2 || Config.gameMode == 4 ? 9 : 8, 70, 170);
            Config.playerColours[0] = 0;
            Config.playerColours[1] = 1;
            Config.opponentType = 0;
            // This is the shot of Win, set up by hand. Positions are 16.16 fixed point, so 40 <<
            // 16 = 2621440.
            Config.balls[0][0] = 40 << 16;
            Config.balls[0][1] = 140 << 16;
            // The offset (30, 30) aims from (40, 140) at the deciding ball at (70, 170).
            Config.aimAngle = Config.angleTo(30 << 16, 30 << 16);
            Config.power = 12;
            Config.startGame(false);
            // Frames stop at state 12, the replay of the deciding shot, so the game does not end
            // yet. The 2000-frame cap ends the loop if that state is never reached.
            for (int frame = 0; frame < 2000 && Config.gameState != 12; frame++) {
                Config.update(false);
            }
            // Key -7 is the right soft key, which opens the in-game menu during the replay.
            Config.handleKey(-7);
            // One more update lets the key take effect before nextStage is read; the test expects
            // 12.
            Config.update(false);
            return Config.nextStage;
        }
    }

    /** A challenge table: its balls are potted one by one (met), or shots are missed (missed). */
    public static class Challenge implements Callable<Object> {
        /**
         * The test sets this flag through Phone.set, on the copy of the class that runs in the
         * phone. While false, each shot is a soft touch.
         */
        static boolean pot;

        public Object call() {
            assertEquals(1, Config.playType);
            // There are at most ten shots, and the loop stops as soon as the challenge ends.
            for (int shot = 0; shot < 10 && !Config.gameOver; shot++) {
                int n = 1;
                // This finds the lowest-numbered ball still in play (flag 21 is 1).
                while (Config.balls[n][21] == 0) {
                    n++;
                }
                if (pot) {
                    // The ball is moved to (70, 170), the spot that the shot from (40, 140) pots.
                    Config.balls[n][0] = 70 << 16;
                    Config.balls[n][1] = 170 << 16;
                    GameRulesTest.shot(0, 40, 140, 70, 170, 12);
                } else {
                    // a soft touch on the ball, nothing goes down
                    GameRulesTest.shot(0, Config.balls[n][0] >> 16, (Config.balls[n][1] >> 16) - 16,
                            Config.balls[n][0] >> 16, Config.balls[n][1] >> 16, 2);
                }
            }
            // The test expects 1 after missed shots and 2 after potted ones.
            return Config.resultCode;
        }
    }

    static Phone toMainMenu(boolean fresh) throws Exception {
        return Phone.toMainMenu(fresh, "pool3d.jad");
    }

    /** From the career map: the level under the cursor, moved there by the keys, is started. */
    static void startLevel(Phone phone, int... keys) throws Exception {
        phone.press(keys);
        phone.press(Phone.FIRE);
        phone.screen(1, 17);
        phone.press(Phone.FIRE);
        // Loading a level may take up to 20 s before screen mode 7 is reached.
        phone.waitFor("GameCanvas", "screenMode", 7, 20000);
        phone.screen(3, 28);
    }

    /** From the career map: the level under the cursor is started and won; back on the map. */
    static void winLevel(Phone phone, int... keys) throws Exception {
        startLevel(phone, keys);
        assertEquals(0, ((Integer) phone.run(Win.class)).intValue());
        // subState 36 shows a newly opened challenge table. Fire is pressed until screen (3, 26)
        // is back.
        if (phone.getInt("GameLogic", "subState") == 36) {
            // a new challenge table as the reward of a good win
            phone.pressUntil(Phone.FIRE, 3, 26);
        }
        phone.screen(3, 26);
        phone.pressUntil(Phone.FIRE, 1, 16);
    }

    @Test
    public void winningTheFirstLevelsOpensTheirLinkedLevelsAndIsSaved() throws Exception {
        Phone phone = toMainMenu(true);
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        phone.screen(1, 16);
        int[] status = (int[]) phone.get("Config", "levelStatus");
        // Level 3 is closed (0) on a fresh store.
        assertEquals(0, status[3]);
        winLevel(phone);
        winLevel(phone, Phone.DOWN);
        winLevel(phone, Phone.LEFT);
        status = (int[]) phone.get("Config", "levelStatus");
        for (int i = 0; i < 3; i++) {
            // A won level has a status from 2 to 6 and a rating of 1. An opened level that has not
            // been played has status 1, and a closed one has status 0.
            assertTrue(status[i] >= 2 && status[i] <= 6);
            assertEquals(1, ((int[]) phone.get("Config", "levelRatings"))[i]);
        }
        for (int i = 3; i < 6; i++) {
            assertEquals("level " + i + " opens", 1, status[i]);
        }
        // Winning levels 0 to 2 opens 3, 4 and 5, but not 6.
        assertEquals(0, status[6]);

        // after a restart the map shows the same progress
        Phone again = toMainMenu(false);
        again.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        again.screen(1, 16);
        // toMainMenu(false) keeps the stored data, so these values come from what was saved.
        assertTrue(java.util.Arrays.equals(status, (int[]) again.get("Config", "levelStatus")));
    }

    @Test
    public void replayChosenDuringTheReplayOfTheDecidingShotStillEndsTheGame() throws Exception {
        Phone phone = toMainMenu(true);
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        phone.screen(1, 16);
        startLevel(phone);
        // 12 means the game is held at the replay of the deciding shot.
        assertEquals(12, ((Integer) phone.run(DecidingShot.class)).intValue());
        phone.screen(3, 2);
        // Replay: it is shown again, then the game ends
        phone.press(Phone.DOWN, Phone.FIRE);
        // Reaching state 39 shows that asking for a replay during the replay still lets the game
        // end.
        phone.waitFor("Config", "gameState", 39, 20000);
        assertTrue(((int[]) phone.get("Config", "levelStatus"))[0] >= 2);
    }

    @Test
    public void aChallengeIsMetOrMissed() throws Exception {
        Phone phone = toMainMenu(true);
        // Play, More modes, Challenges: the grid, the first table, its info, start
        phone.press(Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
        phone.screen(1, 9);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.screen(1, 18);
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.screen(1, 19);
        phone.press(Phone.FIRE);
        phone.waitFor("GameCanvas", "screenMode", 7, 20000);
        phone.screen(3, 28);
        // The first table of the grid is challenge 1.
        assertEquals(1, phone.getInt("Config", "bonusLevel"));
        phone.run(Challenge.class);
        // A missed challenge gives resultCode 1 and status 1; a met one gives 2 for both.
        assertEquals(1, phone.getInt("Config", "resultCode"));
        assertEquals(1, ((int[]) phone.get("Config", "bonusStatus"))[1]);
        phone.screen(3, 27);
        // play it again and pot the balls
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.screen(3, 28);
        // The flag is set inside the phone, where Challenge runs, not in the test's own class.
        phone.set("CareerTest$Challenge", "pot", true);
        phone.run(Challenge.class);
        assertEquals(2, phone.getInt("Config", "resultCode"));
        assertEquals(2, ((int[]) phone.get("Config", "bonusStatus"))[1]);
        phone.screen(3, 26);
    }

    @Test
    public void quickMatchPlaysOnlyOpenLevels() throws Exception {
        Phone phone = toMainMenu(true);
        // Four quick matches run from the same fresh store, and each one must land on an open
        // level.
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.FIRE, Phone.FIRE);
            phone.waitFor("GameCanvas", "screenMode", 7, 20000);
            phone.screen(3, 28);
            int level = phone.getInt("GameLogic", "selectedLevel");
            // Only levels with a nonzero status, meaning not closed, may be chosen.
            assertTrue(((int[]) phone.get("Config", "levelStatus"))[level] != 0);
            assertEquals(0, phone.getInt("Config", "menuMode"));
            // the level's message, then the pause menu's Main menu
            phone.press(Phone.FIRE, Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
            phone.screen(1, 0);
        }
    }
}
