import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The main menu by touch: after the keys moved the cursor past its boxes, a tap on each box it
 * draws an entry in opens that entry.
 */
public class MenuTest {
    @Test
    public void aTapOnEachMainMenuBoxOpensTheEntryDrawnOnIt() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 120000;
        Host.mainMenu(end);
        // the screen each entry of mainMenuEntryIds opens (the hidden ones none)
        int[] opens = {80, 150, 80, -1, 120, 70, 60, -1};
        for (int box = 0; GameState.menuFirstRow + box < GameState.activeObjectTable.length; box++) {
            // up twice: the cursor goes round to Options, an entry with no box
            Host.press(50);
            Host.press(50);
            // the entry ScreenOps.refresh draws in text row menuFirstRow + box: the box-th shown one
            int entry = ScreenOps.firstVisibleRow() - 1;
            for (int shown = 0; shown <= box; shown++) {
                do {
                    entry++;
                } while ((GameState.menuEntryFlags[entry] & 1) != 0);
            }
            short[] row = GameState.activeObjectTable[GameState.menuFirstRow + box];
            Host.tap(row[1] + row[3] / 2, row[2] + row[4] / 2);
            assertEquals(opens[entry], Host.waitFor(end, opens[entry]));
            if (opens[entry] == 80) {
                // quick match and two players share the game-type list
                assertEquals(entry == 0 ? 0 : 1, GameState.menuChoice);
            }
            Host.ready(end);
            Host.press(-7);
            assertEquals(50, Host.waitFor(end, 50));
            Host.ready(end);
        }
    }
}
