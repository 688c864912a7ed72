/**
 * Settings of the device the game runs on: the large MicroEmulator device, a 240x320 portrait
 * touch screen held sideways, keeps the left soft key on the left and frees memory by hand.
 */
final class Config {
    /**
     * When set, drawDialog swaps the two soft key labels.
     */
    static boolean swapSoftKeys = false;
    /**
     * When set, render paints the 320x240 picture into an image and turns it onto the 240x320
     * portrait canvas at the end.
     */
    static boolean doubleBuffered = true;
    /**
     * When set, runGc asks the VM to collect garbage after assets are freed.
     */
    static boolean gcEnabled = true;
}
