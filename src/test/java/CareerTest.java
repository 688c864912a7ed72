import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new career from the main menu: the player is chosen, the story shown, the first venue played
 * with a stake; the won match pays the winnings and the stake once, marks the venue's game type,
 * and with the venue's second mark opens the next venue; the progress is in the save record.
 */
public class CareerTest {
    /**
     * From the start screens, a new career (the main menu's second entry): the player chosen, the
     * story read, up to the hub (110). No first-match offer of the tutorial (another job's screens).
     */
    static void newCareer(long end) throws InterruptedException {
        assertEquals(30, Host.waitFor(end, 30));
        GameState.matchStartHintPending = false;
        Host.press(53);
        assertEquals(50, Host.waitFor(end, 50));
        Host.ready(end);
        Host.press(56);
        Host.press(53);
        assertEquals(150, Host.waitFor(end, 150));
        Host.ready(end);
        // the left choice tapped gives the character whose portrait (13 + character) and name
        // (drawCareerPlayerSelect: object 5 text 341, object 4 text 336) are drawn there
        Host.tap(100, 120);
        Thread.sleep(300);
        int chosen = GameState.careerCharacter;
        for (int row = 0; row < 2; row++) {
            if (GameState.activeObjectTable[row][1] < 160) {
                assertEquals(13 + chosen, GameState.activeObjectTable[row][3]);
            }
        }
        assertEquals(336 + chosen, GameState.activeObjectTable[5][1] < 160 ? 341 : 336);
        Host.press(53);
        assertEquals(160, Host.waitFor(end, 160));
        Host.ready(end);
        Host.press(53);
        assertEquals(110, Host.waitFor(end, 110));
    }

    @Test
    public void aWonMatchPaysOnceMarksTheGameTypeAndOpensTheNextVenue() throws Exception {
        Host.start();
        GameState.pausedFlag = false;
        long end = System.currentTimeMillis() + 120000;
        newCareer(end);
        assertTrue(GameState.careerCharacterChosen);
        // the hub opens on the tour; only the first venue is open
        Thread.sleep(600);
        Host.press(53);
        assertEquals(230, Host.waitFor(end, 230));
        assertEquals(0, GameState.selectedVenueEntry);
        assertEquals(0, ScreenOps.venueProgress() - 3);
        // the venue's second game type was won before, and the cash covers the minimum stake
        GameState.venueGoalDone[1] = true;
        GameState.cashTotal = 100;
        Thread.sleep(300);
        Host.press(53);
        assertEquals(80, Host.waitFor(end, 80));
        Thread.sleep(300);
        Host.press(53);
        assertEquals(210, Host.waitFor(end, 210));
        Thread.sleep(300);
        Host.press(53);
        // the bet: the minimum stake is taken as it stands
        assertEquals(700, Host.waitFor(end, 700));
        assertEquals(GameState.rivalMinBets[0], GameState.betAmount);
        Thread.sleep(300);
        Host.press(53);
        assertEquals(505, Host.waitFor(end, 505));
        while (GameState.screenId == 505 && System.currentTimeMillis() < end) {
            Host.press(53);
        }
        // the frame is won as the cheat menu's "win frame" does it, on the game's own thread
        final boolean[] done = {false};
        GloftMPL3.display.callSerially(new Runnable() {
            public void run() {
                GameState.flagBits = GameState.flagBits & ~0x10 | 0x8;
                GameState.winningSide = 0;
                GameState.activeSide = 0;
                GameState.gotoScreen(580);
                done[0] = true;
            }
        });
        while (!done[0]) {
            Thread.sleep(20);
        }
        int paid = 100 + GameState.totalIncome + 10;
        assertTrue(GameState.totalIncome >= GameState.rivalWinCash[0]);
        assertEquals(paid, GameState.cashTotal);
        // the opponent's words after the match are stepped through
        while (GameState.screenId != 280 && System.currentTimeMillis() < end) {
            if (GameState.screenId == 506) {
                Host.press(53);
            }
            Thread.sleep(20);
        }
        assertEquals(280, GameState.screenId);
        Thread.sleep(300);
        assertEquals(paid, GameState.cashTotal);
        Host.press(53);
        // two of the three game types won: the next venue and its opponent open
        assertEquals(230, Host.waitFor(end, 230));
        AwardTest.menuReady(end);
        assertEquals(paid, GameState.cashTotal);
        assertTrue(GameState.venueGoalDone[0]);
        assertTrue(GameState.characterUnlocked[1]);
        assertEquals(1, GameState.selectedVenueEntry);
        assertEquals(1, ScreenOps.venueProgress() - 3);
        // a restart reads the same career back
        int player = GameState.careerCharacter;
        GameState.cashTotal = 0;
        GameState.careerCharacterChosen = false;
        GameState.venueGoalDone[0] = false;
        GameState.venueOpen[2] = false;
        GameState.careerCharacter = -1;
        SceneOps.loadSave();
        assertEquals(paid, GameState.cashTotal);
        assertTrue(GameState.careerCharacterChosen);
        assertTrue(GameState.venueGoalDone[0]);
        assertTrue(GameState.venueOpen[2]);
        assertFalse(GameState.venueOpen[3]);
        assertEquals(player, GameState.careerCharacter);
    }
}
