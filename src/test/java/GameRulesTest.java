import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the three game types and the computer, played on a table loaded the way a player
 * loads it (Play, Vs computer, a game type); the shots are set up and played by Config itself.
 */
public class GameRulesTest {
    /**
     * One phone serves every test. The table is loaded once, and each call() rebuilds the balls
     * through table().
     */
    static Phone phone;

    @BeforeClass
    public static void toTheTable() throws Exception {
        phone = Phone.toMainMenu(true, "pool3d.jad");
        phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.screen(1, 12);
        phone.press(Phone.FIRE);
        // the toss message of the in-game menu: play waits for its OK, so nothing else moves the balls
        phone.screen(3, 33);
    }

    /** A table of the game type with only the cue ball and the balls given as (n, x, y). */
    static void table(int gameMode, int... spec) {
        Config.gameMode = gameMode;
        // rack() sets up the full rack; every ball but the cue ball is then taken off (flag 21 =
        // 0), and only the listed balls are put back.
        Config.rack();
        for (int i = 1; i < 16; i++) {
            Config.balls[i][21] = 0;
        }
        // spec must hold whole triples (n, x, y).
        for (int k = 0; k < spec.length; k += 3) {
            int n = spec[k];
            // Positions are 16.16 fixed point: 70 becomes 70 << 16 = 4587520.
            Config.balls[n][0] = spec[k + 1] << 16;
            Config.balls[n][1] = spec[k + 2] << 16;
            Config.balls[n][21] = 1;
        }
        // With no break and no free shots, each shot is judged as a normal visit.
        Config.breakShot = 0;
        Config.freeShot = Config.freeShotCount = 0;
    }

    /** Side plays from (x, y) toward (tx, ty) with the power; returns when the balls have stopped. */
    static void shot(int side, int x, int y, int tx, int ty, int power) {
        // opponentType is the side at play: 0 is the player and 1 is the computer.
        Config.opponentType = side;
        Config.balls[0][0] = x << 16;
        Config.balls[0][1] = y << 16;
        // The cue ball is put back in play even if the previous shot scratched it.
        Config.balls[0][21] = 1;
        // Shift binds looser than minus, so the difference is what gets shifted, e.g. (70 - 40) <<
        // 16.
        Config.aimAngle = Config.angleTo(tx - x << 16, ty - y << 16);
        Config.power = power;
        Config.startGame(false);
        // the deciding shot is replayed (state 12) before the game ends
        for (int frame = 0; frame < 2000 && (Config.gameState >= 7 && Config.gameState <= 9 || Config.gameState == 12); frame++) {
            Config.update(false);
        }
    }

    /** For each game type: potting an own ball keeps the turn; a scratch hands the table over. */
    public static class PotsAndFouls implements Callable<Object> {
        public Object call() {
            for (int mode = 0; mode < 3; mode++) {
                // a ball in line with the top right corner
                table(mode, 3, 70, 170, 4, -60, 0);
                shot(0, 40, 140, 70, 170, 12);
                assertEquals(0, Config.balls[3][21]);
                assertEquals("the turn stays, game type " + mode, 0, Config.opponentType);
                assertEquals(3, Config.gameState);
                // In game types 0 and 1, the first pot of ball 3 gives side 0 group 0. Game type 2
                // is not checked for groups.
                if (mode != 2) {
                    assertEquals(0, Config.playerColours[0]);
                    assertEquals(1, Config.playerColours[1]);
                }
                // the cue ball into the same pocket, touching nothing
                table(mode, 2, -60, 0, 4, -60, -60);
                // Groups are cleared (-1), so the scratch is judged on an open table.
                Config.playerColours[0] = Config.playerColours[1] = -1;
                // The same diagonal from the corner side sends the cue ball into the pocket
                // without meeting a ball.
                shot(0, 70, 170, 100, 200, 10);
                assertEquals(1, Config.opponentType);
                assertEquals(1, Config.balls[0][21]);
                if (mode == 0) {
                    // UK: two visits for the other side, from the D as the cue ball went down
                    assertEquals(2, Config.freeShotCount);
                    assertEquals(1, Config.freeShot);
                } else {
                    assertEquals(0, Config.freeShotCount);
                }
                // State 11 with controlMode 2 is what a foul leaves to the other side.
                assertEquals("ball in hand, game type " + mode, 11, Config.gameState);
                assertEquals(2, Config.controlMode);
            }
            // 9-ball: hitting a higher ball before the lowest one is a foul even when it pots
            table(2, 1, -60, 100, 3, 70, 170);
            shot(0, 40, 140, 70, 170, 12);
            assertEquals(0, Config.balls[3][21]);
            assertEquals(1, Config.opponentType);
            assertEquals(11, Config.gameState);
            return null;
        }
    }

