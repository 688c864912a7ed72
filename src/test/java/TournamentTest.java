import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A tournament from the career hub: after the player's won match the bracket's next round holds
 * the player and the winners of the other pairings, drawn without the match's table; the prize is
 * paid once, after the final.
 */
public class TournamentTest {
    @Test
    public void theBracketGoesOnAfterAWonRoundAndThePrizeIsPaidOnce() throws Exception {
        Host.start();
        GameState.pausedFlag = false;
        long end = System.currentTimeMillis() + 120000;
        // a new career reaches the hub; its last entry is the tournament
        CareerTest.newCareer(end);
        Thread.sleep(300);
        Host.press(54);
        Host.press(54);
        Thread.sleep(600);
        Host.press(53);
        assertEquals(80, Host.waitFor(end, 80));
        Thread.sleep(300);
        Host.press(53);
        assertEquals(200, Host.waitFor(end, 200));
        Thread.sleep(300);
        int me = GameState.careerCharacter;
        int seat = GameState.playerBracketSlot;
        assertEquals(me, GameState.quarterFinalBracket[seat]);
        int prize = GameState.tournamentPrize;
        assertTrue(prize > 0);
        // the eight entries are shown one by one before the first match can start
        reveal(end);
        Host.press(53);
        assertEquals(210, Host.waitFor(end, 210));
        assertEquals(GameState.quarterFinalBracket[seat ^ 1], GameState.rivalCharacter);
        Thread.sleep(300);
        Host.press(53);
        assertEquals(505, Host.waitFor(end, 505));
        while (GameState.screenId == 505 && System.currentTimeMillis() < end) {
            Host.press(53);
        }
        onGameThread(new Runnable() {
            public void run() {
                GameState.flagBits = GameState.flagBits & ~0x10 | 0x8;
                GameState.winningSide = 0;
                GameState.activeSide = 0;
                GameState.gotoScreen(580);
            }
        });
        while (GameState.screenId != 280 && System.currentTimeMillis() < end) {
            if (GameState.screenId == 506) {
                Host.press(53);
            }
            Thread.sleep(20);
        }
        Thread.sleep(300);
        Host.press(53);
        // back at the bracket: one of each pair is out, the player's opponent among them, and
        // the semi-final holds the four winners in their order
        assertEquals(200, Host.waitFor(end, 200));
        Thread.sleep(300);
        // drawn on its own backdrop: no rail of the match's table at the left edge
        Host.still();
        assertEquals(0, Host.pixel(5, 100));
        GameState.pausedFlag = false;
        assertEquals(me, GameState.quarterFinalBracket[seat]);
        assertEquals(0x100, GameState.quarterFinalBracket[seat ^ 1] & 0x100);
        int next = 0;
        for (int i = 0; i < 8; i += 2) {
            assertEquals(0x100, (GameState.quarterFinalBracket[i] ^ GameState.quarterFinalBracket[i + 1]) & 0x100);
            int winner = (GameState.quarterFinalBracket[i] & 0x100) == 0 ? GameState.quarterFinalBracket[i] : GameState.quarterFinalBracket[i + 1];
            assertEquals(winner, GameState.semiFinalBracket[next++]);
        }
        assertEquals(me, GameState.semiFinalBracket[GameState.playerBracketSlot]);
        // the semi-final and the final are won as the results screen routes a won match
        for (int round = 0; round < 2; round++) {
            reveal(end);
            onGameThread(new Runnable() {
                public void run() {
                    GameState.winningSide = 0;
                    ScreenFlow.leaveResults();
                }
            });
            assertEquals(200, Host.waitFor(end, 200));
            Thread.sleep(300);
        }
        assertEquals(me, GameState.championBracket[0]);
        int cash = GameState.cashTotal;
        reveal(end);
        Host.press(53);
        assertEquals(390, Host.waitFor(end, 390));
        assertEquals(cash + prize, GameState.cashTotal);
        Thread.sleep(300);
        Host.press(53);
        assertEquals(110, Host.waitFor(end, 110));
        assertEquals(cash + prize, GameState.cashTotal);
    }

    private static void reveal(long end) throws InterruptedException {
        int[] bracket = GameState.bracketRounds[GameState.bracketFirstRound + GameState.tournamentRound];
        while (GameState.bracketRevealedCount < bracket.length && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private static void onGameThread(final Runnable step) throws InterruptedException {
        final boolean[] done = {false};
        GloftMPL3.display.callSerially(new Runnable() {
            public void run() {
                step.run();
                done[0] = true;
            }
        });
        while (!done[0]) {
            Thread.sleep(20);
        }
    }
}
