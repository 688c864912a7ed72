/**
 * Settings of the device the game runs on. The large MicroEmulator device keeps the left soft key
 * on the left, paints its canvas through its own buffer, and has the memory to free by hand.
 */
final class Config {
    /**
     * When set, drawDialog swaps the two soft key labels.
     */
    static boolean swapSoftKeys = false;
    /**
     * When set, render paints into the back buffer image and copies it to the screen at the end.
     */
    static boolean doubleBuffered = false;
    /**
     * When set, runGc asks the VM to collect garbage after assets are freed.
     */
    static boolean gcEnabled = true;
}
