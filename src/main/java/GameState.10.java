/*
 * Runs the turn logic of a two-sided board game, with every piece of state kept in static fields
 * that all methods share. A move's outcome is gathered as bits in flagBits, set by startGame,
 * handleRetry and other code. updateState then reads those bits once per move: it decides whether
 * the turn ends, who plays next and how many moves remain in phase, rewards combos and bonuses,
 * and queues status texts. updateResult records which side is first and second in buttonTimer and
 * board and marks cells 7 and 8. advanceSequence and storeAndCollect step through the recorded
 * move pairs in sequenceTable and log values into historyBuffer.
 */
import javax.microedition.lcdui.Canvas;

public final class GameState extends Canvas implements Runnable, DataTables {
    public static int gameState;
    public static short[][] tileMap;
    static int frameCounter;
    static int[] bufferOffsets;
    static int level;
    static int score;
    static int penaltyCount;
    static boolean paused = false;
    static SpriteView current;
    static long timestamp;
    static int bonusCount;
    static boolean isLocked;
    public static int mark;
    static int markScore;
    static final int[] bonusTable;
    static int menuHead;
    static int firstSlot;
    static int colCount;
    static int colSlot;
    static int hoveredItem;
    static int selectedItem;
    static int lastChoice;
    static int errorCode;
    static int hintId2;
    static boolean turnLocked;
    static int activeSide; // 0 or 1
    static int phase;
    static EffectNode focusActor;
    static boolean autoPlay;
    static boolean turnEnded;
    static boolean turnActive;
    static boolean piecesPending;
    static boolean inputOpen;
    static boolean hasBonus3;
    static boolean turnReset;
    static boolean showCompliment;
    static boolean redrawHud;
    static boolean redrawScore;
    static int moveTotal;
    static int moveExtra;
    static boolean smallBonus;
    static boolean bigBonus;
    static int streakCount;
    static int seenCount;
    static boolean pendingWin;
    static boolean otherPlayerReady;
    static boolean rematchFlag;
    static int highlightedSlot;
    static int previousSide;
    static int comboLength;
    static int[] cameraVector;
    static int[] sideControl;
    static int[] sideTextIds;
    static int[] achievementCounts;
    static boolean lineBonus;
    static boolean shapeBonus;
    static EffectNode[] effects;
    static EffectNode activePiece;
    static EffectNode firstItem;
    public static short[] labelIdsA;
    public static short[] counters;
    public static int roundCounter;
    static int levelId;
    static int pendingLevel;
    static int loadStep;
    static int loadedLevel;
    static int clearedCount;
    static int matchGroups;
    /**
     * Bits collected during a move and read by updateState. 1 ends the turn and resets pieces, 2
     * clears the combo and passes play on, and 8, 0x10 and 0x20 choose lastChoice. 0x200 and 0x400
     * queue errorCode and hintId2, and 0x800 closes input.
     */
    static int flagBits;
    /**
     * Bits 1 to 15 pick effects entries for resetFlaggedPieces; that loop stops before bit 0, so
     * bit 0 is never looked at.
     */
    static int pendingMask;
    static boolean resultShown;
    /**
     * Indexed as (side << 2) + k, so side 0 uses 0..3 and side 1 uses 4..7. Entry 0 is tested
     * against 1 << item index, and entry 1 holds a highlight mask.
     */
    static int[] board; // four entries per side
    static int[] comboCount2;
    static EffectNode[] cells;
    static int eventType;
    static int index1;
    static int index2;
    /**
     * Each row is a pair: element 0 supplies index1, and element 1 supplies eventType and index2.
     * resetCount is the read cursor, bounded by moveCount.
     */
    static EffectNode[][] sequenceTable;
    static int moveCount;
    static int resetCount;
    static int[] historyBuffer;
    static int historyPos;
    static int gameMode;
    static int menuChoice;
    static int nextPlayer;
    static boolean[] buttonDown;
    static int[] buttonTimer;
    static boolean autoMode;

