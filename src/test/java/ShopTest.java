import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The career hub's shop: an item bought is paid for once, owned and equipped, and saved; an
 * item the money does not cover is refused; an owned item is equipped again without paying;
 * a consumable adds to its stock.
 */
public class ShopTest {
    /** The shop buys on a second tap of the same cell (GameState.handleScreenTouches, screen 270). */
    private static void choose(int cell) throws InterruptedException {
        Host.tap(70 + 96 * cell, 94);
        Host.tap(70 + 96 * cell, 94);
        Thread.sleep(300);
    }

    /** Waits until the shop (270) takes taps: its entry ends on screenPhase 12. */
    private static void shop(long end) throws InterruptedException {
        assertEquals(270, Host.waitFor(end, 270));
        while (GameState.screenPhase != 12 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
    }

    @Test
    public void aPurchaseIsPaidOnceAndTheItemIsOwnedAndEquipped() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 120000;
        Host.mainMenu(end);
        // a career already started leads from the main menu's career entry to the hub
        GameState.careerCharacterChosen = true;
        GameState.cashTotal = 1000;
        Host.press(56);
        Host.press(53);
        assertEquals(110, Host.waitFor(end, 110));
        Thread.sleep(800);
        Host.press(52);
        Thread.sleep(800);
        Host.press(53);
        shop(end);

        // the first cue, 250: the question, "yes", the money taken and the item shown
        choose(0);
        assertEquals(60, GameState.screenId);
        Host.press(50);
        Host.press(53);
        assertEquals(330, Host.waitFor(end, 330));
        assertEquals(750, GameState.cashTotal);
        assertTrue((GameState.ownedMask & 1) != 0);
        assertEquals(1, GameState.equippedItemTypes[0]);
        assertEquals(750, GameState.readIntLe(GameState.readRecord(1, GameState.EXTRA_STORE), 16));
        Host.press(53);
        shop(end);
        assertEquals(750, GameState.cashTotal);

        // the consumables' tab: the aid (2500) is more than the money, so only its details show
        Host.tap(264, 35);
        choose(0);
        assertEquals(270, GameState.screenId);
        assertEquals(13, GameState.screenPhase);
        assertEquals(750, GameState.cashTotal);
        Host.press(-7);
        while (GameState.screenPhase == 13 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // the shuffle (750) is bought into stock
        choose(2);
        assertEquals(60, GameState.screenId);
        Host.press(50);
        Host.press(53);
        assertEquals(330, Host.waitFor(end, 330));
        assertEquals(0, GameState.cashTotal);
        assertEquals(1, GameState.itemCounts[2]);
        Host.press(53);
        shop(end);

        // a second cue owned and the rank for it: choosing it equips it, for nothing
        GameState.ownedMask |= 2;
        GameState.rankIndex = 10;
        Host.tap(60, 35);
        choose(1);
        assertEquals(270, GameState.screenId);
        assertEquals(2, GameState.equippedItemTypes[0]);
        assertEquals(2, GameState.equippedAimItem);
        assertEquals(0, GameState.cashTotal);
    }
}
