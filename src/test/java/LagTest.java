import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Two players, Eight ball: the lag (stageType 3) names the breaker, and the frame it starts is
 * broken as a first shot: ball in hand behind the head string only.
 */
public class LagTest {
    @Test
    public void theLagsWinnerBreaksWithTheBallInHandBehindTheLine() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 150000;
        Host.mainMenu(end);
        Host.press(56);
        Host.press(56);
        Host.press(53);
        assertEquals(80, Host.waitFor(end, 80));
        Thread.sleep(300);
        Host.press(53);
        assertEquals(90, Host.waitFor(end, 90));
        Thread.sleep(300);
        Host.press(53);
        Thread.sleep(300);
        Host.press(53);
        // both lag shots: select on every prompt, aim and power meter
        while (!(GameState.screenId == 510 && GameState.stageType == 4) && System.currentTimeMillis() < end) {
            int screen = GameState.screenId;
            if (screen == 210 || screen == 60 || screen == 510 || screen == 520) {
                Thread.sleep(300);
                Host.press(53);
            } else if (screen == 530) {
                Thread.sleep(600);
                Host.press(53);
            }
            Thread.sleep(50);
        }
        Thread.sleep(300);
        assertEquals(510, GameState.screenId);
        assertFalse(GameState.autoPlay);
        assertTrue(GameState.restrictedArea);
    }
}
