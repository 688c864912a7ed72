/*
 * Checks the ball simulation on the table that GameState.loadTables builds, driving
 * EffectNode.simulate by hand instead of through the game's screens. The host starts once per
 * class, and the tables are freed and rebuilt. Before each test, balls 0 to 15 go back to their
 * start spots at rest and EffectNode.resetAll runs. The helpers turn table units into positions
 * with 14 fractional bits and a flipped y axis. They clear every ball but one and run whole frames
 * until movingCount stays zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ball physics of EffectNode on the table built by GameState.loadTables.
 */
public class PhysicsTest {
    /** Full power: launchBall's power * 300. */
    private static final int FULL_SPEED = 16384 * 300;

    /**
     * Runs once for the class: the game is held after starting, and the table data is freed and
     * loaded again, so every test sees the same rack geometry.
     */
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        Host.hold();
        GameState.freeResources();
        GameState.loadTables();
    }

    @Before
    public void rack() {
        // The list walk stops at the end or at the first node numbered above 15, so only balls 0
        // to 15 are reset.
        for (EffectNode ball = GameState.ballListHead; ball != null && ball.number <= 15; ball = ball.next) {
            ball.setPosition(ball.startPos[0], ball.startPos[1]);
            ball.removed = false;
            ball.outOfPlay = false;
            ball.completed = false;
            ball.target = null;
            ball.speed = 0;
            Rng.set(ball.spin, 0, 0);
            ball.english = 0;
            ball.jumpTime = 0;
        }
        GameState.previewShot = false;
        EffectNode.resetAll();
    }

    /** Only ball number stays on the table, at table point (x, y). */
    private static EffectNode alone(int number, int x, int y) {
        for (EffectNode ball = GameState.ballListHead; ball != null && ball.number <= 15; ball = ball.next) {
            ball.removed = ball.number != number;
        }
        EffectNode ball = GameState.ballNodes[number];
        // Converts table units to fixed point with the y axis negated: (30, 34) becomes (30 << 14,
        // -34 << 14).
        ball.setPosition(x << 14, -y << 14);
        return ball;
    }

    /** Sends ball off along table direction (dx, dy) at speed. */
    private static void push(EffectNode ball, int dx, int dy, int speed) {
        // The y flip matches alone's positions, and normalizing leaves speed as the only measure
        // of how fast the ball goes.
        Rng.set(ball.velocity, dx << 14, -dy << 14);
        Rng.normalize(ball.velocity);
        ball.speed = speed;
        EffectNode.resetAll();
    }

    /** Runs frames of 50 budget units until nothing moves; the number of frames taken. */
    private static int runToRest(int maxFrames) {
        // Each frame spends a budget of 50 through repeated simulate calls until the return goes
        // negative. movingCount is cleared first, so zero afterwards means nothing moved in that
        // frame. The result is -1 if the balls are still moving after maxFrames.
        for (int frame = 1; frame <= maxFrames; frame++) {
            EffectNode.movingCount = 0;
            int budget = 50;
            do {
                budget = EffectNode.simulate(EffectNode.balls, budget, false);
            } while (budget >= 0);
            if (EffectNode.movingCount == 0) {
                return frame;
            }
        }
        return -1;
    }

    @Test
    public void aShotMovesTheCueBallAndTheBallsComeToRest() {
        EffectNode cue = GameState.ballNodes[0];
        int startY = cue.posY;
        // Direction (0, -1) in table units becomes the vector (0, 16384), which sends the cue ball
        // toward the rack.
        push(cue, 0, -1, FULL_SPEED);
        int frames = runToRest(400);
        // The message reads 200 frames as 10 seconds, or 20 frames a second.
        assertTrue("at rest within 10 s, took " + frames, frames > 0 && frames <= 200);
        assertNotEquals(startY, cue.posY);
        boolean spread = false;
        for (int i = 1; i < 16; i++) {
            EffectNode ball = GameState.ballNodes[i];
            spread |= ball.posX != ball.startPos[0] || ball.posY != ball.startPos[1];
            assertFalse(ball.moving);
            assertEquals(0, ball.speed);
        }
        assertTrue(spread);
        // the apex ball was struck: a ball contact was recorded
        assertTrue(EffectNode.lastHit != null);
    }

    @Test
    public void aBallDrivenIntoAPocketIsPotted() {
        // from (30, 34) toward the top-left pocket at (11, 12)
        EffectNode ball = alone(1, 30, 34);
        // (-19, -22) is the step from (30, 34) to the pocket at (11, 12), played at a third of
        // full speed.
        push(ball, -19, -22, FULL_SPEED / 3);
        assertTrue(runToRest(200) > 0);
        assertTrue(ball.removed);
        assertTrue(ball.completed);
        assertSame(GameState.pocketNodes[0], ball.target);
    }

    @Test
    public void aBallHittingACushionComesBack() {
        // straight across toward the rail at x = 104
        EffectNode ball = alone(2, 58, 60);
        push(ball, 1, 0, FULL_SPEED / 2);
        int farthest = ball.posX;
        // Stops on the first frame that leaves the ball at speed 0, or after 100 frames.
        for (int frame = 0; frame < 100 && ball.speed > 0; frame++) {
            EffectNode.movingCount = 0;
            int budget = 50;
            do {
                budget = EffectNode.simulate(EffectNode.balls, budget, false);
            } while (budget >= 0);
            farthest = Math.max(farthest, ball.posX);
        }
        assertFalse(ball.removed);
        // 57344 is 3.5 units, half the 7-unit centre gap found in the preview test. The farthest
        // point must lie within one unit short of rail minus radius and at most 1024 beyond it.
        assertTrue("reached the rail", farthest >= (104 << 14) - 57344 - 16384);
        assertTrue("stays on the cloth", farthest <= (104 << 14) - 57344 + 1024);
        assertTrue("came back", ball.posX < farthest - (10 << 14));
        // A square hit keeps y within one unit of -60.
        assertEquals(-60 << 14, ball.posY, 1 << 14);
    }

    @Test
    public void theAimPreviewMovesOnlyTheGhostToItsFirstContact() {
        EffectNode cue = GameState.ballNodes[0];
        int startY = cue.posY;
        EffectNode ghost = cue.ghost;
        // The ghost is aimed straight at the rack, and the preview flag tells simulate to move
        // only it.
        Rng.set(ghost.velocity, 0, 16384);
        ghost.speed = FULL_SPEED / 2;
        EffectNode.movingCount = 1;
        int budget = 50;
        // The leftover budget carries between calls and is refilled to 50 only after it runs out.
        // A non-negative return ends the preview at its first contact.
        for (int calls = 0; calls < 400 && EffectNode.movingCount != 0; calls++) {
            EffectNode.movingCount = 0;
            budget = EffectNode.simulate(EffectNode.balls, budget, true);
            if (budget >= 0) {
                break;
            }
            budget = 50;
        }
        assertTrue(budget >= 0);
        // Contact kind 1, together with lastHit being ball 1, shows the preview stopped on a ball.
        assertEquals(1, EffectNode.contact.kind);
        assertSame(GameState.ballNodes[1], EffectNode.lastHit);
        assertEquals(startY, cue.posY);
        assertEquals(0, GameState.ballNodes[1].speed);
        // the ghost stops touching ball 1, 7 units before its centre
        assertEquals(GameState.ballNodes[1].posY - (7 << 14), ghost.posY, 1 << 12);
    }
}
