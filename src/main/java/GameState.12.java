/*
 * Holds the static state shared by a touch-driven canvas game, plus the logic that checks moves
 * against a per-level rule script and turns pointer events into button and direction actions.
 * resetGameState clears the rule fields, and loadState then fills them from one row of
 * animScripts. checkPlacement reads those masks, counters and stage starts and reports the outcome
 * through resultFlags, messageId and storeAndCollect. The pointer callbacks rotate raw touch
 * coordinates into a 320 by 240 space and store them in static fields. handleTouchInput and the
 * direction helpers later hit-test those fields against rectangles and circles. Every member that
 * holds state is static, so all instances share one game state.
 */
import javax.microedition.lcdui.Canvas;

public final class GameState extends Canvas implements Runnable, DataTables {
    public static int gameState;
    static int[] bufferOffsets;
    static int[] buffer = new int[100];
    static int colCount;
    static Resource resource;
    static long timestamp;
    static final int[] specialIds = {18, 19};
    static final int[] valueTable;
    static int stateValue;
    static int auxValue;
    static boolean auxFlag;
    static int index;
    static int count;
    static int mode;
    static boolean bossAlive;
    static boolean busy;
    static int messageId;
    static boolean flagged;
    static boolean hasBonus3;
    static boolean animActive;
    static int cooldown;
    static int screenId;
    static int inputEvent;
    static int previousScreenId;
    static int layoutMode;
    static Piece[] effects;
    static Piece[] explosions;
    static Piece activePiece;
    static int levelId;
    /**
     * One bit per stage index taken from the script tail. It is only ever ORed into, and
     * resetGameState is the only place that clears it.
     */
    static int allowedMask;
    /**
     * Turns left in the current rules. Phase 0 of checkPlacement decrements it, and the null-cells
     * check compares it only with zero.
     */
    static int remaining;
    /**
     * Bitmask of the indices a two-index event may use. The value -1 left by resetGameState has
     * every bit set, so any pair passes.
     */
    static int lastSet;
    /**
     * Rejections set bits 512 and 16 together with messageId. Bit 8 is set on its own, with no
     * message.
     */
    static int resultFlags;
    static Piece[] cells;
    static int eventType;
    static int index1;
    static int index2;
    public static final int[] lockedIds;
    public static final int[][] animScripts;
    /**
     * A single required bit value for the next two-index event, or -1 when there is none.
     */
    public static int pendingMove;
    public static boolean hasBonus4;
    public static boolean strict;
    public static int failCode;
    public static boolean isPaused;
    public static int requiredMask;
    /**
     * Per-stage start index into explosions, 15 entries. The value -1 means no start was recorded.
     */
    public static int[] stageStarts;
    public static boolean moved;
    public static boolean dirUp;
    public static boolean dirDown;
    public static boolean dirRight;
    public static boolean dirLeft;
    public static boolean hintB;
    /**
     * Holds the rotated press x coordinate despite its name. It pairs with pressY and both become
     * -1000 on release.
     */
    public static int leftBound;
    public static int pressY;
    public static int pointerX;
    public static int pointerY;
    public static boolean bonusFlag;
    public static int dragX;
    public static int dragY;
    public static int centerX;
    public static int centerY;
    static boolean altLabel;
    static boolean hoverSecond;
    static boolean altFlag;
    static boolean hasTextB;
    static boolean hasTextA;
    static int dragTimer;
    static boolean pointerDown;
    static boolean gameOver2;

    /**
     * The defaults let any index pair through (lastSet all ones) and allow exactly one turn. moved
     * is not touched here.
     */
    private static void resetGameState() {
        pendingMove = -1;
        hasBonus4 = false;
        strict = false;
        failCode = 0;
        failCode = 0;
        requiredMask = 0;
        lastSet = -1;
        remaining = 1;
        allowedMask = 0;
        flagged = false;
        isPaused = false;

        for(int stage = 0; stage < 15; ++stage) {
            stageStarts[stage] = -1;
        }
    }

    /**
     * isPaused is set before the null check, so even a missing script leaves the game paused.
     * Because allowedMask is ORed, call resetGameState first or bits from an earlier script
     * remain.
     */
    private static void loadState(int scriptIndex) {
        isPaused = true;
        int[] script;
        if ((script = animScripts[scriptIndex]) == null) {
            return;
        }

        // Script slots 0 to 7 map to rule fields. Slot 8 is not read here.
        pendingMove = script[0];
        hasBonus4 = script[4] == 1;
        strict = script[6] == 1;
        requiredMask = script[2];
        failCode = script[7];
        lastSet = script[1];
        remaining = script[3];
        flagged = script[5] == 1;

        // the tail of the script holds (stage, start) pairs
        for(int pos = 9; pos < script.length; pos += 2) {
            // For example, a tail of {3, 5} sets bit 3 of allowedMask and makes stageStarts[3]
            // equal 5. A stage value must be 0 to 14 to fit stageStarts.
            allowedMask |= 1 << script[pos];
            stageStarts[script[pos]] = script[pos + 1];
        }

    }

