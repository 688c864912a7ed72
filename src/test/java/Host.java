/**
 * Starts the MIDlet once in MicroEmulator's headless host for the tests that need MIDP, and can
 * hold its frame loop still so that a test works on the game's state alone.
 */
final class Host {
    static void start() throws InterruptedException {
        if (GloftMPL3.display == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                    "--appclassloader", "system", "GloftMPL3"});
        }
        long end = System.currentTimeMillis() + 20000;
        while (!(GloftMPL3.display != null && GloftMPL3.display.getCurrent() instanceof GameState)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * Lets the start screens finish loading, then stops the frame loop from painting (the loop
     * spins without painting while fullRedraw is set; a paint under way clears it when it ends,
     * so it is set again after that paint).
     */
    static void hold() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (GameState.screenId != 30 && GameState.screenId != 40 && GameState.screenId != 50
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        GameState.fullRedraw = true;
        Thread.sleep(200);
        GameState.fullRedraw = true;
    }

    /**
     * Waits until the game shows screen, or the clock passes end; returns the screen shown then.
     */
    static int waitFor(long end, int screen) throws InterruptedException {
        while (GameState.screenId != screen && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return GameState.screenId;
    }

    /**
     * Presses and releases key on the game's canvas.
     */
    static void press(int key) throws InterruptedException {
        GameState canvas = (GameState) GloftMPL3.display.getCurrent();
        canvas.keyPressed(key);
        Thread.sleep(150);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }
}
