import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The game menu of a match (screen 300): the back key opens it while aiming and closes it with the
 * match as it was; its Help -> Rules shows the game types and Back leads to it again; a touch on its
 * "Main menu" row, asked and confirmed, ends the match at the main menu; its "Restart" racks anew
 * with no ball counted as potted.
 */
public class PauseTest {
    /**
     * A quick tap at picture point (px, py): press and release with no update between them.
     */
    static void tap(int px, int py) throws InterruptedException {
        GameState canvas = (GameState) GloftMPL3.display.getCurrent();
        canvas.pointerPressed(240 - py, px);
        canvas.pointerReleased(240 - py, px);
        Thread.sleep(400);
    }

    @Test
    public void pauseResumesTheMatchUnchangedAndQuitsToTheMenu() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 90000;
        Host.mainMenu(end);
        Host.press(53);
        assertEquals(80, Host.waitFor(end, 80));
        Thread.sleep(300);
        Host.press(53);
        Host.placeCueBall(end);
        Host.press(54);
        int side = GameState.activeSide;
        int[] aim = {GameState.aimVector[0], GameState.aimVector[1]};
        int[] balls = new int[32];
        for (int i = 0; i < 16; i++) {
            balls[2 * i] = GameState.ballNodes[i].posX;
            balls[2 * i + 1] = GameState.ballNodes[i].posY;
        }
        Host.press(-7);
        assertEquals(300, Host.waitFor(end, 300));
        Host.press(-7);
        assertEquals(520, Host.waitFor(end, 520));
        Thread.sleep(300);
        assertEquals(side, GameState.activeSide);
        assertEquals(aim[0], GameState.aimVector[0]);
        assertEquals(aim[1], GameState.aimVector[1]);
        for (int i = 0; i < 16; i++) {
            assertEquals(balls[2 * i], GameState.ballNodes[i].posX);
            assertEquals(balls[2 * i + 1], GameState.ballNodes[i].posY);
        }
        // the top-left touch button, then the fourth row (202x26 from 66, 140): "Main menu"
        tap(10, 10);
        assertEquals(300, Host.waitFor(end, 300));
        // the third row, "Help", then its second, "Rules": the game types over the table, the
        // first one's picture (100x95 at 110, 45) in the middle
        tap(167, 121);
        assertEquals(120, Host.waitFor(end, 120));
        tap(167, 101);
        assertEquals(80, Host.waitFor(end, 80));
        Host.ready(end);
        Host.still();
        assertEquals(0x3060C0, Host.pixel(160, 92));
        GameState.pausedFlag = false;
        Host.press(-7);
        assertEquals(120, Host.waitFor(end, 120));
        Host.press(-7);
        assertEquals(300, Host.waitFor(end, 300));
        tap(167, 153);
        assertEquals(60, Host.waitFor(end, 60));
        // the question of prompt N=2, quit to the menu
        assertEquals(2, GameState.promptAction);
        // "yes" (120x50 at 40, 100)
        tap(100, 125);
        assertEquals(50, Host.waitFor(end, 50));

        // balls potted as the physics marks them, then the first row, "Restart", confirmed: the
        // new rack counts none of them as potted
        FrameEndTest.startMatch(end, 0);
        for (int i = 1; i < 16; i++) {
            EffectNode ball = GameState.ballNodes[i];
            ball.removed = ball.outOfPlay = ball.potted = ball.completed = ball.inPocket = true;
        }
        tap(10, 10);
        assertEquals(300, Host.waitFor(end, 300));
        tap(167, 57);
        assertEquals(60, Host.waitFor(end, 60));
        tap(100, 125);
        assertEquals(510, Host.waitFor(end, 510));
        for (int i = 1; i < 16; i++) {
            assertTrue("ball " + i, ScreenOps.isEligible(GameState.ballNodes[i]));
        }
    }
}
