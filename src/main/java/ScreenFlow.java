import javax.microedition.lcdui.Graphics;

public final class ScreenFlow {
    static void runIntroScreen() {
        if (GameState.inputEvent == 0) {
            GameState.setCurrentTable(1);
            ScreenOps.resetObjects();
            ScreenOps.setMenuRows(GameState.bitmapFontSize, 4);
            GameState.colCount = 0;
            GameState.updateObjects(true);
            GameState.inputEvent = 10;
        }
        int key = GameState.handleMenuInput();
        GameState.setObjectFrameAt(1, 2, (GameState.colCount == 0 && GameState.bonusFlag) ? 6 : 7);
        GameState.setObjectFrameAt(1, 3, (GameState.colCount == 1 && GameState.bonusFlag) ? 6 : 7);
        if (key > 0) {
            GameState.menuDirty = key == 18;
            if (GameState.menuDirty) {
                GameState.infoShown = true;
                GameState.sfxEnabled = true;
            }
            GameState.savedSound = (byte)(GameState.infoShown ? 1 : 0);
            GameState.gameMode2 = (byte)(GameState.sfxEnabled ? 1 : 0);
            SceneOps.saveData();
            ScreenOps.changeState(20);
        }
    }

    static void drawIntroScreen() {
        if (GameState.active) {
            GameState.screenGraphics.setColor(0);
            GameState.screenGraphics.fillRect(0, 0, GameState.screenWidth2, GameState.screenHeight);
            GameState.updateAllObjects();
            GameState.drawFrame(6, 41, 1);
            ScreenOps.refresh();
            GameState.active = false;
        }
    }

    static void drawLoadingScreen() {
        SceneOps.paintLoading();
    }

    /**
     * Keeps entries 1, 2, 3, 4, 7 and 12 and the character sheets in use. release() is called on every
     * other entry before its slot is nulled, so later loaders find the slot empty.
     */
    static void releaseUnusedSprites() {
        int playerSprite = 0;
        int rivalSprite = 0;
        int nextSprite = -1;
        if (GameState.menuChoice == 0 || GameState.menuChoice == 1) {
            // The character sheets are 13 + character number, as loaded by runAssetLoader.
            // nextSprite stays -1, which matches no index, unless the next stage's character is
            // kept too.
            playerSprite = 13 + GameState.blinkTimer;
            rivalSprite = 13 + GameState.blinkRate;
        }
        else if (GameState.menuChoice == 3) {
            playerSprite = 13 + GameState.selectedSlotValue;
            rivalSprite = 13 + ScreenOps.mapCharacter(GameState.currentPiece);
            // Under menuChoice 3 the sheet for the next stage is also kept while currentPiece is below 8, so it does
            // not need reloading.
            if (GameState.currentPiece < 8) {
                nextSprite = 13 + ScreenOps.mapCharacter(GameState.currentPiece + 1);
            }
        }
        else {
            playerSprite = 13 + GameState.selectedSlotValue;
            rivalSprite = 13 + GameState.currentPiece;
        }
        for (int i = 0; i < GameState.sprites.length; ++i) {
            if (i != 1 && i != 2 && i != 3 && i != 4 && i != 7 && i != playerSprite && i != rivalSprite && i != nextSprite && i != 12) {
                if (GameState.sprites[i] != null) {
                    GameState.sprites[i].release();
                    GameState.sprites[i] = null;
                }
            }
        }
        GameState.runGc();
    }

    static void runTimedScreen() {
        if (GameState.inputEvent == 0) {
            GameState.setCurrentTable(2);
            ScreenOps.resetObjects();
            GameState.updateObjects(true);
            GameState.inputEvent = 10;
            GameState.inGame = true;
            if (GameState.infoShown || GameState.sfxEnabled) {
                SceneOps.playSound(9);
            }
        }
        ++GameState.cursor;
        if (GameState.cursor > 90) {
            ScreenOps.changeState(20);
        }
    }

    static void drawTimedScreen() {
        SceneOps.resetData();
        GameState.updateAllObjects();
    }

    /**
     * Draws up to visibleRows entries of bufferOffsets starting at firstSlot. menuStart < 0 means the whole list. Entries
     * flagged 0x1 in buffer are skipped and do not use up a row.
     */
    static void drawItemList() {
        SceneOps.resetData();
        GameState.updateAllObjects();
        ScreenOps.refresh();
        if (InputCheck.isAvailable()) {
            final int visibleRows = (GameState.menuStart < 0) ? GameState.bufferOffsets.length : GameState.menuStart;
            int row = GameState.menuHead;
            if (InputCheck.isHighlighted()) {
                GameState.drawFrame(14, 11, 1);
            }
            for (int i = 0; i < GameState.bufferOffsets.length - GameState.firstSlot && row < GameState.menuHead + visibleRows; ++i) {
                final int index = GameState.firstSlot + i;
                if ((GameState.buffer[index] & 0x1) == 0x0) {
                    GameState.resetAndAppendChunk(GameState.bufferOffsets[index]);
                    // Bit 0x2 appends a space and text id buffer[index] >> 16. runOptionsMenu stores 48 or 49
                    // there; for example, 0x2 | 48 << 16 is 0x300002.
                    if ((GameState.buffer[index] & 0x2) != 0x0) {
                        SceneOps.appendText(" ");
                        GameState.appendChunk(GameState.buffer[index] >> 16);
                    }
                    if ((GameState.buffer[index] & 0x8) != 0x0) {
                        if (index == GameState.colCount) {
                            final short boxWidth = GameState.cellStates[row][3];
                            final int markerWidth = GameState.sprites[4].getFrameWidth(8);
                            GameState.sprites[4].getFrameHeight(8);
                            final int font = GameState.getObjectKind(row);
                            final int textWidth = ScreenOps.textWidth(GameState.actors[font], GameState.bufferOffsets[index]);
                            if (GameState.fontData[0] == 0) {
                                // Takes the other path when half the text plus the marker reaches
                                // half the box plus 10. For example, box 100, text 70 and marker 8
                                // gives 43 < 60, so the plain draw is used.
                                if ((textWidth >> 1) + markerWidth >= (boxWidth >> 1) + 10) {
                                    ScreenOps.drawObjectText(row, GameState.outBuffer, GameState.outLength, 1, 0);
                                }
                                else {
                                    GameState.drawTextClipped(row, GameState.outBuffer, GameState.outLength, 1);
                                }
                            }
                            else {
                                GameState.drawTextClipped(row, GameState.outBuffer, GameState.outLength, 1);
                            }
                        }
                        else {
                            int boxX = ScreenOps.itemX(row);
                            final int boxY = ScreenOps.itemY(row);
                            final short boxWidth = GameState.cellStates[row][3];
                            final short boxHeight = GameState.cellStates[row][4];
                            final int markerWidth = GameState.sprites[4].getFrameWidth(8);
                            final int markerHeight = GameState.sprites[4].getFrameHeight(8);
                            final int font = GameState.getObjectKind(row);
                            final int textWidth = ScreenOps.textWidth(GameState.actors[font], GameState.bufferOffsets[index]);
                            if (GameState.fontData[0] == 0) {
                                if ((textWidth >> 1) + markerWidth >= (boxWidth >> 1) + 10) {
                                    ScreenOps.drawObjectText(row, GameState.outBuffer, GameState.outLength, 2, 0);
                                }
                                else {
                                    GameState.drawTextClipped(row, GameState.outBuffer, GameState.outLength, 1);
                                }
                            }
                            else {
                                GameState.drawTextClipped(row, GameState.outBuffer, GameState.outLength, 1);
                            }
                            // The marker blinks, drawn only while timeB % 1000 is above 500. It is
                            // never drawn for text id 11.
                            if (GameState.timeB % 1000L > 500L && GameState.fontData[0] == 0 && GameState.bufferOffsets[index] != 11) {
                                ++boxX;
                                // The shift applies to the difference, so the marker is centred
                                // vertically. For example, box 30 and marker 10 give boxY + 10.
                                final int markerY = boxY + (boxHeight - markerHeight >> 1);
                                if ((textWidth >> 1) + markerWidth >= (boxWidth >> 1) + 10) {
                                    GameState.sprites[4].paintFrame(GameState.screenGraphics, 8, boxX + textWidth, markerY, 0);
                                }
                            }
                        }
                    }
                    ++row;
                }
            }
        }
        ScreenOps.setSoftKeys(39, 36);
        if (GameState.secretOptionEnabled) {
            GameState.screenGraphics.drawString("cheats enabled", 0, 0, 0);
        }
    }

    static void runLayoutScreen() {
        if (GameState.inputEvent == 0) {
            GameState.setCurrentTable(22);
            ScreenOps.resetObjects();
            if (GameState.menuChoice == 0 || GameState.menuChoice == 1) {
                GameState.cellStates[2][3] = (short)(13 + GameState.blinkTimer);
                GameState.cellStates[3][3] = (short)(13 + GameState.blinkRate);
            }
            else if (GameState.menuChoice == 3) {
                GameState.cellStates[2][3] = (short)(13 + GameState.selectedSlotValue);
                GameState.cellStates[3][3] = (short)(13 + ScreenOps.mapCharacter(GameState.currentPiece));
            }
            else if (GameState.menuChoice == 2) {
                GameState.cellStates[2][3] = (short)(13 + GameState.selectedSlotValue);
                GameState.cellStates[3][3] = (short)(13 + GameState.currentPiece);
            }
            GameState.updateObjects(true);
            GameState.inputEvent = 10;
        }
        if ((GameState.gameState & 0x4020) != 0x0) {
            SceneOps.startMatch();
        }
    }

    static void drawSlotLabels() {
        SceneOps.resetData();
        GameState.updateAllObjects();
        GameState.actors[0].setPalette(0);
        String s = null;
        String s2 = null;
        if (GameState.menuChoice == 0 || GameState.menuChoice == 1) {
            s = ScreenOps.getString(336 + GameState.blinkTimer);
            s2 = ScreenOps.getString(336 + GameState.blinkRate);
        }
        else if (GameState.menuChoice == 3) {
            s = ScreenOps.getString(336 + GameState.selectedSlotValue);
            s2 = ScreenOps.getString(336 + ScreenOps.mapCharacter(GameState.currentPiece));
        }
        else if (GameState.menuChoice == 2) {
            s = ScreenOps.getString(336 + GameState.selectedSlotValue);
            s2 = ScreenOps.getString(336 + GameState.currentPiece);
        }
        SceneOps.drawText(GameState.screenGraphics, GameState.actors, null, s, 0, 75, 166, 33);
        SceneOps.drawText(GameState.screenGraphics, GameState.actors, null, s2, 0, 229, 166, 33);
        if (GameState.frameTime % 1000L > 500L) {
            ScreenOps.drawLabel(12, 31);
        }
    }

    static void runOptionsMenu() {
        ScreenOps.stopSound();
        if (GameState.inputEvent == 0) {
            if (GameState.inputLocked && GameState.screenId == 70 && GameState.showHud) {
                GameState.showHud = false;
            }
            GameState.setCurrentTable(8);
            GameState.resetCurrentTimers(!GameState.inputLocked);
            ScreenOps.prepareOptionsMenu();
            GameState.setMenu(GameState.buttonIds, 6, 5);
            ScreenOps.setItemFlags(731, 1);
            // Bit 0x2 makes drawItemList add the on/off text stored in the upper 16 bits. 48 is
            // shown when the flag is set and 49 when it is clear.
            ScreenOps.setItemFlags(7, 0x2 | (GameState.guideEnabled ? 48 : 49) << 16);
            ScreenOps.setItemFlags(8, 0x2 | (GameState.isFrozen ? 48 : 49) << 16);
            if (GameState.inputLocked) {
                ScreenOps.setItemFlags(38, 1);
                ScreenOps.setItemFlags(42, 1);
            }
            else {
                GameState.updateObjects(true);
            }
            if (!GameState.isIdle()) {
                ScreenOps.setItemFlags(42, 1);
            }
            if (GameState.menuChoice == 5) {
                ScreenOps.setItemFlags(7, 1);
            }
            GameState.inputEvent = 10;
        }
        final int key = GameState.handleMenuInput();
        // Slot 1 + i is hidden when entry i carries 0x1. Otherwise it takes style 26 if entry firstSlot +
        // i is selected and bonusFlag holds, and 25 if not.
        for (int i = 0; i < 5; ++i) {
            if ((GameState.buffer[i] & 0x1) != 0x0) {
                GameState.setObjectEnabledAt(8, 1 + i, false);
            }
            else {
                GameState.setObjectEnabledAt(8, 1 + i, true);
                GameState.setObjectFrameAt(8, 1 + i, (GameState.firstSlot + i == GameState.colCount && GameState.bonusFlag) ? 26 : 25);
            }
        }
        if (key == 5) {
            ScreenOps.changeState(71);
        }
        else if (key == 7) {
            // The entry is re-flagged after each toggle so the next drawItemList shows the new
            // text.
            GameState.guideEnabled = !GameState.guideEnabled;
            ScreenOps.setItemFlags(7, 0x2 | (GameState.guideEnabled ? 48 : 49) << 16);
            SceneOps.saveRecords();
        }
        else if (key == 8) {
            GameState.isFrozen = !GameState.isFrozen;
            ScreenOps.setItemFlags(8, 0x2 | (GameState.isFrozen ? 48 : 49) << 16);
            SceneOps.saveRecords();
        }
        else if (key == 38) {
            ScreenOps.changeState(290);
        }
        else if (key == 42) {
            GameState.setTargetRect(42, 1, GameState.screenId, 1, 8, 19);
        }
        else if (key < 0) {
            if (GameState.inputLocked) {
                GameState.gotoScreen(300);
                ++GameState.clickCount;
            }
            else {
                SceneOps.saveRecords();
                ScreenOps.changeState(50);
            }
        }
    }

    static void drawOptionsMenu() {
        SceneOps.resetData();
        GameState.showScreen(36);
        GameState.updateAllObjects();
        ScreenOps.refresh();
        ScreenOps.setSoftKeys(14, -1);
    }

    private static void setSpriteState(final int messageId, final int style, final int returnScreen, final int action, final int layout) {
        GameState.setTargetRect(messageId, style, returnScreen, action, layout, -1);
    }

    /**
     * Handles the two-choice prompt. elapsedTicks selects what confirm (key 18) and cancel (key 19) do, and targetW
     * holds the value passed on for several cases.
     */
    static void runGameplayRouter() {
        // Row colours are set before and again after handleMenuInput(), so the frame shows the selection it may
        // have just moved.
        GameState.setObjectFrameAt(6, 5, (GameState.colCount == 0 && GameState.bonusFlag) ? 6 : 7);
        GameState.setObjectFrameAt(6, 6, (GameState.colCount == 1 && GameState.bonusFlag) ? 6 : 7);
        if (GameState.inputEvent == 0) {
            if (GameState.layoutMode == 1) {
                GameState.setCurrentTable(55);
                GameState.updateObjectsAt(GameState.scrollDelta, 0, true);
            }
            GameState.setCurrentTable(6);
            GameState.setObjectEnabled(7, false);
            GameState.setObjectEnabled(8, false);
            GameState.setObjectEnabled(9, false);
            GameState.updateObjects(true);
            ScreenOps.prepareOptionsMenu();
            ScreenOps.setMenuRows(GameState.altKeys, 3);
            // For elapsedTicks 0, 2, 3 and 5 the prompt opens on row 1. resetMenuCursor forces row 1 again once, except
            // for elapsedTicks 11.
            if (GameState.elapsedTicks == 3 || GameState.elapsedTicks == 0 || GameState.elapsedTicks == 2 || GameState.elapsedTicks == 5) {
                GameState.colCount = 1;
            }
            GameState.inputEvent = 10;
        }
        if (GameState.resetMenuCursor) {
            if (GameState.elapsedTicks != 11) {
                GameState.colCount = 1;
            }
            GameState.resetMenuCursor = false;
        }
        final int key = GameState.handleMenuInput();
        GameState.setObjectFrameAt(6, 3, (GameState.colCount == 0 && GameState.bonusFlag) ? 6 : 7);
        GameState.setObjectFrameAt(6, 4, (GameState.colCount == 1 && GameState.bonusFlag) ? 6 : 7);
        if (key == 18) {
            GameState.exitPending = false;
            if (GameState.layoutMode == 1 && !GameState.inputLocked) {
                GameState.setCurrentTable(55);
                GameState.updateObjects(true);
            }
            if (GameState.elapsedTicks == 13) {
                // For elapsedTicks 13, tileCount is taken from gridY. targetW 230 then sets channelPaused[1 + currentChar] instead of a scoreTable
                // entry.
                GameState.gridY -= GameState.tileCount;
                if (GameState.targetW == 230) {
                    GameState.channelPaused[1 + GameState.currentChar] = true;
                }
                else {
                    GameState.scoreTable[GameState.tileSize][GameState.delayCounter] = 1;
                }
                SceneOps.saveRecords();
                SceneOps.saveData();
                ScreenOps.changeState(GameState.targetW);
            }
            else if (GameState.elapsedTicks == 0) {
                if (GameState.menuChoice == 5) {
                    GameState.hasUnlock = true;
                    SceneOps.saveRecords();
                }
                ScreenOps.changeState(-1);
            }
            else if (GameState.elapsedTicks == 1) {
                SceneOps.resetProgress();
                SceneOps.saveAllData();
                ScreenOps.changeState(70);
                GameState.fireHeld = false;
            }
            else if (GameState.elapsedTicks == 4) {
                SceneOps.saveAllData();
            }
            else if (GameState.elapsedTicks == 2) {
                if (GameState.menuChoice == 5) {
                    GameState.hasUnlock = true;
                    SceneOps.saveRecords();
                }
                GameState.extraLives = 0;
                GameState.inputLocked = false;
                // Under menuChoice 3 the stake frameCounter set by runUpgradeScreen is taken from cashTotal and cleared, so
                // another pass does not charge it again.
                if (GameState.menuChoice == 3) {
                    GameState.cashTotal -= GameState.frameCounter;
                    GameState.frameCounter = 0;
                    SceneOps.saveData();
                }
                ScreenOps.changeState(20);
            }
            else if (GameState.elapsedTicks == 3) {
                SceneOps.resetMatchState();
                GameState.lessonActive = false;
                GameState.bossAlive = false;
                SceneOps.leavePauseMenu();
                GameState.gotoScreen(500);
                GameState.extraLives = 0;
                if (GameState.menuChoice == 3) {
                    GameState.cashTotal -= GameState.frameCounter;
                    GameState.frameCounter = 0;
                    GameState.roundScore = 0;
                    SceneOps.saveData();
                }
            }
            else if (GameState.elapsedTicks == 5) {
                applyPurchase();
                ScreenOps.changeState(330);
            }
            else if (GameState.elapsedTicks == 7) {
                markWeaponOwned();
                ScreenOps.changeState(GameState.targetW);
            }
            else if (GameState.elapsedTicks == 6) {
                SceneOps.startTutorial(0);
            }
            else if (GameState.elapsedTicks == 8) {
                SceneOps.onPrompt8Confirmed();
            }
            else if (GameState.elapsedTicks == 9) {
                GameState.shotResolved = true;
                GameState.pendingWin = false;
                popScreen();
            }
            else if (GameState.elapsedTicks == 10) {
                GameState.rematchFlag = false;
                popScreen();
            }
            else if (GameState.elapsedTicks == 11) {
                GameState.isFrozen = true;
                SceneOps.saveRecords();
                GameState.gotoScreen(560);
            }
            else if (GameState.elapsedTicks == 14) {
                ScreenOps.changeState(80);
            }
        }
        else if (key == 19) {
            if (GameState.layoutMode == 1 && !GameState.inputLocked) {
                GameState.setCurrentTable(55);
                GameState.updateObjects(true);
            }
            if (GameState.elapsedTicks == 9) {
                GameState.shotResolved = false;
                GameState.pendingWin = false;
                popScreen();
            }
            else if (GameState.elapsedTicks == 10) {
                GameState.rematchFlag = false;
                GameState.switchPlayer();
                popScreen();
            }
            else if (GameState.elapsedTicks == 8) {
                GameState.gotoScreen(320);
            }
            else if (GameState.layoutMode == 1) {
                GameState.gotoScreen(GameState.targetW);
            }
            else if (GameState.elapsedTicks == 14) {
                GameState.skipBattleRound = true;
                ScreenOps.changeState(200);
            }
            else {
                ScreenOps.changeState(GameState.targetW);
            }
        }
    }

    /**
     * Items 7..9 are shown, and a hint chosen, from elapsedTicks, frameCounter and menuChoice. The order matters: frameCounter > 0 with elapsedTicks
     * 0, 2 or 3 takes 729 before the menuChoice-2 case below.
     */
    static void drawPromptScreen() {
        boolean showExtras = false;
        int hintTextId = -1;
        if (GameState.frameCounter > 0 && (GameState.elapsedTicks == 3 || GameState.elapsedTicks == 2 || GameState.elapsedTicks == 0)) {
            showExtras = true;
            hintTextId = 729;
        }
        else if (GameState.elapsedTicks == 5) {
            showExtras = true;
        }
        else if (GameState.elapsedTicks == 1) {
            showExtras = true;
            hintTextId = 711;
        }
        else if (GameState.elapsedTicks == 11) {
            showExtras = true;
            hintTextId = 679;
        }
        else if (GameState.elapsedTicks == 14) {
            showExtras = true;
            hintTextId = 692;
        }
        else if ((GameState.elapsedTicks == 0 || GameState.elapsedTicks == 2) && GameState.menuChoice == 2) {
            showExtras = true;
            hintTextId = 692;
        }
        GameState.setObjectEnabled(7, showExtras);
        GameState.setObjectEnabled(8, showExtras);
        GameState.setObjectEnabled(9, showExtras);
        SceneOps.resetData();
        GameState.showScreen(GameState.keyCode);
        GameState.updateAllObjects();
        if (GameState.elapsedTicks == 5) {
            GameState.drawText(94);
            GameState.buildTemplate(GameState.levelStats[GameState.objectCount][GameState.objectType][4]);
            GameState.buildTemplate(428);
            // Column 0 of 0 labels the price with 421, otherwise 650, the same test applyPurchase
            // uses to pick cashTotal or gridY.
            if (GameState.levelStats[GameState.objectCount][GameState.objectType][0] == 0) {
                GameState.buildTemplate(421);
            }
            else {
                GameState.buildTemplate(650);
            }
            final byte[] text = ScreenOps.textBuffer();
            SceneOps.setNumber(0, GameState.levelStats[GameState.objectCount][GameState.objectType][1]);
            GameState.drawText(10, text);
        }
        ScreenOps.drawLabel(2, GameState.targetY);
        if (hintTextId != -1) {
            GameState.comboCount = GameState.measureSprite(10, hintTextId, -1);
            // A hint longer than one page switches pages. dialogLine runs 1..81 and wraps, showing page 0
            // for dialogLine 1..40 and page 1 for 41..81.
            GameState.fading = (0 < GameState.comboCount - 1);
            if (GameState.fading) {
                if (GameState.dialogLine > 80) {
                    GameState.dialogLine = 0;
                }
                ++GameState.dialogLine;
                ScreenOps.drawLabelPage(10, hintTextId, (GameState.dialogLine > 40) ? 1 : 0);
            }
            else {
                GameState.dialogLine = 0;
                ScreenOps.drawLabel(10, hintTextId);
            }
        }
        ScreenOps.refresh();
    }