    // phase 1 validates the current event against the loaded rules, phase 0 consumes one turn
    private static void checkPlacement(int phase) {
        if (phase == 1) {
            // advanceSequence runs before any check, and cells is read only after it returns.
            advanceSequence();
            // With no cells, the end-of-turn checks run in a fixed order. First comes a required
            // move under hasBonus4, then a locked level, then an active piece, then the stage
            // scan. The first failure wins.
            if (cells == null) {
                if (!moved && hasBonus4) {
                    resultFlags |= 512;
                    messageId = 637;
                    resultFlags |= 16;
                    storeAndCollect(-1);
                    return;
                }

                if (hasBonus3) {
                    for(int pos = 0; pos < lockedIds.length; ++pos) {
                        if (lockedIds[pos] == levelId) {
                            resultFlags |= 512;
                            messageId = 646;
                            resultFlags |= 16;
                            storeAndCollect(-1);
                            return;
                        }
                    }
                }

                if (activePiece.currentSprite) {
                    resultFlags |= 512;
                    messageId = 634;
                    resultFlags |= 16;
                    storeAndCollect(-1);
                    return;
                }

                int slot;
                // This stops at the first slot from 1 to 15 whose bit is allowed and whose effect
                // is not both moveCount and not currentSprite. Slot 0 is never examined. For
                // example, with allowedMask 4 and effects[2] having moveCount true and
                // currentSprite false, the loop runs to 16.
                for(slot = 1; slot < 16 && ((allowedMask & 1 << slot) == 0 || effects[slot].moveCount && !effects[slot].currentSprite); ++slot) {
                }

                if (slot == 16) {
                    resultFlags |= 8;
                } else if (remaining == 0) {
                    resultFlags |= 512;
                    messageId = failCode;
                    resultFlags |= 16;
                }

                storeAndCollect(-1);
                return;
            }

            // The mask 120 tests bits 3 to 6 of eventType, which strict scripts forbid.
            if (strict && (eventType & 120) != 0) {
                resultFlags |= 512;
                messageId = 644;
                resultFlags |= 16;
                storeAndCollect(-1);
                return;
            }

            if (eventType == 2 && (allowedMask & 1 << index1) != 0) {
                // The first cell must match the explosion at the stage's recorded start. After
                // that, no required bit 0 to 5 may match its own explosion.
                if (stageStarts[index1] != -1 && cells[0].vibrateEnabled != explosions[stageStarts[index1]]) {
                    resultFlags |= 512;
                    messageId = 643;
                    resultFlags |= 16;
                    storeAndCollect(-1);
                    return;
                }

                for(int pos = 0; pos < 6; ++pos) {
                    if ((1 << pos & requiredMask) != 0 && cells[0].vibrateEnabled == explosions[pos]) {
                        resultFlags |= 512;
                        messageId = 643;
                        resultFlags |= 16;
                        storeAndCollect(-1);
                    }
                }

                // moved feeds the hasBonus4 check in the null-cells branch of a later call.
                moved = true;
            }

            if (eventType == 2 && index1 == 0) {
                // Level 26 treats index 0 as a plain bit 8 result instead of a rejection.
                if (levelId == 26) {
                    resultFlags |= 8;
                } else {
                    resultFlags |= 512;
                    messageId = 633;
                    resultFlags |= 16;
                }

                storeAndCollect(-1);
                return;
            }

            if (eventType == 128 && index1 == 0) {
                resultFlags |= 512;
                messageId = 634;
                resultFlags |= 16;
                storeAndCollect(-1);
                return;
            }

            if (eventType == 1) {
                // For example, index1 2 and index2 3 give bits 4 and 8. lastSet 12 passes, while
                // lastSet 4 is rejected with 647.
                int firstBit = 1 << index1;
                int secondBit = 1 << index2;
                if ((lastSet & firstBit) == 0 || (lastSet & secondBit) == 0) {
                    resultFlags |= 512;
                    messageId = 647;
                    resultFlags |= 16;
                    storeAndCollect(-1);
                    return;
                }

                if (pendingMove != -1) {
                    // A bit value of 1 (index 0) is exempt, and every other bit must equal
                    // pendingMove. For example, pendingMove 4 with indices 2 and 0 gives bits 4
                    // and 1, which passes and clears pendingMove to -1.
                    if ((firstBit != 1 && pendingMove != firstBit) || (secondBit != 1 && pendingMove != secondBit)) {
                        resultFlags |= 512;
                        messageId = 645;
                        resultFlags |= 16;
                        storeAndCollect(-1);
                    } else {
                        pendingMove = -1;
                    }
                }
            }
        }

        // Phase 0 runs after phase 1's checks only when the caller passes 0. A phase 1 call never
        // consumes a turn.
        if (phase == 0) {
            --remaining;
            moved = false;
        }

    }

