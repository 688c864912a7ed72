import static org.junit.Assert.assertEquals;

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
        long end = System.currentTimeMillis() + 60000;
        while (!(GloftMPL3.display != null && GloftMPL3.display.getCurrent() instanceof GameState)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * Lets the start screens finish loading, then stops the frame loop (it spins without painting
     * while pausedFlag is set, and reads the flag again at each turn, where a compiled spin on
     * paintInProgress could miss a later change of it); pausedFlag = false lets it run again.
     */
    static void hold() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (GameState.screenId != 30 && GameState.screenId != 40 && GameState.screenId != 50
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        still();
    }

    /**
     * Holds the frame loop still in any screen, as hold does, once the paint under way has ended:
     * the picture stays as the last paint left it.
     */
    static void still() throws InterruptedException {
        GameState.pausedFlag = true;
        Thread.sleep(300);
    }

    /**
     * The colour (0xRRGGBB) of the game's picture at x, y.
     */
    static int pixel(int x, int y) {
        int[] argb = new int[1];
        GameState.rotatedFrameImage.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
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

    /**
     * From the start screens (30) to the main menu (50), once the menu takes keys (phase 10).
     */
    static void mainMenu(long end) throws InterruptedException {
        assertEquals(30, waitFor(end, 30));
        press(53);
        assertEquals(50, waitFor(end, 50));
        ready(end);
    }

    /**
     * Waits until the screen shown takes keys (phase 10), or the clock passes end.
     */
    static void ready(long end) throws InterruptedException {
        while (GameState.screenPhase != 10 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
    }

    /**
     * Ball in hand (510) to the aim (520): the cue ball is placed once the hand has played, so the
     * key is pressed until it is.
     */
    static void placeCueBall(long end) throws InterruptedException {
        assertEquals(510, waitFor(end, 510));
        Thread.sleep(300);
        while (GameState.screenId == 510 && System.currentTimeMillis() < end) {
            press(53);
            Thread.sleep(300);
        }
        assertEquals(520, waitFor(end, 520));
        Thread.sleep(300);
    }

    /**
     * Presses and releases the picture's point px, py (320x240, turned onto the portrait canvas).
     */
    static void tap(int px, int py) throws InterruptedException {
        GameState canvas = (GameState) GloftMPL3.display.getCurrent();
        canvas.pointerPressed(240 - py, px);
        Thread.sleep(150);
        canvas.pointerReleased(240 - py, px);
        Thread.sleep(150);
    }
}