    static void runSelectScreen() {
        if (GameState.inputEvent == 0) {
            // isLocked records entry from 120 or 240. It picks the back target and routes any choice to
            // screen 240 with flashTimer.
            if (GameState.previousScreenId == 120 || GameState.previousScreenId == 240) {
                GameState.isLocked = true;
            }
            else {
                GameState.isLocked = false;
            }
            if (GameState.inputLocked) {
                GameState.setCurrentTable(55);
                GameState.updateObjectsAt(GameState.scrollDelta, 0, true);
            }
            GameState.setCurrentTable(7);
            ScreenOps.resetObjects();
            if (GameState.menuChoice == 3) {
                GameState.currentPiece = ScreenOps.characterAt(GameState.currentChar);
                GameState.setMenu(GameState.dirKeyMap[GameState.currentChar], 4, 1);
            }
            else {
                GameState.setMenu(GameState.iconSet, 4, 1);
            }
            GameState.updateObjects(true);
            GameState.inputEvent = 10;
        }
        GameState.score = -1;
        GameState.checkArea(7, 11, 1);
        final int key = GameState.handleMenuInput();
        GameState.setTileVariants(7, 11, 1);
        if (key < 0) {
            if (GameState.isLocked) {
                ScreenOps.changeState(120);
            }
            else if (GameState.menuChoice == 3) {
                ScreenOps.changeState(230);
            }
            else if (GameState.menuChoice == 2) {
                ScreenOps.changeState(110);
            }
            else {
                ScreenOps.changeState(50);
            }
        }
        else if (key > 0) {
            GameState.score = GameState.colCount;
            if (!GameState.isLocked) {
                GameState.tickLimit = key;
                // Keys 43 and 47 give gameMode 0, 44 gives 1, 45 gives 2 and 46 gives 5. Any other key
                // leaves gameMode unchanged.
                switch (key) {
                    case 43:
                    case 47: {
                        GameState.gameMode = 0;
                        break;
                    }
                    case 44: {
                        GameState.gameMode = 1;
                        break;
                    }
                    case 45: {
                        GameState.gameMode = 2;
                        break;
                    }
                    case 46: {
                        GameState.gameMode = 5;
                        break;
                    }
                }
                if (GameState.menuChoice == 0) {
                    // Under menuChoice 0 the player is selectedSlotValue when fastMode is set, otherwise randomSlot(-1). The rival is
                    // randomSlot(blinkTimer), and the match starts through SceneOps.startMatch() without changing screen.
                    if (GameState.fastMode) {
                        GameState.blinkTimer = GameState.selectedSlotValue;
                    }
                    else {
                        GameState.blinkTimer = GameState.randomSlot(-1);
                    }
                    GameState.blinkRate = GameState.randomSlot(GameState.blinkTimer);
                    GameState.layerCount = ScreenOps.stageOf(GameState.blinkRate);
                    SceneOps.startMatch();
                    return;
                }
                // Keys below 47 (tickLimit 43..46) go to 210 under menuChoice 3, or to 90 unless menuChoice is 2.
                // Everything else resets bracketRound and selectedButton and goes to 200, where selectedButton -1 starts a new
                // bracket.
                if (GameState.menuChoice == 3 && GameState.tickLimit < 47) {
                    ScreenOps.changeState(210);
                    return;
                }
                if (GameState.menuChoice != 2 && GameState.tickLimit < 47) {
                    ScreenOps.changeState(90);
                    return;
                }
                GameState.selectedButton = -1;
                GameState.bracketRound = 0;
                ScreenOps.changeState(200);
            }
            else {
                GameState.flashTimer = key;
                ScreenOps.changeState(240);
            }
        }
        else {
            // With no key, the preview follows the selected entry. (bufferOffsets[colCount] - 43) % 4 gives 0..3 for
            // ids 43..46 and 0 again for 47.
            GameState.setObjectFrame(12, (GameState.bufferOffsets[GameState.colCount] - 43) % 4);
        }
    }

    static void drawUnlockedIcons() {
        SceneOps.resetData();
        GameState.showScreen(54);
        GameState.updateAllObjects();
        ScreenOps.refresh();
        if (GameState.menuChoice == 3 && GameState.previousScreenId != 120 && GameState.previousScreenId != 240) {
            for (int i = 0; i < GameState.bufferOffsets.length - GameState.firstSlot && i < GameState.menuStart; ++i) {
                // slotFilled holds three flags per stage, at currentChar * 3 + item. For example, currentChar 2 and item 1
                // read index 7.
                if (GameState.slotFilled[GameState.currentChar * 3 + GameState.firstSlot + i]) {
                    GameState.sprites[2].paintFrame(GameState.screenGraphics, 14, GameState.getObjectX(7, 4 + i) + 154, GameState.getObjectY(7, 4 + i) + 0, 0);
                }
            }
        }
        GameState.actors[0].setPalette(0);
        ScreenOps.setSoftKeys(14, 15);
    }

    /**
     * inputEvent 20 is the first pick (blinkTimer, slots 3 and 4) and inputEvent 30 the second pick (blinkRate, slots 5 and 6).
     * Confirm in phase 20 moves to 30, and 0x10000 in phase 30 moves back.
     */
    static void runCharacterSelect() {
        if (GameState.inputEvent == 0) {
            GameState.setCurrentTable(20);
            GameState.inputEvent = 20;
            setSlotFlags(true, true);
            setSlotFlags(false, false);
            if (!GameState.fastMode) {
                GameState.blinkTimer = 0;
            }
            else {
                GameState.blinkTimer = GameState.selectedSlotValue;
            }
            applyCharSlot();
            GameState.updateObjects(true);
        }
        if (GameState.inputEvent == 20) {
            GameState.checkArea(3, 4, 1);
            GameState.setTileVariants(3, 4, 1);
            updateCharSelect();
        }
        if (GameState.inputEvent == 30) {
            GameState.checkArea(5, 6, 1);
            GameState.setTileVariants(5, 6, 1);
            updateSlotPick();
        }
    }

    private static void setSlotFlags(final boolean firstPair, final boolean visible) {
        final int[] first = {3, 4};
        final int[] second = {5, 6};
        final int[] slots = firstPair ? first : second;
        for (int j = 0; j < slots.length; ++j) {
            GameState.cellStates[slots[j]][6] = (short)(visible ? 1 : 0);
        }
    }

    private static void updateCharSelect() {
        if ((GameState.gameState & 0xc020) != 0x0) {
            GameState.inputEvent = 30;
            // Like switchScreen's phase change, the confirm is dropped so phase 30 does not read it
            // in the same tick.
            ScreenOps.clearKeys();
            // The second pick starts at prevValidSlot(blinkTimer), the entry after the first.
            GameState.blinkRate = GameState.prevValidSlot(GameState.blinkTimer);
            applyOtherSlot();
            setSlotFlags(true, false);
            setSlotFlags(false, true);
            ScreenOps.playTick();
            SceneOps.playSound(5);
        }
        else if ((GameState.gameState & 0x2040) != 0x0) {
            GameState.blinkTimer = GameState.nextValidSlot(GameState.blinkTimer);
            applyCharSlot();
            ScreenOps.playTick();
        }
        else if ((GameState.gameState & 0x1010) != 0x0) {
            GameState.blinkTimer = GameState.prevValidSlot(GameState.blinkTimer);
            applyCharSlot();
            ScreenOps.playTick();
        }
        else if ((GameState.gameState & 0x10000) != 0x0) {
            ScreenOps.changeState(80);
        }
    }

    private static void updateSlotPick() {
        if ((GameState.gameState & 0xc020) != 0x0) {
            GameState.layerCount = Rng.randomRange(0, 5);
            ScreenOps.changeState(210);
            SceneOps.playSound(5);
        }
        else if ((GameState.gameState & 0x10000) != 0x0) {
            GameState.inputEvent = 20;
            setSlotFlags(true, true);
            setSlotFlags(false, false);
            applyCharSlot();
            ScreenOps.playTick();
        }
        else if ((GameState.gameState & 0x2040) != 0x0) {
            // Steps past blinkTimer so both picks never match. At least two characters must be reachable
            // through nextValidSlot and prevValidSlot, or this loop never ends.
            do {
                GameState.blinkRate = GameState.nextValidSlot(GameState.blinkRate);
            } while (GameState.blinkRate == GameState.blinkTimer);
            applyOtherSlot();
            ScreenOps.playTick();
        }
        else if ((GameState.gameState & 0x1010) != 0x0) {
            do {
                GameState.blinkRate = GameState.prevValidSlot(GameState.blinkRate);
            } while (GameState.blinkRate == GameState.blinkTimer);
            applyOtherSlot();
            ScreenOps.playTick();
        }
    }

    /**
     * Slot 0 shows sheet 13 + blinkTimer, and slot 1 is hidden until a second pick exists. applyOtherSlot
     * shows it again.
     */
    private static void applyCharSlot() {
        GameState.cellStates[0][3] = (short)(13 + GameState.blinkTimer);
        GameState.cellStates[1][6] = 0;
    }

    private static void applyOtherSlot() {
        GameState.cellStates[1][3] = (short)(13 + GameState.blinkRate);
        GameState.cellStates[1][6] = 1;
    }

    static void drawCharacterView() {
        SceneOps.resetData();
        GameState.screenGraphics.setColor(0);
        SpriteSheet.fillRect(GameState.screenGraphics, 0, 0, GameState.screenWidth2, GameState.screenHeight);
        // Layout 4 when menuChoice is 0; otherwise 2 during the first pick and 3 during the second.
        GameState.showScreen((GameState.menuChoice == 0) ? 4 : ((GameState.inputEvent == 20) ? 2 : 3));
        GameState.updateAllObjects();
        ScreenOps.drawLabel(7, 336 + GameState.blinkTimer);
        if (GameState.inputEvent != 20) {
            ScreenOps.drawLabel(8, 336 + GameState.blinkRate);
        }
        ScreenOps.setSoftKeys(14, 15);
    }

    static void runWeaponSelect() {
        if (GameState.inputEvent == 0) {
            GameState.setCurrentTable(21);
            GameState.lastSelection = 0;
            GameState.selectedSlotValue = GameState.bonusSlots[GameState.lastSelection];
            resetWeaponIcon();
            GameState.updateObjects(true);
            GameState.inputEvent = 10;
        }
        // Confirm is refused when lastSelection is above 2. drawWeaponView hides item 0 and the confirm label
        // in that case.
        if ((GameState.gameState & 0xc020) != 0x0 && GameState.lastSelection <= 2) {
            SceneOps.playSound(5);
            // Sets channelActive[0], channelActive[9] or both from selectedSlotValue. 9 sets channelActive[0], 0 sets channelActive[9], 5 sets both, and
            // other ids follow loopFlags.
            if (GameState.selectedSlotValue == 9) {
                GameState.channelActive[0] = true;
            }
            else if (GameState.selectedSlotValue != 0) {
                if (GameState.selectedSlotValue == 5) {
                    GameState.channelActive[0] = true;
                    GameState.channelActive[9] = true;
                }
                else if (GameState.loopFlags[GameState.selectedSlotValue]) {
                    GameState.channelActive[0] = true;
                }
                else {
                    GameState.channelActive[9] = true;
                }
            }
            else {
                GameState.channelActive[9] = true;
            }
            SceneOps.saveData();
            ScreenOps.changeState(114);
        }
        else if ((GameState.gameState & 0x2040) != 0x0) {
            ++GameState.lastSelection;
            // lastSelection wraps over bonusSlots in both directions. For example, with 5 entries, 4 + 1 gives 0 and 0
            // - 1 gives 4.
            if (GameState.lastSelection >= GameState.bonusSlots.length) {
                GameState.lastSelection = 0;
            }
            GameState.selectedSlotValue = GameState.bonusSlots[GameState.lastSelection];
            resetWeaponIcon();
            ScreenOps.playTick();
        }
        else if ((GameState.gameState & 0x1010) != 0x0) {
            --GameState.lastSelection;
            if (GameState.lastSelection < 0) {
                GameState.lastSelection = GameState.bonusSlots.length - 1;
            }
            GameState.selectedSlotValue = GameState.bonusSlots[GameState.lastSelection];
            resetWeaponIcon();
            ScreenOps.playTick();
        }
        else if ((GameState.gameState & 0x10000) != 0x0) {
            ScreenOps.changeState(50);
        }
        if (GameState.lastSelection == 0) {
            GameState.setObjectEnabled(2, true);
            GameState.setObjectEnabled(3, false);
        }
        else {
            GameState.setObjectEnabled(2, false);
            GameState.setObjectEnabled(3, true);
        }
    }

    static void resetWeaponIcon() {
        GameState.cellStates[0][3] = 18;
    }

    static void drawWeaponView() {
        if (GameState.lastSelection > 2) {
            GameState.setObjectEnabled(0, false);
        }
        else {
            GameState.setObjectEnabled(0, true);
        }
        SceneOps.resetData();
        GameState.screenGraphics.setColor(0);
        SpriteSheet.fillRect(GameState.screenGraphics, 0, 0, GameState.screenWidth2, GameState.screenHeight);
        GameState.showScreen(4);
        GameState.updateAllObjects();
        ScreenOps.drawLabel(5, 341);
        ScreenOps.drawLabel(4, 336);
        ScreenOps.setSoftKeys(14, (GameState.lastSelection <= 2) ? 15 : -1);
    }

    /**
     * Same step scheme as runAssetLoader over 10 steps. Each call does one case and advances phaseIndex,
     * and steps 1, 4 and 6 only take up a frame.
     */
    static void runLoadPhase() {
        if (GameState.inputEvent == 0) {
            GameState.phaseIndex = 0;
            GameState.phaseLength = 10;
            ++GameState.cooldown2;
            GameState.inputEvent = 10;
        }
        switch (GameState.phaseIndex) {
            case 0: {
                ScreenOps.stopSound();
                break;
            }
            case 2: {
                if (GameState.sprites[0] != null) {
                    GameState.sprites[0].release();
                    GameState.sprites[0] = null;
                }
                break;
            }
            case 3: {
                if (GameState.sprites[5] != null) {
                    GameState.sprites[5].release();
                    GameState.sprites[5] = null;
                }
                break;
            }
            case 5: {
                ScreenOps.loadPack("/pub");
                for (int i = 25; i < 48; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet = GameState.sprites[i];
                    spriteSheet.load(GameState.resourceData, ScreenOps.packOffset(i - 25));
                    for (int j = 0; j < spriteSheet.moduleCount; ++j) {
                        spriteSheet.buildModule(j, 0, -1, -1);
                    }
                    spriteSheet.clearData();
                }
                SceneOps.releasePack();
                break;
            }
            case 7: {
                // /pub_2 is opened in step 7 so step 8 can build sheet 34 from it. Step 9 then
                // runs buildModule(0, 0, -1, -1) and clearData() on that sheet on the next call.
                ScreenOps.loadPack("/pub_2");
                break;
            }
            case 8: {
                GameState.sprites[34] = new SpriteSheet();
                final SpriteSheet spriteSheet2 = GameState.sprites[34];
                spriteSheet2.load(GameState.resourceData, ScreenOps.packOffset(0));
                SceneOps.releasePack();
                break;
            }
            case 9: {
                GameState.sprites[34].buildModule(0, 0, -1, -1);
                GameState.sprites[34].clearData();
                break;
            }
        }
        ++GameState.phaseIndex;
        // Ends with screen 110 when fastMode is set and 160 otherwise.
        if (GameState.phaseIndex >= GameState.phaseLength) {
            ScreenOps.changeState(GameState.fastMode ? 110 : 160);
        }
    }

    static void drawAssetLoading() {
        SceneOps.paintLoading();
    }

    static void tickBackground() {
        GameState.runLoadPhase();
    }

    /**
     * Spreads loading over phaseLength (30) calls, one step per call, with phaseIndex counting steps. Numbers
     * without a case are idle frames that keep the count moving.
     */
    static void runAssetLoader() {
        if (GameState.inputEvent == 0) {
            GameState.phaseIndex = 0;
            GameState.phaseLength = 30;
            ++GameState.cooldown2;
            GameState.inputEvent = 10;
        }
        // steps 0 and 1 fall through into the following steps
        switch (GameState.phaseIndex) {
            case 0: {
                ScreenOps.stopSound();
                releaseAllAssets();
                GameState.runGc();
            }
            case 1: {
                // ScreenOps.loadPack(path) must run before the sheets that read GameState.resourceData in the same
                // or later steps.
                ScreenOps.loadPack("/pub");
                // Sheets 25..47 take resource index i - 25 (0..22) from /pub.
                for (int i = 25; i < 48; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet = GameState.sprites[i];
                    spriteSheet.load(GameState.resourceData, ScreenOps.packOffset(i - 25));
                    for (int j = 0; j < spriteSheet.moduleCount; ++j) {
                        spriteSheet.buildModule(j, 0, -1, -1);
                    }
                    spriteSheet.clearData();
                }
                SceneOps.releasePack();
            }
            case 2: {
                ScreenOps.loadPack("/mlogo");
                for (int i = 51; i < 61; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet2 = GameState.sprites[i];
                    spriteSheet2.load(GameState.resourceData, ScreenOps.packOffset(i - 51));
                }
                SceneOps.releasePack();
                break;
            }
            case 4: {
                ScreenOps.loadPack("/menu");
                break;
            }
            case 5: {
                break;
            }
            case 6: {
                for (int i = 4; i < 6; ++i) {
                    if (i != 5) {
                        GameState.sprites[4] = new SpriteSheet();
                        final SpriteSheet spriteSheet3 = GameState.sprites[4];
                        spriteSheet3.load(GameState.resourceData, ScreenOps.packOffset(4));
                        for (int j = 0; j < spriteSheet3.moduleCount; ++j) {
                            spriteSheet3.buildModule(j, 0, -1, -1);
                        }
                        spriteSheet3.clearData();
                    }
                }
                break;
            }
            case 7: {
                for (int i = 6; i < 8; ++i) {
                    if (i != 7) {
                        GameState.sprites[6] = new SpriteSheet();
                        final SpriteSheet spriteSheet4 = GameState.sprites[6];
                        spriteSheet4.load(GameState.resourceData, ScreenOps.packOffset(6));
                        for (int j = 0; j < spriteSheet4.moduleCount; ++j) {
                            spriteSheet4.buildModule(j, 0, -1, -1);
                        }
                        spriteSheet4.clearData();
                    }
                }
                break;
            }
            case 8: {
                for (int i = 8; i < 10; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet5 = GameState.sprites[i];
                    spriteSheet5.load(GameState.resourceData, ScreenOps.packOffset(i));
                    if (i != 9) {
                        for (int j = 0; j < spriteSheet5.moduleCount; ++j) {
                            spriteSheet5.buildModule(j, 0, -1, -1);
                        }
                        spriteSheet5.clearData();
                    }
                }
                break;
            }
            case 9: {
                for (int i = 10; i < 13; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet6 = GameState.sprites[i];
                    spriteSheet6.load(GameState.resourceData, ScreenOps.packOffset(i));
                }
                SceneOps.releasePack();
                break;
            }
            case 10: {
                ScreenOps.loadPack("/chr1");
                // Sheets 13..24 hold the characters, so sheet 13 + n belongs to character n.
                // releaseUnusedSprites, runLayoutScreen and applyCharSlot rely on that offset.
                for (int i = 13; i < 15; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet7 = GameState.sprites[i];
                    spriteSheet7.load(GameState.resourceData, ScreenOps.packOffset(i - 13));
                }
                break;
            }
            case 11: {
                // Sheets 15 and 16 come from /chr1 at indexes 2 and 3, continuing after 13 and 14.
                for (int i = 15; i < 17; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet8 = GameState.sprites[i];
                    spriteSheet8.load(GameState.resourceData, ScreenOps.packOffset(i - 13));
                }
                SceneOps.releasePack();
                break;
            }
            case 12: {
                ScreenOps.loadPack("/chr2");
                for (int i = 17; i < 19; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet9 = GameState.sprites[i];
                    spriteSheet9.load(GameState.resourceData, ScreenOps.packOffset(i - 17));
                }
                break;
            }
            case 13: {
                for (int i = 19; i < 21; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet10 = GameState.sprites[i];
                    spriteSheet10.load(GameState.resourceData, ScreenOps.packOffset(i - 17));
                }
                SceneOps.releasePack();
                break;
            }
            case 14: {
                ScreenOps.loadPack("/chr3");
                for (int i = 21; i < 23; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet11 = GameState.sprites[i];
                    spriteSheet11.load(GameState.resourceData, ScreenOps.packOffset(i - 21));
                }
                break;
            }
            case 15: {
                for (int i = 23; i < 25; ++i) {
                    // Only sheet 24 is built here, from /chr3 index 3. Sheet 23 is filled by
                    // runStageLoader step 6 when menuChoice is 4.
                    if (i != 23) {
                        GameState.sprites[24] = new SpriteSheet();
                        final SpriteSheet spriteSheet12 = GameState.sprites[24];
                        spriteSheet12.load(GameState.resourceData, ScreenOps.packOffset(3));
                    }
                }
                SceneOps.releasePack();
                break;
            }
            case 21: {
                ScreenOps.loadPack("/pub_2");
                GameState.sprites[34] = new SpriteSheet();
                final SpriteSheet spriteSheet13 = GameState.sprites[34];
                spriteSheet13.load(GameState.resourceData, ScreenOps.packOffset(0));
                SceneOps.releasePack();
            }
            case 22: {
                GameState.sprites[34].buildModule(0, 0, -1, -1);
                GameState.sprites[34].clearData();
                break;
            }
            case 30: {
                GameState.busy2 = false;
                break;
            }
        }
        ++GameState.phaseIndex;
        // When the steps are done, active is set so drawIntroScreen repaints. currentLevel >= 0 is used once and
        // reset to -1. soundEnabled leads to 80 only when currentLevel is unset, so with both set soundEnabled stays for a later
        // load.
        if (GameState.phaseIndex >= GameState.phaseLength) {
            GameState.active = true;
            GameState.busy2 = false;
            if (GameState.currentLevel >= 0) {
                ScreenOps.changeState(GameState.currentLevel);
                GameState.currentLevel = -1;
            }
            else if (GameState.soundEnabled) {
                ScreenOps.changeState(80);
                GameState.soundEnabled = false;
            }
            else {
                ScreenOps.changeState(110);
            }
        }
    }

