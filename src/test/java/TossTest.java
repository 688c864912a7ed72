import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Two players, Two colours: a coin toss decides who breaks, and once it has fallen the match's
 * top-left touch button opens the game menu as in any other match.
 */
public class TossTest {
    @Test
    public void theTopLeftButtonPausesTheMatchAfterTheToss() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 90000;
        Host.mainMenu(end);
        Host.press(56);
        Host.press(56);
        Host.press(53);
        assertEquals(80, Host.waitFor(end, 80));
        Host.ready(end);
        Host.press(-3);
        Host.press(53);
        while (GameState.screenId != 710 && System.currentTimeMillis() < end) {
            Thread.sleep(300);
            if (GameState.screenId == 90 || GameState.screenId == 210 || GameState.screenId == 60) {
                Host.press(53);
            }
        }
        Thread.sleep(500);
        // heads; the coin falls and the frame starts with its ball in hand
        Host.tap(80, 95);
        assertEquals(1, GameState.tossPhase);
        assertEquals(510, Host.waitFor(end, 510));
        Thread.sleep(300);
        Host.tap(10, 10);
        assertEquals(300, Host.waitFor(end, 300));
    }
}
