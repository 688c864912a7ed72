import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the maker's "more games" promotion service, which is not rebuilt here. It offers no
 * promotions, fetches nothing and opens no network connection: the main menu then hides its
 * promotion entries, and a promotion screen reached some other way ends at once, so the game
 * reloads its menus as it does after the promotion.
 */
final class InputCheck {
    static void init(GloftMPL3 midlet, Display display, int width, int height) {
    }

    /**
     * No promotion is available.
     */
    static boolean isAvailable() {
        return false;
    }

    /**
     * No promotion entry is highlighted in the menu.
     */
    static boolean isHighlighted() {
        return false;
    }

    /**
     * The promotion screen has nothing to show, so it is always finished.
     */
    static boolean isEnabled(int page) {
        return true;
    }

    static void request(String url, int page) {
    }

    static void open() {
    }

    static void setPage(int page) {
    }

    static void paint(Graphics graphics) {
    }

    static void onPress(int x, int y) {
    }

    static void onDrag(int x, int y) {
    }

    static void onRelease(int x, int y) {
    }
}
