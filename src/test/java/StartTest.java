import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as a phone would start it, and goes through
 * the start screens to the main menu.
 */
public class StartTest {
    @Test
    public void theGameStartsAndReachesTheMainMenu() throws Exception {
        Host.start();
        GameState.pausedFlag = false;
        long end = System.currentTimeMillis() + 30000;
        int frames = GameState.nowTicks;
        while (GameState.nowTicks < frames + 10 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("frames ran: " + (GameState.nowTicks - frames), GameState.nowTicks >= frames + 10);
        // A first start asks whether to play sound: the select key answers "yes".
        Host.waitFor(end, 30);
        assertEquals(30, GameState.screenId);
        Host.press(53);
        Host.waitFor(end, 50);
        assertEquals(50, GameState.screenId);
        assertTrue(GameState.sfxEnabled);
        while (GameState.screenPhase != 10 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertSame(GameState.mainMenuEntryIds, GameState.menuEntryIds);
        assertEquals(0, GameState.menuSelection);
    }
}
