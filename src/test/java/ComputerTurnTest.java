import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The computer's turn of a quick match after the player's foul: it starts once the foul's
 * messages are gone, aims for as long as its overlay plays, and its shot moves a ball.
 */
public class ComputerTurnTest {
    @Test
    public void theComputerAimsAndItsShotMovesABall() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 120000;
        Host.mainMenu(end);
        FrameEndTest.startMatch(end, 0);
        // the cue ball sent into the top-left pocket: a foul, the computer has ball in hand
        FoulTest.potCueBall(end);
        assertEquals(610, Host.waitFor(end, 610));
        assertEquals(1, GameState.activeSide);
        assertEquals(0, GameState.queuedMessageCount);
        int aimFrom = GameState.nowTicks;
        int[] before = new int[32];
        for (int i = 0; i < 16; i++) {
            before[2 * i] = GameState.ballNodes[i].posX;
            before[2 * i + 1] = GameState.ballNodes[i].posY;
        }
        while (GameState.screenId == 610 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue("aimed for " + (GameState.nowTicks - aimFrom) + " updates", GameState.nowTicks - aimFrom >= 28);
        // the cue strikes (540) and the balls roll (550) until the rules judge the shot
        boolean moved = false;
        while ((GameState.screenId == 540 || GameState.screenId == 550) && System.currentTimeMillis() < end) {
            for (int i = 0; i < 16; i++) {
                moved |= GameState.ballNodes[i].posX != before[2 * i] || GameState.ballNodes[i].posY != before[2 * i + 1];
            }
            Thread.sleep(5);
        }
        assertTrue(moved);
    }
}
