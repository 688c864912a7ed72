/*
 * Runs the per-screen logic of a turn-based match as a state machine. handleState picks a case by
 * screenId and inputEvent. Some screens go to ScreenFlow handlers, and the in-match screens 500 to
 * 820 are handled inline. All screens share the class's static fields, so one screen's writes are
 * the next one's inputs. Screens chain through pushScreen and switchScreen, for example 510 to
 * 520, 530, 540, 550 and 560. After the switch, a shared tail sets chaseMode, clears busy once its
 * deadline passes, and opens the game menu from bit 0x10000.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all screens read and write one shared set of variables instead of
 * per-instance state. The startX, startY and scaleTable values read below are not declared in this
 * class.
 */
public final class GameState extends Canvas implements Runnable, DataTables
{
    /**
     * Bit set that the screens test with masks such as 0x4020, 0x8000, 0x900 and 0x10000 to choose
     * an action. Screen 520 zeroes it after a stepping move so the same bits do not step a second
     * time.
     */
    public static int gameState;

    static int releasedKeys;
    /**
     * Tested with the same masks as gameState in screens 520 and 620, so a bit set in either one
     * triggers the action. It is zeroed together with gameState after a step.
     */
    static int prevKeyState;
    /**
     * Screen 500 writes 13 plus a per-side value into column 3 of rows 9 and 10. Screens 500 and
     * 510 clear entry [5][6].
     */
    public static short[][] tileMap;
    static int frameCounter2;
    static int cameraX;
    static int[] bufferOffsets;
    static int[] buffer = new int[100];
    static int menuHead;
    static int menuStart;
    static int firstSlot;
    static int lastTick;
    static int colCount;
    static boolean paused = false;
    static boolean paused2 = false;
    static int fadeTimer;
    static SpriteSheet currentSprite;
    static SpriteView current;
    static boolean active = true;
    static int currentLevel = -1;
    static boolean keyLeft = false;
    static boolean inGame = false;
    static int cursor;
    static final int[] menuIds = {33, 34, 35, 10, 37, 36, 39, 11};
    static int menuMode = 3;
    static final int[] frameIndexMap = {0, 1, 2, 3, 4, 5, 6, 7, 8, 0};
    static int targetY;
    static int elapsedTicks;
    static int tickLimit;
    public static boolean soundEnabled;
    static final int[] bonusSlots;
    static int lastSelection;
    static int colSlot;
    static final int[] bonusTable;
    static int attemptCount;
    static int currentChar;
    static final byte[] digits;
    static final byte[] keyGroupBytes;
    static final int[] bossFrames;
    static int index;
    static int count;
    static final int[] levelTable;
    static final int[] enemyFrames;
    static final int[] powerFrames;
    static int delayCounter;
    static int pressCount;
    static int comboCount;
    static int hintCount;
    static boolean inputLocked;
    public static int frameCounter;
    static boolean needReset;
    static SpriteView activeTimer;
    static boolean hasFocus;
    static boolean cursorLocked;
    static boolean dialogShown;
    static boolean scrollLocked;
    static boolean fireHeld2;
    static boolean rendering;
    static boolean hasBonus;
    static boolean meterActive;
    static boolean bossAlive;
    static boolean bannerShown;
    static boolean exitPending;
    /**
     * While true, screen 520 ticks each update and skips its delay settings. The tail of
     * handleState clears it once bonusDeadline passes, the screen changes, or the side leaves its
     * start Y.
     */
    static boolean busy;
    /**
     * Set to frameTime + 2500 by screen 520. For example, frameTime 4000 keeps busy set until
     * frameTime reaches 6500.
     */
    static long bonusDeadline;
    static boolean helpShown;
    /**
     * Each screen gives it its own value (13, 14, 16, 25 or 30) on entry or update, and several
     * leave events set it back to -1.
     */
    static int delay;
    /**
     * Key passed with 72 to GameUtil.lookupCount to get the frame count of the meter animation. It
     * is built from base 436, 437 or 438 plus three times a per-side value, or taken from
     * meterStart.
     */
    static int meterTarget;
    static int lastChoice;
    static int errorCode;
    static int hintId2;
    static int expectedSequence;
    static int scrollDelta;
    static int moveStep;
    /**
     * Read only by screen 540, which waits until it is at most 57344 before moving on to 550.
     */
    static int scrollOffset;
    static boolean autoScroll;
    static int currentTab;
    /**
     * Reset to 16384 on entering 510. Held turbo raises it in steps of 16384, and it is capped at
     * 81920.
     */
    static int zoomLevel;
    static boolean flagged;
    /**
     * Bounces between 0 and 16384 in screen 530. Screen 540 compares it with 14742.
     */
    static int energyLevel;
    /**
     * Either 1 or -1. It flips whenever energyLevel is clamped at an end.
     */
    static int meterDirection;
    /**
     * Index 0 or 1 into the per-side arrays aiState, buttonDown, arrayB, labelIdsA, startX and
     * startY.
     */
    static int activeSide;
    static EffectNode focusActor;
    static boolean actorMoving;
    static boolean autoPlay;
    static boolean dirty2;
    static boolean retryAllowed;
    static boolean cellsChanged;
    static boolean hasOpponent;
    static boolean hasBonus3;
    static boolean reloadScene;
    static boolean isFinal;
    static boolean forceRedraw;
    static boolean forceRender;
    static boolean dirtyScene;
    static boolean pendingWin;
    static boolean isLocked;
    static boolean rematchFlag;
    static boolean wonBottom;
    static boolean hasBonus2;
    static boolean needsFullRedraw;
    /**
     * Two-element vector that holds activePiece's real position while screens 600 and 610 move the
     * piece elsewhere. It is restored at the end of every update.
     */
    static int[] shotCount;
    /**
     * Two-element vector with the position screen 600 works on. Each update loads it into
     * activePiece at the start and stores the piece's position back into it at the end.
     */
    static int[] bombCount;
    static int currentLevel2;
    /**
     * Refreshed from GameUtil.positionOf for indexes 0 and 1 at levelId 29 with menuChoice 4,
     * before scrollBy(0) re-applies the scroll.
     */
    static int[] cameraVector;
    static int[] cameraPos;
    /**
     * Cursor over the three item entries of screen 660. It wraps from 2 to 0 and from 0 to 2.
     */
    static int menuCursor;
    /**
     * Set to 0 by screen 500 and to 3 by item 0 of screen 660. When it is positive, screens 600
     * and 610 start activeTimer in state 1 instead of 0, and item 0 cannot be used.
     */
    static int extraLives;
    /**
     * Per-side value indexed by activeSide. The value -1 enables the turbo zoom and key-driven
     * move in 510, the awards in 580 and the 720 routes in 560. The value 0 counts failCount in
     * 550.
     */
    static int[] aiState;
    /**
     * Per-side values. Index 0 and index 1 offset the tileMap entries of screen 500, index 1
     * offsets meterTarget and picks the spawnTable row, and the value of the side in lastChoice
     * picks the template text in 580.
     */
    static int[] comboCount2;
    /**
     * Rows indexed by currentLevel2, each used up to pieceCounts[currentLevel2] entries. Screen
     * 560 marks entries equal to 9 as -1.
     */
    static int[][] cellGrid;
    /**
     * Used length of each cellGrid row. Screen 560 decrements it as it handles entries marked -1.
     */
    static int[] pieceCounts;
    public static int displayMode;
    static int stackDepth;
    static int animFrame;
    static boolean animActive;
    static long startTime;
    static int failCount;
    static int difficulty;
    static int lastShotTime;
    static boolean needsRepaint;
    public static boolean chaseMode;
    public static boolean fullscreen;
    static long elapsed;
    /**
     * Selects the case that handleState runs. Item 1 of screen 660 writes it directly to 660
     * before pushing 510.
     */
    static int screenId;
    static int inputEvent;
    static int cameraY;
    public static boolean debugLog;
    static EffectNode cursorActor;
    static EffectNode cameraNode;
    static EffectNode activePiece;
    static EffectNode nodeB;
    /**
     * Per-side shorts. Screen 550 increments the current side's entry each time it is entered in
     * gameMode 5.
     */
    public static short[] labelIdsA;
    static boolean flagFw;
    static boolean drawnOnce;
    static int levelId;
    static int pendingChoice;
    static int flagBits;
    static boolean hasBeenHit;
    static int[] arrayB;
    static int moveCount2;
    /**
     * Rows of 14 ints, one per value of comboCount2[1]. Entries 9 and 10 of a row give the x and y
     * that screen 600 places activePiece at.
     */
    static int[] spawnTable;
    /**
     * Indexed by frameIndex. Screens 600 and 610 finish when the entry is -1 and activeTimer has
     * finished.
     */
    static int[] comboValues;
    static int frameIndex;
    static int selection;
    static int meterStart;
    static boolean startsSecond;
    static boolean hasUnlock;
    static int[] bonusIds;
    static boolean awaitingInput;
    static boolean unlockPending;
    static boolean flagHj;
    public static boolean hintB;
    /**
     * Current time value. It is compared with lastFailTime, bonusDeadline and startTime.
     */
    static long frameTime;
    static int nowTicks;
    static int speedScale;
    static boolean resetView;
    static int cooldown2;
    static boolean gameOver2;
    static Graphics backGraphics;
    static SpriteSheet[] actors;
    static boolean infoShown;
    static int infoId;
    static boolean isFrozen;
    static int gameMode;
    static int menuChoice;
    /**
     * Indexed by GameUtil.tierOf(currentPiece). It decides whether screen 506 adds to winTally or
     * to lossTally.
     */
    static final boolean[] loopFlags;
    static int currentPiece;
    static int flashTimer;
    /**
     * Indexed by currentPiece - 1, so screen 650 requires currentPiece to be at least 1 when
     * menuChoice is 3.
     */
    static int[] levelThresholds;
    static int cashTotal;
    static int roundScore;
    /**
     * Three counts indexed by menuCursor. Screen 660 spends one per use and refuses an entry whose
     * count is 0.
     */
    static int[] itemCounts;
    static int scaleIndex;
    static boolean isLoaded;
    static int winTally;
    static int lossTally;
    static boolean[] buttonDown;
    /**
     * Incremented with award 19 and stored through GameModes.storeTally. Award 22 is granted only
     * on the update where it becomes exactly 3.
     */
    static int hintTally;
    static boolean hintDisabled;
    static boolean activeBonus;
    static boolean bonusAvailable;
    static int bonusCount2;
    static boolean dirtyHud;
    static boolean dirtyMap;
    static long lastFailTime;

