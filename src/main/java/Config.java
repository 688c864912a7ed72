/**
 * Settings of the device the game runs on: the large MicroEmulator device, a 240x320 portrait
 * touch screen held sideways, takes its soft keys by touch and frees memory by hand.
 */
final class Config {
    /**
     * When set, drawSoftKeyPair swaps the two soft key labels. A touch device needs it: the touch code
     * (GameState.handleSoftKeyTouches) reads the bottom-left corner as back (0x10000) and the
     * bottom-right one as select (0x8000), so setSoftKeys' first label (back, e.g. 14) belongs on
     * the left and its second on the right, where drawStatusBar already puts 36 and 15.
     */
    static boolean swapSoftKeys = true;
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
