import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The table's physics, run inside a started game (the sound prompt, so no frame moves the balls). */
public class TablePhysicsTest {
    /**
     * The phone stays at the sound prompt, so only the probes move the balls.
     */
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start(true);
    }

    /** Empties the table and puts ball n at (x, y) table units with speed (vx, vy) units a frame. */
    static void put(int n, int x, int y, int vx, int vy) {
        // Only ball 0 clears the table, so every probe puts ball 0 first.
        if (n == 0) {
            for (int[] b : Config.balls) {
                java.util.Arrays.fill(b, 0);
            }
        }
        int[] b = Config.balls[n];
        b[0] = x << 16;
        b[1] = y << 16;
        b[3] = vx << 16;
        b[4] = vy << 16;
        // Index 21 is 1 while a ball is on the table; the pocket probe expects 0 once the ball
        // drops.
        b[21] = 1;
        b[25] = n;
    }

    /** A straight shot along aim angle 0 (+y): the object ball takes 97.5% of the speed, the cue ball stops. */
    public static class StraightShot implements Callable<Object> {
        public Object call() {
            put(0, 0, -100, 0, 0);
            put(1, 0, 0, 0, 0);
            Config.aimAngle = 0;
            Config.power = 20;
            Config.startGame(false);
            Config.update(false);
            // At most nine updates to reach gameState 9.
            for (int i = 0; i < 8 && Config.gameState != 9; i++) {
                Config.update(false);
            }
            assertEquals(9, Config.gameState);
            assertEquals(0, Config.balls[0][3]);
            // Power 20 at angle 0 gives the cue ball 20 units a frame along +y, which is 1310720.
            assertEquals(20 << 16, Config.balls[0][4]);
            int before = 0;
            // Keeps the cue ball's speed from the last frame before contact.
            while (Config.balls[1][4] == 0) {
                before = Config.balls[0][4];
                Config.simulate();
            }
            // Adds back 1/64 of the speed plus a quarter unit (16384). For before = 1310720 the
            // target is 1277952, give or take 26214.
            assertEquals(before * 0.975, Config.balls[1][4] + (Config.balls[1][4] >> 6) + 16384, before * 0.02);
            assertTrue(Math.abs(Config.balls[0][4]) < before / 20);
            int furthest = 0;
            while (Config.simulate()) {
                furthest = Math.max(furthest, Config.balls[1][1]);
            }
            assertEquals(0, Config.balls[1][0] >> 16);
            assertTrue(furthest > 100 << 16);
            // The cue ball ends short of the contact point, within 14 units behind it.
            assertTrue(Config.balls[0][1] < 0 && Config.balls[0][1] > -14 << 16);
            return null;
        }
    }

    /** A half-ball cut: after contact the two balls leave at a right angle, the object ball along the centres. */
    public static class CutShot implements Callable<Object> {
        public Object call() {
            put(0, 0, -100, 0, 15);
            put(1, 6, 0, 0, 0);
            while (Config.balls[1][3] == 0) {
                Config.simulate();
            }
            long ax = Config.balls[0][3], ay = Config.balls[0][4], bx = Config.balls[1][3], by = Config.balls[1][4];
            // The cosine of the angle between the two velocities. A tolerance of 0.06 allows about
            // 86.6 to 93.4 degrees.
            double cos = (ax * bx + ay * by) / Math.sqrt((double) (ax * ax + ay * ay) * (bx * bx + by * by));
            assertEquals(0, cos, 0.06);
            // the object ball leaves along the line of centres, 30 degrees off the shot
            assertEquals(Math.tan(Math.PI / 6), (double) bx / by, 0.05);
            assertTrue(ax < 0);
            return null;
        }
    }

    /** A ball rolling into the corner mouth drops: off the table and in the order potted. */
    public static class Pocket implements Callable<Object> {
        public Object call() {
            put(0, -50, -150, 0, 0);
            // Ball 3 rolls diagonally, 4 units a frame on each axis.
            put(3, 80, 180, 4, 4);
            Config.potCount = 0;
            while (Config.simulate()) {
            }
            assertEquals(0, Config.balls[3][21]);
            assertEquals(1, Config.potCount);
            assertEquals(3, Config.orderPotted[0]);
            assertEquals(1, Config.balls[0][21]);
            return null;
        }
    }

    /** A ball driven at a side cushion comes back, slower, and stays on the table. */
    public static class Cushion implements Callable<Object> {
        public Object call() {
            put(0, 0, -150, 0, 0);
            put(5, 0, 50, 10, 0);
            int frames = 0;
            while (Config.balls[5][3] > 0) {
                Config.simulate();
                frames++;
            }
            assertTrue(frames < 30);
            // Must come back at less than three quarters of its 10 units a frame.
            assertTrue(Config.balls[5][3] < 0 && Config.balls[5][3] > -(10 << 16) * 3 / 4);
            assertTrue(Config.balls[5][0] <= 94 << 16);
            while (Config.simulate()) {
            }
            assertEquals(1, Config.balls[5][21]);
            assertTrue(Config.balls[5][0] < 90 << 16);
            // y stays at 50 because the ball was given no y speed.
            assertEquals(50, Config.balls[5][1] >> 16);
            return null;
        }
    }

    @Test
    public void aShotAlongAKnownAngleMovesBothBallsAsThePhysicsSays() throws Exception {
        phone.run(StraightShot.class);
        phone.run(CutShot.class);
    }

    @Test
    public void aBallDrivenIntoAPocketLeavesTheTable() throws Exception {
        phone.run(Pocket.class);
    }

    @Test
    public void aBallAgainstACushionComesBack() throws Exception {
        phone.run(Cushion.class);
    }
}
