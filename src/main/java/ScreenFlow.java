/*
 * Runs the menu, loader and in-match overlay screens of a pool game. Each screen has a run method
 * and a draw method. The run method reads this tick's key bits in GameState.tickKeys, changes
 * GameState fields and picks the next screen. The draw method paints the current state onto
 * screenGraphics over the back buffer. On entry a screen has screenPhase 0, so its run method does
 * one-time setup: it picks an object table with setCurrentTable, sets rows and flags, and moves
 * the phase on (usually to 10), while several in-match screens act only in phase 30. Screens move
 * on through ScreenOps.changeState, GameState.gotoScreen, or pushScreen and popScreen over the
 * nine-entry screenStack. Loader screens spread sprite-sheet loading over phaseIndex steps, one
 * step per call, and dispatchScreen picks the in-match draw path from screenId.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static and the class has no fields. The run and draw methods of a screen share
 * data only through GameState fields and through ScreenOps and SceneOps calls, so changing a
 * field's meaning touches every screen that reads it.
 */
public final class ScreenFlow {
    /**
     * Asks the sound question and stores the answer. On the first call of a visit, setup builds
     * the menu from introMenuEntryIds, puts the cursor on entry 0, refreshes the table and moves
     * screenPhase to 10, so setup is not repeated. Every call then polls the menu and lights the
     * two choice buttons.
     */
    static void runSoundQuestion() {
        if (GameState.screenPhase == 0) {
            GameState.setCurrentTable(1);
            ScreenOps.resetObjects();
            ScreenOps.setMenuRows(GameState.introMenuEntryIds, 4);
            GameState.menuSelection = 0;
            GameState.updateObjects(true);
            GameState.screenPhase = 10;
        }
        // handleMenuInput() gives a positive entry id on the tick an entry is chosen. A zero or
        // negative result leaves this screen as it is, so the question has no back route.
        int key = GameState.handleMenuInput();
        // Objects 2 and 3 of table 1 are the two answer buttons. A button takes frame 6 only while
        // its row is the selection and touchPressHighlight holds, and frame 7 otherwise, so the
        // highlight follows a touch press and not just the cursor.
        GameState.setObjectFrameAt(1, 2, (GameState.menuSelection == 0 && GameState.touchPressHighlight) ? 6 : 7);
        GameState.setObjectFrameAt(1, 3, (GameState.menuSelection == 1 && GameState.touchPressHighlight) ? 6 : 7);
        if (key > 0) {
            // Only id 18 turns music and effects on. Any other positive id leaves musicEnabled and
            // sfxEnabled as they already were and does not clear them. soundSettingTouched records
            // whether the answer was 18.
            GameState.soundSettingTouched = key == 18;
            if (GameState.soundSettingTouched) {
                GameState.musicEnabled = true;
                GameState.sfxEnabled = true;
            }
            // The flags are copied into the saved byte fields as 1 or 0 before saveData runs, so
            // the save sees this answer. For example, key 18 stores 1 and 1.
            GameState.savedMusicSetting = (byte)(GameState.musicEnabled ? 1 : 0);
            GameState.savedSfxSetting = (byte)(GameState.sfxEnabled ? 1 : 0);
            SceneOps.saveData();
            ScreenOps.changeState(20);
        }
    }

    /**
     * Repaints only while redrawWholeScreen is set. It fills the screen with colour 0, draws the
     * objects and puts text 41 into box 6, then clears the flag, so the picture stays on screen
     * with no further drawing until another full redraw is asked for.
     */
    static void drawSoundQuestion() {
        if (GameState.redrawWholeScreen) {
            GameState.screenGraphics.setColor(0);
            GameState.screenGraphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            GameState.updateAllObjects();
            GameState.drawTextIdInBox(6, 41, 1);
            ScreenOps.refresh();
            GameState.redrawWholeScreen = false;
        }
    }

    /**
     * Draws the same loading picture as drawAssetLoading and drawMatchLoading, through
     * SceneOps.paintLoading.
     */
    static void drawLoadingScreen() {
        SceneOps.paintLoading();
    }

    /**
     * Keeps entries 1, 2, 3, 4, 7 and 12 and the character sheets in use. release() is called on every
     * other entry before its slot is nulled, so later loaders find the slot empty.
     */
    static void releaseUnusedSprites() {
        // All three branches below assign both playerSprite and rivalSprite, so these zero
        // defaults are always overwritten before the release loop reads them.
        int playerSprite = 0;
        int rivalSprite = 0;
        int nextRivalSprite = -1;
        if (GameState.menuChoice == 0 || GameState.menuChoice == 1) {
            // The character sheets are 13 + character number, as loaded by runAssetLoader.
            // nextRivalSprite stays -1, which matches no index, unless the next stage's character is
            // kept too.
            playerSprite = 13 + GameState.pickedPlayerCharacter;
            rivalSprite = 13 + GameState.pickedRivalCharacter;
        }
        else if (GameState.menuChoice == 3) {
            playerSprite = 13 + GameState.careerCharacter;
            rivalSprite = 13 + ScreenOps.mapCharacter(GameState.rivalCharacter);
            // Under menuChoice 3 the sheet for the next stage is also kept while rivalCharacter is below 8, so it does
            // not need reloading.
            if (GameState.rivalCharacter < 8) {
                nextRivalSprite = 13 + ScreenOps.mapCharacter(GameState.rivalCharacter + 1);
            }
        }
        else {
            playerSprite = 13 + GameState.careerCharacter;
            rivalSprite = 13 + GameState.rivalCharacter;
        }
        // A slot is freed only when it is non-null and matches none of the kept indices. A second
        // call finds the freed slots already null and skips them.
        for (int i = 0; i < GameState.sprites.length; ++i) {
            if (i != 1 && i != 2 && i != 3 && i != 4 && i != 7 && i != playerSprite && i != rivalSprite && i != nextRivalSprite && i != 12) {
                if (GameState.sprites[i] != null) {
                    GameState.sprites[i].release();
                    GameState.sprites[i] = null;
                }
            }
        }
        // runGc follows the release loop, so the sheets just dropped can be collected before the
        // next loader step creates new ones.
        GameState.runGc();
    }

    /**
     * Shows table 2 as a timed splash. splashTicks rises on every call, the setup call included,
     * and state 20 follows once it passes 90. If splashTicks was 0 on entry, the 91st call moves
     * on.
     */
    static void runSplashScreen() {
        if (GameState.screenPhase == 0) {
            GameState.setCurrentTable(2);
            ScreenOps.resetObjects();
            GameState.updateObjects(true);
            GameState.screenPhase = 10;
            GameState.splashShown = true;
            // The splash sound plays if either music or effects is on, not only when both are.
            if (GameState.musicEnabled || GameState.sfxEnabled) {
                SceneOps.playSound(9);
            }
        }
        ++GameState.splashTicks;
        if (GameState.splashTicks > 90) {
            ScreenOps.changeState(20);
        }
    }

    /**
     * Draws the back buffer and then every object of the current table. No input or timer state is
     * read here.
     */
    static void drawSplashScreen() {
        SceneOps.drawBackBuffer();
        GameState.updateAllObjects();
    }

