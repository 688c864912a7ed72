import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A quick match from the main menu: the break is taken, the balls roll and stop, and the turn
 * goes on to the next shot.
 */
public class MatchTest {
    @Test
    public void theBreakMovesTheBallsAndTheTurnGoesOn() throws Exception {
        Host.start();
        GameState.fullRedraw = false;
        long end = System.currentTimeMillis() + 60000;
        Host.mainMenu(end);
        // quick match, then the first game type
        Host.press(53);
        assertEquals(80, Host.waitFor(end, 80));
        Thread.sleep(300);
        Host.press(53);
        // the break: ball in hand behind the head string, placed where it is
        assertEquals(510, Host.waitFor(end, 510));
        int[] rack = {GameState.effects[1].posX, GameState.effects[1].posY};
        Thread.sleep(300);
        Host.press(53);
        assertEquals(520, Host.waitFor(end, 520));
        Host.press(53);
        assertEquals(530, Host.waitFor(end, 530));
        // the power meter runs a while before the shot
        Thread.sleep(900);
        Host.press(53);
        // the shot: the cue strikes (540), the balls roll until they rest (550), the rules judge it (560)
        while ((GameState.screenId == 530 || GameState.screenId == 540 || GameState.screenId == 550
                || GameState.screenId == 560) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(GameState.effects[1].posX != rack[0] || GameState.effects[1].posY != rack[1]);
        int next = GameState.screenId;
        assertTrue("next screen " + next, next == 520 || next == 610 || next == 540 || next == 550
                || next == 600 || next == 510 || next == 590 || next == 580);
    }
}