    /**
     * GameState.setCurrentTable(23) runs on every call, before and inside the setup block.
     */
    static void runStageSelect() {
        GameState.setCurrentTable(23);
        if (GameState.inputEvent == 0) {
            GameState.hubScrollTimer = 0;
            // hubScrollX holds hubTargetX in 8.8 fixed point. For example, hubTargetX 120 gives 30720, and hubScrollX >> 8 is
            // compared with hubTargetX.
            GameState.hubTargetX = GameState.cellStates[GameState.hubSelection + 2][1];
            GameState.hubScrollX = GameState.hubTargetX << 8;
            GameState.colSlot = 0;
            GameState.updateObjects(true);
            GameState.setCurrentTable(23);
            GameState.inputEvent = 10;
        }
        // Confirm only acts once hubScrollTimer > 0. updateStagePan adds to it only after hubScrollX >> 8 equals hubTargetX, and
        // a move resets it, so confirm waits for the pan to settle.
        if ((GameState.gameState & 0xc020) != 0x0 && GameState.hubScrollTimer > 0) {
            SceneOps.playSound(5);
            switch (GameState.bonusTable[GameState.hubSelection]) {
                case 67: {
                    GameState.menuChoice = 2;
                    ScreenOps.changeState(80);
                    break;
                }
                case 68: {
                    GameState.menuChoice = 3;
                    ScreenOps.changeState(230);
                    break;
                }
                case 69: {
                    GameState.menuChoice = 4;
                    ScreenOps.changeState(170);
                    break;
                }
                case 70: {
                    ScreenOps.changeState(270);
                    break;
                }
                case 40: {
                    ScreenOps.changeState(260);
                    break;
                }
            }
            return;
        }
        if ((GameState.gameState & 0x10000) != 0x0) {
            ScreenOps.changeState(116);
            return;
        }
        // hubSelection stays within 0..4. The bounds are checked in the same test as the key mask, so a move
        // past the end does nothing.
        if ((GameState.gameState & 0x2040) != 0x0 && GameState.hubSelection < 4) {
            ++GameState.hubSelection;
            GameState.hubScrollTimer = 0;
            ScreenOps.playTick();
        }
        else if ((GameState.gameState & 0x1010) != 0x0 && GameState.hubSelection > 0) {
            --GameState.hubSelection;
            GameState.hubScrollTimer = 0;
            ScreenOps.playTick();
        }
        GameState.hubTargetX = GameState.cellStates[GameState.hubSelection + 2][1];
        updateStagePan();
        GameState.setCurrentTable(25);
        GameState.setObjectEnabled(4, false);
        GameState.setObjectEnabled(5, false);
        final boolean blink = Rng.abs(GameState.panStep) < 500;
        GameState.setObjectEnabled(0, blink);
        GameState.setObjectEnabled(1, blink);
        GameState.setObjectEnabled(2, blink);
    }

    private static void updateStagePan() {
        GameState.panStep = 0;
        if (GameState.hubScrollX >> 8 != GameState.hubTargetX) {
            // A quarter of the way to hubTargetX each update, the last 4 pixels in one step.
            GameState.panStep = (GameState.hubTargetX << 8) - GameState.hubScrollX;
            if (Rng.abs(GameState.panStep) > 1024) {
                GameState.panStep >>= 2;
            }
            GameState.hubScrollX += GameState.panStep;
            GameState.colSlot += GameState.panStep;
            // Wraps colSlot into 0..(screenWidth2 << 8) - 1. With screenWidth2 240 that is 0..61439.
            while (GameState.colSlot < 0) {
                GameState.colSlot += GameState.screenWidth2 << 8;
            }
            while (GameState.colSlot >= GameState.screenWidth2 << 8) {
                GameState.colSlot -= GameState.screenWidth2 << 8;
            }
        }
        else {
            GameState.hubScrollTimer += GameState.speedScale;
        }
    }

    private static void setWindowState(final int scrollX, final int start, final int end, final boolean flag) {
        GameState.drawSprites(scrollX, start, end, flag, null);
    }

    private static void drawStageScroll() {
        GameState.setCurrentTable(24);
        for (int i = 0; i < 5; ++i) {
            if (i == 0 + GameState.hubSelection) {
                // /2*2 clears the low bit and +1 sets it, so only the row at hubSelection is odd. For
                // example, 7 gives 6 on other rows and 7 on the selected one.
                GameState.cellStates[i][4] = (short)(GameState.cellStates[i][4] / 2 * 2 + 1);
            }
            else {
                GameState.cellStates[i][4] = (short)(GameState.cellStates[i][4] / 2 * 2);
            }
        }
        SpriteSheet.clip(GameState.screenGraphics, 0, 0, GameState.screenWidth2, 210);
        setWindowState(GameState.hubScrollX >> 8, GameState.hubScrollX >> 8, (GameState.hubScrollX >> 8) + GameState.screenWidth2, false);
        SpriteSheet.clip(GameState.screenGraphics, 0, 0, GameState.screenWidth2, GameState.screenHeight);
    }

    static void drawStageSelect() {
        SceneOps.resetData();
        drawStageScroll();
        GameState.showScreen(GameState.bonusTable[GameState.hubSelection]);
        GameState.setCurrentTable(25);
        GameState.updateAllObjects();
        if (Rng.abs(GameState.panStep) < 500) {
            ScreenOps.drawLabel(3, 72 + GameState.hubSelection);
        }
        ScreenOps.setSoftKeys(14, -1);
    }

    /**
     * When slot 0 is empty and slot 29 is present nothing is drawn. Otherwise the whole backBuffer image
     * is filled with colour 0, which is black.
     */
    static void drawBackdrop() {
        if (GameState.sprites[0] != null) {
            GameState.sprites[0].paintFrame(GameState.backGraphics, 0, 0, 0, 0);
        }
        else {
            if (GameState.sprites[29] != null) {
                return;
            }
            GameState.backGraphics.setClip(0, 0, GameState.backBuffer.getWidth(), GameState.backBuffer.getHeight());
            GameState.backGraphics.setColor(0);
            GameState.backGraphics.fillRect(0, 0, GameState.backBuffer.getWidth(), GameState.backBuffer.getHeight());
        }
    }

    static void runInventory() {
        if (GameState.inputEvent == 0) {
            GameState.backGraphics.setColor(0);
            GameState.backGraphics.fillRect(0, 0, GameState.backBuffer.getWidth(), GameState.backBuffer.getHeight());
            GameState.setCurrentTable(27);
            GameState.busy2 = false;
            GameState.updateObjects(true);
            // Only when menuChoice is 3 and previousScreenId is not 80 is currentChar reset from ScreenOps.currentIndex(). previousScreenId 220 keeps the
            // old currentChar, though the clamp to 6 still applies.
            if (GameState.previousScreenId != 80 && GameState.menuChoice == 3) {
                if (GameState.previousScreenId != 220) {
                    // ScreenOps.currentIndex() - 3 is the last unlocked entry. For example, currentIndex() of 5 gives currentChar 2,
                    // because entries below currentIndex() - 2 (0..2) are unlocked.
                    GameState.currentChar = ScreenOps.currentIndex() - 2 - 1;
                }
                if (GameState.currentChar >= 7) {
                    GameState.currentChar = 6;
                }
            }
            refreshInventoryItem();
            GameState.dirty = false;
            GameState.inputEvent = 10;
        }
        GameState.handleButtons(27, 5, 6, 1);
        ScreenOps.applyButtons(27, 5, 6, 1);
        if ((GameState.gameState & 0x2040) != 0x0 && !GameState.dirty) {
            // currentChar wraps over the seven entries 0..6 in both directions.
            GameState.currentChar = (GameState.currentChar + 1) % 7;
            refreshInventoryItem();
            ScreenOps.playTick();
        }
        else if ((GameState.gameState & 0x1010) != 0x0 && !GameState.dirty) {
            if (GameState.currentChar == 0) {
                GameState.currentChar = 6;
            }
            else {
                --GameState.currentChar;
            }
            refreshInventoryItem();
            ScreenOps.playTick();
        }
        else if ((GameState.gameState & 0xc020) != 0x0) {
            if (!GameState.dirty) {
                // Entries from currentIndex() - 2 upward are locked, so confirm leaves only for unlocked
                // ones. With currentIndex() 5 that means currentChar 0, 1 or 2.
                if (GameState.currentChar < ScreenOps.currentIndex() - 2) {
                    ScreenOps.changeState(80);
                }
            }
            else {
                GameState.dirty = false;
            }
            SceneOps.playSound(5);
            ScreenOps.playTick();
        }
        else if ((GameState.gameState & 0x10000) != 0x0) {
            ScreenOps.changeState(110);
        }
    }

    private static void refreshInventoryItem() {
        GameState.currentPiece = ScreenOps.characterAt(GameState.currentChar);
        GameState.layerCount = GameState.currentChar;
        GameState.setCurrentTable(27);
        // Locked entries hide row 1. Unlocked ones point it at sheet 51 + layerCount, one of the sheets
        // 51..60 that runAssetLoader loads from /mlogo.
        if (GameState.currentChar - (ScreenOps.currentIndex() - 2) >= 0) {
            GameState.cellStates[1][6] = 0;
        }
        else {
            GameState.cellStates[1][6] = 1;
            GameState.cellStates[1][3] = (short)(51 + GameState.layerCount);
        }
        GameState.setCurrentTable(28);
        // Row 3 shows the character sprite 13 + mapCharacter(currentPiece) only once that channelPaused flag is set.
        if (GameState.channelPaused[ScreenOps.characterAt(GameState.currentChar)]) {
            GameState.cellStates[3][6] = 1;
            GameState.cellStates[3][3] = (short)(13 + ScreenOps.mapCharacter(GameState.currentPiece));
        }
        else {
            GameState.cellStates[3][6] = 0;
        }
    }

    static void drawInventory() {
        SceneOps.resetData();
        GameState.setCurrentTable(27);
        GameState.updateAllObjects();
        SpriteSheet.clip(GameState.screenGraphics, 0, 0, GameState.screenWidth2, GameState.screenHeight);
        GameState.showScreen(68);
        GameState.setCurrentTable(28);
        GameState.updateAllObjects();
        // lockedOffset < 0 means unlocked, 0 is the first locked entry (its price shows when purchaseEnabled
        // holds), and > 0 is further out. With currentIndex() 5: currentChar 2 gives -1, 3 gives 0, 5 gives 2.
        final int lockedOffset = GameState.currentChar - (ScreenOps.currentIndex() - 2);
        if (lockedOffset < 0) {
            ScreenOps.drawLabel(6, 348 + GameState.currentChar);
        }
        else if (GameState.purchaseEnabled && lockedOffset == 0) {
            SceneOps.setNumber(0, GameState.keyGroupBytes[GameState.currentChar]);
            ScreenOps.drawLabel(6, 407);
        }
        else {
            ScreenOps.drawLabel(6, 137);
        }
        if (lockedOffset >= 0) {
            GameState.drawText(724);
            // Locked entries quote text 348 + currentChar - 1, the name of the entry just before them.
            GameState.buildTemplate(348 + GameState.currentChar - 1);
            GameState.drawText(7, ScreenOps.textBuffer());
        }
        if (GameState.dirty) {
            GameState.setCurrentTable(29);
            GameState.updateAllObjects();
            ScreenOps.drawLabel(4, 138);
        }
        ScreenOps.setSoftKeys(14, (lockedOffset < 0) ? 15 : ((GameState.purchaseEnabled && lockedOffset == 0) ? 725 : -1));
    }

    static void runShopScreen() {
        if (!ScreenOps.isMusicPlaying() && GameState.infoShown && GameState.debugMode) {
            SceneOps.playSound(9);
        }
        if (GameState.inputEvent == 0) {
            if (GameState.inputLocked) {
                GameState.setCurrentTable(55);
                GameState.updateObjectsAt(GameState.scrollDelta, 0, true);
                GameState.drawBackground(GameState.backGraphics);
            }
            GameState.resetCurrentTimers(!GameState.inputLocked);
            GameState.setMenu(GameState.bossFrames, 7, 4);
            ScreenOps.prepareOptionsMenu();
            if (GameState.inputLocked) {
                ScreenOps.setItemFlags(60, 1);
            }
            GameState.setCurrentTable(10);
            GameState.updateObjects(true);
            GameState.inputEvent = 10;
        }
        final int key = GameState.handleMenuInput();
        for (int i = 0; i < 4; ++i) {
            if ((GameState.buffer[i] & 0x1) != 0x0) {
                GameState.setObjectEnabledAt(10, 3 + i, false);
            }
            else {
                GameState.setObjectEnabledAt(10, 3 + i, true);
                GameState.setObjectFrameAt(10, 3 + i, (GameState.firstSlot + i == GameState.colCount && GameState.bonusFlag) ? 26 : 25);
            }
        }
        if (key < 0) {
            if (GameState.inputLocked) {
                GameState.gotoScreen(300);
                ++GameState.clickCount;
            }
            else {
                ScreenOps.stopSound();
                ScreenOps.changeState(50);
                GameState.debugMode = true;
            }
        }
        else if (key > 0) {
            if (GameState.infoShown) {
                SceneOps.playSound(9);
            }
            switch (key) {
                case 60: {
                    ScreenOps.changeState(130);
                    break;
                }
                case 55: {
                    GameState.flashTimer = 55;
                    ScreenOps.changeState(240);
                    break;
                }
                case 56: {
                    ScreenOps.changeState(80);
                    break;
                }
                case 57: {
                    GameState.flashTimer = 162;
                    ScreenOps.changeState(240);
                    break;
                }
            }
        }
    }

    static void drawHudFrame() {
        SceneOps.resetData();
        GameState.showScreen(58);
        GameState.updateAllObjects();
        ScreenOps.refresh();
        GameState.actors[0].setPalette(0);
        ScreenOps.setSoftKeys(14, -1);
    }

    static void runDifficultySelect() {
        if (GameState.inputEvent == 0) {
            GameState.setCurrentTable(11);
            ScreenOps.setMenuRows(GameState.bossIconFrames, 4);
            GameState.colCount = 0;
            GameState.menuStart = 4;
            ScreenOps.resetObjects();
            refreshCheatSlots();
            GameState.updateObjects(true);
            GameState.inputEvent = 10;
        }
        // firstRow is read before and after handleMenuInput(). If the list scrolled, the flags of the visible
        // rows are rebuilt for the new first row.
        final int firstRow = ScreenOps.firstVisibleRow();
        GameState.checkArea(12, 13, 0);
        final int key = GameState.handleMenuInput();
        if (ScreenOps.firstVisibleRow() != firstRow) {
            ScreenOps.resetObjects();
            refreshCheatSlots();
        }
        GameState.setTileVariants(12, 13, 0);
        if (key < 0) {
            ScreenOps.changeState(120);
        }
        else if (key > 0) {
            switch (key) {
                case 61: {
                    GameState.tutorialStep = 0;
                    break;
                }
                case 62: {
                    GameState.tutorialStep = 1;
                    break;
                }
                case 63: {
                    GameState.tutorialStep = 2;
                    break;
                }
                case 64: {
                    GameState.tutorialStep = 3;
                    break;
                }
            }
            GameState.unlockPending = false;
            GameState.menuChoice = 5;
            GameState.unlockPending = false;
            // selectedSlotValue keeps its value when fastMode is set, otherwise it takes blinkTimer. currentPiece then becomes 0 when
            // loopFlags[selectedSlotValue] holds and 9 when it does not.
            GameState.selectedSlotValue = (GameState.fastMode ? GameState.selectedSlotValue : GameState.blinkTimer);
            GameState.currentPiece = (GameState.loopFlags[GameState.selectedSlotValue] ? 0 : 9);
            ScreenOps.changeState(370);
        }
    }

    private static void refreshCheatSlots() {
        final int firstRow = ScreenOps.firstVisibleRow();
        for (int i = 0; i < ScreenOps.visibleRowCount(); ++i) {
            // << binds looser than +, so the bit is firstRow + i. For example, first row 2 and
            // slot 1 test bit 3 of pathTargetY.
            if ((GameState.pathTargetY & 1 << firstRow + i) != 0x0) {
                GameState.setObjectState(8 + i, 1);
            }
            else {
                GameState.setObjectState(8 + i, 0);
            }
        }
    }

    static void drawSaveScreen() {
        SceneOps.resetData();
        GameState.showScreen(60);
        GameState.updateAllObjects();
        ScreenOps.refresh();
        ScreenOps.setSoftKeys(14, 15);
    }

    static void runLevelMenu() {
        if (GameState.inputEvent == 0) {
            GameState.index = 0;
            GameState.setCurrentTable(23);
            GameState.updateObjects(true);
            GameState.inputEvent = 10;
        }
        GameState.setCurrentTable(19);
        GameState.count = ScreenOps.lookupCount(5, 96);
        // The next-page marker (row 7) shows only while index < count - 1. 0x900 only moves on to a page
        // that exists.
        final boolean hasMorePages = GameState.index < GameState.count - 1;
        GameState.cellStates[7][6] = (short)(hasMorePages ? 1 : 0);
        if ((GameState.gameState & 0xc020) != 0x0 || (GameState.gameState & 0x900) != 0x0) {
            if ((GameState.gameState & 0xc020) != 0x0) {
                GameState.fastMode = true;
                SceneOps.saveData();
                ScreenOps.changeState(110);
                SceneOps.playSound(5);
            }
            else if (hasMorePages) {
                ++GameState.index;
                ScreenOps.playTick();
            }
        }
        else if ((GameState.gameState & 0x10000) != 0x0) {
            // currentLevel 150 is read by runAssetLoader, which takes currentLevel >= 0 as its next target and resets it
            // to -1.
            GameState.currentLevel = 150;
            ScreenOps.changeState(116);
            SceneOps.playSound(5);
        }
        else if ((GameState.gameState & 0x8000) != 0x0) {
            GameState.fastMode = true;
            SceneOps.saveData();
            ScreenOps.changeState(110);
            SceneOps.playSound(5);
        }
    }

    static void drawLevelMenu() {
        SceneOps.resetData();
        GameState.showScreen(34);
        GameState.updateAllObjects();
        ScreenOps.drawLabelPage(5, 96, GameState.index);
        if (GameState.index <= GameState.count - 1) {
            ScreenOps.setSoftKeys(14, 16);
        }
        else {
            ScreenOps.setSoftKeys(14, 15);
        }
    }

    static void runEquipMenu() {
        if (GameState.inputEvent == 0) {
            GameState.setCurrentTable(31);
            ScreenOps.setMenuRows(GameState.coinFrames, 6);
            ScreenOps.prepareOptionsMenu();
            refreshEquipFlags();
            GameState.updateObjects(true);
            GameState.inputEvent = 10;
        }
        GameState.checkArea(15, 14, 0);
        GameState.setTileVariants(15, 14, 0);
        final int key = GameState.handleMenuInput();
        GameState.setTileVariants(15, 14, 0);
        if (key < 0) {
            ScreenOps.changeState(110);
        }
        else if (key > 0) {
            switch (key) {
                case 97: {
                    GameState.tileSize = 0;
                    break;
                }
                case 98: {
                    GameState.tileSize = 1;
                    break;
                }
                case 99: {
                    GameState.tileSize = 2;
                    break;
                }
                case 100: {
                    GameState.tileSize = 3;
                    break;
                }
            }
            ScreenOps.changeState(180);
        }
    }

    private static void refreshEquipFlags() {
        for (int i = 0; i < 4; ++i) {
            int cleared = 0;
            // Slot 10 + i gets 1 only when all 8 entries of group i have state 2 in their low two
            // bits. The write waits for j == 7 so all eight are counted.
            for (int j = 0; j < 8; ++j) {
                if ((GameState.scoreTable[i][j] & 0x3) == 0x2) {
                    ++cleared;
                }
                if (j == 7) {
                    GameState.setObjectState(10 + i, (short)((cleared == 8) ? 1 : 0));
                }
            }
        }
    }

    static void drawEquipMenu() {
        SceneOps.resetData();
        GameState.showScreen(101);
        GameState.updateAllObjects();
        ScreenOps.refresh();
        ScreenOps.setSoftKeys(14, 15);
    }

    static void runPartySelect() {
        if (GameState.inputEvent == 0) {
            GameState.menuChoice = 4;
            GameState.lessonActive = false;
            GameState.setCurrentTable(32);
            // tileSize 0..3 selects enemyFrames, powerFrames, fireFrames or smokeFrames. Any other tileSize falls to smokeFrames.
            final int[] entries = (GameState.tileSize == 0) ? GameState.enemyFrames : ((GameState.tileSize == 1) ? GameState.powerFrames : ((GameState.tileSize == 2) ? GameState.fireFrames : GameState.smokeFrames));
            GameState.setMenu(entries, 6, 4);
            GameState.colCount = 0;
            ScreenOps.prepareOptionsMenu();
            for (int i = 0; i < 8; ++i) {
                if ((GameState.scoreTable[GameState.tileSize][i] & 0x3) == 0x0) {
                    ScreenOps.setItemFlags(entries[i], 4);
                }
            }
            refreshPartySlots();
            GameState.updateObjects(true);
            GameState.inputEvent = 10;
        }
        GameState.checkArea(19, 20, 0);
        GameState.setTileVariants(19, 20, 0);
        final int firstRow = ScreenOps.firstVisibleRow();
        final int key = GameState.handleMenuInput();
        if (ScreenOps.firstVisibleRow() != firstRow) {
            refreshPartySlots();
        }
        if (key < 0) {
            ScreenOps.changeState(170);
        }
        else if (key > 0) {
            // levelId packs group and row as tileSize * 8 + colCount. For example, group 2 row 5 gives 21.
            // setChoiceData reverses this.
            GameState.levelId = GameState.tileSize * 8 + GameState.colCount;
            GameState.selectedSlotValue = (GameState.fastMode ? GameState.selectedSlotValue : GameState.blinkTimer);
            GameState.currentPiece = (GameState.loopFlags[GameState.selectedSlotValue] ? 0 : 9);
            ScreenOps.changeState(370);
        }
    }

    private static void refreshPartySlots() {
        final int firstRow = ScreenOps.firstVisibleRow();
        for (int i = 0; i < ScreenOps.visibleRowCount(); ++i) {
            // Only the low two bits are read. State 2 and 1 show slot 10 + i with 1 or 0, and
            // state 0 shows slot 14 + i instead. firstRow + i must stay below 8.
            final int state = GameState.scoreTable[GameState.tileSize][firstRow + i] & 0x3;
            if (state == 2) {
                GameState.setObjectEnabled(14 + i, false);
                GameState.setObjectEnabled(10 + i, true);
                GameState.setObjectState(10 + i, 1);
            }
            else if (state == 1) {
                GameState.setObjectEnabled(14 + i, false);
                GameState.setObjectEnabled(10 + i, true);
                GameState.setObjectState(10 + i, 0);
            }
            else if (state == 0) {
                GameState.setObjectEnabled(10 + i, false);
                GameState.setObjectEnabled(14 + i, true);
            }
        }
    }

    static void drawPartySelect() {
        final boolean priced = (GameState.buffer[GameState.colCount] & 0x4) != 0x0;
        SceneOps.resetData();
        GameState.showScreen(97 + GameState.tileSize);
        GameState.updateAllObjects();
        ScreenOps.refresh();
        if (priced) {
            if (GameState.purchaseEnabled) {
                // Entries 0..5 are priced from as[0], later ones from as[1].
                SceneOps.setNumber(0, GameState.colCount < 6 ? GameState.spawnTypes[0] : GameState.spawnTypes[1]);
                ScreenOps.drawLabel(24, 407);
            }
            else {
                ScreenOps.drawLabel(24, 135);
            }
        }
        if (!priced || GameState.purchaseEnabled) {
            ScreenOps.setSoftKeys(14, 15);
        }
        else {
            ScreenOps.setSoftKeys(14, -1);
        }
    }