    /**
     * Draws up to visibleRows entries of menuEntryIds starting at menuScrollTop. menuVisibleRows < 0 means the whole list. Entries
     * flagged 0x1 in menuEntryFlags are skipped and do not use up a row.
     */
    static void drawMainMenu() {
        SceneOps.drawBackBuffer();
        GameState.updateAllObjects();
        ScreenOps.refresh();
        // The list text is drawn only while InputCheck.isAvailable() holds. The back buffer,
        // objects, soft keys and secret-option string are drawn either way.
        if (InputCheck.isAvailable()) {
            final int visibleRows = (GameState.menuVisibleRows < 0) ? GameState.menuEntryIds.length : GameState.menuVisibleRows;
            // row counts the rows actually drawn, starting at menuFirstRow. It indexes
            // activeObjectTable and is also the object slot passed to the text calls, so
            // menuFirstRow must name the first text row of the current table.
            int row = GameState.menuFirstRow;
            // While InputCheck.isHighlighted() holds, text 11 is also put into box 14 before the
            // list is drawn.
            if (InputCheck.isHighlighted()) {
                GameState.drawTextIdInBox(14, 11, 1);
            }
            // The loop stops at the end of the list or when visibleRows rows are used. For
            // example, 7 entries, menuScrollTop 2, visibleRows 4 and menuFirstRow 5 put entries
            // 2..5 on rows 5..8. If entry 3 is flagged 0x1, entries 2, 4, 5 and 6 fill those rows
            // instead.
            for (int i = 0; i < GameState.menuEntryIds.length - GameState.menuScrollTop && row < GameState.menuFirstRow + visibleRows; ++i) {
                final int index = GameState.menuScrollTop + i;
                if ((GameState.menuEntryFlags[index] & 0x1) == 0x0) {
                    // This call starts the text that the draw calls below receive as
                    // GameState.outBuffer and outLength. The optional suffix is added to that same
                    // text.
                    GameState.resetAndAppendChunk(GameState.menuEntryIds[index]);
                    // Bit 0x2 appends a space and text id menuEntryFlags[index] >> 16. runOptionsMenu stores 48 or 49
                    // there; for example, 0x2 | 48 << 16 is 0x300002.
                    if ((GameState.menuEntryFlags[index] & 0x2) != 0x0) {
                        SceneOps.appendText(" ");
                        GameState.appendChunk(GameState.menuEntryFlags[index] >> 16);
                    }
                    // Only entries flagged 0x8 are painted by this method. An entry without 0x8
                    // still has its text built and still takes up a row, but nothing is drawn for
                    // it here.
                    if ((GameState.menuEntryFlags[index] & 0x8) != 0x0) {
                        // The selected entry and the others share the width test. They differ in
                        // the value passed to drawObjectText, 1 for the selected entry and 2 for
                        // the rest, and only unselected entries get the blinking marker.
                        if (index == GameState.menuSelection) {
                            final short boxWidth = GameState.activeObjectTable[row][3];
                            final int markerWidth = GameState.sprites[4].getFrameWidth(8);
                            GameState.sprites[4].getFrameHeight(8);
                            final int font = GameState.getObjectFont(row);
                            final int textWidth = ScreenOps.textWidth(GameState.fontSheets[font], GameState.menuEntryIds[index]);
                            // The width test applies only while fontData[0] is 0. For any other
                            // value the text is always drawn through drawTextClipped.
                            if (GameState.fontData[0] == 0) {
                                // Compares half the text width plus the marker width with half the
                                // box width plus 10. For example, text 150, marker 12 and box 140
                                // give 75 + 12 = 87 against 80, so drawObjectText is used. Text
                                // 100 gives 62, which is below 80, so the text is drawn clipped.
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
                            // Reads the row's box position and, from columns 3 and 4 of
                            // activeObjectTable, the width and height used below to place the
                            // blinking marker.
                            int boxX = ScreenOps.itemX(row);
                            final int boxY = ScreenOps.itemY(row);
                            final short boxWidth = GameState.activeObjectTable[row][3];
                            final short boxHeight = GameState.activeObjectTable[row][4];
                            final int markerWidth = GameState.sprites[4].getFrameWidth(8);
                            final int markerHeight = GameState.sprites[4].getFrameHeight(8);
                            final int font = GameState.getObjectFont(row);
                            final int textWidth = ScreenOps.textWidth(GameState.fontSheets[font], GameState.menuEntryIds[index]);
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
                            // The marker blinks, drawn only while lastFrameEndTime % 1000 is above 500. It is
                            // never drawn for text id 11.
                            if (GameState.lastFrameEndTime % 1000L > 500L && GameState.fontData[0] == 0 && GameState.menuEntryIds[index] != 11) {
                                ++boxX;
                                // Shift binds looser than minus, so this is (boxHeight -
                                // markerHeight) >> 1 and the marker is centred vertically. For
                                // example, box height 30 and marker height 10 give boxY + 10.
                                final int markerY = boxY + (boxHeight - markerHeight >> 1);
                                // The marker goes right after the text, at the box x plus 1 plus
                                // textWidth. It is drawn only when the same width test that chose
                                // drawObjectText passes.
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
        // Soft-key text ids 39 and 36 are set on every frame, whether or not the list was drawn.
        ScreenOps.setSoftKeys(39, 36);
        // When secretOptionEnabled holds, a fixed string is drawn at the top-left corner. It is
        // drawn last, so nothing painted earlier in this method covers it.
        if (GameState.secretOptionEnabled) {
            GameState.screenGraphics.drawString("cheats enabled", 0, 0, 0);
        }
    }

    /**
     * Prepares the versus screen and waits for the start key. Setup writes the two character sheet
     * numbers (13 + character) into column 3 of rows 2 and 3 of table 22. The characters are
     * chosen by menuChoice in the same way releaseUnusedSprites chooses the sheets it keeps. Any
     * menuChoice other than 0 to 3 leaves the table's own values.
     */
    static void runVersusScreen() {
        if (GameState.screenPhase == 0) {
            GameState.setCurrentTable(22);
            ScreenOps.resetObjects();
            if (GameState.menuChoice == 0 || GameState.menuChoice == 1) {
                GameState.activeObjectTable[2][3] = (short)(13 + GameState.pickedPlayerCharacter);
                GameState.activeObjectTable[3][3] = (short)(13 + GameState.pickedRivalCharacter);
            }
            else if (GameState.menuChoice == 3) {
                GameState.activeObjectTable[2][3] = (short)(13 + GameState.careerCharacter);
                GameState.activeObjectTable[3][3] = (short)(13 + ScreenOps.mapCharacter(GameState.rivalCharacter));
            }
            else if (GameState.menuChoice == 2) {
                GameState.activeObjectTable[2][3] = (short)(13 + GameState.careerCharacter);
                GameState.activeObjectTable[3][3] = (short)(13 + GameState.rivalCharacter);
            }
            GameState.updateObjects(true);
            GameState.screenPhase = 10;
        }
        // Any bit of 0x4020 starts the match. That mask shares 0x20 and 0x4000 with the 0xc020
        // confirm mask used by other screens, but not 0x8000.
        if ((GameState.tickKeys & 0x4020) != 0x0) {
            SceneOps.startMatch();
        }
    }

    /**
     * Draws the two names from string id 336 + character, the same base drawCharacterSelect uses.
     * The characters come from the same menuChoice cases as runVersusScreen; for any other
     * menuChoice both names stay null.
     */
    static void drawVersusScreen() {
        SceneOps.drawBackBuffer();
        GameState.updateAllObjects();
        GameState.fontSheets[0].setPalette(0);
        String firstName = null;
        String secondName = null;
        if (GameState.menuChoice == 0 || GameState.menuChoice == 1) {
            firstName = ScreenOps.getString(336 + GameState.pickedPlayerCharacter);
            secondName = ScreenOps.getString(336 + GameState.pickedRivalCharacter);
        }
        else if (GameState.menuChoice == 3) {
            firstName = ScreenOps.getString(336 + GameState.careerCharacter);
            secondName = ScreenOps.getString(336 + ScreenOps.mapCharacter(GameState.rivalCharacter));
        }
        else if (GameState.menuChoice == 2) {
            firstName = ScreenOps.getString(336 + GameState.careerCharacter);
            secondName = ScreenOps.getString(336 + GameState.rivalCharacter);
        }
        SceneOps.drawText(GameState.screenGraphics, GameState.fontSheets, null, firstName, 0, 75, 166, 33);
        SceneOps.drawText(GameState.screenGraphics, GameState.fontSheets, null, secondName, 0, 229, 166, 33);
        // The label in slot 12 (text 31) is shown only for the 501..999 part of each thousand of
        // frameTime, so it blinks.
        if (GameState.frameTime % 1000L > 500L) {
            ScreenOps.drawLabel(12, 31);
        }
    }

    static void runOptionsMenu() {
        // stopSound runs on every call, not only at setup, so any sound started elsewhere is
        // stopped each tick while the options are open.
        ScreenOps.stopSound();
        if (GameState.screenPhase == 0) {
            // When the options are opened from the match menu and showHud is on, showHud is
            // cleared once here.
            if (GameState.matchMenuOpen && GameState.screenId == 70 && GameState.showHud) {
                GameState.showHud = false;
            }
            GameState.setCurrentTable(8);
            // resetCurrentTimers gets true only when the options are not opened from a match.
            GameState.resetCurrentTimers(!GameState.matchMenuOpen);
            // As in runAchievementList, prepareOptionsMenu runs before setMenu, so the flag calls
            // below start from the flags it leaves.
            ScreenOps.prepareOptionsMenu();
            GameState.setMenu(GameState.optionsMenuEntryIds, 6, 5);
            // Entry 731 is hidden through flag 0x1, which drawMainMenu skips without using a row.
            ScreenOps.setItemFlags(731, 1);
            // Bit 0x2 makes drawMainMenu add the on/off text stored in the upper 16 bits. 48 is
            // shown when the flag is set and 49 when it is clear.
            ScreenOps.setItemFlags(7, 0x2 | (GameState.guideEnabled ? 48 : 49) << 16);
            ScreenOps.setItemFlags(8, 0x2 | (GameState.skipComputerShots ? 48 : 49) << 16);
            // From the match menu, entries 38 and 42 are hidden and the table is not refreshed.
            // Outside a match the objects are refreshed instead.
            if (GameState.matchMenuOpen) {
                ScreenOps.setItemFlags(38, 1);
                ScreenOps.setItemFlags(42, 1);
            }
            else {
                GameState.updateObjects(true);
            }
            // Entry 42 leads to the reset-progress prompt (promptAction 1), so it is also hidden
            // when hasProgress() reports nothing to reset.
            if (!GameState.hasProgress()) {
                ScreenOps.setItemFlags(42, 1);
            }
            // menuChoice 5, set by runLessonSelect, hides the guide toggle (entry 7). drawGameplay
            // shows the aim guide in that mode whatever guideEnabled says.
            if (GameState.menuChoice == 5) {
                ScreenOps.setItemFlags(7, 1);
            }
            GameState.screenPhase = 10;
        }
        final int key = GameState.handleMenuInput();
        // Slot 1 + i is hidden when entry i carries 0x1. Otherwise it takes style 26 if entry menuScrollTop +
        // i is selected and touchPressHighlight holds, and 25 if not.
        for (int i = 0; i < 5; ++i) {
            if ((GameState.menuEntryFlags[i] & 0x1) != 0x0) {
                GameState.setObjectEnabledAt(8, 1 + i, false);
            }
            else {
                GameState.setObjectEnabledAt(8, 1 + i, true);
                GameState.setObjectFrameAt(8, 1 + i, (GameState.menuScrollTop + i == GameState.menuSelection && GameState.touchPressHighlight) ? 26 : 25);
            }
        }
        // Key 5 moves to state 71. Keys 7 and 8 flip settings and stay on this screen; 38 moves to
        // state 290 and 42 opens a prompt.
        if (key == 5) {
            ScreenOps.changeState(71);
        }
        else if (key == 7) {
            // The entry is re-flagged after each toggle so the next drawMainMenu shows the new
            // text.
            GameState.guideEnabled = !GameState.guideEnabled;
            ScreenOps.setItemFlags(7, 0x2 | (GameState.guideEnabled ? 48 : 49) << 16);
            SceneOps.saveRecords();
        }
        else if (key == 8) {
            GameState.skipComputerShots = !GameState.skipComputerShots;
            ScreenOps.setItemFlags(8, 0x2 | (GameState.skipComputerShots ? 48 : 49) << 16);
            SceneOps.saveRecords();
        }
        else if (key == 38) {
            ScreenOps.changeState(290);
        }
        else if (key == 42) {
            // Opens a prompt titled 42 with body 1 and promptAction 1, returning to this screen.
            // On confirm, runPromptScreen resets progress, saves everything and goes to state 70.
            GameState.openPrompt(42, 1, GameState.screenId, 1, 8, 19);
        }
        else if (key < 0) {
            // Back from the match returns to the game menu (screen 300) and increments
            // framesToSkipRender. Outside a match the settings are saved and state 50 follows.
            if (GameState.matchMenuOpen) {
                GameState.gotoScreen(300);
                ++GameState.framesToSkipRender;
            }
            else {
                SceneOps.saveRecords();
                ScreenOps.changeState(50);
            }
        }
    }

    /**
     * Draws the back buffer, title 36 and the objects. The left soft key shows text 14 and the
     * right one is off (-1).
     */
    static void drawOptionsMenu() {
        SceneOps.drawBackBuffer();
        GameState.showScreen(36);
        GameState.updateAllObjects();
        ScreenOps.refresh();
        ScreenOps.setSoftKeys(14, -1);
    }

    /**
     * Forwards to GameState.openPrompt with -1 as the last argument; runOptionsMenu and
     * runTournamentBracket call openPrompt directly with 19 there. The parameters follow
     * openPrompt's order: title, body, return screen, promptAction, layout.
     */
    private static void openYesNoPrompt(final int titleTextId, final int bodyTextId, final int returnScreen, final int action, final int layout) {
        GameState.openPrompt(titleTextId, bodyTextId, returnScreen, action, layout, -1);
    }

    /**
     * Handles the two-choice prompt. promptAction selects what confirm (key 18) and cancel (key 19) do, and promptReturnScreen
     * holds the value passed on for several cases.
     */
    static void runPromptScreen() {
        // Row colours are set before and again after handleMenuInput(), so the frame shows the selection it may
        // have just moved.
        GameState.setObjectFrameAt(6, 5, (GameState.menuSelection == 0 && GameState.touchPressHighlight) ? 6 : 7);
        GameState.setObjectFrameAt(6, 6, (GameState.menuSelection == 1 && GameState.touchPressHighlight) ? 6 : 7);
        if (GameState.screenPhase == 0) {
            // In layoutMode 1 the match table 55 is refreshed at the scroll offset first. Table 6
            // then becomes current for the prompt's own rows.
            if (GameState.layoutMode == 1) {
                GameState.setCurrentTable(55);
                GameState.updateObjectsAt(GameState.scrollDelta, 0, true);
            }
            GameState.setCurrentTable(6);
            // Items 7..9 start hidden. drawPromptScreen shows or hides them each frame from
            // promptAction and the stake.
            GameState.setObjectEnabled(7, false);
            GameState.setObjectEnabled(8, false);
            GameState.setObjectEnabled(9, false);
            GameState.updateObjects(true);
            ScreenOps.prepareOptionsMenu();
            // The answer rows come from yesNoEntryIds, whose chosen ids 18 and 19 are the confirm
            // and cancel keys tested below.
            ScreenOps.setMenuRows(GameState.yesNoEntryIds, 3);
            // For promptAction 0, 2, 3 and 5 the prompt opens on row 1. resetMenuCursor forces row 1 again once, except
            // for promptAction 11.
            if (GameState.promptAction == 3 || GameState.promptAction == 0 || GameState.promptAction == 2 || GameState.promptAction == 5) {
                GameState.menuSelection = 1;
            }
            GameState.screenPhase = 10;
        }
        // resetMenuCursor is a one-shot request. It is cleared here whether or not the cursor was
        // moved, so it acts on one tick only.
        if (GameState.resetMenuCursor) {
            if (GameState.promptAction != 11) {
                GameState.menuSelection = 1;
            }
            GameState.resetMenuCursor = false;
        }
        final int key = GameState.handleMenuInput();
        GameState.setObjectFrameAt(6, 3, (GameState.menuSelection == 0 && GameState.touchPressHighlight) ? 6 : 7);
        GameState.setObjectFrameAt(6, 4, (GameState.menuSelection == 1 && GameState.touchPressHighlight) ? 6 : 7);
        if (key == 18) {
            // exitPending is cleared on every confirm before the action runs, so drawGameplay
            // stops showing the inventory that exitPending triggers.
            GameState.exitPending = false;
            // Outside the match menu in layoutMode 1, table 55 is made current and refreshed, so
            // the match layout is current again before the action changes screen.
            if (GameState.layoutMode == 1 && !GameState.matchMenuOpen) {
                GameState.setCurrentTable(55);
                GameState.updateObjects(true);
            }
            if (GameState.promptAction == 13) {
                // For promptAction 13, tileCount is taken from gridY. promptReturnScreen 230 then sets venueOpen[1 + selectedVenueEntry] instead of a challengeStates
                // entry.
                GameState.gridY -= GameState.tileCount;
                if (GameState.promptReturnScreen == 230) {
                    GameState.venueOpen[1 + GameState.selectedVenueEntry] = true;
                }
                else {
                    // The entry at challengeGroup and delayCounter is set to 1, the value
                    // openAllChallenges writes. runChallengeSelect flags only entries whose low
                    // bits are 0 as priced, so this entry is no longer priced.
                    GameState.challengeStates[GameState.challengeGroup][GameState.delayCounter] = 1;
                }
                SceneOps.saveRecords();
                SceneOps.saveData();
                ScreenOps.changeState(GameState.promptReturnScreen);
            }
            else if (GameState.promptAction == 0) {
                // Under menuChoice 5 confirming sets hasUnlock and saves it. runLessonNotice later
                // clears it on confirm and goes to screen 650.
                if (GameState.menuChoice == 5) {
                    GameState.hasUnlock = true;
                    SceneOps.saveRecords();
                }
                ScreenOps.changeState(-1);
            }
            else if (GameState.promptAction == 1) {
                // Confirming action 1 resets progress, saves every kind of data and goes to state
                // 70. fireHeld is cleared after the state change.
                SceneOps.resetProgress();
                SceneOps.saveAllData();
                ScreenOps.changeState(70);
                GameState.fireHeld = false;
            }
            else if (GameState.promptAction == 4) {
                // Action 4 only saves. No state change follows, so the prompt stays open.
                SceneOps.saveAllData();
            }
            else if (GameState.promptAction == 2) {
                if (GameState.menuChoice == 5) {
                    GameState.hasUnlock = true;
                    SceneOps.saveRecords();
                }
                // Action 2 clears firstItemEffect and matchMenuOpen, charges any stake under
                // menuChoice 3 and returns to state 20.
                GameState.firstItemEffect = 0;
                GameState.matchMenuOpen = false;
                // Under menuChoice 3 the stake pendingStake set by runStakeScreen is taken from cashTotal and cleared, so
                // another pass does not charge it again.
                if (GameState.menuChoice == 3) {
                    GameState.cashTotal -= GameState.pendingStake;
                    GameState.pendingStake = 0;
                    SceneOps.saveData();
                }
                ScreenOps.changeState(20);
            }
            else if (GameState.promptAction == 3) {
                // Action 3 leaves a running match. The match state is reset, the demo and info box
                // are cleared, the pause menu is left and the screen becomes 500, which beginMatch
                // also uses.
                SceneOps.resetMatchState();
                GameState.challengeDemoActive = false;
                GameState.infoBoxOpen = false;
                SceneOps.leavePauseMenu();
                GameState.gotoScreen(500);
                GameState.firstItemEffect = 0;
                if (GameState.menuChoice == 3) {
                    GameState.cashTotal -= GameState.pendingStake;
                    GameState.pendingStake = 0;
                    // Unlike action 2, action 3 also sets betAmount to 0. runResultsScreen treats
                    // a zero betAmount as no stake.
                    GameState.betAmount = 0;
                    SceneOps.saveData();
                }
            }
            else if (GameState.promptAction == 5) {
                // Action 5 confirms a shop purchase. applyPurchase charges the price and gives the
                // item, then state 330 follows.
                applyPurchase();
                ScreenOps.changeState(330);
            }
            else if (GameState.promptAction == 7) {
                // Action 7 equips the item at shopCategory and shopItemIndex without charging,
                // then returns to promptReturnScreen.
                equipSelectedItem();
                ScreenOps.changeState(GameState.promptReturnScreen);
            }
            else if (GameState.promptAction == 6) {
                SceneOps.startTutorial(0);
            }
            else if (GameState.promptAction == 8) {
                SceneOps.onPrompt8Confirmed();
            }
            else if (GameState.promptAction == 9) {
                // Action 9 accepts the push-out offer. Action 10 clears the pending reply. Both
                // then pop back to the screen below, as keys 18 and 19 do in runTurnQuestion.
                GameState.pushOutTaken = true;
                GameState.pushOutOffered = false;
                popScreen();
            }
            else if (GameState.promptAction == 10) {
                GameState.pushOutReplyPending = false;
                popScreen();
            }
            else if (GameState.promptAction == 11) {
                // Action 11 sets skipComputerShots, saves it with the records and goes to screen
                // 560.
                GameState.skipComputerShots = true;
                SceneOps.saveRecords();
                GameState.gotoScreen(560);
            }
            else if (GameState.promptAction == 14) {
                ScreenOps.changeState(80);
            }
        }
        else if (key == 19) {
            if (GameState.layoutMode == 1 && !GameState.matchMenuOpen) {
                GameState.setCurrentTable(55);
                GameState.updateObjects(true);
            }
            // Cancelling action 9 declines the offer. Cancelling action 10 also calls switchPlayer
            // before popping, the same as key 19 in runTurnQuestion.
            if (GameState.promptAction == 9) {
                GameState.pushOutTaken = false;
                GameState.pushOutOffered = false;
                popScreen();
            }
            else if (GameState.promptAction == 10) {
                GameState.pushOutReplyPending = false;
                GameState.switchPlayer();
                popScreen();
            }
            else if (GameState.promptAction == 8) {
                GameState.gotoScreen(320);
            }
            else if (GameState.layoutMode == 1) {
                GameState.gotoScreen(GameState.promptReturnScreen);
            }
            else if (GameState.promptAction == 14) {
                // Cancelling action 14 outside layoutMode 1 sets skipBracketResolve before state
                // 200. runTournamentBracket then shows the bracket without settling a round.
                GameState.skipBracketResolve = true;
                ScreenOps.changeState(200);
            }
            else {
                ScreenOps.changeState(GameState.promptReturnScreen);
            }
        }
    }

    /**
     * Items 7..9 are shown, and a hint chosen, from promptAction, pendingStake and menuChoice. The order matters: pendingStake > 0 with promptAction
     * 0, 2 or 3 takes 729 before the menuChoice-2 case below.
     */
    static void drawPromptScreen() {
        boolean showExtras = false;
        int hintTextId = -1;
        if (GameState.pendingStake > 0 && (GameState.promptAction == 3 || GameState.promptAction == 2 || GameState.promptAction == 0)) {
            showExtras = true;
            hintTextId = 729;
        }
        else if (GameState.promptAction == 5) {
            // A purchase prompt shows items 7..9 with no hint. The price text is drawn below
            // instead.
            showExtras = true;
        }
        else if (GameState.promptAction == 1) {
            showExtras = true;
            hintTextId = 711;
        }
        else if (GameState.promptAction == 11) {
            showExtras = true;
            hintTextId = 679;
        }
        else if (GameState.promptAction == 14) {
            showExtras = true;
            hintTextId = 692;
        }
        else if ((GameState.promptAction == 0 || GameState.promptAction == 2) && GameState.menuChoice == 2) {
            showExtras = true;
            hintTextId = 692;
        }
        // These are set on every frame, so items 7..9 follow promptAction and pendingStake even if
        // they change while the prompt is open.
        GameState.setObjectEnabled(7, showExtras);
        GameState.setObjectEnabled(8, showExtras);
        GameState.setObjectEnabled(9, showExtras);
        SceneOps.drawBackBuffer();
        GameState.showScreen(GameState.promptTitleId);
        GameState.updateAllObjects();
        if (GameState.promptAction == 5) {
            // For a purchase, text 94 is drawn, then templates are built for the item's text
            // (column 4), 428 and the currency label. Column 1 goes into number slot 0 before the
            // built text is drawn into slot 10.
            GameState.drawText(94);
            GameState.buildTemplate(GameState.shopItems[GameState.shopCategory][GameState.shopItemIndex][4]);
            GameState.buildTemplate(428);
            // Column 0 of 0 labels the price with 421, otherwise 650, the same test applyPurchase
            // uses to pick cashTotal or gridY.
            if (GameState.shopItems[GameState.shopCategory][GameState.shopItemIndex][0] == 0) {
                GameState.buildTemplate(421);
            }
            else {
                GameState.buildTemplate(650);
            }
            final byte[] text = ScreenOps.textBuffer();
            SceneOps.setNumber(0, GameState.shopItems[GameState.shopCategory][GameState.shopItemIndex][1]);
            GameState.drawText(10, text);
        }
        // The body text promptTextId always goes into slot 2, after any purchase text.
        ScreenOps.drawLabel(2, GameState.promptTextId);
        if (hintTextId != -1) {
            // layoutObjectText returns how many pages the hint needs in slot 10. A one-page hint
            // is drawn whole and the flip timer is held at 0.
            GameState.labelPageCount = GameState.layoutObjectText(10, hintTextId, -1);
            // A hint longer than one page switches pages. labelPageFlipTimer runs 1..81 and wraps, showing page 0
            // for labelPageFlipTimer 1..40 and page 1 for 41..81.
            GameState.labelHasMorePages = (0 < GameState.labelPageCount - 1);
            if (GameState.labelHasMorePages) {
                if (GameState.labelPageFlipTimer > 80) {
                    GameState.labelPageFlipTimer = 0;
                }
                ++GameState.labelPageFlipTimer;
                ScreenOps.drawLabelPage(10, hintTextId, (GameState.labelPageFlipTimer > 40) ? 1 : 0);
            }
            else {
                GameState.labelPageFlipTimer = 0;
                ScreenOps.drawLabel(10, hintTextId);
            }
        }
        ScreenOps.refresh();
    }

    /**
     * Lists the game types and turns a choice into a match, a bracket or a rules page. On setup,
     * the entry route decides pickingRulesGameType, and the list comes from the venue entry under
     * menuChoice 3 or from gameTypeEntryIds otherwise.
     */
    static void runGameTypeSelect() {
        if (GameState.screenPhase == 0) {
            // pickingRulesGameType records entry from 120 or 240. It picks the back target and routes any choice to
            // screen 240 with textPageTopic.
            if (GameState.previousScreenId == 120 || GameState.previousScreenId == 240) {
                GameState.pickingRulesGameType = true;
            }
            else {
                GameState.pickingRulesGameType = false;
            }
            // Reached from the match menu, the match table 55 is refreshed at scrollDelta before
            // table 7 becomes current.
            if (GameState.matchMenuOpen) {
                GameState.setCurrentTable(55);
                GameState.updateObjectsAt(GameState.scrollDelta, 0, true);
            }
            GameState.setCurrentTable(7);
            ScreenOps.resetObjects();
            if (GameState.menuChoice == 3) {
                // Under menuChoice 3 the rival is the character of selectedVenueEntry, and the
                // list is that entry's own row of characterGameTypeEntryIds.
                GameState.rivalCharacter = ScreenOps.characterAt(GameState.selectedVenueEntry);
                GameState.setMenu(GameState.characterGameTypeEntryIds[GameState.selectedVenueEntry], 4, 1);
            }
            else {
                GameState.setMenu(GameState.gameTypeEntryIds, 4, 1);
            }
            GameState.updateObjects(true);
            GameState.screenPhase = 10;
        }
        // selectedGameTypeIndex is -1 on every tick without a choice. It holds the menu position
        // only on the tick a positive key arrives.
        GameState.selectedGameTypeIndex = -1;
        GameState.handleArrowButtons(7, 11, 1);
        final int key = GameState.handleMenuInput();
        // setArrowStates runs after handleMenuInput, so arrows 7 and 11 show the list position
        // left by this tick's input.
        GameState.setArrowStates(7, 11, 1);
        // Back returns to where the list was entered: 120 for the rules path, 230 under menuChoice
        // 3, 110 under menuChoice 2 and 50 otherwise.
        if (key < 0) {
            if (GameState.pickingRulesGameType) {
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
            GameState.selectedGameTypeIndex = GameState.menuSelection;
            if (!GameState.pickingRulesGameType) {
                // selectedGameTypeId keeps the chosen id for later screens. runTournamentBracket
                // and runTournamentWon test it against 47, and this method uses it for routing
                // below.
                GameState.selectedGameTypeId = key;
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
                    // Under menuChoice 0 the player is careerCharacter when careerCharacterChosen is set, otherwise randomSlot(-1). The rival is
                    // randomSlot(pickedPlayerCharacter), and the match starts through SceneOps.startMatch() without changing screen.
                    if (GameState.careerCharacterChosen) {
                        GameState.pickedPlayerCharacter = GameState.careerCharacter;
                    }
                    else {
                        GameState.pickedPlayerCharacter = GameState.randomSlot(-1);
                    }
                    GameState.pickedRivalCharacter = GameState.randomSlot(GameState.pickedPlayerCharacter);
                    GameState.venueIndex = ScreenOps.venueOf(GameState.pickedRivalCharacter);
                    SceneOps.startMatch();
                    return;
                }
                // Keys below 47 (selectedGameTypeId 43..46) go to 210 under menuChoice 3, or to 90 unless menuChoice is 2.
                // Everything else resets bracketFirstRound and tournamentRound and goes to 200, where tournamentRound -1 starts a new
                // bracket.
                if (GameState.menuChoice == 3 && GameState.selectedGameTypeId < 47) {
                    ScreenOps.changeState(210);
                    return;
                }
                if (GameState.menuChoice != 2 && GameState.selectedGameTypeId < 47) {
                    ScreenOps.changeState(90);
                    return;
                }
                GameState.tournamentRound = -1;
                GameState.bracketFirstRound = 0;
                ScreenOps.changeState(200);
            }
            else {
                // On the rules path the chosen id itself becomes textPageTopic. runHelpPage maps
                // topics 43..46 to their title and text ids.
                GameState.textPageTopic = key;
                ScreenOps.changeState(240);
            }
        }
        else {
            // With no key, the preview follows the selected entry. (menuEntryIds[menuSelection] - 43) % 4 gives 0..3 for
            // ids 43..46 and 0 again for 47.
            GameState.setObjectFrame(12, (GameState.menuEntryIds[GameState.menuSelection] - 43) % 4);
        }
    }

    static void drawGameTypeSelect() {
        SceneOps.drawBackBuffer();
        GameState.showScreen(54);
        GameState.updateAllObjects();
        ScreenOps.refresh();
        // Completion ticks are drawn only under menuChoice 3 and not on the rules path
        // (previousScreenId 120 or 240).
        if (GameState.menuChoice == 3 && GameState.previousScreenId != 120 && GameState.previousScreenId != 240) {
            for (int i = 0; i < GameState.menuEntryIds.length - GameState.menuScrollTop && i < GameState.menuVisibleRows; ++i) {
                // venueGoalDone holds three flags per stage, at selectedVenueEntry * 3 + item. For example, selectedVenueEntry 2 and item 1
                // read index 7.
                if (GameState.venueGoalDone[GameState.selectedVenueEntry * 3 + GameState.menuScrollTop + i]) {
                    // The tick is frame 14 of sheet 2, drawn 154 pixels right of list object 4 + i
                    // in table 7. Objects 4 onward are the visible list rows.
                    GameState.sprites[2].paintFrame(GameState.screenGraphics, 14, GameState.getObjectX(7, 4 + i) + 154, GameState.getObjectY(7, 4 + i) + 0, 0);
                }
            }
        }
        // The palette of fontSheets[0] is set to 0 before the soft keys are drawn.
        GameState.fontSheets[0].setPalette(0);
        ScreenOps.setSoftKeys(14, 15);
    }

    /**
     * screenPhase 20 is the first pick (pickedPlayerCharacter, slots 3 and 4) and screenPhase 30 the second pick (pickedRivalCharacter, slots 5 and 6).
     * Confirm in phase 20 moves to 30, and 0x10000 in phase 30 moves back.
     */
    static void runCharacterSelect() {
        if (GameState.screenPhase == 0) {
            // Setup goes straight to screenPhase 20 and not 10, so the first pick takes input on
            // the same call.
            GameState.setCurrentTable(20);
            GameState.screenPhase = 20;
            // The first arrow pair (slots 3 and 4) is shown and the second (5 and 6) hidden.
            setPickSlotsVisible(true, true);
            setPickSlotsVisible(false, false);
            // The first pick starts on careerCharacter when one has been chosen, and on character
            // 0 otherwise.
            if (!GameState.careerCharacterChosen) {
                GameState.pickedPlayerCharacter = 0;
            }
            else {
                GameState.pickedPlayerCharacter = GameState.careerCharacter;
            }
            showFirstPick();
            GameState.updateObjects(true);
        }
        // Both phase tests run in the same call, so a switch from 20 to 30 runs updateSecondPick
        // at once. The key clear in updateFirstPick makes that run see no key.
        if (GameState.screenPhase == 20) {
            GameState.handleArrowButtons(3, 4, 1);
            GameState.setArrowStates(3, 4, 1);
            updateFirstPick();
        }
        if (GameState.screenPhase == 30) {
            GameState.handleArrowButtons(5, 6, 1);
            GameState.setArrowStates(5, 6, 1);
            updateSecondPick();
        }
    }

    /**
     * Writes column 6 of slots 3 and 4, or of slots 5 and 6, as 1 or 0. This class writes column 6
     * wherever it shows or hides an object row.
     */
    private static void setPickSlotsVisible(final boolean firstPair, final boolean visible) {
        final int[] first = {3, 4};
        final int[] second = {5, 6};
        final int[] slots = firstPair ? first : second;
        for (int j = 0; j < slots.length; ++j) {
            GameState.activeObjectTable[slots[j]][6] = (short)(visible ? 1 : 0);
        }
    }

    /**
     * The key groups are tested in order: confirm (0xc020), step up (0x2040), step down (0x1010)
     * and back (0x10000). Only the first group that matches acts on this tick.
     */
    private static void updateFirstPick() {
        if ((GameState.tickKeys & 0xc020) != 0x0) {
            GameState.screenPhase = 30;
            // Like switchScreen's phase change, the confirm is dropped so phase 30 does not read it
            // in the same tick.
            ScreenOps.clearKeys();
            // The second pick starts at prevValidSlot(pickedPlayerCharacter), the entry after the first.
            GameState.pickedRivalCharacter = GameState.prevValidSlot(GameState.pickedPlayerCharacter);
            showSecondPick();
            setPickSlotsVisible(true, false);
            setPickSlotsVisible(false, true);
            ScreenOps.markRepaint();
            SceneOps.playSound(5);
        }
        else if ((GameState.tickKeys & 0x2040) != 0x0) {
            // Stepping uses nextValidSlot and prevValidSlot, so the first pick only lands on slots
            // those methods return.
            GameState.pickedPlayerCharacter = GameState.nextValidSlot(GameState.pickedPlayerCharacter);
            showFirstPick();
            ScreenOps.markRepaint();
        }
        else if ((GameState.tickKeys & 0x1010) != 0x0) {
            GameState.pickedPlayerCharacter = GameState.prevValidSlot(GameState.pickedPlayerCharacter);
            showFirstPick();
            ScreenOps.markRepaint();
        }
        else if ((GameState.tickKeys & 0x10000) != 0x0) {
            // Back from the first pick goes to state 80.
            ScreenOps.changeState(80);
        }
    }

    private static void updateSecondPick() {
        // Confirming the second pick chooses a venue with Rng.randomRange(0, 5) and goes to state
        // 210, the same state runGameTypeSelect uses under menuChoice 3.
        if ((GameState.tickKeys & 0xc020) != 0x0) {
            GameState.venueIndex = Rng.randomRange(0, 5);
            ScreenOps.changeState(210);
            SceneOps.playSound(5);
        }
        else if ((GameState.tickKeys & 0x10000) != 0x0) {
            // Back returns to the first pick. The pair visibility is swapped back and slot 0 is
            // refreshed, with pickedRivalCharacter left as it was.
            GameState.screenPhase = 20;
            setPickSlotsVisible(true, true);
            setPickSlotsVisible(false, false);
            showFirstPick();
            ScreenOps.markRepaint();
        }
        else if ((GameState.tickKeys & 0x2040) != 0x0) {
            // Steps past pickedPlayerCharacter so both picks never match. At least two characters must be reachable
            // through nextValidSlot and prevValidSlot, or this loop never ends.
            do {
                GameState.pickedRivalCharacter = GameState.nextValidSlot(GameState.pickedRivalCharacter);
            } while (GameState.pickedRivalCharacter == GameState.pickedPlayerCharacter);
            showSecondPick();
            ScreenOps.markRepaint();
        }
        else if ((GameState.tickKeys & 0x1010) != 0x0) {
            do {
                GameState.pickedRivalCharacter = GameState.prevValidSlot(GameState.pickedRivalCharacter);
            } while (GameState.pickedRivalCharacter == GameState.pickedPlayerCharacter);
            showSecondPick();
            ScreenOps.markRepaint();
        }
    }

    /**
     * Slot 0 shows sheet 13 + pickedPlayerCharacter, and slot 1 is hidden until a second pick exists. showSecondPick
     * shows it again.
     */
    private static void showFirstPick() {
        GameState.activeObjectTable[0][3] = (short)(13 + GameState.pickedPlayerCharacter);
        GameState.activeObjectTable[1][6] = 0;
    }

    /**
     * Counterpart of showFirstPick: slot 1 takes sheet 13 + pickedRivalCharacter and its column 6
     * is set to 1, so it is shown.
     */
    private static void showSecondPick() {
        GameState.activeObjectTable[1][3] = (short)(13 + GameState.pickedRivalCharacter);
        GameState.activeObjectTable[1][6] = 1;
    }

    static void drawCharacterSelect() {
        SceneOps.drawBackBuffer();
        GameState.screenGraphics.setColor(0);
        // The whole screen is filled with colour 0 over the back buffer before the layout and
        // objects are drawn.
        SpriteSheet.fillRect(GameState.screenGraphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
        // Layout 4 when menuChoice is 0; otherwise 2 during the first pick and 3 during the second.
        GameState.showScreen((GameState.menuChoice == 0) ? 4 : ((GameState.screenPhase == 20) ? 2 : 3));
        GameState.updateAllObjects();
        // The first name (336 + pickedPlayerCharacter) is always drawn. The second is drawn only
        // after phase 20.
        ScreenOps.drawLabel(7, 336 + GameState.pickedPlayerCharacter);
        if (GameState.screenPhase != 20) {
            ScreenOps.drawLabel(8, 336 + GameState.pickedRivalCharacter);
        }
        ScreenOps.setSoftKeys(14, 15);
    }

    /**
     * Picks the career character from pickableCharacters with characterPickIndex. Setup starts at
     * index 0 and every change also resets slot 0's sheet. Confirm saves the side unlock flags and
     * goes to state 114.
     */
    static void runCareerPlayerSelect() {
        if (GameState.screenPhase == 0) {
            GameState.setCurrentTable(21);
            GameState.characterPickIndex = 0;
            GameState.careerCharacter = GameState.pickableCharacters[GameState.characterPickIndex];
            // resetCareerPlayerSprite writes the fixed sheet 18 into slot 0 on setup and on every
            // move, whichever character is picked.
            resetCareerPlayerSprite();
            GameState.updateObjects(true);
            GameState.screenPhase = 10;
        }
        // Confirm is refused when characterPickIndex is above 2. drawCareerPlayerSelect hides item 0 and the confirm label
        // in that case.
        if ((GameState.tickKeys & 0xc020) != 0x0 && GameState.characterPickIndex <= 2) {
            SceneOps.playSound(5);
            // Sets characterUnlocked[0], characterUnlocked[9] or both from careerCharacter. 9 sets characterUnlocked[0], 0 sets characterUnlocked[9], 5 sets both, and
            // other ids follow characterSideFlags.
            if (GameState.careerCharacter == 9) {
                GameState.characterUnlocked[0] = true;
            }
            else if (GameState.careerCharacter != 0) {
                if (GameState.careerCharacter == 5) {
                    GameState.characterUnlocked[0] = true;
                    GameState.characterUnlocked[9] = true;
                }
                else if (GameState.characterSideFlags[GameState.careerCharacter]) {
                    GameState.characterUnlocked[0] = true;
                }
                else {
                    GameState.characterUnlocked[9] = true;
                }
            }
            else {
                GameState.characterUnlocked[9] = true;
            }
            // The unlock flags are saved before state 114 is entered.
            SceneOps.saveData();
            ScreenOps.changeState(114);
        }
        else if ((GameState.tickKeys & 0x2040) != 0x0) {
            ++GameState.characterPickIndex;
            // characterPickIndex wraps over pickableCharacters in both directions. For example, with 5 entries, 4 + 1 gives 0 and 0
            // - 1 gives 4.
            if (GameState.characterPickIndex >= GameState.pickableCharacters.length) {
                GameState.characterPickIndex = 0;
            }
            GameState.careerCharacter = GameState.pickableCharacters[GameState.characterPickIndex];
            resetCareerPlayerSprite();
            ScreenOps.markRepaint();
        }
        else if ((GameState.tickKeys & 0x1010) != 0x0) {
            --GameState.characterPickIndex;
            if (GameState.characterPickIndex < 0) {
                GameState.characterPickIndex = GameState.pickableCharacters.length - 1;
            }
            GameState.careerCharacter = GameState.pickableCharacters[GameState.characterPickIndex];
            resetCareerPlayerSprite();
            ScreenOps.markRepaint();
        }
        else if ((GameState.tickKeys & 0x10000) != 0x0) {
            ScreenOps.changeState(50);
        }
        // Objects 2 and 3 swap on the index: object 2 shows only at index 0 and object 3 at any
        // other index.
        if (GameState.characterPickIndex == 0) {
            GameState.setObjectEnabled(2, true);
            GameState.setObjectEnabled(3, false);
        }
        else {
            GameState.setObjectEnabled(2, false);
            GameState.setObjectEnabled(3, true);
        }
    }

    /**
     * Writes 18 into column 3 of slot 0 of the current table.
     */
    static void resetCareerPlayerSprite() {
        GameState.activeObjectTable[0][3] = 18;
    }

    static void drawCareerPlayerSelect() {
        // Object 0 is shown for indices 0..2 and hidden above 2, the same bound
        // runCareerPlayerSelect uses to allow confirm.
        if (GameState.characterPickIndex > 2) {
            GameState.setObjectEnabled(0, false);
        }
        else {
            GameState.setObjectEnabled(0, true);
        }
        SceneOps.drawBackBuffer();
        GameState.screenGraphics.setColor(0);
        SpriteSheet.fillRect(GameState.screenGraphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
        GameState.showScreen(4);
        GameState.updateAllObjects();
        ScreenOps.drawLabel(5, 341);
        ScreenOps.drawLabel(4, 336);
        // The confirm soft key (15) appears only while the index allows confirm.
        ScreenOps.setSoftKeys(14, (GameState.characterPickIndex <= 2) ? 15 : -1);
    }

    /**
     * Same step scheme as runAssetLoader over 10 steps. Each call does one case and advances phaseIndex,
     * and steps 1, 4 and 6 only take up a frame.
     */
    static void runCareerLoader() {
        if (GameState.screenPhase == 0) {
            GameState.phaseIndex = 0;
            GameState.phaseLength = 10;
            // tableRedrawFrames is incremented once, in the setup call.
            ++GameState.tableRedrawFrames;
            GameState.screenPhase = 10;
        }
        switch (GameState.phaseIndex) {
            case 0: {
                // Step 0 stops sound. Steps 2 and 3 release sheets 0 and 5 if they are present,
                // before /pub is read in step 5.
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
                // Step 5 loads sheets 25..47 from /pub entries 0..22, builds the images of every
                // palette and drops the raw data with clearData. It then releases the pack.
                ScreenOps.loadPack("/pub");
                for (int i = 25; i < 48; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet = GameState.sprites[i];
                    spriteSheet.load(GameState.resourceData, ScreenOps.packOffset(i - 25));
                    for (int j = 0; j < spriteSheet.paletteCount; ++j) {
                        spriteSheet.buildPaletteImages(j, 0, -1, -1);
                    }
                    spriteSheet.clearData();
                }
                SceneOps.releasePack();
                break;
            }
            case 7: {
                // /pub_2 is opened in step 7 so step 8 can build sheet 34 from it. Step 9 then
                // runs buildPaletteImages(0, 0, -1, -1) and clearData() on that sheet on the next call.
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
                GameState.sprites[34].buildPaletteImages(0, 0, -1, -1);
                GameState.sprites[34].clearData();
                break;
            }
        }
        ++GameState.phaseIndex;
        // Ends with screen 110 when careerCharacterChosen is set and 160 otherwise.
        if (GameState.phaseIndex >= GameState.phaseLength) {
            // careerCharacterChosen is set by runCareerWelcome. The first career load therefore
            // goes to 160, and later loads go to 110.
            ScreenOps.changeState(GameState.careerCharacterChosen ? 110 : 160);
        }
    }

    static void drawAssetLoading() {
        SceneOps.paintLoading();
    }

    /**
     * All the work is done by GameState.runLoadPhase.
     */
    static void runMenuLoader() {
        GameState.runLoadPhase();
    }

    /**
     * Spreads loading over phaseLength (30) calls, one step per call, with phaseIndex counting steps. Numbers
     * without a case are idle frames that keep the count moving.
     */
    static void runAssetLoader() {
        if (GameState.screenPhase == 0) {
            GameState.phaseIndex = 0;
            GameState.phaseLength = 30;
            ++GameState.tableRedrawFrames;
            GameState.screenPhase = 10;
        }
        // steps 0 and 1 fall through into the following steps
        switch (GameState.phaseIndex) {
            case 0: {
                ScreenOps.stopSound();
                // releaseAllAssets keeps only slots 1, 2, 3, 7 and 109, and runGc follows so the
                // freed sheets can be collected before loading starts.
                releaseAllAssets();
                GameState.runGc();
            }
            case 1: {
                // ScreenOps.loadPack(path) must run before the sheets that read GameState.resourceData in the same
                // or later steps.
                ScreenOps.loadPack("/pub");
                // Sheet i takes /pub entry i - 25, so sheets 25..47 are entries 0..22, as in
                // runCareerLoader step 5.
                for (int i = 25; i < 48; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet = GameState.sprites[i];
                    spriteSheet.load(GameState.resourceData, ScreenOps.packOffset(i - 25));
                    for (int j = 0; j < spriteSheet.paletteCount; ++j) {
                        spriteSheet.buildPaletteImages(j, 0, -1, -1);
                    }
                    spriteSheet.clearData();
                }
                SceneOps.releasePack();
            }
            case 2: {
                ScreenOps.loadPack("/mlogo");
                // The venue logo sheets 51..60 come from /mlogo entries 0..9. Unlike the /pub
                // sheets they are only loaded, with no palette images built and no clearData.
                for (int i = 51; i < 61; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet venueLogoSheet = GameState.sprites[i];
                    venueLogoSheet.load(GameState.resourceData, ScreenOps.packOffset(i - 51));
                }
                SceneOps.releasePack();
                break;
            }
            case 4: {
                // /menu opens in step 4 and stays open until step 9 releases it. Step 5 does
                // nothing.
                ScreenOps.loadPack("/menu");
                break;
            }
            case 5: {
                break;
            }
            case 6: {
                // The loop runs for i 4 and 5 but builds only when i is 4, so this step loads just
                // sheet 4 from /menu entry 4. Step 7 does the same for sheet 6.
                for (int i = 4; i < 6; ++i) {
                    if (i != 5) {
                        GameState.sprites[4] = new SpriteSheet();
                        final SpriteSheet menuSheet = GameState.sprites[4];
                        menuSheet.load(GameState.resourceData, ScreenOps.packOffset(4));
                        for (int j = 0; j < menuSheet.paletteCount; ++j) {
                            menuSheet.buildPaletteImages(j, 0, -1, -1);
                        }
                        menuSheet.clearData();
                    }
                }
                break;
            }
            case 7: {
                for (int i = 6; i < 8; ++i) {
                    if (i != 7) {
                        GameState.sprites[6] = new SpriteSheet();
                        final SpriteSheet menuSheet = GameState.sprites[6];
                        menuSheet.load(GameState.resourceData, ScreenOps.packOffset(6));
                        for (int j = 0; j < menuSheet.paletteCount; ++j) {
                            menuSheet.buildPaletteImages(j, 0, -1, -1);
                        }
                        menuSheet.clearData();
                    }
                }
                break;
            }
            case 8: {
                // Sheets 8 and 9 take /menu entries 8 and 9. Only sheet 8 gets palette images and
                // clearData, so sheet 9 keeps its raw data. runMatchLoader later points slots 104
                // and 105 at these two sheets.
                for (int i = 8; i < 10; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet menuSheet = GameState.sprites[i];
                    menuSheet.load(GameState.resourceData, ScreenOps.packOffset(i));
                    if (i != 9) {
                        for (int j = 0; j < menuSheet.paletteCount; ++j) {
                            menuSheet.buildPaletteImages(j, 0, -1, -1);
                        }
                        menuSheet.clearData();
                    }
                }
                break;
            }
            case 9: {
                // Sheets 10..12 are loaded raw from entries 10..12, then /menu is released.
                for (int i = 10; i < 13; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet menuSheet = GameState.sprites[i];
                    menuSheet.load(GameState.resourceData, ScreenOps.packOffset(i));
                }
                SceneOps.releasePack();
                break;
            }
            case 10: {
                ScreenOps.loadPack("/chr1");
                // Sheets 13..24 hold the characters, so sheet 13 + n belongs to character n.
                // releaseUnusedSprites, runVersusScreen and showFirstPick rely on that offset.
                for (int i = 13; i < 15; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet characterSheet = GameState.sprites[i];
                    characterSheet.load(GameState.resourceData, ScreenOps.packOffset(i - 13));
                }
                break;
            }
            case 11: {
                // /chr1 stays open from step 10. Sheet i takes entry i - 13, so sheets 15 and 16
                // are entries 2 and 3.
                for (int i = 15; i < 17; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet characterSheet = GameState.sprites[i];
                    characterSheet.load(GameState.resourceData, ScreenOps.packOffset(i - 13));
                }
                SceneOps.releasePack();
                break;
            }
            case 12: {
                // /chr2 gives sheets 17..20 as entries 0..3 over steps 12 and 13, with the same
                // two-step split as /chr1.
                ScreenOps.loadPack("/chr2");
                for (int i = 17; i < 19; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet characterSheet = GameState.sprites[i];
                    characterSheet.load(GameState.resourceData, ScreenOps.packOffset(i - 17));
                }
                break;
            }
            case 13: {
                for (int i = 19; i < 21; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet characterSheet = GameState.sprites[i];
                    characterSheet.load(GameState.resourceData, ScreenOps.packOffset(i - 17));
                }
                SceneOps.releasePack();
                break;
            }
            case 14: {
                // /chr3 gives sheets 21 and 22 as entries 0 and 1, and step 15 adds sheet 24.
                ScreenOps.loadPack("/chr3");
                for (int i = 21; i < 23; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet characterSheet = GameState.sprites[i];
                    characterSheet.load(GameState.resourceData, ScreenOps.packOffset(i - 21));
                }
                break;
            }
            case 15: {
                for (int i = 23; i < 25; ++i) {
                    // Only sheet 24 is built here, from /chr3 index 3. Sheet 23 is filled by
                    // runMatchLoader step 6 when menuChoice is 4.
                    if (i != 23) {
                        GameState.sprites[24] = new SpriteSheet();
                        final SpriteSheet characterSheet = GameState.sprites[24];
                        characterSheet.load(GameState.resourceData, ScreenOps.packOffset(3));
                    }
                }
                SceneOps.releasePack();
                break;
            }
            case 21: {
                // Step 21 loads sheet 34 from /pub_2 entry 0 and falls through into step 22, which
                // builds palette 0 and clears the data in the same call. Steps 16..20 and 23..29
                // have no case.
                ScreenOps.loadPack("/pub_2");
                GameState.sprites[34] = new SpriteSheet();
                final SpriteSheet spriteSheet13 = GameState.sprites[34];
                spriteSheet13.load(GameState.resourceData, ScreenOps.packOffset(0));
                SceneOps.releasePack();
            }
            case 22: {
                GameState.sprites[34].buildPaletteImages(0, 0, -1, -1);
                GameState.sprites[34].clearData();
                break;
            }
            case 30: {
                GameState.backdropHidden = false;
                break;
            }
        }
        ++GameState.phaseIndex;
        // When the steps are done, redrawWholeScreen is set so drawSoundQuestion repaints. screenAfterLoading >= 0 is used once and
        // reset to -1. selectScreenAfterLoading leads to 80 only when screenAfterLoading is unset, so with both set selectScreenAfterLoading stays for a later
        // load.
        if (GameState.phaseIndex >= GameState.phaseLength) {
            GameState.redrawWholeScreen = true;
            GameState.backdropHidden = false;
            if (GameState.screenAfterLoading >= 0) {
                ScreenOps.changeState(GameState.screenAfterLoading);
                GameState.screenAfterLoading = -1;
            }
            else if (GameState.selectScreenAfterLoading) {
                ScreenOps.changeState(80);
                GameState.selectScreenAfterLoading = false;
            }
            else {
                // When neither screenAfterLoading nor selectScreenAfterLoading asks for anything,
                // loading ends at state 110.
                ScreenOps.changeState(110);
            }
        }
    }

    /**
     * GameState.setCurrentTable(23) runs on every call, before and inside the setup block.
     */
    static void runCareerHub() {
        GameState.setCurrentTable(23);
        if (GameState.screenPhase == 0) {
            GameState.hubSettledTime = 0;
            // hubScrollX holds hubTargetX in 8.8 fixed point. For example, hubTargetX 120 gives 30720, and hubScrollX >> 8 is
            // compared with hubTargetX.
            GameState.hubTargetX = GameState.activeObjectTable[GameState.hubSelection + 2][1];
            GameState.hubScrollX = GameState.hubTargetX << 8;
            GameState.hubWrappedScrollX = 0;
            GameState.updateObjects(true);
            GameState.setCurrentTable(23);
            GameState.screenPhase = 10;
        }
        // Confirm only acts once hubSettledTime > 0. updateHubPan adds to it only after hubScrollX >> 8 equals hubTargetX, and
        // a move resets it, so confirm waits for the pan to settle.
        if ((GameState.tickKeys & 0xc020) != 0x0 && GameState.hubSettledTime > 0) {
            SceneOps.playSound(5);
            // The chosen id picks the route. Ids 67, 68 and 69 also set menuChoice to 2, 3 and 4,
            // while 70 and 40 leave menuChoice as it was.
            switch (GameState.hubEntryIds[GameState.hubSelection]) {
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
            // The method returns after a confirm, so the move and pan code below does not run in
            // that tick. This holds even for an id with no case.
            return;
        }
        if ((GameState.tickKeys & 0x10000) != 0x0) {
            // Back goes to state 116, the same state runCareerWelcome uses for its back route.
            ScreenOps.changeState(116);
            return;
        }
        // hubSelection stays within 0..4. The bounds are checked in the same test as the key mask, so a move
        // past the end does nothing.
        if ((GameState.tickKeys & 0x2040) != 0x0 && GameState.hubSelection < 4) {
            ++GameState.hubSelection;
            GameState.hubSettledTime = 0;
            ScreenOps.markRepaint();
        }
        else if ((GameState.tickKeys & 0x1010) != 0x0 && GameState.hubSelection > 0) {
            --GameState.hubSelection;
            GameState.hubSettledTime = 0;
            ScreenOps.markRepaint();
        }
        // hubTargetX is read again each tick from column 1 of row hubSelection + 2. Table 23 is
        // still current here.
        GameState.hubTargetX = GameState.activeObjectTable[GameState.hubSelection + 2][1];
        updateHubPan();
        // Table 25 holds the overlay. Objects 4 and 5 are hidden, and 0..2 show only while the pan
        // step is under 500 in 8.8 units, which is a little under two pixels per update.
        GameState.setCurrentTable(25);
        GameState.setObjectEnabled(4, false);
        GameState.setObjectEnabled(5, false);
        final boolean hubNearlyStill = Rng.abs(GameState.panStep) < 500;
        GameState.setObjectEnabled(0, hubNearlyStill);
        GameState.setObjectEnabled(1, hubNearlyStill);
        GameState.setObjectEnabled(2, hubNearlyStill);
    }

    private static void updateHubPan() {
        // panStep is zeroed first, so a settled hub reports 0 to the runCareerHub and
        // drawCareerHub tests of abs(panStep) < 500.
        GameState.panStep = 0;
        if (GameState.hubScrollX >> 8 != GameState.hubTargetX) {
            // A quarter of the way to hubTargetX each update, the last 4 pixels in one step.
            GameState.panStep = (GameState.hubTargetX << 8) - GameState.hubScrollX;
            if (Rng.abs(GameState.panStep) > 1024) {
                GameState.panStep >>= 2;
            }
            // For example, target 120 (30720) from 0 gives a step of 7680, then 5760 from 7680.
            // The steps shrink until the gap is 1024 or less, which is then closed in one step.
            GameState.hubScrollX += GameState.panStep;
            // hubWrappedScrollX moves by the same step but is kept within one screen width below.
            // hubScrollX itself is never wrapped.
            GameState.hubWrappedScrollX += GameState.panStep;
            // Wraps hubWrappedScrollX into 0..(screenWidth << 8) - 1. With screenWidth 240 that is 0..61439.
            while (GameState.hubWrappedScrollX < 0) {
                GameState.hubWrappedScrollX += GameState.screenWidth << 8;
            }
            while (GameState.hubWrappedScrollX >= GameState.screenWidth << 8) {
                GameState.hubWrappedScrollX -= GameState.screenWidth << 8;
            }
        }
        else {
            // hubSettledTime grows by lastFrameMillis only while the scroll equals the target. A
            // move resets it to 0 in runCareerHub.
            GameState.hubSettledTime += GameState.lastFrameMillis;
        }
    }

    /**
     * Passes its arguments to GameState.drawSprites with null as the last argument.
     */
    private static void drawHubSprites(final int scrollX, final int start, final int end, final boolean backLayerPass) {
        GameState.drawSprites(scrollX, start, end, backLayerPass, null);
    }

    private static void drawHubStrip() {
        // Table 24 holds the five strip entries, whose column 4 low bit marks the selected one.
        GameState.setCurrentTable(24);
        for (int i = 0; i < 5; ++i) {
            if (i == 0 + GameState.hubSelection) {
                // /2*2 clears the low bit and +1 sets it, so only the row at hubSelection is odd. For
                // example, 7 gives 6 on other rows and 7 on the selected one.
                GameState.activeObjectTable[i][4] = (short)(GameState.activeObjectTable[i][4] / 2 * 2 + 1);
            }
            else {
                GameState.activeObjectTable[i][4] = (short)(GameState.activeObjectTable[i][4] / 2 * 2);
            }
        }
        // Drawing is clipped to the top 210 pixels of the screen and then clipped back to the full
        // screen.
        SpriteSheet.clip(GameState.screenGraphics, 0, 0, GameState.screenWidth, 210);
        // The scroll is passed in whole pixels (hubScrollX >> 8), with a window one screen wide
        // starting there.
        drawHubSprites(GameState.hubScrollX >> 8, GameState.hubScrollX >> 8, (GameState.hubScrollX >> 8) + GameState.screenWidth, false);
        SpriteSheet.clip(GameState.screenGraphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * The title is the selected id from hubEntryIds. Label 72 + hubSelection is drawn only while
     * abs(panStep) < 500, the same test runCareerHub uses for overlay objects 0..2.
     */
    static void drawCareerHub() {
        SceneOps.drawBackBuffer();
        drawHubStrip();
        GameState.showScreen(GameState.hubEntryIds[GameState.hubSelection]);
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
            // When sheet 0 is present, its frame 0 is painted at the origin of the back buffer.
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

    static void runVenueSelect() {
        if (GameState.screenPhase == 0) {
            // On entry the back buffer is filled with colour 0 before table 27 is set up.
            GameState.backGraphics.setColor(0);
            GameState.backGraphics.fillRect(0, 0, GameState.backBuffer.getWidth(), GameState.backBuffer.getHeight());
            GameState.setCurrentTable(27);
            GameState.backdropHidden = false;
            GameState.updateObjects(true);
            // Only when menuChoice is 3 and previousScreenId is not 80 is selectedVenueEntry reset from ScreenOps.venueProgress(). previousScreenId 220 keeps the
            // old selectedVenueEntry, though the clamp to 6 still applies.
            if (GameState.previousScreenId != 80 && GameState.menuChoice == 3) {
                if (GameState.previousScreenId != 220) {
                    // ScreenOps.venueProgress() - 3 is the last unlocked entry. For example, venueProgress() of 5 gives selectedVenueEntry 2,
                    // because entries below venueProgress() - 2 (0..2) are unlocked.
                    GameState.selectedVenueEntry = ScreenOps.venueProgress() - 2 - 1;
                }
                // The clamp keeps selectedVenueEntry within the seven entries 0..6 that the moves
                // below wrap over.
                if (GameState.selectedVenueEntry >= 7) {
                    GameState.selectedVenueEntry = 6;
                }
            }
            refreshVenueEntry();
            // inventoryNoticeShown starts false. While it is set, moves are ignored and confirm
            // only clears it.
            GameState.inventoryNoticeShown = false;
            GameState.screenPhase = 10;
        }
        // Arrow buttons 5 and 6 of table 27 are polled every tick, after setup.
        GameState.handleArrowButtonsAt(27, 5, 6, 1);
        ScreenOps.applyButtons(27, 5, 6, 1);
        if ((GameState.tickKeys & 0x2040) != 0x0 && !GameState.inventoryNoticeShown) {
            // selectedVenueEntry wraps over the seven entries 0..6 in both directions.
            GameState.selectedVenueEntry = (GameState.selectedVenueEntry + 1) % 7;
            refreshVenueEntry();
            ScreenOps.markRepaint();
        }
        else if ((GameState.tickKeys & 0x1010) != 0x0 && !GameState.inventoryNoticeShown) {
            if (GameState.selectedVenueEntry == 0) {
                GameState.selectedVenueEntry = 6;
            }
            else {
                --GameState.selectedVenueEntry;
            }
            refreshVenueEntry();
            ScreenOps.markRepaint();
        }
        else if ((GameState.tickKeys & 0xc020) != 0x0) {
            if (!GameState.inventoryNoticeShown) {
                // Entries from venueProgress() - 2 upward are locked, so confirm leaves only for unlocked
                // ones. With venueProgress() 5 that means selectedVenueEntry 0, 1 or 2.
                if (GameState.selectedVenueEntry < ScreenOps.venueProgress() - 2) {
                    ScreenOps.changeState(80);
                }
            }
            else {
                GameState.inventoryNoticeShown = false;
            }
            // The sound plays and the screen repaints on every confirm, including one on a locked
            // entry that does not leave.
            SceneOps.playSound(5);
            ScreenOps.markRepaint();
        }
        else if ((GameState.tickKeys & 0x10000) != 0x0) {
            // Back returns to state 110.
            ScreenOps.changeState(110);
        }
    }

    private static void refreshVenueEntry() {
        // venueIndex is the entry number itself, so entries 0..6 use logo sheets 51..57.
        GameState.rivalCharacter = ScreenOps.characterAt(GameState.selectedVenueEntry);
        GameState.venueIndex = GameState.selectedVenueEntry;
        GameState.setCurrentTable(27);
        // Locked entries hide row 1. Unlocked ones point it at sheet 51 + venueIndex, one of the sheets
        // 51..60 that runAssetLoader loads from /mlogo.
        if (GameState.selectedVenueEntry - (ScreenOps.venueProgress() - 2) >= 0) {
            GameState.activeObjectTable[1][6] = 0;
        }
        else {
            GameState.activeObjectTable[1][6] = 1;
            GameState.activeObjectTable[1][3] = (short)(51 + GameState.venueIndex);
        }
        GameState.setCurrentTable(28);
        // Row 3 shows the character sprite 13 + mapCharacter(rivalCharacter) only once that venueOpen flag is set.
        if (GameState.venueOpen[ScreenOps.characterAt(GameState.selectedVenueEntry)]) {
            GameState.activeObjectTable[3][6] = 1;
            GameState.activeObjectTable[3][3] = (short)(13 + ScreenOps.mapCharacter(GameState.rivalCharacter));
        }
        else {
            GameState.activeObjectTable[3][6] = 0;
        }
    }

    static void drawVenueSelect() {
        SceneOps.drawBackBuffer();
        GameState.setCurrentTable(27);
        GameState.updateAllObjects();
        // The clip is reset to the full screen between the two tables.
        SpriteSheet.clip(GameState.screenGraphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
        GameState.showScreen(68);
        GameState.setCurrentTable(28);
        GameState.updateAllObjects();
        // lockedOffset < 0 means unlocked, 0 is the first locked entry (its price shows when purchaseEnabled
        // holds), and > 0 is further out. With venueProgress() 5: selectedVenueEntry 2 gives -1, 3 gives 0, 5 gives 2.
        final int lockedOffset = GameState.selectedVenueEntry - (ScreenOps.venueProgress() - 2);
        if (lockedOffset < 0) {
            ScreenOps.drawLabel(6, 348 + GameState.selectedVenueEntry);
        }
        else if (GameState.purchaseEnabled && lockedOffset == 0) {
            // For the first locked entry with purchaseEnabled, keyGroupBytes[entry] fills number
            // slot 0 of text 407.
            SceneOps.setNumber(0, GameState.keyGroupBytes[GameState.selectedVenueEntry]);
            ScreenOps.drawLabel(6, 407);
        }
        else {
            ScreenOps.drawLabel(6, 137);
        }
        if (lockedOffset >= 0) {
            GameState.drawText(724);
            // Locked entries quote text 348 + selectedVenueEntry - 1, the name of the entry just before them.
            GameState.buildTemplate(348 + GameState.selectedVenueEntry - 1);
            GameState.drawText(7, ScreenOps.textBuffer());
        }
        // While the notice flag is set, table 29 and text 138 are drawn on top of the rest.
        if (GameState.inventoryNoticeShown) {
            GameState.setCurrentTable(29);
            GameState.updateAllObjects();
            ScreenOps.drawLabel(4, 138);
        }
        // Right soft key: 15 for an unlocked entry, 725 for the first locked entry when
        // purchaseEnabled holds, and none otherwise.
        ScreenOps.setSoftKeys(14, (lockedOffset < 0) ? 15 : ((GameState.purchaseEnabled && lockedOffset == 0) ? 725 : -1));
    }

    static void runHelpMenu() {
        // Sound 9 is started again on each tick it is not playing, as long as music is on and
        // menuMusicAllowed holds.
        if (!ScreenOps.isMusicPlaying() && GameState.musicEnabled && GameState.menuMusicAllowed) {
            SceneOps.playSound(9);
        }
        if (GameState.screenPhase == 0) {
            if (GameState.matchMenuOpen) {
                GameState.setCurrentTable(55);
                GameState.updateObjectsAt(GameState.scrollDelta, 0, true);
                GameState.drawBackground(GameState.backGraphics);
            }
            GameState.resetCurrentTimers(!GameState.matchMenuOpen);
            GameState.setMenu(GameState.helpMenuEntryIds, 7, 4);
            ScreenOps.prepareOptionsMenu();
            // From the match menu, entry 60 (which leads to state 130) is hidden with flag 0x1.
            if (GameState.matchMenuOpen) {
                ScreenOps.setItemFlags(60, 1);
            }
            GameState.setCurrentTable(10);
            GameState.updateObjects(true);
            GameState.screenPhase = 10;
        }
        final int key = GameState.handleMenuInput();
        // Same frame rule as runOptionsMenu, on slots 3..6 of table 10: a hidden entry disables
        // its slot, and the selected entry takes frame 26 while touchPressHighlight holds.
        for (int i = 0; i < 4; ++i) {
            if ((GameState.menuEntryFlags[i] & 0x1) != 0x0) {
                GameState.setObjectEnabledAt(10, 3 + i, false);
            }
            else {
                GameState.setObjectEnabledAt(10, 3 + i, true);
                GameState.setObjectFrameAt(10, 3 + i, (GameState.menuScrollTop + i == GameState.menuSelection && GameState.touchPressHighlight) ? 26 : 25);
            }
        }
        if (key < 0) {
            if (GameState.matchMenuOpen) {
                GameState.gotoScreen(300);
                ++GameState.framesToSkipRender;
            }
            else {
                // Leaving outside a match stops the sound, goes to state 50 and sets
                // menuMusicAllowed afterwards.
                ScreenOps.stopSound();
                ScreenOps.changeState(50);
                GameState.menuMusicAllowed = true;
            }
        }
        else if (key > 0) {
            // A choice plays sound 9 if music is on, before the route is taken.
            if (GameState.musicEnabled) {
                SceneOps.playSound(9);
            }
            // Entries 55 and 57 open help pages with topics 55 and 162. runHelpPage draws topic
            // 162 as a built text with fixed numbers, and 56 goes to state 80.
            switch (key) {
                case 60: {
                    ScreenOps.changeState(130);
                    break;
                }
                case 55: {
                    GameState.textPageTopic = 55;
                    ScreenOps.changeState(240);
                    break;
                }
                case 56: {
                    ScreenOps.changeState(80);
                    break;
                }
                case 57: {
                    GameState.textPageTopic = 162;
                    ScreenOps.changeState(240);
                    break;
                }
            }
        }
    }

    static void drawHelpMenu() {
        SceneOps.drawBackBuffer();
        GameState.showScreen(58);
        GameState.updateAllObjects();
        ScreenOps.refresh();
        GameState.fontSheets[0].setPalette(0);
        ScreenOps.setSoftKeys(14, -1);
    }

    static void runLessonSelect() {
        if (GameState.screenPhase == 0) {
            GameState.setCurrentTable(11);
            // The menu rows come from lessonEntryIds, with the cursor on entry 0 and four visible
            // rows.
            ScreenOps.setMenuRows(GameState.lessonEntryIds, 4);
            GameState.menuSelection = 0;
            GameState.menuVisibleRows = 4;
            ScreenOps.resetObjects();
            refreshLessonMarks();
            GameState.updateObjects(true);
            GameState.screenPhase = 10;
        }
        // firstRow is read before and after handleMenuInput(). If the list scrolled, the flags of the visible
        // rows are rebuilt for the new first row.
        final int firstRow = ScreenOps.firstVisibleRow();
        GameState.handleArrowButtons(12, 13, 0);
        final int key = GameState.handleMenuInput();
        if (ScreenOps.firstVisibleRow() != firstRow) {
            ScreenOps.resetObjects();
            refreshLessonMarks();
        }
        GameState.setArrowStates(12, 13, 0);
        if (key < 0) {
            ScreenOps.changeState(120);
        }
        else if (key > 0) {
            // Ids 61..64 choose lessons 0..3. Any other id leaves lessonIndex as it was.
            switch (key) {
                case 61: {
                    GameState.lessonIndex = 0;
                    break;
                }
                case 62: {
                    GameState.lessonIndex = 1;
                    break;
                }
                case 63: {
                    GameState.lessonIndex = 2;
                    break;
                }
                case 64: {
                    GameState.lessonIndex = 3;
                    break;
                }
            }
            GameState.lessonChainActive = false;
            // menuChoice 5 is the value runOptionsMenu, runPromptScreen, runPlayAgainPrompt and
            // drawGameplay test for the lesson path.
            GameState.menuChoice = 5;
            GameState.lessonChainActive = false;
            // careerCharacter keeps its value when careerCharacterChosen is set, otherwise it takes pickedPlayerCharacter. rivalCharacter then becomes 0 when
            // characterSideFlags[careerCharacter] holds and 9 when it does not.
            GameState.careerCharacter = (GameState.careerCharacterChosen ? GameState.careerCharacter : GameState.pickedPlayerCharacter);
            GameState.rivalCharacter = (GameState.characterSideFlags[GameState.careerCharacter] ? 0 : 9);
            ScreenOps.changeState(370);
        }
    }

    /**
     * Sets the object state of slots 8 onward to 1 or 0 from lessonDoneBits, for the rows
     * currently visible. Callers run it on setup and after a scroll.
     */
    private static void refreshLessonMarks() {
        final int firstRow = ScreenOps.firstVisibleRow();
        for (int i = 0; i < ScreenOps.visibleRowCount(); ++i) {
            // << binds looser than +, so the bit is firstRow + i. For example, first row 2 and
            // slot 1 test bit 3 of lessonDoneBits.
            if ((GameState.lessonDoneBits & 1 << firstRow + i) != 0x0) {
                GameState.setObjectState(8 + i, 1);
            }
            else {
                GameState.setObjectState(8 + i, 0);
            }
        }
    }

    static void drawLessonSelect() {
        SceneOps.drawBackBuffer();
        GameState.showScreen(60);
        GameState.updateAllObjects();
        ScreenOps.refresh();
        ScreenOps.setSoftKeys(14, 15);
    }

    static void runCareerWelcome() {
        if (GameState.screenPhase == 0) {
            // Setup starts on page 0 and refreshes table 23. The page count and marker are worked
            // out on every tick in table 19.
            GameState.textPageIndex = 0;
            GameState.setCurrentTable(23);
            GameState.updateObjects(true);
            GameState.screenPhase = 10;
        }
        GameState.setCurrentTable(19);
        // The page count is worked out again each tick from text 96 laid out for slot 5 of table
        // 19.
        GameState.textPageCount = ScreenOps.countTextPages(5, 96);
        // The next-page marker (row 7) shows only while index < count - 1. 0x900 only moves on to a page
        // that exists.
        final boolean hasMorePages = GameState.textPageIndex < GameState.textPageCount - 1;
        GameState.activeObjectTable[7][6] = (short)(hasMorePages ? 1 : 0);
        // Confirm ends the welcome on any page, while 0x900 only pages forward.
        if ((GameState.tickKeys & 0xc020) != 0x0 || (GameState.tickKeys & 0x900) != 0x0) {
            if ((GameState.tickKeys & 0xc020) != 0x0) {
                // careerCharacterChosen is saved, so later runs of runCareerLoader end at 110
                // instead of 160.
                GameState.careerCharacterChosen = true;
                SceneOps.saveData();
                ScreenOps.changeState(110);
                SceneOps.playSound(5);
            }
            else if (hasMorePages) {
                ++GameState.textPageIndex;
                ScreenOps.markRepaint();
            }
        }
        else if ((GameState.tickKeys & 0x10000) != 0x0) {
            // screenAfterLoading 150 is read by runAssetLoader, which takes screenAfterLoading >= 0 as its next target and resets it
            // to -1.
            GameState.screenAfterLoading = 150;
            ScreenOps.changeState(116);
            SceneOps.playSound(5);
        }
        else if ((GameState.tickKeys & 0x8000) != 0x0) {
            GameState.careerCharacterChosen = true;
            SceneOps.saveData();
            ScreenOps.changeState(110);
            SceneOps.playSound(5);
        }
    }

    static void drawCareerWelcome() {
        SceneOps.drawBackBuffer();
        GameState.showScreen(34);
        GameState.updateAllObjects();
        ScreenOps.drawLabelPage(5, 96, GameState.textPageIndex);
        // Right soft key 16 while textPageIndex is within the page count, and 15 when it is past
        // it.
        if (GameState.textPageIndex <= GameState.textPageCount - 1) {
            ScreenOps.setSoftKeys(14, 16);
        }
        else {
            ScreenOps.setSoftKeys(14, 15);
        }
    }

    static void runChallengeSetSelect() {
        if (GameState.screenPhase == 0) {
            GameState.setCurrentTable(31);
            // The set list comes from challengeGroupEntryIds. The set marks are worked out once,
            // at setup, from challengeStates.
            ScreenOps.setMenuRows(GameState.challengeGroupEntryIds, 6);
            ScreenOps.prepareOptionsMenu();
            refreshSetMarks();
            GameState.updateObjects(true);
            GameState.screenPhase = 10;
        }
        GameState.handleArrowButtons(15, 14, 0);
        GameState.setArrowStates(15, 14, 0);
        final int key = GameState.handleMenuInput();
        GameState.setArrowStates(15, 14, 0);
        if (key < 0) {
            ScreenOps.changeState(110);
        }
        else if (key > 0) {
            // Ids 97..100 choose challenge groups 0..3, and state 180 follows. Any other positive
            // id keeps the old challengeGroup.
            switch (key) {
                case 97: {
                    GameState.challengeGroup = 0;
                    break;
                }
                case 98: {
                    GameState.challengeGroup = 1;
                    break;
                }
                case 99: {
                    GameState.challengeGroup = 2;
                    break;
                }
                case 100: {
                    GameState.challengeGroup = 3;
                    break;
                }
            }
            ScreenOps.changeState(180);
        }
    }

    /**
     * A set shows state 1 only when all eight of its challenges have low bits 2, the state
     * refreshChallengeMarks also shows as 1. For example, seven at 2 and one at 1 give 0.
     */
    private static void refreshSetMarks() {
        for (int i = 0; i < 4; ++i) {
            int cleared = 0;
            for (int j = 0; j < 8; ++j) {
                if ((GameState.challengeStates[i][j] & 0x3) == 0x2) {
                    ++cleared;
                }
                // The state is written on the last pass of the inner loop, after all eight entries
                // have been counted.
                if (j == 7) {
                    GameState.setObjectState(10 + i, (short)((cleared == 8) ? 1 : 0));
                }
            }
        }
    }

    static void drawChallengeSetSelect() {
        SceneOps.drawBackBuffer();
        GameState.showScreen(101);
        GameState.updateAllObjects();
        ScreenOps.refresh();
        ScreenOps.setSoftKeys(14, 15);
    }

    static void runChallengeSelect() {
        if (GameState.screenPhase == 0) {
            // menuChoice 4 is set on entry and the demo flag is cleared. beginMatch and
            // drawGameplay test both.
            GameState.menuChoice = 4;
            GameState.challengeDemoActive = false;
            GameState.setCurrentTable(32);
            // challengeGroup 0..3 selects group0ChallengeIds, group1ChallengeIds, group2ChallengeIds or group3ChallengeIds. Any other challengeGroup falls to group3ChallengeIds.
            final int[] entries = (GameState.challengeGroup == 0) ? GameState.group0ChallengeIds : ((GameState.challengeGroup == 1) ? GameState.group1ChallengeIds : ((GameState.challengeGroup == 2) ? GameState.group2ChallengeIds : GameState.group3ChallengeIds));
            GameState.setMenu(entries, 6, 4);
            GameState.menuSelection = 0;
            ScreenOps.prepareOptionsMenu();
            // Challenges whose low two bits are 0 get item flag 4, which drawChallengeSelect reads
            // as priced. Each group list must hold at least eight ids.
            for (int i = 0; i < 8; ++i) {
                if ((GameState.challengeStates[GameState.challengeGroup][i] & 0x3) == 0x0) {
                    ScreenOps.setItemFlags(entries[i], 4);
                }
            }
            refreshChallengeMarks();
            GameState.updateObjects(true);
            GameState.screenPhase = 10;
        }
        GameState.handleArrowButtons(19, 20, 0);
        GameState.setArrowStates(19, 20, 0);
        // As in runLessonSelect, the first visible row is read around handleMenuInput so the marks
        // are rebuilt after a scroll.
        final int firstRow = ScreenOps.firstVisibleRow();
        final int key = GameState.handleMenuInput();
        if (ScreenOps.firstVisibleRow() != firstRow) {
            refreshChallengeMarks();
        }
        if (key < 0) {
            ScreenOps.changeState(170);
        }
        else if (key > 0) {
            // challengeId packs group and row as challengeGroup * 8 + menuSelection. For example, group 2 row 5 gives 21.
            // beginMatch reverses this.
            GameState.challengeId = GameState.challengeGroup * 8 + GameState.menuSelection;
            // The player and rival are chosen as in runLessonSelect before state 370.
            GameState.careerCharacter = (GameState.careerCharacterChosen ? GameState.careerCharacter : GameState.pickedPlayerCharacter);
            GameState.rivalCharacter = (GameState.characterSideFlags[GameState.careerCharacter] ? 0 : 9);
            ScreenOps.changeState(370);
        }
    }

    /**
     * For each visible row: state 2 shows mark 10 + i with state 1, state 1 shows it with state 0,
     * and state 0 shows object 14 + i instead. State 3 leaves both objects as they were.
     */
    private static void refreshChallengeMarks() {
        final int firstRow = ScreenOps.firstVisibleRow();
        for (int i = 0; i < ScreenOps.visibleRowCount(); ++i) {
            final int state = GameState.challengeStates[GameState.challengeGroup][firstRow + i] & 0x3;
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

    static void drawChallengeSelect() {
        // priced is the flag 4 set at setup for challenges whose low bits are still 0.
        final boolean priced = (GameState.menuEntryFlags[GameState.menuSelection] & 0x4) != 0x0;
        SceneOps.drawBackBuffer();
        GameState.showScreen(97 + GameState.challengeGroup);
        GameState.updateAllObjects();
        ScreenOps.refresh();
        if (priced) {
            if (GameState.purchaseEnabled) {
                // The price shown is spawnTypes[0] for rows 0..5 and spawnTypes[1] for rows 6 and
                // 7.
                SceneOps.setNumber(0, GameState.menuSelection < 6 ? GameState.spawnTypes[0] : GameState.spawnTypes[1]);
                ScreenOps.drawLabel(24, 407);
            }
            else {
                ScreenOps.drawLabel(24, 135);
            }
        }
        // The confirm soft key appears unless the row is priced and purchaseEnabled is off.
        if (!priced || GameState.purchaseEnabled) {
            ScreenOps.setSoftKeys(14, 15);
        }
        else {
            ScreenOps.setSoftKeys(14, -1);
        }
    }

    static void runHelpPage() {
        if (GameState.screenPhase == 0) {
            if (GameState.matchMenuOpen) {
                GameState.setCurrentTable(55);
                GameState.updateObjectsAt(GameState.scrollDelta, 0, true);
                GameState.drawBackground(GameState.backGraphics);
            }
            GameState.helpPage = 0;
            GameState.helpItemRow = 0;
            // Topic 55 uses table 34 and every other topic uses table 33. The arrow and row
            // handling below follow the same split.
            if (GameState.textPageTopic == 55) {
                GameState.setCurrentTable(34);
            }
            else {
                GameState.setCurrentTable(33);
            }
            GameState.updateObjects(true);
            switch (GameState.textPageTopic) {
                default: {
                    GameState.helpTitleId = GameState.textPageTopic;
                    // textPageTopic 43..46 map to helpTitleId 154 + 2 * (textPageTopic - 43) and helpTextId helpTitleId + 1. For example, textPageTopic 45
                    // gives 158 and 159. Other textPageTopic values keep helpTitleId = textPageTopic and leave helpTextId as it was.
                    if (GameState.textPageTopic == 43) {
                        GameState.helpTitleId = 154;
                    }
                    else if (GameState.textPageTopic == 44) {
                        GameState.helpTitleId = 156;
                    }
                    else if (GameState.textPageTopic == 45) {
                        GameState.helpTitleId = 158;
                    }
                    else if (GameState.textPageTopic == 46) {
                        GameState.helpTitleId = 160;
                    }
                    if (GameState.textPageTopic == 43) {
                        GameState.helpTextId = 155;
                        break;
                    }
                    if (GameState.textPageTopic == 44) {
                        GameState.helpTextId = 157;
                        break;
                    }
                    if (GameState.textPageTopic == 45) {
                        GameState.helpTextId = 159;
                        break;
                    }
                    if (GameState.textPageTopic == 46) {
                        GameState.helpTextId = 161;
                        break;
                    }
                    break;
                }
                case 162: {
                    GameState.helpTitleId = GameState.textPageTopic;
                    GameState.helpTextId = 163;
                    // For textPageTopic 162 the text is built from 163 plus four 427 parts, with 100, 200,
                    // 100 and 500 put in slots 0..3. labelPageCount then counts pages of this built text
                    // instead of text helpTextId.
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
                    GameState.helpTitleId = GameState.textPageTopic;
                    break;
                }
            }
            // Only the 162 case sets helpTextId to 163, so this test picks the built text for that
            // topic.
            if (GameState.helpTextId == 163) {
                GameState.labelPageCount = GameState.measureText(1, ScreenOps.textBuffer(), -1);
            }
            else {
                GameState.labelPageCount = ScreenOps.countTextPages(1, GameState.helpTextId);
            }
            GameState.screenPhase = 10;
        }
        if (GameState.textPageTopic == 55) {
            GameState.activeObjectTable[4][6] = 1;
            GameState.activeObjectTable[5][6] = 1;
            // For textPageTopic 55 helpItemRow steps by 2 over 0..16 and wraps, giving nine positions. Row 7 shows for
            // helpItemRow below 6 or 14, and row 8 for helpItemRow above 4 except 14.
            GameState.activeObjectTable[7][6] = (short)((GameState.helpItemRow < 6 || GameState.helpItemRow == 14) ? 1 : 0);
            GameState.activeObjectTable[8][6] = (short)((GameState.helpItemRow > 4 && GameState.helpItemRow != 14) ? 1 : 0);
            // For topic 55, object 10 moves to y 70 at helpItemRow 14 and sits at y 50 otherwise.
            if (GameState.helpItemRow == 14) {
                GameState.setObjectY(10, (short)70);
            }
            else {
                GameState.setObjectY(10, (short)50);
            }
        }
        else {
            // Other menus page through helpPage 0..2 with wrap, and labelHasMorePages records that more than one page
            // exists.
            GameState.labelHasMorePages = (GameState.helpPage < GameState.labelPageCount - 1);
            GameState.activeObjectTable[5][6] = 1;
            GameState.activeObjectTable[6][6] = 1;
        }
        if (GameState.textPageTopic == 55) {
            GameState.handleArrowButtonsAt(34, 4, 5, 0);
            GameState.setArrowStates(4, 5, 0);
        }
        else {
            GameState.handleArrowButtonsAt(33, 5, 6, 0);
            GameState.setArrowStates(5, 6, 0);
        }
        // 0x900 moves forward and 0x404 back, through helpItemRow for topic 55 or helpPage
        // otherwise. 0x10000 returns to previousScreenId.
        if ((GameState.tickKeys & 0x900) != 0x0) {
            if (GameState.textPageTopic == 55) {
                GameState.helpItemRow += 2;
                if (GameState.helpItemRow > 16) {
                    GameState.helpItemRow = 0;
                }
            }
            else {
                ++GameState.helpPage;
                if (GameState.helpPage > 2) {
                    GameState.helpPage = 0;
                    ScreenOps.markRepaint();
                }
            }
            ScreenOps.markRepaint();
        }
        else if ((GameState.tickKeys & 0x404) != 0x0) {
            if (GameState.textPageTopic == 55) {
                GameState.helpItemRow -= 2;
                if (GameState.helpItemRow < 0) {
                    GameState.helpItemRow = 16;
                }
            }
            else {
                --GameState.helpPage;
                if (GameState.helpPage < 0) {
                    GameState.helpPage = 2;
                }
            }
            ScreenOps.markRepaint();
        }
        else if ((GameState.tickKeys & 0x10000) != 0x0) {
            // Leaving from the match menu refreshes the match table and the background first, as
            // setup does.
            if (GameState.matchMenuOpen) {
                GameState.setCurrentTable(55);
                GameState.updateObjectsAt(GameState.scrollDelta, 0, true);
                GameState.drawBackground(GameState.backGraphics);
            }
            ScreenOps.changeState(GameState.previousScreenId);
        }
    }

    static void drawHelpPage() {
        SceneOps.drawBackBuffer();
        GameState.showScreen(GameState.helpTitleId);
        GameState.updateAllObjects();
        // Column 9 of row 1 takes channelPriority[helpPage], so that array needs at least three
        // entries for pages 0..2.
        GameState.activeObjectTable[1][9] = GameState.channelPriority[GameState.helpPage];
        if (GameState.textPageTopic == 162) {
            // Topic 162 draws page helpPage of the text held by ScreenOps.textBuffer(), the text
            // built in runHelpPage's setup.
            GameState.drawTextAt(1, ScreenOps.textBuffer(), GameState.helpPage);
        }
        else if (GameState.textPageTopic == 55) {
            // Each helpItemRows row holds [0], [1] as arguments, [2], [3] as slot and text id, and [4]
            // choosing setObjectState or setObjectFrame. Row helpItemRow + 1 is read too, so helpItemRows needs at least 18 rows, and [0] of -1
            // hides rows 11 and 12.
            ScreenOps.drawLabel(GameState.helpItemRows[GameState.helpItemRow][2], GameState.helpItemRows[GameState.helpItemRow][3]);
            if (GameState.helpItemRows[GameState.helpItemRow][4] == 1) {
                GameState.setObjectState(GameState.helpItemRows[GameState.helpItemRow][0], GameState.helpItemRows[GameState.helpItemRow][1]);
            }
            else {
                GameState.setObjectFrame(GameState.helpItemRows[GameState.helpItemRow][0], GameState.helpItemRows[GameState.helpItemRow][1]);
            }
            if (GameState.helpItemRows[GameState.helpItemRow + 1][0] != -1) {
                ScreenOps.drawLabel(GameState.helpItemRows[GameState.helpItemRow + 1][2], GameState.helpItemRows[GameState.helpItemRow + 1][3]);
                GameState.setObjectFrame(GameState.helpItemRows[GameState.helpItemRow + 1][0], GameState.helpItemRows[GameState.helpItemRow + 1][1]);
                GameState.drawObjectAt(GameState.helpItemRows[GameState.helpItemRow + 1][0], 0, 0, false);
            }
            else {
                GameState.activeObjectTable[11][6] = 0;
                GameState.activeObjectTable[12][6] = 0;
            }
        }
        else {
            ScreenOps.drawLabelPage(1, GameState.helpTextId, GameState.helpPage);
        }
        // The palette of fontSheets[0] is saved and restored around the soft keys so they draw with font 0
        // without changing what follows.
        final int savedFontPalette = GameState.fontSheets[0].palette;
        GameState.fontSheets[0].setPalette(0);
        ScreenOps.setSoftKeys(14, -1);
        GameState.fontSheets[0].setPalette(savedFontPalette);
    }

    static void runTournamentBracket() {
        if (GameState.screenPhase == 0) {
            // menuChoice is set to 2 on every entry. The back route may switch it to 3 before
            // leaving.
            GameState.menuChoice = 2;
            GameState.setCurrentTable(45);
            GameState.updateObjects(true);
            // tournamentRound of -1 is set by runGameTypeSelect before entering, and it starts a new bracket. Any
            // later entry settles the previous round as a player win, unless skipBracketResolve was set by
            // runPromptScreen, in which case the round is left as is and skipBracketResolve is cleared.
            if (GameState.tournamentRound == -1) {
                // resetBracket draws a new quarter-final with the player in a random slot.
                // computeTournamentPrize then sums the opponents, before tournamentRound is set to
                // 0.
                resetBracket(false);
                computeTournamentPrize();
                GameState.tournamentRound = 0;
                GameState.tileColumn = 0;
            }
            else if (!GameState.skipBracketResolve) {
                resolveBracketRound(true);
            }
            else {
                GameState.skipBracketResolve = false;
            }
            // layoutBracket resets the table slots for the current round after any resolve, so the
            // round just settled keeps the frames resolveBracketRound wrote.
            layoutBracket();
            // When bracketFirstRound + tournamentRound is 3 or more the last bracket is reached. From then on confirm pays out
            // tournamentPrize instead of starting another match.
            if (GameState.bracketFirstRound + GameState.tournamentRound >= 3) {
                SceneOps.unlockAward(23);
            }
            // Awards 8 and 17 are unlocked on each entry in rounds 1 and 2.
            if (GameState.tournamentRound == 1) {
                SceneOps.unlockAward(8);
            }
            if (GameState.tournamentRound == 2) {
                SceneOps.unlockAward(17);
            }
            // The reveal starts again from the first entry on each entry.
            GameState.bracketRevealedCount = 0;
            GameState.bracketRevealTimer = 0;
            GameState.screenPhase = 10;
        }
        // The first layout slot depends on which array bracketRounds holds for this round: quarterFinalBracket 7, semiFinalBracket 15, finalBracket
        // 19, any other 21. layoutBracket and resolveBracketRound must keep the same mapping.
        final int[] bracket = GameState.bracketRounds[GameState.bracketFirstRound + GameState.tournamentRound];
        int firstSlot;
        if (bracket == GameState.quarterFinalBracket) {
            firstSlot = 7;
        }
        else if (bracket == GameState.semiFinalBracket) {
            firstSlot = 15;
        }
        else if (bracket == GameState.finalBracket) {
            firstSlot = 19;
        }
        else {
            firstSlot = 21;
        }
        // Reveals one bracket entry each time bracketRevealTimer passes 300, then clears bracketRevealTimer. bracketRevealTimer only grows in the
        // final else, so it also stops while a key mask is held.
        if (GameState.bracketRevealedCount < bracket.length) {
            if (GameState.bracketRevealTimer > 300) {
                // A revealed entry shows frame 14 + character in column 4. For example, character
                // 3 gives 17.
                GameState.activeObjectTable[firstSlot + GameState.bracketRevealedCount][4] = (short)(14 + bracket[GameState.bracketRevealedCount]);
                ++GameState.bracketRevealedCount;
                GameState.bracketRevealTimer = 0;
            }
        }
        else if (GameState.bracketFirstRound + GameState.tournamentRound < 3) {
            // The highlight base is 22, 30 or 34 for quarter-final, semi-final and any other
            // round, and playerBracketSlot indexes from there.
            int highlight;
            if (bracket == GameState.quarterFinalBracket) {
                highlight = 22;
            }
            else if (bracket == GameState.semiFinalBracket) {
                highlight = 30;
            }
            else {
                highlight = 34;
            }
            // The player's pair pulses with bracketRevealTimer % 500. The second call picks the partner row: +1
            // for an even playerBracketSlot, -1 for an odd one.
            GameState.setObjectFrame(highlight + GameState.playerBracketSlot, (GameState.bracketRevealTimer % 500 > 250) ? 0 : 1);
            GameState.setObjectFrame(highlight + GameState.playerBracketSlot + ((GameState.playerBracketSlot % 2 == 0) ? 1 : -1), (GameState.bracketRevealTimer % 500 > 250) ? 0 : 1);
        }
        // Back works only before the last bracket. From round 0 it goes to state 80; from later
        // rounds it opens prompt 693 with promptAction 14, whose cancel returns here through
        // skipBracketResolve.
        if ((GameState.tickKeys & 0x10000) != 0x0) {
            if (GameState.bracketFirstRound + GameState.tournamentRound < 3) {
                // A selectedGameTypeId of 47 or more switches menuChoice to 3 before leaving.
                if (GameState.selectedGameTypeId >= 47) {
                    GameState.menuChoice = 3;
                }
                if (GameState.tournamentRound > 0) {
                    GameState.openPrompt(693, 1, GameState.screenId, 14, 45, 19);
                }
                else {
                    ScreenOps.changeState(80);
                }
            }
        }
        else if ((GameState.tickKeys & 0xc020) != 0x0 && GameState.bracketRevealedCount >= bracket.length) {
            SceneOps.playSound(5);
            if (GameState.bracketFirstRound + GameState.tournamentRound < 3) {
                // playerBracketSlot / 2 * 2 equals playerBracketSlot only when playerBracketSlot is even. An even playerBracketSlot takes its opponent from playerBracketSlot
                // + 1 and an odd playerBracketSlot from playerBracketSlot - 1. For example, playerBracketSlot 3 faces bracket[2] and playerBracketSlot 4 faces
                // bracket[5].
                if (GameState.playerBracketSlot == GameState.playerBracketSlot / 2 * 2) {
                    GameState.rivalCharacter = bracket[GameState.playerBracketSlot + 1];
                }
                else {
                    GameState.rivalCharacter = bracket[GameState.playerBracketSlot / 2 * 2];
                }
                // The venue follows the opponent through venueOf before state 210.
                GameState.venueIndex = ScreenOps.venueOf(GameState.rivalCharacter);
                ScreenOps.changeState(210);
            }
            else {
                // After the last round the prize is added to cashTotal and saved, then state 390
                // follows.
                GameState.cashTotal += GameState.tournamentPrize;
                SceneOps.saveData();
                ScreenOps.changeState(390);
            }
        }
        else {
            GameState.bracketRevealTimer += GameState.lastFrameMillis;
        }
    }

    /**
     * Resets the bracket table for the current round. Slots from the round's first slot to 20 get
     * frame 26, slot 21 gets 27, highlights 22..35 get 0, and slots 38..53 and 55..62 are shown.
     * Slots below the first slot keep the frames an earlier resolve wrote.
     */
    private static void layoutBracket() {
        final int[] bracket = GameState.bracketRounds[GameState.bracketFirstRound + GameState.tournamentRound];
        int firstSlot;
        if (bracket == GameState.quarterFinalBracket) {
            firstSlot = 7;
        }
        else if (bracket == GameState.semiFinalBracket) {
            firstSlot = 15;
        }
        else if (bracket == GameState.finalBracket) {
            firstSlot = 19;
        }
        else {
            firstSlot = 21;
        }
        for (int i = firstSlot; i < 21; ++i) {
            GameState.setObjectEnabled(i, true);
            GameState.activeObjectTable[i][4] = 26;
        }
        GameState.activeObjectTable[21][4] = 27;
        for (int i = 22; i <= 35; ++i) {
            GameState.setObjectEnabled(i, true);
            GameState.activeObjectTable[i][4] = 0;
        }
        for (int i = 38; i < 54; ++i) {
            GameState.setObjectEnabled(i, true);
        }
        for (int i = 55; i < 63; ++i) {
            GameState.setObjectEnabled(i, true);
        }
    }

    private static void resetBracket(final boolean unused) {
        // Only the quarter-final array is drawn here. Later round arrays are filled by
        // resolveBracketRound from the survivors.
        fillRandomDraw(8, GameState.quarterFinalBracket);
    }

    /**
     * Places GameState.careerCharacter in the slot given by Rng.randomRange(0, count), fills every other slot with a
     * character id that is not already present, and stores that slot in playerBracketSlot. The first loop writes -1
     * into every slot, so stale ids from an earlier bracket cannot block the duplicate check.
     */
    private static void fillRandomDraw(final int count, final int[] bracketEntries) {
        for (int i = 0; i < count; ++i) {
            bracketEntries[i] = -1;
        }
        GameState.playerBracketSlot = Rng.randomRange(0, count);
        bracketEntries[GameState.playerBracketSlot] = GameState.careerCharacter;
        // The fill walks slots 0..count-1 and skips playerBracketSlot. For example, with playerBracketSlot 0 the walk starts at
        // 1, and with playerBracketSlot 3 it goes 0, 1, 2, 4, ...
        int slot = 0;
        if (GameState.playerBracketSlot == 0) {
            ++slot;
        }
        // Character ids run 0..9 and repeats are probed past, so count must not exceed 10 or the
        // probe never ends. Here count is 8.
        do {
            int drawnCharacter = Rng.randomRange(0, 9);
            // skip fighters already placed, wrapping around
            while (ScreenOps.contains(bracketEntries, count, drawnCharacter)) {
                if (++drawnCharacter >= 10) {
                    drawnCharacter = 0;
                }
            }
            // The filled slot is followed by a skip over playerBracketSlot, so the player's id is
            // never overwritten. For example, with count 8 and the player at 7, slots 0..6 are
            // filled, slot becomes 7 and then 8, and the loop ends.
            bracketEntries[slot] = drawnCharacter;
            ++slot;
            if (GameState.playerBracketSlot == slot) {
                ++slot;
            }
        } while (slot < count);
    }

    static void drawTournamentBracket() {
        SceneOps.drawBackBuffer();
        // Objects are drawn at offset 0, 0 with false as the last argument, as the reveal and
        // highlight frames were set in the run method.
        GameState.updateObjectsAt(0, 0, false);
        final int[] bracket = GameState.bracketRounds[GameState.bracketFirstRound + GameState.tournamentRound];
        // Round title 164, 165, 166 or 167 for the quarter-final, semi-final, final or any other
        // array.
        ScreenOps.drawLabel(6, (bracket == GameState.quarterFinalBracket) ? 164 : ((bracket == GameState.semiFinalBracket) ? 165 : ((bracket == GameState.finalBracket) ? 166 : 167)));
        ScreenOps.drawLabel(83, 649);
        ScreenOps.drawLabel(85, 421);
        // The prize and the cash both use number slot 0 and text 429, so each number is set just
        // before its label is drawn.
        SceneOps.setNumber(0, GameState.tournamentPrize);
        ScreenOps.drawLabel(84, 429);
        SceneOps.setNumber(0, GameState.cashTotal);
        ScreenOps.drawLabel(86, 429);
        // Left key 14 only before the last bracket, and right key 16 only once every entry is
        // revealed, matching what runTournamentBracket accepts.
        ScreenOps.setSoftKeys((GameState.bracketFirstRound + GameState.tournamentRound < 3) ? 14 : -1, (GameState.bracketRevealedCount < bracket.length) ? -1 : 16);
    }

    /**
     * Settles one round of the bracket at bracketRounds[bracketFirstRound + tournamentRound]. Entries are taken in pairs (i, i + 1), and
     * the loser gets bit 0x100. The survivors are then packed into the next bracket.
     */
    private static void resolveBracketRound(final boolean playerWins) {
        final int[] bracket = GameState.bracketRounds[GameState.bracketFirstRound + GameState.tournamentRound];
        for (int i = 0; i < bracket.length; i += 2) {
            // Pairs without the player are settled by a roll. In a pair holding the player,
            // playerWins decides whether the partner or the player gets 0x100.
            if (i != GameState.playerBracketSlot && i + 1 != GameState.playerBracketSlot) {
                final int left = bracket[i];
                final int right = bracket[i + 1];
                // The chance is 50 plus the rating difference taken through skillTierWinBonus[characterSkillTiers[...]]. For
                // example, ratings 60 and 45 give 65, so a roll below 65 knocks out the right
                // entry.
                final int chance = 50 + GameState.skillTierWinBonus[GameState.characterSkillTiers[left]] - GameState.skillTierWinBonus[GameState.characterSkillTiers[right]];
                final int roll = Rng.randomRange(0, 100);
                if (roll < chance) {
                    bracket[i + 1] |= 0x100;
                }
                else {
                    bracket[i] |= 0x100;
                }
            }
            else if (playerWins) {
                if (i == GameState.playerBracketSlot) {
                    bracket[i + 1] |= 0x100;
                }
                else {
                    bracket[i] |= 0x100;
                }
            }
            else if (i == GameState.playerBracketSlot) {
                bracket[i] |= 0x100;
            }
            else {
                bracket[i + 1] |= 0x100;
            }
        }
        GameState.setCurrentTable(45);
        // Every round from the first to the current one is redrawn. A knocked-out entry shows
        // frame 28 and the others 14 + character, and any array that is neither quarter-final nor
        // semi-final starts at slot 19.
        for (int round = GameState.bracketFirstRound; round <= GameState.bracketFirstRound + GameState.tournamentRound; ++round) {
            final int[] roundBracket = GameState.bracketRounds[round];
            int firstSlot;
            if (roundBracket == GameState.quarterFinalBracket) {
                firstSlot = 7;
            }
            else if (roundBracket == GameState.semiFinalBracket) {
                firstSlot = 15;
            }
            else {
                firstSlot = 19;
            }
            for (int j = 0; j < roundBracket.length; ++j) {
                GameState.activeObjectTable[firstSlot + j][4] = (short)(((roundBracket[j] & 0x100) == 0x0) ? (14 + roundBracket[j]) : 28);
            }
        }
        // tournamentRound goes up before the survivors are copied, so next is the bracket of the following
        // round.
        ++GameState.tournamentRound;
        // Past round 3 there is no next bracket, so nothing is copied and playerBracketSlot goes
        // back to 0.
        if (GameState.bracketFirstRound + GameState.tournamentRound <= 3) {
            final int[] next = GameState.bracketRounds[GameState.bracketFirstRound + GameState.tournamentRound];
            int count = 0;
            // Survivors keep their order. For example, survivors at 1, 2, 5 and 6 become
            // next[0..3], and a player at 5 moves to playerBracketSlot 2. Comparing with careerCharacter only matches an entry
            // without 0x100, so only a surviving player updates playerBracketSlot.
            for (int j = 0; j < bracket.length; ++j) {
                if ((bracket[j] & 0x100) == 0x0) {
                    if (bracket[j] == GameState.careerCharacter) {
                        GameState.playerBracketSlot = count;
                    }
                    next[count] = bracket[j];
                    ++count;
                }
            }
        }
        else {
            GameState.playerBracketSlot = 0;
        }
    }

    /**
     * Sums the value of every opponent in the first bracket, skipping the player's slot playerBracketSlot.
     * Fighters 0 and 9 count 85 each.
     */
    private static void computeTournamentPrize() {
        final int[] bracket = GameState.bracketRounds[GameState.bracketFirstRound];
        // For example, opponents 0, 3 and 9, with character 3 at 100 and 300, give 85 + 200 + 85 =
        // 370.
        GameState.tournamentPrize = 0;
        for (int i = 0; i < bracket.length; ++i) {
            if (i != GameState.playerBracketSlot) {
                final int opponentCharacter = bracket[i];
                if (opponentCharacter == 0 || opponentCharacter == 9) {
                    GameState.tournamentPrize += 85;
                }
                else {
                    // Other opponents count the mean of rivalMinBets and rivalMaxBets at index opponentCharacter - 1. For
                    // example, 100 and 300 give 200, so both hold eight entries for characters
                    // 1..8.
                    GameState.tournamentPrize += (GameState.rivalMinBets[opponentCharacter - 1] + GameState.rivalMaxBets[opponentCharacter - 1]) / 2;
                }
            }
        }
    }

    static void runTournamentWon() {
        if (GameState.screenPhase == 0) {
            GameState.setCurrentTable(46);
            GameState.updateObjects(true);
            // Slot 4 shows sheet 13 + careerCharacter, written after updateObjects(true).
            GameState.activeObjectTable[4][3] = (short)(13 + GameState.careerCharacter);
            GameState.screenPhase = 10;
        }
        else if ((GameState.tickKeys & 0xc020) != 0x0) {
            SceneOps.playSound(5);
            if (GameState.selectedGameTypeId >= 47) {
                GameState.markCompleted();
                int cleared = 0;
                for (int i = 0; i < 3; ++i) {
                    // Counts the three venueGoalDone flags of stage selectedVenueEntry. Only a count of exactly 2 with finalVenueOpened
                    // clear unlocks the venueOpen entry and sets finalVenueOpened, so this happens once.
                    if (GameState.venueGoalDone[GameState.selectedVenueEntry * 3 + i]) {
                        ++cleared;
                    }
                }
                if (cleared == 2 && !GameState.finalVenueOpened) {
                    GameState.venueOpen[ScreenOps.characterAt(GameState.selectedVenueEntry)] = true;
                    GameState.finalVenueOpened = true;
                    SceneOps.saveRecords();
                    ScreenOps.changeState(440);
                }
                else {
                    if (GameState.selectedGameTypeId >= 47) {
                        GameState.menuChoice = 3;
                    }
                    ScreenOps.changeState(80);
                }
            }
            else {
                // A tournament entered with a game type below 47 returns to state 110.
                ScreenOps.changeState(110);
            }
            ScreenOps.markRepaint();
        }
    }

    static void drawTournamentWon() {
        SceneOps.drawBackBuffer();
        GameState.showScreen(67);
        GameState.updateAllObjects();
        // The text at slot 5 blinks on nowTicks % 10: shown for 5..9 and hidden for 0..4.
        if (GameState.nowTicks % 10 >= 5) {
            ScreenOps.drawLabel(5, 656);
        }
        // Prize and cash are labelled with the same texts as drawTournamentBracket. Only the right
        // soft key, 16, is shown.
        ScreenOps.drawLabel(6, 649);
        ScreenOps.drawLabel(7, 421);
        SceneOps.setNumber(0, GameState.tournamentPrize);
        ScreenOps.drawLabel(8, 429);
        SceneOps.setNumber(0, GameState.cashTotal);
        ScreenOps.drawLabel(9, 429);
        ScreenOps.setSoftKeys(-1, 16);
    }

    static void runGameMenu() {
        if (GameState.screenPhase == 0) {
            ScreenOps.stopSound();
            GameState.setCurrentTable(55);
            // The match table is refreshed at scrollDelta and drawBackground runs on the back
            // buffer before table 12 is set up for the menu.
            GameState.updateObjectsAt(GameState.scrollDelta, 0, true);
            GameState.drawBackground(GameState.backGraphics);
            GameState.setCurrentTable(12);
            GameState.updateObjects(true);
            GameState.setMenu(GameState.matchMenuEntryIds, 7, 6);
            ScreenOps.prepareOptionsMenu();
            // Entry 174, which switches to screen 310 (the cheat menu), is hidden unless
            // secretOptionEnabled holds.
            if (!GameState.secretOptionEnabled) {
                ScreenOps.setItemFlags(174, 1);
            }
            if (GameState.screenStackDepth > 0) {
                // screenStack[screenStackDepth - 1] is the value pushed last by pushScreen, and it changes which rows are
                // hidden and how the highlight is offset.
                final int previous = GameState.screenStack[GameState.screenStackDepth - 1];
                if (previous == 580 || previous == 506 || previous == 579) {
                    // When the pushed screen is 580, 506 or 579, entry 169 is hidden as well.
                    ScreenOps.setItemFlags(169, 1);
                    int hidden = 0;
                    for (int i = 0; i < 6; ++i) {
                        if ((GameState.menuEntryFlags[i] & 0x1) != 0x0) {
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
            // runHelpPage pages with.
            final int savedKeys = GameState.tickKeys;
            GameState.tickKeys = 1028;
            GameState.handleMenuInput();
            GameState.tickKeys = 2304;
            GameState.handleMenuInput();
            GameState.tickKeys = savedKeys;
            // The menu marks itself open and asks for a full redraw. closeGameMenu clears
            // backdropHidden and matchMenuOpen again.
            GameState.backdropHidden = true;
            GameState.matchMenuOpen = true;
            GameState.redrawWholeScreen = true;
            GameState.updateListHighlight();
            GameState.screenPhase = 10;
        }
        else if (GameState.screenPhase != 20) {
            if (GameState.screenPhase == 30) {
                final int key = GameState.handleMenuInput();
                // All six slots are shown on each tick, and the hide loops below switch the hidden
                // ones off again, so hiding follows the current flags.
                for (int j = 0; j < 6; ++j) {
                    GameState.setObjectEnabledAt(12, 1 + j, true);
                    if (GameState.screenStackDepth > 0) {
                        final int previous = GameState.screenStack[GameState.screenStackDepth - 1];
                        if (previous != 580 && previous != 506) {
                            GameState.setObjectFrameAt(12, 1 + j, (GameState.menuScrollTop + j == GameState.menuSelection && GameState.touchPressHighlight) ? 26 : 25);
                        }
                        else {
                            // After 580 or 506 an extra entry sits above the list, so the
                            // highlight compares against menuSelection - 1.
                            GameState.setObjectFrameAt(12, 1 + j, (GameState.menuScrollTop + j == GameState.menuSelection - 1 && GameState.touchPressHighlight) ? 26 : 25);
                        }
                    }
                }
                // After 580 or 506, slots are hidden from 7 downward as at setup. Otherwise only
                // slot 6 can be hidden, for the secret option.
                if (GameState.screenStackDepth > 0) {
                    final int previous = GameState.screenStack[GameState.screenStackDepth - 1];
                    int hidden = 0;
                    if (previous == 580 || previous == 506) {
                        for (int k = 0; k < 6; ++k) {
                            if ((GameState.menuEntryFlags[k] & 0x1) != 0x0) {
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
                // Back stops other sound, plays sound 5 and closes the menu.
                if (key < 0) {
                    ScreenOps.stopSound();
                    SceneOps.playSound(5);
                    closeGameMenu();
                }
                else if (key > 0) {
                    // Ids 39, 169 and 172 open prompts with promptAction 0, 3 and 2. 170 and 171
                    // go to states 70 and 120, and 174 switches to screen 310.
                    switch (key) {
                        case 39: {
                            openYesNoPrompt(39, 1, GameState.screenId, 0, 12);
                            break;
                        }
                        case 169: {
                            openYesNoPrompt(168, 1, GameState.screenId, 3, 12);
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
                            openYesNoPrompt(71, 1, GameState.screenId, 2, 12);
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
     * Only when screenId is not 440: activeObjectTable is saved in savedCellStates before pushScreen(300), so closeGameMenu can
     * put the layout back.
     */
    static void openGameMenu() {
        if (GameState.screenId != 440) {
            GameState.savedCellStates = GameState.activeObjectTable;
            pushScreen(300);
            // framesToSkipRender is incremented after the push, and table 12 is made current for
            // the menu.
            ++GameState.framesToSkipRender;
            GameState.setCurrentTable(12);
            SceneOps.playSound(5);
        }
    }

    private static void closeGameMenu() {
        GameState.backdropHidden = false;
        GameState.matchMenuOpen = false;
        // tableRedrawFrames is set to 2, the same value restoreSavedScreen uses when it returns to
        // a screen.
        GameState.tableRedrawFrames = 2;
        // savedCellStates is the activeObjectTable saved by openGameMenu before the push, so the earlier layout returns
        // together with the earlier screen.
        GameState.activeObjectTable = GameState.savedCellStates;
        SceneOps.leavePauseMenu();
        // Requires screenStackDepth > 0, because the last entry of screenStack is read. When that entry is 710 or 720,
        // GameState.popScreen(true, true) is called instead of popping.
        if (GameState.screenStack[GameState.screenStackDepth - 1] == 710 || GameState.screenStack[GameState.screenStackDepth - 1] == 720) {
            GameState.popScreen(true, true);
        }
        else {
            popScreen();
        }
        ++GameState.framesToSkipRender;
        // Table 55 is made current and refreshed after the pop, so the match layout is current
        // again.
        GameState.setCurrentTable(55);
        // The clip is reset to a fixed 240 by 360 area, not the backBuffer size.
        GameState.backGraphics.setClip(0, 0, 240, 360);
        GameState.updateObjects(true);
    }

    /**
     * Draws only in phase 30. Transition frame 173 and the objects are drawn over the back buffer.
     */
    private static void drawGameMenu() {
        if (GameState.screenPhase == 30) {
            SceneOps.drawBackBuffer();
            GameState.drawTransitionFrame(173, false);
            GameState.updateAllObjects();
            ScreenOps.refresh();
            ScreenOps.setSoftKeys(14, -1);
        }
    }

    static void runStakeScreen() {
        // Arrow buttons 17 and 16 of table 14 are polled on every call, before setup as well.
        GameState.handleArrowButtonsAt(14, 17, 16, 1);
        ScreenOps.applyButtons(14, 17, 16, 1);
        if (GameState.screenPhase == 0) {
            GameState.setCurrentTable(14);
            // The bet starts at the rival's minimum. Item 16 shows only if cash exceeds it, and
            // item 17 starts hidden. Item 16 is hidden at the top of the range and item 17 at the
            // bottom.
            GameState.betAmount = GameState.rivalMinBets[GameState.rivalCharacter - 1];
            GameState.betRangePosition = 0;
            GameState.setObjectEnabled(17, false);
            GameState.setObjectEnabled(16, GameState.cashTotal > GameState.betAmount);
            GameState.updateObjects(true);
            GameState.screenPhase = 10;
            GameState.gameMenuAllowed = true;
        }
        else if (GameState.screenPhase == 30) {
            GameState.leftSoftKeyTextId = -1;
            // The upper limit is the smaller of cashTotal and the rivalMaxBets entry, and the lower limit is the rivalMinBets
            // entry, both at rivalCharacter - 1. rivalCharacter must therefore be at least 1 here.
            final int maxBet = (GameState.cashTotal < GameState.rivalMaxBets[GameState.rivalCharacter - 1]) ? GameState.cashTotal : GameState.rivalMaxBets[GameState.rivalCharacter - 1];
            final int minBet = GameState.rivalMinBets[GameState.rivalCharacter - 1];
            int step;
            // The step is a tenth of the range and at least 1. For example, min 100 and max 300
            // give 20, and a range of 19 or less gives 1.
            if ((step = 10 * (maxBet - minBet) / 100) <= 1) {
                step = 1;
            }
            GameState.handleArrowButtonsAt(14, 17, 16, 1);
            GameState.setArrowStates(17, 16, 1);
            if ((GameState.tickKeys & 0x2040) != 0x0) {
                GameState.betAmount += step;
                // betAmount is clamped to maxBet. From there up to the limit, betRangePosition becomes 2 and item 16 is
                // hidden.
                GameState.betAmount = ((GameState.betAmount < maxBet) ? GameState.betAmount : maxBet);
                GameState.setCurrentTable(14);
                if (GameState.betAmount != maxBet && GameState.cashTotal > GameState.betAmount) {
                    GameState.betRangePosition = 1;
                    GameState.setObjectEnabled(17, true);
                }
                else {
                    GameState.betRangePosition = 2;
                    GameState.setObjectEnabled(16, false);
                }
                ScreenOps.markRepaint();
            }
            else if ((GameState.tickKeys & 0x1010) != 0x0) {
                GameState.betAmount -= step;
                // The bet is clamped at minBet. Reaching it sets position 0 and hides item 17.
                GameState.betAmount = ((GameState.betAmount > minBet) ? GameState.betAmount : minBet);
                GameState.setCurrentTable(14);
                if (GameState.betAmount == minBet) {
                    GameState.betRangePosition = 0;
                    GameState.setObjectEnabled(17, false);
                }
                else {
                    GameState.betRangePosition = 1;
                    GameState.setObjectEnabled(16, true);
                }
                ScreenOps.markRepaint();
            }
            else if ((GameState.tickKeys & 0xc020) != 0x0) {
                SceneOps.playSound(5);
                GameState.gameMenuAllowed = true;
                // Confirm moves to screen 505 with gameMenuAllowed set.
                GameState.gotoScreen(505);
                // The chosen stake is kept in pendingStake. runPromptScreen later takes it from cashTotal and
                // clears pendingStake, so it is charged only once.
                GameState.pendingStake = GameState.betAmount;
            }
        }
    }

    private static void drawStakeScreen() {
        GameState.setCurrentTable(14);
        GameState.updateAllObjects();
        // Text 183 labels the bet, 184 the minimum and 185 the maximum, each followed by its
        // number in text 429.
        ScreenOps.drawLabel(10, 183);
        SceneOps.setNumber(0, GameState.betAmount);
        ScreenOps.drawLabel(11, 429);
        ScreenOps.drawLabel(4, 184);
        SceneOps.setNumber(0, GameState.rivalMinBets[GameState.rivalCharacter - 1]);
        ScreenOps.drawLabel(5, 429);
        ScreenOps.drawLabel(6, 185);
        SceneOps.setNumber(0, GameState.rivalMaxBets[GameState.rivalCharacter - 1]);
        ScreenOps.drawLabel(7, 429);
        GameState.drawTextIdInBox(8, 735, 1);
        SceneOps.setNumber(0, GameState.cashTotal);
        // prevCash keeps cashTotal as shown here, and drawResultsScreen prints prevCash beside the cashTotal updated by
        // runResultsScreen.
        GameState.prevCash = GameState.cashTotal;
        GameState.drawTextIdInBox(9, 429, 1);
        ScreenOps.setSoftKeys(-1, 15);
        // Table 56, the one drawGameplay uses, is made current at the end.
        GameState.setCurrentTable(56);
    }

    static void updateAchievementPercent() {
        for (int i = 0; i < 1; ++i) {
            int unlocked = 0;
            // Counts the set bits among bits 0..29 of awardBits. The outer loop runs once, for
            // index 0.
            for (int j = 0; j < 30; ++j) {
                if ((GameState.awardBits & 1 << j) != 0x0) {
                    ++unlocked;
                }
            }
            // Integer percentage of the 30 bits of awardBits. For example, 15 bits give 50 and 29 give
            // 96. unlockAllAchievements sets all 30, which gives 100.
            GameState.awardsPercent[0] = unlocked * 100 / 30;
        }
    }

    static void drawScrollingCredits() {
        // Text is laid out and drawn only when a full redraw is asked for. The arrow areas below
        // are refreshed on every frame.
        if (GameState.redrawWholeScreen) {
            SceneOps.drawBackBuffer();
            GameState.updateAllObjects();
            ScreenOps.drawLabel(8, 38);
            // The shift applies to the difference, so the window of height creditsWindowHeight is centred in the
            // height of item 11 and offset by creditsWindowTop.
            final int top = GameState.creditsWindowTop + (ScreenOps.itemHeight(11) - GameState.creditsWindowHeight >> 1);
            SpriteSheet.clip(GameState.screenGraphics, 0, top, GameState.screenWidth, GameState.creditsWindowHeight);
            final int savedFontPalette = GameState.fontSheets[0].palette;
            GameState.creditsFilledHeight = 0;
            for (int i = 188; i < 265; ++i) {
                // creditsPageFirstText[creditsPage] is the first text id of page creditsPage, and the loop records where page creditsPage + 1
                // starts in creditsPageFirstText[creditsPage + 1]. Ids run 188..264.
                if (i >= GameState.creditsPageFirstText[GameState.creditsPage]) {
                    int lineY = top + GameState.creditsFilledHeight;
                    // Each line's height is measured at creditsTextWidth, with 30000 as the height
                    // argument, then creditsLineGap is added.
                    GameState.creditsLineHeight = ScreenOps.measureTextId(GameState.fontSheets, (SpriteSheet)null, i, 0, GameState.creditsTextWidth, 30000, 0);
                    GameState.creditsLineHeight += GameState.creditsLineGap;
                    GameState.creditsFilledHeight += GameState.creditsLineHeight;
                    // When the page fills, the next page's start is recorded as the following id.
                    // It is moved back by one when the page is not exactly full and the last line
                    // is not taller than the window, so that line starts the next page instead.
                    if (GameState.creditsFilledHeight >= GameState.creditsWindowHeight || i == 265) {
                        System.out.println("4444444444444444444");
                        GameState.creditsPageFirstText[GameState.creditsPage + 1] = i + 1;
                        if (GameState.creditsFilledHeight != GameState.creditsWindowHeight && GameState.creditsLineHeight < GameState.creditsWindowHeight) {
                            System.out.println("111111111111111111111");
                            GameState.creditsPageFirstText[GameState.creditsPage + 1]--;
                            break;
                        }
                        // A line taller than the window also starts the next page. The room left
                        // before it is stored once for that page, for example 80 when a window of
                        // 100 already held 20.
                        if (GameState.creditsLineHeight > GameState.creditsWindowHeight) {
                            if (GameState.creditsPageOverflow[GameState.creditsPage + 1] == 0) {
                                System.out.println("333333333333333333");
                                GameState.creditsPageOverflow[GameState.creditsPage + 1] = GameState.creditsLineHeight - GameState.creditsFilledHeight + GameState.creditsWindowHeight;
                            }
                            System.out.println("222222222222222222222");
                            GameState.creditsPageFirstText[GameState.creditsPage + 1]--;
                        }
                    }
                    // Only lines whose top falls inside the window are drawn.
                    if (lineY >= top && lineY < top + GameState.creditsWindowHeight) {
                        if (i == 188) {
                            ScreenOps.getString(i);
                            // If text 188 is "N", creditsHeadingText is drawn centred in font 1 instead, and the
                            // font goes back to 0 afterwards.
                            if (ScreenOps.getString(i).compareTo("N") == 0) {
                                GameState.fontSheets[0].setPalette(1);
                                SceneOps.drawText(GameState.screenGraphics, GameState.fontSheets, null, GameState.creditsHeadingText, 0, GameState.screenWidth >> 1, lineY, 17);
                                GameState.fontSheets[0].setPalette(0);
                            }
                            else {
                                ScreenOps.drawTextIdPage(GameState.screenGraphics, GameState.fontSheets, null, i, 0, 25, lineY, GameState.creditsTextWidth, 30000, 0, 17);
                            }
                        }
                        else if (i == 189) {
                            // Id 189 draws the current outBuffer centred, instead of its own text.
                            GameState.drawTextAligned(GameState.screenGraphics, GameState.fontSheets, null, GameState.outBuffer, 0, GameState.outLength, 0, GameState.screenWidth >> 1, lineY, 17);
                        }
                        else {
                            if (GameState.creditsLineHeight > GameState.creditsWindowHeight) {
                                // A line taller than the window is shifted up by this page's
                                // stored overflow.
                                lineY -= GameState.creditsPageOverflow[GameState.creditsPage];
                            }
                            ScreenOps.drawTextIdPage(GameState.screenGraphics, GameState.fontSheets, null, i, 0, 25, lineY, GameState.creditsTextWidth, 30000, 0, 17);
                        }
                    }
                    // The page stops once it is exactly full or, after the overflow is taken off,
                    // over full.
                    if (GameState.creditsFilledHeight == GameState.creditsWindowHeight || GameState.creditsFilledHeight - GameState.creditsPageOverflow[GameState.creditsPage] > GameState.creditsWindowHeight) {
                        break;
                    }
                }
            }
            SpriteSheet.clip(GameState.screenGraphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
            GameState.fontSheets[0].setPalette(savedFontPalette);
            GameState.redrawWholeScreen = false;
        }
        // Items 9 and 10 are redrawn through a 40-by-40 clip: item 9 when not on the first page,
        // and item 10 while the next page's start is below 266.
        if (GameState.creditsPage != 0) {
            final int arrowX = ScreenOps.itemX(9) - 20;
            final int arrowY = ScreenOps.itemY(9) - 20;
            SpriteSheet.clip(GameState.screenGraphics, arrowX, arrowY, 40, 40);
            SceneOps.drawBackBuffer();
            GameState.updateAllObjects();
        }
        if (GameState.creditsPageFirstText[GameState.creditsPage + 1] < 266) {
            final int arrowX = ScreenOps.itemX(10) - 20;
            final int arrowY = ScreenOps.itemY(10);
            SpriteSheet.clip(GameState.screenGraphics, arrowX, arrowY, 40, 40);
            SceneOps.drawBackBuffer();
            GameState.updateAllObjects();
        }
        // Coming from 440, only the right soft key (20) is shown.
        if (GameState.previousScreenId == 440) {
            ScreenOps.setSoftKeys(-1, 20);
        }
        else {
            ScreenOps.setSoftKeys(14, -1);
        }
        SpriteSheet.clip(GameState.screenGraphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    static void runAchievementList() {
        if (GameState.screenPhase == 0) {
            GameState.setCurrentTable(48);
            // setMenu keeps the entry flags of the menu before (the main menu hides its fourth
            // entry), which would hide the fourth award here.
            ScreenOps.prepareOptionsMenu();
            GameState.setMenu(GameState.awardEntryIds, 10, 4);
            updateAchievementPercent();
            GameState.menuSelection = 0;
            ScreenOps.resetObjects();
            refreshAchievementRows();
            // loadAchievementPage writes the page's ids into awardEntryIds, the array just passed
            // to setMenu.
            loadAchievementPage();
            GameState.updateObjects(true);
            GameState.screenPhase = 10;
        }
        GameState.handleArrowButtons(14, 20, 0);
        GameState.setArrowStates(14, 20, 0);
        final int firstRow = ScreenOps.firstVisibleRow();
        GameState.handleMenuInput();
        if (ScreenOps.firstVisibleRow() != firstRow) {
            ScreenOps.resetObjects();
            refreshAchievementRows();
        }
        // Only back is handled here. Moving the selection changes only the description that
        // drawAchievementList shows.
        if ((GameState.tickKeys & 0x10000) != 0x0) {
            ScreenOps.changeState(110);
        }
    }

    private static void refreshAchievementRows() {
        // Bit index is awardPage * 30 + first row + slot. For example, page 0, first row 3 and slot 2
        // test bit 5. Java uses only the low five bits of an int shift count.
        final int firstBit = GameState.awardPage * 30 + ScreenOps.firstVisibleRow();
        for (int i = 0; i < ScreenOps.visibleRowCount(); ++i) {
            // On screen 260 a set award shows state 4, and on any other screen state 1.
            if (GameState.screenId == 260) {
                if ((GameState.awardBits & 1 << firstBit + i) != 0x0) {
                    GameState.setObjectState(15 + i, 4);
                }
                else {
                    GameState.setObjectState(15 + i, 0);
                }
            }
            else if ((GameState.awardBits & 1 << firstBit + i) != 0x0) {
                GameState.setObjectState(15 + i, 1);
            }
            else {
                GameState.setObjectState(15 + i, 0);
            }
        }
    }

    private static void loadAchievementPage() {
        // Page awardPage lists text ids 275 + awardPage * 30 .. +29, and awardDescriptionBase is the id right after them. For
        // example, page 1 gives 305..334 with awardDescriptionBase 335.
        for (int i = 0; i < 30; ++i) {
            GameState.awardEntryIds[i] = 275 + GameState.awardPage * 30 + i;
        }
        GameState.awardDescriptionBase = 305 + GameState.awardPage * 30;
    }

    static void drawAchievementList() {
        SceneOps.drawBackBuffer();
        GameState.showScreen(40);
        GameState.updateAllObjects();
        // The share of the 30 awards given, from updateAchievementPercent.
        SceneOps.setNumber(0, GameState.awardsPercent[0]);
        ScreenOps.drawLabel(19, 274);
        // The selected row's text is awardDescriptionBase plus ScreenOps.selectedIndex(), using the same two-page swap on labelPageFlipTimer as
        // drawPromptScreen.
        GameState.labelPageCount = GameState.layoutObjectText(9, GameState.awardDescriptionBase + ScreenOps.selectedIndex(), -1);
        GameState.labelHasMorePages = (0 < GameState.labelPageCount - 1);
        if (GameState.labelHasMorePages) {
            if (GameState.labelPageFlipTimer > 80) {
                GameState.labelPageFlipTimer = 0;
            }
            ++GameState.labelPageFlipTimer;
            ScreenOps.drawLabelPage(9, GameState.awardDescriptionBase + ScreenOps.selectedIndex(), (GameState.labelPageFlipTimer > 40) ? 1 : 0);
        }
        else {
            GameState.labelPageFlipTimer = 0;
            ScreenOps.drawLabel(9, GameState.awardDescriptionBase + ScreenOps.selectedIndex());
        }
        ScreenOps.refresh();
        ScreenOps.setSoftKeys(14, -1);
    }

    /**
     * sideController[1] is -1 only for mode 1. routeToNextShot tests sideController[activeSide] == -1 to choose between its two
     * routes.
     */
    private static void beginMatch(final int mode, final int firstSideCharacter, final int secondSideCharacter) {
        // Side 0 takes the first character and side 1 the second.
        GameState.playerCharacters[0] = firstSideCharacter;
        GameState.playerCharacters[1] = secondSideCharacter;
        int secondSideController = 0;
        if (mode == 1) {
            secondSideController = -1;
        }
        // Side 0's controller is always -1, so routeToNextShot takes its -1 routes whenever side 0
        // is active.
        GameState.sideController[0] = -1;
        GameState.sideController[1] = secondSideController;
        GameState.gotoScreen(500);
        if (GameState.menuChoice == 4) {
            // challengeId is challengeGroup * 8 + row (see runChallengeSelect), so challengeId - challengeGroup * 8 recovers the row. Only the
            // low two state bits of that challengeStates entry are kept.
            GameState.challengeStates[GameState.challengeGroup][GameState.challengeId - GameState.challengeGroup * 8] &= 0x3;
        }
        // guideLength comes from altGuideLengths when purchaseEnabled holds and from guideLengths
        // otherwise, at equippedAimItem. guideScale always uses guideLengths.
        if (GameState.purchaseEnabled) {
            GameState.guideLength = DataTables.altGuideLengths[GameState.equippedAimItem];
        }
        else {
            GameState.guideLength = DataTables.guideLengths[GameState.equippedAimItem];
        }
        // guideScale scales guideLengths at equippedAimItem against guideLengths[0] onto 12. For example, 150 against 100 gives 18, and equippedAimItem
        // 0 always gives 12.
        GameState.guideScale = 12 * DataTables.guideLengths[GameState.equippedAimItem] / DataTables.guideLengths[0];
    }

    static void runShop() {
        // Tab frames are set on every call: tab i shows frame i, or i + 5 when it is
        // shopTabHighlight.
        for (int i = 0; i < GameState.shopCategoryCount; ++i) {
            int offset = 0;
            if (i == GameState.shopTabHighlight) {
                offset = 5;
            }
            GameState.setObjectFrameAt(35, 20 + i, i + offset);
        }
        if (GameState.screenPhase == 0) {
            GameState.shopScrollRow = 0;
            GameState.shopItemIndex = 0;
            GameState.setCurrentTable(35);
            // The backdrop into the back buffer, which the paint puts under the shop: else the
            // screen before (the hub, 60 or 330) shows through.
            GameState.updateObjects(true);
            // Coming back from 60 or 330 keeps shopCategory and shopFirstVisibleItem. shopItemIndex and shopScrollRow are reset on every entry.
            if (GameState.previousScreenId != 60 && GameState.previousScreenId != 330) {
                GameState.shopCategory = 0;
                GameState.shopFirstVisibleItem = 0;
                GameState.shopItemIndex = 0;
                GameState.shopTabHighlight = 0;
            }
            // Setup enters phase 12 directly. Phase 11 moves between categories, phase 12 between
            // items, and phase 13 shows one item's text.
            GameState.screenPhase = 12;
            refreshShopCursor();
        }
        else if (GameState.screenPhase == 11) {
            GameState.setObjectEnabled(40, false);
            GameState.setObjectEnabled(38, false);
            if ((GameState.tickKeys & 0xc020) != 0x0) {
                refreshShopCursor();
                SceneOps.playSound(5);
            }
            else if ((GameState.tickKeys & 0x10000) != 0x0) {
                ScreenOps.changeState(110);
                ScreenOps.markRepaint();
            }
            else if ((GameState.tickKeys & 0x1010) != 0x0) {
                if (GameState.shopCategory > 0) {
                    --GameState.shopCategory;
                    GameState.shopItemIndex = 0;
                    refreshShopCursor();
                }
            }
            else if ((GameState.tickKeys & 0x2040) != 0x0 && GameState.shopCategory < GameState.shopCategoryCount - 1) {
                ++GameState.shopCategory;
                GameState.shopItemIndex = 0;
                refreshShopCursor();
            }
        }
        else if (GameState.screenPhase == 12) {
            // Arrow 41 shows unless the first item is selected, and arrow 39 unless the last is.
            // Arrow 39 never shows for category 4.
            GameState.setObjectEnabled(41, GameState.shopItemIndex > 0);
            if (GameState.shopCategory < 4) {
                GameState.setObjectEnabled(39, GameState.shopItemIndex < GameState.shopItems[GameState.shopCategory].length - 1);
            }
            else {
                GameState.setObjectEnabled(39, false);
            }
            GameState.setObjectEnabled(40, false);
            GameState.setObjectEnabled(38, false);
            GameState.handleArrowButtons(41, 39, 1);
            GameState.setArrowStates(41, 39, 1);
            if (GameState.fifthShopTabReleased) {
                GameState.fifthShopTabReleased = false;
            }
            // Acting on an item needs confirm plus shopItemTapped. shopItemTappedAgain also gates
            // the prompt and the detail view.
            if ((GameState.tickKeys & 0xc020) != 0x0 && GameState.shopItemTapped) {
                // Buying needs rankIndex + 1 at least the item's column 2. An item already owned (its ownedMask
                // bit set, categories 0..2 only) is re-equipped instead of bought again.
                if (GameState.rankIndex + 1 >= GameState.shopItems[GameState.shopCategory][GameState.shopItemIndex][2]) {
                    // The ownedMask bit is shopItemIndex + shopCategory * 5, five bits per category, because << binds looser
                    // than +. For example, shopCategory 2 and shopItemIndex 3 give bit 13.
                    if (GameState.shopCategory < 3 && (GameState.ownedMask & 1 << GameState.shopItemIndex + GameState.shopCategory * 5) != 0x0) {
                        equipSelectedItem();
                        SceneOps.saveData();
                    }
                    else if (GameState.shopItems[GameState.shopCategory][GameState.shopItemIndex][0] == 0 && GameState.shopItems[GameState.shopCategory][GameState.shopItemIndex][1] <= GameState.cashTotal && GameState.shopItemTappedAgain) {
                        openYesNoPrompt(70, 1, GameState.screenId, 5, 35);
                        SceneOps.playSound(5);
                    }
                    else if (GameState.shopItemTappedAgain) {
                        SceneOps.playSound(5);
                        GameState.screenPhase = 13;
                        GameState.setCurrentTable(43);
                        // The detail table 43 copies columns 3 and 4 of the row object 35 +
                        // (shopItemIndex - shopFirstVisibleItem). For example, index 4 with first
                        // item 2 gives object 37.
                        GameState.activeObjectTable[9][3] = GameState.objectTables[35][35 + GameState.shopItemIndex - GameState.shopFirstVisibleItem][3];
                        GameState.activeObjectTable[9][4] = GameState.objectTables[35][35 + GameState.shopItemIndex - GameState.shopFirstVisibleItem][4];
                        GameState.updateObjects(true);
                    }
                }
                ScreenOps.markRepaint();
            }
            else if ((GameState.tickKeys & 0x10000) != 0x0) {
                ScreenOps.changeState(110);
                ScreenOps.markRepaint();
            }
            else if ((GameState.tickKeys & 0x1010) != 0x0) {
                if (GameState.shopItemIndex > 0) {
                    --GameState.shopItemIndex;
                    if (GameState.shopItemIndex < 2 && GameState.shopItemIndex >= 0) {
                        --GameState.shopScrollRow;
                    }
                    refreshShopCursor();
                }
            }
            else if ((GameState.tickKeys & 0x2040) != 0x0 && GameState.shopItemIndex < GameState.shopItems[GameState.shopCategory].length - 1) {
                ++GameState.shopItemIndex;
                if (GameState.shopItemIndex > 2) {
                    ++GameState.shopScrollRow;
                }
                refreshShopCursor();
            }
        }
        else if (GameState.screenPhase == 13 && (GameState.tickKeys & 0x10000) != 0x0) {
            GameState.screenPhase = 12;
            GameState.setCurrentTable(35);
            ScreenOps.markRepaint();
        }
    }

    static void refreshShopCursor() {
        ScreenOps.markRepaint();
        for (int i = 0; i < GameState.shopCategoryCount; ++i) {
            int offset = 0;
            if (i == GameState.shopCategory) {
                offset = 5;
            }
            GameState.setObjectFrameAt(35, 20 + i, i + offset);
        }
        // Category 4 hides the item rows 35..37 and the selection objects 12..14.
        if (GameState.shopCategory == 4) {
            for (int i = 0; i < 3; ++i) {
                GameState.setObjectEnabled(35 + i, false);
                GameState.setObjectEnabled(12 + i, false);
            }
        }
        else {
            // Keeps the three-row window shopFirstVisibleItem..shopFirstVisibleItem+2 around shopItemIndex. For example, shopItemIndex 5 with shopFirstVisibleItem 2 moves it
            // to 3, and shopItemIndex 1 with shopFirstVisibleItem 3 moves it to 1.
            if (GameState.shopFirstVisibleItem > GameState.shopItemIndex) {
                GameState.shopFirstVisibleItem = GameState.shopItemIndex;
            }
            else if (GameState.shopFirstVisibleItem + 2 < GameState.shopItemIndex) {
                GameState.shopFirstVisibleItem = GameState.shopItemIndex - 2;
            }
            for (int i = 0; i < 3; ++i) {
                GameState.setObjectEnabled(35 + i, true);
                // Row i shows sheet 43 + shopCategory at frame shopFirstVisibleItem + i. Object 12
                // + i shows only on the selected row in phase 12.
                GameState.setObjectSprite(35, 35 + i, 43 + GameState.shopCategory);
                GameState.setObjectFrame(35 + i, GameState.shopFirstVisibleItem + i);
                GameState.setObjectEnabled(12 + i, i + GameState.shopFirstVisibleItem == GameState.shopItemIndex && GameState.screenPhase == 12);
            }
        }
    }

    private static void applyPurchase() {
        // Column 0 chooses the balance charged (0 takes cashTotal, otherwise gridY), matching the label
        // chosen in drawPromptScreen.
        if (GameState.shopItems[GameState.shopCategory][GameState.shopItemIndex][0] == 0) {
            GameState.cashTotal -= GameState.shopItems[GameState.shopCategory][GameState.shopItemIndex][1];
        }
        else {
            GameState.gridY -= GameState.shopItems[GameState.shopCategory][GameState.shopItemIndex][1];
        }
        // Categories 0..2 hold single items that are owned and equipped. Later categories hold
        // counted stock in itemCounts.
        if (GameState.shopCategory < 3) {
            equipSelectedItem();
            GameState.ownedMask |= 1 << GameState.shopItemIndex + GameState.shopCategory * 5;
        }
        else {
            // itemCounts is indexed by shopItemIndex alone, and drawShop shows it for category 3
            // rows.
            GameState.itemCounts[GameState.shopItemIndex]++;
        }
        // Sound 4 plays and the data is saved after the charge and the grant.
        SceneOps.playSound(4);
        SceneOps.saveData();
    }

    private static void equipSelectedItem() {
        // Stores shopItemIndex + 1 so that 0 in equippedItemTypes means nothing chosen. equippedAimItem, equippedScoreItem and equippedCategory2Item mirror categories 0, 1
        // and 2 for readers such as runResultsScreen and beginMatch.
        GameState.equippedItemTypes[GameState.shopCategory] = (byte)(GameState.shopItemIndex + 1);
        GameState.equippedAimItem = GameState.equippedItemTypes[0];
        GameState.equippedScoreItem = GameState.equippedItemTypes[1];
        GameState.equippedCategory2Item = GameState.equippedItemTypes[2];
    }

    static void drawShop() {
        // Phase 13 draws the detail view: label 92 and the item's text (column 4) in box 4.
        if (GameState.screenPhase == 13) {
            SceneOps.drawBackBuffer();
            GameState.updateAllObjects();
            ScreenOps.drawLabel(7, 92);
            GameState.drawTextIdInBox(4, GameState.shopItems[GameState.shopCategory][GameState.shopItemIndex][4], 1);
            ScreenOps.setSoftKeys(14, -1);
        }
        else {
            SceneOps.drawBackBuffer();
            GameState.updateAllObjects();
            // Cash is always shown, and gridY only with purchaseEnabled. Both use text 429.
            SceneOps.setNumber(0, GameState.cashTotal);
            GameState.drawTextIdInBox(18, 429, 1);
            if (GameState.purchaseEnabled) {
                SceneOps.setNumber(0, GameState.gridY);
                GameState.drawTextIdInBox(19, 429, 1);
            }
            // The category title is 84 + shopCategory, in box 25.
            GameState.drawTextIdInBox(25, 84 + GameState.shopCategory, 1);
            ScreenOps.drawLabel(42, 90);
            for (int i = 0; i < 3; ++i) {
                // A row is locked while rankIndex + 1 is below its column 2. Locked rows show the sheet-8
                // frame centred in the row's box from activeObjectTable rows 28..30.
                final boolean locked = GameState.rankIndex + 1 < GameState.shopItems[GameState.shopCategory][i + GameState.shopFirstVisibleItem][2];
                // For the selected row: a locked row shows the needed rank (column 2) with text
                // 382, category 3 shows label 379 + index, and others show column 3 with label 376
                // + category.
                if (i + GameState.shopFirstVisibleItem == GameState.shopItemIndex && GameState.screenPhase == 12) {
                    GameState.drawTextIdInBox(34, GameState.shopItems[GameState.shopCategory][GameState.shopItemIndex][4], 1);
                    if (locked) {
                        SceneOps.setNumber(0, GameState.shopItems[GameState.shopCategory][GameState.shopItemIndex][2]);
                        ScreenOps.drawLabel(26, 382);
                    }
                    else if (GameState.shopCategory == 3) {
                        ScreenOps.drawLabel(26, 379 + GameState.shopItemIndex);
                    }
                    else {
                        SceneOps.setNumber(0, GameState.shopItems[GameState.shopCategory][GameState.shopItemIndex][3]);
                        ScreenOps.drawLabel(26, 376 + GameState.shopCategory);
                    }
                }
                if (locked) {
                    GameState.sprites[8].paintFrame(GameState.screenGraphics, 3, GameState.activeObjectTable[28 + i][1] + GameState.activeObjectTable[28 + i][3] / 2, GameState.activeObjectTable[28 + i][2] + GameState.activeObjectTable[28 + i][4] / 2, 0);
                }
                else if (GameState.shopCategory < 3 && (GameState.ownedMask & 1 << GameState.shopFirstVisibleItem + i + GameState.shopCategory * 5) != 0x0) {
                    // equippedItemTypes holds index + 1, so the equipped row is where equippedItemTypes[shopCategory] - 1 equals the row's
                    // item index.
                    if (GameState.equippedItemTypes[GameState.shopCategory] - 1 == i + GameState.shopFirstVisibleItem) {
                        ScreenOps.drawLabel(28 + i, 384);
                    }
                    else {
                        ScreenOps.drawLabel(28 + i, 383);
                    }
                }
                else {
                    SceneOps.setNumber(0, GameState.shopItems[GameState.shopCategory][i + GameState.shopFirstVisibleItem][1]);
                    ScreenOps.drawLabel(28 + i, 429);
                    // The price icon is centred horizontally by half of the row width less lineWidths[0],
                    // and vertically at half the row's column 4.
                    final int iconX = GameState.activeObjectTable[28 + i][1] + (GameState.activeObjectTable[28 + i][3] - GameState.lineWidths[0]) / 2;
                    final int iconY = GameState.activeObjectTable[28 + i][2] + GameState.activeObjectTable[28 + i][4] / 2;
                    // The currency icon frame is 4 + column 0, so cash items use frame 4.
                    GameState.sprites[1].paintFrame(GameState.screenGraphics, 4 + GameState.shopItems[GameState.shopCategory][i + GameState.shopFirstVisibleItem][0], iconX, iconY, 0);
                    // Category 3 rows also show the stock held in itemCounts.
                    if (GameState.shopCategory == 3) {
                        SceneOps.setNumber(0, GameState.itemCounts[i + GameState.shopFirstVisibleItem]);
                        ScreenOps.drawLabel(31 + i, 429);
                    }
                }
            }
            ScreenOps.setSoftKeys(14, -1);
        }
    }

    static void runResultsScreen() {
        if (GameState.screenPhase == 0) {
            GameState.directionTimer = 0;
            GameState.setCurrentTable(55);
            // Objects 9 and 10 of table 55 are hidden only while it is refreshed, then shown
            // again.
            GameState.setObjectEnabled(9, false);
            GameState.setObjectEnabled(10, false);
            GameState.updateObjectsAt(GameState.scrollDelta, 0, true);
            GameState.setObjectEnabled(9, true);
            GameState.setObjectEnabled(10, true);
            GameState.setCurrentTable(44);
            GameState.updateObjects(true);
            // The stake row applies only when menuChoice is 3 and a stake betAmount was placed. winningSide 0 adds the
            // stake to cashTotal and any other value takes it away.
            GameState.stakeApplies = (GameState.menuChoice == 3);
            if (GameState.betAmount == 0) {
                GameState.stakeApplies = false;
            }
            // Cash per count: 50 for index 0, 100 for indices 1, 2 and 3, and 200 for index 4. A
            // win adds rivalWinCash for the venue entry. For example, four at index 0 and one at
            // index 4 give 200 + 200 = 400 before the win bonus.
            GameState.potCash = GameState.achievementCounts[0] * 50;
            GameState.powerPotCash = GameState.achievementCounts[1] * 100;
            GameState.bankShotCash = GameState.achievementCounts[3] * 100;
            GameState.comboShotCash = GameState.achievementCounts[4] * 200;
            GameState.runCash = GameState.achievementCounts[2] * 100;
            GameState.bonusIncome = (GameState.winningSide == 0) ? GameState.rivalWinCash[GameState.selectedVenueEntry] : 0;
            GameState.totalIncome = GameState.potCash + GameState.powerPotCash + GameState.bankShotCash + GameState.comboShotCash + GameState.runCash + GameState.bonusIncome;
            // The bonus percentage adds column 3 of the shopItems[1] item equipped in equippedScoreItem, which
            // equipSelectedItem stores as index + 1, so 0 means none. Multiplying before dividing
            // keeps precision: achievementCounts[0] 3 with bonus 120 gives 3 * 10 * 120 / 100 = 36.
            final int bonusPercent = 100 + ((GameState.equippedScoreItem > 0) ? GameState.shopItems[1][GameState.equippedScoreItem - 1][3] : 0);
            GameState.potPoints = GameState.achievementCounts[0] * 10 * bonusPercent / 100;
            GameState.powerPotPoints = GameState.achievementCounts[1] * 20 * bonusPercent / 100;
            GameState.runPoints = GameState.achievementCounts[2] * 50 * bonusPercent / 100;
            GameState.bankShotPoints = GameState.achievementCounts[3] * 50 * bonusPercent / 100;
            GameState.comboShotPoints = GameState.achievementCounts[4] * 50 * bonusPercent / 100;
            // The win bonus points also take the percentage. For example, rivalWinScores 500 with
            // a percentage of 110 gives 550.
            GameState.scoreBonus = ((GameState.winningSide == 0) ? GameState.rivalWinScores[GameState.selectedVenueEntry] : 0) * bonusPercent / 100;
            GameState.totalScore = GameState.potPoints + GameState.powerPotPoints + GameState.runPoints + GameState.bankShotPoints + GameState.comboShotPoints + GameState.scoreBonus;
            if (GameState.stakeApplies) {
                GameState.stakeResult = ((GameState.winningSide == 0) ? GameState.betAmount : (-GameState.betAmount));
            }
            else {
                GameState.stakeResult = 0;
            }
            // When resultsApplied is set the totals are only computed and shown, so cashTotal and scoreTotal are not raised
            // twice. leaveResults clears resultsApplied after the route is chosen.
            if (!GameState.resultsApplied) {
                GameState.cashTotal += GameState.totalIncome + GameState.stakeResult;
                GameState.scoreTotal += GameState.totalScore;
                // updateRank runs after scoreTotal rises, so drawResultsScreen shows the new
                // rankIndex.
                GameState.updateRank();
                SceneOps.saveData();
                if (GameState.menuChoice == 3 && GameState.winningSide == 0) {
                    GameState.markCompleted();
                }
            }
            GameState.screenPhase = 10;
        }
        else if (GameState.screenPhase == 30 && (GameState.tickKeys & 0xc020) != 0x0) {
            // Confirm in phase 30 leaves through leaveResults.
            leaveResults();
        }
    }

    /**
     * Puts value into number slot 0 and draws textId into box labelSlot.
     */
    private static void drawStatValue(final int value, final int labelSlot, final int textId) {
        SceneOps.setNumber(0, value);
        GameState.drawTextIdInBox(labelSlot, textId, 1);
    }

    private static void drawResultsScreen() {
        SceneOps.drawBackBuffer();
        GameState.updateAllObjects();
        // The fixed labels are drawn first, then the numbers.
        ScreenOps.drawLabel(40, 412);
        ScreenOps.drawLabel(41, 420);
        ScreenOps.drawLabel(42, 421);
        ScreenOps.drawLabel(4, 418);
        ScreenOps.drawLabel(5, 419);
        ScreenOps.drawLabel(6, 416);
        ScreenOps.drawLabel(7, 414);
        ScreenOps.drawLabel(8, 415);
        ScreenOps.drawLabel(9, 417);
        // Points go into boxes 20..25 and cash into boxes 14..19, in the same order: pot, power
        // pot, run, bank, combo, bonus.
        drawStatValue(GameState.potPoints, 20, 429);
        drawStatValue(GameState.powerPotPoints, 21, 429);
        drawStatValue(GameState.runPoints, 22, 429);
        drawStatValue(GameState.bankShotPoints, 23, 429);
        drawStatValue(GameState.comboShotPoints, 24, 429);
        drawStatValue(GameState.scoreBonus, 25, 429);
        drawStatValue(GameState.potCash, 14, 429);
        drawStatValue(GameState.powerPotCash, 15, 429);
        drawStatValue(GameState.runCash, 16, 429);
        drawStatValue(GameState.bankShotCash, 17, 429);
        drawStatValue(GameState.comboShotCash, 18, 429);
        drawStatValue(GameState.bonusIncome, 19, 429);
        ScreenOps.drawLabel(10, 422);
        ScreenOps.drawLabel(11, 424);
        if (GameState.stakeApplies) {
            ScreenOps.drawLabel(12, 423);
            ScreenOps.drawLabel(13, 425);
        }
        SceneOps.setNumber(0, GameState.prevCash);
        GameState.drawTextIdInBox(26, 429, 1);
        SceneOps.setNumber(0, GameState.totalIncome);
        GameState.drawTextIdInBox(27, 429, 1);
        if (GameState.stakeApplies) {
            SceneOps.setNumber(0, GameState.betAmount);
            GameState.drawTextIdInBox(28, 429, 1);
            SceneOps.setNumber(0, GameState.stakeResult);
            GameState.drawTextIdInBox(29, 429, 1);
        }
        // The rank is shown as a number with text 139.
        SceneOps.setNumber(0, GameState.rankIndex);
        GameState.drawTextIdInBox(30, 139, 1);
        GameState.drawTextIdInBox(31, 426, 1);
        SceneOps.setNumber(0, GameState.cashTotal);
        GameState.drawTextIdInBox(32, 429, 1);
        SceneOps.setNumber(0, GameState.scoreTotal);
        GameState.drawTextIdInBox(33, 429, 1);
        ScreenOps.setSoftKeys(-1, 16);
    }

    /**
     * Picks the next target from menuChoice and winningSide. Values put in screenAfterLoading and selectScreenAfterLoading are read by runAssetLoader once
     * its steps finish. resultsApplied is cleared at the end on every path.
     */
    static void leaveResults() {
        if (GameState.menuChoice == 3) {
            if (GameState.winningSide == 0) {
                int cleared = 0;
                for (int i = 0; i < 3; ++i) {
                    if (GameState.venueGoalDone[GameState.selectedVenueEntry * 3 + i]) {
                        ++cleared;
                    }
                }
                // Exactly two cleared flags for stage selectedVenueEntry move on. nextOpponent below 8 unlocks the
                // next stage, and 8 runs the finalVenueOpened path once.
                if (cleared == 2) {
                    // nextOpponent is side 1's character plus one. The beaten character is
                    // unlocked only when resultsApplied is clear.
                    final int nextOpponent = GameState.playerCharacters[1] + 1;
                    if (!GameState.resultsApplied) {
                        GameState.characterUnlocked[ScreenOps.mapCharacter(GameState.playerCharacters[1])] = true;
                        SceneOps.saveData();
                    }
                    if (nextOpponent < 8 && !GameState.venueOpen[nextOpponent]) {
                        // venueOpen at venueProgress() - 1 opens the next entry, and
                        // unlockedOpponent is set as runNextOpponent also sets it.
                        GameState.venueOpen[ScreenOps.venueProgress() - 1] = true;
                        GameState.unlockedOpponent = ScreenOps.mapCharacter(GameState.rivalCharacter + 1);
                        SceneOps.saveRecords();
                        SceneOps.saveData();
                        // screenAfterLoading 230 takes priority when loading ends, and
                        // selectScreenAfterLoading is left set.
                        GameState.screenAfterLoading = 230;
                        GameState.selectScreenAfterLoading = true;
                        ScreenOps.changeState(118);
                    }
                    else if (nextOpponent == 8 && !GameState.finalVenueOpened) {
                        if (!GameState.resultsApplied) {
                            GameState.venueOpen[nextOpponent] = true;
                            GameState.finalVenueOpened = true;
                            SceneOps.saveRecords();
                        }
                        // finalVenueOpened is set outside the resultsApplied guard as well, so
                        // this branch runs at most once.
                        GameState.finalVenueOpened = true;
                        GameState.screenAfterLoading = 440;
                        ScreenOps.changeState(20);
                    }
                    else {
                        GameState.screenAfterLoading = 230;
                        GameState.selectScreenAfterLoading = true;
                        ScreenOps.changeState(118);
                    }
                }
                else {
                    GameState.selectScreenAfterLoading = true;
                    ScreenOps.changeState(118);
                }
            }
            else if (GameState.cashTotal < GameState.rivalMinBets[GameState.rivalCharacter - 1]) {
                GameState.screenAfterLoading = 230;
                ScreenOps.changeState(118);
            }
            else {
                GameState.hintPromptOpened = false;
                GameState.gotoScreen(320);
            }
        }
        else if (GameState.menuChoice == 0) {
            if (GameState.winningSide == 0) {
                // Winning under menuChoice 0 goes to state 20 with screen 50 queued.
                GameState.screenAfterLoading = 50;
                ScreenOps.changeState(20);
            }
            else {
                GameState.hintPromptOpened = false;
                GameState.gotoScreen(320);
            }
        }
        else if (GameState.menuChoice == 2) {
            if (GameState.winningSide == 0) {
                // Winning under menuChoice 2 loads with 200 queued, returning to the bracket.
                GameState.screenAfterLoading = 200;
                ScreenOps.changeState(118);
            }
            else {
                SceneOps.saveData();
                // Under menuChoice 2, a winningSide other than 0 or -1 goes back through screenAfterLoading 110.
                if (GameState.winningSide == -1) {
                    GameState.gotoScreen(320);
                }
                else {
                    GameState.screenAfterLoading = 110;
                    ScreenOps.changeState(118);
                }
            }
        }
        else {
            GameState.hintPromptOpened = false;
            GameState.gotoScreen(320);
        }
        GameState.resultsApplied = false;
    }

    static void runCheatMenu() {
        if (GameState.screenPhase == 0) {
            GameState.setCurrentTable(13);
            // The rows come from cheatMenuEntryIds. Outside a match the objects are refreshed at
            // setup.
            ScreenOps.setMenuRows(GameState.cheatMenuEntryIds, 7);
            if (!GameState.matchMenuOpen) {
                GameState.updateObjects(true);
            }
            GameState.screenPhase = 10;
        }
        else if (GameState.screenPhase == 30) {
            final int key = GameState.handleMenuInput();
            GameState.setArrowStates(15, 16, 0);
            if (key < 0) {
                GameState.gotoScreen(300);
            }
            else if (key > 0) {
                switch (key) {
                    // Ids 177 and 178 close the game menu first, so the forced result starts from
                    // the restored match screen.
                    case 177: {
                        closeGameMenu();
                        cheatWinFrame();
                        break;
                    }
                    case 178: {
                        closeGameMenu();
                        cheatLoseFrame();
                        break;
                    }
                    case 179: {
                        unlockAllCharacters();
                        GameState.switchScreen(300, true, false);
                        break;
                    }
                    case 180: {
                        openAllChallenges();
                        GameState.switchScreen(300, true, false);
                        break;
                    }
                    case 181: {
                        unlockAllAchievements();
                        GameState.gotoScreen(300);
                        break;
                    }
                    // Ids 420, 421 and 650 set scoreTotal, cashTotal and gridY to fixed amounts
                    // without saving.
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

    private static void drawCheatMenu() {
        SceneOps.drawBackBuffer();
        GameState.showScreen(176);
        GameState.updateAllObjects();
        ScreenOps.refresh();
        ScreenOps.setSoftKeys(14, 15);
    }

    private static void cheatWinFrame() {
        // Bits 0x8 and 0x10 of flagBits exclude each other: gold sets 0x8 and clears 0x10, and silver
        // does the reverse. Both set cheatNoticeIndex and cheatNoticeTimer 3000.
        GameState.flagBits |= 0x8;
        GameState.flagBits &= ~0x10;
        GameState.winningSide = 0;
        GameState.activeSide = 0;
        // Under menuChoice 4 the win goes to screen 560, and otherwise to 580.
        if (GameState.menuChoice == 4) {
            GameState.gotoScreen(560);
        }
        else {
            GameState.gotoScreen(580);
        }
        // cheatNoticeIndex 0..4 names which cheat notice is shown, and cheatNoticeTimer is 3000
        // for each.
        GameState.cheatNoticeIndex = 0;
        GameState.cheatNoticeTimer = 3000;
    }

    private static void cheatLoseFrame() {
        // Silver does nothing when menuChoice is 4.
        if (GameState.menuChoice == 4) {
            return;
        }
        GameState.flagBits |= 0x10;
        GameState.flagBits &= ~0x8;
        GameState.winningSide = 1;
        GameState.activeSide = 1;
        GameState.gotoScreen(580);
        GameState.cheatNoticeIndex = 1;
        GameState.cheatNoticeTimer = 3000;
    }

    private static void unlockAllCharacters() {
        for (int i = 0; i < 10; ++i) {
            GameState.venueOpen[i] = true;
            // Every venueOpen flag is set, but characterUnlocked is skipped for the character careerCharacter.
            if (i != GameState.careerCharacter) {
                GameState.characterUnlocked[i] = true;
            }
        }
        SceneOps.saveRecords();
        SceneOps.saveData();
        GameState.cheatNoticeIndex = 2;
        GameState.cheatNoticeTimer = 3000;
    }

    /**
     * Sets every challenge of all four groups to 1, so none stays priced, and entries at 2 go back
     * to 1.
     */
    private static void openAllChallenges() {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 8; ++j) {
                GameState.challengeStates[i][j] = 1;
            }
        }
        SceneOps.saveRecords();
        SceneOps.saveData();
        GameState.cheatNoticeIndex = 3;
        GameState.cheatNoticeTimer = 3000;
    }

    private static void unlockAllAchievements() {
        // Sets bits 0..29 of awardBits, which is 0x3FFFFFFF.
        GameState.awardBits = 0;
        for (int i = 0; i <= 29; ++i) {
            GameState.awardBits |= 1 << i;
        }
        // saveAwards runs once, with index 0.
        for (int i = 0; i < 1; ++i) {
            SceneOps.saveAwards(0);
        }
        SceneOps.saveRecords();
        SceneOps.saveData();
        GameState.cheatNoticeIndex = 4;
        GameState.cheatNoticeTimer = 3000;
    }

    static void runCareerComplete() {
        if (GameState.screenPhase == 0) {
            GameState.setCurrentTable(26);
            ScreenOps.resetObjects();
            GameState.updateObjects(true);
            // Sound 16 plays at setup.
            SceneOps.playSound(16);
            // From 290 the layout-15 screen opens directly. Any other entry shows layout 26 with
            // sprite 13 + careerCharacter and clears objectActive.
            if (GameState.previousScreenId == 290) {
                GameState.setCurrentTable(15);
                ScreenOps.resetObjects();
            }
            else {
                GameState.setObjectSprite(26, 5, (short)(13 + GameState.careerCharacter));
                GameState.objectActive = false;
            }
            GameState.screenPhase = 10;
        }
        // objectActive chooses between table 15, used when reached from 290 or after a confirm,
        // and table 26.
        if (GameState.objectActive) {
            GameState.setCurrentTable(15);
            if ((GameState.tickKeys & 0xc020) != 0x0) {
                SceneOps.playSound(5);
                // In the table 15 view, confirm reloads game data through loadGameData.
                GameState.loadGameData();
            }
        }
        else {
            GameState.setCurrentTable(26);
            if ((GameState.tickKeys & 0xc020) != 0x0) {
                SceneOps.playSound(5);
                // objectActive is set only when InputCheck.isAvailable() holds. j(290) follows in either case.
                if (InputCheck.isAvailable()) {
                    GameState.objectActive = true;
                    ScreenOps.markRepaint();
                }
                ScreenOps.changeState(290);
            }
        }
    }

    static void drawCareerComplete() {
        if (GameState.objectActive) {
            GameState.setCurrentTable(15);
            SceneOps.drawBackBuffer();
            GameState.updateAllObjects();
            // Label 12 while InputCheck.isAvailable() holds, and 656 otherwise.
            if (InputCheck.isAvailable()) {
                ScreenOps.drawLabel(4, 12);
            }
            else {
                ScreenOps.drawLabel(4, 656);
            }
        }
        else {
            GameState.setCurrentTable(26);
            SceneOps.drawBackBuffer();
            GameState.showScreen(656);
            GameState.updateAllObjects();
            // Text 691 is drawn, then template 429 is built, and cashTotal goes into number slot 0
            // before the text is drawn into slot 9.
            GameState.drawText(691);
            final byte[] text = GameState.buildTemplate(429);
            SceneOps.setNumber(0, GameState.cashTotal);
            GameState.drawText(9, text);
        }
        // The palette of fontSheets[0] is saved and restored around the soft keys, as in
        // drawHelpPage.
        final int savedFontPalette = GameState.fontSheets[0].palette;
        GameState.fontSheets[0].setPalette(0);
        ScreenOps.setSoftKeys(-1, 20);
        GameState.fontSheets[0].setPalette(savedFontPalette);
        GameState.setCurrentTable(56);
    }

    static void runPlayAgainPrompt() {
        GameState.setObjectFrameAt(6, 5, (GameState.menuSelection == 0 && GameState.touchPressHighlight) ? 6 : 7);
        GameState.setObjectFrameAt(6, 6, (GameState.menuSelection == 1 && GameState.touchPressHighlight) ? 6 : 7);
        if (GameState.screenPhase == 0) {
            GameState.setCurrentTable(55);
            GameState.updateObjectsAt(GameState.scrollDelta, 0, true);
            GameState.setCurrentTable(6);
            ScreenOps.setMenuRows(GameState.yesNoEntryIds, 3);
            // Items 7..9 show only under menuChoice 2, the value runTournamentBracket sets.
            final boolean tournamentMode = GameState.menuChoice == 2;
            GameState.setObjectEnabled(7, tournamentMode);
            GameState.setObjectEnabled(8, tournamentMode);
            GameState.setObjectEnabled(9, tournamentMode);
            GameState.backdropHidden = false;
            GameState.updateObjects(true);
            GameState.screenPhase = 10;
        }
        else if (GameState.screenPhase == 30) {
            final int key = GameState.handleMenuInput();
            if (key > 0) {
                switch (key) {
                    case 18: {
                        // Key 18 replays from screen 500.
                        GameState.gotoScreen(500);
                        break;
                    }
                    case 19: {
                        // Declining under menuChoice 5 returns to the lesson list unless
                        // lessonChainActive holds. Under menuChoice 4 it loads with 180 queued,
                        // and otherwise it goes to state 20.
                        if (GameState.menuChoice == 5) {
                            if (!GameState.lessonChainActive) {
                                GameState.returnToLessonList = true;
                                ScreenOps.changeState(20);
                            }
                            else {
                                SceneOps.continueTutorial();
                            }
                            break;
                        }
                        if (GameState.menuChoice == 4) {
                            GameState.screenAfterLoading = 180;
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

    private static void drawPlayAgainPrompt() {
        SceneOps.drawBackBuffer();
        // Title 707 under menuChoice 5 and 470 otherwise. flagBits 0x20 chooses text 734 over 469
        // in box 2.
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

    static void runPurchaseDone() {
        if (GameState.screenPhase == 0) {
            GameState.setCurrentTable(43);
            // The same object copy as runShop's detail view.
            GameState.activeObjectTable[9][3] = GameState.objectTables[35][35 + GameState.shopItemIndex - GameState.shopFirstVisibleItem][3];
            GameState.activeObjectTable[9][4] = GameState.objectTables[35][35 + GameState.shopItemIndex - GameState.shopFirstVisibleItem][4];
            GameState.updateObjects(true);
            GameState.screenPhase = 10;
        }
        if ((GameState.tickKeys & 0xc020) != 0x0) {
            // Confirm goes to state 270 and plays sound 5.
            ScreenOps.changeState(270);
            SceneOps.playSound(5);
        }
    }

    static void drawPurchaseDone() {
        SceneOps.drawBackBuffer();
        GameState.updateAllObjects();
        ScreenOps.drawLabel(7, 498);
        GameState.drawTextIdInBox(4, GameState.shopItems[GameState.shopCategory][GameState.shopItemIndex][4], 1);
        ScreenOps.setSoftKeys(-1, 16);
    }

    static void runNextOpponent() {
        if (GameState.screenPhase == 0) {
            // Objects 9 and 10 of table 55 are hidden while this screen shows and shown again on
            // confirm.
            GameState.setObjectEnabledAt(55, 9, false);
            GameState.setObjectEnabledAt(55, 10, false);
            GameState.setCurrentTable(53);
            GameState.venueOpen[ScreenOps.venueProgress() - 1] = true;
            GameState.unlockedOpponent = ScreenOps.mapCharacter(GameState.rivalCharacter + 1);
            GameState.activeObjectTable[7][3] = (short)(13 + GameState.unlockedOpponent);
            GameState.updateObjects(true);
            GameState.activeObjectTable[7][3] = (short)(13 + GameState.unlockedOpponent);
            SceneOps.saveRecords();
            SceneOps.saveData();
            // Story pages of text 472 + unlockedOpponent are laid out for slot 8 and counted once,
            // at setup.
            GameState.unlockStoryPageCount = ScreenOps.countTextPages(8, 472 + GameState.unlockedOpponent);
            GameState.unlockStoryPage = 0;
            GameState.screenPhase = 10;
        }
        // Row 14 shows the next-page marker while unlockStoryPage < unlockStoryPageCount - 1.
        final boolean hasMorePages = GameState.unlockStoryPage < GameState.unlockStoryPageCount - 1;
        GameState.activeObjectTable[14][6] = (short)(hasMorePages ? 1 : 0);
        if (GameState.screenPhase != 30) {
            return;
        }
        // 0x4020 and 0x900 are checked first. A confirm holding 0x20 or 0x4000 only pages, and
        // 0x8000 without those bits reaches leaveResults.
        if ((GameState.tickKeys & 0x4020) != 0x0 || (GameState.tickKeys & 0x900) != 0x0) {
            if (hasMorePages) {
                ++GameState.unlockStoryPage;
                ScreenOps.markRepaint();
            }
        }
        else if ((GameState.tickKeys & 0xc020) != 0x0) {
            GameState.setObjectEnabledAt(55, 9, true);
            GameState.setObjectEnabledAt(55, 10, true);
            leaveResults();
            SceneOps.playSound(5);
        }
    }

    private static void drawNextOpponent() {
        SceneOps.drawBackBuffer();
        GameState.updateAllObjects();
        // Draws page unlockStoryPage of the story, the venue entry's name (348 + entry) and text
        // 482 in box 13.
        ScreenOps.drawLabelPage(8, 472 + GameState.unlockedOpponent, GameState.unlockStoryPage);
        ScreenOps.drawLabel(9, 348 + GameState.selectedVenueEntry);
        GameState.drawTextIdInBox(13, 482, 1);
        ScreenOps.setSoftKeys(-1, 15);
    }

    static void runQueuedPrompt() {
        if (GameState.screenPhase == 0) {
            // hintPromptOpened is set once the prompt has been set up in phase 30. Entering again with hintPromptOpened set
            // restores the saved screen first.
            if (GameState.hintPromptOpened) {
                restoreSavedScreen();
                GameState.hintPromptOpened = false;
            }
            // Table 12 becomes current and backdropHidden is set before phase 10.
            GameState.setCurrentTable(12);
            GameState.backdropHidden = true;
            GameState.screenPhase = 10;
        }
        else if (GameState.screenPhase == 30) {
            // Opens the prompt stored in savedHintTitleId, savedHintTextId, savedHintReturnScreen
            // and savedHintAction with layout 12, then marks it opened.
            openYesNoPrompt(GameState.savedHintTitleId, GameState.savedHintTextId, GameState.savedHintReturnScreen, GameState.savedHintAction, 12);
            GameState.hintPromptOpened = true;
        }
    }

    static void queuePrompt(final int titleTextId, final int bodyTextId, final int hintAction, final int hintReturnScreen) {
        // Passes its arguments to GameState.pushDialog in the same order, with false last.
        GameState.pushDialog(titleTextId, bodyTextId, hintAction, hintReturnScreen, false);
    }

    /**
     * Puts back screenId, screenPhase and activeObjectTable from savedScreenId, savedScreenPhase and savedCellStates. screenPhase is restored too, so the screen resumes its
     * phase instead of running its setup again.
     */
    private static void restoreSavedScreen() {
        GameState.backdropHidden = false;
        GameState.tableRedrawFrames = 2;
        GameState.screenId = GameState.savedScreenId;
        GameState.screenPhase = GameState.savedScreenPhase;
        GameState.activeObjectTable = GameState.savedCellStates;
        // gotoScreen(500) and framesToSkipRender follow the restore.
        GameState.gotoScreen(500);
        ++GameState.framesToSkipRender;
    }

    private static void drawQueuedPrompt() {
        // Draws only the back buffer.
        SceneOps.drawBackBuffer();
    }

    static void runLessonNotice() {
        if (GameState.screenPhase == 0) {
            // Setup refreshes table 55 and then table 57. Phase 20 refreshes table 55 again.
            GameState.setCurrentTable(55);
            GameState.updateObjects(true);
            GameState.setCurrentTable(57);
            GameState.updateObjects(true);
            GameState.screenPhase = 10;
        }
        else if (GameState.screenPhase == 30) {
            if ((GameState.tickKeys & 0xc020) != 0x0) {
                SceneOps.playSound(5);
                // hasUnlock is set by runPromptScreen for menuChoice 5. Confirm uses it once and clears it
                // before GameState.gotoScreen(650).
                if (GameState.hasUnlock) {
                    GameState.hasUnlock = false;
                    SceneOps.saveRecords();
                    GameState.gotoScreen(650);
                }
                else {
                    // With no pending unlock, confirm continues the tutorial.
                    SceneOps.continueTutorial();
                }
            }
        }
        else if (GameState.screenPhase == 20) {
            GameState.setCurrentTable(55);
            GameState.updateObjects(true);
        }
    }

    private static void drawLessonNotice() {
        SceneOps.drawBackBuffer();
        GameState.updateAllObjects();
        if (GameState.hintPromptOpened) {}
        // Label 66 goes into slot 7, with right soft key 16.
        ScreenOps.drawLabel(7, 66);
        ScreenOps.setSoftKeys(-1, 16);
    }

    static void runCoinToss() {
        // The two call buttons 12 and 13 light on the same rule as the two-choice prompts.
        GameState.setObjectFrameAt(16, 12, (GameState.menuSelection == 0 && GameState.touchPressHighlight) ? 6 : 7);
        GameState.setObjectFrameAt(16, 13, (GameState.menuSelection == 1 && GameState.touchPressHighlight) ? 6 : 7);
        if (GameState.screenPhase == 0) {
            GameState.setCurrentTable(16);
            // The two entries come from tossCallEntryIds, with the cursor on entry 0 and tossPhase
            // 0.
            GameState.setMenu(GameState.tossCallEntryIds, 14, 2);
            GameState.menuSelection = 0;
            GameState.tossPhase = 0;
            refreshTossButtons();
            GameState.updateObjects(true);
            GameState.screenPhase = 10;
            GameState.gameMenuAllowed = true;
        }
        else if (GameState.screenPhase == 30) {
            // Phase 0 waits for key 29 (tossCall 0) or 28 (tossCall 1), then shows an entry of tossOutcomes at index
            // Rng.randomRange(0, tossOutcomes.length) and stores nowTicks in tossStartTick. Phase 1 waits 30 ticks of nowTicks, then
            // goes back to 0 (the match's pause square needs tossPhase != 1) and starts the frame.
            switch (GameState.tossPhase) {
                case 0: {
                    final int key;
                    if ((key = GameState.handleMenuInput()) != 29 && key != 28) {
                        break;
                    }
                    if (key == 29) {
                        GameState.tossCall = 0;
                    }
                    else if (key == 28) {
                        GameState.tossCall = 1;
                    }
                    GameState.tossPhase = 1;
                    GameState.tossStartTick = GameState.nowTicks;
                    GameState.setCurrentTable(16);
                    final int pick = Rng.randomRange(0, GameState.tossOutcomes.length);
                    GameState.setObjectState(11, (short)GameState.tossOutcomes[pick]);
                    GameState.resetTableTimers(16);
                    refreshTossButtons();
                    ScreenOps.markRepaint();
                    break;
                }
                case 1: {
                    if (GameState.nowTicks - GameState.tossStartTick >= 30) {
                        GameState.tossPending = false;
                        GameState.tossPhase = 0;
                        // activeSide becomes 0 when ScreenOps.getObjectState(16, 11) equals tossCall and 1 otherwise.
                        // routeToNextShot then reads sideController[activeSide].
                        GameState.activeSide = ((ScreenOps.getObjectState(16, 11) == GameState.tossCall) ? 0 : 1);
                        GameState.setCurrentTable(56);
                        GameState.queueTextAt(2, 652, -1);
                        GameState.gameMenuAllowed = false;
                        GameState.gameMenuAllowed = true;
                        routeToNextShot();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Objects 9 and 10 show in phase 0, and object 11, whose state holds the toss outcome, shows
     * in phase 1.
     */
    private static void refreshTossButtons() {
        GameState.setObjectEnabledAt(16, 10, GameState.tossPhase == 0);
        GameState.setObjectEnabledAt(16, 9, GameState.tossPhase == 0);
        GameState.setObjectEnabledAt(16, 11, GameState.tossPhase == 1);
    }

    private static void drawCoinToss() {
        GameState.setCurrentTable(16);
        GameState.updateAllObjects();
        if (GameState.tossPhase == 0) {
            // Text 651 while waiting for a call, and 653 after it.
            ScreenOps.drawLabel(8, 651);
        }
        else {
            ScreenOps.drawLabel(8, 653);
        }
        ScreenOps.refresh();
        if (GameState.nowTicks - GameState.tossStartTick <= 30) {}
        ScreenOps.setSoftKeys(-1, -1);
    }

    static void runTurnQuestion() {
        GameState.setObjectFrameAt(17, 10, (GameState.menuSelection == 0 && GameState.touchPressHighlight) ? 6 : 7);
        GameState.setObjectFrameAt(17, 11, (GameState.menuSelection == 1 && GameState.touchPressHighlight) ? 6 : 7);
        GameState.setObjectFrameAt(17, 12, (GameState.menuSelection == 2 && GameState.touchPressHighlight) ? 6 : 7);
        if (GameState.screenPhase == 0) {
            GameState.setCurrentTable(17);
            // The push-out questions use yesNoViewEntryIds, and otherwise groupChoiceEntryIds.
            if (GameState.pushOutOffered || GameState.pushOutReplyPending) {
                GameState.setMenu(GameState.yesNoViewEntryIds, 13, 3);
            }
            else {
                GameState.setMenu(GameState.groupChoiceEntryIds, 13, 3);
            }
            GameState.menuSelection = 0;
            GameState.foulOptionPhase = 0;
            refreshTurnQuestionRows();
            GameState.updateObjects(true);
            GameState.screenPhase = 10;
            GameState.gameMenuAllowed = true;
        }
        else if (GameState.screenPhase == 30) {
            switch (GameState.foulOptionPhase) {
                case 0: {
                    int key = -1;
                    // While 0x8000 is held handleMenuInput() is not called and key stays -1. touchPressHighlight with a confirm
                    // bit reads the key straight from groupChoiceEntryIds or yesNoViewEntryIds at menuSelection.
                    if ((GameState.tickKeys & 0x8000) == 0x0) {
                        key = GameState.handleMenuInput();
                    }
                    if (GameState.touchPressHighlight && (GameState.tickKeys & 0xc020) != 0x0) {
                        if (GameState.pushOutOffered || GameState.pushOutReplyPending) {
                            key = GameState.yesNoViewEntryIds[GameState.menuSelection];
                        }
                        else {
                            key = GameState.groupChoiceEntryIds[GameState.menuSelection];
                        }
                    }
                    if (key == 18) {
                        if (GameState.pushOutReplyPending) {
                            GameState.pushOutReplyPending = false;
                        }
                        else {
                            GameState.pushOutTaken = true;
                            GameState.pushOutOffered = false;
                        }
                        popScreen();
                        break;
                    }
                    if (key == 19) {
                        if (GameState.pushOutReplyPending) {
                            GameState.pushOutReplyPending = false;
                            GameState.switchPlayer();
                        }
                        else {
                            GameState.pushOutTaken = false;
                            GameState.pushOutOffered = false;
                        }
                        popScreen();
                        break;
                    }
                    // Keys 27 and 26 pass opposite arguments to GameState.gotoScreen for the same activeSide. Both
                    // then replace activeSide with nextPlayer before routing.
                    if (key == 27) {
                        GameState.setCurrentTable(56);
                        if (GameState.activeSide == 0) {
                            GameState.assignGroups(1, 0);
                        }
                        else {
                            GameState.assignGroups(0, 1);
                        }
                        GameState.activeSide = GameState.nextPlayer;
                        GameState.gameMenuAllowed = true;
                        routeToNextShot();
                        ScreenOps.markRepaint();
                        break;
                    }
                    if (key == 26) {
                        GameState.setCurrentTable(56);
                        if (GameState.activeSide != 0) {
                            GameState.assignGroups(1, 0);
                        }
                        else {
                            GameState.assignGroups(0, 1);
                        }
                        GameState.activeSide = GameState.nextPlayer;
                        GameState.gameMenuAllowed = true;
                        routeToNextShot();
                        ScreenOps.markRepaint();
                        break;
                    }
                    // Key 654 enters option phase 1, which hides every row except 5 and 6 and
                    // clears gameMenuAllowed until back.
                    if (key == 654) {
                        GameState.gameMenuAllowed = false;
                        GameState.foulOptionPhase = 1;
                        refreshTurnQuestionRows();
                        ScreenOps.markRepaint();
                        break;
                    }
                    break;
                }
                case 1: {
                    // Back returns to the question; the press is spent here, so the update's tail
                    // (0x10000 with gameMenuAllowed set) does not open the game menu with it too.
                    if ((GameState.tickKeys & 0x10000) != 0x0) {
                        SceneOps.playSound(5);
                        GameState.tickKeys = 0;
                        GameState.gameMenuAllowed = true;
                        GameState.foulOptionPhase = 0;
                        refreshTurnQuestionRows();
                        ScreenOps.markRepaint();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Phase 0 shows every object of table 17, and phase 1 only objects 5 and 6.
     */
    private static void refreshTurnQuestionRows() {
        for (int i = 0; i < GameState.objectTables[17].length; ++i) {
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

    private static void drawTurnQuestion() {
        GameState.setCurrentTable(17);
        GameState.updateAllObjects();
        // In phase 0 the question text 674, 675 or 655 goes into slot 9, depending on the push-out
        // state.
        if (GameState.foulOptionPhase == 0) {
            if (GameState.pushOutOffered) {
                ScreenOps.drawLabel(9, 674);
            }
            else if (GameState.pushOutReplyPending) {
                ScreenOps.drawLabel(9, 675);
            }
            else {
                ScreenOps.drawLabel(9, 655);
            }
            ScreenOps.refresh();
        }
        final int savedFontPalette = GameState.fontSheets[0].palette;
        GameState.fontSheets[0].setPalette(0);
        if (GameState.foulOptionPhase == 1) {
            ScreenOps.setSoftKeys(14, -1);
        }
        else {
            ScreenOps.setSoftKeys(-1, -1);
        }
        GameState.fontSheets[0].setPalette(savedFontPalette);
    }

    /**
     * Stage-load sequence of 30 steps. It frees what the stage does not need, then builds sheets
     * 100..107 and 109..111 plus the cueBallSprite, objectBallSprite, stripedBallSprite, titleSprite, menuSprite, textPanelSprite, thinkingSprite and hintSheet sheets, one group per call.
     */
    static void runMatchLoader() {
        if (GameState.screenPhase == 0) {
            // savedMenuChoice is cleared to -1 at setup.
            GameState.savedMenuChoice = -1;
            GameState.screenPhase = 10;
            SceneOps.resetMatchState();
            GameState.phaseIndex = 0;
            GameState.phaseLength = 30;
        }
        switch (GameState.phaseIndex) {
            case 0: {
                ScreenOps.stopSound();
                // releaseUnusedSprites keeps the character sheets this match needs and frees the
                // rest.
                releaseUnusedSprites();
                break;
            }
            case 1: {
                // /s is opened for the sounds, and venueMusicId is chosen before loadSounds runs
                // in this step.
                ScreenOps.loadPack("/s");
                // venueMusicId depends on menuChoice 2 or the stage selectedVenueEntry: 1-2 give 11, 3-4 give 10, 5 gives 13, 6
                // gives 14, and anything else gives 12.
                if (GameState.menuChoice == 2) {
                    GameState.venueMusicId = 14;
                }
                else if (GameState.selectedVenueEntry == 1 || GameState.selectedVenueEntry == 2) {
                    GameState.venueMusicId = 11;
                }
                else if (GameState.selectedVenueEntry == 4 || GameState.selectedVenueEntry == 3) {
                    GameState.venueMusicId = 10;
                }
                else if (GameState.selectedVenueEntry == 5) {
                    GameState.venueMusicId = 13;
                }
                else if (GameState.selectedVenueEntry == 6) {
                    GameState.venueMusicId = 14;
                }
                else {
                    GameState.venueMusicId = 12;
                }
                SceneOps.loadSounds();
                SceneOps.releasePack();
                break;
            }
            case 2: {
                // /ig1 stays open from step 2 through step 5. Sheets 100 and 101 take entries 0
                // and 1.
                ScreenOps.loadPack("/ig1");
                GameState.sprites[100] = new SpriteSheet();
                final SpriteSheet buttonSheet = GameState.sprites[100];
                buttonSheet.load(GameState.resourceData, ScreenOps.packOffset(0));
                buttonSheet.buildPaletteImages(0, 0, -1, -1);
                buttonSheet.clearData();
                break;
            }
            case 3: {
                GameState.sprites[101] = new SpriteSheet();
                final SpriteSheet spriteSheet2 = GameState.sprites[101];
                spriteSheet2.load(GameState.resourceData, ScreenOps.packOffset(1));
                spriteSheet2.buildPaletteImages(0, 0, -1, -1);
                spriteSheet2.clearData();
                break;
            }
            case 4: {
                GameState.sprites[102] = new SpriteSheet();
                final SpriteSheet spriteSheet3 = GameState.sprites[102];
                spriteSheet3.load(GameState.resourceData, ScreenOps.packOffset(2));
                // setPalette(venueIndex % 3) is called before buildPaletteImages(spriteSheet3.palette, ...), so the sheet's palette after setPalette(...)
                // is what the following buildPaletteImages(...) call uses.
                spriteSheet3.setPalette(GameState.venueIndex % 3);
                // For example, venueIndex 4 selects palette 1.
                spriteSheet3.buildPaletteImages(spriteSheet3.palette, 0, -1, -1);
                spriteSheet3.clearData();
                // Slots 104 and 105 point at the same sheet objects as slots 8 and 9.
                GameState.sprites[104] = GameState.sprites[8];
                GameState.sprites[105] = GameState.sprites[9];
                break;
            }
            case 5: {
                GameState.sprites[106] = new SpriteSheet();
                final SpriteSheet spriteSheet4 = GameState.sprites[106];
                // The table sheet is /ig1 entry 5 + venueIndex % 5. For example, venueIndex 6
                // gives entry 6.
                spriteSheet4.load(GameState.resourceData, ScreenOps.packOffset(5 + GameState.venueIndex % 5));
                spriteSheet4.buildPaletteImages(0, 0, -1, -1);
                spriteSheet4.clearData();
                SceneOps.releasePack();
                break;
            }
            case 6: {
                if (GameState.menuChoice == 4) {
                    ScreenOps.loadPack("/chr3");
                    // For menuChoice 4, the sheet at 13 + rivalCharacter is cleared and sheet 23 is loaded from /chr3.
                    // rivalCharacter is then set to 10, so 13 + rivalCharacter points at that new sheet 23.
                    if (GameState.sprites[13 + GameState.rivalCharacter] != null) {
                        GameState.sprites[13 + GameState.rivalCharacter].release();
                        GameState.sprites[13 + GameState.rivalCharacter] = null;
                    }
                    GameState.sprites[23] = new SpriteSheet();
                    final SpriteSheet characterSheet = GameState.sprites[23];
                    characterSheet.load(GameState.resourceData, ScreenOps.packOffset(2));
                    SceneOps.releasePack();
                    GameState.rivalCharacter = 10;
                }
                break;
            }
            case 8: {
                // /ig2 opens in step 8 and stays open until step 18 releases it. Steps 13..18 read
                // entries 3..13 from it.
                ScreenOps.loadPack("/ig2");
                GameState.sprites[107] = new SpriteSheet();
                final SpriteSheet spriteSheet6 = GameState.sprites[107];
                spriteSheet6.load(GameState.resourceData, ScreenOps.packOffset(0));
                spriteSheet6.buildPaletteImages(0, 0, -1, -1);
                spriteSheet6.clearData();
                break;
            }
            case 9: {
                // paletteSourceSprite is cleared here so steps 13..15 pass null to buildPaletteImages(...) unless something sets it
                // in between. Steps 15 and 16 call release() on paletteSourceSprite and clear it when they are done with
                // it.
                GameState.paletteSourceSprite = null;
                break;
            }
            case 13: {
                // Ball sheets: the cue ball from entry 5, object balls from entry 3 and striped
                // balls from entry 4. Each builds all its palettes.
                GameState.cueBallSprite = new SpriteSheet();
                GameState.cueBallSprite.load(GameState.resourceData, ScreenOps.packOffset(5));
                for (int i = 0; i < GameState.cueBallSprite.paletteCount; ++i) {
                    GameState.cueBallSprite.buildPaletteImages(i, 0, -1, -1, GameState.paletteSourceSprite);
                }
                GameState.cueBallSprite.clearData();
                break;
            }
            case 14: {
                GameState.objectBallSprite = new SpriteSheet();
                GameState.objectBallSprite.load(GameState.resourceData, ScreenOps.packOffset(3));
                for (int i = 0; i < GameState.objectBallSprite.paletteCount; ++i) {
                    GameState.objectBallSprite.buildPaletteImages(i, 0, -1, -1, GameState.paletteSourceSprite);
                }
                GameState.objectBallSprite.clearData();
                // objectBallSprite and stripedBallSprite are also placed at slots 120 and 121 so code indexing sprites reaches
                // them.
                GameState.sprites[120] = GameState.objectBallSprite;
                break;
            }
            case 15: {
                GameState.stripedBallSprite = new SpriteSheet();
                GameState.stripedBallSprite.load(GameState.resourceData, ScreenOps.packOffset(4));
                for (int i = 0; i < GameState.stripedBallSprite.paletteCount; ++i) {
                    GameState.stripedBallSprite.buildPaletteImages(i, 0, -1, -1, GameState.paletteSourceSprite);
                }
                GameState.stripedBallSprite.clearData();
                GameState.sprites[121] = GameState.stripedBallSprite;
                if (GameState.paletteSourceSprite != null) {
                    GameState.paletteSourceSprite.release();
                    GameState.paletteSourceSprite = null;
                }
                break;
            }
            case 16: {
                // paletteSourceSprite is loaded from entry 6 for titleSprite's build and released
                // in the same step.
                GameState.paletteSourceSprite = new SpriteSheet();
                GameState.paletteSourceSprite.load(GameState.resourceData, ScreenOps.packOffset(6));
                GameState.titleSprite = new SpriteSheet();
                GameState.titleSprite.load(GameState.resourceData, ScreenOps.packOffset(7));
                GameState.titleSprite.buildPaletteImages(0, 0, -1, -1, GameState.paletteSourceSprite);
                GameState.titleSprite.clearData();
                if (GameState.paletteSourceSprite != null) {
                    GameState.paletteSourceSprite.release();
                    GameState.paletteSourceSprite = null;
                }
                GameState.menuSprite = new SpriteSheet();
                GameState.menuSprite.load(GameState.resourceData, ScreenOps.packOffset(8));
                GameState.menuSprite.buildPaletteImages(0, 0, -1, -1);
                GameState.menuSprite.clearData();
                break;
            }
            case 17: {
                if (GameState.paletteSourceSprite != null) {
                    GameState.paletteSourceSprite.release();
                    GameState.paletteSourceSprite = null;
                }
                GameState.textPanelSprite = new SpriteSheet();
                GameState.textPanelSprite.load(GameState.resourceData, ScreenOps.packOffset(11));
                GameState.textPanelSprite.buildPaletteImages(0, 0, -1, -1);
                GameState.textPanelSprite.clearData();
                break;
            }
            case 18: {
                GameState.thinkingSprite = new SpriteSheet();
                GameState.thinkingSprite.load(GameState.resourceData, ScreenOps.packOffset(12));
                GameState.thinkingSprite.buildPaletteImages(0, 0, -1, -1);
                GameState.thinkingSprite.clearData();
                // thinkingView is placed at half the screen width and y 0.
                GameState.thinkingView = new SpriteView(GameState.thinkingSprite, GameState.screenWidth >> 1, 0);
                GameState.hintSheet = new SpriteSheet();
                GameState.hintSheet.load(GameState.resourceData, ScreenOps.packOffset(13));
                GameState.hintSheet.buildPaletteImages(0, 0, -1, -1);
                GameState.hintSheet.clearData();
                // effectActor starts with animation 0. drawGameplay skips it at 0.
                GameState.effectActor = new SpriteView(GameState.hintSheet, 0, 0);
                GameState.effectActor.animation = 0;
                SceneOps.releasePack();
                break;
            }
            case 20: {
                // Step 20 loads the tables, and step 22 reads the data from /misc.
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
                // Sheets 109..111 come from /extend entries 0..2. Sheet 110 keeps its raw data.
                for (int i = 109; i < 112; ++i) {
                    GameState.sprites[i] = new SpriteSheet();
                    final SpriteSheet spriteSheet8 = GameState.sprites[i];
                    spriteSheet8.load(GameState.resourceData, ScreenOps.packOffset(i - 109));
                    if (i != 110) {
                        spriteSheet8.buildPaletteImages(0, 0, -1, -1);
                        spriteSheet8.clearData();
                    }
                }
                SceneOps.releasePack();
                break;
            }
        }
        ++GameState.phaseIndex;
        // Modes 0 and 1 hand pickedPlayerCharacter and pickedRivalCharacter to beginMatch, other modes careerCharacter and rivalCharacter. This repeats on
        // every call once phaseIndex has reached phaseLength.
        if (GameState.phaseIndex >= GameState.phaseLength) {
            if (GameState.menuChoice == 0 || GameState.menuChoice == 1) {
                beginMatch(GameState.menuChoice, GameState.pickedPlayerCharacter, GameState.pickedRivalCharacter);
            }
            else {
                beginMatch(GameState.menuChoice, GameState.careerCharacter, GameState.rivalCharacter);
            }
        }
    }

    static void drawMatchLoading() {
        SceneOps.paintLoading();
    }

    /**
     * Calls release() on and clears every sprites slot except 1, 2, 3, 7 and 109, then the named sheets,
     * then drops the other references so they are no longer held. Last, with no backdrop sheet
     * left, drawBackdrop clears the back buffer, so the screens after a match do not show its table.
     */
    static void releaseAllAssets() {
        // The match state is reset first, before the references are dropped.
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
        if (GameState.cueBallSprite != null) {
            GameState.cueBallSprite.release();
            GameState.cueBallSprite = null;
        }
        if (GameState.objectBallSprite != null) {
            GameState.objectBallSprite.release();
            GameState.objectBallSprite = null;
        }
        if (GameState.stripedBallSprite != null) {
            GameState.stripedBallSprite.release();
            GameState.stripedBallSprite = null;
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
        if (GameState.textPanelSprite != null) {
            GameState.textPanelSprite.release();
            GameState.textPanelSprite = null;
        }
        if (GameState.thinkingSprite != null) {
            GameState.thinkingSprite.release();
            GameState.thinkingSprite = null;
        }
        if (GameState.hintSheet != null) {
            GameState.hintSheet.release();
            GameState.hintSheet = null;
        }
        GameState.thinkingView = null;
        GameState.effectActor = null;
        GameState.ballNodes = null;
        GameState.pocketNodes = null;
        GameState.heldBall = null;
        GameState.eightBall = null;
        GameState.cueStick = null;
        GameState.cueBall = null;
        GameState.hitBall = null;
        GameState.currentContact = null;
        GameState.placingHand = null;
        GameState.ballListHead = null;
        GameState.eventTargets = null;
        GameState.msgData[0] = null;
        GameState.textPanelFirstLine = null;
        GameState.textPanelSecondLine = null;
        // freeResources and releaseRuleMachine run between the reference clears.
        GameState.freeResources();
        SceneOps.releaseRuleMachine();
        GameState.ballListTail = null;
        EffectNode.segments = null;
        EffectNode.extraSegments = null;
        EffectNode.bonusSegments = null;
        EffectNode.markers = null;
        EffectNode.headNode = null;
        EffectNode.tailNode = null;
        EffectNode.activeNode = null;
        EffectNode.spareNode = null;
        EffectNode.overlayNode = null;
        EffectNode.offTableNode = null;
        EffectNode.jumpNode = null;
        drawBackdrop();
    }

    /**
     * screenStack holds at most 9 values. A push when full is dropped without calling GameState.switchScreen.
     */
    static void pushScreen(final int screen) {
        if (GameState.screenStackDepth >= 9) {
            return;
        }
        // The current screenId is pushed, then switchScreen is called with true, false. popScreen
        // passes false, true.
        GameState.screenStack[GameState.screenStackDepth] = GameState.screenId;
        ++GameState.screenStackDepth;
        GameState.switchScreen(screen, true, false);
    }

    /**
     * A pop with nothing pushed does nothing, so an unmatched pop leaves screenId alone.
     */
    static void popScreen() {
        if (GameState.screenStackDepth <= 0) {
            return;
        }
        --GameState.screenStackDepth;
        GameState.switchScreen(GameState.screenStack[GameState.screenStackDepth], false, true);
    }

    static void routeToNextShot() {
        // tossPending takes priority. Otherwise ballInHandDue or ballInHandRound choose between 590 and 600, and the rest choose
        // between 520 and 610, in each case on whether sideController[activeSide] is -1.
        if (GameState.tossPending) {
            GameState.gotoScreen(710);
        }
        else if (GameState.ballInHandDue || GameState.ballInHandRound) {
            if (GameState.sideController[GameState.activeSide] == -1) {
                GameState.gotoScreen(590);
            }
            else {
                GameState.gotoScreen(600);
            }
        }
        else if (GameState.sideController[GameState.activeSide] == -1) {
            GameState.gotoScreen(520);
        }
        else {
            GameState.gotoScreen(610);
        }
    }

    /**
     * Both offsets move toward the active side's start values with step 25 through Rng.approach,
     * only outside the match menu.
     */
    static void updateScrollPositions() {
        if (!GameState.matchMenuOpen) {
            GameState.tableOriginX = Rng.approach(GameState.tableOriginX, DataTables.startX[GameState.activeSide], 25);
            final int previousScroll = GameState.scrollDelta;
            GameState.scrollDelta = Rng.approach(GameState.scrollDelta, DataTables.startY[GameState.activeSide], 25);
            // tableRedrawFrames is set to 1 only when scrollDelta actually changed.
            if (previousScroll != GameState.scrollDelta) {
                GameState.tableRedrawFrames = 1;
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
                drawHelpMenu();
                break;
            }
            case 130: {
                drawLessonSelect();
                break;
            }
            case 240: {
                drawHelpPage();
                break;
            }
            case 280: {
                drawResultsScreen();
                break;
            }
            case 300: {
                drawGameMenu();
                break;
            }
            case 310: {
                drawCheatMenu();
                break;
            }
            case 320: {
                drawPlayAgainPrompt();
                break;
            }
            case 350: {
                drawNextOpponent();
                break;
            }
            case 380: {
                drawQueuedPrompt();
                break;
            }
            case 400: {
                drawLessonNotice();
                break;
            }
            case 500: {
                break;
            }
            // Screens 579, 700, 710 and 720 draw the match first and their own overlay on top.
            case 579: {
                drawGameplay(GameState.screenGraphics);
                GameState.drawMatchIntro();
                break;
            }
            case 700: {
                drawGameplay(GameState.screenGraphics);
                drawStakeScreen();
                break;
            }
            case 710: {
                drawGameplay(GameState.screenGraphics);
                drawCoinToss();
                break;
            }
            case 720: {
                drawGameplay(GameState.screenGraphics);
                drawTurnQuestion();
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
        // With cacheBallsInBackground set, the balls are drawn into the back buffer once. After
        // that only the cue ball is updated, until ballNumbersShown forces a full draw.
        if (GameState.cacheBallsInBackground) {
            if (GameState.ballsCachedInBackground && !GameState.ballNumbersShown) {
                GameState.cueBall.syncView();
                GameState.cueBall.view.update();
            }
            else {
                GameState.drawBalls(GameState.backGraphics);
                GameState.ballsCachedInBackground = true;
            }
        }
        GameState.setCurrentTable(56);
        GameState.drawHud(graphics);
        // In game mode 5 both scores are also shown, with the active side flagged.
        if (GameState.gameMode == 5 && !GameState.dialogueBoxOpen && !ScreenOps.isHudSuppressed()) {
            GameState.drawPlayerScores(GameState.activeSide == 0);
        }
        GameState.drawBackground(graphics);
        // On screen 506 the objects are drawn later, after the message box.
        if (GameState.screenId != 506) {
            GameState.updateObjectsAt(GameState.scrollDelta, 0, false);
        }
        // ballInHand shows the playfield and, while the effect animation is not 0, the effect
        // actor.
        if (GameState.ballInHand) {
            GameState.drawPlayfield(graphics);
        }
        if (GameState.effectActor.animation != 0 && GameState.ballInHand) {
            GameState.effectActor.update();
            GameState.drawBackground(graphics);
            GameState.effectActor.draw(graphics);
        }
        if (!GameState.cacheBallsInBackground) {
            GameState.drawBalls(graphics);
        }
        if (GameState.ballNumbersShown) {
            // Walks the chain from cueBall while the node number is 15 or less, labelling each node whose removed flag is
            // clear and whose number is nonzero.
            for (EffectNode numberedBall = GameState.cueBall; numberedBall != null && numberedBall.number <= 15; numberedBall = numberedBall.next) {
                if (!numberedBall.removed) {
                    if (numberedBall.number != 0) {
                        final int x = numberedBall.view.x;
                        final int y = numberedBall.view.y;
                        final StringBuffer sb = new StringBuffer();
                        sb.append("").append(numberedBall.number);
                        final byte[] bytes = sb.toString().getBytes();
                        GameState.drawTextAligned(graphics, GameState.fontSheets, null, bytes, 0, bytes.length, GameState.fontIndex, x, y, 3);
                    }
                }
            }
        }
        // The placing hand is positioned from its screenX and screenY only while the match menu is
        // closed, but it is drawn either way.
        if (GameState.ballInHand) {
            if (!GameState.matchMenuOpen) {
                GameState.placingHand.syncView();
                GameState.placingHand.view.setPosition(GameState.placingHand.screenX, GameState.placingHand.screenY);
                GameState.placingHand.view.update();
            }
            GameState.placingHand.view.draw(graphics);
        }
        if (GameState.cueShown) {
            GameState.cueStick.syncView();
            // The angle from Rng.a on aimVector is shifted down by 1024 before it is passed on.
            final int angle = Rng.angle(GameState.aimVector[0], GameState.aimVector[1]) - 1024;
            GameState.drawCue(angle, GameState.cueStick.screenX - 1, GameState.cueStick.screenY, graphics);
        }
        if (GameState.powerBarShown) {
            GameState.drawPowerBar(graphics);
        }
        // The aim guide needs guideEnabled except under menuChoice 5, where it shows whenever
        // aimGuideShown holds.
        if (GameState.aimGuideShown && (GameState.guideEnabled || GameState.menuChoice == 5)) {
            EffectNode.resetAll();
            if (GameState.challengeDemoActive) {
                // shotType becomes 2 when challengeId is listed in jumpShotChallengeIds. challengeId 28 or 29 then sets it to 1, since that
                // check runs second.
                for (int i = 0; i < GameState.jumpShotChallengeIds.length; ++i) {
                    if (GameState.jumpShotChallengeIds[i] == GameState.challengeId) {
                        GameState.shotType = 2;
                        break;
                    }
                }
                if (29 == GameState.challengeId || 28 == GameState.challengeId) {
                    GameState.shotType = 1;
                }
            }
            // launchBall runs on the cue ball's ghost before drawTrajectory.
            GameState.launchBall(GameState.cueBall.ghost, true, GameState.shotType);
            GameState.drawTrajectory(graphics);
        }
        if (GameState.thinkingShown) {
            GameState.drawBackground(graphics);
            GameState.thinkingView.update();
            GameState.thinkingView.draw(graphics);
        }
        if (GameState.bannerShown && !ScreenOps.isHudSuppressed()) {
            GameState.drawShotControls(graphics);
        }
        GameState.drawBackground(graphics);
        // Once lagDecided holds, exitPending shows the inventory. Otherwise, on screen 520 under
        // menuChoice 0, 2 or 3 with no queued message, the confirm box is drawn.
        if (GameState.lagDecided) {
            if (GameState.exitPending) {
                GameState.gameMenuAllowed = true;
                GameState.drawInventory();
            }
            else if (GameState.screenId == 520 && (GameState.menuChoice == 3 || GameState.menuChoice == 0 || GameState.menuChoice == 2) && GameState.queuedMessageCount <= 0) {
                GameState.drawConfirmBox();
            }
        }
        // The dialogue box uses objects 71..73. The info box uses 69, 70 and 73, with the
        // more-pages mark 20 pixels lower.
        if (GameState.dialogueBoxOpen && !ScreenOps.isHudSuppressed()) {
            GameState.drawBackground(graphics);
            GameState.drawObjectAt(71, GameState.scrollDelta, 0, false);
            GameState.drawTextClipAt(72, -1, null, 0, GameState.pagedTextId, GameState.scrollDelta, 0, -1, GameState.pagedTextPage);
            if (GameState.pagedTextHasMore) {
                GameState.drawObjectAt(73, GameState.scrollDelta, 0, false);
            }
        }
        if (GameState.infoBoxOpen) {
            GameState.drawBackground(graphics);
            GameState.drawObjectAt(69, GameState.scrollDelta, 0, false);
            GameState.drawTextClipAt(70, -1, null, 0, GameState.pagedTextId, GameState.scrollDelta, 0, -1, GameState.pagedTextPage);
            if (GameState.pagedTextHasMore) {
                GameState.drawObjectAt(73, GameState.scrollDelta, 20, false);
            }
        }
        drawMessageBox(graphics);
        if (GameState.screenId == 506) {
            GameState.updateObjectsAt(GameState.scrollDelta, 0, false);
        }
        GameState.drawBackground(graphics);
        GameState.drawPlayerPanel(graphics);
        if (!ScreenOps.isPanelSuppressed() && GameState.gameMenuAllowed && !GameState.overlayShown) {
            GameState.drawObjectAt(4, 0, 0, false);
        }
        // In a challenge whose rule column 3 exceeds 1, the shots left are shown with text 722
        // next to the table origin.
        if (GameState.menuChoice == 4 && GameState.challengeRules[GameState.challengeId][3] > 1 && !GameState.bannerShown) {
            GameState.setObjectX(11, (short)(GameState.tableOriginX + 3 + 25));
            SceneOps.setNumber(0, GameState.challengeShotsLeft);
            ScreenOps.drawLabel(11, 722);
        }
        // Screen 620 labels the shot type, 2 with 63, 1 with 64 and 0 with 62, at an x that
        // depends on the active side.
        if (GameState.screenId == 620) {
            GameState.setObjectY(11, (short)(GameState.tableOriginY + 175));
            GameState.setObjectX(11, (short)(GameState.tableOriginX + 3 + ((GameState.activeSide == 0) ? 50 : 70)));
            if (GameState.shotType == 2) {
                ScreenOps.drawLabel(11, 63);
            }
            else if (GameState.shotType == 1) {
                ScreenOps.drawLabel(11, 64);
            }
            else if (GameState.shotType == 0) {
                ScreenOps.drawLabel(11, 62);
            }
        }
        GameState.fontSheets[0].setPalette(0);
        // The soft keys are drawn only when challengeDemoActive is clear, no message is queued, textPanelTimeLeft is not positive
        // and screenId is not 520.
        if (!GameState.challengeDemoActive && GameState.queuedMessageCount <= 0 && GameState.textPanelTimeLeft <= 0L && GameState.screenId != 520) {
            ScreenOps.setSoftKeys(GameState.leftSoftKeyTextId, -1);
        }
    }

    /**
     * Only the count is reset. The arrays keep their contents until they are overwritten.
     */
    static void clearMessages() {
        GameState.queuedMessageCount = 0;
    }

    /**
     * Queues the message with -1 as the last argument of queueMessage.
     */
    static void showMessage(final int type, final byte[] text, final int delayMillis) {
        GameState.queueMessage(type, text, delayMillis, -1);
    }

    static void dismissMessage(final int index) {
        // For example, with 3 messages queued, dismissing 0 moves entries 1 and 2 down to 0 and 1,
        // and the count becomes 2.
        if (GameState.queuedMessageCount <= 0) {
            return;
        }
        // msgDelay, msgData, msgIds, msgStamp and msgArg are parallel arrays and must shift together. The last msgData slot is
        // nulled so it no longer holds the text.
        for (int i = index + 1; i < GameState.queuedMessageCount; ++i) {
            GameState.msgDelay[i - 1] = GameState.msgDelay[i];
            GameState.msgData[i - 1] = GameState.msgData[i];
            GameState.msgIds[i - 1] = GameState.msgIds[i];
            GameState.msgStamp[i - 1] = GameState.msgStamp[i];
            GameState.msgArg[i - 1] = GameState.msgArg[i];
        }
        GameState.msgData[GameState.queuedMessageCount - 1] = null;
        --GameState.queuedMessageCount;
    }

    private static void drawMessageBox(final Graphics graphics) {
        if (GameState.queuedMessageCount > 0) {
            // Only the head message is drawn. Stamps 0 and 1 use box parts 22..25 with text box
            // 26, and the others use 27..31 with 32.
            int firstPart = 27;
            int lastPart = 31;
            int textBox = 32;
            SceneOps.setNumber(0, GameState.msgArg[0]);
            final byte[] text = GameState.msgData[0];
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
            GameState.drawTextPage(graphics, GameState.fontSheets, 0, null, text, 0, text.length, boxX, boxY, boxWidth, boxHeight, 0, 1);
            // Blinking text 133 in slot 31.
            GameState.drawBlinkText(31, 0, 133);
            return;
        }
        // The text panel shows only when no message is queued.
        if (GameState.textPanelTimeLeft > 0L) {
            drawTextPanel(graphics);
        }
    }

    static void showTwoLineMessage(final int lines, final byte[] firstLine, final byte[] secondLine) {
        // A lines value other than 1 or 2 sets nothing except the timer.
        switch (lines) {
            case 1: {
                GameState.textPanelLineCount = 1;
                GameState.textPanelLeftCapFrame = 0;
                GameState.textPanelRightCapFrame = 2;
                GameState.textPanelMiddleFrame = 1;
                GameState.textPanelFirstLine = firstLine;
                GameState.textPanelTextWidth = GameState.measureText(GameState.fontSheets[0], GameState.textPanelFirstLine);
                GameState.textPanelTileWidth = GameState.textPanelSprite.getFrameWidth(GameState.textPanelMiddleFrame);
                final int partHeight = GameState.textPanelSprite.getFrameHeight(GameState.textPanelMiddleFrame);
                GameState.textPanelCapWidth = GameState.textPanelSprite.getFrameWidth(GameState.textPanelLeftCapFrame);
                // textPanelMiddleTiles is the number of whole middle tiles in the text width, and textPanelWidth adds a cap on
                // each side. For example, text 100, tile 16 and cap 8 give textPanelMiddleTiles 6 and textPanelWidth 112, and
                // with screenWidth 240 that gives textPanelX 64.
                GameState.textPanelMiddleTiles = GameState.textPanelTextWidth / GameState.textPanelTileWidth;
                GameState.textPanelWidth = GameState.textPanelMiddleTiles * GameState.textPanelTileWidth + (GameState.textPanelCapWidth << 1);
                GameState.textPanelHeight = partHeight;
                GameState.textPanelX = (GameState.screenWidth >> 1) - (GameState.textPanelWidth >> 1);
                GameState.textPanelY = (GameState.screenHeight >> 1) - (GameState.textPanelHeight >> 1);
                GameState.textPanelFirstLineX = (GameState.screenWidth >> 1) - (GameState.textPanelTextWidth >> 1);
                // The single line is placed 12 pixels above the centred line position.
                GameState.textPanelFirstLineY = GameState.textPanelY + (GameState.textPanelHeight >> 1) - (ScreenOps.lineHeight(GameState.fontSheets[0]) >> 1) - 12;
                break;
            }
            case 2: {
                GameState.textPanelLineCount = 2;
                GameState.textPanelLeftCapFrame = 0;
                GameState.textPanelRightCapFrame = 2;
                GameState.textPanelMiddleFrame = 1;
                GameState.textPanelTileWidth = GameState.textPanelSprite.getFrameWidth(GameState.textPanelMiddleFrame);
                final int partHeight = GameState.textPanelSprite.getFrameHeight(GameState.textPanelMiddleFrame);
                GameState.textPanelCapWidth = GameState.textPanelSprite.getFrameWidth(GameState.textPanelLeftCapFrame);
                GameState.textPanelFirstLine = firstLine;
                GameState.textPanelTextWidth = GameState.measureText(GameState.fontSheets[0], GameState.textPanelFirstLine);
                GameState.textPanelSecondLine = secondLine;
                final int secondWidth = GameState.measureText(GameState.fontSheets[0], GameState.textPanelSecondLine);
                // The panel width uses the wider of the two lines.
                if (secondWidth > GameState.textPanelTextWidth) {
                    GameState.textPanelTextWidth = secondWidth;
                }
                GameState.textPanelMiddleTiles = GameState.textPanelTextWidth / GameState.textPanelTileWidth;
                GameState.textPanelWidth = GameState.textPanelMiddleTiles * GameState.textPanelTileWidth + (GameState.textPanelCapWidth << 1);
                GameState.textPanelHeight = partHeight;
                GameState.textPanelX = (GameState.screenWidth >> 1) - (GameState.textPanelWidth >> 1);
                GameState.textPanelY = (GameState.screenHeight >> 1) - (GameState.textPanelHeight >> 1);
                // textPanelTextWidth is then set back to the first line's width so textPanelFirstLineX centres that line on its
                // own.
                GameState.textPanelTextWidth = GameState.measureText(GameState.fontSheets[0], GameState.textPanelFirstLine);
                GameState.textPanelFirstLineX = (GameState.screenWidth >> 1) - (GameState.textPanelTextWidth >> 1);
                GameState.textPanelSecondLineX = (GameState.screenWidth >> 1) - (secondWidth >> 1);
                final int textHeight = ScreenOps.lineHeight(GameState.fontSheets[0]) + GameState.fontSheets[0].spacing + ScreenOps.lineHeight(GameState.fontSheets[0]);
                GameState.textPanelFirstLineY = GameState.textPanelY + (GameState.textPanelHeight >> 1) - (textHeight >> 1);
                GameState.textPanelSecondLineY = GameState.textPanelFirstLineY + ScreenOps.lineHeight(GameState.fontSheets[0]) + GameState.fontSheets[0].spacing;
                break;
            }
        }
        // textPanelTimeLeft is set to 3400 for both layouts. drawTextPanel returns at once when textPanelTimeLeft is negative.
        GameState.textPanelTimeLeft = 3400L;
    }

    private static void drawTextPanel(final Graphics graphics) {
        if (GameState.textPanelTimeLeft < 0L) {
            return;
        }
        // Without textPanelSprite only the text is drawn.
        if (GameState.textPanelSprite != null) {
            GameState.textPanelSprite.paintFrame(graphics, GameState.textPanelLeftCapFrame, GameState.textPanelX, GameState.textPanelY, 0);
            // Draws textPanelMiddleTiles + 1 middle tiles, and the right cap lands on the x of the last one. With
            // the example above both sit at 168.
            for (int i = 0; i <= GameState.textPanelMiddleTiles; ++i) {
                GameState.textPanelSprite.paintFrame(graphics, GameState.textPanelMiddleFrame, GameState.textPanelX + GameState.textPanelCapWidth + i * GameState.textPanelTileWidth, GameState.textPanelY, 0);
            }
            GameState.textPanelSprite.paintFrame(graphics, GameState.textPanelRightCapFrame, GameState.textPanelX + (GameState.textPanelWidth - GameState.textPanelCapWidth), GameState.textPanelY, 0);
        }
        GameState.fontSheets[0].setPalette(0);
        // fontIndex and lineSpacing are saved, set for font 0 for the first line, and restored before the second
        // line is drawn.
        final byte savedFont = GameState.fontIndex;
        final int savedLineSpacing = GameState.lineSpacing;
        GameState.fontIndex = 0;
        GameState.lineSpacing = GameState.fontSheets[GameState.fontIndex].spacing;
        GameState.textStyle = 0;
        // A two-line panel draws each line at its own centred x. A single line is drawn as a page
        // in a box of width textPanelTextWidth.
        if (GameState.textPanelLineCount == 2) {
            GameState.drawTextAligned(graphics, GameState.fontSheets, null, GameState.textPanelFirstLine, 0, GameState.textPanelFirstLine.length, 0, GameState.textPanelFirstLineX, GameState.textPanelFirstLineY, 20);
        }
        else {
            GameState.drawTextPage(graphics, GameState.fontSheets, -1, null, GameState.textPanelFirstLine, 0, GameState.textPanelFirstLine.length, GameState.textPanelFirstLineX, GameState.textPanelFirstLineY, GameState.textPanelTextWidth, GameState.textPanelTextWidth, 0, 17);
        }
        GameState.fontIndex = savedFont;
        GameState.lineSpacing = savedLineSpacing;
        if (GameState.textPanelLineCount == 2) {
            GameState.drawTextAligned(graphics, GameState.fontSheets, null, GameState.textPanelSecondLine, 0, GameState.textPanelSecondLine.length, 0, GameState.textPanelSecondLineX, GameState.textPanelSecondLineY, 20);
        }
    }
}
