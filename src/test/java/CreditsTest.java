import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The credits (290) page by touch: a tap on the down arrow shows the next page, one on the up
 * arrow the page before.
 */
public class CreditsTest {
    @Test
    public void theCreditsArrowsPageWhenTapped() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 60000;
        Host.mainMenu(end);
        // the right soft key: Options; its fourth row: Credits
        Host.tap(300, 225);
        assertEquals(70, Host.waitFor(end, 70));
        Thread.sleep(300);
        Host.tap(160, 47 + 3 * 31 + 13);
        assertEquals(290, Host.waitFor(end, 290));
        Thread.sleep(300);
        assertEquals(0, GameState.creditsPage);
        // the arrows' touch boxes, 50x50 at (275, 160) and (275, 50) (handleArrowButtonsAt)
        Host.tap(300, 185);
        Thread.sleep(300);
        assertEquals(1, GameState.creditsPage);
        Host.tap(300, 75);
        Thread.sleep(300);
        assertEquals(0, GameState.creditsPage);
    }
}
