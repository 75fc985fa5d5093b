import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The practice tutorial, entered from the Play menu, and the replay of a shot. */
public class PracticeReplayTest {
    /**
     * One phone serves both tests, so each probe must leave the game where the other can start.
     */
    static Phone phone;

    @BeforeClass
    public static void toThePractice() throws Exception {
        phone = Phone.toMainMenu(true, "pool3d.jad");
        phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        phone.screen(1, 32);
        phone.press(Phone.FIRE);
        // the first lesson
        phone.screen(3, 29);
        // The lesson must reach gameState 45 within 1 s.
        phone.waitFor("Config", "gameState", 45, 1000);
    }

    /** Lesson 47 (place the cue ball) waits until a free spot is chosen; then the next lesson shows. */
    public static class PlaceStep implements Callable<Object> {
        public Object call() {
            Config.setStage(47);
            for (int f = 0; f < 10; f++) {
                Config.update(false);
            }
            assertEquals(47, Config.gameState);
            // fire with the cue ball on another ball: not a place for it
            int[] one = Config.balls[1].clone();
            // Positions are table units shifted left by 16, so the cue ball is at (0, -130) and
            // ball 1 is 4 units to its right.
            Config.balls[0][0] = 0;
            Config.balls[0][1] = -130 << 16;
            Config.balls[1][0] = 4 << 16;
            Config.balls[1][1] = -130 << 16;
            Config.handleKey(-5);
            Config.update(false);
            assertEquals(47, Config.gameState);
            // Puts ball 1 back, so the second FIRE finds a free spot.
            Config.balls[1] = one;
            Config.handleKey(-5);
            Config.update(false);
            assertEquals(48, Config.gameState);
            assertEquals(29, GameLogic.subState);
            return null;
        }
    }

    /** Lesson 49 (turn the cue) ends only after the player has turned it for a while. */
    public static class AimStep implements Callable<Object> {
        public Object call() {
            // played in the aiming state (3), where the cue and its line show
            Config.setStage(49);
            assertEquals(49, Config.gameState);
            // Thirty frames take lesson 49 into the aiming state.
            for (int f = 0; f < 30; f++) {
                Config.update(false);
            }
            assertEquals(3, Config.gameState);
            int frames = 0;
            // The key is held for at most 100 frames, and keyState is set again on every frame.
            while (Config.gameState == 3 && frames++ < 100) {
                SoundManager.keyState = 1;
                Config.update(false);
            }
            // Cleared so the held key does not carry over into later frames or probes.
            SoundManager.keyState = 0;
            assertEquals(50, Config.gameState);
            return null;
        }
    }

    /** A shot is recorded; the replay shows the recorded positions, then play goes on where it was asked for. */
    public static class Replay implements Callable<Object> {
        public Object call() {
            Config.gameMode = 1;
            Config.rack();
            Config.setStage(26);
            Config.balls[0][1] = -150 << 16;
            Config.aimAngle = Config.angleTo(Config.balls[1][0] - Config.balls[0][0], Config.balls[1][1] - Config.balls[0][1]);
            Config.power = 30;
            Config.startGame(false);
            // the positions at the start of the first frames of the shot
            int[] recorded = new int[3 * 32];
            int frames = 0;
            // Bounded at 2000 frames; the loop ends when gameState leaves 7 to 9.
            while (Config.gameState >= 7 && Config.gameState <= 9 && frames < 2000) {
                if (Config.gameState == 9 && frames < 3) {
                    for (int i = 0; i < 16; i++) {
                        recorded[frames * 32 + i * 2] = Config.balls[i][0];
                        recorded[frames * 32 + i * 2 + 1] = Config.balls[i][1];
                    }
                    frames++;
                }
                Config.update(false);
            }
            // asked for from the in-game menu with the cue ball in hand
            Config.nextStage = 11;
            Config.setStage(32);
            assertEquals(32, Config.gameState);
            int[] shown = new int[3 * 32];
            for (int f = 0; f < 3; f++) {
                for (int i = 0; i < 16; i++) {
                    // The replay keeps 3 ints per ball from edgeBallOffset, x at +1 and y at +2.
                    // Each is read before the update, so it pairs with the recorded frame f.
                    shown[f * 32 + i * 2] = Config.edgeBallData[Config.edgeBallOffset + i * 3 + 1];
                    shown[f * 32 + i * 2 + 1] = Config.edgeBallData[Config.edgeBallOffset + i * 3 + 2];
                }
                Config.update(false);
            }
            assertArrayEquals(recorded, shown);
            // the in-game menu opened during the replay and Resume chosen: play goes on in hand
            Config.handleKey(-7);
            Config.update(false);
            Config.setStage(Config.nextStage);
            // frames continues from 3, the count recorded above, so this loop gets at most 2997
            // more frames.
            while (Config.gameState == 32 && frames++ < 3000) {
                Config.update(false);
            }
            assertEquals(11, Config.gameState);
            // the lesson's menu takes the table back, as the other test of this phone expects
            GameCanvas.setScreenMode(7);
            return null;
        }
    }

    @Test
    public void theTutorialAdvancesOnlyWhenItsStepIsDone() throws Exception {
        phone.run(PlaceStep.class);
        phone.run(AimStep.class);
    }

    @Test
    public void aReplayShowsTheRecordedPositionsAndPlayGoesOnWhereItWasAsked() throws Exception {
        phone.run(Replay.class);
    }
}