    static void fillRandom(int[] target) {
        // offsetY is negated and drawn with a bound of 25 minus offsetX, which ties its size to
        // offsetX. The coin flip can also mirror offsetX.
        int offsetX = Rng.random(25);
        int offsetY = -Rng.random(25 - offsetX);
        if (Rng.random(2) < 1) {
            offsetX = -offsetX;
        }

        // values are passed in 18.14 fixed point
        Rng.setPoint(target, (59 + offsetX) << 14, (offsetY - 143) << 14);
    }

    private static boolean handleTouchInput() {
        // The corner buttons are centerX wide and centerY tall, placed against the right and
        // bottom edges of the 320 by 240 space.
        int rightX = 320 - centerX;
        int bottomY = 240 - centerY;
        int buttonWidth = centerX;
        int buttonHeight = centerY;
        // Highlight flags are cleared on every call. A press sets a highlight, and a release
        // inside the same rectangle changes gameState and returns true.
        altLabel = false;
        hoverSecond = false;
        altFlag = false;
        if (layoutMode == 1) {
            if (screenId == 520) {
                if (hitTestPress(235, -4, 85, 35)) {
                    hintB = true;
                }

                if (hitTestRelease(240, 1, 70, 20)) {
                    gameState = 256;
                }
            }

            // The top-left button is square, using centerY for both sides, and is offered only
            // outside the listed screens and blocking states.
            if (screenId >= 500 && screenId < 900 && !busy && !gameOver2 && screenId != 320 && screenId != 506 && screenId != 280 && screenId != 360 && screenId != 350 && screenId != 579 && screenId != 560 && !bossAlive && screenId != 800 && mode != 1) {
                if (screenId != 505 && screenId != 506 && (screenId != 500 || screenId == 500 && inputEvent != 0) && cooldown <= 0) {
                    if (hitTestPress(0, 0, buttonHeight, buttonHeight)) {
                        altLabel = true;
                    } else if (hitTestRelease(0, 0, buttonHeight, buttonHeight)) {
                        ScreenFlow.runTransitionA();
                        return true;
                    }
                }
            }

            // While cooldown is positive, any release inside the whole screen sets gameState.
            if (cooldown > 0 && hitTestRelease(0, 0, 320, 240)) {
                gameState = 49184;
            }

            if (hasTextA && screenId != 120 && screenId != 300) {
                if (hitTestPress(rightX, bottomY, buttonWidth, buttonHeight)) {
                    if (screenId == 530) {
                        altFlag = false;
                    } else {
                        hoverSecond = true;
                    }
                } else if (hitTestRelease(rightX, bottomY, buttonWidth, buttonHeight)) {
                    if (screenId == 550) {
                        gameState = 32768;
                    } else if (screenId == 630) {
                        if (animActive) {
                            gameState = 2304;
                        } else {
                            gameState = 16416;
                        }
                    } else {
                        gameState = 16416;
                    }

                    return true;
                }

                if (screenId == 530) {
                    if (hitTestPress(0, bottomY, buttonWidth, buttonHeight)) {
                        altFlag = true;
                    } else if (hitTestRelease(0, bottomY, buttonWidth, buttonHeight)) {
                        gameState = 32768;
                        return true;
                    }
                }
            }

            if (hasTextB) {
                if (hitTestPress(0, bottomY, buttonWidth, buttonHeight)) {
                    altLabel = true;
                } else if (hitTestRelease(0, bottomY, buttonWidth, buttonHeight)) {
                    gameState = 65536;
                    return true;
                }
            }
        } else {
            if (hasTextA && screenId != 120 && screenId != 110) {
                if (hitTestPress(rightX, bottomY, buttonWidth, buttonHeight)) {
                    hoverSecond = true;
                } else if (hitTestRelease(rightX, bottomY, buttonWidth, buttonHeight)) {
                    if (screenId == 50) {
                        colCount = 5;
                        bonusFlag = true;
                        gameState = 49184;
                    } else if (index < count - 1 && screenId == 160) {
                        gameState = 2304;
                    } else if (screenId != 70 && screenId != 71) {
                        gameState = 32768;
                    }

                    return true;
                }
            }

            if (hasTextB) {
                if (hitTestPress(0, bottomY, buttonWidth, buttonHeight)) {
                    altLabel = true;
                } else if (hitTestRelease(0, bottomY, buttonWidth, buttonHeight)) {
                    if (screenId == 50) {
                        colCount = 6;
                        bonusFlag = true;
                        gameState = 49184;
                    } else {
                        gameState = 65536;
                    }

                    return true;
                }
            }
        }

        // previousScreenId is read but not updated here, so the caller must keep it current for
        // the clear to happen only on a screen change.
        if (previousScreenId != screenId) {
            hasTextB = false;
            hasTextA = false;
        }

        if (screenId == 290) {
            // Screen 290 shows exactly one of the two buttons, chosen by whether it was entered
            // from screen 440.
            if (previousScreenId == 440) {
                hasTextA = true;
                hasTextB = false;
            } else {
                hasTextB = true;
                hasTextA = false;
            }
        }

        return false;
    }