    static void runSkillMenu() {
        if (GameState.inputEvent == 0) {
            if (GameState.inputLocked) {
                GameState.setCurrentTable(55);
                GameState.updateObjectsAt(GameState.scrollDelta, 0, true);
                GameState.drawBackground(GameState.backGraphics);
            }
            GameState.pressCount = 0;
            GameState.fadeColor = 0;
            if (GameState.flashTimer == 55) {
                GameState.setCurrentTable(34);
            }
            else {
                GameState.setCurrentTable(33);
            }
            GameState.updateObjects(true);
            switch (GameState.flashTimer) {
                default: {
                    GameState.hintCount = GameState.flashTimer;
                    // flashTimer 43..46 map to hintCount 154 + 2 * (flashTimer - 43) and fadeStep hintCount + 1. For example, flashTimer 45
                    // gives 158 and 159. Other flashTimer values keep hintCount = flashTimer and leave fadeStep as it was.
                    if (GameState.flashTimer == 43) {
                        GameState.hintCount = 154;
                    }
                    else if (GameState.flashTimer == 44) {
                        GameState.hintCount = 156;
                    }
                    else if (GameState.flashTimer == 45) {
                        GameState.hintCount = 158;
                    }
                    else if (GameState.flashTimer == 46) {
                        GameState.hintCount = 160;
                    }
                    if (GameState.flashTimer == 43) {
                        GameState.fadeStep = 155;
                        break;
                    }
                    if (GameState.flashTimer == 44) {
                        GameState.fadeStep = 157;
                        break;
                    }
                    if (GameState.flashTimer == 45) {
                        GameState.fadeStep = 159;
                        break;
                    }
                    if (GameState.flashTimer == 46) {
                        GameState.fadeStep = 161;
                        break;
                    }
                    break;
                }
                case 162: {
                    GameState.hintCount = GameState.flashTimer;
                    GameState.fadeStep = 163;
                    // For flashTimer 162 the text is built from 163 plus four 427 parts, with 100, 200,
                    // 100 and 500 put in slots 0..3. comboCount then counts pages of this built text
                    // instead of text fadeStep.
                    GameState.drawText(163);
                    GameState.buildTemplate(427);
                    GameState.buildTemplate(427);
                    GameState.buildTemplate(427);
                    GameState.buildTemplate(427);
                    SceneOps.setNumber(0, 100);
                    SceneOps.setNumber(1, 200);
                    SceneOps.setNumber(2, 100);
                    SceneOps.setNumber(3, 500);
                    break;
                }
                case 55: {
                    GameState.hintCount = GameState.flashTimer;
                    break;
                }
            }
            if (GameState.fadeStep == 163) {
                GameState.comboCount = GameState.measureText(1, ScreenOps.textBuffer(), -1);
            }
            else {
                GameState.comboCount = ScreenOps.lookupCount(1, GameState.fadeStep);
            }
            GameState.inputEvent = 10;
        }
        if (GameState.flashTimer == 55) {
            GameState.cellStates[4][6] = 1;
            GameState.cellStates[5][6] = 1;
            // For flashTimer 55 fadeColor steps by 2 over 0..16 and wraps, giving nine positions. Row 7 shows for
            // fadeColor below 6 or 14, and row 8 for fadeColor above 4 except 14.
            GameState.cellStates[7][6] = (short)((GameState.fadeColor < 6 || GameState.fadeColor == 14) ? 1 : 0);
            GameState.cellStates[8][6] = (short)((GameState.fadeColor > 4 && GameState.fadeColor != 14) ? 1 : 0);
            if (GameState.fadeColor == 14) {
                GameState.setObjectHeight(10, (short)70);
            }
            else {
                GameState.setObjectHeight(10, (short)50);
            }
        }
        else {
            // Other menus page through pressCount 0..2 with wrap, and fading records that more than one page
            // exists.
            GameState.fading = (GameState.pressCount < GameState.comboCount - 1);
            GameState.cellStates[5][6] = 1;
            GameState.cellStates[6][6] = 1;
        }
        if (GameState.flashTimer == 55) {
            GameState.handleButtons(34, 4, 5, 0);
            GameState.setTileVariants(4, 5, 0);
        }
        else {
            GameState.handleButtons(33, 5, 6, 0);
            GameState.setTileVariants(5, 6, 0);
        }
        if ((GameState.gameState & 0x900) != 0x0) {
            if (GameState.flashTimer == 55) {
                GameState.fadeColor += 2;
                if (GameState.fadeColor > 16) {
                    GameState.fadeColor = 0;
                }
            }
            else {
                ++GameState.pressCount;
                if (GameState.pressCount > 2) {
                    GameState.pressCount = 0;
                    ScreenOps.playTick();
                }
            }
            ScreenOps.playTick();
        }
        else if ((GameState.gameState & 0x404) != 0x0) {
            if (GameState.flashTimer == 55) {
                GameState.fadeColor -= 2;
                if (GameState.fadeColor < 0) {
                    GameState.fadeColor = 16;
                }
            }
            else {
                --GameState.pressCount;
                if (GameState.pressCount < 0) {
                    GameState.pressCount = 2;
                }
            }
            ScreenOps.playTick();
        }
        else if ((GameState.gameState & 0x10000) != 0x0) {
            if (GameState.inputLocked) {
                GameState.setCurrentTable(55);
                GameState.updateObjectsAt(GameState.scrollDelta, 0, true);
                GameState.drawBackground(GameState.backGraphics);
            }
            ScreenOps.changeState(GameState.previousScreenId);
        }
    }

    static void drawSkillMenu() {
        SceneOps.resetData();
        GameState.showScreen(GameState.hintCount);
        GameState.updateAllObjects();
        GameState.cellStates[1][9] = GameState.channelPriority[GameState.pressCount];
        if (GameState.flashTimer == 162) {
            GameState.drawTextAt(1, ScreenOps.textBuffer(), GameState.pressCount);
        }
        else if (GameState.flashTimer == 55) {
            // Each itemDefs row holds [0], [1] as arguments, [2], [3] as slot and text id, and [4]
            // choosing setObjectState or setObjectFrame. Row fadeColor + 1 is read too, so itemDefs needs at least 18 rows, and [0] of -1
            // hides rows 11 and 12.
            ScreenOps.drawLabel(GameState.itemDefs[GameState.fadeColor][2], GameState.itemDefs[GameState.fadeColor][3]);
            if (GameState.itemDefs[GameState.fadeColor][4] == 1) {
                GameState.setObjectState(GameState.itemDefs[GameState.fadeColor][0], GameState.itemDefs[GameState.fadeColor][1]);
            }
            else {
                GameState.setObjectFrame(GameState.itemDefs[GameState.fadeColor][0], GameState.itemDefs[GameState.fadeColor][1]);
            }
            if (GameState.itemDefs[GameState.fadeColor + 1][0] != -1) {
                ScreenOps.drawLabel(GameState.itemDefs[GameState.fadeColor + 1][2], GameState.itemDefs[GameState.fadeColor + 1][3]);
                GameState.setObjectFrame(GameState.itemDefs[GameState.fadeColor + 1][0], GameState.itemDefs[GameState.fadeColor + 1][1]);
                GameState.drawObjectAt(GameState.itemDefs[GameState.fadeColor + 1][0], 0, 0, false);
            }
            else {
                GameState.cellStates[11][6] = 0;
                GameState.cellStates[12][6] = 0;
            }
        }
        else {
            ScreenOps.drawLabelPage(1, GameState.fadeStep, GameState.pressCount);
        }
        // The palette of actors[0] is saved and restored around the soft keys so they draw with font 0
        // without changing what follows.
        final int savedFont = GameState.actors[0].palette;
        GameState.actors[0].setPalette(0);
        ScreenOps.setSoftKeys(14, -1);
        GameState.actors[0].setPalette(savedFont);
    }

    static void runBattleChoice() {
        if (GameState.inputEvent == 0) {
            GameState.menuChoice = 2;
            GameState.setCurrentTable(45);
            GameState.updateObjects(true);
            // selectedButton of -1 is set by runSelectScreen before entering, and it starts a new bracket. Any
            // later entry settles the previous round as a player win, unless skipBattleRound was set by
            // runGameplayRouter, in which case the round is left as is and skipBattleRound is cleared.
            if (GameState.selectedButton == -1) {
                resetBattleSlots(false);
                computeBattleCost();
                GameState.selectedButton = 0;
                GameState.tileColumn = 0;
            }
            else if (!GameState.skipBattleRound) {
                resolveBattleRound(true);
            }
            else {
                GameState.skipBattleRound = false;
            }
            layoutBattleSlots();
            // When bracketRound + selectedButton is 3 or more the last bracket is reached. From then on confirm pays out
            // textHeight instead of starting another match.
            if (GameState.bracketRound + GameState.selectedButton >= 3) {
                SceneOps.unlockAward(23);
            }
            if (GameState.selectedButton == 1) {
                SceneOps.unlockAward(8);
            }
            if (GameState.selectedButton == 2) {
                SceneOps.unlockAward(17);
            }
            GameState.textY = 0;
            GameState.textX = 0;
            GameState.inputEvent = 10;
        }
        // The first layout slot depends on which array slots holds for this round: slotA 7, slotB 15, slotC
        // 19, any other 21. layoutBattleSlots and resolveBattleRound must keep the same mapping.
        final int[] bracket = GameState.slots[GameState.bracketRound + GameState.selectedButton];
        int firstSlot;
        if (bracket == GameState.slotA) {
            firstSlot = 7;
        }
        else if (bracket == GameState.slotB) {
            firstSlot = 15;
        }
        else if (bracket == GameState.slotC) {
            firstSlot = 19;
        }
        else {
            firstSlot = 21;
        }
        // Reveals one bracket entry each time textX passes 300, then clears textX. textX only grows in the
        // final else, so it also stops while a key mask is held.
        if (GameState.textY < bracket.length) {
            if (GameState.textX > 300) {
                GameState.cellStates[firstSlot + GameState.textY][4] = (short)(14 + bracket[GameState.textY]);
                ++GameState.textY;
                GameState.textX = 0;
            }
        }
        else if (GameState.bracketRound + GameState.selectedButton < 3) {
            int highlight;
            if (bracket == GameState.slotA) {
                highlight = 22;
            }
            else if (bracket == GameState.slotB) {
                highlight = 30;
            }
            else {
                highlight = 34;
            }
            // The player's pair pulses with textX % 500. The second call picks the partner row: +1
            // for an even textWidth, -1 for an odd one.
            GameState.setObjectFrame(highlight + GameState.textWidth, (GameState.textX % 500 > 250) ? 0 : 1);
            GameState.setObjectFrame(highlight + GameState.textWidth + ((GameState.textWidth % 2 == 0) ? 1 : -1), (GameState.textX % 500 > 250) ? 0 : 1);
        }
        if ((GameState.gameState & 0x10000) != 0x0) {
            if (GameState.bracketRound + GameState.selectedButton < 3) {
                if (GameState.tickLimit >= 47) {
                    GameState.menuChoice = 3;
                }
                if (GameState.selectedButton > 0) {
                    GameState.setTargetRect(693, 1, GameState.screenId, 14, 45, 19);
                }
                else {
                    ScreenOps.changeState(80);
                }
            }
        }
        else if ((GameState.gameState & 0xc020) != 0x0 && GameState.textY >= bracket.length) {
            SceneOps.playSound(5);
            if (GameState.bracketRound + GameState.selectedButton < 3) {
                // textWidth / 2 * 2 equals textWidth only when textWidth is even. An even textWidth takes its opponent from textWidth
                // + 1 and an odd textWidth from textWidth - 1. For example, textWidth 3 faces bracket[2] and textWidth 4 faces
                // bracket[5].
                if (GameState.textWidth == GameState.textWidth / 2 * 2) {
                    GameState.currentPiece = bracket[GameState.textWidth + 1];
                }
                else {
                    GameState.currentPiece = bracket[GameState.textWidth / 2 * 2];
                }
                GameState.layerCount = ScreenOps.stageOf(GameState.currentPiece);
                ScreenOps.changeState(210);
            }
            else {
                GameState.cashTotal += GameState.textHeight;
                SceneOps.saveData();
                ScreenOps.changeState(390);
            }
        }
        else {
            GameState.textX += GameState.speedScale;
        }
    }

    private static void layoutBattleSlots() {
        final int[] bracket = GameState.slots[GameState.bracketRound + GameState.selectedButton];
        int firstSlot;
        if (bracket == GameState.slotA) {
            firstSlot = 7;
        }
        else if (bracket == GameState.slotB) {
            firstSlot = 15;
        }
        else if (bracket == GameState.slotC) {
            firstSlot = 19;
        }
        else {
            firstSlot = 21;
        }
        for (int i = firstSlot; i < 21; ++i) {
            GameState.setObjectEnabled(i, true);
            GameState.cellStates[i][4] = 26;
        }
        GameState.cellStates[21][4] = 27;
        for (int i = 22; i <= 35; ++i) {
            GameState.setObjectEnabled(i, true);
            GameState.cellStates[i][4] = 0;
        }
        for (int i = 38; i < 54; ++i) {
            GameState.setObjectEnabled(i, true);
        }
        for (int i = 55; i < 63; ++i) {
            GameState.setObjectEnabled(i, true);
        }
    }

    private static void resetBattleSlots(final boolean unused) {
        fillRandomTeam(8, GameState.slotA);
    }

    /**
     * Places GameState.selectedSlotValue in the slot given by Rng.randomRange(0, count), fills every other slot with a
     * fighter id that is not already present, and stores that slot in textWidth. The first loop writes -1
     * into every slot, so stale ids from an earlier bracket cannot block the duplicate check.
     */
    private static void fillRandomTeam(final int count, final int[] team) {
        for (int i = 0; i < count; ++i) {
            team[i] = -1;
        }
        GameState.textWidth = Rng.randomRange(0, count);
        team[GameState.textWidth] = GameState.selectedSlotValue;
        // The fill walks slots 0..count-1 and skips textWidth. For example, with textWidth 0 the walk starts at
        // 1, and with textWidth 3 it goes 0, 1, 2, 4, ...
        int slot = 0;
        if (GameState.textWidth == 0) {
            ++slot;
        }
        // Fighter ids run 0..9 and repeats are probed past, so count must not exceed 10 or the
        // probe never ends. Here count is 8.
        do {
            int fighter = Rng.randomRange(0, 9);
            // skip fighters already placed, wrapping around
            while (ScreenOps.contains(team, count, fighter)) {
                if (++fighter >= 10) {
                    fighter = 0;
                }
            }
            team[slot] = fighter;
            ++slot;
            if (GameState.textWidth == slot) {
                ++slot;
            }
        } while (slot < count);
    }

    static void drawBattleChoice() {
        SceneOps.resetData();
        GameState.updateObjectsAt(0, 0, false);
        final int[] bracket = GameState.slots[GameState.bracketRound + GameState.selectedButton];
        ScreenOps.drawLabel(6, (bracket == GameState.slotA) ? 164 : ((bracket == GameState.slotB) ? 165 : ((bracket == GameState.slotC) ? 166 : 167)));
        ScreenOps.drawLabel(83, 649);
        ScreenOps.drawLabel(85, 421);
        SceneOps.setNumber(0, GameState.textHeight);
        ScreenOps.drawLabel(84, 429);
        SceneOps.setNumber(0, GameState.cashTotal);
        ScreenOps.drawLabel(86, 429);
        ScreenOps.setSoftKeys((GameState.bracketRound + GameState.selectedButton < 3) ? 14 : -1, (GameState.textY < bracket.length) ? -1 : 16);
    }

    /**
     * Settles one round of the bracket at slots[bracketRound + selectedButton]. Entries are taken in pairs (i, i + 1), and
     * the loser gets bit 0x100. The survivors are then packed into the next bracket.
     */
    private static void resolveBattleRound(final boolean playerWins) {
        final int[] bracket = GameState.slots[GameState.bracketRound + GameState.selectedButton];
        for (int i = 0; i < bracket.length; i += 2) {
            if (i != GameState.textWidth && i + 1 != GameState.textWidth) {
                final int left = bracket[i];
                final int right = bracket[i + 1];
                // The chance is 50 plus the rating difference taken through rankScores[channelGroups[...]]. For
                // example, ratings 60 and 45 give 65, so a roll below 65 knocks out the right
                // entry.
                final int chance = 50 + GameState.rankScores[GameState.channelGroups[left]] - GameState.rankScores[GameState.channelGroups[right]];
                final int roll = Rng.randomRange(0, 100);
                if (roll < chance) {
                    bracket[i + 1] |= 0x100;
                }
                else {
                    bracket[i] |= 0x100;
                }
            }
            else if (playerWins) {
                if (i == GameState.textWidth) {
                    bracket[i + 1] |= 0x100;
                }
                else {
                    bracket[i] |= 0x100;
                }
            }
            else if (i == GameState.textWidth) {
                bracket[i] |= 0x100;
            }
            else {
                bracket[i + 1] |= 0x100;
            }
        }
        GameState.setCurrentTable(45);
        // Redraws every round played so far. Losers show sprite 28 and the others show 14 + id.
        // The mask test has to come first because an entry holding 0x100 is no longer a plain id.
        for (int round = GameState.bracketRound; round <= GameState.bracketRound + GameState.selectedButton; ++round) {
            final int[] roundTeams = GameState.slots[round];
            int firstSlot;
            if (roundTeams == GameState.slotA) {
                firstSlot = 7;
            }
            else if (roundTeams == GameState.slotB) {
                firstSlot = 15;
            }
            else {
                firstSlot = 19;
            }
            for (int j = 0; j < roundTeams.length; ++j) {
                GameState.cellStates[firstSlot + j][4] = (short)(((roundTeams[j] & 0x100) == 0x0) ? (14 + roundTeams[j]) : 28);
            }
        }
        // selectedButton goes up before the survivors are copied, so next is the bracket of the following
        // round.
        ++GameState.selectedButton;
        if (GameState.bracketRound + GameState.selectedButton <= 3) {
            final int[] next = GameState.slots[GameState.bracketRound + GameState.selectedButton];
            int count = 0;
            // Survivors keep their order. For example, survivors at 1, 2, 5 and 6 become
            // next[0..3], and a player at 5 moves to textWidth 2. Comparing with selectedSlotValue only matches an entry
            // without 0x100, so only a surviving player updates textWidth.
            for (int j = 0; j < bracket.length; ++j) {
                if ((bracket[j] & 0x100) == 0x0) {
                    if (bracket[j] == GameState.selectedSlotValue) {
                        GameState.textWidth = count;
                    }
                    next[count] = bracket[j];
                    ++count;
                }
            }
        }
        else {
            GameState.textWidth = 0;
        }
    }

    /**
     * Sums the value of every opponent in the first bracket, skipping the player's slot textWidth.
     * Fighters 0 and 9 count 85 each.
     */
    private static void computeBattleCost() {
        final int[] bracket = GameState.slots[GameState.bracketRound];
        GameState.textHeight = 0;
        for (int i = 0; i < bracket.length; ++i) {
            if (i != GameState.textWidth) {
                final int fighter = bracket[i];
                if (fighter == 0 || fighter == 9) {
                    GameState.textHeight += 85;
                }
                else {
                    // Other fighters count the mean of levelThresholds and rewardValues at index fighter - 1. For
                    // example, 100 and 300 give 200, so both hold eight entries for fighters
                    // 1..8.
                    GameState.textHeight += (GameState.levelThresholds[fighter - 1] + GameState.rewardValues[fighter - 1]) / 2;
                }
            }
        }
    }

    static void runBossPrompt() {
        if (GameState.inputEvent == 0) {
            GameState.setCurrentTable(46);
            GameState.updateObjects(true);
            GameState.cellStates[4][3] = (short)(13 + GameState.selectedSlotValue);
            GameState.inputEvent = 10;
        }
        else if ((GameState.gameState & 0xc020) != 0x0) {
            SceneOps.playSound(5);
            if (GameState.tickLimit >= 47) {
                GameState.markCompleted();
                int cleared = 0;
                for (int i = 0; i < 3; ++i) {
                    // Counts the three slotFilled flags of stage currentChar. Only a count of exactly 2 with hasExtra
                    // clear unlocks the channelPaused entry and sets hasExtra, so this happens once.
                    if (GameState.slotFilled[GameState.currentChar * 3 + i]) {
                        ++cleared;
                    }
                }
                if (cleared == 2 && !GameState.hasExtra) {
                    GameState.channelPaused[ScreenOps.characterAt(GameState.currentChar)] = true;
                    GameState.hasExtra = true;
                    SceneOps.saveRecords();
                    ScreenOps.changeState(440);
                }
                else {
                    if (GameState.tickLimit >= 47) {
                        GameState.menuChoice = 3;
                    }
                    ScreenOps.changeState(80);
                }
            }
            else {
                ScreenOps.changeState(110);
            }
            ScreenOps.playTick();
        }
    }

    static void drawBossResult() {
        SceneOps.resetData();
        GameState.showScreen(67);
        GameState.updateAllObjects();
        // The text at slot 5 blinks on nowTicks % 10: shown for 5..9 and hidden for 0..4.
        if (GameState.nowTicks % 10 >= 5) {
            ScreenOps.drawLabel(5, 656);
        }
        ScreenOps.drawLabel(6, 649);
        ScreenOps.drawLabel(7, 421);
        SceneOps.setNumber(0, GameState.textHeight);
        ScreenOps.drawLabel(8, 429);
        SceneOps.setNumber(0, GameState.cashTotal);
        ScreenOps.drawLabel(9, 429);
        ScreenOps.setSoftKeys(-1, 16);
    }

