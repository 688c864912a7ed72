import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The item menu of a quick match (660): a consumable in stock is used up by one and does what it
 * says; one out of stock is refused.
 */
public class ItemTest {
    @Test
    public void aConsumableIsUsedOnceAndAnEmptyOneIsRefused() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 60000;
        Host.mainMenu(end);
        GameState.itemCounts[2] = 1;
        Host.press(53);
        assertEquals(80, Host.waitFor(end, 80));
        Thread.sleep(300);
        Host.press(53);
        Host.placeCueBall(end);
        // the items are offered once the break is made (breakMade); '0' opens them
        GameState.breakMade = true;
        Host.press(48);
        assertEquals(660, Host.waitFor(end, 660));
        // the third, the shuffle: the resting balls go to new spots
        Host.press(50);
        assertEquals(2, GameState.itemMenuCursor);
        int[] ball = {GameState.ballNodes[5].posX, GameState.ballNodes[5].posY};
        Host.press(53);
        assertEquals(520, Host.waitFor(end, 520));
        assertEquals(0, GameState.itemCounts[2]);
        assertTrue(GameState.ballNodes[5].posX != ball[0] || GameState.ballNodes[5].posY != ball[1]);
        // none left: the menu stays and nothing moves
        Host.press(48);
        assertEquals(660, Host.waitFor(end, 660));
        Host.press(50);
        ball = new int[] {GameState.ballNodes[5].posX, GameState.ballNodes[5].posY};
        Host.press(53);
        Thread.sleep(300);
        assertEquals(660, GameState.screenId);
        assertEquals(0, GameState.itemCounts[2]);
        assertEquals(ball[0], GameState.ballNodes[5].posX);
        assertEquals(ball[1], GameState.ballNodes[5].posY);
    }
}
