import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data packs read back through the game's own loaders.
 */
public class DataTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        Host.hold();
    }

    @Test
    public void aPackEntryReadsBackWhereItsOffsetSays() {
        ScreenOps.loadPack("/table");
        byte[] rack = ScreenOps.readPackEntry(5);
        assertEquals(16 * 22, rack.length);
        int start = ScreenOps.packOffset(5);
        assertEquals(rack[3], GameState.resourceData[start + 3]);
        // record 0 is the cue ball at (58, 147)
        assertEquals(58, GameState.readIntLe(rack, 3) & 0xFFFF);
        assertEquals(147, GameState.readIntLe(rack, 5) & 0xFFFF);
        SceneOps.releasePack();
        assertNull(GameState.resourceData);
        // /misc: the computer's cue ball search starts at (58, 147) for every opponent
        ScreenOps.loadPack("/misc");
        SceneOps.loadMiscData();
        assertEquals(11 * 14, GameState.spawnTable.length);
        assertEquals(-147 << 14, GameState.spawnTable[10 * 14 + 10]);
    }

    @Test
    public void textsExpandTheirNameAndTextEscapes() {
        SceneOps.loadTexts(0);
        // "$a breaks!": the name of the side to play, text 336 + its character
        GameState.playerCharacters[0] = 1;
        GameState.activeSide = 0;
        GameState.queuedMessageCount = 0;
        GameState.queueTextAt(2, 652, -1);
        assertEquals(ScreenOps.getString(337) + " breaks!", new String(GameState.msgData[0]));
        // "%t wins!": %t takes the given text
        GameState.drawText(702);
        assertEquals(ScreenOps.getString(336) + " wins!", new String(GameState.buildTemplate(336)));
    }

    @Test
    public void eachHelpTextFillsTheThreePagesItsViewerTurns() {
        SceneOps.loadTexts(0);
        SceneOps.loadLayouts();
        // the help viewer's text box (table 33, row 1); runHelpPage turns pages 0..2 and wraps
        GameState.setCurrentTable(33);
        // the rules of the four game types and the scoring page (its four "%t" become numbers of
        // three digits on lines that do not wrap)
        for (int id = 155; id <= 163; id += 2) {
            assertEquals("text " + id, 3, ScreenOps.countTextPages(1, id));
        }
    }

    @Test
    public void theLayoutTablesLoadIntoObjectTables() {
        SceneOps.loadLayouts();
        assertEquals(58, GameState.objectTables.length);
        // the main menu's first entry is a text box of table 3, row 8, and row 0 the backdrop
        GameState.setCurrentTable(3);
        assertEquals(1, GameState.activeObjectTable[8][0]);
        assertEquals(120, GameState.activeObjectTable[8][3]);
        assertEquals(4, GameState.activeObjectTable[0][0]);
        assertEquals(80, GameState.objectTables[56].length, 32);
    }

    @Test
    public void theTableBuildsItsPocketsCushionsAndBalls() {
        GameState.loadTables();
        for (int i = 0; i < 6; i++) {
            assertNotNull(GameState.pocketNodes[i]);
        }
        // the first pocket, (11, 12), has its mouth 4 units in on both axes
        assertEquals(15 << 14, GameState.pocketNodes[0].startPos[0]);
        assertEquals(-16 << 14, GameState.pocketNodes[0].startPos[1]);
        for (int i = 0; i < 24; i++) {
            assertNotNull(EffectNode.segments[i]);
            assertEquals(16384, Rng.length(EffectNode.segments[i].direction), 2);
        }
        // slot 18 is the first rail, from (19, 13) to (97, 13)
        assertEquals(97 << 14, EffectNode.segments[18].end[0]);
        for (int i = 0; i < 12; i++) {
            assertNotNull(EffectNode.markers[i]);
        }
        assertEquals(58 << 14, GameState.ballNodes[0].startPos[0]);
        assertEquals(-147 << 14, GameState.ballNodes[0].startPos[1]);
    }

    @Test
    public void theLowestBallQuestionsAreWordedAndTheirChoicesLieInThePicture() {
        SceneOps.loadTexts(0);
        assertFalse(ScreenOps.getString(674).startsWith("Text "));
        assertFalse(ScreenOps.getString(675).startsWith("Text "));
        // table 17's three choice boxes (rows 10-12), drawn in frame 6 or 7 of their sheet
        SceneOps.loadLayouts();
        ScreenOps.loadPack("/menu");
        for (int row = 10; row <= 12; row++) {
            short[] box = GameState.objectTables[17][row];
            SpriteSheet sheet = new SpriteSheet();
            sheet.load(GameState.resourceData, ScreenOps.packOffset(box[3]));
            assertTrue("row " + row, box[1] + sheet.getFrameWidth(7) <= 320);
        }
        SceneOps.releasePack();
    }
}
