/*
 * Reacts to input one state at a time through handleState(state, event). Event 0 resets the
 * counters and flags a state uses. Event 1 reads the current input from eventType, index1, index2
 * and cells and updates bit masks such as pressMask, releaseMask and pendingMask; it then either
 * stays put or calls storeAndCollect with another case label of the same switch. Every event-1
 * handler except state 0 first calls advanceSequence. When cells is then null, the handler sets
 * outcome bits in flagBits, often with errorCode and hintId2, and passes -1. All data is static
 * and shared by every state.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Game canvas. handleState() runs the transitions of the input state machine:
 * event 0 resets the data of a state, event 1 processes the current input.
 */
public final class GameState extends Canvas implements Runnable, DataTables {
    public static int gameState;
    static int[] bufferOffsets;
    static SpriteView current;
    static final int[] bitmapFontSize = {18, 19};
    static int sequenceStep;
    static int startValue;
    static int retryValue;
    static int errorCode;
    static int hintId2;
    static int currentTab;
    static int activeSide;
    /**
     * Only ever lowered here, from 2 to 1, just before a state is left through index 0 or ends
     * early; other values are left as they are. In states 6, 11, 12 and 7, a value of 1 turns a
     * missing or wrong input into flag 0x44200 (or 0x44202) with errorCode 144.
     */
    static int phase;
    static boolean autoPlay;
    static boolean cellsChanged;
    static boolean hasBonus3;
    static boolean isFinal;
    static boolean isPressed;
    static boolean dirtyScene;
    static boolean isLocked;
    static boolean hasBonus2;
    /**
     * Slot the player is expected to pick. States 1 and 23 compare chosen against it. States 24
     * and 25 use it as a bit position in pendingMask, where a set bit raises 0x20000.
     */
    static int highlightedSlot;
    static int currentLevel2;
    /**
     * In state 22 the entry at currentLevel2 equal to 10 selects errorCode 507 instead of 506.
     */
    static int[] comboCount2;
    /**
     * Indexed by position 1 to 15 and by fixed positions such as 2, 3, 4, 6, 9, 10 and 11. Only
     * the completed field of each entry is read here.
     */
    static EffectNode[] effects;
    /**
     * State 18 compares entries 0, 1 and 2 with cells[0].target to decide whether an input counts
     * toward wrongA or wrongB.
     */
    static EffectNode[] explosions;
    static EffectNode activePiece;
    static EffectNode nodeB;
    /**
     * Head of a list linked through next, walked in state 13 to look for an eligible node.
     */
    static EffectNode firstItem;
    static int levelId;
    /**
     * One bit per effects index; state 18 reads it both to find unfinished effects and to filter
     * eventType 2 inputs.
     */
    static int allowedMask;
    /**
     * Decremented once each time state 18 finishes with cells null. Reaching 0 while allowed
     * effects are still unfinished picks a per-level errorCode.
     */
    static int remaining;
    /**
     * Bit set of indices state 18 accepts for eventType 1. The value 15 (bits 0 to 3) switches
     * that check off entirely.
     */
    static int lastSet;
    static int itemCount;
    /**
     * Taken from index1, or from index2 when index1 is 0, on the first press in states 1, 6, 11
     * and 23.
     */
    static int chosen;
    static int stageType;
    /**
     * Accumulated outcome bits. Handlers mostly OR bits in and clear a few with &~. Only the
     * resets of states 0, 13, 19 and 21 overwrite the whole value.
     */
    static int flagBits;
    /**
     * Counts eventType inputs with a bit in 0x78 at index1 0 while in state 22. The finish accepts
     * 1 to 3 of them.
     */
    static int waitTicks;
    /**
     * Bit per index1 collected from eventType 2 inputs in states 23, 24 and 25. Bit 9 has its own
     * meaning there, and bit highlightedSlot raises 0x20000.
     */
    static int pendingMask;
    static boolean altRoute;
    /**
     * Four ints per side. Entry (activeSide << 2) + 0 is a bit mask tested with 1 << index1, and
     * entry + 1 is tested with 1 << chosen. For activeSide 1, these are indices 4 and 5.
     */
    static int[] board2;
    /**
     * One bit per index1 for inputs whose eventType has a bit in 0x78. In gameMode 1 of states 1
     * to 3, it is instead shifted left and gains a low 1 bit per such input.
     */
    static int pressMask;
    /**
     * Bit per index1 of eventType 2 inputs in states 11 and 12. The finish of states 6 and 11
     * checks it together with pressMask.
     */
    static int releaseMask;
    /**
     * Set during state 18 by how cells[0].target relates to explosions; both flags are cleared by
     * that state's reset.
     */
    static boolean wrongA;
    static boolean wrongB;
    /**
     * Null after advanceSequence means the current input sequence is over. Every handler then
     * settles flags and passes -1 to storeAndCollect. A non-null value means eventType, index1 and
     * index2 describe a pending input, and cells[0].target is read in state 18.
     */
    static EffectNode[] cells;
    /**
     * Compared against 1, 2, 128 and 256. It is also tested against mask 0x78, which is true for
     * 8, 16, 32 or 64 but false for 1, 2 and 128.
     */
    static int eventType;
    /**
     * Used as a shift count in 1 << index1, so Java takes only its low five bits. Values 0 and 8
     * pick special branches in most states.
     */
    static int index1;
    static int index2;
    static int pendingCount;
    /**
     * When true, state 18 hands both events to checkPlacement and skips all of its own logic.
     */
    public static boolean useAlternateHandler;
    static int gameMode;
    static boolean autoMode;

