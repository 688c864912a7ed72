import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers of play and progress: sounds and music, awards, saving and loading the record
 * stores, the text buffer appends and text drawing, boot screen 0, prompts and notices, pause and
 * resume hooks, and the steps of the tutorial and challenge modes.
 */
final class SceneOps {
    /**
     * String opened by GloftMPL3.destroyApp via platformRequest when non-null and longer than 2
     * chars; null = no pending link. No visible writer.
     */
    static String url;
    /**
     * Set when the record stores were created at this start: the sound question comes first.
     */
    static boolean firstStart;

    /**
     * Appends the String's bytes to the text being built in GameState.outBuffer (1999-byte cap).
     */
    static void appendText(String text) {
        GameState.appendBytes(text.getBytes());
    }

    /**
     * Entering loader 20 (its counters phaseIndex/phaseLength just set): paintLoading draws the
     * whole loading picture from those counters each frame, so only a repaint is asked for.
     */
    static void beginLoading() {
        GameState.redrawWholeScreen = true;
    }

    /**
     * After a shot's reward message: the reward was already added by applyShotOutcome and is saved with
     * the match's results, so nothing is left to commit.
     */
    static void commitScore(int value) {
    }

    /**
     * 320 'no' and the 400 notice's confirm without hasUnlock. In the lesson chain the first-match
     * offer started (menuChoice 5, lessonChainActive) the next lesson loads (through 118, as
     * startTutorial's), and after the last one the chain ends in the menus. Otherwise this is the notice after 'no' to that offer: the match it
     * interrupted goes on.
     */
    static void continueTutorial() {
        if (GameState.menuChoice != 5 || !GameState.lessonChainActive) {
            GameState.gotoScreen(650);
            return;
        }
        if (++GameState.lessonIndex < 4) {
            GameState.screenAfterLoading = 370;
            ScreenOps.changeState(118);
            return;
        }
        GameState.lessonChainActive = false;
        GameState.returnToLessonList = true;
        ScreenOps.changeState(20);
    }

    /**
     * Draws a one-pixel line from x1, y1 to x2, y2 in colour color (0xRRGGBB).
     */
    static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * One step of the computer's turn, run like the rules' handleRuleState through the nextRuleState
     * queue: event 0 (entry) starts afresh; event 1 (each tick) does the step of state state and
     * writes the next state, here -1 (done), at nextRuleState[ruleStateIndex]. On 600 (ball in hand) the
     * start point the screen set is kept (the screen itself moves it while it is blocked). On 610
     * the computer aims at a ball of its group it can reach, through the spot that sends it along an
     * open line into the pocket that needs the least cut (else at the first one it can reach, or
     * the first one of its group), and takes three quarters of full power; full power for the break
     * (breakMade still clear), which at less drives too few balls to a rail and is racked again.
     */
    static void computerTurnStep(int state, int event, boolean tick) {
        if (event != 1 || state == -1) {
            return;
        }
        if (GameState.screenId == 610) {
            EffectNode[] balls = GameState.ballNodes;
            EffectNode[] pockets = GameState.pocketNodes;
            EffectNode cue = balls[0];
            int mask = GameState.legalBallMasks[(GameState.activeSide << 2) + 1];
            int firstGroupBall = -1;
            int chosen = -1;
            long bestStraightness = Long.MIN_VALUE;
            int aimX = 0;
            int aimY = 0;
            for (int i = 1; i < balls.length && i < 16; i++) {
                EffectNode node = balls[i];
                if (node == null || node.outOfPlay || (mask & 1 << node.number) == 0) {
                    continue;
                }
                if (firstGroupBall < 0) {
                    firstGroupBall = i;
                }
                if (EffectNode.clearPathDistance(Integer.MAX_VALUE, cue.ghost, node) == Integer.MAX_VALUE) {
                    continue;
                }
                if (chosen < 0) {
                    chosen = i;
                }
                // Of the pockets this ball has an open line to, the one whose line bends least
                // from the cue's: the cue ball is sent to the spot a diameter behind the ball on
                // that line, from where the contact drives the ball along it.
                long toBallX = node.posX - cue.posX;
                long toBallY = node.posY - cue.posY;
                long toBall = Rng.sqrt(toBallX * toBallX + toBallY * toBallY);
                for (int p = 0; pockets != null && p < pockets.length && toBall > 0; p++) {
                    EffectNode pocket = pockets[p];
                    if (pocket == null || EffectNode.clearPathDistance(Integer.MAX_VALUE, node, pocket) == Integer.MAX_VALUE) {
                        continue;
                    }
                    long toPocketX = pocket.startPos[0] - node.posX;
                    long toPocketY = pocket.startPos[1] - node.posY;
                    long toPocket = Rng.sqrt(toPocketX * toPocketX + toPocketY * toPocketY);
                    if (toPocket == 0) {
                        continue;
                    }
                    long straightness = ((toBallX >> 7) * (toPocketX >> 7) + (toBallY >> 7) * (toPocketY >> 7)) / (toBall >> 7) * 1024 / (toPocket >> 7);
                    if (straightness > bestStraightness) {
                        bestStraightness = straightness;
                        chosen = i;
                        aimX = (int) (node.posX - toPocketX * EffectNode.DIAMETER / toPocket - cue.posX);
                        aimY = (int) (node.posY - toPocketY * EffectNode.DIAMETER / toPocket - cue.posY);
                    }
                }
            }
            if (chosen < 0) {
                chosen = firstGroupBall;
            }
            if (chosen > 0) {
                GameState.aimAtTarget(chosen, true);
            }
            if (bestStraightness > 0) {
                Rng.set(GameState.aimVector, aimX, aimY);
            }
            GameState.shotPower = GameState.breakMade ? 12288 : 16384;
        }
        GameState.nextRuleState[GameState.ruleStateIndex] = -1;
    }

