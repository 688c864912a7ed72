import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Exit from the main menu: the confirmation's "yes" ends the frame loop and the MIDlet.
 */
public class ExitTest {
    @Test
    public void exitAsksFirstThenEndsTheLoop() throws Exception {
        Host.start();
        GameState.pausedFlag = false;
        GameState canvas = (GameState) GloftMPL3.display.getCurrent();
        long end = System.currentTimeMillis() + 30000;
        Host.waitFor(end, 30);
        Host.press(53);
        Host.waitFor(end, 50);
        Thread.sleep(300);
        // a tap on the left soft key asks whether to exit, with "no" chosen (the canvas is the
        // picture turned: its point (20, 45) is the picture's (45, 220))
        canvas.pointerPressed(20, 45);
        Thread.sleep(150);
        canvas.pointerReleased(20, 45);
        Host.waitFor(end, 60);
        assertEquals(60, GameState.screenId);
        Host.press(50);
        Host.press(53);
        Host.waitFor(end, -1);
        assertEquals(-1, GameState.screenId);
        int ticks = GameState.nowTicks;
        Thread.sleep(300);
        assertEquals(ticks, GameState.nowTicks);
    }
}
