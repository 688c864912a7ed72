/*
 * Drives a full-screen canvas: a thread loop paces frames to at least 50 ms apart, repaints
 * synchronously and stores each frame's measured length, while most state lives in static fields
 * shared with the rest of the program. layoutMenu compares pointer hits against fixed button
 * rectangles for the current screenId, picked first by layoutMode. A press match usually records
 * an index such as colCount and sets short-lived flags; a release match also writes a value into
 * gameState. handleButtons does the same for a pair of arrow buttons placed around two objects.
 * hideNotify and showNotify route to pauseGame and resumeGame, and pausedFlag keeps each scene
 * hook to once per transition.
 */
import javax.microedition.lcdui.Canvas;

public final class GameState extends Canvas implements Runnable, DataTables {
    /**
     * Written by layoutMenu and handleButtons when a release lands on a button, and zeroed by
     * clearPointer.
     */
    public static int gameState;
    /**
     * Receives a value from pressDirection, or the fixed values 4112 and 8256 from the two side
     * buttons on screen 520. clearPointer zeroes it.
     */
    static int prevKeyState;
    static int frameCounter2;
    static int[] bufferOffsets;
    static int[] buffer = new int[100];
    /**
     * Index of the button matched last on a menu screen. On screen 300 it can be offset by one.
     * resumeGame also presets it for some screens.
     */
    static int colCount;
    static boolean paused = false;
    static boolean paused2 = false;
    static int fadeTimer;
    static SpriteSheet currentSprite;
    static boolean active = true;
    static int elapsedTicks;
    static final int[] bonusSlots;
    static int lastSelection;
    static int hoveredItem;
    static int lastAction;
    static boolean dirty;
    static final byte[] digits;
    static final byte[] keyGroupBytes;
    static boolean inputLocked;
    static int objectCount;
    static int objectType;
    static boolean objectActive;
    static int attackFrame;
    static boolean bossAlive;
    static boolean autoScroll;
    static int currentTab;
    static boolean flagged;
    static boolean isWaiting;
    static int[] particleTimers;
    static int stackDepth;
    static int screenId;
    static int inputEvent;
    static int layoutMode;
    public static boolean debugMode;
    static boolean actionLocked;
    static int itemCount;
    static boolean touchLocked;
    public static boolean dirUp;
    public static boolean dirDown;
    public static boolean dirRight;
    public static boolean dirLeft;
    public static boolean vibrateOn;
    public static boolean soundFlagF;
    public static boolean soundFlagG;
    public static boolean muted;
    public static boolean hudVisible;
    public static boolean debugView;
    public static int valueA;
    public static int valueB;
    public static int[][] pathSeq;
    public static int[][] hitBoxes;
    public static boolean hintA;
    public static boolean hintC;
    public static boolean hintD;
    public static boolean confirmPending;
    /**
     * layoutMenu copies canvasWidth into this field whenever both canvas sizes are positive. It
     * then serves as the x of the point passed to hitTestRect, and screen 510 copies it into
     * clipTop.
     */
    public static int leftBound;
    /**
     * The y counterpart of leftBound, filled from canvasHeight and copied into clipBottom on a
     * match on screen 510.
     */
    public static int pressY;
    /**
     * clearPointer sets this to -1000, which lies far outside every button rectangle used here.
     */
    public static int pointerX;
    public static int pointerY;
    public static boolean bonusFlag;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int centerY;
    public static int clipTop;
    public static int clipBottom;
    static boolean hoverSecond;
    public static boolean showFps;
    /**
     * Counts releases in the top-right corner of screen 50. It is reset by any menu-button press
     * there or by the toggle itself.
     */
    public static int cornerTapCount;
    public static int barWidth;
    public static int barMaxLen;
    public static int barHeight;
    static int clickCount;
    /**
     * Time at which the next frame is due. run adds each measured frame length to it, and
     * resumeGame resets it to the current time.
     */
    static long frameTime;
    static int frameIndex2;
    static int nowTicks;
    /**
     * Length of the previous frame in milliseconds, as measured by run. The constructor starts it
     * at 25 until the first frame is measured.
     */
    static int speedScale;
    /**
     * Wall-clock time of the end of the last frame, used by run to measure frame length.
     */
    static long timeB;
    static boolean inBattle;
    public static boolean challengeMode;
    static boolean resetView;
    static int cooldown2;
    /**
     * Set by pauseGame and cleared by resumeGame, so each of them does its work only once per
     * transition. run skips painting while it is set, unless isWaiting is also set.
     */
    static boolean pausedFlag;
    static boolean fullRedraw;
    static boolean secretOptionEnabled;
    static int gameMode;
    static int menuChoice;
    static int selectedSlotValue;

