import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A quick match from the main menu: a soft break is ruled illegal and racked again, a full-power
 * break moves the balls, and the turn goes on to the next shot.
 */
public class MatchTest {
    @Test
    public void theBreakMovesTheBallsAndTheTurnGoesOn() throws Exception {
        Host.start();
        GameState.pausedFlag = false;
        long end = System.currentTimeMillis() + 90000;
        Host.mainMenu(end);
        // quick match, then the first game type
        Host.press(53);
        assertEquals(80, Host.waitFor(end, 80));
        Thread.sleep(300);
        Host.press(53);
        // at half the meter the break drives too few balls to a cushion (text 142): racked again,
        // the other side (played by hand here) breaks
        GameState.sideController[1] = -1;
        assertEquals(142, breakAt(end, 8192));
        assertEquals(1, GameState.activeSide);
        // at full power it is legal
        int[] rack = {GameState.ballNodes[1].startPos[0], GameState.ballNodes[1].startPos[1]};
        assertNotEquals(142, breakAt(end, 16384));
        assertTrue(GameState.ballNodes[1].posX != rack[0] || GameState.ballNodes[1].posY != rack[1]);
        int next = GameState.screenId;
        assertTrue("next screen " + next, next == 520 || next == 610 || next == 540 || next == 550
                || next == 600 || next == 510 || next == 590 || next == 580);
    }

    /**
     * The break (from ball in hand the first time), the cue ball on its spot behind the head string
     * and the balls on theirs, aimed at ball 1, at power; the message the rules chose once the balls
     * rest.
     */
    private static int breakAt(long end, int power) throws InterruptedException {
        while (GameState.screenId != 510 && GameState.screenId != 520 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (GameState.screenId == 510) {
            Host.placeCueBall(end);
        }
        // the messages of the break before take an OK each
        while (GameState.queuedMessageCount > 0 && System.currentTimeMillis() < end) {
            Host.press(53);
        }
        for (int i = 0; i < 16; i++) {
            GameState.ballNodes[i].setPosition(GameState.ballNodes[i].startPos[0], GameState.ballNodes[i].startPos[1]);
        }
        EffectNode cue = GameState.ballNodes[0];
        Rng.set(GameState.aimVector, GameState.ballNodes[1].posX - cue.posX, GameState.ballNodes[1].posY - cue.posY);
        GameState.messageId = 0;
        Host.press(53);
        assertEquals(530, Host.waitFor(end, 530));
        GameState canvas = (GameState) GloftMPL3.display.getCurrent();
        canvas.keyPressed(53);
        while (GameState.screenId == 530 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        GameState.shotPower = power;
        Thread.sleep(150);
        canvas.keyReleased(53);
        // the cue strikes (540), the balls roll until they rest (550), the rules judge it (560)
        while ((GameState.screenId == 540 || GameState.screenId == 550 || GameState.screenId == 560)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return GameState.messageId;
    }
}