    /**
     * Runs one event for one state. The state selects the case, event 0 clears that state's
     * working data, and event 1 handles the current input. Any other event value, or a state
     * without a case (for example 5, 10 or 16), returns without effect. Every value passed to
     * storeAndCollect here is either -1 or a case label of this switch, and states 0 and 19 are
     * never passed.
     */
    private static void handleState(int state, int event) {
        switch (state) {
            case 0:
                if (event == 1) {
                    // State 0 only dispatches on event 1. It picks the first real state from
                    // stageType and, for stageType 4, from gameMode; it reads no input.
                    switch (stageType) {
                        case 3:
                            storeAndCollect(22);
                            return;
                        case 4:
                            switch (gameMode) {
                                case 0:
                                    // Modes 0 and 1 share the same choice: without autoPlay state
                                    // 1; with autoPlay, state 6 when altRoute is set, otherwise
                                    // state 11.
                                    if (!autoPlay) {
                                        storeAndCollect(1);
                                        return;
                                    }
                                    if (altRoute) {
                                        storeAndCollect(6);
                                        return;
                                    }
                                    storeAndCollect(11);
                                    return;
                                case 1:
                                    if (!autoPlay) {
                                        storeAndCollect(1);
                                        return;
                                    }
                                    if (altRoute) {
                                        storeAndCollect(6);
                                        return;
                                    }
                                    storeAndCollect(11);
                                    return;
                                // Mode 2 goes to state 1 without autoPlay and to state 23 with it;
                                // altRoute is not consulted.
                                case 2:
                                    if (!autoPlay) {
                                        storeAndCollect(1);
                                        return;
                                    }
                                    storeAndCollect(23);
                                    return;
                                case 5:
                                    storeAndCollect(6);
                                    return;
                                // Any other gameMode, such as 3 or 4, goes to state 18.
                                default:
                                    storeAndCollect(18);
                                    return;
                            }
                        // stageType 5 breaks out of the inner switch and reaches the
                        // storeAndCollect(18) below, the same target as the gameMode default.
                        case 5:
                            break;
                        case 56:
                            storeAndCollect(21);
                            return;
                        // Unlisted stageType values leave without calling storeAndCollect.
                        default:
                            return;
                    }
                    storeAndCollect(18);
                    return;
                }
                if (event == 0) {
                    // Reset for state 0 clears flagBits completely rather than OR-ing bits in.
                    pendingCount = 0;
                    flagBits = 0;
                    return;
                }
                return;
            case 1:
                if (event == 1) {
                    advanceSequence();
                    // In gameMode 1 with autoMode, the bits and the 142/149 code pair are set on
                    // every input, before cells is checked.
                    if (gameMode == 1 && autoMode) {
                        flagBits |= 1;
                        flagBits |= 0x40600;
                        errorCode = 142;
                        hintId2 = 149;
                    }
                    // hasBonus3 in gameMode 1 also lowers phase 2 to 1 and overrides errorCode
                    // with 144. Since this runs after the autoMode block, it wins when both apply.
                    if (gameMode == 1 && hasBonus3) {
                        if (phase == 2) {
                            phase--;
                        }
                        flagBits |= 0x50602;
                        errorCode = 144;
                        hintId2 = 149;
                    }
                    // cells is tested only after advanceSequence, so the value that call leaves
                    // behind decides between finishing and handling input.
                    if (cells == null) {
                        int count = ScreenOps.countItems();
                        // gameMode 1 needs at least 2 items, and no isFinal, to avoid the failure
                        // bits; other modes need 4. Example: count 3 in gameMode 0 is below 4, so
                        // a press that never happened sets 0x8000 plus 0x600 with codes 142/149.
                        if (gameMode == 1) {
                            if (count < 2 || isFinal) {
                                if (isPressed) {
                                    flagBits |= 1;
                                } else {
                                    flagBits |= 0x8000;
                                }
                                flagBits |= 0x40600;
                                errorCode = 142;
                                hintId2 = 149;
                                if (phase == 2) {
                                    phase--;
                                }
                            }
                        } else if (count < 4) {
                            if (isPressed) {
                                flagBits |= 1;
                            } else {
                                flagBits |= 0x8000;
                            }
                            flagBits |= 0x600;
                            errorCode = 142;
                            hintId2 = 149;
                        }
                        // Bit 2 is set whether the count check passed or not.
                        flagBits |= 2;
                        storeAndCollect(-1);
                        return;
                    }
                    // For a press-like input (for example eventType 16 at index1 3), gameMode 1
                    // counts presses in a run of low ones: three inputs take pressMask from 0 to
                    // 7. Other modes instead set bit 3 (value 8).
                    if ((eventType & 0x78) != 0) {
                        if (gameMode == 1) {
                            pressMask <<= 1;
                            pressMask |= 1;
                        } else {
                            pressMask |= 1 << index1;
                        }
                    }
                    // eventType 2 at index1 0 lowers phase and goes to state 3. At index1 8 it
                    // starts the game, except in gameMode 2. Any other index fills pressMask with
                    // bits 0 to 19 before moving on.
                    if (eventType == 2) {
                        if (index1 == 0) {
                            if (phase == 2) {
                                phase--;
                            }
                            storeAndCollect(3);
                            return;
                        }
                        if (gameMode != 2 && index1 == 8) {
                            startGame();
                            return;
                        }
                        pressMask |= 0xfffff;
                        // In gameMode 2 a chosen slot that differs from highlightedSlot goes to
                        // state 25 instead of state 2.
                        if (gameMode == 2 && chosen != highlightedSlot) {
                            storeAndCollect(25);
                            return;
                        }
                        storeAndCollect(2);
                        return;
                    }
                    if (eventType == 128) {
                        if (phase == 2) {
                            phase--;
                        }
                        storeAndCollect(4);
                        return;
                    }
                    if (eventType == 1) {
                        if (gameMode == 2) {
                            // Only the first eventType 1 input latches chosen and dirtyScene;
                            // later ones keep them until the reset clears isPressed.
                            if (!isPressed) {
                                isPressed = true;
                                chosen = index1;
                                if (chosen == 0) {
                                    chosen = index2;
                                }
                                // In this state dirtyScene means the pick matched highlightedSlot.
                                dirtyScene = chosen == highlightedSlot;
                            }
                            // Only once effects[9] is completed does the pick take effect. A match
                            // sets bit 8 and clears bit 2; a miss records index1 in a fresh
                            // pendingMask and sets cellsChanged.
                            if (effects[9].completed) {
                                if (dirtyScene) {
                                    flagBits |= 8;
                                    flagBits &= ~2;
                                } else {
                                    pendingMask = 0;
                                    pendingMask |= 1 << index1;
                                    cellsChanged = true;
                                }
                            }
                            // A pick that missed highlightedSlot raises 0x4000 on every eventType
                            // 1 input in gameMode 2.
                            if (!dirtyScene) {
                                flagBits |= 0x4000;
                                return;
                            }
                        } else {
                            isPressed = true;
                        }
                    }
                    return;
                }
                if (event == 0) {
                    // Reset of state 1 ORs in 0x2000 and clears the press latch and pressMask;
                    // chosen is kept.
                    flagBits |= 0x2000;
                    isPressed = false;
                    pressMask = 0;
                    return;
                }
                return;
            case 2:
                if (event == 1) {
                    advanceSequence();
                    if (cells == null) {
                        int count;
                        // Below 4 items, outside gameMode 1, sets 0x603 with codes 142/149.
                        // Otherwise gameMode 2 gets 0x20000. gameMode 1 never fails on count here.
                        if ((count = ScreenOps.countItems()) < 4 && gameMode != 1) {
                            flagBits |= 0x603;
                            errorCode = 142;
                            hintId2 = 149;
                        } else if (gameMode == 2) {
                            flagBits |= 0x20000;
                        }
                        storeAndCollect(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        if (gameMode == 1) {
                            pressMask <<= 1;
                            pressMask |= 1;
                        } else {
                            pressMask |= 1 << index1;
                        }
                    }
                    if (eventType == 2) {
                        if (index1 == 0) {
                            if (phase == 2) {
                                phase--;
                            }
                            storeAndCollect(3);
                            return;
                        }
                        // Before starting the game, state 2 records 0x200 with errorCode 143. Only
                        // modes other than 1 add 0x400 and hint 151.
                        if (gameMode != 2 && index1 == 8) {
                            flagBits |= 0x200;
                            errorCode = 143;
                            if (gameMode != 1) {
                                flagBits |= 0x400;
                                hintId2 = 151;
                            }
                            startGame();
                            return;
                        }
                        pressMask |= 0xfffff;
                    }
                    return;
                }
                return;
            case 3:
                if (event == 1) {
                    advanceSequence();
                    if (cells == null) {
                        int count = ScreenOps.countItems();
                        if (gameMode == 1) {
                            // Same thresholds as state 1: 2 items for gameMode 1 and 4 for the
                            // rest. Failing sets bits 0x643 (0x40643 in gameMode 1), and passing
                            // sets only 0x42.
                            if (count < 2) {
                                flagBits |= 0x40643;
                                errorCode = 142;
                                hintId2 = 149;
                            } else {
                                flagBits |= 0x42;
                            }
                        } else if (count < 4) {
                            errorCode = 142;
                            hintId2 = 149;
                            flagBits |= 0x643;
                        } else {
                            flagBits |= 0x42;
                        }
                        storeAndCollect(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        if (gameMode == 1) {
                            pressMask <<= 1;
                            pressMask |= 1;
                        } else {
                            pressMask |= 1 << index1;
                        }
                    }
                    if (eventType == 2) {
                        if (index1 == 8) {
                            flagBits |= 0x600;
                            errorCode = 143;
                            hintId2 = 151;
                            startGame();
                            return;
                        }
                        // index1 0 neither leaves this state nor fills pressMask.
                        if (index1 != 0) {
                            pressMask |= 0xfffff;
                        }
                    }
                    return;
                }
                return;
            case 4:
                if (event == 1) {
                    advanceSequence();
                    if (cells == null) {
                        // State 4 always finishes with the 141/147 pair and flags 0x1643; its only
                        // input is index1 8, which starts the game.
                        flagBits |= 0x1643;
                        errorCode = 141;
                        hintId2 = 147;
                        storeAndCollect(-1);
                        return;
                    }
                    if (eventType == 2 && index1 == 8) {
                        flagBits |= 0x600;
                        errorCode = 143;
                        hintId2 = 151;
                        startGame();
                        return;
                    }
                    return;
                }
                return;
            case 6:
                if (event == 1) {
                    advanceSequence();
                    // handleRetry runs after advanceSequence and before cells is tested, in states
                    // 6, 7, 11 and 12 only.
                    handleRetry();
                    if (cells == null) {
                        if (gameMode == 1 && (flagBits & 0x40000) != 0) {
                            flagBits |= 0x44000;
                        }
                        // && binds tighter than ||, so this reads phase 1 and (not pressed, or
                        // both masks empty). Example: isPressed true with pressMask 0 and
                        // releaseMask 2 passes without the 0x44200 bits.
                        if (phase == 1 && (!isPressed || pressMask == 0 && releaseMask == 0)) {
                            flagBits |= 0x44200;
                            errorCode = 144;
                        }
                        flagBits |= 2;
                        storeAndCollect(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        // Unlike states 1 to 3, gameMode 1 gets no shift counter here; every mode
                        // sets bit index1.
                        pressMask |= 1 << index1;
                    }
                    if (eventType == 2) {
                        if (index1 == 0) {
                            if (phase == 2) {
                                phase--;
                            }
                            storeAndCollect(8);
                            return;
                        }
                        if (index1 == 8) {
                            flagBits |= 0x10;
                            storeAndCollect(-1);
                            return;
                        }
                        if (gameMode == 0) {
                            // Mask 0xfe00 covers bits 9 to 15, so index1 values 9 to 15 add 0x100.
                            // Example: index1 10 gives 0x400 & 0xfe00 = 0x400, which is non-zero.
                            if ((1 << index1 & 0xfe00) != 0) {
                                flagBits |= 0x100;
                            }
                        } else if ((1 << index1 & 0xfe00) != 0) {
                            flagBits |= 0x100;
                        }
                        // Every eventType 2 input that is neither index 0 nor 8 sets 0x80 and
                        // moves to state 7. State 7 clears 0x80 again when left through index 0 or
                        // when a dirty pick fails in phase 1.
                        flagBits |= 0x80;
                        storeAndCollect(7);
                        return;
                    }
                    if (eventType == 128 && index1 == 0) {
                        if (phase == 2) {
                            phase--;
                        }
                        storeAndCollect(9);
                        return;
                    }
                    if (eventType == 1) {
                        // A press spanning indices 0 and 8, in either order, is treated as a
                        // combined pick.
                        if (index1 == 0 && index2 == 8 || index1 == 8 && index2 == 0) {
                            if (!isPressed) {
                                isPressed = true;
                                // Only gameModes 0 and 1 act on the combined pick, by marking
                                // dirtyScene, raising 0x4000 and going to state 7. Other modes
                                // just latch isPressed.
                                if (gameMode == 0 || gameMode == 1) {
                                    dirtyScene = true;
                                    flagBits |= 0x4000;
                                    storeAndCollect(7);
                                    return;
                                }
                            }
                        } else if (!isPressed) {
                            // A first press on any other pair clears pressMask so only later
                            // inputs count, then latches chosen.
                            pressMask = 0;
                            isPressed = true;
                            chosen = index1;
                            if (chosen == 0) {
                                chosen = index2;
                            }
                        }
                    }
                    return;
                }
                if (event == 0) {
                    pressMask = 0;
                    flagBits |= 0x2000;
                    isPressed = false;
                    // Reset writes a fixed value into entry 0 of the active side's block. Later
                    // states test single bits of that entry with 1 << index1.
                    board2[(activeSide << 2) + 0] = 65278;
                    return;
                }
                return;
            case 7:
                if (event == 1) {
                    advanceSequence();
                    handleRetry();
                    if (cells == null) {
                        // A dirty pick in phase 1 swaps 0x80 for the failure bits 0x44202 with
                        // errorCode 144; otherwise the state just finishes.
                        if (dirtyScene && phase == 1) {
                            flagBits &= ~0x80;
                            flagBits |= 0x44202;
                            errorCode = 144;
                        }
                        storeAndCollect(-1);
                        return;
                    }
                    if (eventType == 2) {
                        if (index1 == 0) {
                            flagBits &= ~0x80;
                            flagBits |= 2;
                            if (phase == 2) {
                                phase--;
                            }
                            storeAndCollect(8);
                            return;
                        }
                        if (index1 == 8) {
                            flagBits |= 0x10;
                            storeAndCollect(-1);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 8:
                if (event == 1) {
                    advanceSequence();
                    if (cells == null) {
                        // State 8 adds no input of its own: its finish sets 0x40042, and only
                        // index1 8 ends it early with 0x10.
                        flagBits |= 0x40042;
                        storeAndCollect(-1);
                        return;
                    }
                    if (eventType == 2 && index1 == 8) {
                        flagBits |= 0x10;
                        storeAndCollect(-1);
                        return;
                    }
                    return;
                }
                return;
            case 9:
                if (event == 1) {
                    advanceSequence();
                    if (cells == null) {
                        // State 9 mirrors state 8 but finishes with 0x41642 and the 141/147 pair.
                        flagBits |= 0x41642;
                        errorCode = 141;
                        hintId2 = 147;
                        storeAndCollect(-1);
                        return;
                    }
                    if (eventType == 2 && index1 == 8) {
                        flagBits |= 0x10;
                        storeAndCollect(-1);
                        return;
                    }
                    return;
                }
                return;
            case 11:
                if (event == 1) {
                    advanceSequence();
                    handleRetry();
                    if (cells == null) {
                        if (gameMode == 1 && (flagBits & 0x40000) != 0) {
                            flagBits |= 0x44000;
                        }
                        if (phase == 1 && (!isPressed || pressMask == 0 && releaseMask == 0)) {
                            flagBits |= 0x44200;
                            errorCode = 144;
                        }
                        flagBits |= 2;
                        storeAndCollect(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        pressMask |= 1 << index1;
                    }
                    if (eventType == 2) {
                        // releaseMask records every eventType 2 index, including 0 and 8, before
                        // the branches below leave the state.
                        releaseMask |= 1 << index1;
                        if (index1 == 0) {
                            if (phase == 2) {
                                phase--;
                            }
                            storeAndCollect(14);
                            return;
                        }
                        if (index1 == 8) {
                            storeAndCollect(13);
                            return;
                        }
                        // An index whose bit is set in the side's entry 0 raises 0x2000 and goes
                        // to state 12; any other index goes to state 17.
                        if ((board2[(activeSide << 2) + 0] & 1 << index1) != 0) {
                            flagBits |= 0x2000;
                            storeAndCollect(12);
                            return;
                        }
                        storeAndCollect(17);
                        return;
                    }
                    if (eventType == 128 && index1 == 0) {
                        if (phase == 2) {
                            phase--;
                        }
                        storeAndCollect(15);
                        return;
                    }
                    // Only the first press of the state counts: it clears pressMask, latches
                    // chosen and tests it against entry 1 of the side.
                    if (eventType == 1 && !isPressed) {
                        pressMask = 0;
                        isPressed = true;
                        chosen = index1;
                        if (chosen == 0) {
                            chosen = index2;
                        }
                        // dirtyScene here means chosen's bit is clear in entry 1. Example: entry 1
                        // = 0x6 and chosen 3 gives 0x6 & 0x8 = 0, so the pick is dirty.
                        dirtyScene = (board2[(activeSide << 2) + 1] & 1 << chosen) == 0;
                        // A dirty pick fails at once in phase 1 or in gameMode 0, with 0x44200,
                        // errorCode 144 and bit 2; in other cases it only stays marked.
                        if (dirtyScene && (phase == 1 || gameMode == 0)) {
                            flagBits |= 0x44200;
                            errorCode = 144;
                            flagBits |= 2;
                        }
                    }
                    return;
                }
                if (event == 0) {
                    pressMask = 0;
                    // Reset of state 11 clears both masks and the latch but keeps dirtyScene,
                    // which state 12 still reads.
                    releaseMask = 0;
                    isPressed = false;
                    return;
                }
                return;
            case 12:
                if (event == 1) {
                    advanceSequence();
                    handleRetry();
                    if (cells == null) {
                        // A dirty pick carried over from state 11 always adds bit 2, and adds the
                        // 0x44200/144 failure only in phase 1.
                        if (dirtyScene) {
                            if (phase == 1) {
                                flagBits |= 0x44200;
                                errorCode = 144;
                            }
                            flagBits |= 2;
                        }
                        storeAndCollect(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        pressMask |= 1 << index1;
                    }
                    if (eventType == 2) {
                        releaseMask |= 1 << index1;
                        if (index1 == 0) {
                            if (phase == 2) {
                                phase--;
                            }
                            storeAndCollect(14);
                            return;
                        }
                        if (index1 == 8) {
                            flagBits |= 0x10;
                            storeAndCollect(-1);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 13:
                if (event == 1) {
                    advanceSequence();
                    if (cells == null) {
                        // The first node that passes both tests ends the search with 0x10. If none
                        // passes, or the list is empty, the state finishes with bit 8 instead.
                        for (EffectNode node = firstItem; node != null; node = node.next) {
                            // A node passes if it is eligible and not nodeB, and either its slot
                            // bit is set in the side's entry 0 or dirtyScene is set. gameMode 1 on
                            // currentTab 2 makes both parts true for any node.
                            if ((ScreenOps.isEligible(node) && node != nodeB || gameMode == 1 && currentTab == 2)
                                    && ((board2[(activeSide << 2) + 0] & 1 << node.slot) != 0 || dirtyScene || gameMode == 1 && currentTab == 2)) {
                                flagBits |= 0x10;
                                storeAndCollect(-1);
                                return;
                            }
                        }
                        flagBits |= 8;
                        storeAndCollect(-1);
                        return;
                    }
                    if (eventType == 2 && index1 == 0) {
                        flagBits |= 0x10;
                        storeAndCollect(-1);
                        return;
                    }
                    return;
                }
                if (event == 0) {
                    // 8192 equals 0x2000, so this reset drops every other flag bit.
                    flagBits = 8192;
                    return;
                }
                return;
            case 14:
                if (event == 1) {
                    advanceSequence();
                    if (cells == null) {
                        flagBits |= 0x40042;
                        storeAndCollect(-1);
                        return;
                    }
                    if (eventType == 2) {
                        if (index1 == 8) {
                            flagBits |= 0x10;
                            storeAndCollect(-1);
                            return;
                        }
                        // In state 14, a set bit in entry 0 only raises 0x2000 and stays in the
                        // state.
                        if ((board2[(activeSide << 2) + 0] & 1 << index1) != 0) {
                            flagBits |= 0x2000;
                        }
                    }
                    return;
                }
                return;
            case 15:
                if (event == 1) {
                    advanceSequence();
                    if (cells == null) {
                        flagBits |= 0x41642;
                        errorCode = 141;
                        hintId2 = 147;
                        storeAndCollect(-1);
                        return;
                    }
                    // The board bit is checked before the index 8 test. If bit 8 of the side's
                    // entry 0 is set, index1 8 only raises 0x2000 and never finishes the state.
                    if (eventType == 2 && (board2[(activeSide << 2) + 0] & 1 << index1) != 0) {
                        flagBits |= 0x2000;
                        return;
                    }
                    if (eventType == 2 && index1 == 8) {
                        flagBits |= 0x10;
                        storeAndCollect(-1);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                if (event == 1) {
                    advanceSequence();
                    if (cells == null) {
                        flagBits |= 2;
                        storeAndCollect(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        pressMask |= 1 << index1;
                    }
                    if (eventType == 2) {
                        if (index1 == 0) {
                            if (phase == 2) {
                                phase--;
                            }
                            storeAndCollect(14);
                            return;
                        }
                        if (index1 == 8) {
                            // Index 8 finishes either way: with bit 8 when bit 8 of entry 0 is
                            // set, otherwise with 0x10.
                            if ((board2[(activeSide << 2) + 0] & 1 << index1) != 0) {
                                flagBits |= 8;
                            } else {
                                flagBits |= 0x10;
                            }
                            storeAndCollect(-1);
                            return;
                        }
                        // Any other index raises 0x2000. Only in gameMode 1 does a set board bit
                        // also go to state 12.
                        flagBits |= 0x2000;
                        if ((board2[(activeSide << 2) + 0] & 1 << index1) != 0 && gameMode == 1) {
                            storeAndCollect(12);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 18:
                if (useAlternateHandler) {
                    checkPlacement(event);
                    return;
                }
                if (event == 1) {
                    advanceSequence();
                    if (cells == null) {
                        // The count drops before the checks below, so the check for 0 sees the
                        // value after this attempt.
                        remaining--;
                        int index;
                        // first allowed effect that is not yet completed
                        for (index = 1; index < 16 && ((allowedMask & 1 << index) == 0 || effects[index].completed); index++) {}
                        if (index == 16) {
                            // With all allowed effects done, levels other than 0 and 3 succeed
                            // with bit 8. Levels 0 and 3 succeed only if wrongA was seen without
                            // wrongB; otherwise they end with 0x200, 0x10 and errorCode 643.
                            if (levelId != 3 && levelId != 0 || wrongA && !wrongB) {
                                flagBits |= 8;
                            } else {
                                flagBits |= 0x200;
                                errorCode = 643;
                                flagBits |= 0x10;
                            }
                        } else if (remaining == 0) {
                            flagBits |= 0x200;
                            switch (levelId) {
                                case 3:
                                    errorCode = 641;
                                    break;
                                case 15:
                                    errorCode = 639;
                                    break;
                                case 16:
                                    errorCode = 638;
                                    break;
                                case 17:
                                    errorCode = 640;
                                    break;
                                case 25:
                                    errorCode = 641;
                                    break;
                                default:
                                    errorCode = 635;
                                    break;
                            }
                            flagBits |= 0x10;
                        } else if (levelId == 0 && (!wrongA || wrongB)) {
                            flagBits |= 0x200;
                            if (wrongB) {
                                errorCode = 643;
                            } else {
                                errorCode = 637;
                            }
                            flagBits |= 0x10;
                        }
                        storeAndCollect(-1);
                        return;
                    }
                    // An eventType 2 on an allowed index is sorted by cells[0].target. Level 3
                    // hitting explosions[2], or level 0 hitting something other than explosions[0]
                    // and [1], counts as wrongA; anything else counts as wrongB.
                    if (eventType == 2 && (allowedMask & 1 << index1) != 0) {
                        if (levelId == 3 && cells[0].target == explosions[2] || levelId == 0 && cells[0].target != explosions[0] && cells[0].target != explosions[1]) {
                            wrongA = true;
                        } else {
                            wrongB = true;
                        }
                    }
                    // These early exits run after the wrongA/wrongB bookkeeping above, so an index
                    // 0 input that is also allowed is still counted.
                    if (eventType == 2 && index1 == 0) {
                        flagBits |= 0x200;
                        errorCode = 140;
                        flagBits |= 0x10;
                        storeAndCollect(-1);
                        return;
                    }
                    if (eventType == 128 && index1 == 0) {
                        flagBits |= 0x200;
                        errorCode = 634;
                        flagBits |= 0x10;
                        storeAndCollect(-1);
                        return;
                    }
                    // Both indices of a press must be in lastSet. Example: lastSet 6 (bits 1 and
                    // 2) with index1 1 and index2 3 fails on bit 3 and ends with errorCode 645.
                    if (eventType == 1 && lastSet != 15 && ((lastSet & 1 << index1) == 0 || (lastSet & 1 << index2) == 0)) {
                        flagBits |= 0x200;
                        errorCode = 645;
                        flagBits |= 0x10;
                        storeAndCollect(-1);
                        return;
                    }
                    return;
                }
                if (event == 0) {
                    wrongA = false;
                    wrongB = false;
                    return;
                }
                return;
            case 19:
                if (event == 1) {
                    advanceSequence();
                    if (cells == null) {
                        // 0x210 is 0x200 and 0x10 together, the same pair other branches set one
                        // bit at a time.
                        flagBits |= 0x210;
                        errorCode = 637;
                        storeAndCollect(-1);
                        return;
                    }
                    // Any press-like input here is an error, 644; only eventType 2 at a non-zero
                    // index moves on to state 20.
                    if ((eventType & 0x78) != 0) {
                        flagBits |= 0x200;
                        errorCode = 644;
                        flagBits |= 0x10;
                        storeAndCollect(-1);
                        return;
                    }
                    if (eventType == 2) {
                        if (index1 == 0) {
                            flagBits |= 0x10;
                            storeAndCollect(-1);
                            return;
                        }
                        storeAndCollect(20);
                        return;
                    }
                    if (eventType == 128 && index1 == 0) {
                        flagBits |= 0x210;
                        errorCode = 634;
                        storeAndCollect(-1);
                        return;
                    }
                    return;
                }
                if (event == 0) {
                    flagBits = 0;
                    flagBits |= 0x2000;
                    return;
                }
                return;
            case 20:
                if (event == 1) {
                    advanceSequence();
                    if (cells == null) {
                        // Success requires effects 2, 3, 4, 6, 9, 10 and 11 all completed;
                        // otherwise the state finishes with no outcome bit.
                        if (effects[2].completed && effects[3].completed && effects[4].completed && effects[6].completed
                                && effects[9].completed && effects[10].completed && effects[11].completed) {
                            flagBits |= 8;
                        }
                        storeAndCollect(-1);
                        return;
                    }
                    // Press-like input in state 20 ends it with 0x210 and errorCode 644, just as
                    // in state 19.
                    if ((eventType & 0x78) != 0) {
                        flagBits |= 0x210;
                        errorCode = 644;
                        storeAndCollect(-1);
                        return;
                    }
                    if (eventType == 2 && index1 == 0) {
                        flagBits |= 0x10;
                        storeAndCollect(-1);
                        return;
                    }
                    return;
                }
                return;
            case 21:
                if (event == 1) {
                    advanceSequence();
                    if (cells == null) {
                        // Success needs effects[3] completed, and effects[9] as well when
                        // itemCount is 1.
                        if (effects[3].completed && (itemCount != 1 || effects[9].completed)) {
                            flagBits |= 8;
                        } else {
                            flagBits |= 0x10;
                        }
                        storeAndCollect(-1);
                        return;
                    }
                    // eventType 256 ends the state with 0x10 unless itemCount is 2.
                    if (itemCount != 2 && eventType == 256) {
                        flagBits |= 0x10;
                        storeAndCollect(-1);
                        return;
                    }
                    // A first eventType 1 away from index1 3 fails when itemCount is 1 and index1
                    // is not 1, or when itemCount is neither 1 nor 2. Example: itemCount 1 with
                    // index1 2 fails, while index1 1 passes.
                    if ((itemCount == 1 && index1 != 1 || itemCount != 2 && itemCount != 1) && eventType == 1 && index1 != 3 && !isPressed) {
                        flagBits |= 0x10;
                        storeAndCollect(-1);
                        return;
                    }
                    // With itemCount 2, any input while hasBonus3 is false ends the state with
                    // 0x10, before the index 0 checks below are reached.
                    if (itemCount == 2 && !hasBonus3) {
                        hasBonus3 = false;
                        flagBits |= 0x10;
                        storeAndCollect(-1);
                        return;
                    }
                    if (eventType == 2 && index1 == 0) {
                        flagBits |= 0x10;
                        storeAndCollect(-1);
                        return;
                    }
                    if (eventType == 128 && index1 == 0) {
                        flagBits |= 0x10;
                        storeAndCollect(-1);
                        return;
                    }
                    // Sets the latch that lets later eventType 1 inputs skip the itemCount check
                    // above.
                    if (eventType == 1) {
                        isPressed = true;
                    }
                    return;
                }
                if (event == 0) {
                    // Reset of state 21 overwrites flagBits with just 0x2000 and clears dirtyScene
                    // and the latch.
                    dirtyScene = false;
                    isPressed = false;
                    flagBits = 0;
                    flagBits |= 0x2000;
                    return;
                }
                return;
            case 22:
                if (event == 1) {
                    advanceSequence();
                    if (cells == null) {
                        // Only 1 to 3 counted inputs are acceptable; 0 or 4 and more fall through
                        // to the 509/513 result below.
                        if (waitTicks >= 1 && waitTicks < 4) {
                            if (hasBonus2) {
                                flagBits &= ~0x800;
                                // With hasBonus2, the order of nodeB and activePiece positions
                                // decides the result. nodeB behind gives 0x60a and nodeB ahead
                                // gives 0x608, both with hint 511; equal positions give 0xe22 with
                                // errorCode 508 and hint 512.
                                if (nodeB.pos < activePiece.pos) {
                                    flagBits |= 0x60a;
                                    if (comboCount2[currentLevel2] == 10) {
                                        errorCode = 507;
                                    } else {
                                        errorCode = 506;
                                    }
                                    hintId2 = 511;
                                } else if (nodeB.pos > activePiece.pos) {
                                    flagBits |= 0x608;
                                    if (comboCount2[activeSide] == 10) {
                                        errorCode = 507;
                                    } else {
                                        errorCode = 506;
                                    }
                                    errorCode = 506;
                                    hintId2 = 511;
                                } else {
                                    flagBits |= 0xe22;
                                    errorCode = 508;
                                    hintId2 = 512;
                                }
                            } else {
                                // Without hasBonus2, a count in range only adds 0x802 and keeps
                                // errorCode unchanged.
                                flagBits |= 0x802;
                            }
                            storeAndCollect(-1);
                            return;
                        }
                        flagBits |= 0x60a;
                        errorCode = 509;
                        hintId2 = 513;
                        flagBits &= ~0x800;
                        storeAndCollect(-1);
                        return;
                    }
                    // Only press-like inputs at index1 0 are counted; nothing in this state moves
                    // to another state before cells becomes null.
                    if ((eventType & 0x78) != 0 && index1 == 0) {
                        waitTicks++;
                    }
                    return;
                }
                if (event == 0) {
                    waitTicks = 0;
                    flagBits |= 0x2000;
                    return;
                }
                return;
            case 23:
                if (event == 1) {
                    advanceSequence();
                    // With autoPlay, leaving through index 0 goes to state 25: eventType 2 marks
                    // 0x40, and eventType 128 sets errorCode 141 with 0x200. Without autoPlay, the
                    // same inputs end the state with -1 and the 142 code.
                    if (autoPlay) {
                        if (cells == null) {
                            if (!isLocked) {
                                flagBits |= 0x4200;
                                errorCode = 144;
                            }
                            flagBits |= 2;
                            storeAndCollect(-1);
                            return;
                        }
                        if (eventType == 2 && index1 == 0) {
                            flagBits |= 0x40;
                            storeAndCollect(25);
                            return;
                        }
                        if (eventType == 128 && index1 == 0) {
                            errorCode = 141;
                            flagBits |= 0x200;
                            storeAndCollect(25);
                            return;
                        }
                    } else {
                        if (cells == null) {
                            flagBits |= 0xc202;
                            errorCode = 144;
                            storeAndCollect(-1);
                            return;
                        }
                        if (index1 == 0 && (eventType == 2 || eventType == 128)) {
                            errorCode = 142;
                            flagBits |= 0x40243;
                            storeAndCollect(-1);
                            return;
                        }
                    }
                    // A pick goes to state 24 when it matches highlightedSlot or isLocked is set;
                    // otherwise it goes to state 25.
                    if (eventType == 1) {
                        chosen = index1 == 0 ? index2 : index1;
                        if (!isLocked && chosen != highlightedSlot) {
                            storeAndCollect(25);
                            return;
                        }
                        storeAndCollect(24);
                        return;
                    }
                    // Index 9 is recorded in pendingMask only while isLocked; states 24 and 25
                    // treat bit 9 apart from other bits.
                    if (eventType == 2 && index1 == 9 && isLocked) {
                        pendingMask |= 1 << index1;
                        cellsChanged = true;
                    }
                    return;
                }
                if (event == 0) {
                    pendingMask = 0;
                    return;
                }
                return;
            case 24:
                if (event == 1) {
                    advanceSequence();
                    if (cells == null) {
                        // An empty pendingMask judges presses instead. Without autoPlay at least 4
                        // counted press bits are needed; with autoPlay any press, or isLocked, is
                        // enough.
                        if (pendingMask == 0) {
                            if (!autoPlay) {
                                // number of set bits in pressMask
                                int count = 0;
                                // Only bits 0 to 16 are counted. Example: pressMask 0b1011 counts
                                // 3, which is below 4, so 0x4202 and errorCode 144 are set.
                                for (int bit = 0; bit <= 16; bit++) {
                                    count += pressMask >> bit & 1;
                                }
                                if (count < 4) {
                                    flagBits |= 0x4202;
                                    errorCode = 144;
                                    storeAndCollect(-1);
                                    return;
                                }
                                // Enough presses clear 0x4600, which removes the bits the reset of
                                // this state set.
                                flagBits &= ~0x4600;
                                flagBits |= 2;
                                storeAndCollect(-1);
                                return;
                            }
                            if (pressMask == 0 && !isLocked) {
                                flagBits |= 0x4200;
                                errorCode = 144;
                            } else {
                                flagBits &= ~0x4600;
                            }
                            flagBits |= 2;
                            storeAndCollect(-1);
                            return;
                        }
                        // Bit 9 either grants success (bit 8 set, bit 2 cleared) when not locked,
                        // or only sets cellsChanged when locked; pendingMask then stays as it is.
                        if ((pendingMask >> 9 & 1) != 0) {
                            if (!isLocked) {
                                flagBits |= 8;
                                flagBits &= ~2;
                            } else {
                                cellsChanged = true;
                            }
                        } else {
                            // For other bits, a hit on highlightedSlot raises 0x20000, and the
                            // mask is emptied afterwards.
                            if ((pendingMask >> highlightedSlot & 1) != 0) {
                                flagBits |= 0x20000;
                            }
                            pendingMask = 0;
                            if (!isLocked) {
                                flagBits &= ~2;
                            }
                        }
                        flagBits &= ~0x4600;
                        storeAndCollect(-1);
                        return;
                    }
                    if (eventType == 2 && index1 == 0) {
                        flagBits |= 0x40;
                        storeAndCollect(25);
                        return;
                    }
                    // eventType 2 has no bit in 0x78, so returning here does not skip the press
                    // counting below.
                    if (eventType == 2 && index1 != 0) {
                        pendingMask |= 1 << index1;
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        pressMask |= 1 << index1;
                        flagBits &= ~0x4600;
                    }
                    return;
                }
                if (event == 0) {
                    // Reset of state 24 pre-sets the 0x4202/144 failure. Enough presses later
                    // clear 0x4600; bit 2 stays set.
                    pressMask = 0;
                    errorCode = 144;
                    flagBits |= 0x4202;
                    return;
                }
                return;
            case 25:
                if (event == 1) {
                    advanceSequence();
                    if (cells == null) {
                        // Bit 2 is set on every path of this finish. Bit 9 also sets cellsChanged
                        // and clears 0x400.
                        if (pendingMask == 0) {
                            int count = 0;
                            int bit = 0;
                            flagBits |= 2;
                        } else if ((pendingMask >> 9 & 1) != 0) {
                            cellsChanged = true;
                            flagBits |= 2;
                            flagBits &= ~0x400;
                        } else {
                            // Without autoPlay, any recorded non-9 bit raises 0x20000, even one
                            // that misses highlightedSlot.
                            if ((pendingMask >> highlightedSlot & 1) != 0 || !autoPlay) {
                                flagBits |= 0x20000;
                            }
                            pendingMask = 0;
                            flagBits |= 2;
                        }
                        storeAndCollect(-1);
                        return;
                    }
                    // State 25 only collects eventType 2 indices other than 0 until cells becomes
                    // null.
                    if (eventType == 2 && index1 != 0) {
                        pendingMask |= 1 << index1;
                    }
                    return;
                }
                if (event == 0) {
                    flagBits |= 0x4000;
                    return;
                }
                return;
            default:
                return;
        }
    }
}
