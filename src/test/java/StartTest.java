import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as a phone would start it.
 */
public class StartTest {
    @Test
    public void theCanvasIsShownAndItsFrameLoopRuns() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                "--appclassloader", "system", "GloftMPL3"});
        long end = System.currentTimeMillis() + 20000;
        while (!(GloftMPL3.display != null && GloftMPL3.display.getCurrent() instanceof GameState)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(GloftMPL3.display.getCurrent() instanceof GameState);
        int frames = GameState.nowTicks;
        while (GameState.nowTicks < frames + 10 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("frames ran: " + (GameState.nowTicks - frames), GameState.nowTicks >= frames + 10);
    }
}