    /**
     * The rule dialogs: a UK foul by the computer offers the player its three choices, and the
     * shot after a 9-ball break (career type 4) may be declared a push-out.
     */
    public static class Dialogs implements Callable<Object> {
        public Object call() {
            table(0, 3, -60, 100, 11, 60, 100);
            // Here the computer (side 1) plays the foul. The result must be the player's turn with
            // two free shots and the choice dialog (subState 14) open.
            shot(1, 0, -150, 0, -199, 3);
            assertEquals(0, Config.opponentType);
            assertEquals(2, Config.freeShotCount);
            assertEquals(14, GameLogic.subState);
            // Choice 1 leads to state 11 with controlMode 0.
            Config.selectItem(1);
            assertEquals(11, Config.gameState);
            assertEquals(0, Config.controlMode);
            // push-out: asked before the shot, then played without the first-contact rule
            table(4, 1, -60, 100, 5, 60, 100);
            // breakShot -1 marks the shot after a 9-ball break, where a push-out may be declared.
            Config.breakShot = -1;
            Config.opponentType = 0;
            Config.aimAngle = 0;
            Config.power = 3;
            Config.setStage(5);
            // The key starts the shot, but after one update the push-out question (state 40,
            // subState 13) is shown instead.
            Config.handleKey(-5);
            Config.update(false);
            assertEquals(40, Config.gameState);
            assertEquals(13, GameLogic.subState);
            // Answer 1 declares the push-out; the shot is then played with no first-contact rule.
            Config.setChoice(1);
            for (int f = 0; f < 2000 && Config.gameState >= 7 && Config.gameState <= 9; f++) {
                Config.update(false);
            }
            // no foul for missing the 1: the computer takes the table from there
            assertEquals(1, Config.opponentType);
            assertEquals(3, Config.gameState);
            // The push-out flag is cleared once the shot is over.
            assertEquals(0, Config.pushout);
            return null;
        }
    }

    /** The last ball: potted after the group is clear wins; potted early loses. */
    public static class LastBall implements Callable<Object> {
        public Object call() {
            for (int mode = 0; mode < 2; mode++) {
                // The 8 is in front of the corner, and ball 12 of group 1 is off the line, so side
                // 0's group is clear.
                table(mode, 8, 70, 170, 12, -60, 0);
                Config.playerColours[0] = 0;
                Config.playerColours[1] = 1;
                shot(0, 40, 140, 70, 170, 12);
                assertTrue(Config.gameOver);
                assertEquals("the 8 after the group wins, game type " + mode, 0, Config.winnerSide);
                // gameOver is reset so that the next table starts a live game.
                Config.gameOver = false;
                // Ball 2, of side 0's group, is still on the table, so potting the 8 loses.
                table(mode, 8, 70, 170, 2, -60, 0);
                Config.playerColours[0] = 0;
                Config.playerColours[1] = 1;
                shot(0, 40, 140, 70, 170, 12);
                assertTrue(Config.gameOver);
                assertEquals("the 8 before the group loses, game type " + mode, 1, Config.winnerSide);
                Config.gameOver = false;
            }
            // 9-ball: the 9 as the lowest ball wins for whoever pots it
            table(2, 9, 70, 170);
            shot(1, 40, 140, 70, 170, 12);
            assertTrue(Config.gameOver);
            assertEquals(1, Config.winnerSide);
            Config.gameOver = false;
            return null;
        }
    }

    /** The computer's visit: it turns the cue to an easy ball, shoots and pots it, keeping the table. */
    public static class ComputerPots implements Callable<Object> {
        public Object call() {
            table(1, 5, 70, 170, 12, -60, -100);
            Config.playerColours[0] = 1;
            Config.playerColours[1] = 0;
            Config.balls[0][0] = 20 << 16;
            Config.balls[0][1] = 120 << 16;
            Config.aimAngle = 1000;
            Config.opponentType = 1;
            // Stage 26 starts the computer's visit, which must leave controlMode 2.
            Config.setStage(26);
            assertEquals(2, Config.controlMode);
            int frames = 0;
            int turns = 0;
            // Aiming gets up to 300 frames to reach state 7, where the shot starts.
            while (Config.gameState != 7 && frames++ < 300) {
                int before = Config.aimAngle;
                Config.update(false);
                // This counts the frames in which the angle changed; more than three means the cue
                // turned step by step, not in one jump.
                turns += Config.aimAngle != before ? 1 : 0;
            }
            assertTrue("the cue is turned visibly", turns > 3);
            for (int f = 0; f < 2000 && Config.gameState >= 7 && Config.gameState <= 9; f++) {
                Config.update(false);
            }
            assertEquals(0, Config.balls[5][21]);
            assertEquals(1, Config.opponentType);
            assertFalse(Config.gameOver);
            return null;
        }
    }

    @Test
    public void aLegalPotKeepsTheTurnAndAFoulGivesTheOtherSideWhatTheRulesSay() throws Exception {
        phone.run(PotsAndFouls.class);
    }

    @Test
    public void theRuleDialogsHandTheirAnswerToTheRules() throws Exception {
        phone.run(Dialogs.class);
    }

    @Test
    public void theLastBallWinsOrLoses() throws Exception {
        phone.run(LastBall.class);
    }

    @Test
    public void theComputerPlaysAShotThatPotsAnEasyBall() throws Exception {
        phone.run(ComputerPots.class);
    }
}
