import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Exit from the main menu: the confirmation's "yes" ends the frame loop and the MIDlet.
 */
public class ExitTest {
    private static void waitFor(long end, int screen) throws InterruptedException {
        while (GameState.screenId != screen && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private static void press(GameState canvas, int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(150);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    @Test
    public void exitAsksFirstThenEndsTheLoop() throws Exception {
        Host.start();
        GameState.fullRedraw = false;
        GameState canvas = (GameState) GloftMPL3.display.getCurrent();
        long end = System.currentTimeMillis() + 30000;
        waitFor(end, 30);
        press(canvas, 53);
        waitFor(end, 50);
        Thread.sleep(300);
        // a tap on the left soft key asks whether to exit, with "no" chosen (the canvas is the
        // picture turned: its point (20, 45) is the picture's (45, 220))
        canvas.pointerPressed(20, 45);
        Thread.sleep(150);
        canvas.pointerReleased(20, 45);
        waitFor(end, 60);
        assertEquals(60, GameState.screenId);
        press(canvas, 50);
        press(canvas, 53);
        waitFor(end, -1);
        assertEquals(-1, GameState.screenId);
        int ticks = GameState.nowTicks;
        Thread.sleep(300);
        assertEquals(ticks, GameState.nowTicks);
    }
}
