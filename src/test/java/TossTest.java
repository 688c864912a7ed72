import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Two players, Two colours: a coin toss decides who breaks, and once it has fallen the match's
 * top-left touch button opens the game menu as in any other match; after the break the group
 * question's View table goes back to the question; a new frame's breaker places the cue ball, the
 * computer too, whatever ball in hand came before.
 */
public class TossTest {
    @Test
    public void theTopLeftButtonPausesTheMatchAfterTheToss() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 150000;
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
        Host.placeCueBall(end);
        // a full break: the other player is asked for a group; View table, then Back, asks again
        Host.press(53);
        Thread.sleep(600);
        Host.press(53);
        assertEquals(720, Host.waitFor(end, 720));
        Thread.sleep(300);
        Host.tap(260, 102);
        assertEquals(1, GameState.foulOptionPhase);
        Host.press(-7);
        Thread.sleep(300);
        assertEquals(720, GameState.screenId);
        assertEquals(0, GameState.foulOptionPhase);
        Host.tap(10, 10);
        assertEquals(300, Host.waitFor(end, 300));
        // that ball in hand placed, the frame restarted with side 1 the computer, which wins the
        // toss: it places the cue ball for its break (600, then 510) as at a session's start
        Host.tap(167, 57);
        assertEquals(60, Host.waitFor(end, 60));
        Host.tap(100, 125);
        assertEquals(710, Host.waitFor(end, 710));
        GameState.sideController[1] = 0;
        Thread.sleep(500);
        Host.tap(80, 95);
        GameState.tossCall = -1;
        assertEquals(600, Host.waitFor(end, 600));
        while (GameState.screenId == 600 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(510, GameState.screenId);
    }
}
