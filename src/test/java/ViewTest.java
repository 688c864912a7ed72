import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The match picture: the table drawn for either side's turn has its pockets where the balls'
 * mapping (tableToScreenX/Y) puts them, at every step of the view's move to that side.
 */
public class ViewTest {
    @Test
    public void thePocketsAreDrawnWhereTheBallsDropForBothSides() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 60000;
        assertEquals(30, Host.waitFor(end, 30));
        Host.press(53);
        FrameEndTest.startMatch(end, 0);
        Thread.sleep(300);
        // the frame loop held still, the test paints the aim's frames itself
        Host.still();
        // the aim's item hint box (drawConfirmBox, while a frame is on) lies over pocket 1
        GameState.lagDecided = false;
        for (int side = 0; side < 2; side++) {
            GameState.activeSide = side;
            do {
                ScreenFlow.updateScrollPositions();
                ScreenFlow.dispatchScreen();
                for (int i = 0; i < 6; i++) {
                    EffectNode pocket = GameState.pocketNodes[i];
                    assertEquals("side " + side + " pocket " + i, 0x101010, Host.pixel(
                            GameState.tableToScreenX(pocket.posY), GameState.tableToScreenY(pocket.posX)));
                }
            } while (GameState.tableOriginX != DataTables.startX[side]
                    || GameState.scrollDelta != DataTables.startY[side]);
        }
    }
}
