import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings and the progress written to the extra record store read back after it is
 * reopened, a sound setting changed after the start question or a start is saved, and the reset
 * empties the progress while keeping the settings.
 */
public class SaveTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        Host.hold();
    }

    /**
     * Drops the store and opens it again as at a first start: the first-start record is written.
     */
    private static void freshStore() throws Exception {
        try {
            RecordStore.deleteRecordStore(GameState.EXTRA_STORE);
        } catch (Exception e) {
            // not there yet
        }
        SceneOps.firstStart = false;
        GameState.openExtraStore();
        assertTrue(SceneOps.firstStart);
    }

    @Test
    public void aSettingWrittenIsReadBackAfterTheStoreIsReopened() throws Exception {
        freshStore();
        GameState.musicEnabled = false;
        GameState.sfxEnabled = true;
        GameState.savedMusicSetting = 0;
        GameState.savedSfxSetting = 1;
        GameState.guideEnabled = true;
        GameState.skipComputerShots = false;
        GameState.cashTotal = 1234;
        GameState.venueOpen[3] = true;
        GameState.challengeStates[2][5] = 1;
        GameState.equippedItemTypes[1] = 2;
        GameState.awardBits = 1 << 29 | 1;
        SceneOps.saveData();
        // reopening an existing store keeps the record and is no first start
        SceneOps.firstStart = false;
        GameState.openExtraStore();
        assertFalse(SceneOps.firstStart);
        GameState.musicEnabled = true;
        GameState.sfxEnabled = false;
        GameState.savedMusicSetting = 1;
        GameState.savedSfxSetting = 0;
        GameState.guideEnabled = false;
        GameState.skipComputerShots = true;
        GameState.cashTotal = 0;
        GameState.venueOpen[3] = false;
        GameState.challengeStates[2][5] = 0;
        GameState.equippedItemTypes[1] = 0;
        GameState.awardBits = 0;
        SceneOps.loadSave();
        assertFalse(GameState.musicEnabled);
        assertTrue(GameState.sfxEnabled);
        assertEquals(0, GameState.savedMusicSetting);
        assertEquals(1, GameState.savedSfxSetting);
        assertTrue(GameState.guideEnabled);
        assertFalse(GameState.skipComputerShots);
        assertEquals(1234, GameState.cashTotal);
        assertTrue(GameState.venueOpen[3]);
        assertEquals(1, GameState.challengeStates[2][5]);
        assertEquals(2, GameState.equippedItemTypes[1]);
        assertEquals(2, GameState.equippedScoreItem);
        assertEquals(1 << 29 | 1, GameState.awardBits);
        byte[] record = GameState.readRecord(1, GameState.EXTRA_STORE);
        assertNotNull(record);
        assertEquals(1, GameState.readIntLe(record, 0));
    }

    /**
     * The sound switches as a new start has them before the save is read (GameState's set-up).
     */
    private static void newStart() {
        GameState.musicEnabled = false;
        GameState.sfxEnabled = false;
        GameState.savedMusicSetting = 1;
        GameState.savedSfxSetting = 0;
    }

    /**
     * Taps the picture's point px, py until the game leaves screen: a frame held up long (a sound
     * switched on plays first) makes the loop pause and resume, which drops the input meanwhile.
     */
    private static void tapUntilLeft(long end, int px, int py, int screen) throws InterruptedException {
        while (GameState.screenId == screen && System.currentTimeMillis() < end) {
            Host.tap(px, py);
            for (int i = 0; i < 50 && GameState.screenId == screen; i++) {
                Thread.sleep(20);
            }
        }
    }

    private static boolean soundSwitch(int entry) {
        return entry == 1 ? GameState.musicEnabled : GameState.sfxEnabled;
    }

    /**
     * From the main menu, with the frame loop running: Options, Sound, switches entry (0 effects,
     * 1 music) and goes back once to Options, where the sound options save; then holds the loop.
     */
    private static void switchSound(long end, int entry) throws InterruptedException {
        assertEquals(50, Host.waitFor(end, 50));
        Host.ready(end);
        // the right soft key: Options; its first row: Sound
        tapUntilLeft(end, 300, 225, 50);
        assertEquals(70, Host.waitFor(end, 70));
        Host.ready(end);
        tapUntilLeft(end, 160, 60, 70);
        assertEquals(71, Host.waitFor(end, 71));
        Host.ready(end);
        boolean was = soundSwitch(entry);
        while (soundSwitch(entry) == was && System.currentTimeMillis() < end) {
            Host.tap(160, 94 + 50 * entry);
            for (int i = 0; i < 50 && soundSwitch(entry) == was; i++) {
                Thread.sleep(20);
            }
        }
        while (GameState.screenId == 71 && System.currentTimeMillis() < end) {
            Host.press(-7);
            for (int i = 0; i < 50 && GameState.screenId == 71; i++) {
                Thread.sleep(20);
            }
        }
        Host.still();
    }

    @Test
    public void aSoundChangeAfterTheStartQuestionOrAStartIsKeptForTheNextStart() throws Exception {
        long end = System.currentTimeMillis() + 180000;
        // "no" at the first start, then music on
        newStart();
        freshStore();
        ScreenOps.changeState(30);
        GameState.pausedFlag = false;
        Host.ready(end);
        tapUntilLeft(end, 220, 135, 30);
        switchSound(end, 1);
        newStart();
        SceneOps.loadSave();
        assertTrue(GameState.musicEnabled);
        // "yes" at the first start, then effects off
        newStart();
        freshStore();
        ScreenOps.changeState(30);
        GameState.pausedFlag = false;
        Host.ready(end);
        tapUntilLeft(end, 100, 135, 30);
        switchSound(end, 0);
        newStart();
        SceneOps.loadSave();
        assertFalse(GameState.sfxEnabled);
        // a start after one ended at the question (its first-start record: music off), then
        // music on
        newStart();
        freshStore();
        newStart();
        SceneOps.loadSave();
        ScreenOps.changeState(50);
        GameState.pausedFlag = false;
        switchSound(end, 1);
        newStart();
        SceneOps.loadSave();
        assertTrue(GameState.musicEnabled);
    }

    @Test
    public void theResetEmptiesTheProgressAndKeepsTheSettings() throws Exception {
        freshStore();
        GameState.sfxEnabled = true;
        GameState.skipComputerShots = true;
        GameState.cashTotal = 900;
        GameState.scoreTotal = 5000;
        GameState.rankIndex = 7;
        GameState.characterUnlocked[2] = true;
        GameState.venueGoalDone[4] = true;
        GameState.winTally = 3;
        GameState.shutoutWinCount = 2;
        GameState.itemCounts[0] = 5;
        GameState.ownedMask = 0x21;
        GameState.awardBits = 0xFF;
        GameState.matchStartHintPending = false;
        SceneOps.saveAllData();
        SceneOps.resetProgress();
        SceneOps.saveAllData();
        GameState.cashTotal = 77;
        GameState.awardBits = 5;
        SceneOps.loadSave();
        assertEquals(4, GameState.cashTotal);
        assertEquals(0, GameState.scoreTotal);
        assertEquals(0, GameState.rankIndex);
        assertFalse(GameState.characterUnlocked[2]);
        assertFalse(GameState.venueGoalDone[4]);
        assertEquals(0, GameState.winTally);
        assertEquals(0, GameState.shutoutWinCount);
        assertEquals(0, GameState.itemCounts[0]);
        assertEquals(0, GameState.ownedMask);
        assertEquals(0, GameState.awardBits);
        assertTrue(GameState.matchStartHintPending);
        assertTrue(GameState.sfxEnabled);
        assertTrue(GameState.skipComputerShots);
        // a fresh progress is what the options test before offering the reset
        GameState.skipComputerShots = false;
        assertFalse(GameState.hasProgress());
    }
}
