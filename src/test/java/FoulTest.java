import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * A foul: the player sends the cue ball into a pocket, and the other side gets it in hand, drawn
 * where it is moved; also when the cue ball struck a ball first, and the computer too.
 */
public class FoulTest {
    /**
     * Aims the cue ball from its spot straight into the top-left pocket and shoots: a foul.
     */
    static void potCueBall(long end) throws InterruptedException {
        EffectNode pocket = GameState.pocketNodes[0];
        EffectNode cue = GameState.ballNodes[0];
        cue.setPosition(20 << 14, -30 << 14);
        Rng.set(GameState.aimVector, pocket.startPos[0] - cue.posX, pocket.startPos[1] - cue.posY);
        Host.press(53);
        assertEquals(530, Host.waitFor(end, 530));
        Thread.sleep(900);
        Host.press(53);
    }

    @Test
    public void theCueBallPottedGivesTheOtherSideBallInHand() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 90000;
        assertEquals(30, Host.waitFor(end, 30));
        Host.press(53);
        FrameEndTest.startMatch(end, 0);
        // side 1 played by hand (as with two players), so its ball in hand waits for a key
        int computer = GameState.sideController[1];
        GameState.sideController[1] = -1;
        EffectNode cue = GameState.ballNodes[0];
        potCueBall(end);
        assertEquals(510, Host.waitFor(end, 510));
        assertEquals(1, GameState.activeSide);
        // the cue ball is back on the table, at the spot given for the ball in hand
        assertFalse(cue.removed);
        assertEquals(cue.startPos[0], cue.posX);
        // the picture: the held cue ball where a tap puts it, the rack over the ball in hand's area
        while (GameState.queuedMessageCount > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Host.tap(150, 60);
        Host.still();
        assertEquals(0xFFFFEE, Host.pixel(150, 60));
        EffectNode one = GameState.ballNodes[1];
        assertEquals(DataTables.ballColors[1], Host.pixel(GameState.tableToScreenX(one.posY),
                GameState.tableToScreenY(one.posX)));

        // the match restarted (pause, Restart, yes) against the computer: the cue ball glances
        // ball 1 on its way into the pocket, and the computer places the cue ball (600, 510)
        GameState.pausedFlag = false;
        GameState.sideController[1] = computer;
        Host.tap(10, 10);
        assertEquals(300, Host.waitFor(end, 300));
        Host.tap(167, 57);
        assertEquals(60, Host.waitFor(end, 60));
        Host.tap(100, 125);
        Host.placeCueBall(end);
        GameState.breakMade = true;
        one.setPosition(99 << 12, -91 << 12);
        potCueBall(end);
        assertEquals(600, Host.waitFor(end, 600));
        assertEquals(510, Host.waitFor(end, 510));
        assertEquals(1, GameState.activeSide);
    }
}