    static void runDialogScreen() {
        if (GameState.inputEvent == 0) {
            ScreenOps.stopSound();
            GameState.setCurrentTable(55);
            GameState.updateObjectsAt(GameState.scrollDelta, 0, true);
            GameState.drawBackground(GameState.backGraphics);
            GameState.setCurrentTable(12);
            GameState.updateObjects(true);
            GameState.setMenu(GameState.menuIcons, 7, 6);
            ScreenOps.prepareOptionsMenu();
            if (!GameState.secretOptionEnabled) {
                ScreenOps.setItemFlags(174, 1);
            }
            if (GameState.stackDepth > 0) {
                // particleTimers[stackDepth - 1] is the value pushed last by pushScreen, and it changes which rows are
                // hidden and how the highlight is offset.
                final int previous = GameState.particleTimers[GameState.stackDepth - 1];
                if (previous == 580 || previous == 506 || previous == 579) {
                    ScreenOps.setItemFlags(169, 1);
                    int hidden = 0;
                    for (int i = 0; i < 6; ++i) {
                        if ((GameState.buffer[i] & 0x1) != 0x0) {
                            ++hidden;
                        }
                    }
                    if (!GameState.secretOptionEnabled) {
                        ++hidden;
                    }
                    // Hides slots from 7 downward: one per entry flagged 0x1, plus one when secretOptionEnabled is
                    // clear. For example, two flagged entries and secretOptionEnabled clear hide slots 7, 6 and 5.
                    for (int i = 0; i < hidden; ++i) {
                        GameState.setObjectEnabledAt(12, 7 - i, false);
                    }
                }
            }
            // Feeds two masks through handleMenuInput() with the real keys put aside, then restores them so this
            // frame's input is still seen. 1028 is 0x404 and 2304 is 0x900, the two masks
            // runSkillMenu pages with.
            final int savedKeys = GameState.gameState;
            GameState.gameState = 1028;
            GameState.handleMenuInput();
            GameState.gameState = 2304;
            GameState.handleMenuInput();
            GameState.gameState = savedKeys;
            GameState.busy2 = true;
            GameState.inputLocked = true;
            GameState.active = true;
            GameState.updateListHighlight();
            GameState.inputEvent = 10;
        }
        else if (GameState.inputEvent != 20) {
            if (GameState.inputEvent == 30) {
                final int key = GameState.handleMenuInput();
                for (int j = 0; j < 6; ++j) {
                    GameState.setObjectEnabledAt(12, 1 + j, true);
                    if (GameState.stackDepth > 0) {
                        final int previous = GameState.particleTimers[GameState.stackDepth - 1];
                        if (previous != 580 && previous != 506) {
                            GameState.setObjectFrameAt(12, 1 + j, (GameState.firstSlot + j == GameState.colCount && GameState.bonusFlag) ? 26 : 25);
                        }
                        else {
                            // After 580 or 506 an extra entry sits above the list, so the
                            // highlight compares against colCount - 1.
                            GameState.setObjectFrameAt(12, 1 + j, (GameState.firstSlot + j == GameState.colCount - 1 && GameState.bonusFlag) ? 26 : 25);
                        }
                    }
                }
                if (GameState.stackDepth > 0) {
                    final int previous = GameState.particleTimers[GameState.stackDepth - 1];
                    int hidden = 0;
                    if (previous == 580 || previous == 506) {
                        for (int k = 0; k < 6; ++k) {
                            if ((GameState.buffer[k] & 0x1) != 0x0) {
                                ++hidden;
                            }
                        }
                        if (!GameState.secretOptionEnabled) {
                            ++hidden;
                        }
                        for (int l = 0; l < hidden; ++l) {
                            GameState.setObjectEnabledAt(12, 7 - l, false);
                        }
                    }
                    else {
                        if (!GameState.secretOptionEnabled) {
                            ++hidden;
                        }
                        for (int l = 0; l < hidden; ++l) {
                            GameState.setObjectEnabledAt(12, 6, false);
                        }
                    }
                }
                if (key < 0) {
                    ScreenOps.stopSound();
                    SceneOps.playSound(5);
                    resumeAfterDialog();
                }
                else if (key > 0) {
                    switch (key) {
                        case 39: {
                            setSpriteState(39, 1, GameState.screenId, 0, 12);
                            break;
                        }
                        case 169: {
                            setSpriteState(168, 1, GameState.screenId, 3, 12);
                            break;
                        }
                        case 170: {
                            ScreenOps.changeState(70);
                            break;
                        }
                        case 171: {
                            ScreenOps.changeState(120);
                            break;
                        }
                        case 172: {
                            setSpriteState(71, 1, GameState.screenId, 2, 12);
                            break;
                        }
                        case 174: {
                            GameState.switchScreen(310, true, false);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only when screenId is not 440: cellStates is saved in savedSpriteData before pushScreen(300), so resumeAfterDialog can
     * put the layout back.
     */
    static void runTransitionA() {
        if (GameState.screenId != 440) {
            GameState.savedSpriteData = GameState.cellStates;
            pushScreen(300);
            ++GameState.clickCount;
            GameState.setCurrentTable(12);
            SceneOps.playSound(5);
        }
    }

    private static void resumeAfterDialog() {
        GameState.busy2 = false;
        GameState.inputLocked = false;
        GameState.cooldown2 = 2;
        // savedSpriteData is the cellStates saved by runTransitionA before the push, so the earlier layout returns
        // together with the earlier screen.
        GameState.cellStates = GameState.savedSpriteData;
        SceneOps.leavePauseMenu();
        // Requires stackDepth > 0, because the last entry of particleTimers is read. When that entry is 710 or 720,
        // GameState.popScreen(true, true) is called instead of popping.
        if (GameState.particleTimers[GameState.stackDepth - 1] == 710 || GameState.particleTimers[GameState.stackDepth - 1] == 720) {
            GameState.popScreen(true, true);
        }
        else {
            popScreen();
        }
        ++GameState.clickCount;
        GameState.setCurrentTable(55);
        // The clip is reset to a fixed 240 by 360 area, not the backBuffer size.
        GameState.backGraphics.setClip(0, 0, 240, 360);
        GameState.updateObjects(true);
    }

    private static void drawDialogScreen() {
        if (GameState.inputEvent == 30) {
            SceneOps.resetData();
            GameState.drawTransitionFrame(173, false);
            GameState.updateAllObjects();
            ScreenOps.refresh();
            ScreenOps.setSoftKeys(14, -1);
        }
    }

    static void runUpgradeScreen() {
        GameState.handleButtons(14, 17, 16, 1);
        ScreenOps.applyButtons(14, 17, 16, 1);
        if (GameState.inputEvent == 0) {
            GameState.setCurrentTable(14);
            GameState.roundScore = GameState.levelThresholds[GameState.currentPiece - 1];
            GameState.difficulty = 0;
            GameState.setObjectEnabled(17, false);
            GameState.setObjectEnabled(16, GameState.cashTotal > GameState.roundScore);
            GameState.updateObjects(true);
            GameState.inputEvent = 10;
            GameState.resetView = true;
        }
        else if (GameState.inputEvent == 30) {
            GameState.delay = -1;
            // The upper limit is the smaller of cashTotal and the rewardValues entry, and the lower limit is the levelThresholds
            // entry, both at currentPiece - 1. currentPiece must therefore be at least 1 here.
            final int maxBet = (GameState.cashTotal < GameState.rewardValues[GameState.currentPiece - 1]) ? GameState.cashTotal : GameState.rewardValues[GameState.currentPiece - 1];
            final int minBet = GameState.levelThresholds[GameState.currentPiece - 1];
            int step;
            // The step is a tenth of the range, but never below 1. For example, 100..600 gives 50,
            // while 100..105 gives 0 and so 1.
            if ((step = 10 * (maxBet - minBet) / 100) <= 1) {
                step = 1;
            }
            GameState.handleButtons(14, 17, 16, 1);
            GameState.setTileVariants(17, 16, 1);
            if ((GameState.gameState & 0x2040) != 0x0) {
                GameState.roundScore += step;
                // roundScore is clamped to maxBet. From there up to the limit, difficulty becomes 2 and item 16 is
                // hidden.
                GameState.roundScore = ((GameState.roundScore < maxBet) ? GameState.roundScore : maxBet);
                GameState.setCurrentTable(14);
                if (GameState.roundScore != maxBet && GameState.cashTotal > GameState.roundScore) {
                    GameState.difficulty = 1;
                    GameState.setObjectEnabled(17, true);
                }
                else {
                    GameState.difficulty = 2;
                    GameState.setObjectEnabled(16, false);
                }
                ScreenOps.playTick();
            }
            else if ((GameState.gameState & 0x1010) != 0x0) {
                GameState.roundScore -= step;
                GameState.roundScore = ((GameState.roundScore > minBet) ? GameState.roundScore : minBet);
                GameState.setCurrentTable(14);
                if (GameState.roundScore == minBet) {
                    GameState.difficulty = 0;
                    GameState.setObjectEnabled(17, false);
                }
                else {
                    GameState.difficulty = 1;
                    GameState.setObjectEnabled(16, true);
                }
                ScreenOps.playTick();
            }
            else if ((GameState.gameState & 0xc020) != 0x0) {
                SceneOps.playSound(5);
                GameState.resetView = true;
                GameState.gotoScreen(505);
                // The chosen stake is kept in frameCounter. runGameplayRouter later takes it from cashTotal and
                // clears frameCounter, so it is charged only once.
                GameState.frameCounter = GameState.roundScore;
            }
        }
    }

    private static void drawUpgradeScreen() {
        GameState.setCurrentTable(14);
        GameState.updateAllObjects();
        ScreenOps.drawLabel(10, 183);
        SceneOps.setNumber(0, GameState.roundScore);
        ScreenOps.drawLabel(11, 429);
        ScreenOps.drawLabel(4, 184);
        SceneOps.setNumber(0, GameState.levelThresholds[GameState.currentPiece - 1]);
        ScreenOps.drawLabel(5, 429);
        ScreenOps.drawLabel(6, 185);
        SceneOps.setNumber(0, GameState.rewardValues[GameState.currentPiece - 1]);
        ScreenOps.drawLabel(7, 429);
        GameState.drawFrame(8, 735, 1);
        SceneOps.setNumber(0, GameState.cashTotal);
        // prevCash keeps cashTotal as shown here, and drawRewardBreakdown prints prevCash beside the cashTotal updated by
        // runRewardScreen.
        GameState.prevCash = GameState.cashTotal;
        GameState.drawFrame(9, 429, 1);
        ScreenOps.setSoftKeys(-1, 15);
        GameState.setCurrentTable(56);
    }

    static void updateStatTotals() {
        for (int i = 0; i < 1; ++i) {
            int unlocked = 0;
            for (int j = 0; j < 30; ++j) {
                if ((GameState.rushTimer & 1 << j) != 0x0) {
                    ++unlocked;
                }
            }
            // Integer percentage of the 30 bits of rushTimer. For example, 15 bits give 50 and 29 give
            // 96. unlockAllStages sets all 30, which gives 100.
            GameState.singleSlot[0] = unlocked * 100 / 30;
        }
    }

    static void drawScrollingCredits() {
        if (GameState.active) {
            SceneOps.resetData();
            GameState.updateAllObjects();
            ScreenOps.drawLabel(8, 38);
            // The shift applies to the difference, so the window of height messageX is centred in the
            // height of item 11 and offset by messageLength.
            final int top = GameState.messageLength + (ScreenOps.itemHeight(11) - GameState.messageX >> 1);
            SpriteSheet.clip(GameState.screenGraphics, 0, top, GameState.screenWidth2, GameState.messageX);
            final int savedFont = GameState.actors[0].palette;
            GameState.dialogIndex = 0;
            for (int i = 188; i < 265; ++i) {
                // laneX[dialogTimer] is the first text id of page dialogTimer, and the loop records where page dialogTimer + 1
                // starts in laneX[dialogTimer + 1]. Ids run 188..264.
                if (i >= GameState.laneX[GameState.dialogTimer]) {
                    int lineY = top + GameState.dialogIndex;
                    GameState.dialogPage = ScreenOps.measureTextId(GameState.actors, (SpriteSheet)null, i, 0, GameState.messageTimer, 30000, 0);
                    GameState.dialogPage += GameState.messageY;
                    GameState.dialogIndex += GameState.dialogPage;
                    if (GameState.dialogIndex >= GameState.messageX || i == 265) {
                        System.out.println("4444444444444444444");
                        GameState.laneX[GameState.dialogTimer + 1] = i + 1;
                        if (GameState.dialogIndex != GameState.messageX && GameState.dialogPage < GameState.messageX) {
                            System.out.println("111111111111111111111");
                            GameState.laneX[GameState.dialogTimer + 1]--;
                            break;
                        }
                        if (GameState.dialogPage > GameState.messageX) {
                            if (GameState.laneY[GameState.dialogTimer + 1] == 0) {
                                System.out.println("333333333333333333");
                                GameState.laneY[GameState.dialogTimer + 1] = GameState.dialogPage - GameState.dialogIndex + GameState.messageX;
                            }
                            System.out.println("222222222222222222222");
                            GameState.laneX[GameState.dialogTimer + 1]--;
                        }
                    }
                    if (lineY >= top && lineY < top + GameState.messageX) {
                        if (i == 188) {
                            ScreenOps.getString(i);
                            // If text 188 is "N", messageText is drawn centred in font 1 instead, and the
                            // font goes back to 0 afterwards.
                            if (ScreenOps.getString(i).compareTo("N") == 0) {
                                GameState.actors[0].setPalette(1);
                                SceneOps.drawText(GameState.screenGraphics, GameState.actors, null, GameState.messageText, 0, GameState.screenWidth2 >> 1, lineY, 17);
                                GameState.actors[0].setPalette(0);
                            }
                            else {
                                ScreenOps.drawNumber(GameState.screenGraphics, GameState.actors, null, i, 0, 25, lineY, GameState.messageTimer, 30000, 0, 17);
                            }
                        }
                        else if (i == 189) {
                            GameState.drawTextAligned(GameState.screenGraphics, GameState.actors, null, GameState.outBuffer, 0, GameState.outLength, 0, GameState.screenWidth2 >> 1, lineY, 17);
                        }
                        else {
                            if (GameState.dialogPage > GameState.messageX) {
                                lineY -= GameState.laneY[GameState.dialogTimer];
                            }
                            ScreenOps.drawNumber(GameState.screenGraphics, GameState.actors, null, i, 0, 25, lineY, GameState.messageTimer, 30000, 0, 17);
                        }
                    }
                    if (GameState.dialogIndex == GameState.messageX || GameState.dialogIndex - GameState.laneY[GameState.dialogTimer] > GameState.messageX) {
                        break;
                    }
                }
            }
            SpriteSheet.clip(GameState.screenGraphics, 0, 0, GameState.screenWidth2, GameState.screenHeight);
            GameState.actors[0].setPalette(savedFont);
            GameState.active = false;
        }
        if (GameState.dialogTimer != 0) {
            final int arrowX = ScreenOps.itemX(9) - 20;
            final int arrowY = ScreenOps.itemY(9) - 20;
            SpriteSheet.clip(GameState.screenGraphics, arrowX, arrowY, 40, 40);
            SceneOps.resetData();
            GameState.updateAllObjects();
        }
        if (GameState.laneX[GameState.dialogTimer + 1] < 266) {
            final int arrowX = ScreenOps.itemX(10) - 20;
            final int arrowY = ScreenOps.itemY(10);
            SpriteSheet.clip(GameState.screenGraphics, arrowX, arrowY, 40, 40);
            SceneOps.resetData();
            GameState.updateAllObjects();
        }
        if (GameState.previousScreenId == 440) {
            ScreenOps.setSoftKeys(-1, 20);
        }
        else {
            ScreenOps.setSoftKeys(14, -1);
        }
        SpriteSheet.clip(GameState.screenGraphics, 0, 0, GameState.screenWidth2, GameState.screenHeight);
    }

    static void runRecordsScreen() {
        if (GameState.inputEvent == 0) {
            GameState.setCurrentTable(48);
            // setMenu keeps the entry flags of the menu before (the main menu hides its fourth
            // entry), which would hide the fourth award here.
            ScreenOps.prepareOptionsMenu();
            GameState.setMenu(GameState.historyBuffer, 10, 4);
            updateStatTotals();
            GameState.colCount = 0;
            ScreenOps.resetObjects();
            refreshRecordRows();
            loadRecordPage();
            GameState.updateObjects(true);
            GameState.inputEvent = 10;
        }
        GameState.checkArea(14, 20, 0);
        GameState.setTileVariants(14, 20, 0);
        final int firstRow = ScreenOps.firstVisibleRow();
        GameState.handleMenuInput();
        if (ScreenOps.firstVisibleRow() != firstRow) {
            ScreenOps.resetObjects();
            refreshRecordRows();
        }
        if ((GameState.gameState & 0x10000) != 0x0) {
            ScreenOps.changeState(110);
        }
    }

    private static void refreshRecordRows() {
        // Bit index is messageIndex * 30 + first row + slot. For example, page 0, first row 3 and slot 2
        // test bit 5. Java uses only the low five bits of an int shift count.
        final int firstBit = GameState.messageIndex * 30 + ScreenOps.firstVisibleRow();
        for (int i = 0; i < ScreenOps.visibleRowCount(); ++i) {
            if (GameState.screenId == 260) {
                if ((GameState.rushTimer & 1 << firstBit + i) != 0x0) {
                    GameState.setObjectState(15 + i, 4);
                }
                else {
                    GameState.setObjectState(15 + i, 0);
                }
            }
            else if ((GameState.rushTimer & 1 << firstBit + i) != 0x0) {
                GameState.setObjectState(15 + i, 1);
            }
            else {
                GameState.setObjectState(15 + i, 0);
            }
        }
    }

    private static void loadRecordPage() {
        // Page messageIndex lists text ids 275 + messageIndex * 30 .. +29, and dialogCount is the id right after them. For
        // example, page 1 gives 305..334 with dialogCount 335.
        for (int i = 0; i < 30; ++i) {
            GameState.historyBuffer[i] = 275 + GameState.messageIndex * 30 + i;
        }
        GameState.dialogCount = 305 + GameState.messageIndex * 30;
    }

    static void drawRecordsScreen() {
        SceneOps.resetData();
        GameState.showScreen(40);
        GameState.updateAllObjects();
        // The share of the 30 awards given, from updateStatTotals.
        SceneOps.setNumber(0, GameState.singleSlot[0]);
        ScreenOps.drawLabel(19, 274);
        // The selected row's text is dialogCount plus ScreenOps.selectedIndex(), using the same two-page swap on dialogLine as
        // drawPromptScreen.
        GameState.comboCount = GameState.measureSprite(9, GameState.dialogCount + ScreenOps.selectedIndex(), -1);
        GameState.fading = (0 < GameState.comboCount - 1);
        if (GameState.fading) {
            if (GameState.dialogLine > 80) {
                GameState.dialogLine = 0;
            }
            ++GameState.dialogLine;
            ScreenOps.drawLabelPage(9, GameState.dialogCount + ScreenOps.selectedIndex(), (GameState.dialogLine > 40) ? 1 : 0);
        }
        else {
            GameState.dialogLine = 0;
            ScreenOps.drawLabel(9, GameState.dialogCount + ScreenOps.selectedIndex());
        }
        ScreenOps.refresh();
        ScreenOps.setSoftKeys(14, -1);
    }

    /**
     * aiState[1] is -1 only for mode 1. routeAfterPurchase tests aiState[activeSide] == -1 to choose between its two
     * routes.
     */
    private static void setChoiceData(final int mode, final int first, final int second) {
        GameState.playerCharacters[0] = first;
        GameState.playerCharacters[1] = second;
        int secondChoice = 0;
        if (mode == 1) {
            secondChoice = -1;
        }
        GameState.aiState[0] = -1;
        GameState.aiState[1] = secondChoice;
        GameState.gotoScreen(500);
        if (GameState.menuChoice == 4) {
            // levelId is tileSize * 8 + row (see runPartySelect), so levelId - tileSize * 8 recovers the row. Only the
            // low two state bits of that scoreTable entry are kept.
            GameState.scoreTable[GameState.tileSize][GameState.levelId - GameState.tileSize * 8] &= 0x3;
        }
        if (GameState.purchaseEnabled) {
            GameState.guideLength = DataTables.altGuideLengths[GameState.scaleIndex];
        }
        else {
            GameState.guideLength = DataTables.guideLengths[GameState.scaleIndex];
        }
        // guideScale scales guideLengths at scaleIndex against guideLengths[0] onto 12. For example, 150 against 100 gives 18, and scaleIndex
        // 0 always gives 12.
        GameState.guideScale = 12 * DataTables.guideLengths[GameState.scaleIndex] / DataTables.guideLengths[0];
    }

    static void runCatalogScreen() {
        for (int i = 0; i < GameState.tierLimit; ++i) {
            int offset = 0;
            if (i == GameState.valueA) {
                offset = 5;
            }
            GameState.setObjectFrameAt(35, 20 + i, i + offset);
        }
        if (GameState.inputEvent == 0) {
            GameState.valueB = 0;
            GameState.objectType = 0;
            GameState.setCurrentTable(35);
            // The backdrop into the back buffer, which the paint puts under the shop: else the
            // screen before (the hub, 60 or 330) shows through.
            GameState.updateObjects(true);
            // Coming back from 60 or 330 keeps objectCount and animationFrame. objectType and valueB are reset on every entry.
            if (GameState.previousScreenId != 60 && GameState.previousScreenId != 330) {
                GameState.objectCount = 0;
                GameState.animationFrame = 0;
                GameState.objectType = 0;
                GameState.valueA = 0;
            }
            GameState.inputEvent = 12;
            refreshCatalogCursor();
        }
        else if (GameState.inputEvent == 11) {
            GameState.setObjectEnabled(40, false);
            GameState.setObjectEnabled(38, false);
            if ((GameState.gameState & 0xc020) != 0x0) {
                refreshCatalogCursor();
                SceneOps.playSound(5);
            }
            else if ((GameState.gameState & 0x10000) != 0x0) {
                ScreenOps.changeState(110);
                ScreenOps.playTick();
            }
            else if ((GameState.gameState & 0x1010) != 0x0) {
                if (GameState.objectCount > 0) {
                    --GameState.objectCount;
                    GameState.objectType = 0;
                    refreshCatalogCursor();
                }
            }
            else if ((GameState.gameState & 0x2040) != 0x0 && GameState.objectCount < GameState.tierLimit - 1) {
                ++GameState.objectCount;
                GameState.objectType = 0;
                refreshCatalogCursor();
            }
        }
        else if (GameState.inputEvent == 12) {
            GameState.setObjectEnabled(41, GameState.objectType > 0);
            if (GameState.objectCount < 4) {
                GameState.setObjectEnabled(39, GameState.objectType < GameState.levelStats[GameState.objectCount].length - 1);
            }
            else {
                GameState.setObjectEnabled(39, false);
            }
            GameState.setObjectEnabled(40, false);
            GameState.setObjectEnabled(38, false);
            GameState.checkArea(41, 39, 1);
            GameState.setTileVariants(41, 39, 1);
            if (GameState.debugView) {
                GameState.debugView = false;
            }
            if ((GameState.gameState & 0xc020) != 0x0 && GameState.soundFlagF) {
                // Buying needs rankIndex + 1 at least the item's column 2. An item already owned (its ownedMask
                // bit set, categories 0..2 only) is re-equipped instead of bought again.
                if (GameState.rankIndex + 1 >= GameState.levelStats[GameState.objectCount][GameState.objectType][2]) {
                    // The ownedMask bit is objectType + objectCount * 5, five bits per category, because << binds looser
                    // than +. For example, objectCount 2 and objectType 3 give bit 13.
                    if (GameState.objectCount < 3 && (GameState.ownedMask & 1 << GameState.objectType + GameState.objectCount * 5) != 0x0) {
                        markWeaponOwned();
                        SceneOps.saveData();
                    }
                    else if (GameState.levelStats[GameState.objectCount][GameState.objectType][0] == 0 && GameState.levelStats[GameState.objectCount][GameState.objectType][1] <= GameState.cashTotal && GameState.soundFlagG) {
                        setSpriteState(70, 1, GameState.screenId, 5, 35);
                        SceneOps.playSound(5);
                    }
                    else if (GameState.soundFlagG) {
                        SceneOps.playSound(5);
                        GameState.inputEvent = 13;
                        GameState.setCurrentTable(43);
                        GameState.cellStates[9][3] = GameState.objectTables[35][35 + GameState.objectType - GameState.animationFrame][3];
                        GameState.cellStates[9][4] = GameState.objectTables[35][35 + GameState.objectType - GameState.animationFrame][4];
                        GameState.updateObjects(true);
                    }
                }
                ScreenOps.playTick();
            }
            else if ((GameState.gameState & 0x10000) != 0x0) {
                ScreenOps.changeState(110);
                ScreenOps.playTick();
            }
            else if ((GameState.gameState & 0x1010) != 0x0) {
                if (GameState.objectType > 0) {
                    --GameState.objectType;
                    if (GameState.objectType < 2 && GameState.objectType >= 0) {
                        --GameState.valueB;
                    }
                    refreshCatalogCursor();
                }
            }
            else if ((GameState.gameState & 0x2040) != 0x0 && GameState.objectType < GameState.levelStats[GameState.objectCount].length - 1) {
                ++GameState.objectType;
                if (GameState.objectType > 2) {
                    ++GameState.valueB;
                }
                refreshCatalogCursor();
            }
        }
        else if (GameState.inputEvent == 13 && (GameState.gameState & 0x10000) != 0x0) {
            GameState.inputEvent = 12;
            GameState.setCurrentTable(35);
            ScreenOps.playTick();
        }
    }

    static void refreshCatalogCursor() {
        ScreenOps.playTick();
        for (int i = 0; i < GameState.tierLimit; ++i) {
            int offset = 0;
            if (i == GameState.objectCount) {
                offset = 5;
            }
            GameState.setObjectFrameAt(35, 20 + i, i + offset);
        }
        // Category 4 has no item rows, so all three rows and their cursors are hidden.
        if (GameState.objectCount == 4) {
            for (int i = 0; i < 3; ++i) {
                GameState.setObjectEnabled(35 + i, false);
                GameState.setObjectEnabled(12 + i, false);
            }
        }
        else {
            // Keeps the three-row window animationFrame..animationFrame+2 around objectType. For example, objectType 5 with animationFrame 2 moves it
            // to 3, and objectType 1 with animationFrame 3 moves it to 1.
            if (GameState.animationFrame > GameState.objectType) {
                GameState.animationFrame = GameState.objectType;
            }
            else if (GameState.animationFrame + 2 < GameState.objectType) {
                GameState.animationFrame = GameState.objectType - 2;
            }
            for (int i = 0; i < 3; ++i) {
                GameState.setObjectEnabled(35 + i, true);
                GameState.setObjectSprite(35, 35 + i, 43 + GameState.objectCount);
                GameState.setObjectFrame(35 + i, GameState.animationFrame + i);
                GameState.setObjectEnabled(12 + i, i + GameState.animationFrame == GameState.objectType && GameState.inputEvent == 12);
            }
        }
    }

    private static void applyPurchase() {
        // Column 0 chooses the balance charged (0 takes cashTotal, otherwise gridY), matching the label
        // chosen in drawPromptScreen.
        if (GameState.levelStats[GameState.objectCount][GameState.objectType][0] == 0) {
            GameState.cashTotal -= GameState.levelStats[GameState.objectCount][GameState.objectType][1];
        }
        else {
            GameState.gridY -= GameState.levelStats[GameState.objectCount][GameState.objectType][1];
        }
        // Categories 0..2 hold single items that are owned and equipped. Later categories hold
        // counted stock in itemCounts.
        if (GameState.objectCount < 3) {
            markWeaponOwned();
            GameState.ownedMask |= 1 << GameState.objectType + GameState.objectCount * 5;
        }
        else {
            GameState.itemCounts[GameState.objectType]++;
        }
        SceneOps.playSound(4);
        SceneOps.saveData();
    }

    private static void markWeaponOwned() {
        // Stores objectType + 1 so that 0 in recentTypes means nothing chosen. scaleIndex, prevLevel and pathX mirror categories 0, 1
        // and 2 for readers such as runRewardScreen and setChoiceData.
        GameState.recentTypes[GameState.objectCount] = (byte)(GameState.objectType + 1);
        GameState.scaleIndex = GameState.recentTypes[0];
        GameState.prevLevel = GameState.recentTypes[1];
        GameState.pathX = GameState.recentTypes[2];
    }

    static void drawCatalogScreen() {
        if (GameState.inputEvent == 13) {
            SceneOps.resetData();
            GameState.updateAllObjects();
            ScreenOps.drawLabel(7, 92);
            GameState.drawFrame(4, GameState.levelStats[GameState.objectCount][GameState.objectType][4], 1);
            ScreenOps.setSoftKeys(14, -1);
        }
        else {
            SceneOps.resetData();
            GameState.updateAllObjects();
            SceneOps.setNumber(0, GameState.cashTotal);
            GameState.drawFrame(18, 429, 1);
            if (GameState.purchaseEnabled) {
                SceneOps.setNumber(0, GameState.gridY);
                GameState.drawFrame(19, 429, 1);
            }
            GameState.drawFrame(25, 84 + GameState.objectCount, 1);
            ScreenOps.drawLabel(42, 90);
            for (int i = 0; i < 3; ++i) {
                // A row is locked while rankIndex + 1 is below its column 2. Locked rows show the sheet-8
                // frame centred in the row's box from cellStates rows 28..30.
                final boolean locked = GameState.rankIndex + 1 < GameState.levelStats[GameState.objectCount][i + GameState.animationFrame][2];
                if (i + GameState.animationFrame == GameState.objectType && GameState.inputEvent == 12) {
                    GameState.drawFrame(34, GameState.levelStats[GameState.objectCount][GameState.objectType][4], 1);
                    if (locked) {
                        SceneOps.setNumber(0, GameState.levelStats[GameState.objectCount][GameState.objectType][2]);
                        ScreenOps.drawLabel(26, 382);
                    }
                    else if (GameState.objectCount == 3) {
                        ScreenOps.drawLabel(26, 379 + GameState.objectType);
                    }
                    else {
                        SceneOps.setNumber(0, GameState.levelStats[GameState.objectCount][GameState.objectType][3]);
                        ScreenOps.drawLabel(26, 376 + GameState.objectCount);
                    }
                }
                if (locked) {
                    GameState.sprites[8].paintFrame(GameState.screenGraphics, 3, GameState.cellStates[28 + i][1] + GameState.cellStates[28 + i][3] / 2, GameState.cellStates[28 + i][2] + GameState.cellStates[28 + i][4] / 2, 0);
                }
                else if (GameState.objectCount < 3 && (GameState.ownedMask & 1 << GameState.animationFrame + i + GameState.objectCount * 5) != 0x0) {
                    // recentTypes holds index + 1, so the equipped row is where recentTypes[objectCount] - 1 equals the row's
                    // item index.
                    if (GameState.recentTypes[GameState.objectCount] - 1 == i + GameState.animationFrame) {
                        ScreenOps.drawLabel(28 + i, 384);
                    }
                    else {
                        ScreenOps.drawLabel(28 + i, 383);
                    }
                }
                else {
                    SceneOps.setNumber(0, GameState.levelStats[GameState.objectCount][i + GameState.animationFrame][1]);
                    ScreenOps.drawLabel(28 + i, 429);
                    // The price icon is centred horizontally by half of the row width less noteDurations[0],
                    // and vertically at half the row's column 4.
                    final int iconX = GameState.cellStates[28 + i][1] + (GameState.cellStates[28 + i][3] - GameState.noteDurations[0]) / 2;
                    final int iconY = GameState.cellStates[28 + i][2] + GameState.cellStates[28 + i][4] / 2;
                    GameState.sprites[1].paintFrame(GameState.screenGraphics, 4 + GameState.levelStats[GameState.objectCount][i + GameState.animationFrame][0], iconX, iconY, 0);
                    if (GameState.objectCount == 3) {
                        SceneOps.setNumber(0, GameState.itemCounts[i + GameState.animationFrame]);
                        ScreenOps.drawLabel(31 + i, 429);
                    }
                }
            }
            ScreenOps.setSoftKeys(14, -1);
        }
    }

    static void runRewardScreen() {
        if (GameState.inputEvent == 0) {
            GameState.directionTimer = 0;
            GameState.setCurrentTable(55);
            GameState.setObjectEnabled(9, false);
            GameState.setObjectEnabled(10, false);
            GameState.updateObjectsAt(GameState.scrollDelta, 0, true);
            GameState.setObjectEnabled(9, true);
            GameState.setObjectEnabled(10, true);
            GameState.setCurrentTable(44);
            GameState.updateObjects(true);
            // The stake row applies only when menuChoice is 3 and a stake roundScore was placed. lastChoice 0 adds the
            // stake to cashTotal and any other value takes it away.
            GameState.isBoss = (GameState.menuChoice == 3);
            if (GameState.roundScore == 0) {
                GameState.isBoss = false;
            }
            GameState.incomeTier0 = GameState.achievementCounts[0] * 50;
            GameState.incomeTier1 = GameState.achievementCounts[1] * 100;
            GameState.incomeTier3 = GameState.achievementCounts[3] * 100;
            GameState.incomeTier4 = GameState.achievementCounts[4] * 200;
            GameState.incomeTier2 = GameState.achievementCounts[2] * 100;
            GameState.bonusIncome = (GameState.lastChoice == 0) ? GameState.bonusTable2[GameState.currentChar] : 0;
            GameState.totalIncome = GameState.incomeTier0 + GameState.incomeTier1 + GameState.incomeTier3 + GameState.incomeTier4 + GameState.incomeTier2 + GameState.bonusIncome;
            // The bonus percentage adds column 3 of the levelStats[1] item equipped in prevLevel, which
            // markWeaponOwned stores as index + 1, so 0 means none. Multiplying before dividing
            // keeps precision: achievementCounts[0] 3 with bonus 120 gives 3 * 10 * 120 / 100 = 36.
            final int bonusPercent = 100 + ((GameState.prevLevel > 0) ? GameState.levelStats[1][GameState.prevLevel - 1][3] : 0);
            GameState.scoreTier0 = GameState.achievementCounts[0] * 10 * bonusPercent / 100;
            GameState.scoreTier1 = GameState.achievementCounts[1] * 20 * bonusPercent / 100;
            GameState.scoreTier2 = GameState.achievementCounts[2] * 50 * bonusPercent / 100;
            GameState.scoreTier3 = GameState.achievementCounts[3] * 50 * bonusPercent / 100;
            GameState.scoreTier4 = GameState.achievementCounts[4] * 50 * bonusPercent / 100;
            GameState.scoreBonus = ((GameState.lastChoice == 0) ? GameState.enemyHpTable[GameState.currentChar] : 0) * bonusPercent / 100;
            GameState.totalScore = GameState.scoreTier0 + GameState.scoreTier1 + GameState.scoreTier2 + GameState.scoreTier3 + GameState.scoreTier4 + GameState.scoreBonus;
            if (GameState.isBoss) {
                GameState.upkeep = ((GameState.lastChoice == 0) ? GameState.roundScore : (-GameState.roundScore));
            }
            else {
                GameState.upkeep = 0;
            }
            // When resultsApplied is set the totals are only computed and shown, so cashTotal and scoreTotal are not raised
            // twice. confirmPurchase clears resultsApplied after the route is chosen.
            if (!GameState.resultsApplied) {
                GameState.cashTotal += GameState.totalIncome + GameState.upkeep;
                GameState.scoreTotal += GameState.totalScore;
                GameState.updateRank();
                SceneOps.saveData();
                if (GameState.menuChoice == 3 && GameState.lastChoice == 0) {
                    GameState.markCompleted();
                }
            }
            GameState.inputEvent = 10;
        }
        else if (GameState.inputEvent == 30 && (GameState.gameState & 0xc020) != 0x0) {
            confirmPurchase();
        }
    }

    private static void addStatRow(final int value, final int labelSlot, final int textId) {
        SceneOps.setNumber(0, value);
        GameState.drawFrame(labelSlot, textId, 1);
    }

    private static void drawRewardBreakdown() {
        SceneOps.resetData();
        GameState.updateAllObjects();
        ScreenOps.drawLabel(40, 412);
        ScreenOps.drawLabel(41, 420);
        ScreenOps.drawLabel(42, 421);
        ScreenOps.drawLabel(4, 418);
        ScreenOps.drawLabel(5, 419);
        ScreenOps.drawLabel(6, 416);
        ScreenOps.drawLabel(7, 414);
        ScreenOps.drawLabel(8, 415);
        ScreenOps.drawLabel(9, 417);
        addStatRow(GameState.scoreTier0, 20, 429);
        addStatRow(GameState.scoreTier1, 21, 429);
        addStatRow(GameState.scoreTier2, 22, 429);
        addStatRow(GameState.scoreTier3, 23, 429);
        addStatRow(GameState.scoreTier4, 24, 429);
        addStatRow(GameState.scoreBonus, 25, 429);
        addStatRow(GameState.incomeTier0, 14, 429);
        addStatRow(GameState.incomeTier1, 15, 429);
        addStatRow(GameState.incomeTier2, 16, 429);
        addStatRow(GameState.incomeTier3, 17, 429);
        addStatRow(GameState.incomeTier4, 18, 429);
        addStatRow(GameState.bonusIncome, 19, 429);
        ScreenOps.drawLabel(10, 422);
        ScreenOps.drawLabel(11, 424);
        if (GameState.isBoss) {
            ScreenOps.drawLabel(12, 423);
            ScreenOps.drawLabel(13, 425);
        }
        SceneOps.setNumber(0, GameState.prevCash);
        GameState.drawFrame(26, 429, 1);
        SceneOps.setNumber(0, GameState.totalIncome);
        GameState.drawFrame(27, 429, 1);
        if (GameState.isBoss) {
            SceneOps.setNumber(0, GameState.roundScore);
            GameState.drawFrame(28, 429, 1);
            SceneOps.setNumber(0, GameState.upkeep);
            GameState.drawFrame(29, 429, 1);
        }
        SceneOps.setNumber(0, GameState.rankIndex);
        GameState.drawFrame(30, 139, 1);
        GameState.drawFrame(31, 426, 1);
        SceneOps.setNumber(0, GameState.cashTotal);
        GameState.drawFrame(32, 429, 1);
        SceneOps.setNumber(0, GameState.scoreTotal);
        GameState.drawFrame(33, 429, 1);
        ScreenOps.setSoftKeys(-1, 16);
    }

    /**
     * Picks the next target from menuChoice and lastChoice. Values put in currentLevel and soundEnabled are read by runAssetLoader once
     * its steps finish. resultsApplied is cleared at the end on every path.
     */
    static void confirmPurchase() {
        if (GameState.menuChoice == 3) {
            if (GameState.lastChoice == 0) {
                int cleared = 0;
                for (int i = 0; i < 3; ++i) {
                    if (GameState.slotFilled[GameState.currentChar * 3 + i]) {
                        ++cleared;
                    }
                }
                // Exactly two cleared flags for stage currentChar move on. nextStage below 8 unlocks the
                // next stage, and 8 runs the hasExtra path once.
                if (cleared == 2) {
                    final int nextStage = GameState.playerCharacters[1] + 1;
                    if (!GameState.resultsApplied) {
                        GameState.channelActive[ScreenOps.mapCharacter(GameState.playerCharacters[1])] = true;
                        SceneOps.saveData();
                    }
                    if (nextStage < 8 && !GameState.channelPaused[nextStage]) {
                        GameState.channelPaused[ScreenOps.currentIndex() - 1] = true;
                        GameState.deathTimer = ScreenOps.mapCharacter(GameState.currentPiece + 1);
                        SceneOps.saveRecords();
                        SceneOps.saveData();
                        GameState.currentLevel = 230;
                        GameState.soundEnabled = true;
                        ScreenOps.changeState(118);
                    }
                    else if (nextStage == 8 && !GameState.hasExtra) {
                        if (!GameState.resultsApplied) {
                            GameState.channelPaused[nextStage] = true;
                            GameState.hasExtra = true;
                            SceneOps.saveRecords();
                        }
                        GameState.hasExtra = true;
                        GameState.currentLevel = 440;
                        ScreenOps.changeState(20);
                    }
                    else {
                        GameState.currentLevel = 230;
                        GameState.soundEnabled = true;
                        ScreenOps.changeState(118);
                    }
                }
                else {
                    GameState.soundEnabled = true;
                    ScreenOps.changeState(118);
                }
            }
            else if (GameState.cashTotal < GameState.levelThresholds[GameState.currentPiece - 1]) {
                GameState.currentLevel = 230;
                ScreenOps.changeState(118);
            }
            else {
                GameState.needReset = false;
                GameState.gotoScreen(320);
            }
        }
        else if (GameState.menuChoice == 0) {
            if (GameState.lastChoice == 0) {
                GameState.currentLevel = 50;
                ScreenOps.changeState(20);
            }
            else {
                GameState.needReset = false;
                GameState.gotoScreen(320);
            }
        }
        else if (GameState.menuChoice == 2) {
            if (GameState.lastChoice == 0) {
                GameState.currentLevel = 200;
                ScreenOps.changeState(118);
            }
            else {
                SceneOps.saveData();
                // Under menuChoice 2, a lastChoice other than 0 or -1 goes back through currentLevel 110.
                if (GameState.lastChoice == -1) {
                    GameState.gotoScreen(320);
                }
                else {
                    GameState.currentLevel = 110;
                    ScreenOps.changeState(118);
                }
            }
        }
        else {
            GameState.needReset = false;
            GameState.gotoScreen(320);
        }
        GameState.resultsApplied = false;
    }

    static void runAchievementScreen() {
        if (GameState.inputEvent == 0) {
            GameState.setCurrentTable(13);
            ScreenOps.setMenuRows(GameState.hudIds, 7);
            if (!GameState.inputLocked) {
                GameState.updateObjects(true);
            }
            GameState.inputEvent = 10;
        }
        else if (GameState.inputEvent == 30) {
            final int key = GameState.handleMenuInput();
            GameState.setTileVariants(15, 16, 0);
            if (key < 0) {
                GameState.gotoScreen(300);
            }
            else if (key > 0) {
                switch (key) {
                    case 177: {
                        resumeAfterDialog();
                        grantGoldReward();
                        break;
                    }
                    case 178: {
                        resumeAfterDialog();
                        grantSilverReward();
                        break;
                    }
                    case 179: {
                        unlockAllCharacters();
                        GameState.switchScreen(300, true, false);
                        break;
                    }
                    case 180: {
                        clearAllBoxes();
                        GameState.switchScreen(300, true, false);
                        break;
                    }
                    case 181: {
                        unlockAllStages();
                        GameState.gotoScreen(300);
                        break;
                    }
                    case 420: {
                        GameState.scoreTotal = 5000;
                        GameState.gotoScreen(300);
                        break;
                    }
                    case 421: {
                        GameState.cashTotal = 5000;
                        GameState.gotoScreen(300);
                        break;
                    }
                    case 650: {
                        GameState.gridY = 1000;
                        GameState.gotoScreen(300);
                        break;
                    }
                }
            }
        }
    }

    private static void drawAchievement() {
        SceneOps.resetData();
        GameState.showScreen(176);
        GameState.updateAllObjects();
        ScreenOps.refresh();
        ScreenOps.setSoftKeys(14, 15);
    }

    private static void grantGoldReward() {
        // Bits 0x8 and 0x10 of flagBits exclude each other: gold sets 0x8 and clears 0x10, and silver
        // does the reverse. Both set stepIndex and popupTimer 3000.
        GameState.flagBits |= 0x8;
        GameState.flagBits &= ~0x10;
        GameState.lastChoice = 0;
        GameState.activeSide = 0;
        if (GameState.menuChoice == 4) {
            GameState.gotoScreen(560);
        }
        else {
            GameState.gotoScreen(580);
        }
        GameState.stepIndex = 0;
        GameState.popupTimer = 3000;
    }

    private static void grantSilverReward() {
        // Silver does nothing when menuChoice is 4.
        if (GameState.menuChoice == 4) {
            return;
        }
        GameState.flagBits |= 0x10;
        GameState.flagBits &= ~0x8;
        GameState.lastChoice = 1;
        GameState.activeSide = 1;
        GameState.gotoScreen(580);
        GameState.stepIndex = 1;
        GameState.popupTimer = 3000;
    }

    private static void unlockAllCharacters() {
        for (int i = 0; i < 10; ++i) {
            GameState.channelPaused[i] = true;
            // Every channelPaused flag is set, but channelActive is skipped for the character selectedSlotValue.
            if (i != GameState.selectedSlotValue) {
                GameState.channelActive[i] = true;
            }
        }
        SceneOps.saveRecords();
        SceneOps.saveData();
        GameState.stepIndex = 2;
        GameState.popupTimer = 3000;
    }

    private static void clearAllBoxes() {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 8; ++j) {
                GameState.scoreTable[i][j] = 1;
            }
        }
        SceneOps.saveRecords();
        SceneOps.saveData();
        GameState.stepIndex = 3;
        GameState.popupTimer = 3000;
    }

    private static void unlockAllStages() {
        // Sets bits 0..29 of rushTimer, which is 0x3FFFFFFF.
        GameState.rushTimer = 0;
        for (int i = 0; i <= 29; ++i) {
            GameState.rushTimer |= 1 << i;
        }
        for (int i = 0; i < 1; ++i) {
            SceneOps.refreshAwards(0);
        }
        SceneOps.saveRecords();
        SceneOps.saveData();
        GameState.stepIndex = 4;
        GameState.popupTimer = 3000;
    }

    static void runSaveScreen() {
        if (GameState.inputEvent == 0) {
            GameState.setCurrentTable(26);
            ScreenOps.resetObjects();
            GameState.updateObjects(true);
            SceneOps.playSound(16);
            // From 290 the layout-15 screen opens directly. Any other entry shows layout 26 with
            // sprite 13 + selectedSlotValue and clears objectActive.
            if (GameState.previousScreenId == 290) {
                GameState.setCurrentTable(15);
                ScreenOps.resetObjects();
            }
            else {
                GameState.setObjectSprite(26, 5, (short)(13 + GameState.selectedSlotValue));
                GameState.objectActive = false;
            }
            GameState.inputEvent = 10;
        }
        if (GameState.objectActive) {
            GameState.setCurrentTable(15);
            if ((GameState.gameState & 0xc020) != 0x0) {
                SceneOps.playSound(5);
                GameState.loadGameData();
            }
        }
        else {
            GameState.setCurrentTable(26);
            if ((GameState.gameState & 0xc020) != 0x0) {
                SceneOps.playSound(5);
                // objectActive is set only when InputCheck.isAvailable() holds. j(290) follows in either case.
                if (InputCheck.isAvailable()) {
                    GameState.objectActive = true;
                    ScreenOps.playTick();
                }
                ScreenOps.changeState(290);
            }
        }
    }

    static void drawSaveSlot() {
        if (GameState.objectActive) {
            GameState.setCurrentTable(15);
            SceneOps.resetData();
            GameState.updateAllObjects();
            if (InputCheck.isAvailable()) {
                ScreenOps.drawLabel(4, 12);
            }
            else {
                ScreenOps.drawLabel(4, 656);
            }
        }
        else {
            GameState.setCurrentTable(26);
            SceneOps.resetData();
            GameState.showScreen(656);
            GameState.updateAllObjects();
            GameState.drawText(691);
            final byte[] text = GameState.buildTemplate(429);
            SceneOps.setNumber(0, GameState.cashTotal);
            GameState.drawText(9, text);
        }
        final int savedFont = GameState.actors[0].palette;
        GameState.actors[0].setPalette(0);
        ScreenOps.setSoftKeys(-1, 20);
        GameState.actors[0].setPalette(savedFont);
        GameState.setCurrentTable(56);
    }

    static void runTutorialScreen() {
        GameState.setObjectFrameAt(6, 5, (GameState.colCount == 0 && GameState.bonusFlag) ? 6 : 7);
        GameState.setObjectFrameAt(6, 6, (GameState.colCount == 1 && GameState.bonusFlag) ? 6 : 7);
        if (GameState.inputEvent == 0) {
            GameState.setCurrentTable(55);
            GameState.updateObjectsAt(GameState.scrollDelta, 0, true);
            GameState.setCurrentTable(6);
            ScreenOps.setMenuRows(GameState.altKeys, 3);
            final boolean versusMode = GameState.menuChoice == 2;
            GameState.setObjectEnabled(7, versusMode);
            GameState.setObjectEnabled(8, versusMode);
            GameState.setObjectEnabled(9, versusMode);
            GameState.busy2 = false;
            GameState.updateObjects(true);
            GameState.inputEvent = 10;
        }
        else if (GameState.inputEvent == 30) {
            final int key = GameState.handleMenuInput();
            if (key > 0) {
                switch (key) {
                    case 18: {
                        GameState.gotoScreen(500);
                        break;
                    }
                    case 19: {
                        if (GameState.menuChoice == 5) {
                            if (!GameState.unlockPending) {
                                GameState.returnToMenu = true;
                                ScreenOps.changeState(20);
                            }
                            else {
                                SceneOps.continueTutorial();
                            }
                            break;
                        }
                        if (GameState.menuChoice == 4) {
                            GameState.currentLevel = 180;
                            ScreenOps.changeState(118);
                            break;
                        }
                        ScreenOps.changeState(20);
                        break;
                    }
                }
            }
        }
    }

    private static void drawItemInfoBox() {
        SceneOps.resetData();
        GameState.showScreen((GameState.menuChoice == 5) ? 707 : 470);
        GameState.updateAllObjects();
        ScreenOps.refresh();
        if ((GameState.flagBits & 0x20) != 0x0) {
            GameState.drawTextBox(2, null, 0, 734, 0, 0, 0);
        }
        else {
            GameState.drawTextBox(2, null, 0, 469, 0, 0, 0);
        }
        ScreenOps.setSoftKeys(-1, -1);
    }

    static void runItemInfo() {
        if (GameState.inputEvent == 0) {
            GameState.setCurrentTable(43);
            GameState.cellStates[9][3] = GameState.objectTables[35][35 + GameState.objectType - GameState.animationFrame][3];
            GameState.cellStates[9][4] = GameState.objectTables[35][35 + GameState.objectType - GameState.animationFrame][4];
            GameState.updateObjects(true);
            GameState.inputEvent = 10;
        }
        if ((GameState.gameState & 0xc020) != 0x0) {
            ScreenOps.changeState(270);
            SceneOps.playSound(5);
        }
    }

    static void drawItemInfo() {
        SceneOps.resetData();
        GameState.updateAllObjects();
        ScreenOps.drawLabel(7, 498);
        GameState.drawFrame(4, GameState.levelStats[GameState.objectCount][GameState.objectType][4], 1);
        ScreenOps.setSoftKeys(-1, 16);
    }

    static void runQuestScreen() {
        if (GameState.inputEvent == 0) {
            GameState.setObjectEnabledAt(55, 9, false);
            GameState.setObjectEnabledAt(55, 10, false);
            GameState.setCurrentTable(53);
            GameState.channelPaused[ScreenOps.currentIndex() - 1] = true;
            GameState.deathTimer = ScreenOps.mapCharacter(GameState.currentPiece + 1);
            GameState.cellStates[7][3] = (short)(13 + GameState.deathTimer);
            GameState.updateObjects(true);
            GameState.cellStates[7][3] = (short)(13 + GameState.deathTimer);
            SceneOps.saveRecords();
            SceneOps.saveData();
            GameState.respawnY = ScreenOps.lookupCount(8, 472 + GameState.deathTimer);
            GameState.pageIndex = 0;
            GameState.inputEvent = 10;
        }
        // Row 14 shows the next-page marker while pageIndex < respawnY - 1.
        final boolean hasMorePages = GameState.pageIndex < GameState.respawnY - 1;
        GameState.cellStates[14][6] = (short)(hasMorePages ? 1 : 0);
        if (GameState.inputEvent != 30) {
            return;
        }
        // 0xc020 shares 0x4020 with this test, so the confirm branch is reached only through the
        // remaining bit 0x8000. On the last page a 0x4020 press does nothing.
        if ((GameState.gameState & 0x4020) != 0x0 || (GameState.gameState & 0x900) != 0x0) {
            if (hasMorePages) {
                ++GameState.pageIndex;
                ScreenOps.playTick();
            }
        }
        else if ((GameState.gameState & 0xc020) != 0x0) {
            GameState.setObjectEnabledAt(55, 9, true);
            GameState.setObjectEnabledAt(55, 10, true);
            confirmPurchase();
            SceneOps.playSound(5);
        }
    }

    private static void drawQuestScreen() {
        SceneOps.resetData();
        GameState.updateAllObjects();
        ScreenOps.drawLabelPage(8, 472 + GameState.deathTimer, GameState.pageIndex);
        ScreenOps.drawLabel(9, 348 + GameState.currentChar);
        GameState.drawFrame(13, 482, 1);
        ScreenOps.setSoftKeys(-1, 15);
    }

    static void runHintScreen() {
        if (GameState.inputEvent == 0) {
            // needReset is set once the prompt has been set up in phase 30. Entering again with needReset set
            // restores the saved screen first.
            if (GameState.needReset) {
                restoreSavedScreen();
                GameState.needReset = false;
            }
            GameState.setCurrentTable(12);
            GameState.busy2 = true;
            GameState.inputEvent = 10;
        }
        else if (GameState.inputEvent == 30) {
            setSpriteState(GameState.savedX, GameState.savedY, GameState.savedH, GameState.savedW, 12);
            GameState.needReset = true;
        }
    }

    static void showHint(final int messageId, final int style, final int returnScreen, final int action) {
        GameState.pushDialog(messageId, style, returnScreen, action, false);
    }

    /**
     * Puts back screenId, inputEvent and cellStates from savedEW, savedEX and savedSpriteData. inputEvent is restored too, so the screen resumes its
     * phase instead of running its setup again.
     */
    private static void restoreSavedScreen() {
        GameState.busy2 = false;
        GameState.cooldown2 = 2;
        GameState.screenId = GameState.savedEW;
        GameState.inputEvent = GameState.savedEX;
        GameState.cellStates = GameState.savedSpriteData;
        GameState.gotoScreen(500);
        ++GameState.clickCount;
    }

    private static void drawHintScreen() {
        SceneOps.resetData();
    }

    static void runConfirmScreen() {
        if (GameState.inputEvent == 0) {
            GameState.setCurrentTable(55);
            GameState.updateObjects(true);
            GameState.setCurrentTable(57);
            GameState.updateObjects(true);
            GameState.inputEvent = 10;
        }
        else if (GameState.inputEvent == 30) {
            if ((GameState.gameState & 0xc020) != 0x0) {
                SceneOps.playSound(5);
                // hasUnlock is set by runGameplayRouter for menuChoice 5. Confirm uses it once and clears it
                // before GameState.gotoScreen(650).
                if (GameState.hasUnlock) {
                    GameState.hasUnlock = false;
                    SceneOps.saveRecords();
                    GameState.gotoScreen(650);
                }
                else {
                    SceneOps.continueTutorial();
                }
            }
        }
        else if (GameState.inputEvent == 20) {
            GameState.setCurrentTable(55);
            GameState.updateObjects(true);
        }
    }

    private static void drawEmptyScreen() {
        SceneOps.resetData();
        GameState.updateAllObjects();
        if (GameState.needReset) {}
        ScreenOps.drawLabel(7, 66);
        ScreenOps.setSoftKeys(-1, 16);
    }

    static void runDifficultyPick() {
        GameState.setObjectFrameAt(16, 12, (GameState.colCount == 0 && GameState.bonusFlag) ? 6 : 7);
        GameState.setObjectFrameAt(16, 13, (GameState.colCount == 1 && GameState.bonusFlag) ? 6 : 7);
        if (GameState.inputEvent == 0) {
            GameState.setCurrentTable(16);
            GameState.setMenu(GameState.aiKeys, 14, 2);
            GameState.colCount = 0;
            GameState.tossPhase = 0;
            refreshDifficultyButtons();
            GameState.updateObjects(true);
            GameState.inputEvent = 10;
            GameState.resetView = true;
        }
        else if (GameState.inputEvent == 30) {
            // Phase 0 waits for key 29 (knockbackY 0) or 28 (knockbackY 1), then shows an entry of flipPattern at index
            // Rng.randomRange(0, flipPattern.length) and stores nowTicks in knockbackTimer. Phase 1 waits 30 ticks of nowTicks, then
            // goes back to 0 (the match's pause square needs tossPhase != 1) and starts the frame.
            switch (GameState.tossPhase) {
                case 0: {
                    final int key;
                    if ((key = GameState.handleMenuInput()) != 29 && key != 28) {
                        break;
                    }
                    if (key == 29) {
                        GameState.knockbackY = 0;
                    }
                    else if (key == 28) {
                        GameState.knockbackY = 1;
                    }
                    GameState.tossPhase = 1;
                    GameState.knockbackTimer = GameState.nowTicks;
                    GameState.setCurrentTable(16);
                    final int pick = Rng.randomRange(0, GameState.flipPattern.length);
                    GameState.setObjectState(11, (short)GameState.flipPattern[pick]);
                    GameState.selectTable(16);
                    refreshDifficultyButtons();
                    ScreenOps.playTick();
                    break;
                }
                case 1: {
                    if (GameState.nowTicks - GameState.knockbackTimer >= 30) {
                        GameState.tossPending = false;
                        GameState.tossPhase = 0;
                        // activeSide becomes 0 when ScreenOps.getObjectState(16, 11) equals knockbackY and 1 otherwise.
                        // routeAfterPurchase then reads aiState[activeSide].
                        GameState.activeSide = ((ScreenOps.getObjectState(16, 11) == GameState.knockbackY) ? 0 : 1);
                        GameState.setCurrentTable(56);
                        GameState.queueTextAt(2, 652, -1);
                        GameState.resetView = false;
                        GameState.resetView = true;
                        routeAfterPurchase();
                    }
                    break;
                }
            }
        }
    }

    private static void refreshDifficultyButtons() {
        GameState.setObjectEnabledAt(16, 10, GameState.tossPhase == 0);
        GameState.setObjectEnabledAt(16, 9, GameState.tossPhase == 0);
        GameState.setObjectEnabledAt(16, 11, GameState.tossPhase == 1);
    }

    private static void drawDifficultyPick() {
        GameState.setCurrentTable(16);
        GameState.updateAllObjects();
        if (GameState.tossPhase == 0) {
            ScreenOps.drawLabel(8, 651);
        }
        else {
            ScreenOps.drawLabel(8, 653);
        }
        ScreenOps.refresh();
        if (GameState.nowTicks - GameState.knockbackTimer <= 30) {}
        ScreenOps.setSoftKeys(-1, -1);
    }

    static void runSettingsScreen() {
        GameState.setObjectFrameAt(17, 10, (GameState.colCount == 0 && GameState.bonusFlag) ? 6 : 7);
        GameState.setObjectFrameAt(17, 11, (GameState.colCount == 1 && GameState.bonusFlag) ? 6 : 7);
        GameState.setObjectFrameAt(17, 12, (GameState.colCount == 2 && GameState.bonusFlag) ? 6 : 7);
        if (GameState.inputEvent == 0) {
            GameState.setCurrentTable(17);
            if (GameState.pendingWin || GameState.rematchFlag) {
                GameState.setMenu(GameState.jumpKeys, 13, 3);
            }
            else {
                GameState.setMenu(GameState.fireKeys, 13, 3);
            }
            GameState.colCount = 0;
            GameState.foulOptionPhase = 0;
            refreshSettingsRows();
            GameState.updateObjects(true);
            GameState.inputEvent = 10;
            GameState.resetView = true;
        }
        else if (GameState.inputEvent == 30) {
            switch (GameState.foulOptionPhase) {
                case 0: {
                    int key = -1;
                    // While 0x8000 is held handleMenuInput() is not called and key stays -1. bonusFlag with a confirm
                    // bit reads the key straight from fireKeys or jumpKeys at colCount.
                    if ((GameState.gameState & 0x8000) == 0x0) {
                        key = GameState.handleMenuInput();
                    }
                    if (GameState.bonusFlag && (GameState.gameState & 0xc020) != 0x0) {
                        if (GameState.pendingWin || GameState.rematchFlag) {
                            key = GameState.jumpKeys[GameState.colCount];
                        }
                        else {
                            key = GameState.fireKeys[GameState.colCount];
                        }
                    }
                    if (key == 18) {
                        if (GameState.rematchFlag) {
                            GameState.rematchFlag = false;
                        }
                        else {
                            GameState.shotResolved = true;
                            GameState.pendingWin = false;
                        }
                        popScreen();
                        break;
                    }
                    if (key == 19) {
                        if (GameState.rematchFlag) {
                            GameState.rematchFlag = false;
                            GameState.switchPlayer();
                        }
                        else {
                            GameState.shotResolved = false;
                            GameState.pendingWin = false;
                        }
                        popScreen();
                        break;
                    }
                    // Keys 27 and 26 pass opposite arguments to GameState.gotoScreen for the same activeSide. Both
                    // then replace activeSide with nextPlayer before routing.
                    if (key == 27) {
                        GameState.setCurrentTable(56);
                        if (GameState.activeSide == 0) {
                            GameState.updateResult(1, 0);
                        }
                        else {
                            GameState.updateResult(0, 1);
                        }
                        GameState.activeSide = GameState.nextPlayer;
                        GameState.resetView = true;
                        routeAfterPurchase();
                        ScreenOps.playTick();
                        break;
                    }
                    if (key == 26) {
                        GameState.setCurrentTable(56);
                        if (GameState.activeSide != 0) {
                            GameState.updateResult(1, 0);
                        }
                        else {
                            GameState.updateResult(0, 1);
                        }
                        GameState.activeSide = GameState.nextPlayer;
                        GameState.resetView = true;
                        routeAfterPurchase();
                        ScreenOps.playTick();
                        break;
                    }
                    if (key == 654) {
                        GameState.resetView = false;
                        GameState.foulOptionPhase = 1;
                        refreshSettingsRows();
                        ScreenOps.playTick();
                        break;
                    }
                    break;
                }
                case 1: {
                    // Back returns to the question; the press is spent here, so the update's tail
                    // (0x10000 with resetView set) does not open the game menu with it too.
                    if ((GameState.gameState & 0x10000) != 0x0) {
                        SceneOps.playSound(5);
                        GameState.gameState = 0;
                        GameState.resetView = true;
                        GameState.foulOptionPhase = 0;
                        refreshSettingsRows();
                        ScreenOps.playTick();
                    }
                    break;
                }
            }
        }
    }

    private static void refreshSettingsRows() {
        for (int i = 0; i < GameState.objectTables[17].length; ++i) {
            // Phase 0 shows every row of layout 17, and phase 1 only rows 5 and 6.
            if (GameState.foulOptionPhase == 0) {
                GameState.setObjectEnabledAt(17, i, true);
            }
            else if (i == 5 || i == 6) {
                GameState.setObjectEnabledAt(17, i, true);
            }
            else {
                GameState.setObjectEnabledAt(17, i, false);
            }
        }
    }

    private static void drawSettingsScreen() {
        GameState.setCurrentTable(17);
        GameState.updateAllObjects();
        if (GameState.foulOptionPhase == 0) {
            if (GameState.pendingWin) {
                ScreenOps.drawLabel(9, 674);
            }
            else if (GameState.rematchFlag) {
                ScreenOps.drawLabel(9, 675);
            }
            else {
                ScreenOps.drawLabel(9, 655);
            }
            ScreenOps.refresh();
        }
        final int savedFont = GameState.actors[0].palette;
        GameState.actors[0].setPalette(0);
        if (GameState.foulOptionPhase == 1) {
            ScreenOps.setSoftKeys(14, -1);
        }
        else {
            ScreenOps.setSoftKeys(-1, -1);
        }
        GameState.actors[0].setPalette(savedFont);
    }

    /**
     * Stage-load sequence of 30 steps. It frees what the stage does not need, then builds sheets
     * 100..107 and 109..111 plus the playerSprite, enemySprite, bossSprite, titleSprite, menuSprite, loadingSprite, itemSprite and hintSheet sheets, one group per call.
     */
    static void runStageLoader() {
        if (GameState.inputEvent == 0) {
            GameState.displayMode = -1;
            GameState.inputEvent = 10;
            SceneOps.resetMatchState();
            GameState.phaseIndex = 0;
            GameState.phaseLength = 30;
        }
        switch (GameState.phaseIndex) {
            case 0: {
                ScreenOps.stopSound();
                releaseUnusedSprites();
                break;
            }
            case 1: {
                ScreenOps.loadPack("/s");
                // infoId depends on menuChoice 2 or the stage currentChar: 1-2 give 11, 3-4 give 10, 5 gives 13, 6
                // gives 14, and anything else gives 12.
                if (GameState.menuChoice == 2) {
                    GameState.infoId = 14;
                }
                else if (GameState.currentChar == 1 || GameState.currentChar == 2) {
                    GameState.infoId = 11;
                }
                else if (GameState.currentChar == 4 || GameState.currentChar == 3) {
                    GameState.infoId = 10;
                }
                else if (GameState.currentChar == 5) {
                    GameState.infoId = 13;
                }
                else if (GameState.currentChar == 6) {
                    GameState.infoId = 14;
                }
                else {
                    GameState.infoId = 12;
                }
                SceneOps.loadSounds();
                SceneOps.releasePack();
                break;
            }
            case 2: {
                ScreenOps.loadPack("/ig1");
                GameState.sprites[100] = new SpriteSheet();
                final SpriteSheet spriteSheet = GameState.sprites[100];
                spriteSheet.load(GameState.resourceData, ScreenOps.packOffset(0));
                spriteSheet.buildModule(0, 0, -1, -1);
                spriteSheet.clearData();
                break;
            }
            case 3: {
                GameState.sprites[101] = new SpriteSheet();
                final SpriteSheet spriteSheet2 = GameState.sprites[101];
                spriteSheet2.load(GameState.resourceData, ScreenOps.packOffset(1));
                spriteSheet2.buildModule(0, 0, -1, -1);
                spriteSheet2.clearData();
                break;
            }
            case 4: {
                GameState.sprites[102] = new SpriteSheet();
                final SpriteSheet spriteSheet3 = GameState.sprites[102];
                spriteSheet3.load(GameState.resourceData, ScreenOps.packOffset(2));
                // setPalette(layerCount % 3) is called before buildModule(spriteSheet3.palette, ...), so the sheet's palette after setPalette(...)
                // is what the following buildModule(...) call uses.
                spriteSheet3.setPalette(GameState.layerCount % 3);
                spriteSheet3.buildModule(spriteSheet3.palette, 0, -1, -1);
                spriteSheet3.clearData();
                // Slots 104 and 105 are given the same objects as 8 and 9, not new sheets.
                GameState.sprites[104] = GameState.sprites[8];
                GameState.sprites[105] = GameState.sprites[9];
                break;
            }
            case 5: {
                GameState.sprites[106] = new SpriteSheet();
                final SpriteSheet spriteSheet4 = GameState.sprites[106];
                spriteSheet4.load(GameState.resourceData, ScreenOps.packOffset(5 + GameState.layerCount % 5));
                spriteSheet4.buildModule(0, 0, -1, -1);
                spriteSheet4.clearData();
                SceneOps.releasePack();
                break;
            }
            case 6: {
                if (GameState.menuChoice == 4) {
                    ScreenOps.loadPack("/chr3");
                    // For menuChoice 4, the sheet at 13 + currentPiece is cleared and sheet 23 is loaded from /chr3.
                    // currentPiece is then set to 10, so 13 + currentPiece points at that new sheet 23.
                    if (GameState.sprites[13 + GameState.currentPiece] != null) {
                        GameState.sprites[13 + GameState.currentPiece].release();
                        GameState.sprites[13 + GameState.currentPiece] = null;
                    }
                    GameState.sprites[23] = new SpriteSheet();
                    final SpriteSheet spriteSheet5 = GameState.sprites[23];
                    spriteSheet5.load(GameState.resourceData, ScreenOps.packOffset(2));
                    SceneOps.releasePack();
                    GameState.currentPiece = 10;
                }
                break;
            }
            case 8: {
                ScreenOps.loadPack("/ig2");
                GameState.sprites[107] = new SpriteSheet();
                final SpriteSheet spriteSheet6 = GameState.sprites[107];
                spriteSheet6.load(GameState.resourceData, ScreenOps.packOffset(0));
                spriteSheet6.buildModule(0, 0, -1, -1);
                spriteSheet6.clearData();
                break;
            }
            case 9: {
                // cursorSprite is cleared here so steps 13..15 pass null to buildModule(...) unless something sets it
                // in between. Steps 15 and 16 call release() on cursorSprite and clear it when they are done with
                // it.
                GameState.cursorSprite = null;
                break;
            }
            case 13: {
                GameState.playerSprite = new SpriteSheet();
                GameState.playerSprite.load(GameState.resourceData, ScreenOps.packOffset(5));
                for (int i = 0; i < GameState.playerSprite.moduleCount; ++i) {
                    GameState.playerSprite.buildModule(i, 0, -1, -1, GameState.cursorSprite);
                }
                GameState.playerSprite.clearData();
                break;
            }
            case 14: {
                GameState.enemySprite = new SpriteSheet();
                GameState.enemySprite.load(GameState.resourceData, ScreenOps.packOffset(3));
                for (int i = 0; i < GameState.enemySprite.moduleCount; ++i) {
                    GameState.enemySprite.buildModule(i, 0, -1, -1, GameState.cursorSprite);
                }
                GameState.enemySprite.clearData();
                // enemySprite and bossSprite are also placed at slots 120 and 121 so code indexing sprites reaches
                // them.
                GameState.sprites[120] = GameState.enemySprite;
                break;
            }
            case 15: {
                GameState.bossSprite = new SpriteSheet();
                GameState.bossSprite.load(GameState.resourceData, ScreenOps.packOffset(4));
                for (int i = 0; i < GameState.bossSprite.moduleCount; ++i) {
                    GameState.bossSprite.buildModule(i, 0, -1, -1, GameState.cursorSprite);
                }
                GameState.bossSprite.clearData();
                GameState.sprites[121] = GameState.bossSprite;
                if (GameState.cursorSprite != null) {
                    GameState.cursorSprite.release();
                    GameState.cursorSprite = null;
                }
                break;
            }
            case 16: {
                GameState.cursorSprite = new SpriteSheet();
                GameState.cursorSprite.load(GameState.resourceData, ScreenOps.packOffset(6));
                GameState.titleSprite = new SpriteSheet();
                GameState.titleSprite.load(GameState.resourceData, ScreenOps.packOffset(7));
                GameState.titleSprite.buildModule(0, 0, -1, -1, GameState.cursorSprite);
                GameState.titleSprite.clearData();
                if (GameState.cursorSprite != null) {
                    GameState.cursorSprite.release();
                    GameState.cursorSprite = null;
                }
                GameState.menuSprite = new SpriteSheet();
                GameState.menuSprite.load(GameState.resourceData, ScreenOps.packOffset(8));
                GameState.menuSprite.buildModule(0, 0, -1, -1);
                GameState.menuSprite.clearData();
                break;
            }
            case 17: {
                if (GameState.cursorSprite != null) {
                    GameState.cursorSprite.release();
                    GameState.cursorSprite = null;
                }
                GameState.loadingSprite = new SpriteSheet();
                GameState.loadingSprite.load(GameState.resourceData, ScreenOps.packOffset(11));
                GameState.loadingSprite.buildModule(0, 0, -1, -1);
                GameState.loadingSprite.clearData();
                break;
            }
            case 18: {
                GameState.itemSprite = new SpriteSheet();
                GameState.itemSprite.load(GameState.resourceData, ScreenOps.packOffset(12));
                GameState.itemSprite.buildModule(0, 0, -1, -1);
                GameState.itemSprite.clearData();
                GameState.activeTimer = new SpriteView(GameState.itemSprite, GameState.screenWidth2 >> 1, 0);
                GameState.hintSheet = new SpriteSheet();
                GameState.hintSheet.load(GameState.resourceData, ScreenOps.packOffset(13));
                GameState.hintSheet.buildModule(0, 0, -1, -1);
                GameState.hintSheet.clearData();
                GameState.effectActor = new SpriteView(GameState.hintSheet, 0, 0);
                GameState.effectActor.animation = 0;
                SceneOps.releasePack();
                break;
            }
            case 20: {
                GameState.loadTables();
                break;
            }
            case 22: {
                ScreenOps.loadPack("/misc");
                SceneOps.loadMiscData();
                SceneOps.releasePack();
                break;
            }
            case 24: {
                ScreenOps.loadPack("/extend");
                for (int i = 109; i < 112; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet8 = GameState.sprites[i];
                    spriteSheet8.load(GameState.resourceData, ScreenOps.packOffset(i - 109));
                    if (i != 110) {
                        spriteSheet8.buildModule(0, 0, -1, -1);
                        spriteSheet8.clearData();
                    }
                }
                SceneOps.releasePack();
                break;
            }
        }
        ++GameState.phaseIndex;
        // Modes 0 and 1 hand blinkTimer and blinkRate to setChoiceData, other modes selectedSlotValue and currentPiece. This repeats on
        // every call once phaseIndex has reached phaseLength.
        if (GameState.phaseIndex >= GameState.phaseLength) {
            if (GameState.menuChoice == 0 || GameState.menuChoice == 1) {
                setChoiceData(GameState.menuChoice, GameState.blinkTimer, GameState.blinkRate);
            }
            else {
                setChoiceData(GameState.menuChoice, GameState.selectedSlotValue, GameState.currentPiece);
            }
        }
    }

    static void drawStageLoading() {
        SceneOps.paintLoading();
    }

    /**
     * Calls release() on and clears every sprites slot except 1, 2, 3, 7 and 109, then the named sheets,
     * then drops the other references so they are no longer held. Last, with no backdrop sheet
     * left, drawBackdrop clears the back buffer, so the screens after a match do not show its table.
     */
    static void releaseAllAssets() {
        SceneOps.resetMatchState();
        for (int i = 0; i < GameState.sprites.length; ++i) {
            if (i != 1 && i != 2 && i != 3) {
                if (i != 7 && i != 109) {
                    if (GameState.sprites[i] != null) {
                        GameState.sprites[i].release();
                        GameState.sprites[i] = null;
                    }
                }
            }
        }
        if (GameState.playerSprite != null) {
            GameState.playerSprite.release();
            GameState.playerSprite = null;
        }
        if (GameState.enemySprite != null) {
            GameState.enemySprite.release();
            GameState.enemySprite = null;
        }
        if (GameState.bossSprite != null) {
            GameState.bossSprite.release();
            GameState.bossSprite = null;
        }
        if (GameState.titleSprite != null) {
            GameState.titleSprite.release();
            GameState.titleSprite = null;
        }
        if (GameState.menuSprite != null) {
            GameState.menuSprite.release();
            GameState.menuSprite = null;
        }
        if (GameState.effectSprite != null) {
            GameState.effectSprite.release();
            GameState.effectSprite = null;
        }
        if (GameState.loadingSprite != null) {
            GameState.loadingSprite.release();
            GameState.loadingSprite = null;
        }
        if (GameState.itemSprite != null) {
            GameState.itemSprite.release();
            GameState.itemSprite = null;
        }
        if (GameState.hintSheet != null) {
            GameState.hintSheet.release();
            GameState.hintSheet = null;
        }
        GameState.activeTimer = null;
        GameState.effectActor = null;
        GameState.effects = null;
        GameState.explosions = null;
        GameState.focusActor = null;
        GameState.nodeB = null;
        GameState.cursorActor = null;
        GameState.activePiece = null;
        GameState.hitBall = null;
        GameState.cells = null;
        GameState.cameraNode = null;
        GameState.firstItem = null;
        GameState.eventTargets = null;
        GameState.msgData[0] = null;
        GameState.readBuffer = null;
        GameState.writeBuffer = null;
        GameState.freeResources();
        SceneOps.releaseLevelData();
        GameState.listTail = null;
        EffectNode.segments = null;
        EffectNode.extraSegments = null;
        EffectNode.bonusSegments = null;
        EffectNode.markers = null;
        EffectNode.headNode = null;
        EffectNode.tailNode = null;
        EffectNode.activeNode = null;
        EffectNode.spareNode = null;
        EffectNode.overlayNode = null;
        EffectNode.smallPool = null;
        EffectNode.largePool = null;
        drawBackdrop();
    }

    /**
     * particleTimers holds at most 9 values. A push when full is dropped without calling GameState.switchScreen.
     */
    static void pushScreen(final int screen) {
        if (GameState.stackDepth >= 9) {
            return;
        }
        GameState.particleTimers[GameState.stackDepth] = GameState.screenId;
        ++GameState.stackDepth;
        GameState.switchScreen(screen, true, false);
    }

    /**
     * A pop with nothing pushed does nothing, so an unmatched pop leaves screenId alone.
     */
    static void popScreen() {
        if (GameState.stackDepth <= 0) {
            return;
        }
        --GameState.stackDepth;
        GameState.switchScreen(GameState.particleTimers[GameState.stackDepth], false, true);
    }

    static void routeAfterPurchase() {
        // tossPending takes priority. Otherwise redrawHud or hasBonus3 choose between 590 and 600, and the rest choose
        // between 520 and 610, in each case on whether aiState[activeSide] is -1.
        if (GameState.tossPending) {
            GameState.gotoScreen(710);
        }
        else if (GameState.redrawHud || GameState.hasBonus3) {
            if (GameState.aiState[GameState.activeSide] == -1) {
                GameState.gotoScreen(590);
            }
            else {
                GameState.gotoScreen(600);
            }
        }
        else if (GameState.aiState[GameState.activeSide] == -1) {
            GameState.gotoScreen(520);
        }
        else {
            GameState.gotoScreen(610);
        }
    }

    static void updateScrollPositions() {
        if (!GameState.inputLocked) {
            GameState.expectedSequence = Rng.approach(GameState.expectedSequence, DataTables.startX[GameState.activeSide], 25);
            final int previousScroll = GameState.scrollDelta;
            GameState.scrollDelta = Rng.approach(GameState.scrollDelta, DataTables.startY[GameState.activeSide], 25);
            // cooldown2 is set to 1 only when scrollDelta actually changed.
            if (previousScroll != GameState.scrollDelta) {
                GameState.cooldown2 = 1;
            }
        }
    }

    /**
     * screenId picks the draw path. Values without a case draw gameplay only, and 500 draws nothing.
     * GameState.drawOverlay(screenGraphics) runs after every case.
     */
    static void dispatchScreen() {
        switch (GameState.screenId) {
            case 60: {
                drawPromptScreen();
                break;
            }
            case 70: {
                drawOptionsMenu();
                break;
            }
            case 120: {
                drawHudFrame();
                break;
            }
            case 130: {
                drawSaveScreen();
                break;
            }
            case 240: {
                drawSkillMenu();
                break;
            }
            case 280: {
                drawRewardBreakdown();
                break;
            }
            case 300: {
                drawDialogScreen();
                break;
            }
            case 310: {
                drawAchievement();
                break;
            }
            case 320: {
                drawItemInfoBox();
                break;
            }
            case 350: {
                drawQuestScreen();
                break;
            }
            case 380: {
                drawHintScreen();
                break;
            }
            case 400: {
                drawEmptyScreen();
                break;
            }
            case 500: {
                break;
            }
            case 579: {
                drawGameplay(GameState.screenGraphics);
                GameState.drawMatchIntro();
                break;
            }
            case 700: {
                drawGameplay(GameState.screenGraphics);
                drawUpgradeScreen();
                break;
            }
            case 710: {
                drawGameplay(GameState.screenGraphics);
                drawDifficultyPick();
                break;
            }
            case 720: {
                drawGameplay(GameState.screenGraphics);
                drawSettingsScreen();
                break;
            }
            default: {
                drawGameplay(GameState.screenGraphics);
                break;
            }
        }
        GameState.drawOverlay(GameState.screenGraphics);
    }

    private static void drawGameplay(final Graphics graphics) {
        if (GameState.chaseMode) {
            if (GameState.fullscreen && !GameState.busy) {
                GameState.activePiece.syncView();
                GameState.activePiece.view.update();
            }
            else {
                GameState.drawBalls(GameState.backGraphics);
                GameState.fullscreen = true;
            }
        }
        GameState.setCurrentTable(56);
        GameState.drawHud(graphics);
        if (GameState.gameMode == 5 && !GameState.meterActive && !ScreenOps.isHudSuppressed()) {
            GameState.drawPlayerScores(GameState.activeSide == 0);
        }
        GameState.drawBackground(graphics);
        if (GameState.screenId != 506) {
            GameState.updateObjectsAt(GameState.scrollDelta, 0, false);
        }
        if (GameState.ballInHand) {
            GameState.drawPlayfield(graphics);
        }
        if (GameState.effectActor.animation != 0 && GameState.ballInHand) {
            GameState.effectActor.update();
            GameState.drawBackground(graphics);
            GameState.effectActor.draw(graphics);
        }
        if (!GameState.chaseMode) {
            GameState.drawBalls(graphics);
        }
        if (GameState.busy) {
            // Walks the chain from activePiece while the node number is 15 or less, labelling each node whose removed flag is
            // clear and whose number is nonzero.
            for (EffectNode effectNode = GameState.activePiece; effectNode != null && effectNode.number <= 15; effectNode = effectNode.next) {
                if (!effectNode.removed) {
                    if (effectNode.number != 0) {
                        final int x = effectNode.view.x;
                        final int y = effectNode.view.y;
                        final StringBuffer sb = new StringBuffer();
                        sb.append("").append(effectNode.number);
                        final byte[] bytes = sb.toString().getBytes();
                        GameState.drawTextAligned(graphics, GameState.actors, null, bytes, 0, bytes.length, GameState.fontIndex, x, y, 3);
                    }
                }
            }
        }
        if (GameState.ballInHand) {
            if (!GameState.inputLocked) {
                GameState.cameraNode.syncView();
                GameState.cameraNode.view.setPosition(GameState.cameraNode.screenX, GameState.cameraNode.screenY);
                GameState.cameraNode.view.update();
            }
            GameState.cameraNode.view.draw(graphics);
        }
        if (GameState.dialogShown) {
            GameState.cursorActor.syncView();
            // The angle from Rng.a on cameraVector is shifted down by 1024 before it is passed on.
            final int angle = Rng.angle(GameState.cameraVector[0], GameState.cameraVector[1]) - 1024;
            GameState.drawHand(angle, GameState.cursorActor.screenX - 1, GameState.cursorActor.screenY, graphics);
        }
        if (GameState.scrollLocked) {
            GameState.drawPowerBar(graphics);
        }
        if (GameState.cursorLocked && (GameState.guideEnabled || GameState.menuChoice == 5)) {
            EffectNode.resetAll();
            if (GameState.lessonActive) {
                // currentTab becomes 2 when levelId is listed in lockedIds. levelId 28 or 29 then sets it to 1, since that
                // check runs second.
                for (int i = 0; i < GameState.lockedIds.length; ++i) {
                    if (GameState.lockedIds[i] == GameState.levelId) {
                        GameState.currentTab = 2;
                        break;
                    }
                }
                if (29 == GameState.levelId || 28 == GameState.levelId) {
                    GameState.currentTab = 1;
                }
            }
            GameState.launchBall(GameState.activePiece.ghost, true, GameState.currentTab);
            GameState.drawTrajectory(graphics);
        }
        if (GameState.rendering) {
            GameState.drawBackground(graphics);
            GameState.activeTimer.update();
            GameState.activeTimer.draw(graphics);
        }
        if (GameState.bannerShown && !ScreenOps.isHudSuppressed()) {
            GameState.drawShotControls(graphics);
        }
        GameState.drawBackground(graphics);
        if (GameState.inputOpen) {
            if (GameState.exitPending) {
                GameState.resetView = true;
                GameState.drawInventory();
            }
            else if (GameState.screenId == 520 && (GameState.menuChoice == 3 || GameState.menuChoice == 0 || GameState.menuChoice == 2) && GameState.cooldown <= 0) {
                GameState.drawConfirmBox();
            }
        }
        if (GameState.meterActive && !ScreenOps.isHudSuppressed()) {
            GameState.drawBackground(graphics);
            GameState.drawObjectAt(71, GameState.scrollDelta, 0, false);
            GameState.drawTextClipAt(72, -1, null, 0, GameState.meterTarget, GameState.scrollDelta, 0, -1, GameState.animFrame);
            if (GameState.animActive) {
                GameState.drawObjectAt(73, GameState.scrollDelta, 0, false);
            }
        }
        if (GameState.bossAlive) {
            GameState.drawBackground(graphics);
            GameState.drawObjectAt(69, GameState.scrollDelta, 0, false);
            GameState.drawTextClipAt(70, -1, null, 0, GameState.meterTarget, GameState.scrollDelta, 0, -1, GameState.animFrame);
            if (GameState.animActive) {
                GameState.drawObjectAt(73, GameState.scrollDelta, 20, false);
            }
        }
        drawMessageBox(graphics);
        // On screen 506 this draw happens after the message box instead of at the earlier point.
        if (GameState.screenId == 506) {
            GameState.updateObjectsAt(GameState.scrollDelta, 0, false);
        }
        GameState.drawBackground(graphics);
        GameState.drawPlayerPanel(graphics);
        if (!ScreenOps.isPanelSuppressed() && GameState.resetView && !GameState.overlayShown) {
            GameState.drawObjectAt(4, 0, 0, false);
        }
        if (GameState.menuChoice == 4 && GameState.animScripts[GameState.levelId][3] > 1 && !GameState.bannerShown) {
            GameState.setObjectX(11, (short)(GameState.expectedSequence + 3 + 25));
            SceneOps.setNumber(0, GameState.remaining);
            ScreenOps.drawLabel(11, 722);
        }
        if (GameState.screenId == 620) {
            GameState.setObjectHeight(11, (short)(GameState.offsetTop + 175));
            GameState.setObjectX(11, (short)(GameState.expectedSequence + 3 + ((GameState.activeSide == 0) ? 50 : 70)));
            if (GameState.currentTab == 2) {
                ScreenOps.drawLabel(11, 63);
            }
            else if (GameState.currentTab == 1) {
                ScreenOps.drawLabel(11, 64);
            }
            else if (GameState.currentTab == 0) {
                ScreenOps.drawLabel(11, 62);
            }
        }
        GameState.actors[0].setPalette(0);
        // The soft keys are drawn only when lessonActive is clear, no message is queued, elapsed is not positive
        // and screenId is not 520.
        if (!GameState.lessonActive && GameState.cooldown <= 0 && GameState.elapsed <= 0L && GameState.screenId != 520) {
            ScreenOps.setSoftKeys(GameState.delay, -1);
        }
    }

    static void clearMessages() {
        GameState.cooldown = 0;
    }

    static void showMessage(final int type, final byte[] text, final int value) {
        GameState.queueMessage(type, text, value, -1);
    }

    static void dismissMessage(final int index) {
        if (GameState.cooldown <= 0) {
            return;
        }
        // msgDelay, msgData, msgIds, msgStamp and msgArg are parallel arrays and must shift together. The last msgData slot is
        // nulled so it no longer holds the text.
        for (int i = index + 1; i < GameState.cooldown; ++i) {
            GameState.msgDelay[i - 1] = GameState.msgDelay[i];
            GameState.msgData[i - 1] = GameState.msgData[i];
            GameState.msgIds[i - 1] = GameState.msgIds[i];
            GameState.msgStamp[i - 1] = GameState.msgStamp[i];
            GameState.msgArg[i - 1] = GameState.msgArg[i];
        }
        GameState.msgData[GameState.cooldown - 1] = null;
        --GameState.cooldown;
    }

    private static void drawMessageBox(final Graphics graphics) {
        if (GameState.cooldown > 0) {
            int firstPart = 27;
            int lastPart = 31;
            int textBox = 32;
            SceneOps.setNumber(0, GameState.msgArg[0]);
            final byte[] text = GameState.msgData[0];
            // Types 0 and 1 use frame parts 22..25 with box 26. Other types use 27..31 with box
            // 32. Only the first message is drawn.
            switch (GameState.msgStamp[0]) {
                case 0:
                case 1: {
                    firstPart = 22;
                    lastPart = 25;
                    textBox = 26;
                    break;
                }
            }
            for (int i = firstPart; i <= lastPart; ++i) {
                GameState.drawObjectAt(i, 0, 0, false);
            }
            final int boxX = ScreenOps.itemX(textBox);
            final int boxY = ScreenOps.itemY(textBox);
            final int boxWidth = ScreenOps.itemWidth(textBox);
            final int boxHeight = ScreenOps.itemHeight(textBox);
            GameState.fontIndex = 0;
            GameState.drawTextLine(graphics, GameState.actors, 0, null, text, 0, text.length, boxX, boxY, boxWidth, boxHeight, 0, 1);
            GameState.drawBlinkText(31, 0, 133);
            return;
        }
        if (GameState.elapsed > 0L) {
            drawTextPanel(graphics);
        }
    }

    static void showTwoLineMessage(final int lines, final byte[] eC, final byte[] eD) {
        switch (lines) {
            case 1: {
                GameState.timeBonus = 1;
                GameState.saveVersion = 0;
                GameState.saveSize = 2;
                GameState.recordId = 1;
                GameState.readBuffer = eC;
                GameState.recordIndex = GameState.measureText(GameState.actors[0], GameState.readBuffer);
                GameState.timeLimit = GameState.loadingSprite.getFrameWidth(GameState.recordId);
                final int partHeight = GameState.loadingSprite.getFrameHeight(GameState.recordId);
                GameState.timeLeft = GameState.loadingSprite.getFrameWidth(GameState.saveVersion);
                // recordCount is the number of whole middle tiles in the text width, and loadTotal adds a cap on
                // each side. For example, text 100, tile 16 and cap 8 give recordCount 6 and loadTotal 112, and
                // with screenWidth2 240 that gives loadStep 64.
                GameState.recordCount = GameState.recordIndex / GameState.timeLimit;
                GameState.loadTotal = GameState.recordCount * GameState.timeLimit + (GameState.timeLeft << 1);
                GameState.loadStage = partHeight;
                GameState.loadStep = (GameState.screenWidth2 >> 1) - (GameState.loadTotal >> 1);
                GameState.loadProgress = (GameState.screenHeight >> 1) - (GameState.loadStage >> 1);
                GameState.loadIndex = (GameState.screenWidth2 >> 1) - (GameState.recordIndex >> 1);
                GameState.loadResult = GameState.loadProgress + (GameState.loadStage >> 1) - (ScreenOps.lineHeight(GameState.actors[0]) >> 1) - 12;
                break;
            }
            case 2: {
                GameState.timeBonus = 2;
                GameState.saveVersion = 0;
                GameState.saveSize = 2;
                GameState.recordId = 1;
                GameState.timeLimit = GameState.loadingSprite.getFrameWidth(GameState.recordId);
                final int partHeight = GameState.loadingSprite.getFrameHeight(GameState.recordId);
                GameState.timeLeft = GameState.loadingSprite.getFrameWidth(GameState.saveVersion);
                GameState.readBuffer = eC;
                GameState.recordIndex = GameState.measureText(GameState.actors[0], GameState.readBuffer);
                GameState.writeBuffer = eD;
                final int secondWidth = GameState.measureText(GameState.actors[0], GameState.writeBuffer);
                // The box is sized to the wider line.
                if (secondWidth > GameState.recordIndex) {
                    GameState.recordIndex = secondWidth;
                }
                GameState.recordCount = GameState.recordIndex / GameState.timeLimit;
                GameState.loadTotal = GameState.recordCount * GameState.timeLimit + (GameState.timeLeft << 1);
                GameState.loadStage = partHeight;
                GameState.loadStep = (GameState.screenWidth2 >> 1) - (GameState.loadTotal >> 1);
                GameState.loadProgress = (GameState.screenHeight >> 1) - (GameState.loadStage >> 1);
                // recordIndex is then set back to the first line's width so loadIndex centres that line on its
                // own.
                GameState.recordIndex = GameState.measureText(GameState.actors[0], GameState.readBuffer);
                GameState.loadIndex = (GameState.screenWidth2 >> 1) - (GameState.recordIndex >> 1);
                GameState.loadTimer = (GameState.screenWidth2 >> 1) - (secondWidth >> 1);
                final int textHeight = ScreenOps.lineHeight(GameState.actors[0]) + GameState.actors[0].spacing + ScreenOps.lineHeight(GameState.actors[0]);
                GameState.loadResult = GameState.loadProgress + (GameState.loadStage >> 1) - (textHeight >> 1);
                GameState.saveSlot = GameState.loadResult + ScreenOps.lineHeight(GameState.actors[0]) + GameState.actors[0].spacing;
                break;
            }
        }
        // elapsed is set to 3400 for both layouts. drawTextPanel returns at once when elapsed is negative.
        GameState.elapsed = 3400L;
    }

    private static void drawTextPanel(final Graphics graphics) {
        if (GameState.elapsed < 0L) {
            return;
        }
        if (GameState.loadingSprite != null) {
            GameState.loadingSprite.paintFrame(graphics, GameState.saveVersion, GameState.loadStep, GameState.loadProgress, 0);
            // Draws recordCount + 1 middle tiles, and the right cap lands on the x of the last one. With
            // the example above both sit at 168.
            for (int i = 0; i <= GameState.recordCount; ++i) {
                GameState.loadingSprite.paintFrame(graphics, GameState.recordId, GameState.loadStep + GameState.timeLeft + i * GameState.timeLimit, GameState.loadProgress, 0);
            }
            GameState.loadingSprite.paintFrame(graphics, GameState.saveSize, GameState.loadStep + (GameState.loadTotal - GameState.timeLeft), GameState.loadProgress, 0);
        }
        GameState.actors[0].setPalette(0);
        // fontIndex and lineSpacing are saved, set for font 0 for the first line, and restored before the second
        // line is drawn.
        final byte savedFont = GameState.fontIndex;
        final int savedLineHeight = GameState.lineSpacing;
        GameState.fontIndex = 0;
        GameState.lineSpacing = GameState.actors[GameState.fontIndex].spacing;
        GameState.textStyle = 0;
        if (GameState.timeBonus == 2) {
            GameState.drawTextAligned(graphics, GameState.actors, null, GameState.readBuffer, 0, GameState.readBuffer.length, 0, GameState.loadIndex, GameState.loadResult, 20);
        }
        else {
            GameState.drawTextLine(graphics, GameState.actors, -1, null, GameState.readBuffer, 0, GameState.readBuffer.length, GameState.loadIndex, GameState.loadResult, GameState.recordIndex, GameState.recordIndex, 0, 17);
        }
        GameState.fontIndex = savedFont;
        GameState.lineSpacing = savedLineHeight;
        if (GameState.timeBonus == 2) {
            GameState.drawTextAligned(graphics, GameState.actors, null, GameState.writeBuffer, 0, GameState.writeBuffer.length, 0, GameState.loadTimer, GameState.saveSlot, 20);
        }
    }
}
