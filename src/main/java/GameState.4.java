/*
 * Holds the game's shared static state and the per-screen handlers that a dispatcher runs through
 * the inputEvent protocol: switchScreen runs the old screen with 20, the new one with 0 for setup,
 * then leaves 30 while the screen is live. runLoadPhase spreads resource loading over thirty
 * calls, filling the shared sprites array that drawSprites and the match intro later index through
 * cellStates rows. The main and options menus turn handleMenuInput results into state changes and
 * saved settings. computeResults turns achievement counts into cash, score and rank and unlocks
 * progress. pushDialog and popScreen save and restore screens around dialogs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameState
extends Canvas
implements Runnable,
DataTables {
    public static int gameState;
    static boolean busy2 = false;
    /**
     * Shared sprite slots filled by runLoadPhase. Indices 13 to 20 hold the character sheets that
     * runMatchIntro selects with 13 plus a character number.
     */
    public static SpriteSheet[] sprites = new SpriteSheet[150];
    /**
     * One short row per drawable object. drawSprites reads [0] as a skip flag, [1] as x, [3] as
     * sprite index, [4] as frame, [5] as animation (negative means a plain frame), [6] as visible
     * and [7] as layer.
     */
    public static short[][] cellStates;
    static int frameCounter2;
    static int[] buffer = new int[100];
    static int firstSlot;
    static int colCount;
    static int fadeTimer;
    static SpriteSheet currentSprite;
    static boolean active = true;
    static int currentLevel = -1;
    static boolean keyLeft = false;
    static boolean inGame = false;
    static int cursor;
    static final int[] micSignalKeys = new int[]{33, 34, 35, 10, 37, 36, 39, 11};
    static int menuMode = 3;
    static final int[] frameIndexMap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 0};
    static final int[] ig1ButtonKeys = new int[]{5, 7, 8, 38, 42};
    static final int[] layoutA;
    static int keyCode;
    static int targetY;
    static int targetW;
    static int elapsedTicks;
    public static int score;
    static int currentChar;
    static boolean dirty;
    static boolean fireHeld;
    static boolean inputLocked;
    public static int frameCounter;
    static int[][][] levelStats;
    static int prevCash;
    static int incomeTier0;
    static int incomeTier1;
    static int incomeTier3;
    static int incomeTier4;
    static int incomeTier2;
    static int bonusIncome;
    static int totalIncome;
    static int totalScore;
    static int upkeep;
    static int scoreTier0;
    static int scoreTier1;
    static int scoreTier2;
    static int scoreTier3;
    static int scoreTier4;
    static int scoreBonus;
    static boolean isBoss;
    static boolean showHelp;
    public static boolean returnToMenu;
    static boolean needReset;
    static int savedX;
    static int savedY;
    static int savedW;
    static int savedH;
    static int lastChoice;
    static int[] comboCount2;
    static int[] achievementCounts;
    public static int savedEW;
    public static int savedEX;
    public static short[][] savedSpriteData;
    public static int displayMode;
    public static int savedSubMode;
    static int[] particleTimers;
    static int stackDepth;
    static int screenId;
    /**
     * Screen phase code: 0 asks a handler to set itself up, 10 marks setup done, 20 is sent on
     * leaving, 30 is set once switchScreen finishes.
     */
    static int inputEvent;
    /**
     * Set by switchScreen to the screen that was active before the current one. The loader skips
     * several menu loads when it equals 25.
     */
    static int cameraY;
    static int layoutMode;
    static long savedTime;
    public static boolean debugLog;
    public static short[] labelIdsA;
    public static short[] counters;
    static int flagBits;
    public static boolean bonusFlag;
    static int clickCount;
    static long frameTime;
    static byte[] resourceData;
    static boolean showHud;
    static int phaseIndex;
    static int phaseLength;
    static int[] pendingIds;
    static byte[] dataBuffer;
    static int currentSong;
    static boolean resetView;
    static int cooldown2;
    static int screenWidth2;
    static int screenHeight;
    static int optionCursor;
    static Graphics screenGraphics;
    static byte[] fontData;
    static boolean menuDirty;
    static boolean infoShown;
    static boolean sfxEnabled;
    static boolean isRushing;
    static boolean isFrozen;
    static boolean hasExtra;
    static int gameMode;
    static int menuChoice;
    static boolean fastMode;
    static int currentPiece;
    static boolean[] channelActive;
    static boolean[] channelPaused;
    static boolean[] slotFilled;
    static int[] levelThresholds;
    static int cashTotal;
    static int scoreTotal;
    static int rankIndex;
    static byte savedSound;
    static byte gameMode2;
    static int roundScore;
    public static final int[] enemyHpTable;
    public static final int[] bonusTable2;
    public static final int[] expThresholds;
    static int rushTimer;
    static int prevLevel;
    static boolean isLoaded;

    static void showScreen(int n) {
        // A plain transition frame, without the vertical line pattern.
        GameState.drawTransitionFrame(n, false);
    }

    static void drawTransitionFrame(int n, boolean bl) {
        // The value held on entry is kept so the table can be switched back after drawing with the
        // fade table.
        int n2 = frameCounter2;
        if (fadeTimer >= 0) {
            GameState.setCurrentTable(fadeTimer);
        }
        if (bl) {
            screenGraphics.setColor(0xFFFFFF);
            // With bl set, draws white vertical lines on every second column across the whole
            // screen height before the objects are drawn.
            for (int i = 0; i < screenWidth2; i += 2) {
                SpriteSheet.drawLine(screenGraphics, i, 0, i, screenHeight);
            }
        }
        GameState.updateAllObjects();
        Core.setText(6, n);
        if (fadeTimer >= 0) {
            GameState.setCurrentTable(n2);
        }
    }

    // Loads resources step by step, one phase per call.
    static void runLoadPhase() {
        // On the first call after a screen switch, resets the thirty-step counter and marks setup
        // done. Each later call runs exactly one phase and advances phaseIndex by one.
        if (inputEvent == 0) {
            phaseIndex = 0;
            phaseLength = 30;
            ++cooldown2;
            Device.beginLoading();
            inputEvent = 10;
        }
        int n = 0;
        switch (phaseIndex) {
            case 0: {
                Core.stopSound();
                break;
            }
            case 1: {
                if (cameraY != 25) {
                    Gameplay.releaseAllAssets();
                }
                Core.stopSound();
                GameState.runGc();
                break;
            }
            case 2: {
                // The song is loaded only when neither dataBuffer nor pendingIds is set.
                if (dataBuffer != null || pendingIds != null) break;
                Device.loadSong(currentSong);
                break;
            }
            case 3: {
                Igp.init(GloftMPL3.instance, GloftMPL3.display, 320, 240);
                fontData = GameState.readRecord(1, "MidnightPoolIGP");
                break;
            }
            case 4: {
                if (cameraY != 25) {
                    Core.loadPack("/menu");
                    n = 0;
                }
                break;
            }
            case 5: {
                if (cameraY != 25) {
                    n = 0;
                }
                break;
            }
            case 6: {
                if (cameraY != 25) {
                    // The skip test never matches in this range, so sprites 4 and 5 are loaded,
                    // every module is prebuilt and the raw data is then cleared.
                    for (int i = 4; i < 6; ++i) {
                        if (i == 1 || i == 2 || i == 3 || i == 7 || i == 0) continue;
                        sprites[i] = new SpriteSheet();
                        sprites[i].load(resourceData, Core.packOffset(i));
                        for (int j = 0; j < sprites[i].moduleCount; ++j) {
                            sprites[i].buildModule(j, 0, -1, -1);
                        }
                        sprites[i].clearData();
                    }
                }
                break;
            }
            case 7: {
                if (cameraY != 25) {
                    // Only index 6 survives the skip, so this phase loads sprite 6 alone, without
                    // prebuilding modules.
                    for (int i = 6; i < 8; ++i) {
                        if (i == 7) continue;
                        sprites[6] = new SpriteSheet();
                        sprites[6].load(resourceData, Core.packOffset(6));
                    }
                }
                break;
            }
            case 8: {
                if (cameraY != 25) {
                    for (int i = 8; i < 10; ++i) {
                        sprites[i] = new SpriteSheet();
                        sprites[i].load(resourceData, Core.packOffset(i));
                        // Sprite 9 is loaded but keeps its raw data: only sprite 8 gets its
                        // modules built and its data cleared.
                        if (i == 9) continue;
                        for (int j = 0; j < sprites[i].moduleCount; ++j) {
                            sprites[i].buildModule(j, 0, -1, -1);
                        }
                        sprites[i].clearData();
                    }
                }
                break;
            }
            case 9: {
                if (cameraY != 25) {
                    for (int i = 10; i < 13; ++i) {
                        sprites[i] = new SpriteSheet();
                        sprites[i].load(resourceData, Core.packOffset(i));
                    }
                }
                Device.releasePack();
                break;
            }
            case 10: {
                // The /chr3 pack opened here stays in use until the next phase releases it. Phases
                // 10 to 15 come in such pairs and must keep their order.
                Core.loadPack("/chr3");
                for (int i = 21; i < 23; ++i) {
                    sprites[i] = new SpriteSheet();
                    sprites[i].load(resourceData, Core.packOffset(i - 21));
                }
                break;
            }
            case 11: {
                for (int i = 23; i < 25; ++i) {
                    // Only sprite 24 is loaded, from the fourth entry of the pack opened in the
                    // previous phase.
                    if (i == 23) continue;
                    sprites[24] = new SpriteSheet();
                    sprites[24].load(resourceData, Core.packOffset(3));
                }
                Device.releasePack();
                break;
            }
            case 12: {
                Core.loadPack("/chr2");
                for (int i = 17; i < 19; ++i) {
                    sprites[i] = new SpriteSheet();
                    sprites[i].load(resourceData, Core.packOffset(i - 17));
                }
                break;
            }
            case 13: {
                for (int i = 19; i < 21; ++i) {
                    sprites[i] = new SpriteSheet();
                    // Continues the /chr2 pack from phase 12: sprites 19 and 20 take pack entries
                    // 2 and 3.
                    sprites[i].load(resourceData, Core.packOffset(i - 17));
                }
                Device.releasePack();
                break;
            }
            case 14: {
                Core.loadPack("/chr1");
                for (int i = 13; i < 15; ++i) {
                    sprites[i] = new SpriteSheet();
                    sprites[i].load(resourceData, Core.packOffset(i - 13));
                }
                break;
            }
            case 15: {
                for (int i = 15; i < 17; ++i) {
                    sprites[i] = new SpriteSheet();
                    // Sprites 15 and 16 take entries 2 and 3 of the /chr1 pack opened in phase 14.
                    sprites[i].load(resourceData, Core.packOffset(i - 13));
                }
                Device.releasePack();
                break;
            }
            case 18: {
                Core.loadPack("/mlogo");
                for (int i = 51; i < 61; ++i) {
                    sprites[i] = new SpriteSheet();
                    sprites[i].load(resourceData, Core.packOffset(i - 51));
                }
                Device.releasePack();
                break;
            }
            case 28: {
                if (cameraY != 25) {
                    Core.loadPack("/menu_2");
                    sprites[0] = new SpriteSheet();
                    sprites[0].load(resourceData, Core.packOffset(0));
                    Device.releasePack();
                }
                break;
            }
            case 29: {
                busy2 = false;
                menuChoice = -1;
                Core.loadPack("/ig1");
                sprites[100] = new SpriteSheet();
                sprites[100].load(resourceData, Core.packOffset(0));
                sprites[100].buildModule(0, 0, -1, -1);
                sprites[100].clearData();
                Device.releasePack();
                break;
            }
            // Phases 16, 17 and 19 to 27 do nothing and only use up a call.
            default: {
                break;
            }
        }
        ++phaseIndex;
        // After phase 29 the loader is done. A pending target level wins and returns at once.
        // Otherwise the code below always ends by changing to state 50, even after choosing state
        // 130.
        if (phaseIndex >= phaseLength) {
            active = true;
            if (currentLevel >= 0) {
                if (currentLevel == 50 && infoShown) {
                    Device.playTrack(9);
                }
                Core.changeState(currentLevel);
                currentLevel = -1;
                return;
            }
            if (infoShown && cameraY != 40) {
                showHud = false;
            }
            if (inGame) {
                if (returnToMenu) {
                    Core.changeState(130);
                    returnToMenu = false;
                } else {
                    if (debugLog) {
                        System.out.println("1111111111111111111111111111111111111111");
                    }
                    Core.changeState(50);
                }
            } else {
                System.out.println("eeeeeeeeeeeeeeeeeeeeeee");
            }
            keyLeft = true;
            GameState.playSound(9, 1);
            System.out.println(new StringBuffer().append("22222222222222222222222222222222222222:").append(screenId).toString());
            Core.changeState(50);
        }
    }

    private static void runMainMenu() {
        debugLog = false;
        if (inputEvent == 0) {
            // Picks the menu table and item count: 4 with 9 items when IGP is highlighted, 5 with
            // 10 items when IGP is unavailable, otherwise 3 with 8 items.
            if (Igp.isHighlighted()) {
                menuMode = 4;
            } else if (!Igp.isAvailable()) {
                menuMode = 5;
            } else {
                menuMode = 3;
            }
            GameState.setCurrentTable(menuMode);
            Core.prepareMainMenu();
            if (menuMode == 5) {
                GameState.setMenu(micSignalKeys, 10, 5);
            } else if (menuMode == 4) {
                GameState.setMenu(micSignalKeys, 9, 5);
            } else {
                GameState.setMenu(micSignalKeys, 8, 5);
            }
            if (!Igp.isAvailable()) {
                Core.setItemFlags(10, 1);
                Core.setItemFlags(11, 1);
            } else {
                Core.setItemFlags(10, 8);
            }
            if (!Igp.isHighlighted()) {
                Core.setItemFlags(11, 1);
            } else {
                Core.setItemFlags(11, 8);
            }
            GameState.updateObjects(true);
            optionCursor = 0;
            inputEvent = 10;
        }
        int n = GameState.handleMenuInput();
        // Redraws five visible rows, setting frame 11 on the selected row only while bonusFlag is
        // set. When IGP is unavailable and colCount is above 3, the selection is shifted up one,
        // so colCount 5 with firstSlot 2 lights row i = 2. Rows start at object 5 in mode 5 and at
        // object 3 otherwise.
        for (int i = 0; i < 5; ++i) {
            if (menuMode == 5) {
                GameState.setObjectFrameAt(menuMode, 5 + i, i + firstSlot == (!Igp.isAvailable() && colCount > 3 ? colCount - 1 : colCount) && bonusFlag ? 11 : 12);
                continue;
            }
            GameState.setObjectFrameAt(menuMode, 3 + i, i + firstSlot == (!Igp.isAvailable() && colCount > 3 ? colCount - 1 : colCount) && bonusFlag ? 11 : 12);
        }
        // Acts on the chosen item key from micSignalKeys. Most choices stop sound first and then
        // change state; 33 and 35 share state 80 and differ only in menuChoice.
        switch (n) {
            case 10: {
                Core.stopSound();
                GameState.handleIgpEntry();
                break;
            }
            case 11: {
                Core.stopSound();
                Igp.open();
                Igp.setPage(0);
                Igp.paint(screenGraphics);
                break;
            }
            case 33: {
                Core.stopSound();
                menuChoice = 0;
                Core.changeState(80);
                break;
            }
            case 34: {
                Core.stopSound();
                Core.changeState(fastMode ? 114 : 150);
                break;
            }
            case 35: {
                Core.stopSound();
                menuChoice = 1;
                Core.changeState(80);
                break;
            }
            case 36: {
                Core.stopSound();
                Core.changeState(70);
                break;
            }
            case 37: {
                Device.playTrack(9);
                Core.changeState(120);
                break;
            }
            case 39: {
                Core.stopSound();
                GameState.setTargetRect(39, 1, screenId, 0, menuMode, 19);
                break;
            }
        }
    }

    static boolean isIdle() {
        // Reports not idle only when all seven conditions hold at once; any single failing
        // condition makes it return true.
        if (isRushing && !isFrozen && rushTimer == 0 && isLoaded && !fastMode && scoreTotal <= 0 && !fireHeld) {
            return false;
        }
        return true;
    }

    private static void runOptionsMenu() {
        if (inputEvent == 0) {
            GameState.setCurrentTable(9);
            GameState.resetCurrentTimers(!inputLocked);
            Core.prepareOptionsMenu();
            GameState.setMenu(layoutA, 3, 5);
            // Packs the item flags as 2 in the low bits with 48 or 49 shifted into the upper half,
            // so an enabled setting gives 0x300002 and a disabled one 0x310002.
            Core.setItemFlags(732, 2 | (sfxEnabled ? 48 : 49) << 16);
            Core.setItemFlags(733, 2 | (infoShown ? 48 : 49) << 16);
            inputEvent = 10;
        }
        int n = GameState.handleMenuInput();
        for (int i = 0; i < 2; ++i) {
            GameState.setObjectFrameAt(9, 1 + i, i == colCount && bonusFlag ? 26 : 25);
        }
        if (n == 732) {
            if (sfxEnabled) {
                sfxEnabled = false;
            } else {
                Core.stopSound();
                sfxEnabled = true;
                menuDirty = true;
                Device.playTrack(5);
            }
            Core.setItemFlags(732, 2 | (sfxEnabled ? 48 : 49) << 16);
        } else if (n == 733) {
            if (infoShown) {
                infoShown = false;
                Core.stopSound();
            } else {
                infoShown = true;
                menuDirty = true;
                if (inputLocked) {
                    Device.playTrack(15);
                } else {
                    Device.playTrack(9);
                }
            }
            Core.setItemFlags(733, 2 | (infoShown ? 48 : 49) << 16);
        } else if (n < 0) {
            if (inputLocked) {
                ++clickCount;
            }
            Core.changeState(70);
            boolean bl = savedSound != 0;
            boolean bl2 = gameMode2 != 0;
            if (infoShown != bl || sfxEnabled != bl2) {
                savedSound = (byte)(infoShown ? 1 : 0);
                gameMode2 = (byte)(sfxEnabled ? 1 : 0);
                Device.saveData();
            }
        }
    }

    private static void resetGame() {
        Device.resetData();
        GameState.showScreen(731);
        GameState.updateAllObjects();
        Core.refresh();
        Core.setValue(14, -1);
    }

    static void setTargetRect(int n, int n2, int n3, int n4, int n5, int n6) {
        // Stores the first four arguments in shared fields before the target screen runs, so
        // screen 60 can read them during its setup.
        keyCode = n;
        targetY = n2;
        targetW = n3;
        elapsedTicks = n4;
        if (layoutMode == 1) {
            GameState.switchScreen(60, true, false);
        } else {
            Core.changeState(60);
        }
        Gameplay.runGameplayRouter();
        if (n6 >= 0) {
            Core.selectEntry(n6);
        }
    }

    static int nextValidSlot(int n) {
        int n2 = n;
        // The index still equals n at this test, so the branch always runs: the result is n + 1,
        // wrapping 9 to 0.
        if (!channelActive[n2] || n2 == n) {
            if ((n2 = n2 + 1) >= 10) {
                n2 = 0;
            }
        }
        return n2;
    }

    static int prevValidSlot(int n) {
        int n2 = n;
        // Mirrors nextValidSlot: the result is always n - 1, wrapping 0 to 9.
        if (!channelActive[n2] || n2 == n) {
            if ((n2 = n2 - 1) < 0) {
                n2 = 9;
            }
        }
        return n2;
    }

    static int randomSlot(int n) {
        int n2;
        // The parity of the random start picks the stepping direction. With n not -1, stepping
        // repeats until the result differs from n; with n = 3 and a start of 2, the first step
        // gives 3 and the second gives 4.
        int n3 = Rand.range(0, 10);
        if (n3 % 2 == 0) {
            n2 = GameState.nextValidSlot(n3);
            if (n != -1) {
                while (n2 == n) {
                    n2 = GameState.nextValidSlot(n2);
                }
            }
        } else {
            n2 = GameState.prevValidSlot(n3);
            if (n != -1) {
                while (n2 == n) {
                    n2 = GameState.prevValidSlot(n2);
                }
            }
        }
        return n2;
    }

    static void drawSprites(int n, int n2, int n3, boolean bl, Graphics graphics) {
        for (int i = 0; i < cellStates.length; ++i) {
            short[] arrs;
            // Skips rows with a nonzero skip flag, rows not visible, and rows on the other layer
            // than bl selects.
            if ((arrs = cellStates[i])[0] != 0 || arrs[6] == 0 || cellStates[i][7] != (bl ? 1 : 0)) continue;
            short s = arrs[3];
            short s2 = arrs[5];
            short s3 = arrs[4];
            short s4 = arrs[1];
            short s5 = (s3 < 0 ? (short)0 : s3);
            if (s2 < 0) {
                sprites[s].getFrameRect(SpriteSheet.rect, s5, 0, 0, 0, 0, 0);
            } else {
                sprites[s].getAnimRect(SpriteSheet.rect, s2, s5, 0, 0, 0, 0, 0);
            }
            // The sprite bounds may come back in either order, so the smaller edge plus x becomes
            // the left side and the larger the right. A row is drawn when that span crosses the
            // range from n2 to n3, shifted by -n.
            int n4 = SpriteSheet.rect[0] < SpriteSheet.rect[2] ? (int)s4 + SpriteSheet.rect[0] : (int)(s4 + SpriteSheet.rect[2]);
            int n5 = SpriteSheet.rect[0] < SpriteSheet.rect[2] ? (int)s4 + SpriteSheet.rect[2] : (int)(s4 + SpriteSheet.rect[0]);
            if (n4 < n3 && n5 >= n2 || n4 < n2 && n5 > n3) {
                GameState.paintObject(i, -n, 0, bl, graphics);
            }
            // Flags are reset for every row that passed the filter, whether or not it was drawn.
            sprites[s].flags = 0;
        }
    }

    static void updateListHighlight() {
        for (int i = 0; i < 6; ++i) {
            GameState.setItemFrame(1 + i, 12);
        }
        int n = 0;
        // Counts entries from firstSlot to colCount with the low bit set and moves the highlight
        // back by that many. With firstSlot 0, colCount 4 and two such entries, item 3 gets frame
        // 11.
        for (int i = firstSlot; i <= colCount; ++i) {
            if ((buffer[i] & 1) == 0) continue;
            ++n;
        }
        GameState.setItemFrame(1 + (colCount - n - firstSlot), 11);
    }

    private static void runMatchIntro() {
        if (inputEvent == 0) {
            GameState.setCurrentTable(18);
            inputEvent = 10;
            // Points the two portrait objects at character sprites 13 onward. The opponent at row
            // 17 is mapped through Core.mapCharacter when menuChoice is 3.
            int n = 13 + comboCount2[0];
            cellStates[16][3] = (short)n;
            int n2;
            if (menuChoice != 3) {
                n2 = 13 + comboCount2[1];
            } else {
                n2 = 13 + Core.mapCharacter(comboCount2[1]);
            }
            cellStates[17][3] = (short)n2;
            resetView = false;
            return;
        }
        // Only once the screen is live (phase 30) does a key in mask 0x4020 continue; flag bit
        // 0x20 decides between Gameplay.proceed and screen 580.
        if (inputEvent == 30 && (gameState & 0x4020) != 0) {
            Device.playTrack(5);
            resetView = false;
            if ((flagBits & 0x20) != 0) {
                Gameplay.proceed();
                return;
            }
            GameState.gotoScreen(580);
        }
    }

    static void drawMatchIntro() {
        GameState.setCurrentTable(18);
        GameState.updateAllObjects();
        // Fills text slots 9 to 15 in order, each name coming from 336 plus the character number.
        // The opponent's name uses the same mapping as runMatchIntro so name and portrait match.
        Core.setText(9, 433);
        Core.setText(10, 336 + comboCount2[0]);
        Device.setNumber(0, labelIdsA[0]);
        Core.setText(12, 431);
        Device.setNumber(0, counters[0]);
        Core.setText(14, 432);
        int n;
        if (menuChoice == 3) {
            n = 336 + Core.mapCharacter(comboCount2[1]);
        } else {
            n = 336 + comboCount2[1];
        }
        Core.setText(11, n);
        Device.setNumber(0, labelIdsA[1]);
        Core.setText(13, 431);
        Device.setNumber(0, counters[1]);
        Core.setText(15, 432);
        GameState.drawBox(32, 0, 158);
    }

    static void markCompleted() {
        // Three completion slots per character; score picks one of them, so it must stay below 3
        // to remain within the current character's group.
        slotFilled[currentChar * 3 + score] = true;
        Device.saveRecords();
    }

    public static void updateRank() {
        // Rank tops out at 20. Otherwise it climbs past every threshold the total reaches: with
        // thresholds 100, 300, 600 and scoreTotal 350 from rank 0, it ends at rank 2.
        if (rankIndex == 20) {
            return;
        }
        for (int i = rankIndex; i < 20 && scoreTotal >= expThresholds[i]; ++i) {
            ++rankIndex;
        }
    }

    private static void computeResults() {
        isBoss = menuChoice == 3;
        incomeTier0 = achievementCounts[0] * 50;
        incomeTier1 = achievementCounts[1] * 100;
        incomeTier3 = achievementCounts[3] * 100;
        incomeTier4 = achievementCounts[4] * 200;
        incomeTier2 = achievementCounts[2] * 100;
        // The character bonus counts only when lastChoice is 0.
        bonusIncome = lastChoice == 0 ? bonusTable2[currentChar] : 0;
        totalIncome = incomeTier0 + incomeTier1 + incomeTier3 + incomeTier4 + incomeTier2 + bonusIncome;
        // percentage multiplier from the level reached
        int n = 100 + (prevLevel > 0 ? levelStats[1][prevLevel - 1][3] : 0);
        // Each tier multiplies before dividing, so with n = 125 and three tier-1 achievements the
        // score is 3 * 20 * 125 / 100 = 75. Cash tiers ignore n.
        scoreTier0 = achievementCounts[0] * 10 * n / 100;
        scoreTier1 = achievementCounts[1] * 20 * n / 100;
        scoreTier2 = achievementCounts[2] * 50 * n / 100;
        scoreTier3 = achievementCounts[3] * 50 * n / 100;
        scoreTier4 = achievementCounts[4] * 50 * n / 100;
        scoreBonus = (lastChoice == 0 ? enemyHpTable[currentChar] : 0) * n / 100;
        totalScore = scoreTier0 + scoreTier1 + scoreTier2 + scoreTier3 + scoreTier4 + scoreBonus;
        // Only in mode 3, and only once cash reaches the threshold at currentPiece - 1, does
        // roundScore apply: added when lastChoice is 0, subtracted otherwise. currentPiece must be
        // at least 1 here.
        if (isBoss && cashTotal >= levelThresholds[currentPiece - 1]) {
            upkeep = lastChoice == 0 ? roundScore : -roundScore;
        } else {
            upkeep = 0;
        }
        // The cash before this round is kept in prevCash so results can show the change.
        prevCash = cashTotal;
        cashTotal += totalIncome + upkeep;
        scoreTotal += totalScore;
        GameState.updateRank();
        Device.saveData();
        if (menuChoice == 3 && lastChoice == 0) {
            GameState.markCompleted();
        }
        if (menuChoice == 3 && lastChoice == 0) {
            int n2 = 0;
            for (int i = 0; i < 3; ++i) {
                if (!slotFilled[currentChar * 3 + i]) continue;
                ++n2;
            }
            // Completion was just marked above, so exactly two filled slots means this win filled
            // the second one; the mapped opponent channel is then unlocked and saved.
            if (n2 == 2) {
                int n3 = comboCount2[1] + 1;
                channelActive[Core.mapCharacter(comboCount2[1])] = true;
                Device.saveData();
                if (n3 < 8 && !channelPaused[n3]) {
                    channelPaused[Core.currentIndex() - 1] = true;
                    Device.saveRecords();
                } else if (n3 == 8 && !channelPaused[n3] && !hasExtra) {
                    channelPaused[n3] = true;
                    Device.saveRecords();
                }
            }
        }
        // Tells the results screen to show its help and restarts its frame count.
        showHelp = true;
        frameCounter = 0;
    }

    // Saves the current screen so it can be restored after the dialog.
    static void pushDialog(int n, int n2, int n3, int n4, boolean bl) {
        // Records the current screen, its phase, the object rows, menuChoice and gameMode into the
        // saved fields before screen 380 replaces them.
        needReset = false;
        savedEW = screenId;
        savedEX = inputEvent;
        savedSpriteData = cellStates;
        displayMode = menuChoice;
        savedSubMode = gameMode;
        savedX = n;
        savedY = n2;
        savedW = n3;
        savedH = n4;
        if (bl) {
            // With bl set, the dialog is entered through Gameplay.enterScreen instead of a full
            // screen switch.
            Gameplay.enterScreen(380);
        } else {
            GameState.gotoScreen(380);
        }
        ++clickCount;
    }

    static void gotoScreen(int n) {
        GameState.switchScreen(n, true, true);
    }

    static void switchScreen(int n, boolean bl, boolean bl2) {
        Core.clearKeys();
        // With bl2 set, the old screen is dispatched once more with phase 20 so it can react
        // before it is replaced.
        if (bl2) {
            inputEvent = 20;
            GameState.dispatchState();
        }
        layoutMode = 1;
        // The outgoing screen id goes to cameraY before screenId changes, which is what the
        // loader's checks against 25 read.
        cameraY = screenId;
        screenId = n;
        savedTime = frameTime;
        Core.clearKeys();
        // The new screen gets phase 0 for setup only with bl set. Either way phase 30 is set last,
        // overriding the 10 a handler sets during setup.
        if (bl) {
            inputEvent = 0;
            GameState.dispatchState();
        }
        inputEvent = 30;
        Core.clearKeys();
        cooldown2 = 1;
    }

    static void popScreen(boolean bl, boolean bl2) {
        // particleTimers is used as a stack of screen ids. An empty stack leaves the current
        // screen unchanged.
        if (stackDepth <= 0) {
            return;
        }
        --stackDepth;
        GameState.switchScreen(particleTimers[stackDepth], bl, bl2);
    }
}