    // inputEvent is 0 when a screen is entered, 20 when it is left and 30 on each update.
    private static void handleState()
    {
        // Set on every call, before any of the early returns below.
        debugLog = true;

        // While screen 560 updates with dirtyMap set, the first 1640 time units after lastFailTime
        // only consume pending input. For example, with lastFailTime 10000, calls up to frameTime
        // 11639 return here, and scroll positions are not updated on them either.
        if (screenId == 560 && inputEvent == 30 && dirtyMap && frameTime - lastFailTime < 1640L)
        {
            GameUtil.consumePending();
            return;
        }

        // Scroll positions advance on every update before the pending check below, so they keep
        // moving even when that check ends the call.
        if (inputEvent == 30)
        {
            ScreenFlow.updateScrollPositions();
        }

        // On updates of any screen except 380, a true result from consumePending ends the call.
        // Screen 380 reaches its handler even while input is pending.
        if (inputEvent == 30 && screenId != 380 && GameUtil.consumePending())
        {
            return;
        }

        // ScreenFlow handlers receive every event. Inline cases branch on inputEvent themselves,
        // and a case without an entry or leave branch runs its update code for those events too.
        switch (screenId)
        {
            case 60:
                ScreenFlow.runGameplayRouter();
                break;

            case 70:
                ScreenFlow.runOptionsMenu();
                break;

            case 120:
                ScreenFlow.runShopScreen();
                break;

            case 130:
                ScreenFlow.runDifficultySelect();
                break;

            case 240:
                ScreenFlow.runSkillMenu();
                break;

            case 280:
                ScreenFlow.runRewardScreen();
                break;

            case 300:
                ScreenFlow.runDialogScreen();
                break;

            case 310:
                ScreenFlow.runAchievementScreen();
                break;

            case 320:
                ScreenFlow.runTutorialScreen();
                break;

            case 350:
                ScreenFlow.runQuestScreen();
                break;

            case 380:
                ScreenFlow.runHintScreen();
                break;

            case 400:
                ScreenFlow.runConfirmScreen();
                break;

            // Entry-only screen. It resets the match counters, sets up tables 55 and 56, and then
            // moves on through advance when menuChoice is 0, or to screen 640 otherwise.
            case 500:
                if (inputEvent == 0)
                {
                    stackDepth = 0;
                    roundScore = 0;
                    extraLives = 0;
                    failCount = 0;
                    meterActive = false;
                    inputLocked = false;
                    needsRepaint = false;
                    // clearBattle runs before setSceneReady and prepareLevel, so the level is
                    // prepared on a cleared battle.
                    GameState.clearBattle();
                    setSceneReady(true);
                    rendering = false;
                    activeSide = 0;
                    // Side 0 starts at startX[0] and startY[0]. Screens 520 and the tail later
                    // compare scrollDelta with startY[activeSide] to see whether the side is still
                    // at its start.
                    expectedSequence = startX[activeSide];
                    scrollDelta = startY[activeSide];
                    GameState.setCurrentTable(55);
                    prepareLevel();

                    int leftX = 13 + comboCount2[0];
                    int rightX;
                    // Side 1's value goes through tierOf when menuChoice is 3, or when menuChoice
                    // is 5 in displayMode 3, and is used as it is otherwise. For example,
                    // comboCount2 {2, 4} with menuChoice 0 stores 15 and 17.
                    if (menuChoice != 3 && (displayMode != 3 || menuChoice != 5))
                    {
                        rightX = 13 + comboCount2[1];
                    }
                    else
                    {
                        rightX = 13 + GameUtil.tierOf(comboCount2[1]);
                    }

                    // Both values are written before the objects at indexes 9 and 10 of table 55
                    // are enabled and updateObjects runs.
                    tileMap[9][3] = (short) leftX;
                    tileMap[10][3] = (short) rightX;
                    GameState.setObjectEnabledAt(55, 9, true);
                    GameState.setObjectEnabledAt(55, 10, true);
                    GameState.setObjectAlt(8, flashTimer);
                    // The back buffer's clip is reset to 240 by 360 before updateObjects(true)
                    // runs with table 55 selected. Table 56 is selected afterwards.
                    backGraphics.setClip(0, 0, 240, 360);
                    GameState.updateObjects(true);
                    GameState.setCurrentTable(56);
                    tileMap[5][6] = 0;
                    ScreenFlow.initHud();
                    // The value -1 marks errorCode, hintId2 and lastChoice as unset. cooldown2
                    // starts at 2, and the tail turns chaseMode on only when it is 0.
                    errorCode = -1;
                    hintId2 = -1;
                    elapsed = 0L;
                    lastChoice = -1;
                    cursorLocked = false;
                    dialogShown = false;
                    fireHeld2 = false;
                    scrollLocked = false;
                    cooldown2 = 2;

                    if (menuChoice == 0)
                    {
                        activeSide = 0;
                        ScreenFlow.advance();
                    }
                    else
                    {
                        GameState.pushScreen(640);
                    }

                    // With infoShown set, menuChoice 2 plays track 14 and every other choice plays
                    // infoId. Screens 505 and 650 play infoId only when infoShown is clear.
                    if (infoShown)
                    {
                        if (menuChoice == 2)
                        {
                            GameModes.playTrack(14);
                            return;
                        }
                        GameModes.playTrack(infoId);
                    }
                    return;
                }
                break;

            // Meter animation for side 1. Entry picks meterTarget and resets animFrame, each
            // update with a 0xc020 bit steps one frame, and once the frames run out the next side
            // is chosen and the screen advances.
            case 505:
                if (inputEvent == 0)
                {
                    resetView = false;
                    GameState.setCurrentTable(55);
                    GameState.updateObjectsAt(scrollDelta, 0, true);
                    GameState.drawBackground(backGraphics);
                    activeSide = 1;
                    meterActive = true;
                    delay = 16;

                    if (menuChoice != 3)
                    {
                        // For example, comboCount2[1] = 2 gives meterTarget 442. Screens 505 and
                        // 506 use bases 436, 437 and 438, each spaced by a factor of 3.
                        meterTarget = 436 + comboCount2[1] * 3;
                    }
                    else
                    {
                        meterTarget = 436 + GameUtil.tierOf(comboCount2[1]) * 3;
                    }

                    animFrame = 0;
                    GameState.setCurrentTable(56);
                    // animActive stays true while at least two frames remain. With 5 frames it is
                    // true for animFrame 0 to 3.
                    animActive = animFrame < GameUtil.lookupCount(72, meterTarget) - 1;
                    return;
                }
                if (inputEvent == 20)
                {
                    resetView = true;
                    meterActive = false;
                    delay = -1;
                    return;
                }
                // When animFrame reaches the frame count the animation has passed its last frame.
                // The turn then goes to side 0 with an opponent, or to side 1 without one, and the
                // screen advances.
                if ((gameState & 0xc020) != 0)
                {
                    animFrame++;
                    int frames = GameUtil.lookupCount(72, meterTarget);
                    animActive = animFrame < frames - 1;

                    if (animFrame < frames)
                    {
                        break;
                    }
                    if (!hasOpponent)
                    {
                        activeSide = 1;
                    }
                    else
                    {
                        activeSide = 0;
                    }

                    if (!infoShown)
                    {
                        GameModes.playTrack(infoId);
                    }
                    ScreenFlow.advance();
                    GameUtil.playTick();
                }
                break;

            // Like 505, but the meter base depends on lastChoice: 437 when it is 1 and 438
            // otherwise. With menuChoice 3, entry also settles the tallies and awards.
            case 506:
                if (inputEvent == 0)
                {
                    activeSide = 1;
                    resetView = false;
                    meterActive = true;
                    delay = 16;

                    if (lastChoice == 1)
                    {
                        if (menuChoice != 3)
                        {
                            meterTarget = 437 + comboCount2[1] * 3;
                        }
                        else
                        {
                            meterTarget = 437 + GameUtil.tierOf(comboCount2[1]) * 3;
                        }
                    }
                    else if (menuChoice != 3)
                    {
                        meterTarget = 438 + comboCount2[1] * 3;
                    }
                    else
                    {
                        meterTarget = 438 + GameUtil.tierOf(comboCount2[1]) * 3;
                    }

                    animFrame = 0;
                    GameState.setCurrentTable(56);
                    animActive = animFrame < GameUtil.lookupCount(72, meterTarget) - 1;

                    if (menuChoice == 3)
                    {
                        GameUtil.prepareChoice();
                        // Bit 0x10 takes precedence over bit 8. With 0x10 set a tally is updated
                        // and progress saved, and only otherwise can bit 8 grant award 15 (first
                        // available) or award 14 (second available).
                        boolean hasFlag8 = (flagBits & 8) != 0;
                        boolean hasFlag16 = (flagBits & 0x10) != 0;
                        boolean firstOk = GameUtil.isFirstAvailable();
                        boolean secondOk = GameUtil.isSecondAvailable();

                        if (hasFlag16)
                        {
                            if (loopFlags[GameUtil.tierOf(currentPiece)])
                            {
                                winTally++;
                            }
                            else
                            {
                                lossTally++;
                            }
                            GameModes.saveProgress();
                        }
                        else if (hasFlag8 && firstOk)
                        {
                            GameModes.unlockAward(15);
                        }
                        else if (hasFlag8 && secondOk)
                        {
                            GameModes.unlockAward(14);
                        }

                        // Checked after the tally update. Because bit 0x10 always increments a
                        // tally, award 13 can only be granted when bit 0x10 is clear, piece 8 is
                        // current and both tallies are still zero.
                        if (hasFlag8 && currentPiece == 8 && winTally == 0 && lossTally == 0)
                        {
                            GameModes.unlockAward(13);
                        }
                    }
                    return;
                }
                if (inputEvent == 20)
                {
                    resetView = true;
                    meterActive = false;
                    delay = -1;
                    return;
                }
                if ((gameState & 0xc020) != 0)
                {
                    animFrame++;
                    int frames = GameUtil.lookupCount(72, meterTarget);
                    animActive = animFrame < frames - 1;

                    if (animFrame < frames)
                    {
                        break;
                    }

                    // Steps back so animFrame rests on the last valid frame, frames - 1, when
                    // screen 280 is pushed.
                    animFrame--;

                    if (menuChoice != 3 && menuChoice != 2)
                    {
                        GameState.pushScreen(280);
                    }
                    else
                    {
                        GameState.pushScreen(280);
                    }
                    GameUtil.playTick();
                }

                // Reached on updates only. delay becomes 16 once enough ticks have passed since
                // lastShotTime: 20, 36 or 52 for difficulty 0, 1 or 2, and any other difficulty
                // always gets -1. For example, with difficulty 1 and lastShotTime 100, nowTicks
                // 135 gives -1 and 136 gives 16.
                if (difficulty == 0 && nowTicks - lastShotTime >= 20
                        || difficulty == 1 && nowTicks - lastShotTime >= 36
                        || difficulty == 2 && nowTicks - lastShotTime >= 52)
                {
                    delay = 16;
                    break;
                }

                delay = -1;
                break;

            // Turn setup. Entry parks cameraNode and activePiece with zero velocity and keyState 3
            // and makes activePiece the focus. Updates then wait for movement before going to 520
            // or 610.
            case 510:
                if (inputEvent == 0)
                {
                    cursorLocked = false;
                    dialogShown = false;
                    fireHeld2 = true;
                    // Only a side whose aiState is -1 gets resetView and delay 16 on entry.
                    if (aiState[activeSide] == -1)
                    {
                        resetView = true;
                        delay = 16;
                    }
                    actorMoving = false;
                    cameraNode.drawBuffer = 0;
                    cameraNode.view.setState(0);
                    cameraNode.enabled = false;
                    cameraNode.showing = true;
                    activePiece.enabled = false;
                    activePiece.owner = null;
                    activePiece.moving = false;
                    activePiece.vx = 0;
                    activePiece.vy = 0;
                    activePiece.drawBuffer = 5;
                    activePiece.view.setState(5);
                    activePiece.keyState = 3;
                    focusActor = activePiece;
                    zoomLevel = 16384;

                    // When cameraY is 660, flagged is parked in hasFocus and cleared. The move to
                    // 520 restores it under the same test.
                    if (cameraY == 660)
                    {
                        hasFocus = flagged;
                        flagged = false;
                        return;
                    }

                    if (!autoPlay)
                    {
                        flagged = true;
                    }
                    return;
                }
                // Leaving clears fireHeld2, reloadScene and dirty2 and sets retryAllowed back to
                // true, so screen 600 later takes its 610 route.
                if (inputEvent == 20)
                {
                    fireHeld2 = false;
                    reloadScene = false;
                    dirty2 = false;
                    retryAllowed = true;
                    GameModes.playTrack(3);
                    return;
                }
                // Keeps cameraNode's view in state 1 while its drawBuffer is 1, calling setState
                // only when the state differs.
                if (cameraNode.drawBuffer == 1 && cameraNode.view.state != 1)
                {
                    cameraNode.view.setState(1);
                }

                // Held turbo adds 16384 each update and releasing it resets the value. The cap
                // below stops growth at 81920, which is reached after four steps from 16384.
                if (aiState[activeSide] == -1)
                {
                    if (GameUtil.isTurboHeld())
                    {
                        zoomLevel += 16384;
                    }
                    else
                    {
                        zoomLevel = 16384;
                    }
                }
                zoomLevel = zoomLevel < 81920 ? zoomLevel : 81920;

                if (aiState[activeSide] == -1)
                {
                    // Moves on to 520 only when bit 0x4020 or bit 0x10000 is set, actorMoving is
                    // true and activePiece is not blocked. Otherwise the screen keeps waiting.
                    if ((gameState & 0x4020) == 0 && (gameState & 0x10000) == 0 || !actorMoving || EffectNode.isBlocked(activePiece))
                    {
                        break;
                    }
                    tileMap[5][6] = 0;
                    if (cameraY == 660)
                    {
                        flagged = hasFocus;
                    }
                    GameState.pushScreen(520);
                    break;
                }
                // For any other aiState, the turn goes to 610 as soon as actorMoving is set, with
                // no key test.
                if (actorMoving)
                {
                    GameState.pushScreen(610);
                }
                break;

            // Aiming screen. Entry either skips ahead or locks the cursor depending on
            // hasOpponent, updates read the step and meter bits, and a 0x4020 bit pushes 530.
            case 520:
                resetView = true;
                if (inputEvent == 0)
                {
                    resetView = true;

                    // Without an opponent, entry pushes 530 at once and still sets the flags that
                    // follow. With an opponent, cursorLocked is set and the update code below
                    // runs.
                    if (!hasOpponent)
                    {
                        GameState.pushScreen(530);
                    }
                    else
                    {
                        cursorLocked = true;
                    }
                    dialogShown = true;
                    if (autoPlay)
                    {
                        hasBonus = true;
                    }
                    hasBonus3 = false;
                    GameState.resetSelection();
                    GameState.resetScroll();

                    // In autoPlay, entry calls adjustMeter(1) unless needsRepaint was set by
                    // screen 530 when it returned here. The flag is false afterwards either way.
                    if (autoPlay)
                    {
                        if (needsRepaint)
                        {
                            needsRepaint = false;
                        }
                        else
                        {
                            adjustMeter(1);
                        }
                    }

                    needsFullRedraw = true;
                    moveStep = 1;

                    // A computer turn starts only in autoPlay with an opponent, hasBeenHit clear
                    // and the side's buttonDown clear. gameMode 0 also needs menuChoice 1, and
                    // gameMode 1 needs aiState -1.
                    if (autoPlay && hasOpponent && !hasBeenHit && !buttonDown[activeSide])
                    {
                        if (gameMode == 0 && menuChoice == 1)
                        {
                            startComputerTurn();
                            return;
                        }

                        if (gameMode == 1 && aiState[activeSide] == -1)
                        {
                            startComputerTurn();
                        }
                    }
                    return;
                }

                if (inputEvent == 20)
                {
                    hasBonus = false;
                    return;
                }
                if (inputEvent == 30)
                {
                    // For menuChoice 5, flagFw is true exactly when selection is not -1. It then
                    // blocks the 0x8000 exit below and the delay of 30.
                    if (menuChoice == 5)
                    {
                        if (selection == -1)
                        {
                            flagFw = false;
                        }
                        else
                        {
                            flagFw = true;
                        }
                    }
                    if (menuChoice == 4 && flagHj)
                    {
                        GameModes.lessonAimStep();
                    }
                    else
                    {
                        // While busy, a tick sounds every update unless bit 0x10000 is set.
                        // Otherwise delay is 30 with an opponent and flagFw clear, and 16 in all
                        // other cases.
                        if (busy)
                        {
                            if ((gameState & 0x10000) == 0)
                            {
                                GameUtil.playTick();
                            }
                        }
                        else if (hasOpponent && !flagFw && !busy)
                        {
                            delay = 30;
                        }
                        else
                        {
                            delay = 16;
                        }

                        // With menuChoice 4 at levelId 29, bit 1 or bit 0x10000 plays track 5,
                        // refreshes cameraVector for both indexes and re-applies the scroll with a
                        // zero step.
                        if (menuChoice == 4 && levelId == 29 && ((gameState & 1) != 0 || (gameState & 0x10000) != 0))
                        {
                            GameModes.playTrack(5);
                            cameraVector[0] = GameUtil.positionOf(0);
                            cameraVector[1] = GameUtil.positionOf(1);
                            GameState.scrollBy(0);
                        }

                        if (hasOpponent)
                        {
                            // Bits are tested in a fixed priority and the first match wins. The
                            // two stepping masks zero gameState and prevKeyState and clear the
                            // pointer so held bits do not step twice. Bits 2 and 8 step by half of
                            // moveStep.
                            int moveDelta = 0;
                            if ((gameState & 0x2040) != 0 || (prevKeyState & 0x2040) != 0)
                            {
                                moveDelta = -moveStep;
                                gameState = 0;
                                prevKeyState = 0;
                                GameState.clearPointer();
                            }
                            else if ((gameState & 0x1010) != 0 || (prevKeyState & 0x1010) != 0)
                            {
                                moveDelta = moveStep;
                                gameState = 0;
                                prevKeyState = 0;
                                GameState.clearPointer();
                            }
                            else if ((gameState & 0x80000) != 0)
                            {
                                GameState.scrollBy(2048);
                                if (menuChoice == 5)
                                {
                                    GameModes.specialZoomKey();
                                }
                            }
                            else if ((gameState & 0x80) != 0 || (prevKeyState & 0x80) != 0)
                            {
                                adjustMeter(-1);
                            }
                            else if ((gameState & 0x200) != 0 || (prevKeyState & 0x200) != 0)
                            {
                                adjustMeter(1);
                            }
                            else if ((gameState & 2) != 0 || (prevKeyState & 2) != 0)
                            {
                                moveDelta = moveStep / 2;
                            }
                            else if ((gameState & 8) != 0 || (prevKeyState & 8) != 0)
                            {
                                moveDelta = -moveStep / 2;
                            }
                            else
                            {
                                // Reached only when no step or meter bit is set. Bit 0x8000 or
                                // 0x40000 opens screen 620 unless flagFw or busy is set, and in
                                // autoPlay bit 1 opens the item menu 660 for menuChoice 0, 2 or 3.
                                if (((gameState & 0x8000) != 0 || (gameState & 0x40000) != 0) && !flagFw && !busy)
                                {
                                    GameModes.playTrack(5);
                                    ScreenFlow.switchScreen(620);
                                    return;
                                }
                                if (autoPlay && (gameState & 1) != 0 && (menuChoice == 3 || menuChoice == 0 || menuChoice == 2))
                                {
                                    GameModes.playTrack(7);
                                    exitPending = true;
                                    ScreenFlow.switchScreen(660);
                                    return;
                                }
                            }

                            // Repeated steps speed up. The delta uses moveStep before it grows by
                            // one, and growth is capped at 70. For example, three stepping updates
                            // in a row move by 1, 2 and 3, and an update with no step resets
                            // moveStep to 1.
                            if (moveDelta != 0)
                            {
                                moveStep++;
                                moveStep = moveStep < 70 ? moveStep : 70;
                                GameState.scrollBy(moveDelta);
                            }
                            else
                            {
                                moveStep = 1;
                            }

                            if (menuChoice == 5)
                            {
                                GameModes.specialAimStep();
                            }
                        }

                        // Raises busy for 2500 time units when hintB is set outside gameMode 1 and
                        // the side still sits at its start Y. The tail clears busy at the deadline
                        // or once scrollDelta leaves that value.
                        if (hintB && gameMode != 1 && scrollDelta == startY[activeSide])
                        {
                            busy = true;
                            bonusDeadline = frameTime + 2500L;
                        }
                        // With menuChoice 5, a 0x4020 bit is ignored while a selection exists.
                        // Otherwise it moves on to screen 530.
                        if ((gameState & 0x4020) != 0)
                        {
                            if (menuChoice == 5 && selection != -1)
                            {
                                break;
                            }
                            GameState.pushScreen(530);
                            break;
                        }
                    }
                }
                // Reached by updates that did not return early, so the pointer is cleared after
                // each of them.
                GameState.clearPointer();
                break;

            // Camera view. Direction bits nudge the camera by 16384 along one axis, bits 0x8000,
            // 0x4020 or 1 close the view, and bit 0x8000 also zeroes cameraPos and resets
            // currentTab.
            case 620:
                if (inputEvent == 0)
                {
                    resetView = true;
                    GameState.nudgeCamera(0, 0);
                    bannerShown = true;

                    if (!flagHj)
                    {
                        delay = 14;
                    }
                    // Entry starts the GameModes special view for menuChoice 5, or for gameMode 1
                    // on tab 2. Updates hand the screen to specialViewStep only while bossAlive is
                    // also true.
                    if (menuChoice == 5 || gameMode == 1 && currentTab == 2)
                    {
                        GameModes.specialViewStart();
                    }
                    return;
                }
                if (inputEvent == 20)
                {
                    if (!flagHj)
                    {
                        delay = 30;
                    }
                    bannerShown = false;
                    return;
                }
                if (inputEvent == 30)
                {
                    if (menuChoice != 5 && (gameMode != 1 || currentTab != 2) || !bossAlive)
                    {
                        if (menuChoice == 4 && flagHj)
                        {
                            GameModes.lessonViewStep();
                            if (levelId == 29)
                            {
                                cameraVector[0] = GameUtil.positionOf(0);
                                cameraVector[1] = GameUtil.positionOf(1);
                                GameState.scrollBy(0);
                            }
                            resetView = true;
                        }
                        else
                        {
                            // Each of objects 35, 36 and 34 in table 56 shows its alternate frame
                            // when its tab is current. For example, currentTab 1 gives frames 45,
                            // 51 and 43.
                            GameState.setObjectFrameAt(56, 35, currentTab == 0 ? 46 : 45);
                            GameState.setObjectFrameAt(56, 36, currentTab == 1 ? 51 : 50);
                            GameState.setObjectFrameAt(56, 34, currentTab == 2 ? 44 : 43);
                            if ((gameState & 0x2040) != 0 || (prevKeyState & 0x2040) != 0)
                            {
                                GameState.nudgeCamera(16384, 0);
                            }
                            else if ((gameState & 0x1010) != 0 || (prevKeyState & 0x1010) != 0)
                            {
                                GameState.nudgeCamera(-16384, 0);
                            }
                            else if ((gameState & 0x404) != 0 || (prevKeyState & 0x404) != 0)
                            {
                                GameState.nudgeCamera(0, -16384);
                            }
                            else if ((gameState & 0x900) != 0 || (prevKeyState & 0x900) != 0)
                            {
                                GameState.nudgeCamera(0, 16384);
                            }
                            else
                            {
                                if ((gameState & 0x8000) != 0 || (gameState & 0x4020) != 0 || (gameState & 1) != 0)
                                {
                                    if ((gameState & 0x8000) != 0)
                                    {
                                        Rng.copyVector(cameraPos, 0, 0);
                                        currentTab = 0;
                                        needsFullRedraw = true;
                                    }
                                    GameModes.playTrack(5);
                                    resetView = true;
                                    bannerShown = false;
                                    ScreenFlow.closeMenu();
                                    return;
                                }
                                // Bit 0x10000 with resetView set opens the game menu. The same
                                // test repeats after the branches so it also covers the menuChoice
                                // 4 and special paths.
                                if (resetView && (gameState & 0x10000) != 0)
                                {
                                    GameModes.playTrack(5);
                                    ScreenFlow.openGameMenu();
                                    return;
                                }
                                // Until drawnOnce is set, idle updates re-apply the scroll with a
                                // zero step unless autoScroll is on. In gameMode 1 on tab 2 they
                                // first run specialViewIdle.
                                if (!drawnOnce)
                                {
                                    if (gameMode == 1 && currentTab == 2)
                                    {
                                        GameModes.specialViewIdle();
                                    }
                                    if (!autoScroll)
                                    {
                                        GameState.scrollBy(0);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        GameModes.specialViewStep();
                    }

                    if (resetView && (gameState & 0x10000) != 0)
                    {
                        ScreenFlow.openGameMenu();
                        return;
                    }
                    return;
                }
                break;

            // Meter screen. energyLevel bounces between 0 and 16384 at a speed set by
            // scaleTable[scaleIndex] and speedScale. A 0x4020 bit fixes it by pushing 540.
            case 530:
                if (inputEvent == 0)
                {
                    if (hasOpponent)
                    {
                        cursorLocked = true;
                    }
                    dialogShown = true;
                    scrollLocked = true;
                    if (!flagHj && hasOpponent)
                    {
                        delay = 25;
                    }
                    energyLevel = 0;
                    meterDirection = 1;
                    cursorActor.drawBuffer = 5;
                    return;
                }
                if (inputEvent == 20)
                {
                    cursorLocked = false;
                    scrollLocked = false;
                    delay = -1;
                    return;
                }
                if (inputEvent == 30)
                {
                    if (menuChoice == 4 && flagHj)
                    {
                        GameModes.lessonPowerStep();
                    }
                    else
                    {
                        // The step is 11000 * scaleTable[scaleIndex] / 100, multiplied by
                        // speedScale and shifted right by 10. For example, scale 100 with
                        // speedScale 1024 gives 11000 per update, so the level reaches 11000, then
                        // clamps to 16384 on the second update and turns back.
                        energyLevel += meterDirection * (11000 * scaleTable[scaleIndex] / 100 * speedScale >> 10);

                        // Clamping at either end flips meterDirection, so the next update moves
                        // the level back inside the range.
                        if (energyLevel > 16384)
                        {
                            energyLevel = 16384;
                            meterDirection = -1;
                        }
                        if (energyLevel < 0)
                        {
                            energyLevel = 0;
                            meterDirection = 1;
                        }
                        if ((gameState & 0x4020) != 0)
                        {
                            GameState.pushScreen(540);
                        }
                        else if ((gameState & 0x8000) != 0 && hasOpponent)
                        {
                            needsRepaint = true;
                            GameState.pushScreen(520);
                        }
                    }
                }
                break;

            // Entry switches cursorActor to draw buffer 4, and leaving sets it back to 0 and
            // unlocks scrolling.
            case 540:
                if (inputEvent == 0)
                {
                    dialogShown = true;
                    cursorActor.drawBuffer = 4;
                    return;
                }
                if (inputEvent == 20)
                {
                    scrollLocked = false;
                    cursorActor.drawBuffer = 0;
                    return;
                }
                // Waits until scrollOffset is at most 57344. Then onFullPower(100) runs if
                // energyLevel reached 14742, and 550 follows.
                if (inputEvent == 30 && scrollOffset <= 57344)
                {
                    if (energyLevel >= 14742)
                    {
                        GameModes.onFullPower(100);
                    }
                    GameState.pushScreen(550);
                }
                break;

            // Motion screen. Entry clears the outcome flags and starts activePiece's motion for
            // currentTab. Updates end the motion on bit 0x8000, a frozen turn with aiState 0, or
            // timeout, always through traversePath before 560.
            case 550:
                if (inputEvent == 0)
                {
                    isFinal = false;
                    dirtyHud = false;
                    dirtyMap = false;
                    cursorLocked = false;
                    dialogShown = false;
                    resetView = true;

                    // delay 13 is set unless flagHj is set, or the side is frozen with an aiState
                    // other than -1.
                    if (!flagHj && (!isFrozen || aiState[activeSide] == -1))
                    {
                        delay = 13;
                    }

                    if (autoPlay)
                    {
                        moveCount2 = 0;
                        flagBits = 0;
                    }

                    // Motion starts only after isFinal, dirtyHud and dirtyMap are cleared, and
                    // effects are cleared right after it starts.
                    initObjectMotion(activePiece, false, currentTab);
                    dirtyScene = false;
                    EffectNode.clearEffects();

                    if (gameMode == 5)
                    {
                        labelIdsA[activeSide]++;
                    }
                    return;
                }
                if (inputEvent == 20)
                {
                    delay = -1;
                    // On leaving, only a side with aiState -1 gets feedback. With neither flagBits
                    // 0x4000 nor 0x40000 and isFinal clear, dirtyHud shows message 708. Otherwise,
                    // unless dirtyMap is set, forceRedraw and forceRender are set and music stops,
                    // which later blocks awards 24 and 1 in screen 580.
                    if (aiState[activeSide] == -1)
                    {
                        if ((flagBits & 0x4000) == 0 && (flagBits & 0x40000) == 0 && !isFinal)
                        {
                            if (dirtyHud)
                            {
                                if (!dirtyMap)
                                {
                                    GameModes.playTrack(-1);
                                }
                                ScreenFlow.showMessage(1, GameUtil.textOf(708), null);
                            }
                        }
                        else if (!dirtyMap)
                        {
                            forceRedraw = true;
                            forceRender = true;
                            GameModes.playTrack(-1);
                            return;
                        }
                    }
                    return;
                }
                if (inputEvent == 30)
                {
                    // waitUntilReady runs before traversePath. failCount counts ended turns whose
                    // aiState is 0, and the third one, outside freeze and menuChoice 1, shows
                    // prompt 677/678 on the way to 560.
                    if (!flagHj && ((gameState & 0x8000) != 0 || isFrozen && aiState[activeSide] == 0))
                    {
                        waitUntilReady();
                        GameState.traversePath();

                        if (aiState[activeSide] == 0)
                        {
                            failCount++;
                        }

                        if (aiState[activeSide] == 0 && failCount == 3 && !isFrozen && menuChoice != 1)
                        {
                            ScreenFlow.showPrompt(677, 678, 11, 560);
                            break;
                        }
                        GameState.pushScreen(560);
                        break;
                    }
                    // Without an end bit, a timeout still ends the motion through traversePath and
                    // 560.
                    boolean timeUp = GameUtil.isTimeUp();
                    if (timeUp)
                    {
                        GameState.traversePath();
                        GameState.pushScreen(560);
                    }
                }
                break;

            // Turn result. Entry updates state unless wonBottom is set, parks activePiece and, in
            // gameMode 2, handles cells marked 9. Updates route onward using pendingChoice,
            // menuChoice, flagBits and the win flags.
            case 560:
                if (inputEvent == 0)
                {
                    GameState.setCurrentTable(56);

                    if (!wonBottom)
                    {
                        updateState();
                    }

                    if (menuChoice == 5)
                    {
                        GameModes.specialShotStart();
                    }

                    activePiece.timer = 0;
                    activePiece.vx = 0;
                    activePiece.vy = 0;
                    activePiece.drawBuffer = 5;
                    activePiece.view.setState(5);
                    activePiece.keyState = 3;

                    if (cellsChanged)
                    {
                        resetFlaggedPieces();
                    }

                    // In gameMode 2 with flagBits 0x4000 or 0x40000, the first pass turns every 9
                    // in the current row into -1. A second pass then visits the row and decrements
                    // pieceCounts once for each -1 entry it meets.
                    if (gameMode == 2 && ((flagBits & 0x4000) != 0 || (flagBits & 0x40000) != 0))
                    {
                        boolean found = false;
                        for (int idx = 0; idx < pieceCounts[currentLevel2]; idx++)
                        {
                            if (cellGrid[currentLevel2][idx] == 9)
                            {
                                cellGrid[currentLevel2][idx] = -1;
                                found = true;
                            }
                        }
                        if (found)
                        {
                            for (int idx = 0; idx < pieceCounts[currentLevel2]; idx++)
                            {
                                if (cellGrid[currentLevel2][idx] == -1)
                                {
                                    for (int shift = cellGrid[currentLevel2][idx] + 1; shift < pieceCounts[currentLevel2]; shift++)
                                    {
                                        cellGrid[currentLevel2][idx] = cellGrid[currentLevel2][idx] + 1;
                                    }
                                    pieceCounts[currentLevel2]--;
                                }
                            }
                        }
                    }
                    return;
                }
                if (inputEvent == 30)
                {
                    // With pendingChoice 3 and no opponent, the first time through (hasBonus2
                    // clear) nodeB moves to 229376 to the right of activePiece and is updated,
                    // while activePiece takes nodeB's old position. Later visits only mark the
                    // scene ready. With an opponent the scene is marked not ready.
                    if (pendingChoice == 3)
                    {
                        if (!hasOpponent && !hasBonus2)
                        {
                            hasBonus2 = true;
                            int savedX = nodeB.posX;
                            int savedY = nodeB.posY;

                            nodeB.posX = activePiece.posX + 229376;
                            nodeB.posY = activePiece.posY;
                            nodeB.enabled = false;
                            nodeB.moving = false;
                            nodeB.update();
                            activePiece.posX = savedX;
                            activePiece.posY = savedY;
                            ScreenFlow.advance();
                            break;
                        }
                        if (!hasOpponent)
                        {
                            setSceneReady(true);
                            ScreenFlow.advance();
                            break;
                        }
                        setSceneReady(false);
                        ScreenFlow.advance();
                        break;
                    }
                    if (menuChoice == 5)
                    {
                        GameModes.specialShotDone();
                        break;
                    }
                    if (menuChoice == 4)
                    {
                        GameModes.lessonShotDone();
                        break;
                    }
                    // With none of flagBits 8, 0x10 or 0x20 set, the match continues. Otherwise
                    // the round ends through 579 in gameMode 5, or through 580.
                    if ((flagBits & 8) == 0 && (flagBits & 0x20) == 0 && (flagBits & 0x10) == 0)
                    {
                        if (autoPlay && hasBeenHit && menuChoice != 4 && menuChoice != 5 && gameMode == 1)
                        {
                            if (aiState[activeSide] == -1)
                            {
                                GameState.pushScreen(720);
                                return;
                            }
                            // The random pick decides the order of updateResult: 0 records (0, 1),
                            // and any other value records (1, 0).
                            int choice = Rng.randomRange(0, 2);
                            if (choice == 0)
                            {
                                updateResult(0, 1);
                            }
                            else
                            {
                                updateResult(1, 0);
                            }
                        }
                        // pendingWin and rematchFlag (when wonBottom is clear) send a side with
                        // aiState -1 to 720. For any other aiState, pendingWin is cleared with
                        // isLocked instead.
                        if (pendingWin && aiState[activeSide] == -1)
                        {
                            ScreenFlow.switchScreen(720);
                            return;
                        }
                        if (pendingWin && aiState[activeSide] != -1)
                        {
                            pendingWin = false;
                            isLocked = false;
                        }
                        if (rematchFlag && aiState[activeSide] == -1 && !wonBottom)
                        {
                            ScreenFlow.switchScreen(720);
                            return;
                        }
                        // wonBottom and rematchFlag are cleared and the players switch only when
                        // the acting side's aiState is not -1.
                        if (wonBottom && aiState[activeSide] != -1)
                        {
                            rematchFlag = false;
                            wonBottom = false;
                            switchPlayer();
                        }
                        ScreenFlow.advance();
                        break;
                    }
                    if (gameMode == 5)
                    {
                        GameState.pushScreen(579);
                        break;
                    }
                    GameState.pushScreen(580);
                }
                break;

            case 579:
                runPlayerSetup();
                break;

            // Round end. Entry shows the round message, plays track 15 or 17 by lastChoice, checks
            // awards when that side's aiState is -1, and records the result. Updates wait for
            // elapsed to drop to 0 or below, then go to 320 (menuChoice 1) or 506.
            case 580:
                if (inputEvent == 0)
                {
                    boolean firstPlayer = lastChoice == 0;
                    byte[] text;

                    if (menuChoice == 1)
                    {
                        drawText(702);
                        text = buildTemplate(336 + comboCount2[firstPlayer ? 0 : 1]);
                        // If the template text for 336 plus the side's value measures over 220
                        // with actors[0], the raw text is rebuilt with a newline appended and
                        // converted, and that version is shown instead.
                        if (measureText(actors[0], text) > 220)
                        {
                            byte[] rawText = GameUtil.textOf(336 + comboCount2[firstPlayer ? 0 : 1]);
                            resetAndAppend(rawText);
                            GameModes.appendText("\n");
                            byte[] tail = GameUtil.readBuffer();
                            drawText(702);
                            text = GameUtil.convertText(tail);
                        }
                    }
                    else
                    {
                        text = GameUtil.textOf(firstPlayer ? 700 : 701);
                    }

                    ScreenFlow.showMessage(1, text, null);
                    GameModes.playTrack(firstPlayer ? 15 : 17);

                    if (aiState[lastChoice] == -1)
                    {
                        // Award 12 needs the round to end less than 120000 time units after
                        // startTime. The difference is cast to int before the comparison.
                        if ((int) (frameTime - startTime) < 120000)
                        {
                            GameModes.unlockAward(12);
                        }
                        if (!forceRedraw)
                        {
                            GameModes.unlockAward(24);
                        }
                        if (!forceRender && gameMode != 5)
                        {
                            GameModes.unlockAward(1);
                        }
                        // The other side's index is (lastChoice + 1) % 2, so 0 maps to 1 and 1
                        // maps to 0. Award 19 needs that side's aiState to be 0 and hintDisabled
                        // clear.
                        if (aiState[(lastChoice + 1) % 2] == 0 && !hintDisabled)
                        {
                            GameModes.unlockAward(19);
                            hintTally++;
                            GameModes.storeTally();

                            if (hintTally == 3)
                            {
                                GameModes.unlockAward(22);
                            }
                        }
                        if (activeBonus)
                        {
                            GameModes.unlockAward(27);
                        }
                        // Award 26 needs bonusAvailable clear or bonusCount2 equal to 1, gameMode
                        // other than 2 and 5, the side's arrayB entry not 3, and menuChoice other
                        // than 1.
                        if ((!bonusAvailable || bonusCount2 == 1) && gameMode != 2 && gameMode != 5 && arrayB[activeSide] != 3 && menuChoice != 1)
                        {
                            GameModes.unlockAward(26);
                        }
                    }
                    recordRoundResult();
                    return;
                }
                if (inputEvent == 30 && elapsed <= 0L)
                {
                    if (menuChoice == 1)
                    {
                        needReset = false;
                        GameState.pushScreen(320);
                        break;
                    }
                    GameState.pushScreen(506);
                }
                break;

            // Entry writes 950272 and -2408448 into activePiece.colors, the same pair that screen
            // 600 places the piece at in autoPlay. Updates push 510.
            case 590:
                if (inputEvent == 0)
                {
                    activePiece.colors[0] = 950272;
                    activePiece.colors[1] = -2408448;
                    return;
                }
                if (inputEvent == 20)
                {
                    return;
                }
                GameState.pushScreen(510);
                break;

            // Entry saves activePiece's position in shotCount, moves the piece to a start point,
            // records that point in bombCount and puts the piece back. Each update loads the
            // bombCount point, works on it and stores it back before restoring the saved position.
            case 600:
                if (inputEvent == 0)
                {
                    activePiece.keyState = 3;
                    Rng.copyVector(shotCount, activePiece.posX, activePiece.posY);

                    if (autoPlay)
                    {
                        activePiece.posX = 950272;
                        activePiece.posY = -2408448;
                    }
                    else
                    {
                        // Each spawnTable row has 14 ints. For example, comboCount2[1] = 2 reads
                        // entries 37 and 38.
                        activePiece.posX = spawnTable[comboCount2[1] * 14 + 9];
                        activePiece.posY = spawnTable[comboCount2[1] * 14 + 10];
                    }

                    GameState.resetSelection();
                    frameIndex = 0;
                    comboValues[0] = 0;
                    GameModes.drawOverlay(0, 0, false);
                    Rng.copyVector(bombCount, activePiece.posX, activePiece.posY);
                    rendering = true;
                    activeTimer.reset();

                    if (extraLives > 0)
                    {
                        activeTimer.setState(1);
                    }
                    else
                    {
                        activeTimer.setState(0);
                    }

                    if (gameMode == 5 && autoPlay)
                    {
                        // In gameMode 5 with autoPlay, random points are drawn until one is not
                        // blocked. posY is kept negative to match the -posY bounds test below.
                        // comboValues[0] becomes -1, so the update's end test waits only on the
                        // timer.
                        do
                        {
                            activePiece.posX = Rng.randomRange(253952, 1646592);
                            activePiece.posY = -Rng.randomRange(2416640, 3072000);
                        }
                        while (EffectNode.isBlocked(activePiece));

                        Rng.copyVector(bombCount, activePiece.posX, activePiece.posY);
                        comboValues[frameIndex] = -1;
                    }

                    activePiece.setPosition(shotCount[0], shotCount[1]);
                    return;
                }
                if (inputEvent == 20)
                {
                    rendering = false;
                    activePiece.setPosition(shotCount[0], shotCount[1]);
                    return;
                }
                if (inputEvent == 30)
                {
                    activePiece.setPosition(bombCount[0], bombCount[1]);

                    if (gameMode != 5 || !autoPlay)
                    {
                        GameModes.drawOverlay(comboValues[frameIndex], 1, true);
                    }

                    if (comboValues[frameIndex] == -1 && activeTimer.isFinished())
                    {
                        // When the timer finishes at a -1 entry, an unblocked point ends the
                        // screen. With retryAllowed clear, the point is copied into colors and 510
                        // follows, and otherwise 610 follows. A blocked point is pushed by 81920
                        // in x instead.
                        if (!EffectNode.isBlocked(activePiece))
                        {
                            if (!retryAllowed)
                            {
                                Rng.copyVector(activePiece.colors, activePiece.posX, activePiece.posY);
                                activePiece.setPosition(shotCount[0], shotCount[1]);
                                GameState.pushScreen(510);
                                return;
                            }
                            cameraNode.drawBuffer = 0;
                            activePiece.setPosition(shotCount[0], shotCount[1]);
                            GameState.pushScreen(610);
                            return;
                        }

                        activePiece.addVelocity(81920, 0);
                        // Leaving x from -98304 to 1998848, or -posY from -81920 to 3424256,
                        // allowing a 57344 margin, puts the piece back at its spawnTable point.
                        if (activePiece.posX + 57344 < -98304 || activePiece.posX - 57344 > 1998848 || -activePiece.posY + 57344 < -81920
                                || -activePiece.posY - 57344 > 3424256)
                        {
                            activePiece.posX = spawnTable[comboCount2[1] * 14 + 9];
                            activePiece.posY = spawnTable[comboCount2[1] * 14 + 10];
                        }
                    }
                    Rng.copyVector(bombCount, activePiece.posX, activePiece.posY);
                    activePiece.setPosition(shotCount[0], shotCount[1]);
                }
                break;

            // Entry resets the selection and the overlay and starts activeTimer in state 1 when
            // extraLives is positive, or in state 0 otherwise.
            case 610:
                if (inputEvent == 0)
                {
                    GameState.resetSelection();
                    frameIndex = 0;
                    comboValues[0] = 0;
                    GameModes.drawOverlay(0, 0, false);
                    resetView = true;
                    dialogShown = true;
                    rendering = true;
                    activeTimer.reset();

                    if (extraLives > 0)
                    {
                        activeTimer.setState(1);
                        return;
                    }
                    activeTimer.setState(0);
                    return;
                }
                if (inputEvent == 20)
                {
                    rendering = false;
                    return;
                }
                // Updates do nothing while GameUtil.isBusy() reports true.
                if (inputEvent == 30 && !GameUtil.isBusy())
                {
                    GameModes.drawOverlay(comboValues[frameIndex], 1, true);

                    if (comboValues[frameIndex] == -1 && activeTimer.isFinished())
                    {
                        // wonBottom queues text 676 and goes straight to 560. Otherwise
                        // rematchFlag is cleared and 540 follows.
                        if (wonBottom)
                        {
                            queueTextAt(2, 676, -1);
                            GameState.pushScreen(560);
                            return;
                        }
                        rematchFlag = false;
                        GameState.pushScreen(540);
                    }
                }
                break;

            case 630:
                // Runs before the event branches, so it applies on entry, leave and every update.
                if ((menuChoice == 4 || menuChoice == 5) && activeSide == 1)
                {
                    bannerShown = false;
                    resetView = false;
                }
                if (inputEvent == 0)
                {
                    // The meter starts on side 1 when startsSecond is set and uses meterStart as
                    // its lookup key.
                    activeSide = startsSecond ? 1 : 0;
                    meterActive = true;
                    delay = 16;
                    meterTarget = meterStart;
                    animFrame = 0;
                    GameState.setCurrentTable(56);
                    animActive = animFrame < GameUtil.lookupCount(72, meterTarget) - 1;
                    return;
                }
                if (inputEvent == 20)
                {
                    resetView = true;
                    meterActive = false;
                    delay = -1;
                    return;
                }
                // Without bit 0x4020 or 0x8000, a 0x900 bit steps animFrame while animActive is
                // set. Either of those bits hands the turn to side 0, closes the menu and sets
                // awaitingInput.
                if ((gameState & 0x4020) == 0 && (gameState & 0x8000) == 0)
                {
                    if ((gameState & 0x900) != 0 && animActive)
                    {
                        animFrame++;
                        animActive = animFrame < GameUtil.lookupCount(72, meterTarget) - 1;
                        GameUtil.playTick();
                    }
                    break;
                }
                activeSide = 0;
                ScreenFlow.closeMenu();
                awaitingInput = true;
                break;

            case 640:
                if (inputEvent == 0)
                {
                    // Entry pushes 400 when hasUnlock is set. In gameMode 2 it also queues text
                    // 690 once, with helpShown preventing a repeat. Both need unlockPending. The
                    // first update then goes to 650.
                    if (unlockPending && (hasUnlock || gameMode == 2 && !helpShown))
                    {
                        if (hasUnlock)
                        {
                            GameState.pushScreen(400);
                        }
                        if (gameMode == 2 && !helpShown)
                        {
                            queueTextAt(1, 690, -1);
                            helpShown = true;
                        }
                        return;
                    }
                    break;
                }
                if (inputEvent == 30)
                {
                    GameState.pushScreen(650);
                    return;
                }
                break;

            case 650:
                if (inputEvent == 0)
                {
                    // A loaded game outside menuChoice 1 and 5 first shows prompt 60/648. isLoaded
                    // is cleared and progress saved, so the prompt is not shown again.
                    if (isLoaded && menuChoice != 5 && menuChoice != 1)
                    {
                        ScreenFlow.showPrompt(60, 648, 6, 400);
                        isLoaded = false;
                        GameModes.saveProgress();
                        break;
                    }
                    if (menuChoice == 3)
                    {
                        if (!infoShown)
                        {
                            GameModes.playTrack(infoId);
                        }

                        // For menuChoice 3, reaching the threshold for currentPiece in cashTotal
                        // goes to 700. Otherwise frameCounter and roundScore reset and the meter
                        // screen 505 starts.
                        if (cashTotal >= levelThresholds[currentPiece - 1])
                        {
                            GameState.pushScreen(700);
                            break;
                        }

                        frameCounter = 0;
                        roundScore = 0;
                        GameState.pushScreen(505);
                        break;
                    }
                    if (menuChoice == 5)
                    {
                        GameState.pushScreen(800);
                        break;
                    }
                    if (menuChoice == 4)
                    {
                        GameState.pushScreen(810);
                        break;
                    }
                    // menuChoice 3, 4 and 5 were routed above, so every remaining choice except 1
                    // goes to 505. menuChoice 1 plays infoId when infoShown is clear and then
                    // advances.
                    if (menuChoice != 1 && menuChoice != 3)
                    {
                        GameState.pushScreen(505);
                        return;
                    }
                    if (!infoShown)
                    {
                        GameModes.playTrack(infoId);
                    }
                    ScreenFlow.advance();
                }
                break;

            // Three-item menu, set up again on every event. 0x900 and 0x404 move the cursor with
            // wraparound, 0x10000 closes it, and 0x4020 uses the item under the cursor if its
            // count is positive.
            case 660:
                GameState.setObjectFrames(56, 78, 79, 0);
                GameUtil.applyButtons(56, 78, 79, 0);
                delay = 14;

                if ((gameState & 0x900) != 0)
                {
                    if (menuCursor == 2)
                    {
                        menuCursor = 0;
                    }
                    else
                    {
                        menuCursor++;
                    }
                    GameUtil.playTick();
                }
                if ((gameState & 0x404) != 0)
                {
                    if (menuCursor == 0)
                    {
                        menuCursor = 2;
                    }
                    else
                    {
                        menuCursor--;
                    }
                    GameUtil.playTick();
                }
                if ((gameState & 0x10000) != 0)
                {
                    GameModes.playTrack(5);
                    exitPending = false;
                    ScreenFlow.closeMenu();
                    return;
                }
                // Item 0 is refused while extraLives is above 0. A used item costs one from
                // itemCounts and clears exitPending before its effect runs.
                if ((gameState & 0x4020) != 0 && itemCounts[menuCursor] > 0 && (extraLives <= 0 || menuCursor != 0))
                {
                    itemCounts[menuCursor]--;
                    exitPending = false;

                    if (menuCursor == 0)
                    {
                        ScreenFlow.closeMenu();
                        // Closing the menu first, then setting extraLives to 3, makes screens 600
                        // and 610 start activeTimer in state 1.
                        extraLives = 3;
                        break;
                    }
                    if (menuCursor == 1)
                    {
                        ScreenFlow.closeMenu();
                        // screenId is set to 660 just before 510 is pushed.
                        screenId = 660;
                        GameState.pushScreen(510);
                        break;
                    }
                    if (menuCursor == 2)
                    {
                        ScreenFlow.closeMenu();
                        // Walks the nodes after activePiece while their kind is at most 15. Each
                        // node that is not moving is moved to random points until it is no longer
                        // blocked.
                        for (EffectNode node = activePiece.nextNode; node != null && node.kind <= 15; node = node.nextNode)
                        {
                            if (!node.moving)
                            {
                                do
                                {
                                    node.posX = Rng.randomRange(253952, 1646592);
                                    node.posY = -Rng.randomRange(270336, 3072000);
                                }
                                while (EffectNode.isBlocked(node));
                            }
                        }
                        needsFullRedraw = true;
                    }
                }
                break;

            case 700:
                ScreenFlow.runGoalReached();
                break;

            case 710:
                ScreenFlow.runSummaryScreen();
                break;

            case 720:
                ScreenFlow.runOutcomeScreen();
                break;

            // Entry queues text bonusIds[0] and clears awaitingInput. Each update shows hint
            // bonusIds[1] for side 1 while awaitingInput is false, and advances once it is true.
            case 800:
                if (inputEvent == 0)
                {
                    queueTextAt(1, bonusIds[0], -1);
                    awaitingInput = false;
                    return;
                }
                if (inputEvent == 20)
                {
                    break;
                }
                if (!awaitingInput)
                {
                    activeSide = 1;
                    GameModes.showHint(bonusIds[1], true);
                    break;
                }
                ScreenFlow.advance();
                break;

            // With flagHj set, entry clears awaitingInput and advances at once. Otherwise it
            // queues text 102 + levelId.
            case 810:
                if (inputEvent == 0)
                {
                    if (flagHj)
                    {
                        awaitingInput = false;
                        ScreenFlow.advance();
                        return;
                    }

                    queueTextAt(2, 102 + levelId, -1);
                    awaitingInput = false;
                    return;
                }
                if (inputEvent != 20)
                {
                    if (!awaitingInput)
                    {
                        activeSide = 1;
                        // Maps levelId to an index added to 539: 29 gives 30, 30 gives 32, 31
                        // gives 14, 3, 14 and 25 give 2, 4 gives 3, 15, 17 and 27 give 12, 28
                        // gives 18, and 11 gives 4. Other levels are used as they are, so levelId
                        // 30 shows hint 571.
                        int levelIndex = levelId;

                        if (levelId == 29)
                        {
                            levelIndex++;
                        }
                        if (levelId == 30)
                        {
                            levelIndex += 2;
                        }
                        if (levelId == 31)
                        {
                            levelIndex = 14;
                        }
                        if (levelId == 3 || levelId == 14 || levelId == 25)
                        {
                            levelIndex = 2;
                        }
                        if (levelId == 4)
                        {
                            levelIndex = 3;
                        }
                        if (levelId == 27 || levelId == 15 || levelId == 17)
                        {
                            levelIndex = 12;
                        }
                        if (levelId == 28)
                        {
                            levelIndex = 18;
                        }
                        if (levelId == 11)
                        {
                            levelIndex = 4;
                        }
                        GameModes.showHint(539 + levelIndex, true);
                        break;
                    }
                    awaitingInput = false;
                    ScreenFlow.advance();
                }
                break;

            // Entry queues text 66. Updates and other events apart from leave run
            // specialIntroStep.
            case 820:
                if (inputEvent == 0)
                {
                    queueTextAt(1, 66, -1);
                    break;
                }
                if (inputEvent != 20)
                {
                    GameModes.specialIntroStep();
                }
                break;

            default:
                break;
        }

        // chaseMode turns on only once cooldown2 is 0, outside menuChoice 1, on 510 with aiState
        // -1, or on 520 or 530. Otherwise, unless inputLocked is set, it turns off, and a set
        // fullscreen flag is cleared with table 55 drawn again.
        if (cooldown2 == 0 && menuChoice != 1 && (screenId == 510 && aiState[activeSide] == -1 || screenId == 520 || screenId == 530))
        {
            chaseMode = true;
        }
        else if (!inputLocked)
        {
            chaseMode = false;
            if (fullscreen)
            {
                fullscreen = false;
                GameState.setCurrentTable(55);
                GameState.updateObjects(true);
            }
        }
        // busy survives only while screen 520 is current, the deadline has not passed, and
        // scrollDelta still equals the side's start Y.
        if (frameTime >= bonusDeadline || screenId != 520 || scrollDelta != startY[activeSide])
        {
            busy = false;
        }
        // From any screen from 500 to 899, bit 0x10000 with resetView set and gameOver2 clear
        // opens the game menu, even after the case has already acted. Cases that returned early
        // never reach this test.
        if (screenId >= 500 && screenId < 900 && resetView && (gameState & 0x10000) != 0 && !gameOver2)
        {
            ScreenFlow.openGameMenu();
        }
    }

}
