import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hidden cheat menu of a quick match sets the points and wins the frame; the win gives its
 * awards once, they are saved and read back, the rank follows the points, and the award list
 * shows them.
 */
public class AwardTest {
    /**
     * Pauses the match as a resume does (the cheats but win and lose come back to the pause
     * menu), then picks row of the cheat menu (pause item 174).
     */
    static void cheat(long end, int row) throws InterruptedException {
        if (GameState.screenId != 300) {
            GameState.resumeTransitionPending = true;
        }
        assertEquals(300, Host.waitFor(end, 300));
        Thread.sleep(300);
        Host.tap(160, 47 + 5 * 31 + 13);
        assertEquals(310, Host.waitFor(end, 310));
        Thread.sleep(300);
        Host.tap(186, 63 + 18 * row + 8);
        Thread.sleep(300);
    }

    static void menuReady(long end) throws InterruptedException {
        while (GameState.screenPhase != 10 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
    }

    @Test
    public void anAwardWonInAMatchIsGivenOnceSavedAndListed() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 90000;
        Host.mainMenu(end);
        // four taps in the top-right corner, then one in the top-left
        for (int i = 0; i < 4; i++) {
            // each release is counted by a frame of its own: a tap no frame saw is made again
            while (GameState.cornerTapCount <= i && System.currentTimeMillis() < end) {
                Host.tap(300, 20);
                for (int t = 0; t < 100 && GameState.cornerTapCount <= i; t++) {
                    Thread.sleep(20);
                }
            }
        }
        Host.tap(20, 20);
        assertTrue(GameState.secretOptionEnabled);
        Host.press(53);
        assertEquals(80, Host.waitFor(end, 80));
        Thread.sleep(300);
        Host.press(53);
        Host.placeCueBall(end);
        assertEquals(0, GameState.awardBits);

        // three balls potted in one shot, after the break: ball 1 by the cue ball into the
        // top-left pocket, balls 2 and 3 rolling into the bottom pockets; awards 10 and 28
        GameState.breakMade = true;
        EffectNode cue = GameState.ballNodes[0];
        cue.setPosition(44 << 14, -45 << 14);
        GameState.ballNodes[1].setPosition(24 << 14, -25 << 14);
        Rng.set(GameState.aimVector, -20 << 14, 20 << 14);
        Host.press(53);
        assertEquals(530, Host.waitFor(end, 530));
        Thread.sleep(500);
        for (int i = 2; i <= 3; i++) {
            int side = i == 2 ? -1 : 1;
            EffectNode ball = GameState.ballNodes[i];
            ball.setPosition(58 + side * 28 << 14, -170 << 14);
            Rng.set(ball.velocity, side * 19 << 14, -22 << 14);
            Rng.normalize(ball.velocity);
            ball.speed = 16384 * 100;
        }
        Host.press(53);
        while (GameState.screenId != 520 && GameState.screenId != 510 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue((GameState.awardBits & 1 << 10) != 0);
        assertTrue((GameState.awardBits & 1 << 28) != 0);

        cheat(end, 6);
        assertEquals(5000, GameState.scoreTotal);
        cheat(end, 0);
        assertEquals(580, Host.waitFor(end, 580));
        Thread.sleep(500);
        // a first win, without a foul: award 1
        assertTrue((GameState.awardBits & 1 << 1) != 0);
        byte[] record = GameState.readRecord(1, GameState.EXTRA_STORE);
        assertEquals(GameState.awardBits, GameState.readIntLe(record, 92));
        // given again, nothing is written
        int cash = GameState.cashTotal;
        GameState.cashTotal = cash + 1;
        SceneOps.unlockAward(1);
        assertEquals(cash, GameState.readIntLe(GameState.readRecord(1, GameState.EXTRA_STORE), 16));
        GameState.cashTotal = cash;

        // the results: the points reach rank 9 (thresholds 4950 and 5870)
        // the opponent's word (506) goes on a key
        while (GameState.screenId != 280 && System.currentTimeMillis() < end) {
            Thread.sleep(300);
            if (GameState.screenId == 506) {
                Host.press(53);
            }
        }
        assertEquals(280, GameState.screenId);
        assertTrue(GameState.scoreTotal >= 5000 && GameState.scoreTotal < 5870);
        assertEquals(9, GameState.rankIndex);
        Thread.sleep(1000);
        Host.press(53);
        assertEquals(50, Host.waitFor(end, 50));
        menuReady(end);

        // the store read back as at a restart, then the career hub's award list
        int awards = GameState.awardBits;
        GameState.awardBits = 0;
        GameState.rankIndex = 0;
        SceneOps.loadSave();
        assertEquals(awards, GameState.awardBits);
        assertEquals(9, GameState.rankIndex);
        GameState.careerCharacterChosen = true;
        Host.press(56);
        Host.press(53);
        assertEquals(110, Host.waitFor(end, 110));
        Thread.sleep(800);
        Host.press(52);
        Thread.sleep(800);
        Host.press(52);
        Thread.sleep(800);
        Host.press(53);
        assertEquals(260, Host.waitFor(end, 260));
        Thread.sleep(300);
        // row 1's mark shows award 1 given; the share of the 30 given is worked out
        assertEquals(4, ScreenOps.getObjectState(48, 16));
        assertEquals(Integer.bitCount(GameState.awardBits) * 100 / 30, GameState.awardsPercent[0]);
    }
}
