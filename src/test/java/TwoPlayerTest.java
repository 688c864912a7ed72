import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Two players on one device: each picks a character, and after the first player's shot the
 * second player aims on the same screen (520) rather than the computer playing; the lag they
 * play names the breaker, whose ball in hand is behind the head string.
 */
public class TwoPlayerTest {
    @Test
    public void theSecondPlayerTakesTheNextTurnByHand() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 90000;
        Host.mainMenu(end);
        Host.press(56);
        Host.press(56);
        Host.press(53);
        assertEquals(80, Host.waitFor(end, 80));
        Thread.sleep(300);
        Host.press(53);
        // each player picks a character on a screen of their own, the second one another than the first
        assertEquals(90, Host.waitFor(end, 90));
        Thread.sleep(300);
        Host.press(53);
        Thread.sleep(300);
        assertEquals(90, GameState.screenId);
        assertEquals(30, GameState.screenPhase);
        // the second pick starts before the first one's character, and the next step passes over it
        int picked = GameState.pickedPlayerCharacter;
        Host.press(54);
        assertEquals((picked + 1) % 10, GameState.pickedRivalCharacter);
        Host.press(53);
        while (GameState.screenId != 510 && GameState.screenId != 520 && System.currentTimeMillis() < end) {
            Thread.sleep(300);
            if (GameState.screenId == 210 || GameState.screenId == 60) {
                Host.press(53);
            }
        }
        assertTrue(GameState.pickedPlayerCharacter != GameState.pickedRivalCharacter);
        int first = GameState.activeSide;
        if (GameState.screenId == 510) {
            Thread.sleep(300);
            Host.press(53);
        }
        while (GameState.screenId != 520 && GameState.screenId != 530 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (GameState.screenId == 520) {
            Host.press(53);
        }
        assertEquals(530, Host.waitFor(end, 530));
        Thread.sleep(600);
        Host.press(53);
        while (GameState.activeSide == first && System.currentTimeMillis() < end) {
            if (GameState.screenId == 510 || GameState.screenId == 720) {
                Thread.sleep(300);
                Host.press(53);
            }
            Thread.sleep(50);
        }
        assertEquals(1 - first, GameState.activeSide);
        int screen = GameState.screenId;
        while (screen != 520 && screen != 530 && screen != 610 && System.currentTimeMillis() < end) {
            if (screen == 510) {
                Thread.sleep(300);
                Host.press(53);
            }
            Thread.sleep(50);
            screen = GameState.screenId;
        }
        // the aim (or, the select that placed the ball still held, the power meter) of the player
        assertTrue("screen " + screen, screen == 520 || screen == 530);
        // that was the lag (roundKind 3); the frame it starts is broken as a first shot: the
        // breaker's ball in hand is behind the head string only
        while (!(GameState.screenId == 510 && GameState.roundKind == 4) && System.currentTimeMillis() < end) {
            screen = GameState.screenId;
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
        assertFalse(GameState.breakMade);
        assertTrue(GameState.restrictedArea);
    }
}