    /**
     * Walks pendingMask from bit 15 down to bit 1 and puts each flagged piece back at a free spot.
     * The lowest index handled last ends up as focusActor.
     */
    private static void resetFlaggedPieces() {
        if (pendingMask == 0) {
            piecesPending = false;
            return;
        }
        int[] pos = new int[2];
        // Declared outside the loop, so a reversal made for one piece carries over to the pieces
        // handled after it.
        int direction = 114688;
        for (int i = 15; i > 0; i--) {
            if ((pendingMask >> i & 1) != 0) {
                EffectNode p = effects[i];
                int startY = -983040;
                Rng.set(pos, p.cameraX, p.pathIndices);
                p.cameraX = 950272;
                p.pathIndices = startY;
                // step the piece until it no longer collides, bouncing at the limits
                while (EffectNode.collides(p)) {
                    p.pathIndices += direction;
                    if (p.pathIndices >= -270336) {
                        p.pathIndices = -1097728;
                        direction = -direction;
                    }
                }
                p.fadeTimer = false;
                p.currentSprite = false;
                p.moving = false;
                p.target = null;
                p.state = 3;
                p.view.setFrame(5);
                focusActor = p;
                // Clearing the bit means a later call will not move this piece again.
                pendingMask &= ~(1 << i);
            }
        }
        piecesPending = false;
    }

    /**
     * In mode 1 the tile value is always 120 and flag picks alt 2 (true) or 0 (false). In other
     * modes the alt is always 2 and flag picks 120 (true) or 121 (false).
     */
    private static void markCell(int cell, boolean flag) {
        setCurrentTable(56);
        int x, y;
        x = y = 2;
        if (gameMode == 1) {
            if (!flag) {
                x = 0;
            }
        } else if (!flag) {
            y = 1;
        }
        if (y == 2) {
            tileMap[cell][3] = 120;
        } else {
            tileMap[cell][3] = 121;
        }
        setObjectFrame(cell, 7);
        setObjectAlt(cell, x);
    }

    /**
     * Only modes 0 and 1 show anything. Most branches read buttonTimer[0], so updateResult must
     * set it before this runs.
     */
    private static void showStatusMessage() {
        if (gameMode == 0) {
            // Without menu choice 1, one text is queued and the method returns before buttonDown
            // is set.
            if (menuChoice != 1) {
                if (buttonTimer[0] == 0) {
                    queueTextAt(2, 485, -1);
                    return;
                }
                queueTextAt(2, 484, -1);
                return;
            }
            // Text 489 is chosen when buttonTimer[0] equals activeSide (0 with 0, or 1 with
            // nonzero), and 488 otherwise.
            if (activeSide == 0) {
                if (buttonTimer[0] == 0) {
                    drawText(489);
                    ScreenFlow.showMessage(2, buildTemplate(336 + sideTextIds[activeSide]), -1);
                } else {
                    drawText(488);
                    ScreenFlow.showMessage(2, buildTemplate(336 + sideTextIds[activeSide]), -1);
                }
            } else {
                if (buttonTimer[0] != 0) {
                    drawText(489);
                    ScreenFlow.showMessage(2, buildTemplate(336 + sideTextIds[activeSide]), -1);
                } else {
                    drawText(488);
                    ScreenFlow.showMessage(2, buildTemplate(336 + sideTextIds[activeSide]), -1);
                }
            }
            buttonDown[activeSide] = true;
            return;
        }

        if (gameMode == 1) {
            // A side whose sideControl is -1 gets template 27 when buttonTimer[0] is 1 for side 0,
            // or anything but 1 for side 1; otherwise it gets 26.
            if (sideControl[activeSide] == -1) {
                byte[] actionTemplate = null;
                if (menuChoice != 1) {
                    drawText(490);
                } else {
                    drawText(492);
                    buildTemplate(336 + sideTextIds[activeSide]);
                }
                if (activeSide == 0) {
                    if (buttonTimer[0] == 1) {
                        actionTemplate = buildTemplate(27);
                    } else {
                        actionTemplate = buildTemplate(26);
                    }
                } else {
                    if (buttonTimer[0] != 1) {
                        actionTemplate = buildTemplate(27);
                    } else {
                        actionTemplate = buildTemplate(26);
                    }
                }
                ScreenFlow.showMessage(2, actionTemplate, -1);
            } else {
                drawText(491);
                byte[] actionTemplate = null;
                if (buttonTimer[0] == 0) {
                    actionTemplate = buildTemplate(27);
                } else {
                    actionTemplate = buildTemplate(26);
                }
                ScreenFlow.showMessage(2, actionTemplate, -1);
            }

            buttonDown[activeSide] = true;
        }
    }