    private static boolean hitTestRelease(int x, int y, int width, int height) {
        return isInsideRect(pointerX, pointerY, x, y, x + width, y + height);
    }

    private static boolean hitTestRect(int px, int py, int x, int y, int width, int height) {
        return isInsideRect(px, py, x, y, x + width, y + height);
    }

    private static boolean hitTestPress(int x, int y, int width, int height) {
        return isInsideRect(leftBound, pressY, x, y, x + width, y + height);
    }

    private static boolean isInsideRect(int px, int py, int left, int top, int right, int bottom) {
        // The comparisons are strict, so points on the rectangle's edge miss. After release, press
        // coordinates of -1000 miss any rectangle that starts right of that.
        if (px > left && py > top && px < right && py < bottom) {
            return true;
        }

        return false;
    }

    // the screen is rotated: touch (x, y) is stored as (y, 240 - x)
    protected final void pointerDragged(int x, int y) {
        dragTimer = 5;
        dragX = y;
        dragY = 240 - x;
        InputCheck.onDrag(x, y);
        pointerDown = true;
    }

    protected final void pointerPressed(int x, int y) {
        // The press keeps only the start position. Drag and release positions go into their own
        // fields, so press and release hit tests can disagree.
        pressY = 240 - x;
        leftBound = y;
        InputCheck.onPress(x, y);
        pointerDown = true;
    }

    protected final void pointerReleased(int x, int y) {
        // Clearing press and drag to -1000 makes press hit tests fail until the next press. The
        // release point itself persists.
        dragY = dragX = pressY = leftBound = -1000;
        pointerX = y;
        pointerY = 240 - x;
        InputCheck.onRelease(x, y);
        pointerDown = false;
    }

    private static boolean isPressInCircleLeft(int cx, int cy, int radius) {
        int dx = leftBound;
        int dy = pressY;
        // Negating both y values makes positive dy point up. True comes only for a press inside
        // the circle and strictly left of the centre.
        cy = -cy;
        dy = -dy;
        dx -= cx;
        dy = dy - cy;
        return dx * dx + dy * dy > radius * radius ? false : dx <= radius && dx >= -radius && dy <= radius && dy >= -radius && dx < 0;
    }

    // maps the press position around (cx, cy) to a direction key code, or -1
    private static int pressDirection(int cx, int cy, int radius) {
        int dx = leftBound;
        int dy = pressY;
        cy = -cy;
        dy = -dy;
        dx -= cx;
        dy = dy - cy;
        // Inside the circle, a direction wins only when one axis exceeds twice the other, and the
        // diagonals between return -1. For example, centre (40, 200), radius 30 and press (60,
        // 195) give dx 20 and dy 5, so the result is right, 8256. The direction flags are only
        // ever set to true here.
        if (dx * dx + dy * dy > radius * radius) {
            return -1;
        } else if (dx > radius || dx < -radius || dy > radius || dy < -radius) {
            return -1;
        } else if (dx >= 0 && dy > 0) {
            if (dx >= dy && dx > dy << 1) {
                dirRight = true;
                return 8256;
            } else if (dy > dx << 1) {
                dirUp = true;
                return 1028;
            } else {
                return -1;
            }
        } else if (dx < 0 && dy > 0) {
            if (-dx >= dy && -dx > dy << 1) {
                dirLeft = true;
                return 4112;
            } else if (dy > -dx << 1) {
                dirUp = true;
                return 1028;
            } else {
                return -1;
            }
        } else if (dx < 0 && dy <= 0) {
            if (-dx >= -dy && -dx > -dy << 1) {
                dirLeft = true;
                return 4112;
            } else if (-dy > -dx << 1) {
                dirDown = true;
                return 2304;
            } else {
                return -1;
            }
        } else if (dx >= 0 && dy <= 0) {
            if (dx >= -dy && dx > -dy << 1) {
                dirRight = true;
                return 8256;
            } else if (-dy > dx << 1) {
                dirDown = true;
                return 2304;
            } else {
                return -1;
            }
        } else {
            // A press exactly at the centre falls into the last quadrant test and returns -1.
            return -1;
        }
    }
}
