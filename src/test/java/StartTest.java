import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as a phone would start it.
 */
public class StartTest {
    @Test
    public void theCanvasIsShownAndItsFrameLoopRuns() throws Exception {
        Host.start();
        GameState.pausedFlag = false;
        assertTrue(GloftMPL3.display.getCurrent() instanceof GameState);
        long end = System.currentTimeMillis() + 20000;
        int frames = GameState.nowTicks;
        while (GameState.nowTicks < frames + 10 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("frames ran: " + (GameState.nowTicks - frames), GameState.nowTicks >= frames + 10);
        Host.hold();
    }
}