    /**
     * first and second are side numbers. If they are equal, the writes for second overwrite those
     * for first.
     */
    static void updateResult(int first, int second) {
        buttonTimer[0] = first;
        buttonTimer[1] = second;
        resultShown = false;
        // Must come after buttonTimer is filled, because showStatusMessage reads buttonTimer[0].
        showStatusMessage();
        board[(first << 2) + 0] = 254;
        // 65024 is 254 shifted left by 8, so the two sides get masks in separate bytes.
        board[(second << 2) + 0] = 65024;
        board[(first << 2) + 1] = 254;
        board[(second << 2) + 1] = 65024;

        // Menu choices 4 and 5 skip marking cells. Side 0 maps to cell 8 and any other side to
        // cell 7.
        if (menuChoice == 4 || menuChoice == 5) return;

        if (first != 0) {
            markCell(7, false);
        } else {
            markCell(8, false);
        }
        if (second != 0) {
            markCell(7, true);
        } else {
            markCell(8, true);
        }
    }

    private static void resetCounters() {
        clearedCount = 0;
        smallBonus = false;
        bigBonus = false;
        moveExtra = 0;
        moveTotal = 0;
        matchGroups = 0;
    }

    /**
     * Writes at historyPos without advancing it, so repeated calls overwrite the same slot until
     * historyPos changes.
     */
    private static void storeAndCollect(int value) {
        historyBuffer[historyPos] = value;
        handleEvent(value, 0);
        System.gc();
        Thread.yield();
    }

    /**
     * Example: with moveCount 2 and resetCount 0, rows 0 and 1 are read on the first two calls.
     * The third call finds the cursor exhausted and sets the indices to -1, eventType to 0 and
     * cells to null.
     */
    private static void advanceSequence() {
        if (resetCount >= moveCount) {
            index1 = index2 = -1;
            eventType = 0;
            cells = null;
        } else {
            eventType = sequenceTable[resetCount][1].eventType;
            index1 = sequenceTable[resetCount][0].index;
            index2 = sequenceTable[resetCount][1].index;
            cells = sequenceTable[resetCount++];
        }
    }

    /**
     * Wraps 1 back to 0 and keeps the side that just played in previousSide.
     */
    static void switchPlayer() {
        previousSide = activeSide;
        if (++activeSide > 1) activeSide = 0;
    }