    /**
     * Draws text as one line with font sheets[0] in its current palette at x, y placed by anchor
     * (Graphics LEFT/HCENTER/RIGHT, TOP/VCENTER/BOTTOM); style is not looked at.
     */
    static void drawText(Graphics graphics, SpriteSheet[] sheets, SpriteSheet sheet, String text, int style, int x, int y, int anchor) {
        byte[] data = text.getBytes();
        SpriteSheet font = sheets[0];
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= ScreenOps.textWidth(font, data, 0, data.length);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= ScreenOps.textWidth(font, data, 0, data.length) >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= ScreenOps.lineHeight(font);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= ScreenOps.lineHeight(font) >> 1;
        }
        drawGlyphs(graphics, font, data, 0, data.length, x, y);
    }

    /**
     * Draws data[start..start+length) as one line, its top-left at x, y, with font
     * sheets[GameState.fontIndex] in its current palette.
     */
    static void drawText(Graphics graphics, SpriteSheet[] sheets, byte[] data, int start, int length, int x, int y) {
        drawGlyphs(graphics, sheets[GameState.fontIndex], data, start, length, x, y);
    }

    /**
     * Leaving the pause menu: the music stopped while it was open starts again (onResume) and the
     * screen is drawn again.
     */
    static void leavePauseMenu() {
        onResume();
        GameState.redrawWholeScreen = true;
    }

    /**
     * The challenge played by itself (challengeDemoActive), aiming: the cue points at the first ball the
     * level's script names (targetBallMask), then the power meter follows.
     */
    static void autoChallengeAimStep() {
        for (int ball = 1; ball < 16; ball++) {
            if ((GameState.targetBallMask & 1 << ball) != 0 && !GameState.ballNodes[ball].completed) {
                GameState.aimAtTarget(ball, true);
                break;
            }
        }
        GameState.gotoScreen(530);
    }

    /**
     * The challenge played by itself, power: three quarters of full power, as the computer's turn
     * takes, then the stroke (540).
     */
    static void autoChallengePowerStep() {
        GameState.shotPower = 12288;
        GameState.gotoScreen(540);
    }

    /**
     * 560 of a challenge (menuChoice 4): once the verdict's message (messageId, queued by
     * applyShotOutcome) has been read out, a shot the level's script neither passed (flagBits 8) nor
     * failed (0x10) leaves the next try; a pass marks the challenge cleared (2) and opens the next
     * of its category (1), saved; pass or fail, the play-again prompt 320 follows.
     */
    static void challengeShotDone() {
        if (GameState.queuedMessageCount > 0) {
            return;
        }
        if ((GameState.flagBits & 8) == 0 && (GameState.flagBits & 0x10) == 0) {
            ScreenFlow.routeToNextShot();
            return;
        }
        if ((GameState.flagBits & 8) != 0) {
            int[] boxes = GameState.challengeStates[GameState.challengeId >> 3];
            int row = GameState.challengeId & 7;
            boxes[row] = 2;
            if (row < 7 && (boxes[row + 1] & 3) == 0) {
                boxes[row + 1] = 1;
            }
            saveRecords();
        }
        GameState.hintPromptOpened = false;
        GameState.gotoScreen(320);
    }

    /**
     * The view (620) of a challenge played by itself: nothing is looked at, so it closes again.
     */
    static void autoChallengeViewStep() {
        ScreenFlow.popScreen();
    }

    /**
     * Entry 0 of the open pack /misc becomes GameState.spawnTable: 14 ints per opponent character.
     */
    static void loadMiscData() {
        byte[] data = ScreenOps.readPackEntry(0);
        GameState.spawnTable = new int[data.length / 4];
        for (int i = 0; i < GameState.spawnTable.length; i++) {
            GameState.spawnTable[i] = GameState.readIntLe(data, 4 * i);
        }
    }

    /**
     * Loads the texts: every entry of pack /text is one text id, so the pack's bytes become
     * GameState.textData and its entry starts GameState.textOffsets. There is one language, so
     * language is not looked at.
     */
    static void loadTexts(int language) {
        ScreenOps.loadPack("/text");
        GameState.textData = GameState.resourceData;
        GameState.textOffsets = GameState.packOffsets;
        releasePack();
    }

    /**
     * Entry i of the open pack /s becomes GameState.musicData[i]; an empty entry leaves no sound.
     */
    static void loadSounds() {
        for (int i = 0; i < GameState.musicData.length && i < GameState.packEntryCount; i++) {
            byte[] sound = ScreenOps.readPackEntry(i);
            GameState.musicData[i] = sound.length > 0 ? sound : null;
        }
    }

    /**
     * The extra record store did not exist: this is the game's first start. The progress takes its
     * first-start values and the whole save record replaces the placeholder record 1.
     */
    static void onExtraStoreCreated() {
        firstStart = true;
        resetProgress();
        writeSave();
    }

    /**
     * A shot at (nearly) full power: the strike itself needs nothing more; the screen is drawn
     * again.
     */
    static void onFullPower(int value) {
        GameState.redrawWholeScreen = true;
    }

    /**
     * The game pauses (hidden, or a frame came more than 3 s late): the music playing (ids above
     * 8) is kept to start again on resume, and the sound stops.
     */
    static void onPause() {
        pausedMusic = GameState.currentSound > 8 ? GameState.currentSound : -1;
        GameState.stopSound();
    }

    /**
     * 'yes' of prompt N=8 ('no' goes on to the play-again prompt 320): nothing raises it; read as
     * "go on to the next lesson", it goes on like 320's 'no' in the lesson chain, and to 320 elsewhere.
     */
    static void onPrompt8Confirmed() {
        if (GameState.menuChoice == 5 && GameState.lessonChainActive) {
            continueTutorial();
        } else {
            GameState.gotoScreen(320);
        }
    }

    /**
     * The game goes on (not on the loaders, which start their own music): the music onPause
     * stopped starts again.
     */
    static void onResume() {
        if (pausedMusic >= 0) {
            GameState.playSound(pausedMusic, GameState.currentLoops);
            pausedMusic = -1;
        }
    }

    /**
     * The picture of the loaders (20, 114/116/118, 370): a black screen with a progress bar in
     * its lower part, filled by phaseIndex out of phaseLength. It draws with primitives only,
     * since the loaders release and reload the sheets while it shows.
     */
    static void paintLoading() {
        Graphics g = GameState.screenGraphics;
        int width = GameState.screenWidth;
        int height = GameState.screenHeight;
        GameState.drawBackground(g);
        g.setColor(0);
        SpriteSheet.fillRect(g, 0, 0, width, height);
        int barWidth = width >> 1;
        int barX = (width - barWidth) >> 1;
        int barY = height * 3 / 4;
        int length = GameState.phaseLength > 0 ? GameState.phaseLength : 1;
        int done = GameState.phaseIndex < 0 ? 0 : GameState.phaseIndex > length ? length : GameState.phaseIndex;
        g.setColor(0xFFFFFF);
        SpriteSheet.drawBox(g, barX, barY, barWidth, 8);
        SpriteSheet.fillRect(g, barX + 2, barY + 2, (barWidth - 3) * done / length, 5);
    }

    /**
     * Nothing raises a notice over a screen (ScreenOps.hasNotice), so there is none to paint.
     */
    static void paintNotice() {
    }

    /**
     * Nothing raises a prompt over a screen (ScreenOps.hasPrompt), so there is none to paint.
     */
    static void paintPrompt() {
    }

    static void paintScreen0() {
        GameState.screenGraphics.setColor(0);
        GameState.screenGraphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * Plays clip id once (GameState.playSound; ids outside 0..17, empty slots and switched-off
     * sound do nothing there).
     */
    static void playSound(int id) {
        GameState.playSound(id, 1);
    }

    /**
     * Prepares the rule machine of a match (loadTables, screen 500): its next-state slot, which
     * runShotRules and the computer's turn read and enterRuleState writes.
     */
    static void prepareRuleMachine() {
        GameState.nextRuleState = new int[1];
    }

    /**
     * Round set-up of a challenge (menuChoice 4), in place of startRound: the level's rack
     * (formation 11 + challengeId) as it stands, without the break's jitter or ball in hand, and the
     * rule machine on the level's script (roundKind 5 leads to state 18, checkChallengeShot).
     */
    static void startChallengeRound() {
        startScriptedRound(5, false);
    }

    /**
     * After the award bits changed all at once (the cheat): they are saved.
     */
    static void saveAwards(int value) {
        saveRecords();
    }

    /**
     * Counterpart of prepareRuleMachine: drops the rule machine's next-state slot with the match.
     */
    static void releaseRuleMachine() {
        GameState.nextRuleState = null;
    }

    /**
     * Loads the layout tables: entry t of pack /layout, in the record format GameState.loadFrames
     * parses, becomes GameState.objectTables[t]; a row is kind, x, y and the columns after them.
     */
    static void loadLayouts() {
        ScreenOps.loadPack("/layout");
        short[][][] tables = GameState.tableData;
        GameState.objectTables = GameState.tableData = new short[GameState.packEntryCount][][];
        for (int t = 0; t < GameState.objectTables.length; t++) {
            GameState.loadFrames(t);
        }
        GameState.tableData = tables;
        releasePack();
    }

    /**
     * Closes the pack ScreenOps.loadPack opened; sheets loaded from it keep their own data.
     */
    static void releasePack() {
        GameState.resourceData = null;
        GameState.packOffsets = null;
        GameState.packEntryCount = 0;
    }

    /**
     * Paints the back buffer, where the screen's set-up drew its backdrop and layer rows
     * (updateObjects(true)) and a match keeps its table behind the menus, inside the current clip:
     * the first step of a screen's paint, or the redraw of a part of it (the credits' arrows);
     * black where the buffer does not reach.
     */
    static void drawBackBuffer() {
        Graphics g = GameState.screenGraphics;
        javax.microedition.lcdui.Image back = GameState.backBuffer;
        if (back == null || back.getWidth() < GameState.screenWidth || back.getHeight() < GameState.screenHeight) {
            g.setColor(0);
            SpriteSheet.fillRect(g, 0, 0, GameState.screenWidth, GameState.screenHeight);
        }
        if (back != null) {
            g.drawImage(back, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Resets what SceneOps keeps per match. SceneOps keeps nothing per match (the tutorial and
     * challenge scripts keep theirs in GameState, and a lesson's two flags are set again by its
     * round set-up and each shot), so there is nothing to reset.
     */
    static void resetMatchState() {
    }

    /**
     * Puts the progress back to its first-start values (those GameState starts with, and the
     * progressReset and matchStartHintPending that make GameState.hasProgress report a fresh progress, and the career's
     * first venue open): cash, points, rank, unlocks, completions, challenge boxes, tallies, items, equipment and awards. The
     * settings (sound and music switches and bytes, guide, assist) are kept. Nothing is written:
     * the caller saves.
     */
    static void resetProgress() {
        GameState.cashTotal = 4;
        GameState.gridY = 0;
        GameState.scoreTotal = 0;
        GameState.rankIndex = 0;
        for (int i = 0; i < GameState.characterUnlocked.length; i++) {
            GameState.characterUnlocked[i] = false;
            GameState.venueOpen[i] = false;
        }
        // the first venue of the career is open from the start (ScreenOps.venueProgress)
        GameState.venueOpen[1] = true;
        for (int i = 0; i < GameState.venueGoalDone.length; i++) {
            GameState.venueGoalDone[i] = false;
        }
        // The first challenge of each category is open, the others locked until the one before is
        // cleared (challengeShotDone).
        for (int i = 0; i < GameState.challengeStates.length; i++) {
            for (int j = 0; j < GameState.challengeStates[i].length; j++) {
                GameState.challengeStates[i][j] = j == 0 ? 1 : 0;
            }
        }
        GameState.lessonDoneBits = 0;
        GameState.hasUnlock = false;
        GameState.finalVenueOpened = false;
        GameState.careerCharacterChosen = false;
        GameState.matchStartHintPending = true;
        GameState.progressReset = true;
        GameState.winTally = 0;
        GameState.lossTally = 0;
        GameState.shutoutWinCount = 0;
        for (int i = 0; i < GameState.itemCounts.length; i++) {
            GameState.itemCounts[i] = 0;
            GameState.equippedItemTypes[i] = 0;
        }
        GameState.ownedMask = 0;
        GameState.equippedAimItem = 0;
        GameState.equippedScoreItem = 0;
        GameState.equippedCategory2Item = 0;
        GameState.awardBits = 0;
    }

    /**
     * Writes the whole save record (after a reset, and on prompt N=4 'yes').
     */
    static void saveAllData() {
        writeSave();
    }

    /**
     * Writes the whole save record; called after the sound settings, cash, points, rank,
     * unlocked opponents, items or equipment changed.
     */
    static void saveData() {
        writeSave();
    }

    /**
     * Writes the whole save record; called after the win and loss tallies or the first-match
     * flag matchStartHintPending changed.
     */
    static void saveProgress() {
        writeSave();
    }

    /**
     * Writes the whole save record; called after the guide or assist switch, career stages,
     * completions, challenge boxes or the tutorial flags changed.
     */
    static void saveRecords() {
        writeSave();
    }

    /**
     * Reads the save record back into GameState at start (ScreenOps.updateScreen10). A record
     * that is missing, too short or of another version changes nothing. The music and effects
     * switches read are also the saved ones (savedMusicSetting, savedSfxSetting) that the sound options compare
     * with before they save.
     */
    static void loadSave() {
        byte[] data = GameState.readRecord(1, GameState.EXTRA_STORE);
        if (data == null || data.length < 4 * SAVE_INTS || GameState.readIntLe(data, 0) != SAVE_VERSION) {
            return;
        }
        int flags = GameState.readIntLe(data, 4);
        GameState.musicEnabled = (flags & 1) != 0;
        GameState.sfxEnabled = (flags & 2) != 0;
        GameState.guideEnabled = (flags & 4) != 0;
        GameState.skipComputerShots = (flags & 8) != 0;
        GameState.savedMusicSetting = (byte) (flags & 1);
        GameState.savedSfxSetting = (byte) (flags >> 1 & 1);
        GameState.cashTotal = GameState.readIntLe(data, 16);
        GameState.gridY = GameState.readIntLe(data, 20);
        GameState.scoreTotal = GameState.readIntLe(data, 24);
        GameState.rankIndex = GameState.readIntLe(data, 28);
        readBits(GameState.readIntLe(data, 32), GameState.characterUnlocked);
        readBits(GameState.readIntLe(data, 36), GameState.venueOpen);
        readBits(GameState.readIntLe(data, 40), GameState.venueGoalDone);
        int openBits = GameState.readIntLe(data, 44);
        int cleared = GameState.readIntLe(data, 96);
        for (int i = 0; i < GameState.challengeStates.length; i++) {
            for (int j = 0; j < GameState.challengeStates[i].length; j++) {
                GameState.challengeStates[i][j] = (openBits >>> (i * 8 + j) & 1) | (cleared >>> (i * 8 + j) & 1) << 1;
            }
        }
        GameState.lessonDoneBits = GameState.readIntLe(data, 100);
        flags = GameState.readIntLe(data, 48);
        GameState.hasUnlock = (flags & 1) != 0;
        GameState.finalVenueOpened = (flags & 2) != 0;
        GameState.careerCharacterChosen = (flags & 4) != 0;
        GameState.matchStartHintPending = (flags & 8) != 0;
        GameState.progressReset = (flags & 16) != 0;
        GameState.careerCharacter = flags >>> 8 & 0xFF;
        GameState.winTally = GameState.readIntLe(data, 52);
        GameState.lossTally = GameState.readIntLe(data, 56);
        GameState.shutoutWinCount = GameState.readIntLe(data, 60);
        for (int i = 0; i < 3; i++) {
            GameState.itemCounts[i] = GameState.readIntLe(data, 64 + 4 * i);
            GameState.equippedItemTypes[i] = (byte) GameState.readIntLe(data, 80 + 4 * i);
        }
        GameState.ownedMask = GameState.readIntLe(data, 76);
        GameState.equippedAimItem = GameState.equippedItemTypes[0];
        GameState.equippedScoreItem = GameState.equippedItemTypes[1];
        GameState.equippedCategory2Item = GameState.equippedItemTypes[2];
        GameState.awardBits = GameState.readIntLe(data, 92);
    }

    /**
     * Writes record 1 of the extra store whole, as SAVE_INTS little-endian ints: 0 SAVE_VERSION;
     * 1 switches (bit 0 music musicEnabled, 1 sound effects sfxEnabled, 2 guideEnabled, 3 assist
     * skipComputerShots); 2 savedMusicSetting; 3 savedSfxSetting; 4 cashTotal; 5 gridY; 6 scoreTotal; 7 rankIndex;
     * 8 characterUnlocked bits; 9 venueOpen bits; 10 venueGoalDone bits; 11 and 24 the challengeStates
     * boxes' state (0 locked, 1 open, 2 cleared), its bits 0 and 1 at bit row * 8 + column; 12 flags (bit 0 hasUnlock, 1 finalVenueOpened, 2 careerCharacterChosen, 3 matchStartHintPending, 4
     * progressReset); 13 winTally; 14 lossTally; 15 shutoutWinCount; 16-18 itemCounts; 19 ownedMask; 20-22
     * equippedItemTypes (the equipped items); 23 the award bits awardBits; 25 the lessons' done-bits
     * lessonDoneBits.
     */
    private static void writeSave() {
        byte[] data = new byte[4 * SAVE_INTS];
        int flags = (GameState.musicEnabled ? 1 : 0) | (GameState.sfxEnabled ? 2 : 0)
                | (GameState.guideEnabled ? 4 : 0) | (GameState.skipComputerShots ? 8 : 0);
        int openBits = 0;
        int cleared = 0;
        for (int i = 0; i < GameState.challengeStates.length; i++) {
            for (int j = 0; j < GameState.challengeStates[i].length; j++) {
                openBits |= (GameState.challengeStates[i][j] & 1) << (i * 8 + j);
                cleared |= (GameState.challengeStates[i][j] >> 1 & 1) << (i * 8 + j);
            }
        }
        // bits 8-15 of the flags keep the career's player character
        int progressFlags = (GameState.hasUnlock ? 1 : 0) | (GameState.finalVenueOpened ? 2 : 0) | (GameState.careerCharacterChosen ? 4 : 0)
                | (GameState.matchStartHintPending ? 8 : 0) | (GameState.progressReset ? 16 : 0) | GameState.careerCharacter << 8;
        int[] values = {SAVE_VERSION, flags, GameState.savedMusicSetting, GameState.savedSfxSetting, GameState.cashTotal,
                GameState.gridY, GameState.scoreTotal, GameState.rankIndex, bits(GameState.characterUnlocked),
                bits(GameState.venueOpen), bits(GameState.venueGoalDone), openBits, progressFlags, GameState.winTally,
                GameState.lossTally, GameState.shutoutWinCount, GameState.itemCounts[0], GameState.itemCounts[1],
                GameState.itemCounts[2], GameState.ownedMask, GameState.equippedItemTypes[0], GameState.equippedItemTypes[1],
                GameState.equippedItemTypes[2], GameState.awardBits, cleared, GameState.lessonDoneBits};
        for (int i = 0; i < SAVE_INTS; i++) {
            writeIntLe(data, 4 * i, values[i]);
        }
        GameState.writeRecord(1, data, GameState.EXTRA_STORE);
    }

    /**
     * The flags as bits of an int, flags[i] in bit i (at most 32 flags).
     */
    private static int bits(boolean[] flags) {
        int value = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                value |= 1 << i;
            }
        }
        return value;
    }

    /**
     * Sets flags[i] from bit i of value.
     */
    private static void readBits(int value, boolean[] flags) {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = (value >>> i & 1) != 0;
        }
    }

    /**
     * Little-endian 32-bit write, the counterpart of GameState.readIntLe.
     */
    private static void writeIntLe(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }

    /**
     * After the skipped motion came to rest (waitUntilReady): the mode value, which nothing reads.
     */
    static void setMode(int value) {
        mode = value;
    }

    /**
     * Stores value in number slot slot (0..9) for the texts drawn next: the slot-th '%' and digit
     * of a text shows it (ScreenOps fills them in when it lays a text out).
     */
    static void setNumber(int slot, int value) {
        GameState.textNumberSlots[slot] = value;
    }

    /**
     * Shows the paged text id over the match (screen 630, pushed): side 1 speaks when second is
     * set.
     */
    static void showHint(int id, boolean secondSideActive) {
        GameState.meterStart = id;
        GameState.startsSecond = secondSideActive;
        ScreenFlow.pushScreen(630);
    }

    /**
     * End of each aiming update of a lesson: at the first aim of each shot the cue is turned onto
     * ball 3, the ball every lesson's rules (state 21) want potted; the guide line shows the rest.
     */
    static void tutorialAimStep() {
        if (!lessonAimed) {
            lessonAimed = true;
            GameState.aimAtTarget(3, true);
        }
    }

    /**
     * Screen 820 (text 66 queued on entry; nothing enters it): the intro waits for confirm, then
     * the turn starts.
     */
    static void introNoticeStep() {
        if ((GameState.tickKeys & 0xc020) != 0) {
            ScreenFlow.routeToNextShot();
        }
    }

    /**
     * 560 of a lesson: a passed shot goes to the repeat prompt 320; a failed one plays the lesson
     * again from its rack and guide (500).
     */
    static void tutorialShotDone() {
        GameState.hintPromptOpened = false;
        GameState.gotoScreen(lessonPassed ? 320 : 500);
    }

    /**
     * 560 entry of a lesson, after applyShotOutcome: state 21 passed (flagBits 8) or failed the shot; a
     * pass marks the lesson done (bit lessonIndex of lessonDoneBits, the list's marks), saved.
     */
    static void tutorialShotStart() {
        lessonPassed = (GameState.flagBits & 8) != 0;
        if (lessonPassed) {
            GameState.lessonDoneBits |= 1 << GameState.lessonIndex;
            saveRecords();
        }
        lessonAimed = false;
    }

    /**
     * Idle tick of the view (620) on tab 2 in gameMode 1: a view entered on another tab and turned
     * to tab 2 opens the tab's explanatory box here, once (a closed box leaves pagedTextPage past 0).
     */
    static void infoBoxIdleStep() {
        if (!GameState.infoBoxOpen && GameState.pagedTextPage == 0) {
            openInfoBox();
        }
    }

    /**
     * Entry of the view (620) in a lesson, or on tab 2 in gameMode 1: the explanatory box (infoBoxOpen,
     * text pagedTextId paged by pagedTextPage) opens, with the lesson's guide text or the tab's label.
     */
    static void openInfoBox() {
        GameState.pagedTextId = GameState.menuChoice == 5 ? GameState.lessonTextIds[1] : 63;
        GameState.pagedTextPage = 0;
        GameState.pagedTextHasMore = GameState.pagedTextPage < ScreenOps.countTextPages(70, GameState.pagedTextId) - 1;
        GameState.infoBoxOpen = true;
    }

    /**
     * The view's update while its explanatory box is open: 0x900 pages it, confirm or back closes
     * the box and leaves the view working (pagedTextPage stays past 0, so the idle tick does not open
     * it again).
     */
    static void infoBoxStep() {
        if ((GameState.tickKeys & 0x4020) != 0 || (GameState.tickKeys & 0x8000) != 0) {
            GameState.infoBoxOpen = false;
            GameState.pagedTextPage = 1;
            playSound(5);
        } else if ((GameState.tickKeys & 0x900) != 0 && GameState.pagedTextHasMore) {
            GameState.pagedTextPage++;
            GameState.pagedTextHasMore = GameState.pagedTextPage < ScreenOps.countTextPages(70, GameState.pagedTextId) - 1;
            ScreenOps.markRepaint();
        }
    }

    /**
     * The zoom key while aiming in a lesson: the lesson's guide is shown again over the table.
     */
    static void tutorialZoomKey() {
        showHint(GameState.lessonTextIds[1], true);
    }

    /**
     * Starts the chosen match: the match loader 370 (it loads the table and sets the sides).
     */
    static void startMatch() {
        ScreenOps.changeState(370);
    }

    /**
     * Round set-up of a lesson (menuChoice 5), in place of startRound: the lesson's rack (formation
     * 6 + lessonIndex), the rule machine on the lessons' state 21 (roundKind 56), the lesson's name
     * and guide text for 800 (lessonTextIds), no pending step (selection -1), and ball in hand for the
     * third lesson, whose rules want it (state 21, ballInHandRound).
     */
    static void startTutorialRound() {
        startScriptedRound(56, GameState.lessonIndex == 2);
        GameState.lessonTextIds = new int[] {61 + GameState.lessonIndex, LESSON_GUIDES + GameState.lessonIndex};
        GameState.selection = -1;
        lessonAimed = false;
    }

    /**
     * The part of startRound a challenge and a lesson share, on rule stage scriptedRoundKind.
     */
    private static void startScriptedRound(int scriptedRoundKind, boolean ballInHand) {
        GameState.contactSoundPlayed = false;
        GameState.roundKind = scriptedRoundKind;
        GameState.initNumberedBalls();
        GameState.setupFormation();
        GameState.afterFoul = false;
        GameState.redrawScore = false;
        GameState.respotPending = false;
        GameState.prepareShot();
        GameState.targetBallNumber = 0;
        GameState.lagDecided = true;
        GameState.ballInHandRound = ballInHand;
        GameState.ballInHandDue = false;
    }

    /**
     * 'yes' to the first-match offer (prompt N=6): lesson lesson loads (370) as the lesson list
     * (130) loads one, at the head of the chain of lessons (lessonChainActive) that continueTutorial
     * runs on. The match's tables and sheets are still loaded, so the way goes through the menu
     * loader 118 (it frees them, as when a match is left) and on to 370.
     */
    static void startTutorial(int lesson) {
        GameState.lessonIndex = lesson;
        GameState.menuChoice = 5;
        GameState.lessonChainActive = true;
        GameState.careerCharacter = GameState.careerCharacterChosen ? GameState.careerCharacter : GameState.pickedPlayerCharacter;
        GameState.rivalCharacter = GameState.characterSideFlags[GameState.careerCharacter] ? 0 : 9;
        GameState.screenAfterLoading = 370;
        ScreenOps.changeState(118);
    }

    /**
     * Writes the whole save record; called right after GameState.shutoutWinCount grew.
     */
    static void storeTally() {
        writeSave();
    }

    /**
     * Gives award id (0..29): sets bit id of GameState.awardBits and saves, only when it was not
     * given before.
     */
    static void unlockAward(int id) {
        if ((GameState.awardBits & 1 << id) != 0) {
            return;
        }
        GameState.awardBits |= 1 << id;
        saveRecords();
    }

    /**
     * A pending prompt would take the whole tick; none is ever raised (ScreenOps.hasPrompt), and
     * keys pressed meanwhile are dropped so they do not act on the screen below.
     */
    static void updatePrompt() {
        GameState.pressedKeys = 0;
    }

    /**
     * Boot screen 0, the first: makes the 320x240 picture and the back buffer, loads the font and
     * the texts, and opens the record stores; then screen 5.
     */
    static void updateScreen0() {
        GameState.rotatedFrameImage = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        GameState.bufferGraphics = GameState.rotatedFrameImage.getGraphics();
        GameState.backBuffer = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        GameState.backGraphics = GameState.backBuffer.getGraphics();
        ScreenOps.loadPack("/font");
        SpriteSheet font = GameState.fontSheets[0] = new SpriteSheet();
        font.load(GameState.resourceData, ScreenOps.packOffset(0));
        for (int p = 0; p < font.paletteCount; p++) {
            font.buildPaletteImages(p, 0, -1, -1);
        }
        font.clearData();
        releasePack();
        loadTexts(GameState.currentSong);
        GameState.openIgpStore();
        GameState.openExtraStore();
        ScreenOps.changeState(5);
    }

    /**
     * Paints the glyphs of data[start..start+length) from x, y (top-left), each glyph's width and
     * one pixel apart, as ScreenOps.textWidth measures; bytes the font has no glyph for (a newline)
     * are skipped.
     */
    private static void drawGlyphs(Graphics graphics, SpriteSheet font, byte[] data, int start, int length, int x, int y) {
        byte[] metrics = font.metrics;
        if (metrics.length < 3) {
            return;
        }
        int firstCharCode = metrics[1] & 0xFF;
        for (int i = start; i < start + length; i++) {
            int glyph = (data[i] & 0xFF) - firstCharCode;
            if (glyph >= 0 && glyph < metrics.length - 2) {
                font.paintFrame(graphics, glyph, x, y, 0);
                x += (metrics[2 + glyph] & 0xFF) + 1;
            }
        }
    }

    /**
     * The music onPause stopped, for onResume; -1 for none.
     */
    private static int pausedMusic = -1;
    /**
     * Version of the save record, its int 0.
     */
    private static final int SAVE_VERSION = 1;
    /**
     * Number of little-endian ints in the save record.
     */
    private static final int SAVE_INTS = 26;

    /**
     * The value setMode stored last.
     */
    private static int mode;
    /**
     * Text id of lesson 0's guide; lesson n's is LESSON_GUIDES + n.
     */
    private static final int LESSON_GUIDES = 572;
    /**
     * Whether this shot of a lesson was aimed at its ball yet (tutorialAimStep).
     */
    private static boolean lessonAimed;
    /**
     * The verdict of a lesson's last shot (tutorialShotStart), for tutorialShotDone.
     */
    private static boolean lessonPassed;
}