    /**
     * Maps the current pointer state to buttons for the screen in screenId and returns as soon as
     * one button matches. A press match leaves gameState alone, so a later release on the same
     * rectangle can commit the choice.
     */
    private static void layoutMenu() {
        // Both sizes must be positive before they replace the point used by the hitTestRect calls
        // further down.
        if (canvasWidth > 0 && canvasHeight > 0) {
            leftBound = canvasWidth;
            pressY = canvasHeight;
        }
        handleTouchInput();
        // These per-call flags are cleared on every call, so each one reflects only the current
        // call's hits. confirmPending is kept while attackFrame is 1, because screen 710 then
        // ignores input and cannot set it again.
        vibrateOn = false;
        hintC = false;
        hintA = false;
        hintD = false;
        if (attackFrame != 1) {
            confirmPending = false;
        }
        dirUp = false;
        dirDown = false;
        dirLeft = false;
        dirRight = false;
        soundFlagF = false;
        soundFlagG = false;
        debugView = false;

        int buttonX = 0;
        int buttonY = 0;
        int count = 0;
        int i = 0;
        // Every case of this switch returns, including default. The second switch therefore runs
        // only when layoutMode is not 1, which is why screen 60 appears in both.
        if (layoutMode == 1) {
            switch (screenId) {
                case 60:
                case 320:
                    // Two buttons, 120 by 50, at x 40 and x 160, both at y 100. A press stores the
                    // index; a release writes gameState without updating colCount.
                    for (i = 0; i < 2; i++) {
                        buttonX = i == 0 ? 40 : 160;
                        bonusFlag = false;
                        if (hitTestPress(buttonX, 100, 120, 50)) {
                            colCount = i;
                            active = true;
                            bonusFlag = true;
                            return;
                        }
                        if (hitTestRelease(buttonX, 100, 120, 50)) {
                            gameState = 49184;
                            return;
                        }
                    }
                    return;
                case 300: {
                    // Reads the screen below the top of particleTimers. When that screen is 580 or
                    // 506, the list loses its first entry.
                    int previousScreen = particleTimers[stackDepth - 1];
                    buttonY = 47;
                    // Starts at six rows and drops one when the hidden option is off, and one more
                    // after screen 580 or 506. Example: option off and previous screen 580 gives 4
                    // rows at y 47, 78, 109 and 140, which report colCount 1 to 4.
                    count = 6;
                    if (!secretOptionEnabled) {
                        --count;
                    }
                    if (stackDepth > 0 && (previousScreen == 580 || previousScreen == 506)) {
                        --count;
                    }

                    for (i = 0; i < count; i++) {
                        bonusFlag = false;
                        if (hitTestPress(66, buttonY, 202, 26)) {
                            active = true;
                            if (previousScreen != 580 && previousScreen != 506) {
                                colCount = i;
                            } else {
                                colCount = i + 1;
                            }

                            bonusFlag = true;
                            return;
                        }

                        if (hitTestRelease(66, buttonY, 202, 26)) {
                            gameState = 49184;
                            return;
                        }

                        buttonY += 31;
                    }
                    return;
                }
                case 310:
                    // Eight rows, 152 by 16, spaced 18 apart from y 63. The last row therefore
                    // starts at 63 + 7 × 18 = 189.
                    buttonY = 63;
                    for (i = 0; i < 8; i++) {
                        if (hitTestPress(110, buttonY, 152, 16)) {
                            active = true;
                            colCount = i;
                            bonusFlag = true;
                            return;
                        }
                        if (hitTestRelease(110, buttonY, 152, 16)) {
                            gameState = 49184;
                            return;
                        }
                        buttonY += 18;
                    }
                    return;
                case 510: {
                    // Cleared on every call, so it is true only while the press lies inside the
                    // area. On a match, the pressed point is kept in clipTop and clipBottom.
                    showFps = false;
                    int startX;
                    int startY;
                    int endX;
                    int endY;
                    if (gameMode == 1) {
                        if (flagged) {
                            startX = 0;
                            startY = 0;
                            endX = 0;
                            endY = 0;
                            count = 0;
                            // With flagged set in gameMode 1, a circle of radius 35 replaces the
                            // rectangle. Its centre is converted through tileToScreenX and
                            // tileToScreenY.
                            if (isPressInCircleLeft(tileToScreenX(-2359296), tileToScreenY(950272), 35)) {
                                showFps = true;
                                clipTop = leftBound;
                                clipBottom = pressY;
                            }
                            return;
                        }

                        startX = tileToScreenX(-3129344);
                        startY = tileToScreenY(196608);
                        endX = tileToScreenX(-212992) - 1;
                        endY = tileToScreenY(1703936) + 1;
                        // The two corners are converted to screen space first. The smaller
                        // coordinate becomes the origin and Rng.abs gives the size, so the test
                        // still works when a converted corner comes out smaller than the start.
                        if (hitTestPress(startX < endX ? startX : endX, startY < endY ? startY : endY, Rng.abs(startX - endX), Rng.abs(startY - endY))) {
                            showFps = true;
                            clipTop = leftBound;
                            clipBottom = pressY;
                        }
                        return;
                    }

                    startX = tileToScreenX(-3129344);
                    startY = tileToScreenY(196608);
                    // The far x corner depends on flagged, so the area narrows when flagged is
                    // set.
                    endX = tileToScreenX(flagged ? -2359296 : -212992) - 1;
                    endY = tileToScreenY(1703936) + 1;
                    if (hitTestPress(startX < endX ? startX : endX, startY < endY ? startY : endY, Rng.abs(startX - endX), Rng.abs(startY - endY))) {
                        showFps = true;
                        clipTop = leftBound;
                        clipBottom = pressY;
                    }
                    return;
                }
                case 520:
                    dirRight = false;
                    dirLeft = false;
                    // Left and right were cleared above, so locking input also releases any held
                    // direction.
                    if (touchLocked) {
                        return;
                    }

                    if (hitTestPress(260, 180, 60, 60)) {
                        hintA = true;
                    } else if (hitTestRelease(260, 180, 60, 60)) {
                        gameState = 16416;
                    }

                    // Left and right pads are 55 by 47 at x 30 and x 90, y 190. They are tested
                    // against the stored point in leftBound and pressY, and they set prevKeyState
                    // to the same values that handleButtons writes into gameState for left and
                    // right.
                    if (hitTestRect(leftBound, pressY, 30, 190, 55, 47)) {
                        prevKeyState = 4112;
                        dirLeft = true;
                    }

                    if (hitTestRect(leftBound, pressY, 90, 190, 55, 47)) {
                        prevKeyState = 8256;
                        dirRight = true;
                    }

                    if (hitTestRelease(leftBound, pressY, 55, 47)) {
                        clearPointer();
                    }

                    if (hitTestRelease(leftBound, pressY, 55, 47)) {
                        clearPointer();
                    }

                    if (hitTestPress(160, 200, 40, 40)) {
                        vibrateOn = true;
                    } else if (hitTestRelease(160, 200, 40, 40)) {
                        // When menuChoice is 5, the release goes through whenever itemCount is
                        // non-zero, even if actionLocked is set. Otherwise either lock blocks it.
                        if (actionLocked || touchLocked || menuChoice == 5) {
                            if (menuChoice != 5) {
                                return;
                            }
                            if (itemCount == 0) {
                                return;
                            }
                        }
                        gameState = 262144;
                    }

                    if (hitTestPress(220, 200, 40, 40)) {
                        hintC = true;
                    } else if (hitTestRelease(220, 200, 40, 40)) {
                        gameState = 1;
                    }
                    return;
                case 530:
                    if (touchLocked) {
                        return;
                    }

                    if (hitTestPress(260, 180, 60, 60)) {
                        vibrateOn = true;
                        hintA = true;
                    } else if (hitTestRelease(260, 180, 60, 60)) {
                        gameState = 16416;
                    }

                    // A square of side centerY sits in the bottom-left corner, from y 240 -
                    // centerY down to the 240-pixel bottom edge.
                    if (hitTestPress(0, 240 - centerY, centerY, centerY)) {
                        hoverSecond = true;
                        return;
                    }

                    if (hitTestRelease(0, 240 - centerY, centerY, centerY)) {
                        gameState = 32768;
                        return;
                    }
                    return;
                case 579:
                    if (hitTestRelease(0, 0, 320, 240)) {
                        gameState = 49184;
                    }
                    return;
                case 620:
                    if (touchLocked) {
                        return;
                    }

                    if (bossAlive) {
                        return;
                    }

                    // pressDirection is evaluated twice with the same arguments. Its result is
                    // used only when it is not -1 and tab 2 is not active.
                    if (pressDirection(barWidth, barMaxLen, barHeight) != -1 && currentTab != 2) {
                        prevKeyState = pressDirection(barWidth, barMaxLen, barHeight);
                    }

                    // Tab buttons, 45 by 45, sit at x 105, 150 and 200. When menuChoice is 5, only
                    // the tab paired with itemCount responds (3 to tab 1, 1 to tab 0, 2 to tab 2).
                    // Tab 1 alone turns autoScroll on.
                    if (hitTestPress(105, 195, 45, 45)) {
                        if (menuChoice != 5) {
                            currentTab = 1;
                            autoScroll = true;
                        } else if (itemCount == 3) {
                            currentTab = 1;
                            autoScroll = true;
                        }
                    }

                    if (hitTestPress(150, 195, 45, 45)) {
                        if (menuChoice != 5) {
                            currentTab = 0;
                            autoScroll = false;
                        } else if (itemCount == 1) {
                            currentTab = 0;
                            autoScroll = false;
                        }
                    }

                    if (hitTestPress(200, 195, 45, 45)) {
                        if (menuChoice != 5) {
                            currentTab = 2;
                            autoScroll = false;
                        } else if (itemCount == 2) {
                            currentTab = 2;
                            autoScroll = false;
                        }
                    }

                    if (hitTestPress(2, 200, 35, 35)) {
                        hintD = true;
                        return;
                    } else if (hitTestRelease(2, 200, 35, 35)) {
                        gameState = 32768;
                        return;
                    }
                    return;
                case 710:
                    // No input is taken while attackFrame is 1.
                    if (attackFrame == 1) {
                        return;
                    }
                    for (i = 0; i < 2; i++) {
                        buttonX = i == 0 ? 40 : 187;
                        bonusFlag = false;
                        if (hitTestPress(buttonX, 70, 80, 50)) {
                            active = true;
                            colCount = i;
                            bonusFlag = true;
                            return;
                        }
                        // Only this screen sets confirmPending on a release. The clearing at the
                        // top of the method keeps it while attackFrame is 1.
                        if (hitTestRelease(buttonX, 70, 80, 50)) {
                            gameState = 49184;
                            confirmPending = true;
                            return;
                        }
                    }
                    return;
                case 720:
                    // Three 85-wide buttons with a 15-pixel gap, at x 17, 117 and 217.
                    buttonX = 17;
                    for (i = 0; i < 3; ++i) {
                        bonusFlag = false;
                        if (hitTestPress(buttonX, 80, 85, 45)) {
                            active = true;
                            colCount = i;
                            bonusFlag = true;
                            return;
                        }

                        if (hitTestRelease(buttonX, 80, 85, 45)) {
                            active = true;
                            colCount = i;
                            bonusFlag = true;
                            gameState = 49184;
                            return;
                        }

                        buttonX = buttonX + 85 + 15;
                    }
                    return;
                default:
                    return;
            }
        }
        switch (screenId) {
            case 30:
                // Set before the loop, so it stays true even when nothing is hit.
                active = true;
                for (i = 0; i < 2; ++i) {
                    buttonX = i == 0 ? 40 : 160;
                    bonusFlag = false;
                    if (hitTestPress(buttonX, 110, 120, 50)) {
                        colCount = i;
                        active = true;
                        bonusFlag = true;
                        return;
                    }
                    if (hitTestRelease(buttonX, 110, 120, 50)) {
                        colCount = i;
                        active = true;
                        bonusFlag = true;
                        gameState = 49184;
                        return;
                    }
                }
                return;
            case 40:
            case 210:
                if (hitTestRelease(0, 0, 320, 240)) {
                    gameState = 49184;
                }
                return;
            case 50:
                count = 0;
                // The extra bottom button reports colCount 7, beyond the grid indices 0 to 4, so
                // callers can tell it apart.
                if (Input.hasBottomButton()) {
                    if (hitTestPress(120, 210, 90, 30)) {
                        active = true;
                        colCount = 7;
                        bonusFlag = true;
                        return;
                    }

                    if (hitTestRelease(120, 210, 90, 30)) {
                        active = true;
                        colCount = 7;
                        bonusFlag = true;
                        gameState = 49184;
                        return;
                    }
                }

                if (Input.hasFiveEntries()) {
                    count = 5;
                } else {
                    count = 4;
                }

                // Five-entry layout: index 0 at (182, 60), 1 at (35, 110), 2 at (182, 110), 3 at
                // (35, 160), 4 at (182, 160). Four-entry layout: a 2 by 2 grid at x 30 and 180, y
                // 108 and 159. The loop uses break, not return, so the corner-tap check below
                // still runs.
                for (i = 0; i < count; ++i) {
                    if (Input.hasFiveEntries()) {
                        buttonX = i != 0 && i != 2 && i != 4 ? 35 : 182;
                        buttonY = i == 0 ? 60 : (i < 3 ? 110 : 160);
                    } else {
                        buttonX = i != 0 && i != 2 ? 180 : 30;
                        buttonY = i < 2 ? 108 : 159;
                    }

                    bonusFlag = false;
                    if (hitTestPress(buttonX, buttonY, 120, 40)) {
                        active = true;
                        colCount = i;
                        bonusFlag = true;
                        cornerTapCount = 0;
                        break;
                    }

                    if (hitTestRelease(buttonX, buttonY, 120, 40)) {
                        active = true;
                        colCount = i;
                        bonusFlag = true;
                        gameState = 49184;
                        break;
                    }
                }

                // Four taps in the top-right corner, then one in the top-left, toggle the hidden option.
                if (hitTestRelease(270, 0, 50, 50)) {
                    // The count keeps rising past 4, so a fifth corner release means the top-left
                    // release no longer toggles until a button press resets the count.
                    ++cornerTapCount;
                } else if (cornerTapCount == 4 && hitTestRelease(0, 0, 50, 50)) {
                    cornerTapCount = 0;
                    secretOptionEnabled = !secretOptionEnabled;
                }
                return;
            case 60:
                active = true;
                for (i = 0; i < 2; ++i) {
                    buttonX = i == 0 ? 40 : 160;
                    bonusFlag = false;
                    if (hitTestPress(buttonX, 100, 120, 50)) {
                        colCount = i;
                        active = true;
                        bonusFlag = true;
                        return;
                    }
                    if (hitTestRelease(buttonX, 100, 120, 50)) {
                        colCount = i;
                        active = true;
                        bonusFlag = true;
                        gameState = 49184;
                        return;
                    }
                }
                return;
            case 70:
                buttonY = 47;
                for (i = 0; i < 5; ++i) {
                    bonusFlag = false;
                    if (hitTestPress(66, buttonY, 202, 26)) {
                        active = true;
                        colCount = i;
                        bonusFlag = true;
                        return;
                    }
                    if (hitTestRelease(66, buttonY, 202, 26)) {
                        active = true;
                        colCount = i;
                        bonusFlag = true;
                        gameState = 49184;
                        return;
                    }
                    buttonY += 31;
                }
                return;
            case 71:
                buttonY = 75;
                for (i = 0; i < 2; ++i) {
                    bonusFlag = false;
                    if (hitTestPress(50, buttonY, 220, 38)) {
                        active = true;
                        colCount = i;
                        bonusFlag = true;
                        return;
                    }
                    if (hitTestRelease(50, buttonY, 220, 38)) {
                        active = true;
                        colCount = i;
                        bonusFlag = true;
                        gameState = 49184;
                        return;
                    }
                    buttonY += 50;
                }
                return;
            case 110:
                for (i = 0; i < 5; ++i) {
                    // Rectangles come from hitBoxes, one row per item, laid out as x, y, width and
                    // height. hoveredItem is set on a press as well as on a release.
                    int boxX = hitBoxes[i][0];
                    int boxY = hitBoxes[i][1];
                    int boxWidth = hitBoxes[i][2];
                    int boxHeight = hitBoxes[i][3];
                    if (hitTestPress(boxX, boxY, boxWidth, boxHeight)) {
                        hoveredItem = i;
                        return;
                    }

                    if (hitTestRelease(boxX, boxY, boxWidth, boxHeight)) {
                        hoveredItem = i;
                        gameState = 32768;
                        return;
                    }
                }
                return;
            case 120:
                buttonY = 52;
                for (i = 0; i < 4; ++i) {
                    bonusFlag = false;
                    if (hitTestPress(66, buttonY, 202, 26)) {
                        active = true;
                        colCount = i;
                        bonusFlag = true;
                        return;
                    }

                    if (hitTestRelease(66, buttonY, 202, 26)) {
                        active = true;
                        colCount = i;
                        bonusFlag = true;
                        gameState = 49184;
                        return;
                    }

                    buttonY += 37;
                }
                return;
            case 150:
                for (i = 0; i < 2; ++i) {
                    buttonX = i == 0 ? 40 : 160;
                    bonusFlag = false;
                    if (hitTestPress(buttonX, 70, 120, 100)) {
                        lastSelection = i;
                        // A press alone selects here, with no release step. The chosen slot's
                        // value is cached before the weapon icon is reset.
                        selectedSlotValue = bonusSlots[lastSelection];
                        ScreenFlow.resetWeaponIcon();
                        return;
                    }
                }
                break;
            case 270: {
                // While inputEvent is 13 this screen ignores input. A completed selection below
                // sets it to 12.
                if (inputEvent == 13) {
                    return;
                }

                if (objectActive) {
                }

                buttonX = 40;
                // The top row has 5 tabs when objectActive is set, spaced 51 apart (x 40, 91, 142,
                // 193, 244), or 4 tabs spaced 68 apart (x 40, 108, 176, 244). The last tab lands
                // on x 244 either way.
                count = objectActive ? 5 : 4;

                for (i = 0; i < count; ++i) {
                    if (hitTestPress(buttonX, 15, 40, 40)) {
                        objectCount = i;
                        valueA = i;
                        objectType = 0;
                        valueB = 0;
                        ScreenFlow.refreshCatalogCursor();
                        break;
                    }

                    if (hitTestRelease(buttonX, 15, 40, 40)) {
                        // A release on the fifth tab only sets debugView and does not change the
                        // selection or gameState.
                        if (i == 4) {
                            debugView = true;
                        } else {
                            objectCount = i;
                            objectType = 0;
                            valueB = 0;
                            valueA = i;
                            ScreenFlow.refreshCatalogCursor();
                            gameState = 49184;
                        }
                        break;
                    }

                    buttonX += 40 + (objectActive ? 11 : 28);
                }

                buttonX = 28;

                // Three 84 by 58 cells at x 28, 124 and 220. A press on a cell returns at once, so
                // only a release selects.
                for (i = 0; i < 3; ++i) {
                    if (hitTestPress(buttonX, 65, 84, 58)) {
                        return;
                    }

                    if (hitTestRelease(buttonX, 65, 84, 58)) {
                        int selection = 0;
                        muted = true;
                        int previousType = objectType;
                        if (valueB > 0) {
                            // For valueB above 0, the cell index is mapped through that row of
                            // pathSeq; otherwise the index is the type itself.
                            objectType = pathSeq[valueB][i];
                        } else {
                            objectType = i;
                        }

                        // Taken together with the next block, soundFlagG ends up true exactly when
                        // the chosen type equals the previous one. muted and hudVisible are left
                        // false in that case. Example: previous type 2, pick 2, then soundFlagG is
                        // true; pick 1, then it is false.
                        if (objectType == previousType && muted) {
                            hudVisible = true;
                        } else {
                            muted = false;
                        }

                        if (muted && hudVisible) {
                            soundFlagG = true;
                            muted = false;
                            hudVisible = false;
                        } else {
                            soundFlagG = false;
                        }

                        inputEvent = 12;
                        soundFlagF = true;
                        ScreenFlow.refreshCatalogCursor();
                        gameState = 49184;
                        return;
                    }

                    buttonX += 84 + 12;
                }
                return;
            }
            case 440:
                return;
            default:
                break;
        }
    }
    /**
     * Moves the stored pointer off-screen and zeroes gameState and prevKeyState, so no button
     * stays pressed. Screen 520 calls it when a release lands on its pads.
     */
    private static void clearPointer() {
        pointerX = -1000;
        pointerY = -1000;
        gameState = 0;
        prevKeyState = 0;
    }
    /**
     * Uses frameCounter2 as the owner for both object lookups.
     */
    public static void checkArea(final int first, final int second, final int orientation) {
        handleButtons(GameState.frameCounter2, first, second, orientation);
    }
    /**
     * Places a pair of 50 by 50 arrow buttons around two objects of the owner. The directional
     * flags hold only for this call. An index of -1 skips that object's button. Any orientation
     * other than 0 or 1 just clears the flags.
     */
    public static void handleButtons(final int owner, final int first, final int second, final int orientation) {
        final int firstX = getObjectX(owner, first);
        final int firstY = getObjectY(owner, first);
        final int secondX = getObjectX(owner, second);
        final int secondY = getObjectY(owner, second);
        int n = 0;
        int i = 0;
        int j = 0;
        int k = 0;
        GameState.dirUp = false;
        GameState.dirDown = false;
        GameState.dirLeft = false;
        GameState.dirRight = false;
        switch (orientation) {
            case 1: {
                // Horizontal pair: both buttons share the higher of the two y values minus 25.
                // Example: first object at (100, 80) and second at (200, 90) put the left button
                // at (75, 65) and the right one at (185, 65).
                final int n2 = firstX - 25;
                final int n3 = secondX - 15;
                final int n4 = ((firstY > secondY) ? firstY : secondY) - 25;
                if (first != -1) {
                    if (hitTestPress(n2, n4, 50, 50)) {
                        GameState.dirLeft = true;
                    }
                    else if (hitTestRelease(n2, n4, 50, 50)) {
                        GameState.gameState = 4112;
                        return;
                    }
                }
                if (second != -1) {
                    if (hitTestPress(n3, n4, 50, 50)) {
                        GameState.dirRight = true;
                        // break leaves the switch and so skips orientation 0. Without it, case 1
                        // would fall through into case 0.
                        break;
                    }
                    if (hitTestRelease(n3, n4, 50, 50)) {
                        GameState.gameState = 8256;
                        return;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 0: {
                // Vertical pair: both buttons share the larger x minus 20. The up button sits at
                // firstY - 20 and the down button at secondY - 15.
                final int n5 = ((firstX > secondX) ? firstX : secondX) - 20;
                final int n6 = firstY - 20;
                final int n7 = secondY - 15;
                if (first != -1) {
                    if (hitTestPress(n5, n6, 50, 50)) {
                        GameState.dirUp = true;
                    }
                    else if (hitTestRelease(n5, n6, 50, 50)) {
                        GameState.gameState = 1028;
                        return;
                    }
                }
                if (second != -1) {
                    if (hitTestPress(n5, n7, 50, 50)) {
                        GameState.dirDown = true;
                        break;
                    }
                    if (hitTestRelease(n5, n7, 50, 50)) {
                        GameState.gameState = 2304;
                        return;
                    }
                    break;
                }
                else {
                    break;
                }
            }
        }
    }

    GameState() {
        this.pausedFlag = false;
        // speedScale starts at 25 so that code reading it before the first measured frame gets a
        // non-zero length.
        this.setFullScreenMode(true);
        GameState.nowTicks = 0;
        GameState.frameIndex2 = 0;
        ScreenOps.init(0);
        GameState.inputEvent = 0;
        GameState.speedScale = 25;
    }

    public final void hideNotify() {
        this.pauseGame();
    }

    public final void showNotify() {
        // showNotify can arrive while the canvas is not actually shown. That case goes to
        // ScreenOps instead of resuming.
        if (!this.isShown()) {
            ScreenOps.handleHiddenShow();
            return;
        }
        this.resumeGame();
    }

    static void pauseGame() {
        // The visibility hook runs on every call. pausedFlag then limits SceneOps.onPause to once
        // until resumeGame clears the flag.
        ScreenOps.onVisibilityChange();
        if (GameState.pausedFlag) {
            return;
        }
        GameState.pausedFlag = true;
        SceneOps.onPause();
        if (GameState.screenId == 120 || GameState.screenId == 290) {
            GameState.debugMode = false;
        }
    }

    static void resumeGame() {
        // Without an earlier pause there is nothing to undo, so repeated show events do nothing.
        if (!GameState.pausedFlag) {
            return;
        }
        GameState.pausedFlag = false;
        GameState.inBattle = true;
        ScreenOps.onVisibilityChange();
        // On screens 500 to 899, except 800, resuming with resetView set turns challengeMode on.
        // That in turn stops the onResume call below.
        if (GameState.screenId >= 500 && GameState.screenId < 900 && GameState.resetView && GameState.screenId != 800) {
            GameState.challengeMode = true;
        }
        // Presets the default button. Example: screen 60 with elapsedTicks 11 fails the first test
        // and passes the second, so colCount becomes 0; screen 60 with any other elapsedTicks gets
        // 1.
        if ((GameState.elapsedTicks != 11 && GameState.screenId == 60) || GameState.screenId == 380) {
            GameState.colCount = 1;
        }
        else if (GameState.screenId == 30 || GameState.screenId == 320 || GameState.elapsedTicks == 11) {
            GameState.colCount = 0;
        }
        if (!GameState.inputLocked && !GameState.challengeMode && GameState.screenId != 370 && GameState.screenId != 114 && GameState.screenId != 20) {
            SceneOps.onResume();
        }
        // Restarting frameTime from now keeps the frame pacing in run from counting the time spent
        // paused. cooldown2 is set to 5.
        GameState.frameTime = System.currentTimeMillis();
        GameState.cooldown2 = 5;
        GameState.active = true;
    }

    public final void run() {
        try {
            GameState.frameTime = System.currentTimeMillis();
            long currentTimeMillis = 0L;
            GameState.timeB = System.currentTimeMillis();
            // Setting screenId to -1 is the only way out of the loop other than an exception. Both
            // paths end by destroying the app.
            while (GameState.screenId != -1) {
                if (!this.pausedFlag || GameState.isWaiting) {
                    GameState.frameIndex2 = 0;
                    if (GameState.clickCount > 0) {
                        --GameState.clickCount;
                    }
                    // Yields until 50 ms have passed since frameTime. The loop also exits if the
                    // clock reads at or before frameTime, and screens 370 and 20 skip the wait
                    // entirely.
                    for (currentTimeMillis = System.currentTimeMillis(); currentTimeMillis - GameState.frameTime < 50L && currentTimeMillis - GameState.frameTime > 0L && GameState.screenId != 370 && GameState.screenId != 20; currentTimeMillis = System.currentTimeMillis()) {
                        Thread.yield();
                    }
                    // With fullRedraw set, the loop spins without painting and frameTime stays
                    // where it is.
                    if (GameState.fullRedraw) {
                        continue;
                    }
                    Thread.yield();
                    // serviceRepaints makes the paint finish before the frame is timed.
                    this.repaint();
                    this.serviceRepaints();
                    long frameEnd = System.currentTimeMillis();
                    // Measures the full frame from the previous end, and clamps a clock step
                    // backwards to 0. Example: a frame ending 60 ms after the last one stores 60
                    // in speedScale and moves frameTime ahead by 60.
                    int elapsed = (int) (frameEnd - GameState.timeB);
                    if (elapsed < 0) {
                        elapsed = 0;
                    }
                    GameState.timeB = frameEnd;
                    GameState.speedScale = elapsed;
                    GameState.frameTime += (long) elapsed;
                }
                else {
                    // Keeps timeB current while paused, so the first frame after resuming does not
                    // count the paused time.
                    GameState.timeB = System.currentTimeMillis();
                    Thread.yield();
                }
            }
            // runGc runs only after a normal exit. An exception skips it, but destroyApp is still
            // called.
            runGc();
        }
        catch (Exception ex) {}
        GloftMPL3.instance.destroyApp(true);
    }
}