    /**
     * Runs once per finished move. It turns the accumulated flagBits into turn changes, rewards
     * and queued messages, then clears the per-move tallies and currentSprite for the next move.
     */
    private static void updateState() {
        // Captured before any switchPlayer call, so comboCount2 and the reward check later on
        // charge the side that actually moved.
        final int prevSide = activeSide;
        phase--;

        if (gameMode != 5) {
            // errorCode 145, set by a third repeat in mode 2, suppresses this message on the
            // following call.
            if (errorCode != 145 && (activePiece.currentSprite || autoMode) && menuChoice != 4 && levelId != 26) {
                showCompliment = true;
                ScreenFlow.showMessageWithDetail(1, ScreenOps.loadText(19 + 647), null);
            }
        }

        // Mode 5 scoring: labelIdsA counts per side capped at 5, and counters is compared against
        // 3. When side 0 reaches either limit, play hands over to side 1 with fresh state.
        if (gameMode == 5) {
            flagBits &= ~0x44000;
            if (autoMode || activePiece.currentSprite) {
                flagBits |= 0x44000;
                labelIdsA[activeSide]++;
                if (labelIdsA[activeSide] > 5) labelIdsA[activeSide] = 5;
                ScreenFlow.showMessageWithDetail(1, ScreenOps.loadText(19 + 647), null);
                autoPlay = true;
            }

            if (activeSide == 0) {
                if ((counters[activeSide] == 3 || labelIdsA[activeSide] >= 5)) {
                    switchPlayer();
                    resetTurnState();
                    refreshBoardState();
                    roundCounter = 0;
                    Rng.set(cameraVector, 0, 16384);
                    autoPlay = false;
                }
            } else if ((labelIdsA[0] < labelIdsA[activeSide] || counters[activeSide] == 3 || labelIdsA[activeSide] >= 5 || (counters[0] == 3 && labelIdsA[0] == labelIdsA[1])) || counters[0] < counters[activeSide]) {
                // Each side's total is labels plus moves left out of 3. Example: labelIdsA {3,4}
                // and counters {3,1} give msta 3 and mstb 6, so lastChoice becomes 0 and bit 8 is
                // set.
                int msta = labelIdsA[0] + (3 - counters[0]);
                int mstb = labelIdsA[activeSide] + (3 - counters[activeSide]);
                if (msta < mstb) {
                    lastChoice = 0;
                    flagBits |= 8;
                } else if (msta == mstb) {
                    lastChoice = -1;
                    flagBits |= 0x20;
                } else {
                    lastChoice = activeSide;
                    flagBits |= 8;
                }
            }
            phase = 1;
        }

        if ((flagBits & 1) == 0 && inputOpen && menuChoice != 4 && ScreenOps.isIdle()) {
            flagBits |= 0x4200;
            if (menuChoice != 4) {
                flagBits |= 2;
                errorCode = 144;
            } else {
                errorCode = 634;
            }
        }

        // Mode 2 counts repeat endings per side. On the third, bits 0x10, 0x200 and 0x400 are set
        // (0x610 covers all three), so the other side is chosen and both errorCode and hintId2 are
        // queued.
        if (gameMode == 2 && ((flagBits & 0x4000) != 0 || ((flagBits & 0x8000) != 0 || (flagBits & 1) != 0) && sideControl[activeSide] == -1 || activePiece.currentSprite)) {
            turnEnded = true;
            turnActive = false;
            redrawHud = true;
            redrawScore = true;
            if (++comboCount2[prevSide] == 3) {
                errorCode = 145;
                hintId2 = 152;
                flagBits |= 0x610;
                flagBits |= 0x200;
                flagBits |= 0x400;
            } else if (comboCount2[prevSide] == 2 && sideControl[activeSide] == -1) {
                errorCode = 730;
                flagBits |= 0x200;
            } else if ((flagBits & 0x40) == 0) {
                errorCode = 144;
                flagBits |= 0x200;
            }
        } else {
            comboCount2[prevSide] = 0;
        }

        if ((flagBits & 0x10000) != 0) hasBonus3 = false;

        // If several of these bits are set, the later test wins: 0x20 over 0x10 over 8.
        if (gameMode != 5) {
            if ((flagBits & 8) != 0) lastChoice = activeSide;
            if ((flagBits & 0x10) != 0) lastChoice = 1 - activeSide;
            if ((flagBits & 0x20) != 0) lastChoice = -1;
        }

        if ((flagBits & 1) != 0 || (!autoPlay && (flagBits & 0x10000) != 0)) {
            autoPlay = false;
            if (gameMode == 1) turnLocked = true;
            turnEnded = true;
            turnActive = false;
            turnReset = true;
            int[] puzzleC;
            (puzzleC = new int[2])[0] = activePiece.cameraX;
            puzzleC[1] = activePiece.pathIndices;
            // moving is read before the mode-specific resets run.
            boolean empty = activePiece.moving;
            if (gameMode == 0) {
                resetTurnState();
                refreshBoardState();
            } else if (gameMode == 1) {
                resetSharedTurnState();
                refreshBoardState();
            } else if (gameMode == 2) {
                refreshBoardState();
            }

            settlePieces();
            updateView();

            if (empty) {
                activePiece.lastTick = false;
            }
            if ((flagBits & 1) == 0) {
                activePiece.lastTick = false;
            }
            activePiece.refresh();
        }

        if ((flagBits & 0x40) != 0 || (flagBits & 0x4000) != 0) {
            if (gameMode == 1) turnLocked = true;
            turnEnded = true;
            turnActive = false;
            if ((flagBits & 0x1000) != 0) showCompliment = true;
            if ((flagBits & 0x40) != 0) {
                showCompliment = true;
            }
        }

        if ((flagBits & 0x80) != 0) {
            int who;
            int other;
            // Bit 0x100 makes the opponent of activeSide the first argument of updateResult.
            if ((flagBits & 0x100) != 0) {
                who = 1 - activeSide;
                other = activeSide;
            } else {
                who = activeSide;
                other = 1 - activeSide;
            }
            updateResult(who, other);
        }

        // Looks at items of event type 1 that are not fading. A side whose entry 0 contains none
        // of their indices gets 256 in entries 0 and 1, and its cell (7 for side 0, 8 for side 1)
        // gets frame 7.
        if (inputOpen && autoPlay && (gameMode == 0 || gameMode == 1)) {
            boolean hasFree = true, hasOccupied = true;
            for (EffectNode t = firstItem; t != null; t = t.next) {
                if (t.eventType == 1 && !t.fadeTimer) {
                    if ((board[(activeSide << 2) + 0] & 1 << t.index) != 0) {
                        hasFree = false;
                    }
                    if ((board[(1 - activeSide << 2) + 0] & 1 << t.index) != 0) {
                        hasOccupied = false;
                    }
                }
            }

            if (hasFree && (flagBits & 8) == 0 && (flagBits & 0x10) == 0) {
                board[(activeSide << 2) + 1] = 256;
                board[(activeSide << 2) + 0] = 256;
                if (activeSide == 0) setObjectFrame(7, 7);
                else setObjectFrame(8, 7);
            }
            if (hasOccupied && (flagBits & 0x10) == 0 && (flagBits & 8) == 0) {
                board[(1 - activeSide << 2) + 1] = 256;
                board[(1 - activeSide << 2) + 0] = 256;
                if ((1 - activeSide == 0)) setObjectFrame(7, 7);
                else setObjectFrame(8, 7);
            }
        }
        // Bit 2 ends the streak. The player switches only once phase reaches zero, and mode 1
        // grants phase 2 when 0x40000 is set during autoPlay with input open.
        if ((flagBits & 2) != 0) {
            comboLength = 0;
            redrawScore = true;
            streakCount = 0;
            seenCount = 0;
            if (phase <= 0) {
                if (gameMode != 5) switchPlayer();
                if (gameMode == 1 && autoPlay && inputOpen && (flagBits & 0x40000) != 0) {
                    phase = 2;
                } else {
                    phase = 1;
                }
            }
            if ((flagBits & 0x40000) != 0 && (flagBits & 0x4000) != 0) {
                redrawHud = true;
                redrawScore = true;
            }
        } else {
            // Without bit 2, the combo grows by one per move while autoPlay holds, or restarts
            // from roundCounter.
            if (!autoPlay) {
                comboLength = roundCounter;
            } else {
                comboLength++;
            }
            if (sideControl[activeSide] == -1 && (flagBits & 0x40000) != 0 && (flagBits & 0x4000) != 0) {
                redrawScore = true;
                redrawHud = true;
            }
            previousSide = activeSide;
            if (phase <= 0) phase = 1;
        }

        if ((flagBits & 0x800) != 0) {
            inputOpen = false;
        } else {
            inputOpen = true;
        }

        // Both sides' entry 1 get a one-bit mask for the new slot when the slot changed, or when
        // it is slot 1.
        if ((flagBits & 0x20000) != 0 && gameMode == 2) {
            int k = highlightedSlot;
            highlightedSlot = ScreenOps.nextSlot();
            if (autoPlay) {
                if (k != highlightedSlot || highlightedSlot == 1) {
                    board[(activeSide << 2) + 1] = 1 << highlightedSlot;
                    board[(1 - activeSide << 2) + 1] = 1 << highlightedSlot;
                }
            } else {
                if (k != highlightedSlot || highlightedSlot == 1) {
                    board[(activeSide << 2) + 1] = 1 << highlightedSlot;
                    board[(1 - activeSide << 2) + 1] = 1 << highlightedSlot;
                }
            }
        }

        if (sideControl[activeSide] == -1) {
            if (matchGroups >= 2) {
                if (!autoMode) {
                    SceneOps.unlock(10);
                }
            } else if (matchGroups >= 3) {
                SceneOps.unlock(28);
            }
        }

        // Rewards only a move by a side whose sideControl is -1 that did not set bit 2 or 0x10 and
        // scored at least one match group.
        if (sideControl[prevSide] == -1 && (gameMode == 2 || (flagBits & 0x2000) != 0) && (flagBits & 2) == 0
                && matchGroups > 0 && (gameMode == 5 || gameMode == 1 || gameMode == 0 || gameMode == 2
                || autoPlay) && (flagBits & 0x10) == 0) {
            int x = 0;
            byte[] t = null;
            if (matchGroups > 0) {
                if (hasBonus3) {
                    SceneOps.unlock(2);
                }
                if (lineBonus) {
                    SceneOps.unlock(6);
                }
                if (shapeBonus) {
                    SceneOps.unlock(11);
                }
            }
            // x adds up reward points: groups beyond the first, combo beyond one, 1 for smallBonus
            // and 2 for bigBonus. t keeps the last detail text built, so bigBonus overrides the
            // others.
            if (matchGroups > 1) {
                achievementCounts[5] += matchGroups - 1;
                x += matchGroups - 1;
                if (menuChoice != 5) {
                    resetAndAppendChunk(19 + 643);
                    SceneOps.appendArg(matchGroups + "");
                    t = ScreenOps.buildMessage();
                }
            }
            if (comboLength > 1) {
                if (comboLength == 2) {
                    achievementCounts[2] += 2;
                } else {
                    achievementCounts[2] += 1;
                }
                x += comboLength - 1;
                resetAndAppendChunk(19 + 644);
                SceneOps.appendArg(comboLength + "");
                t = ScreenOps.buildMessage();
                // Unlock 21 is only checked in mode 2, where c stays 9, so it needs a combo of
                // exactly 9.
                int c = 9;
                if (gameMode == 0 || gameMode == 1)
                    c = 8;
                if (gameMode == 2 && comboLength == c) {
                    SceneOps.unlock(21);
                }
                if (comboLength >= 3) SceneOps.unlock(25);
                if (comboLength >= 5) SceneOps.unlock(0);
                if (seenCount >= 3) SceneOps.unlock(4);
            }
            if (smallBonus) {
                achievementCounts[3]++;
                x += 1;
                t = ScreenOps.loadText(19 + 645);
            }
            if (bigBonus) {
                achievementCounts[4]++;
                x += 2;
                t = ScreenOps.loadText(19 + 646);
                SceneOps.unlock(20);
            }
            if (streakCount == 3) {
                SceneOps.unlock(16);
            }

            // Example: 3 groups, combo 2 and smallBonus give x = 2 + 1 + 1 = 4. That shows
            // headline 19+642 in style 2 with detail text 19+645.
            switch (x) {
            case 0: break;
            case 1: ScreenFlow.showMessageWithDetail(t == null ? 1 : 2, ScreenOps.loadText(19 + 639), t);
                SceneOps.commitScore(-1);
                break;
            case 2: ScreenFlow.showMessageWithDetail(t == null ? 1 : 2, ScreenOps.loadText(19 + 640), t);
                SceneOps.commitScore(-1);
                break;
            case 3: ScreenFlow.showMessageWithDetail(t == null ? 1 : 2, ScreenOps.loadText(19 + 641), t);
                SceneOps.commitScore(-1);
                break;
            default:
                ScreenFlow.showMessageWithDetail(t == null ? 1 : 2, ScreenOps.loadText(19 + 642), t);
                SceneOps.commitScore(-1);
                break;
            }
        }

        // Must stay after the reward block, which reads these tallies.
        resetCounters();

        // Snapshot of autoPlay before it is changed below, so the block further down only acts
        // when autoPlay switches from false to true.
        final boolean spa = autoPlay;
        if ((flagBits & 0x8000) != 0 || (flagBits & 1) != 0
                || (!autoPlay && (flagBits & 0x40000) != 0)) {
            autoPlay = false;
            if (gameMode == 1) turnLocked = true;
            turnEnded = true;
            turnActive = false;
        } else {
            if (!autoPlay && inputOpen && gameMode == 2) {
                pendingWin = true;
            }
            if (inputOpen) {
                autoPlay = true;
            }
            if (gameMode == 0 || gameMode == 2) turnLocked = false;
            if (otherPlayerReady && gameMode == 2) {
                otherPlayerReady = false;
                pendingWin = false;
                if ((flagBits & 0x40) != 0) {
                    rematchFlag = false;
                } else {
                    rematchFlag = true;
                }
            }
        }

        // When autoPlay has just turned on, bit 2 hands the next move to the opponent. Only mode 1
        // moves activeSide to match.
        if (autoPlay && !spa) {
            if ((flagBits & 2) != 0) {
                redrawScore = true;
                nextPlayer = 1 - activeSide;
            } else {
                nextPlayer = activeSide;
            }
            if (gameMode == 1 && activeSide != nextPlayer) {
                activeSide = nextPlayer;
            }
        }

        // Queued last, after errorCode and hintId2 have reached their final values, and skipped
        // for menu choice 5.
        if ((flagBits & 0x200) != 0 && menuChoice != 5) {
            queueTextAt(2, errorCode, -1);
        }
        if ((flagBits & 0x400) != 0 && menuChoice != 5) {
            queueTextAt(2, hintId2, -1);
        }

        // Cleared so the checks at the start of the next call react only to a new event on the
        // piece.
        if (activePiece != null) activePiece.currentSprite = false;
    }

    /**
     * Marks no level as loaded and the load step as 1 before resetting, then loads levelId again.
     */
    static void resetLevel() {
        loadedLevel = -1;
        loadStep = 1;
        pendingLevel = -1;
        resetGameState();
        loadState(levelId);
    }

    /**
     * Takes the next move pair and sets bit 1, plus bit 2 outside mode 1, before logging -1
     * through storeAndCollect.
     */
    private static void startGame() {
        advanceSequence();
        flagBits |= 1;
        if (gameMode != 1) {
            flagBits |= 2;
        }

        storeAndCollect(-1);
    }

    /**
     * Only applies in mode 1 with hasBonus3. 0x50242 sets bits 0x40000, 0x10000, 0x200, 0x40 and
     * 2, so updateState will clear hasBonus3, end the turn, reset the combo and queue errorCode
     * 144. Dropping phase from 2 to 1 removes the extra move.
     */
    private static void handleRetry() {
        if (gameMode == 1 && hasBonus3) {
            if (phase == 2) phase--;
            flagBits |= 0x50242;
            errorCode = 144;
        }
    }
}
