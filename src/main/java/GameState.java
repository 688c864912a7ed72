/*
 * Holds the game's shared data as static fields on a Canvas that is also a Runnable and a
 * DataTables implementer. This covers state counters, the table and its balls, the players
 * and their progress, menus and panels, text, sound, resources, saving and drawing buffers. Because every
 * field is static, all code reaching this class reads and writes one copy, so a value set in one
 * place is seen everywhere else. Fields without initializers start at Java defaults: 0 for
 * numbers, false for booleans and null for arrays and objects. The final tables fix only their
 * references, and their elements stay writable.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;


/**
 * Declared final, so no subclass can override the Canvas callbacks here. Implementing Runnable
 * lets an instance be handed to a Thread, and any constants DataTables declares are visible in
 * this class without qualification.
 */
public final class GameState extends Canvas implements Runnable, DataTables {
    /**
     * keyLockDepth, tickKeys, releasedKeys and touchPadKeys are plain ints with no range enforced here.
     * All start at 0, so until assigned they hold whatever state 0 denotes, and backdropHidden
     * starts false.
     *
     * key presses are ignored while positive
     */
    static int keyLockDepth;
    /**
     * tickKeys and activeTableIndex get no value in the static block, so both start at the int
     * default of 0.
     *
     * current key bitmask read by the menu handler
     *
     * Bit set that the screens test with masks such as 0x4020, 0x8000, 0x900 and 0x10000 to choose
     * an action. Screen 520 zeroes it after a stepping move so the same bits do not step a second
     * time.
     *
     * Written by handleScreenTouches and handleArrowButtonsAt when a release lands on a button, and zeroed by
     * clearPointer.
     */
    public static int tickKeys;
    static int pressedKeys;
    static int releasedKeys;
    /**
     * Tested with the same masks as tickKeys in screens 520 and 620, so a bit set in either one
     * triggers the action. It is zeroed together with tickKeys after a step.
     *
     * Receives a value from pressDirection, or the fixed values 4112 and 8256 from the two side
     * buttons on screen 520. clearPointer zeroes it.
     */
    static int touchPadKeys;
    /**
     * While true, kind 4 rows never draw the backdrop in updateObjectsAt.
     */
    static boolean backdropHidden = false;
    /**
     * Fixed pool of 150 SpriteSheet slots with valid indexes 0 to 149. Every slot starts null, so
     * calling a method on an unfilled slot throws NullPointerException, and index 150 throws
     * ArrayIndexOutOfBoundsException.
     *
     * Indexed by column 3 of kind 0 rows; the soft-key code also uses slots 2 and 100 directly, so
     * those must be filled before the bar is drawn.
     *
     * Shared sprite slots filled by runLoadPhase. Indices 13 to 20 hold the character sheets that
     * runMatchIntro selects with 13 plus a character number.
     *
     * Every softkey and on-screen button in this code is a frame of sprites[100], so that slot
     * must be loaded before any overlay is drawn.
     */
    public static SpriteSheet[] sprites = new SpriteSheet[150];
    /**
     * Object rows are shorts, so each cell holds -32768 to 32767. activeObjectTable and objectTables start null, and
     * activeTableIndex and defaultTextPalette start at 0 until set.
     *
     * active object table
     *
     * One short row per drawable object. drawSprites reads [0] as a skip flag, [1] as x, [3] as
     * sprite index, [4] as frame, [5] as animation (negative means a plain frame), [6] as visible
     * and [7] as layer.
     *
     * Screen 500 writes 13 plus a per-side value into column 3 of rows 9 and 10. Screens 500 and
     * 510 clear entry [5][6].
     */
    public static short[][] activeObjectTable;
    /**
     * all object tables
     */
    static short[][][] objectTables;
    /**
     * index of the active object table
     */
    static int activeTableIndex;
    /**
     * palette restored on actor slot 0 after drawing text
     */
    static int defaultTextPalette;
    /**
     * ids of the current menu entries
     */
    static int[] menuEntryIds;
    /**
     * Scratch buffer of 100 ints with indexes 0 to 99. It is allocated once when the class
     * initializes and is shared by every user, so values left in it persist between uses.
     *
     * It holds 100 flags, so a menu passed to setMenu must not exceed 100 entries; bit 1 hides an
     * entry from the cursor and blocks selection, while bit 4 only blocks selection.
     * per-entry flags parallel to menuEntryIds
     *
     * Fixed at 100 entries when the class loads; the other arrays are assigned elsewhere.
     */
    static int[] menuEntryFlags = new int[100];
    static int menuFirstRow;
    static int menuVisibleRows;
    static int menuScrollTop;
    static int lastTick;
    /**
     * selected menu entry
     *
     * Index of the button matched last on a menu screen. On screen 300 it can be offset by one.
     * resumeGame also presets it for some screens.
     */
    static int menuSelection;
    /**
     * left soft key already drawn
     */
    static boolean leftSoftKeyDrawn = false;
    /**
     * right soft key already drawn
     */
    static boolean rightSoftKeyDrawn = false;
    static int transitionTableIndex;
    static SpriteSheet currentSprite;
    static SpriteView current;
    static long timestamp;
    /**
     * Two-entry frame list: index 0 gives frame 18 and index 1 gives frame 19, and any other index
     * throws.
     */
    static final int[] introMenuEntryIds = {18, 19};
    static boolean redrawWholeScreen = true;
    /**
     * Starts at -1 rather than 0, a value no array index can take. Using it as an index before a
     * real selection is assigned therefore throws ArrayIndexOutOfBoundsException instead of
     * silently picking entry 0.
     */
    static int screenAfterLoading = -1;
    static boolean loaderFinished = false;
    static boolean splashShown = false;
    static int splashTicks;
    /**
     * Eight frame numbers looked up by position 0 to 7; for example mainMenuEntryIds[3] is 10 and
     * mainMenuEntryIds[7] is 11. The values are not in sequence, so a position cannot be turned into a
     * frame by adding an offset.
     */
    static final int[] mainMenuEntryIds = {33, 34, 35, 10, 37, 36, 39, 11};
    /**
     * Starts at 3, unlike the other counters here, which start at the default 0.
     */
    static int mainMenuTable = 3;
    /**
     * Ten entries, indexed 0 to 9, so a single decimal digit can index it directly. Entries 0 to 8
     * equal their own index.
     */
    static final int[] frameIndexMap = {0, 1, 2, 3, 4, 5, 6, 7, 8, 0};
    /**
     * Five frame numbers at indexes 0 to 4; for example optionsMenuEntryIds[3] is 38 and optionsMenuEntryIds[4]
     * is 42.
     */
    static final int[] optionsMenuEntryIds = {5, 7, 8, 38, 42};
    /**
     * Blank static final: soundOptionsEntryIds, like every final field here without an initializer, must be
     * assigned exactly once while the class initializes. After that its reference cannot change,
     * though its elements can.
     */
    static final int[] soundOptionsEntryIds;
    static final int[] yesNoEntryIds;
    static int promptTitleId;
    static int promptTextId;
    static int promptReturnScreen;
    static int promptAction;
    static final int[] gameTypeEntryIds;
    static final int[][] characterGameTypeEntryIds;
    static boolean pickingRulesGameType;
    static int selectedGameTypeId;
    /**
     * selectedGameTypeIndex and selectScreenAfterLoading are public, so code in other packages can change them directly. As an
     * int, selectedGameTypeIndex wraps to a negative value if it is pushed past 2147483647.
     */
    public static int selectedGameTypeIndex;
    public static boolean selectScreenAfterLoading;
    static final int[] pickableCharacters;
    static int characterPickIndex;
    static int hubWrappedScrollX;
    static final int[] hubEntryIds;
    /**
     * Set to 2 in the static initializer, and kept apart from the tables below, which stay
     * unchanged.
     */
    static int hubSelection;
    static int hubSettledTime;
    static int hubTargetX;
    static int hubScrollX;
    static int panStep;
    static int selectedVenueEntry;
    static boolean inventoryNoticeShown;
    /**
     * Java bytes are signed, so a stored 200 reads back from digits or keyGroupBytes as -56 unless
     * it is masked with & 0xFF.
     */
    static final byte[] digits;
    static final byte[] keyGroupBytes;
    static int tileCount;
    static final int[] helpMenuEntryIds;
    static final int[] lessonEntryIds;
    static boolean fireHeld;
    static int textPageIndex;
    static int textPageCount;
    static final int[] challengeGroupEntryIds;
    static final int[] group0ChallengeIds;
    static final int[] group1ChallengeIds;
    static final int[] group2ChallengeIds;
    static final int[] group3ChallengeIds;
    static final byte[] spawnTypes;
    static int delayCounter;
    static int helpPage;
    static int labelPageCount;
    static int helpTitleId;
    static int helpTextId;
    static boolean labelHasMorePages;
    static int helpItemRow;
    /**
     * Each row of an int[][] is a separate array whose length can differ, so every row's length
     * has to be checked on its own.
     */
    static final int[][] helpItemRows;
    static int bracketRevealTimer;
    static int bracketRevealedCount;
    static int playerBracketSlot;
    static int tournamentPrize;
    static int[] quarterFinalBracket;
    static int[] semiFinalBracket;
    static int[] finalBracket;
    static int[] championBracket;
    /**
     * Holds references to quarterFinalBracket through championBracket, not copies. A write through bracketRounds[i] shows up in
     * the matching slotX array, but reassigning quarterFinalBracket and its siblings later leaves slots pointing
     * at the old arrays.
     */
    static final int[][] bracketRounds;
    static boolean skipBracketResolve;
    static boolean matchMenuOpen;
    static final int[] matchMenuEntryIds;
    public static int pendingStake;
    static int[] awardsPercent;
    static int awardPage;
    static int creditsTextWidth;
    static int creditsWindowHeight;
    static int creditsLineGap;
    static int creditsWindowTop;
    /**
     * Starts null, so calling length() on it, or passing it to Graphics.drawString, before
     * assignment throws NullPointerException.
     */
    static String creditsHeadingText;
    static int creditsFilledHeight;
    static int[] creditsPageFirstText;
    static int[] creditsPageOverflow;
    static int creditsPage;
    static int creditsLineHeight;
    static int[] awardEntryIds;
    static int awardDescriptionBase;
    static int labelPageFlipTimer;
    /**
     * Initialized to 5, the number of rows in each of the first three groups of upgradeTiersA and
     * upgradeTiersB. The fourth group of each has only three rows.
     */
    static int shopCategoryCount;
    /**
     * Three-level tables: each level is its own array, so lengths at the second and third levels
     * can vary between entries.
     */
    static final int[][][] upgradeTiersA;
    static final int[][][] upgradeTiersB;
    static int shopCategory;
    static int shopFirstVisibleItem;
    static int shopItemIndex;
    static boolean purchaseEnabled;
    static int[][][] shopItems;
    static int prevCash;
    static int potCash;
    static int powerPotCash;
    static int bankShotCash;
    static int comboShotCash;
    static int runCash;
    static int bonusIncome;
    static int totalIncome;
    static int totalScore;
    static int stakeResult;
    static int potPoints;
    static int powerPotPoints;
    static int runPoints;
    static int bankShotPoints;
    static int comboShotPoints;
    static int scoreBonus;
    static boolean stakeApplies;
    static boolean resultsApplied;
    static final int[] cheatMenuEntryIds;
    static final int[] cheatNoticeTextIds;
    static int cheatNoticeIndex;
    static int cheatNoticeTimer;
    static boolean objectActive;
    /**
     * Public, so code outside the package can read and set the player's dead flag. Like the other
     * flags here, it starts false.
     */
    public static boolean returnToLessonList;
    static int unlockedOpponent;
    static int unlockStoryPage;
    static int unlockStoryPageCount;
    static boolean hintPromptOpened;
    static int savedHintTitleId;
    static int savedHintTextId;
    static int savedHintAction;
    static int savedHintReturnScreen;
    static final int[] tossCallEntryIds;
    static final int[] tossOutcomes;
    static int tossPhase;
    static int tossCall;
    static int tossStartTick;
    static final int[] groupChoiceEntryIds;
    static final int[] yesNoViewEntryIds;
    static int foulOptionPhase;
    /**
     * These SpriteSheet and Actor references all start null and must be assigned before any method
     * is called on them.
     *
     * Starts as null, so code that draws through it must check for null until a SpriteSheet is
     * assigned.
     */
    static SpriteSheet cueBallSprite;
    static SpriteSheet objectBallSprite;
    static SpriteSheet stripedBallSprite;
    static SpriteSheet menuSprite;
    static SpriteSheet titleSprite;
    static SpriteSheet effectSprite;
    static SpriteSheet thinkingSprite;
    static SpriteView thinkingView;
    static SpriteSheet hintSheet;
    static SpriteView effectActor;
    static SpriteSheet paletteSourceSprite;
    static boolean savedRestrictedArea;
    static boolean aimGuideShown;
    static boolean cueShown;
    static boolean powerBarShown;
    static boolean ballInHand;
    static boolean thinkingShown;
    static boolean hasBonus;
    static boolean dialogueBoxOpen;
    static boolean infoBoxOpen;
    static boolean bannerShown;
    static boolean exitPending;
    /**
     * While true, screen 520 ticks each update and skips its delay settings. The tail of
     * runMatchScreen clears it once ballNumbersUntil passes, the screen changes, or the side leaves its
     * start Y.
     */
    static boolean ballNumbersShown;
    /**
     * Set to frameTime + 2500 by screen 520. For example, frameTime 4000 keeps ballNumbersShown set until
     * frameTime reaches 6500.
     */
    static long ballNumbersUntil;
    static boolean helpShown;
    /**
     * Each screen gives it its own value (13, 14, 16, 25 or 30) on entry or update, and several
     * leave events set it back to -1.
     */
    static int leftSoftKeyTextId;
    /**
     * Key passed with 72 to ScreenOps.countTextPages to get the frame count of the meter animation. It
     * is built from base 436, 437 or 438 plus three times a per-side value, or taken from
     * meterStart.
     */
    static int pagedTextId;
    /**
     * Two-element array with no initial values set, so both entries start at 0.
     */
    static int[] touchPoint;
    static int winningSide;
    static int messageId;
    static int secondMessageId;
    static int tableOriginX;
    static int tableOriginY;
    static int scrollDelta;
    static int aimRotateStep;
    /**
     * Read only by screen 540, which waits until it is at most 57344 before moving on to 550.
     */
    static int cueBackDistance;
    static boolean curveShot;
    static int shotType;
    /**
     * Reset to 16384 on entering 510. Held turbo raises it in steps of 16384, and it is capped at
     * 81920.
     */
    static int ballInHandStep;
    static boolean restrictedArea;
    /**
     * Bounces between 0 and 16384 in screen 530. Screen 540 compares it with 14742.
     *
     * Shot power in 14-bit fixed point, where 16384 is full power; drawPowerBar clamps it to that
     * ceiling in place.
     */
    static int shotPower;
    /**
     * Either 1 or -1. It flips whenever shotPower is clamped at an end.
     */
    static int powerMeterDirection;
    /**
     * Index 0 or 1 into the per-side arrays sideController, groupMessageShown, consecutiveFouls, shootoutStrokes, startX and
     * startY.
     *
     * 0 or 1
     */
    static int activeSide;
    /**
     * Only ever lowered here, from 2 to 1, just before a state is left through index 0 or ends
     * early; other values are left as they are. In states 6, 11, 12 and 7, a value of 1 turns a
     * missing or wrong input into flag 0x44200 (or 0x44202) with messageId 144.
     */
    static int turnShotsLeft;
    static boolean previewShot;
    /**
     * The Panel fields and Panel arrays start null. An array such as ballNodes needs both the
     * array and each element assigned before use.
     */
    static EffectNode heldBall;
    static EffectNode hitBall;
    static boolean waiting;
    static boolean breakMade;
    static boolean afterFoul;
    static boolean cueBallPlaced;
    static boolean respotPending;
    static boolean lagDecided;
    static boolean jumpShot;
    static boolean ballInHandRound;
    static boolean turnReset;
    static boolean showCompliment;
    static boolean playingFrame;
    static boolean tossPending;
    static boolean contactSoundPlayed;
    static boolean ballInHandDue;
    static boolean isFinal;
    static boolean firstContactSeen;
    static boolean redrawScore;
    static int groupBallHits;
    /**
     * Per-index counters that handleShotEvent raises when a kind 8-64 event reaches a node at position 18
     * or later in EffectNode.all; index 0 is skipped while playerFouled is set.
     */
    static int[] railHitCounts;
    /**
     * Bitmask keyed by from.index. A late-node hit in the kind 8-64 case sets a bit, and a kind 1
     * contact copies a set bit to the other index.
     */
    static int railMask;
    /**
     * Bitmask of indices that took part in a kind 1 contact where neither index was 0.
     */
    static int comboMask;
    static boolean bankShotPotted;
    static boolean comboShotPotted;
    static int comboPotsThisTurn;
    static int bankPotsThisTurn;
    static boolean playerFouled;
    static boolean noFoulAwardLost;
    static boolean dirtyScene;
    static boolean pushOutOffered;
    static boolean pushOutTaken;
    static boolean pushOutReplyPending;
    static boolean wonBottom;
    static boolean secondLagShot;
    static boolean aimDirty;
    static int hitEndX;
    static int hitEndY;
    static int ghostX;
    static int ghostY;
    static int ghostEndX;
    static int ghostEndY;
    /**
     * Two-element vector that holds cueBall's real position while screens 600 and 610 move the
     * piece elsewhere. It is restored at the end of every update.
     */
    static int[] savedCueBallPos;
    /**
     * Two-element vector with the position screen 600 works on. Each update loads it into
     * cueBall at the start and stores the piece's position back into it at the end.
     */
    static int[] computerCueBallPos;
    /**
     * Slot the player is expected to pick. States 1 and 23 compare firstContactBall against it. States 24
     * and 25 use it as a bit position in respotBallMask, where a set bit raises 0x20000.
     */
    static int targetBallNumber;
    static int previousSide;
    static int comboLength;
    /**
     * targetBallsByAngle rows hold {angle, ballNodes index} after buildRankTable; only the first targetBallCount
     * rows are meaningful.
     */
    static int pickupTimer;
    static int pendingChoice;
    /**
     * Refreshed from ScreenOps.aimComponent for indexes 0 and 1 at challengeId 29 with menuChoice 4,
     * before scrollBy(0) re-applies the scroll.
     */
    static int[] aimVector;
    /**
     * Index 0 is the sideways spin offset and index 1 the vertical one; for the cue ball a
     * positive index 1 sets backSpin, and each is divided by ten before becoming spin.
     */
    static int[] spinOffset;
    /**
     * Cursor over the three item entries of screen 660. It wraps from 2 to 0 and from 0 to 2.
     */
    static int itemMenuCursor;
    /**
     * Set to 0 by screen 500 and to 3 by item 0 of screen 660. When it is positive, screens 600
     * and 610 start thinkingView in state 1 instead of 0, and item 0 cannot be used.
     */
    static int firstItemEffect;
    /**
     * Per-side value indexed by activeSide. The value -1 enables the turbo zoom and key-driven
     * move in 510, the awards in 580 and the 720 routes in 560. The value 0 counts failCount in
     * 550.
     *
     * Per-side value: -1 selects the branches that update achievements and unlocks, and 0 together
     * with breakMade can set computerPottedOwnBall.
     */
    static int[] sideController;
    /**
     * Per-side values. Index 0 and index 1 offset the activeObjectTable entries of screen 500, index 1
     * offsets pagedTextId and picks the spawnTable row, and the value of the side in winningSide
     * picks the template text in 580.
     *
     * Indexed by activeSide for "$a" and by 1 - activeSide for "$b", so it needs at least two
     * entries.
     *
     * In state 22 the lag winner's entry (previousSide or activeSide) equal to 10 selects
     * messageId 507 instead of 506.
     */
    static int[] playerCharacters;
    static int[][] targetBallsByAngle;
    static int targetBallCount;
    static int targetBallCursor;
    /**
     * Rows indexed by previousSide, each used up to pieceCounts[previousSide] entries. Screen
     * 560 removes entries equal to 9.
     *
     * Per-side bit masks indexed as (activeSide << 2) + k, so side 0 uses entries 0..3 and side 1
     * uses 4..7; offset 0 is read by resetTurn and offset 1 by buildRankTable, tested with 1 <<
     * slot.
     */
    static int[][] cellGrid;
    /**
     * Used length of each cellGrid row. Screen 560 decrements it for each entry it removes.
     */
    static int[] pieceCounts;
    /**
     * Matches the 2 by 9 shape of cellGrid, giving each int cell one SpriteView slot. All slots
     * start as null.
     */
    static SpriteView[][] cellObjects;
    static int[] achievementCounts;
    public static int savedScreenId;
    public static int savedScreenPhase;
    /**
     * Public short paths: each entry holds -32768 to 32767, and both the outer and inner arrays
     * start null.
     */
    public static short[][] savedCellStates;
    public static int savedMenuChoice;
    public static int savedGameMode;
    static int[] screenStack;
    static int screenStackDepth;
    static int pagedTextPage;
    static boolean pagedTextHasMore;
    static boolean backSpin;
    static boolean sideSpin;
    /**
     * Per-side group mask set on a kind 2 event: 254 for indices 1 to 7, 0xfe00 for 9 to 15,
     * otherwise -1.
     */
    static int[] pottedGroupMask;
    static long matchStartTime;
    /**
     * Per-side node of the last counted kind 2 event in modes 0 and 1 for an index other than 8; a
     * later index-8 event into the same node unlocks 5.
     */
    static EffectNode[] lastPotPocket;
    static int failCount;
    static int betRangePosition;
    static int lastShotTime;
    static boolean backFromPowerMeter;
    /**
     * cacheBallsInBackground and ballsCachedInBackground start false by the language default, while redrawWholeScreen is
     * explicitly initialized to true.
     */
    public static boolean cacheBallsInBackground;
    public static boolean ballsCachedInBackground;
    /**
     * msgIds, msgData, msgDelay, msgStamp and msgArg are parallel arrays written at the same index
     * by the queue methods and need room for eight entries.
     */
    static int[] msgIds;
    static byte[][] msgData;
    static int[] msgDelay;
    static int[] msgStamp;
    static int[] msgArg;
    /**
     * Number of queued messages, which is also the index the next message is written to;
     * drawOverlay hides the softkey label while it is above zero.
     */
    static int queuedMessageCount;
    static byte[] textPanelFirstLine;
    static byte[] textPanelSecondLine;
    static int textPanelX;
    static int textPanelY;
    static int textPanelWidth;
    static int textPanelHeight;
    static int textPanelFirstLineX;
    static int textPanelSecondLineX;
    static int textPanelFirstLineY;
    static int textPanelSecondLineY;
    static int textPanelLeftCapFrame;
    static int textPanelRightCapFrame;
    static int textPanelMiddleFrame;
    static int textPanelMiddleTiles;
    static int textPanelTextWidth;
    static SpriteSheet textPanelSprite;
    static int textPanelTileWidth;
    static int textPanelCapWidth;
    static int textPanelLineCount;
    static long textPanelTimeLeft;
    /**
     * Selects the case that runMatchScreen runs. Item 1 of screen 660 writes it directly to 660
     * before pushing 510.
     */
    static int screenId;
    /**
     * Screen phase code: 0 asks a handler to set itself up, 10 marks setup done, 20 is sent on
     * leaving, 30 is set once switchScreen finishes.
     */
    static int screenPhase;
    /**
     * -1 lies outside the 0 to 7 index range of the eight parallel msg arrays, so it cannot be
     * confused with a real slot.
     *
     * Set by switchScreen to the screen that was active before the current one. The loader skips
     * several menu loads when it equals 25.
     */
    static int previousScreenId;
    static int layoutMode;
    static long screenSwitchTime;
    public static boolean debugLog;
    public static boolean menuMusicAllowed;
    /**
     * Time in milliseconds of the previous render; a negative value makes render treat the current
     * frame as the first one.
     */
    static long frameStamp;
    /**
     * Indexed as [resource][record][field]: field 0 is the record id, fields 1 and 2 are x and y,
     * and the record's trailing shorts start at field 3.
     */
    static short[][][] tableData;
    /**
     * Last path point read by createSprite, so each new point can be joined to the one before it.
     */
    static int[] prevPoint;
    /**
     * pocketNodes and ballNodes each hold 100 EffectNode references, and every one stays null until
     * it is filled.
     *
     * Indexed by position 1 to 15 and by fixed positions such as 2, 3, 4, 6, 9, 10 and 11. Only
     * the completed field of each entry is read here.
     */
    static EffectNode[] ballNodes;
    /**
     * State 18 compares entries 0, 1 and 2 with currentContact[0].target to decide whether an input counts
     * toward potInRightPocket or potInWrongPocket.
     */
    static EffectNode[] pocketNodes;
    static EffectNode cueStick;
    static EffectNode placingHand;
    static EffectNode cueBall;
    static EffectNode eightBall;
    /**
     * ballListHead is the head and ballListTail the end of the list that createSprite links through next;
     * only entities 0 to 15 are added to it.
     */
    static EffectNode ballListTail;
    /**
     * Head of a list linked through next, walked in state 13 to look for an eligible node.
     */
    static EffectNode ballListHead;
    /**
     * pointCount counts path points; upperSegmentSlot, lowerSegmentSlot and markerSlot are the next free slots in the two
     * parts of EffectNode.segments and in EffectNode.markers. Only freeResources resets them.
     */
    static int pointCount;
    static int upperSegmentSlot;
    static int lowerSegmentSlot;
    static int markerSlot;
    public static boolean nearCushion;
    /**
     * A price held in shootoutStrokes is at most 32767, while money is an int that can reach
     * 2147483647. Comparing a price with money widens the short to int first.
     *
     * Per-side shorts. Screen 550 increments the current side's entry each time it is entered in
     * gameMode 5.
     */
    public static short[] shootoutStrokes;
    public static short[] shootoutPotted;
    public static int rackPotCount;
    static boolean actionLocked;
    static boolean pendingEffect;
    /**
     * Public final arrays: code in other packages cannot reassign them, but it can overwrite their
     * elements.
     */
    public static final int[] cueTipColors;
    public static final int[] cueFerruleColors;
    public static final int[] cueShaftColors;
    public static final int[] cueJointColors;
    public static final int[] cueButtColors;
    /**
     * Per-shape stripe patterns of (length, colour) pairs, ten ints each, filled by initCueStripes;
     * drawCue reads B, C and D.
     */
    static int[][] unusedCueStripes;
    static int[][] cueCenterStripes;
    static int[][] cueInnerStripes;
    static int[][] cueOuterStripes;
    static int guideScale;
    static int guideLength;
    static int pathCount;
    /**
     * Interleaved x,y screen points of the curved guide, starting at the cue ball; drawTrajectory
     * adds points only while pathCount is below 298, so 298 entries are enough.
     */
    static int[] pathPoints;
    /**
     * Guide budget for the trace: pixels in straight or jump mode, but reduced by squared step
     * lengths in curved mode; -1 marks a guide that was shortened by clipping.
     */
    static int guideRemaining;
    /**
     * The angle drawCue used for its end point. It is half a turn past the input and is not
     * wrapped, so it lies in 2048..6143.
     */
    static int aimAngle;
    static boolean clipped;
    /**
     * Slot 0 is the clip x and slot 2 the clip width once clipped is set; before that test, slot 2
     * briefly holds ghostX.
     */
    static int[] clipRect;
    static int challengeId;
    /**
     * One bit per ballNodes index; state 18 reads it both to find unfinished ballNodes and to filter
     * currentContactKind 2 inputs.
     *
     * One bit per stage index taken from the script tail. It is only ever ORed into, and
     * clearChallengeRules is the only place that clears it.
     */
    static int targetBallMask;
    /**
     * Decremented once each time state 18 finishes with currentContact null. Reaching 0 while allowed
     * effects are still unfinished picks a per-level messageId.
     *
     * Turns left in the current rules. Phase 0 of checkChallengeShot decrements it, and the null-currentContact
     * check compares it only with zero.
     */
    static int challengeShotsLeft;
    /**
     * Bit set of indices state 18 accepts for currentContactKind 1. The value 15 (bits 0 to 3) switches
     * that check off entirely.
     *
     * Bitmask of the indices a two-index event may use. The value -1 left by clearChallengeRules has
     * every bit set, so any pair passes.
     */
    static int allowedContactMask;
    static int lessonIndex;
    /**
     * Taken from contactBallNumber, or from contactOtherNumber when contactBallNumber is 0, on the first press in states 1, 6, 11
     * and 23.
     */
    static int firstContactBall;
    static int roundKind;
    static int shotPotCount;
    /**
     * Bits collected during a move and read by applyShotOutcome. 1 ends the turn and resets pieces, 2
     * clears the combo and passes play on, and 8, 0x10 and 0x20 choose winningSide. 0x200 and 0x400
     * queue messageId and secondMessageId, and 0x800 closes input.
     *
     * Accumulated outcome bits. Handlers mostly OR bits in and clear a few with &~. Only the
     * resets of states 0, 13, 19 and 21 overwrite the whole value.
     *
     * Rejections set bits 512 and 16 together with messageId. Bit 8 is set on its own, with no
     * message.
     */
    static int flagBits;
    /**
     * Counts currentContactKind inputs with a bit in 0x78 at contactBallNumber 0 while in state 22. The finish accepts
     * 1 to 3 of them.
     */
    static int lagCushionContacts;
    /**
     * Bits 1 to 15 pick ballNodes entries for respotPendingBalls; that loop stops before bit 0, so
     * bit 0 is never looked at.
     *
     * Bit per contactBallNumber collected from currentContactKind 2 inputs in states 23, 24 and 25. Bit 9 has its own
     * meaning there, and bit targetBallNumber raises 0x20000.
     */
    static int respotBallMask;
    static boolean tableOpen;
    /**
     * Read with a stride of four per side; element 0 of each side's block is a bitmask tested with
     * 1 << index.
     *
     * Indexed as (side << 2) + k, so side 0 uses 0..3 and side 1 uses 4..7. Entry 0 is tested
     * against 1 << item index, and entry 1 holds a highlight mask.
     * four entries per side
     *
     * Four ints per side. Entry (activeSide << 2) + 0 is a bit mask tested with 1 << contactBallNumber, and
     * entry + 1 is tested with 1 << firstContactBall. For activeSide 1, these are indices 4 and 5.
     */
    static int[] legalBallMasks;
    static int[] consecutiveFouls;
    /**
     * One bit per contactBallNumber for inputs whose currentContactKind has a bit in 0x78. In gameMode 1 of states 1
     * to 3, it is instead shifted left and gains a low 1 bit per such input.
     */
    static int cushionContactMask;
    /**
     * Bit per contactBallNumber of currentContactKind 2 inputs in states 11 and 12. The finish of states 6 and 11
     * checks it together with cushionContactMask.
     */
    static int pottedBallMask;
    /**
     * Set during state 18 by how currentContact[0].target relates to pocketNodes; both flags are cleared by
     * that state's reset.
     */
    static boolean potInRightPocket;
    static boolean potInWrongPocket;
    /**
     * Null after nextLoggedContact means the current input sequence is over. Every handler then
     * settles flags and passes -1 to enterRuleState. A non-null value means currentContactKind, contactBallNumber and
     * contactOtherNumber describe a pending input, and currentContact[0].target is read in state 18.
     */
    static EffectNode[] currentContact;
    /**
     * Compared against 1, 2, 128 and 256. It is also tested against mask 0x78, which is true for
     * 8, 16, 32 or 64 but false for 1, 2 and 128.
     */
    static int currentContactKind;
    /**
     * Used as a shift count in 1 << contactBallNumber, so Java takes only its low five bits. Values 0 and 8
     * pick special branches in most states.
     */
    static int contactBallNumber;
    static int contactOtherNumber;
    /**
     * History of recorded pairs, filled by logContact up to contactLogCount; logContact writes at
     * most 200 rows, so it needs at least that many.
     *
     * Each row is a pair: element 0 supplies contactBallNumber, and element 1 supplies currentContactKind and contactOtherNumber.
     * contactLogCursor is the read cursor, bounded by contactLogCount.
     */
    static EffectNode[][] contactLog;
    static int contactLogCount;
    static int contactLogCursor;
    /**
     * Rows of 14 ints, one per value of playerCharacters[1]. Entries 9 and 10 of a row give the x and y
     * that screen 600 places cueBall at.
     */
    static int[] spawnTable;
    static int resultCount;
    /**
     * Same rule as the upgrade tables: the achievement arrays are fixed references with writable
     * elements. targetBallPockets is not final and starts null.
     */
    public static final int[] jumpShotChallengeIds;
    public static final int[] hudIdsB;
    public static final int[][] challengeRules;
    /**
     * A single required bit value for the next two-index event, or -1 when there is none.
     */
    public static int requiredContactBit;
    public static boolean potRequiredEachShot;
    public static boolean cushionsForbidden;
    public static int challengeFailTextId;
    /**
     * When true, state 18 hands both events to checkChallengeShot and skips all of its own logic.
     */
    public static boolean challengeRulesLoaded;
    public static int forbiddenPocketMask;
    /**
     * Per-stage start index into pocketNodes, 15 entries. The value -1 means no start was recorded.
     */
    public static int[] targetBallPockets;
    public static boolean targetPottedThisShot;
    static int popupX;
    static int popupY;
    static int popupTimer2;
    /**
     * Indexed by ruleStateIndex. Screens 600 and 610 finish when the entry is -1 and thinkingView has
     * finished.
     */
    static int[] nextRuleState;
    static int[][] gridPairs;
    static boolean popupVisible;
    static boolean popupClosing;
    static EffectNode popupPanel;
    static int ruleStateIndex;
    static int selection;
    /**
     * Elements are typed Object, so reading one needs a cast, and a cast to the wrong type throws
     * ClassCastException.
     */
    static Object[][] objectTable;
    static int meterStart;
    static int[] mapTiles;
    static int eventIndex;
    static int eventTimer;
    /**
     * eventType2 is a byte limited to -128 through 127, so a value such as 128 cast into it reads
     * back as -128.
     */
    static byte eventType2;
    static boolean startsSecond;
    static int eventX;
    static int eventY;
    public static int[] eventTargets;
    public static int[] eventValues;
    /**
     * engagePower starts null, and eventHead, eventTail and eventCount all start at 0.
     */
    static int[] engagePower;
    static int eventCount;
    static int eventHead;
    static int eventTail;
    static boolean spinAdjusting;
    static boolean hasUnlock;
    static int[] lessonTextIds;
    static final int[] lessonTextsA;
    static final int[] lessonTextsB;
    static final int[] lessonTextsC;
    static final int[] lessonTextsD;
    static boolean hintDismissed;
    static boolean lessonChainActive;
    static boolean challengeDemoActive;
    static int questIndex;
    static int questTimer;
    /**
     * Each row is a sequence of six-int groups. Row lengths are 6, 12, 18 or 30, which gives one
     * to five groups per row.
     */
    public static final int[][] curveData;
    static int[] bonusValues;
    static int[] bonusTimers;
    /**
     * scrollMin is derived from this value once, during static initialization. Changing
     * scrollLimit later does not update scrollMin.
     */
    static int scrollLimit;
    static int scrollMin;
    static int selectedIndex;
    static int missionCount;
    static int missionResult;
    public static boolean dirUp;
    public static boolean dirDown;
    public static boolean dirRight;
    public static boolean dirLeft;
    public static boolean shotSettingsButtonPressed;
    public static boolean shopItemTapped;
    public static boolean shopItemTappedAgain;
    public static boolean retapCandidate;
    public static boolean retapConfirmed;
    public static boolean fifthShopTabReleased;
    public static int shopTabHighlight;
    public static int shopScrollRow;
    public static int[][] pathSeq;
    public static int[][] hitBoxes;
    public static boolean shootButtonPressed;
    public static boolean ballNumbersButtonPressed;
    public static boolean itemsButtonPressed;
    public static boolean spinResetButtonPressed;
    public static boolean confirmPending;
    /**
     * All press, pointer, release and clip coordinates start at -1000. That is far outside the 320
     * by 240 area set by screenWidth and screenHeight, so no on-screen point can match these
     * starting values.
     *
     * Holds the rotated press x coordinate despite its name. It pairs with pressY and both become
     * -1000 on release.
     *
     * handleScreenTouches copies dragX into this field whenever both canvas sizes are positive. It
     * then serves as the x of the point passed to hitTestRect, and screen 510 copies it into
     * ballPlacePressX.
     */
    public static int pressX;
    /**
     * The y counterpart of pressX, filled from dragY and copied into ballPlacePressY on a
     * match on screen 510.
     */
    public static int pressY;
    /**
     * clearPointer sets this to -1000, which lies far outside every button rectangle used here.
     */
    public static int pointerX;
    public static int pointerY;
    public static boolean touchPressHighlight;
    public static int dragX;
    public static int dragY;
    public static int softKeyWidth;
    public static int softKeyHeight;
    public static int ballPlacePressX;
    public static int ballPlacePressY;
    static boolean leftSoftKeyPressed;
    static boolean rightSoftKeyPressed;
    static boolean leftIconKeyPressed;
    static boolean leftSoftKeyShown;
    static boolean rightSoftKeyShown;
    /**
     * Holds -1 when idle; otherwise paint counts it down once per frame, and at 0 a pending press is
     * released.
     */
    static int dragTimer;
    static boolean pointerDown;
    /**
     * Clear from a press until handleScreenTouches has tested it; releaseHeld and the canvas point
     * heldReleaseX, heldReleaseY keep a release that came before that.
     */
    static boolean pressRead = true;
    static boolean releaseHeld;
    static int heldReleaseX;
    static int heldReleaseY;
    public static int barWidth;
    public static boolean ballPlacePressed;
    /**
     * Counts releases in the top-right corner of screen 50. It is reset by any menu-button press
     * there or by the toggle itself.
     */
    public static int cornerTapCount;
    public static int dpadCenterX;
    public static int dpadCenterY;
    public static int dpadRadius;
    static int framesToSkipRender;
    /**
     * drawBlinkText tests its remainder modulo 1000.
     *
     * Current time value. It is compared with lastFailTime, ballNumbersUntil and matchStartTime.
     *
     * Time at which the next frame is due. run adds each measured frame length to it, and
     * resumeGame resets it to the current time.
     */
    static long frameTime;
    static int updatesThisFrame;
    static int nowTicks;
    /**
     * Length of the previous frame in milliseconds, as measured by run. The constructor starts it
     * at 25 until the first frame is measured.
     */
    static int lastFrameMillis;
    /**
     * Wall-clock time of the end of the last frame, used by run to measure frame length.
     */
    static long lastFrameEndTime;
    static boolean resumeTickPending;
    static boolean resetMenuCursor;
    public static boolean resumeTransitionPending;
    /**
     * Final String tables: each reference is fixed once assigned, but individual entries may be
     * replaced or may be null.
     *
     * Each model string table reserves index 0 for null, and the real entries start at index 1.
     */
    static final String[] nokiaModels;
    static final String[] firmwareVersions;
    static final String[] sonyEricssonModels;
    static String titleText;
    /**
     * -1 means no entry in the model tables has been chosen yet.
     */
    static int deviceId;
    static int packEntryCount;
    static int[] packOffsets;
    static byte[] resourceData;
    static int textDataLength;
    static byte[] stringData;
    static int stringCount;
    /**
     * A Mobile Media API Player that is null until created. A created player holds audio resources
     * until close() is called on it.
     */
    static Player musicPlayer;
    static byte[][] musicData;
    static int soundIndex;
    static int currentSound;
    static int currentLoops;
    static boolean showHud;
    static int lastLaidOutText;
    /**
     * fontIndex, textAlign and textStyle are bytes, each limited to -128 through 127.
     */
    static byte fontIndex;
    static byte textAlign;
    static byte textStyle;
    static int lineSpacing;
    static int[] lineEndBytes;
    static int[] lineWidths;
    static byte[] lineFontIds;
    static int segmentIndex;
    /**
     * The channel arrays from pageStartBytes to channelState each have 10 entries. This matches
     * characterSkillTiers, characterSideFlags, characterUnlocked and venueOpen, so one index addresses the same
     * channel in all of them.
     */
    static int[] pageStartBytes;
    static int[] pageFirstLines;
    static int[] pageHeights;
    static int[] textNumberSlots;
    static byte[] pageStartStyles;
    static byte[] pageStartFonts;
    static byte[] channelPriority;
    static int laidOutPageCount;
    static int[] channelTick;
    /**
     * Append methods never let outLength exceed 1999, whatever this array's size.
     */
    static byte[] outBuffer;
    static int outLength;
    static byte[] channelState;
    static String packName;
    static int phaseIndex;
    static int phaseLength;
    static int[] textOffsets;
    static byte[] textData;
    static int currentSong;
    static boolean gameMenuAllowed;
    static int tableRedrawFrames;
    /**
     * Fixed at 320 by 240 in the static initializer, not read from the Canvas size.
     *
     * Width of the visible area; drawTextFull's clip test and the right soft key positions are
     * measured from it.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Set by pauseGame and cleared by resumeGame, so each of them does its work only once per
     * transition. run skips painting while it is set, unless waiting is also set.
     */
    static boolean pausedFlag;
    static boolean paintInProgress;
    static boolean overlayShown;
    /**
     * Each entry has exactly one bit set: 1, 2, 8, 128 and 512 are bits 0, 1, 3, 7 and 9. OR-ing
     * or AND-ing them never mixes two entries.
     */
    static final int[] keyBits;
    static int optionCursor;
    static boolean secretOptionEnabled;
    /**
     * Under MIDP, Image.getGraphics works only on a mutable Image and throws IllegalStateException
     * on an immutable one. A Graphics paired with an Image here must therefore come from a mutable
     * image.
     *
     * Offscreen buffer and its graphics
     */
    static Image backBuffer;
    static Graphics backGraphics;
    static Image rotatedFrameImage;
    static Graphics bufferGraphics;
    /**
     * Graphics of the frame currently being painted
     */
    static Graphics screenGraphics;
    /**
     * Slot 0 draws the text, and its palette is changed by drawTextFull, drawStatusBar and
     * drawSoftKeyPair; drawSoftKeyPair leaves it changed and relies on drawStatusBar restoring it.
     */
    static SpriteSheet[] fontSheets;
    static int popupHeight;
    /**
     * Byte 0 is a one-time marker handled by loadGameData, so the array must be allocated before
     * that call.
     */
    static byte[] fontData;
    static boolean soundSettingTouched;
    static boolean musicEnabled;
    static boolean sfxEnabled;
    static int venueMusicId;
    static boolean progressReset;
    static boolean guideEnabled;
    static boolean skipComputerShots;
    static boolean finalVenueOpened;
    static int gameMode;
    static int menuChoice;
    static final int[] skillTierWinBonus;
    static final int[] characterSkillTiers;
    /**
     * Indexed by ScreenOps.mapCharacter(rivalCharacter). It decides whether screen 506 adds to winTally or
     * to lossTally.
     */
    static final boolean[] characterSideFlags;
    static int pickedPlayerCharacter;
    static int pickedRivalCharacter;
    static boolean careerCharacterChosen;
    static int careerCharacter;
    static int rivalCharacter;
    static boolean[] characterUnlocked;
    static boolean[] venueOpen;
    static int venueIndex;
    static boolean[] venueGoalDone;
    static int challengeGroup;
    static int[][] challengeStates;
    static int bracketFirstRound;
    static int tournamentRound;
    static int tileColumn;
    static int textPageTopic;
    /**
     * rivalMinBets and rivalMaxBets are parallel arrays of ten. Index 8 holds -1 in both, and
     * index 9 pairs a count of 0 with a reward of 15000.
     *
     * Indexed by rivalCharacter - 1, so screen 650 requires rivalCharacter to be at least 1 when
     * menuChoice is 3.
     */
    static int[] rivalMinBets;
    static int[] rivalMaxBets;
    static int cashTotal;
    static int gridY;
    static int scoreTotal;
    static int rankIndex;
    static byte savedMusicSetting;
    static byte savedSfxSetting;
    static int betAmount;
    /**
     * Public final direction tables: the references are fixed, but other packages can read and
     * overwrite their elements.
     *
     * rivalWinScores and rivalWinCash are parallel, with seven entries each. Index 5 gives 400 and
     * 100, for example.
     */
    public static final int[] rivalWinScores;
    public static final int[] rivalWinCash;
    /**
     * Twenty values rising strictly from 0 to 21520. For example, the step from 440 to 920 is 480,
     * and the step from 19220 to 21520 is 2300.
     */
    public static final int[] rankScoreThresholds;
    static int awardBits;
    static int directionTimer;
    /**
     * recentItems, equippedItemTypes and itemCounts each have three entries. recentItems starts at -1
     * per entry, while the other two start at 0.
     */
    static int[] recentItems;
    static int ownedMask;
    static byte[] equippedItemTypes;
    /**
     * Three counts indexed by itemMenuCursor. Screen 660 spends one per use and refuses an entry whose
     * count is 0.
     */
    static int[] itemCounts;
    static int equippedCategory2Item;
    static int equippedAimItem;
    static int equippedScoreItem;
    static int lessonDoneBits;
    static boolean matchStartHintPending;
    static int winTally;
    static int lossTally;
    static int nextPlayer;
    /**
     * groupMessageShown and groupOwnerSides start null. Once created, a boolean[] starts all false and an
     * int[] all 0.
     */
    static boolean[] groupMessageShown;
    static int[] groupOwnerSides;
    /**
     * Incremented with award 19 and stored through SceneOps.storeTally. Award 22 is granted only
     * on the update where it becomes exactly 3.
     */
    static int shutoutWinCount;
    static boolean computerPottedOwnBall;
    static boolean noScratchYet;
    static boolean cueBallTouchedEightBall;
    static int eightBallContactCount;
    static boolean cueBallPottedThisShot;
    static boolean dirtyMap;
    static boolean railHit;
    /**
     * lastFailTime is a long starting at 0, and cueBallPottedThisShot, dirtyMap and railHit all start
     * false.
     */
    static long lastFailTime;

    /*
     * Holds the shared game state and the fixed data tables of a Canvas-based game that also
     * implements Runnable. Every field is static, so there is one copy per program that all instances
     * and every thread share. The static initializer runs once, when the class is first loaded and
     * before any instance exists. It builds the numeric tables, sizes the work buffers, and sets
     * flags, counters and sentinel values such as -1 and -1000. Final arrays have fixed references,
     * but their contents can still be changed at run time. Non-final arrays can be swapped out
     * entirely.
     */

    /*
     * Because Canvas is the superclass, the display can show and paint this object. The Runnable side
     * gives it a run entry point, and both paths see the same static fields.
     */
    static {
        int[] defaultIcons = {43, 44, 45};
        soundOptionsEntryIds = new int[]{732, 733};
        yesNoEntryIds = new int[]{18, 19};
        gameTypeEntryIds = new int[]{43, 44, 45, 46};
        // Every row holds three values taken from 43 to 47. The value 47 appears only in row 6 and
        // is not part of gameTypeEntryIds.
        characterGameTypeEntryIds = new int[][]{{43, 45, 44}, {43, 45, 46}, {43, 46, 44}, {43, 45, 44}, {46, 45, 44}, {43, 45, 46},
                {47, 44, 45}, {43, 44, 45}};
        pickingRulesGameType = false;
        selectScreenAfterLoading = false;
        pickableCharacters = new int[]{5, 0};
        hubEntryIds = new int[]{40, 70, 68, 69, 67};
        hubSelection = 2;
        inventoryNoticeShown = false;
        digits = new byte[]{9, 7, 6, 3, 2, 1, 9, 8, 8};
        // Eight values rising from 0 to 99.
        keyGroupBytes = new byte[]{0, 1, 5, 10, 20, 30, 40, 99};
        helpMenuEntryIds = new int[]{55, 56, 57, 60};
        lessonEntryIds = new int[]{61, 62, 63, 64};
        fireHeld = false;
        challengeGroupEntryIds = new int[]{97, 98, 99, 100};
        group0ChallengeIds = new int[]{102, 103, 104, 105, 106, 107, 108, 109};
        group1ChallengeIds = new int[]{110, 111, 112, 113, 114, 115, 116, 117};
        group2ChallengeIds = new int[]{118, 119, 120, 121, 122, 123, 124, 125};
        group3ChallengeIds = new int[]{126, 127, 128, 129, 130, 131, 132, 133};
        spawnTypes = new byte[]{2, 4};
        // Each row has five ints. Rows 5, 15 and 17 are filled with -1, while every other row
        // starts with 7, 8 or 11 and ends with 0 or 1.
        helpItemRows = new int[][]{{7, 20, 9, 153, 1}, {11, 52, 12, 741, 0}, {7, 21, 9, 742, 1}, {11, 64, 12, 743, 0},
                {7, 22, 10, 744, 1}, {-1, -1, -1, -1, -1}, {8, 58, 9, 745, 0}, {11, 45, 12, 746, 0}, {8, 60, 9, 747, 0},
                {11, 50, 12, 748, 0}, {8, 43, 9, 749, 0}, {11, 95, 12, 751, 0}, {8, 93, 9, 752, 0},
                {11, 94, 12, 750, 0}, {7, 23, 10, 754, 1}, {-1, -1, -1, -1, -1}, {8, 77, 9, 757, 0},
                {-1, -1, -1, -1, -1}};
        // The four slot arrays shrink by half each time, with lengths 8, 4, 2 and 1.
        quarterFinalBracket = new int[8];
        semiFinalBracket = new int[4];
        finalBracket = new int[2];
        championBracket = new int[1];
        bracketRounds = new int[][]{quarterFinalBracket, semiFinalBracket, finalBracket, championBracket};
        skipBracketResolve = false;
        matchMenuEntryIds = new int[]{169, 170, 171, 172, 39, 174};
        awardsPercent = new int[1];
        int[] defaultFrames = {267, 268, 269};
        creditsPageFirstText = new int[50];
        creditsPageOverflow = new int[50];
        awardEntryIds = new int[30];
        shopCategoryCount = 5;
        // Four groups of five-int rows. In the first three groups, the second column grows row by
        // row, for example 250, 12500, 35000, 80000, 150000 in group 0. The fourth group has three
        // rows with -1 in the fourth column.
        upgradeTiersA = new int[][][]{{{0, 250, 1, 8, 358}, {0, 12500, 8, 25, 359}, {0, 35000, 12, 33, 360},
                {0, 80000, 16, 50, 361}, {0, 150000, 20, 66, 362}},
                {{0, 100, 1, 10, 363}, {0, 3000, 8, 30, 364}, {0, 12500, 12, 40, 365}, {0, 35000, 16, 60, 366},
                {0, 65000, 20, 80, 367}},
                {{0, 100, 1, 12, 368}, {0, 3000, 8, 28, 369}, {0, 12500, 12, 34, 370}, {0, 35000, 16, 43, 371},
                {0, 65000, 20, 50, 372}}, {{0, 2500, 0, -1, 373}, {0, 2500, 0, -1, 374}, {0, 750, 0, -1, 375}}};
        // Uses the same last-column values as upgradeTiersA, but reordered. In group 0, for
        // example, the rows end 361, 362, 358, 359, 360, and the rows starting with 1 come first.
        upgradeTiersB = new int[][][]{{{1, 10, 1, 50, 361}, {1, 20, 1, 66, 362}, {0, 250, 1, 8, 358}, {0, 20000, 10, 25, 359},
                {0, 150000, 15, 33, 360}},
                {{1, 5, 1, 60, 366}, {1, 10, 1, 80, 367}, {0, 100, 1, 10, 363}, {0, 12500, 10, 30, 364},
                {0, 65000, 15, 40, 365}},
                {{1, 5, 1, 43, 371}, {1, 10, 1, 50, 372}, {0, 100, 1, 12, 368}, {0, 12500, 10, 28, 369},
                {0, 65000, 15, 34, 370}}, {{1, 3, 0, -1, 373}, {1, 3, 0, -1, 374}, {1, 1, 0, -1, 375}}};
        purchaseEnabled = false;
        // The shop's items (bk): the premium rows of upgradeTiersB only where premium purchases
        // are on, which no billing here turns on.
        shopItems = purchaseEnabled ? upgradeTiersB : upgradeTiersA;
        stakeApplies = false;
        cheatMenuEntryIds = new int[]{177, 178, 179, 180, 181, 650, 420, 421};
        cheatNoticeTextIds = new int[]{177, 178, 179, 180, 181};
        returnToLessonList = false;
        tossCallEntryIds = new int[]{29, 28};
        // Alternates 0 and 1 across four entries.
        tossOutcomes = new int[]{0, 1, 0, 1};
        groupChoiceEntryIds = new int[]{27, 26, 654};
        yesNoViewEntryIds = new int[]{18, 19, 654};
        cueBallSprite = null;
        hasBonus = false;
        touchPoint = new int[2];
        breakMade = true;
        turnReset = false;
        railHitCounts = new int[16];
        savedCueBallPos = new int[2];
        computerCueBallPos = new int[2];
        aimVector = new int[2];
        spinOffset = new int[2];
        sideController = new int[2];
        playerCharacters = new int[2];
        targetBallsByAngle = new int[15][2];
        cellGrid = new int[2][9];
        pieceCounts = new int[2];
        cellObjects = new SpriteView[2][9];
        achievementCounts = new int[6];
        screenStack = new int[10];
        // Both entries start at -1, which means all bits are set in two's complement.
        pottedGroupMask = new int[]{-1, -1};
        lastPotPocket = new EffectNode[2];
        backFromPowerMeter = false;
        cacheBallsInBackground = false;
        ballsCachedInBackground = false;
        msgIds = new int[8];
        msgData = new byte[8][];
        msgDelay = new int[8];
        msgStamp = new int[8];
        msgArg = new int[8];
        previousScreenId = -1;
        debugLog = false;
        menuMusicAllowed = true;
        // Each array holds 100 EffectNode references, all null until filled.
        ballNodes = new EffectNode[100];
        pocketNodes = new EffectNode[100];
        shootoutStrokes = new short[2];
        shootoutPotted = new short[2];
        // cueFerruleColors and cueJointColors hold identical values but are separate arrays, so changing
        // an entry in one leaves the other unchanged.
        cueTipColors = new int[]{2710726, 2648300, 5342184, 2710726};
        cueFerruleColors = new int[]{11713449, 13097672, 11909802, 10063999};
        cueShaftColors = new int[]{8608807, 11700557, 14988916, 11699788};
        cueJointColors = new int[]{11713449, 13097672, 11909802, 10063999};
        cueButtColors = new int[]{3948087, 5133901, 3948086, 2170393};
        // Each row buffer has two outer entries, and each inner array is null until it is
        // allocated.
        unusedCueStripes = new int[2][];
        cueCenterStripes = new int[2][];
        cueInnerStripes = new int[2][];
        cueOuterStripes = new int[2][];
        pathPoints = new int[300];
        clipped = false;
        clipRect = new int[4];
        legalBallMasks = new int[8];
        consecutiveFouls = new int[2];
        // A table of 200 rows with two EffectNode references each, all null at this point.
        contactLog = new EffectNode[200][2];
        spawnTable = new int[8];
        jumpShotChallengeIds = new int[]{9, 14, 24, 25, 26, 27, 30, 31};
        hudIdsB = new int[]{7, 18, 19, 20, 22, 23, 28};
        // Every row starts with nine values whose first entry is -1 and whose entries at index 2,
        // 5 and 8 are 0. After that come pairs, so row lengths are 11, 13, 15 or 19.
        challengeRules = new int[][]{{-1, -1, 0, 1, 0, 0, 0, 641, 0, 1, -1, 3, -1}, {-1, 9, 0, 1, 0, 0, 1, 642, 0, 3, 2},
                {-1, 3585, 0, 3, 0, 0, 0, 641, 0, 9, -1, 10, -1, 11, -1},
                {-1, 1537, 0, 2, 1, 0, 0, 641, 0, 9, -1, 10, -1}, {-1, 1537, 0, 2, 1, 0, 1, 635, 0, 9, -1, 10, -1},
                {-1, 9, 0, 1, 0, 0, 0, 642, 0, 3, 0},
                {-1, 15873, 0, 5, 1, 0, 0, 635, 0, 9, -1, 10, -1, 11, -1, 12, -1, 13, -1},
                {-1, 9, 0, 3, 0, 0, 0, 635, 0, 3, -1}, {-1, 9, 0, 1, 0, 0, 0, 635, 0, 3, 0},
                {-1, 9, 0, 1, 0, 0, 0, 642, 0, 3, -1}, {-1, 7, 0, 1, 0, 0, 0, 635, 0, 1, -1},
                {-1, 1537, 0, 1, 0, 0, 0, 635, 0, 9, -1, 10, -1}, {-1, 9, 0, 1, 0, 0, 0, 635, 0, 3, -1},
                {-1, 15873, 0, 5, 0, 0, 0, 635, 0, 9, -1, 13, -1, 12, -1, 11, -1, 10, -1},
                {-1, 1537, 0, 2, 1, 0, 0, 639, 0, 9, -1, 10, -1}, {-1, 9, 0, 1, 1, 0, 0, 642, 0, 3, -1},
                {-1, -1, 0, 1, 0, 0, 0, 642, 0, 3, 3}, {-1, 9, 0, 1, 0, 0, 0, 642, 0, 3, -1},
                {-1, 9, 0, 1, 0, 0, 0, 642, 0, 3, -1}, {-1, 9, 0, 1, 0, 0, 0, 642, 0, 3, -1},
                {-1, 9, 0, 1, 0, 0, 0, 642, 0, 3, -1}, {-1, -1, 0, 1, 0, 0, 0, 638, 0, 8, -1},
                {-1, 9, 0, 1, 0, 0, 0, 642, 0, 3, -1}, {-1, 9, 0, 1, 0, 0, 0, 642, 0, 3, -1},
                {-1, 9, 0, 1, 0, 0, 0, 635, 0, 3, -1}, {-1, 1537, 0, 2, 1, 0, 0, 635, 0, 9, -1, 10, -1},
                {-1, 1, 0, 1, 1, 0, 0, 635, 0, 0, 0}, {-1, 9, 0, 1, 0, 0, 0, 641, 0, 3, -1},
                {-1, 9, 0, 1, 0, 0, 0, 635, 0, 3, -1}, {-1, -1, 0, 1, 0, 0, 0, 635, 0, 9, -1, 10, -1},
                {-1, 9, 0, 1, 0, 0, 0, 635, 0, 3, -1}, {-1, 9, 0, 1, 0, 0, 0, 635, 0, 3, 4}};
        targetBallPockets = new int[15];
        gridPairs = new int[5][2];
        // Sixty rows of five Object references. Each element starts as null, and any type can be
        // stored in it.
        objectTable = new Object[60][5];
        mapTiles = new int[24];
        engagePower = new int[8];
        // The first entry of lessonTextsA through lessonTextsD is 61, 62, 63 and 64, the same values as
        // lessonEntryIds. lessonTextsA has five entries, and the others have six.
        lessonTextsA = new int[]{61, 514, 515, 516, 517};
        lessonTextsB = new int[]{62, 518, 519, 521, 522, 520};
        lessonTextsC = new int[]{63, 523, 524, 526, 527, 525};
        lessonTextsD = new int[]{64, 528, 529, 531, 532, 530};
        curveData = new int[][]{{-22, 16508, 0, 0, 0, 12384}, {-11134, 12021, 0, 0, 0, 3209},
                {-16461, -14, 0, 0, 0, 2880, 16503, 14, 0, 0, 0, 2848, -16, 16492, 0, 0, 0, 4514},
                {565, 16483, 0, 0, 163840, 14828, 14012, -8690, 0, 0, 0, 4828},
                {-2929, -16216, 0, 0, 163840, 16384, 13948, 9346, 0, 0, 0, 2508}, {4597, 15827, 0, -163840, 0, 4916},
                {-1930, 16386, 0, 0, 0, 3303, -3466, 16125, 0, 0, 0, 2449, 16327, -1531, 0, 0, 0, 2903, -317, -16400, 0,
                0, 0, 3660, 15427, -5868, 0, 0, 0, 2039},
                {838, 16488, 0, 0, 0, 1700, 16392, 22, 0, 0, 0, 3246, 1142, -16370, 0, 0, 0, 3200},
                {-11818, 11507, 0, 0, 0, 6925}, {12135, 11181, 1, 1, 163840, 7425}, {-13830, 9011, 0, 0, 0, 5021},
                {12929, 10248, 0, 0, 0, 14162}, {-15217, -6132, 0, 0, 0, 7452},
                {-14066, -8598, 0, 0, 0, 6882, 10875, 12397, 0, 0, 0, 3193, 5432, 15567, 0, 0, 0, 9517, -16328, 1421, 0,
                0, 0, 9623, 13540, -9243, 0, 0, 0, 6378},
                {16478, -920, 0, 0, 0, 6050, -7120, 14870, 2, 0, -163840, 16384}, {-7587, 14662, 0, 0, 163840, 5425},
                {-15915, 4320, 0, 0, 0, 13754}, {15156, 6224, 0, 0, 0, 8479}, {15762, 4868, 0, 0, 0, 14242},
                {13932, 8891, 0, 0, 0, 12203}, {14309, 8229, 0, 0, 0, 7979}, {11059, 12255, 0, 0, 0, 6925},
                {-3797, 16042, 0, 0, 0, 13369}, {13460, -9372, 0, 0, 0, 6925}, {-8255, -14245, 2, 0, 163840, 10339},
                {-11725, 11605, 2, 0, 163840, 9546, -183, 16490, 2, 0, 163840, 9646}, {-10992, 12296, 2, 0, 0, 10087},
                {786, 16452, 2, 0, 0, 12184}, {-4456, 15879, 1, -163840, 0, 9055}, {-16465, 15, 1, 0, -163840, 800},
                {-3478, 16112, 0, 0, -163840, 15786}, {16409, -178, 0, 0, 163840, 12611}};
        bonusValues = new int[5];
        bonusTimers = new int[5];
        scrollLimit = 182;
        // Evaluated once to -182. The two limits stay symmetric only if both are updated together.
        scrollMin = -scrollLimit;
        // -1 holds a value outside any array index before a selection is made.
        selectedIndex = -1;
        dirUp = false;
        dirRight = false;
        dirLeft = false;
        pathSeq = new int[][]{{0, 1, 2}, {1, 2, 3}, {2, 3, 4}};
        // Five rows of four ints. The first column rises from 0 to 227 across the rows.
        hitBoxes = new int[][]{{0, 45, 32, 42}, {37, 78, 53, 56}, {92, 45, 53, 48}, {147, 67, 72, 97}, {227, 45, 80, 48}};
        pressX = -1000;
        pressY = -1000;
        pointerX = -1000;
        pointerY = -1000;
        dragX = -1000;
        dragY = -1000;
        // softKeyWidth and barWidth both start at 90, while softKeyHeight and dpadRadius both start at 40.
        softKeyWidth = 90;
        softKeyHeight = 40;
        ballPlacePressX = -1000;
        ballPlacePressY = -1000;
        leftSoftKeyPressed = false;
        rightSoftKeyPressed = false;
        leftIconKeyPressed = false;
        leftSoftKeyShown = false;
        rightSoftKeyShown = false;
        dragTimer = 5;
        pointerDown = false;
        barWidth = 90;
        ballPlacePressed = false;
        dpadCenterX = 75;
        dpadCenterY = 200;
        dpadRadius = 40;
        int[][] defaultGrid = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}};
        resumeTickPending = false;
        resetMenuCursor = false;
        resumeTransitionPending = false;
        nokiaModels = new String[]{null, "N93", "N95", "6120", "5700", "6110", "N81", "6290", "N73", "N75", "N76"};
        firmwareVersions = new String[]{null, "10.0.025"};
        sonyEricssonModels = new String[]{null, "K800", "S500", "W880", "K790", "K810", "W580"};
        // Stays at -1 until code picks an index into the model tables.
        deviceId = -1;
        // Eighteen entries, each null until its byte data is assigned.
        musicData = new byte[18][];
        // soundIndex, currentSound and currentLoops all start at -1, a value that no array index
        // can take.
        soundIndex = -1;
        currentSound = -1;
        currentLoops = -1;
        showHud = false;
        // lineEndBytes, lineWidths and lineFontIds are parallel, with 100 entries each.
        lineEndBytes = new int[100];
        lineWidths = new int[100];
        lineFontIds = new byte[100];
        pageStartBytes = new int[10];
        pageFirstLines = new int[10];
        pageHeights = new int[10];
        textNumberSlots = new int[10];
        pageStartStyles = new byte[10];
        pageStartFonts = new byte[10];
        channelPriority = new byte[10];
        channelTick = new int[10];
        // A 2000-byte work buffer allocated once, so filling it never needs a new allocation.
        outBuffer = new byte[2000];
        channelState = new byte[10];
        // ASCII codes of the hex digits 0-9 and a-f
        byte[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        phaseIndex = -1;
        gameMenuAllowed = true;
        screenWidth = 320;
        screenHeight = 240;
        paintInProgress = false;
        overlayShown = false;
        keyBits = new int[]{1, 2, 8, 128, 512};
        backGraphics = null;
        bufferGraphics = null;
        screenGraphics = null;
        // Has room for exactly one SpriteSheet, which starts as null.
        fontSheets = new SpriteSheet[1];
        venueMusicId = -1;
        skillTierWinBonus = new int[]{0, 10, 20, 30};
        // Maps each of the ten channels to a group number from 0 to 3. Channels 0, 1, 2 and 9
        // share group 0.
        characterSkillTiers = new int[]{0, 0, 0, 1, 1, 2, 2, 3, 3, 0};
        // Parallel to characterSkillTiers. Entries 1, 2, 4, 6, 8 and 9 are true.
        characterSideFlags = new boolean[]{false, true, true, false, true, false, true, false, true, true};
        careerCharacterChosen = false;
        characterUnlocked = new boolean[10];
        venueOpen = new boolean[10];
        venueGoalDone = new boolean[21];
        // Four rows of eight ints, all zero at load time.
        challengeStates = new int[4][8];
        int[] speedSteps = {50, 75, 100, 125, 150, 175, 200, 250};
        bracketFirstRound = 0;
        tournamentRound = -1;
        rivalMinBets = new int[]{10, 50, 100, 150, 200, 300, 400, 500, -1, 0};
        rivalMaxBets = new int[]{160, 200, 300, 750, 1000, 2500, 5000, 7500, -1, 15000};
        // betRangePosition starts at 4 and savedMusicSetting at 1, set here rather than by the int and byte
        // defaults of 0.
        cashTotal = 4;
        savedMusicSetting = 1;
        rivalWinScores = new int[]{300, 300, 200, 200, 200, 400, 100};
        rivalWinCash = new int[]{20, 20, 50, 50, 50, 100, 50};
        rankScoreThresholds = new int[]{0, 440, 920, 1150, 2020, 2660, 3350, 4120, 4950, 5870, 6870, 7970, 9180, 10420, 11870, 13460,
                15210, 17120, 19220, 21520};
        // -1 in every slot keeps these apart from the zero-filled equippedItemTypes and itemCounts.
        recentItems = new int[]{-1, -1, -1};
        equippedItemTypes = new byte[3];
        itemCounts = new int[3];
        // groupMessageShown and groupOwnerSides are parallel, one entry per button for two buttons.
        groupMessageShown = new boolean[2];
        groupOwnerSides = new int[2];
        computerPottedOwnBall = false;
        noScratchYet = false;
        cueBallTouchedEightBall = false;
    }

    /*
     * Keeps the game's shared static state on a Canvas: key events are ORed into the pressedKeys and
     * releasedKeys bitmasks, object tables made of short rows describe what to draw, and a menu is a
     * list of entry ids with a parallel flag array. Drawing goes through the active table activeObjectTable,
     * chosen by setCurrentTable, and column 0 of each row picks how that row is drawn.
     * updateObjects(true) paints rows flagged for the back buffer plus the backdrop, and
     * updateObjects(false) paints the other rows to screenGraphics, so screenGraphics must be set for
     * the frame before any draw call. Text helpers all end in drawTextFull, and soft keys are drawn by
     * drawStatusBar and then drawSoftKeyPair, with leftSoftKeyDrawn and rightSoftKeyDrawn marking sides already drawn.
     * handleMenuInput reads tickKeys against the entries installed by setMenu.
     */
    /**
     * Creates the 240 by 360 offscreen image and its Graphics only when InputCheck.isEnabled(0) is
     * true; otherwise backBuffer and backGraphics keep their previous values.
     */
    private static void initBackBuffer() {
        boolean ready;
        if (ready = InputCheck.isEnabled(0)) {
            backBuffer = Image.createImage(240, 360);    // offscreen buffer
            backGraphics = backBuffer.getGraphics();
            ScreenOps.changeState(20);
        }
    }

    /**
     * Calls ScreenOps.releaseResources and ScreenFlow.releaseUnusedSprites, waits, saves fontData
     * once, and then drops the references to the offscreen buffer and pending data. Afterward
     * backGraphics is null, so drawing back-buffer rows needs initBackBuffer again.
     */
    static void loadGameData() {
        ScreenOps.releaseResources();
        ScreenFlow.releaseUnusedSprites();
        ScreenOps.changeState(1000);
        // store the flag once
        if (fontData[0] == 0) {
            fontData[0] = 1;
            writeRecord(1, fontData, "MidnightPoolIGP");
        }
        InputCheck.request(ScreenOps.getEntry(52), 0);
        // Release the offscreen buffers
        backGraphics = null;
        backBuffer = null;
        textData = null;
        textOffsets = null;
    }

    /**
     * Presses are dropped while keyLockDepth is positive; otherwise the mapped bits are ORed in,
     * so several presses between reads build up in pressedKeys.
     */
    protected final void keyPressed(int keyCode) {
        if (keyLockDepth > 0) return;
        int mapped = ScreenOps.mapKey(keyCode);
        Thread.yield();
        pressedKeys |= mapped;
    }

    protected final void keyRepeated(int keyCode) {           // re-fire as keyPressed for held keys
        if (!(keyLockDepth > 0)) {
            Thread.yield();
            pressedKeys |= ScreenOps.mapKey(keyCode);
        }
    }

    /**
     * Unlike presses, releases are recorded even while keys are locked, so a key released during a
     * lock still reaches releasedKeys.
     */
    protected final void keyReleased(int keyCode) {
        int mapped = ScreenOps.mapKey(keyCode);
        releasedKeys |= mapped;
        Thread.yield();
    }

    // ============================================================
    // Object table drawing and accessors
    // ============================================================

    static void updateAllObjects() {
        updateObjects(false);
    }

    static void updateObjects(boolean backPass) {
        updateObjectsAt(0, 0, backPass);
    }

    /**
     * Walks every row of the active table and branches on column 0. Kind 0 draws a sprite when
     * column 6 is nonzero, offset by dx and dy. Kind 3 hands the row to
     * ScreenOps.drawListObject when column 9 is nonzero. Kind 4 draws the backdrop only on the
     * flagged pass while backdropHidden is false. Other kinds are ignored.
     */
    static void updateObjectsAt(int dx, int dy, boolean backPass) {
        for (int index = 0; index < activeObjectTable.length; index++) {
            switch (activeObjectTable[index][0]) {
                case 0:
                    if (activeObjectTable[index][6] != 0)
                        drawObjectAt(index, dx, dy, backPass);

                    break;
                case 3:
                    if (activeObjectTable[index][9] != 0)
                        ScreenOps.drawListObject(index, dx, dy, backPass);

                    break;
                case 4:
                    if (!backdropHidden && backPass) {
                        ScreenFlow.drawBackdrop();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static void resetCurrentTimers(boolean flag) {
        resetTimersIn(activeObjectTable);
    }

    public static void resetTableTimers(int index) {        // reset frames of the indexed table
        resetTimers(objectTables[index]);
    }

    public static void resetTimers(short[][] table) {
        resetTimersIn(table);
    }

    /**
     * Only kind 0 rows with a non-negative column 5 are rewound to step 0. Rows that
     * setObjectFrame pinned carry -1 there and keep their frame. Example: a row with state 3 and
     * step 5 ends at step 0, while one with state -1 and step 5 keeps 5.
     */
    private static void resetTimersIn(short[][] table) {
        for (int index = 0; index < table.length; index++) {
            short[] row;
            // rewind animated objects that have no fixed frame state
            if ((row = table[index])[0] == 0 && row[5] >= 0)
                row[4] = 0;
        }
    }

    public static void setCurrentTable(int table) {        // pick the active object table
        activeObjectTable = objectTables[table];
        activeTableIndex = table;
    }

    // ================================================================
    // Per-object field accessors / mutators.
    // The "At" variants take a table id; -1 means the active table.
    // ================================================================

    static int getObjectX(int table, int object) {
        // A negative object id yields 0. table must be a real index here, because -1 is not mapped
        // to the active table as it is in the setters.
        if (object < 0)
            return 0;
        else return objectTables[table][object][1];
    }

    /**
     * Same rules as getObjectX, reading column 2.
     */
    static int getObjectY(int table, int object) {
        if (object < 0)
            return 0;
        else return objectTables[table][object][2];
    }

    /**
     * Reads column 7, which paintObject treats as the back-buffer flag, not column 0 that
     * updateObjectsAt branches on.
     */
    static int getObjectFont(int object) {
        return activeObjectTable[object][7];
    }

    static void setObjectX(int object, short x) {
        setObjectXAt(-1, object, x);
    }

    /**
     * Table -1 means the active table; unlike the other setters, this writes column 1 for any row
     * kind.
     */
    static void setObjectXAt(int table, int object, short x) {
        if (table == -1)
            activeObjectTable[object][1] = x;
        else
            objectTables[table][object][1] = x;
    }

    static void setObjectEnabled(int object, boolean enabled) {
        setObjectEnabledAt(-1, object, enabled);
    }

    /**
     * Only kind 0 rows take the change; for other kinds the call does nothing, and drawTextFull
     * reads column 6 of text rows as an alignment.
     */
    static void setObjectEnabledAt(int table, int object, boolean enabled) {
        if (table == -1) {
            if (activeObjectTable[object][0] == 0) activeObjectTable[object][6] = ((short) (enabled ? 1 : 0));
        } else if (objectTables[table][object][0] == 0)
            objectTables[table][object][6] = ((short) (enabled ? 1 : 0));
    }

    /**
     * Pins the row to one frame: column 5 becomes -1, which paintObject reads as a still frame,
     * and resetTimersIn then leaves column 4 alone.
     */
    static void setObjectFrame(int object, int frame) {
        if (activeObjectTable[object][0] == 0) {              // only for kind 0
            activeObjectTable[object][4] = ((short) frame);
            activeObjectTable[object][5] = ((short) -1);
        }
    }

    /**
     * Same as setObjectFrame, with table -1 meaning the active table.
     */
    static void setObjectFrameAt(int table, int object, int frame) {
        if (table == -1) {
            if (activeObjectTable[object][0] == 0) {
                activeObjectTable[object][4] = ((short) frame);
                activeObjectTable[object][5] = ((short) -1);
            }
        } else if (objectTables[table][object][0] == 0) {
            objectTables[table][object][4] = ((short) frame);
            objectTables[table][object][5] = ((short) -1);
        }
    }

    static void setObjectState(int object, int state) {
        setObjectStateAt(-1, object, state);
    }

    private static void setObjectStateAt(int table, int object, int state) {
        // keeps the 0x200 / 0x400 animation mode bits
        if (table == -1) {
            if (activeObjectTable[object][0] == 0) {
                // Example: column 5 holding 0x203 and a new state 5 gives 0x205; once either mode
                // bit is set, this method cannot clear it.
                if ((activeObjectTable[object][5] & 0x200) != 0) {
                    // When both bits are set, only 0x200 survives, because this branch returns
                    // first.
                    activeObjectTable[object][5] = ((short) state);
                    activeObjectTable[object][5] |= (short) 0x200;
                    return;
                }
                if ((activeObjectTable[object][5] & 0x400) != 0) {
                    activeObjectTable[object][5] = ((short) state);
                    activeObjectTable[object][5] |= (short) 0x400;
                } else activeObjectTable[object][5] = ((short) state);
            }
        } else if (objectTables[table][object][0] == 0) {
            if ((objectTables[table][object][5] & 0x200) != 0) {
                objectTables[table][object][5] = ((short) state);
                objectTables[table][object][5] |= (short) 0x200;
                return;
            }
            if ((objectTables[table][object][5] & 0x400) != 0) {
                objectTables[table][object][5] = ((short) state);
                objectTables[table][object][5] |= (short) 0x400;
            } else objectTables[table][object][5] = ((short) state);
        }
    }

    /**
     * Kind 1 rows keep this value in column 9 and kind 0 rows in column 8, the palette paintObject
     * applies; other kinds are left unchanged.
     */
    private static void setObjectPalette(int object, int palette) {
        if (activeObjectTable[object][0] == 1)
            activeObjectTable[object][9] = ((short) palette);
        else if (activeObjectTable[object][0] == 0) activeObjectTable[object][8] = ((short) palette);
    }

    /**
     * Sets the sprite sheet index that paintObject reads; rows whose kind is not 0 are left
     * unchanged, and the value must index a filled slot of sprites.
     */
    static void setObjectSprite(int table, int object, int sprite) {
        if (table == -1) {
            if (activeObjectTable[object][0] == 0) activeObjectTable[object][3] = ((short) sprite);
        } else if (objectTables[table][object][0] == 0) {
            objectTables[table][object][3] = ((short) sprite);
        }
    }

    /**
     * Writes column 2, the column getObjectY reads, for any row kind in the active table.
     */
    static void setObjectY(int object, short y) {
        activeObjectTable[object][2] = y;
    }

    /**
     * Table -1 reads the active table; no kind check is made.
     */
    static int getObjectSprite(int table, int object) {
        if (table == -1)
            return activeObjectTable[object][3];
        return objectTables[table][object][3];
    }

    static int getObjectFrame(int table, int object) {
        if (table == -1)
            return activeObjectTable[object][4];
        return objectTables[table][object][4];
    }

    // ================================================================
    // Text drawing inside object boxes
    // ================================================================

    static void drawTextAt(int object, byte[] text, int page) {
        // Draws the whole text with column 9's palette and the row's own alignment, forwarding x
        // as the last argument of ScreenOps.drawText.
        drawTextClip(object, text, text.length, -1, 0, 0, -1, page);
    }

    static void drawText(int object, byte[] text) {
        drawTextBox(object, text, text.length, -1, 0, 0, -1);
    }

    /**
     * Draws text textId through drawTextPageInBox instead of a text array; palette -1 means
     * column 9. Example: drawTextIdInBox(o, 7, -1) uses column 9 as the palette and passes 7 on to
     * ScreenOps.drawTextIdPage, while a palette of 2 would use palette 2 instead.
     */
    static void drawTextIdInBox(int object, int textId, int palette) {
        drawTextBox(object, null, 0, textId, 0, 0, palette);
    }

    private static void drawTextAlt(int object, byte[] text, int palette) {
        drawTextBox(object, text, text.length, -1, 0, 0, palette);
    }

    /**
     * Draws the first length bytes of text; palette -1 means column 9.
     */
    static void drawTextClipped(int object, byte[] text, int length, int palette) {
        drawTextBox(object, text, length, -1, 0, 0, palette);
    }

    static void drawTextBox(int object, byte[] text, int length, int textId, int dx, int dy, int palette) {
        drawTextClip(object, text, length, textId, dx, dy, palette, 0);
    }

    /**
     * Measures the whole text through ScreenOps.textWidth with the row's columns 7, 3 and 4,
     * without drawing; lastLaidOutText is reset to -1 before the call.
     */
    static int measureText(int object, byte[] text, int x) {
        short kind = activeObjectTable[object][7];
        short width = activeObjectTable[object][3];
        short height = activeObjectTable[object][4];
        lastLaidOutText = -1;
        return ScreenOps.countLayoutPages(fontSheets, null, text, 0, text.length, kind, width, height);
    }

    /**
     * Same setup as measureText, but hands x to layoutText.
     */
    static int layoutObjectText(int object, int x, int y) {
        short kind = activeObjectTable[object][7];
        short width = activeObjectTable[object][3];
        short height = activeObjectTable[object][4];
        lastLaidOutText = -1;

        return layoutText(fontSheets, null, x, kind, width, height);
    }

    static boolean drawTextClip(int object, byte[] text, int length, int textId, int dx, int dy, int palette, int page) {
        return drawTextClipAt(object, -1, text, length, textId, dx, dy, palette, page);
    }

    static boolean drawTextClipAt(int object, int table, byte[] text, int length, int textId, int dx, int dy, int palette, int page) {
        return drawTextFull(object, text, length, textId, dx, dy, palette, page, -1);
    }

    /**
     * Core of the text helpers. For text rows, columns 3 and 4 are the box width and height, 5 and
     * 6 the vertical and horizontal alignment, and 9 the default palette. dx and dy shift the box
     * from the object's position, paletteOverride replaces the palette unless it is -1, and hAlignOverride replaces
     * the horizontal alignment unless it is -1. Returns false without drawing when the box misses
     * the visible area, otherwise the draw call's result.
     */
    static boolean drawTextFull(int object, byte[] text, int length, int textId, int dx, int dy, int paletteOverride, int page, int hAlignOverride) {
        int left = ScreenOps.itemX(object) + dx + 0;
        int top = ScreenOps.itemY(object) + dy + 0;
        int palette = paletteOverride == -1 ? activeObjectTable[object][9] : paletteOverride;
        short width = activeObjectTable[object][3];
        short height = activeObjectTable[object][4];
        int hAlign = activeObjectTable[object][6];
        if (hAlignOverride != -1) hAlign = hAlignOverride;
        short vAlign = activeObjectTable[object][5];

        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        // The visible rectangle starts at the clip origin but takes the screen's size, not the
        // clip's. Example: a clip origin of 0,40 with a screen of 240 by 320 accepts boxes
        // overlapping x 0 to 240 and y 40 to 360.
        int right = clipX + screenWidth;
        int bottom = clipY + screenHeight;

        // draw only when the box intersects the clip area
        if (left <= right && left + width >= clipX && top <= bottom && top + height >= clipY) {
            boolean drawn;
            if (text != null)
                drawn = ScreenOps.drawText(0, palette, text, length, left, top, width, height, page, hAlign, vAlign);
            else drawn = drawTextPageInBox(0, palette, textId, left, top, width, height, page, hAlign, vAlign);
            // Actor 0's palette goes back to defaultTextPalette after every drawn box, so a palette override
            // in index does not carry into later text.
            fontSheets[0].setPalette(defaultTextPalette);
            return drawn;
        }
        return false;
    }

    static void drawObjectAt(int object, int x, int y, boolean backPass) {
        paintObject(object, x, y, backPass, null);
    }

    /**
     * Draws only on the matching pass: rows with a nonzero column 7 when backPass is true, into
     * backGraphics, and rows with a zero column 7 when backPass is false, into screenGraphics; an
     * explicit graphics draws in either pass. Column 4 holds the step and is written back, so each
     * call moves an animation on by one frame.
     */
    private static void paintObject(int object, int x, int y, boolean backPass, Graphics graphics) {
        int backBufferRow;
        if ((backBufferRow = activeObjectTable[object][7] != 0 ? 1 : 0) != 0 && backPass ||
                backBufferRow == 0 && !backPass ||
                graphics != null) {
            Graphics target = graphics != null ? graphics : backBufferRow != 0 ? backGraphics : screenGraphics;
            short[] row;
            short sprite = (row = activeObjectTable[object])[3];
            short palette = row[8];             // palette
            int step = row[4];                // current frame
            short state = row[5];             // animation (0x200 / 0x400 mode bits)

            int px = ScreenOps.itemX(object) + x + 0;
            int py = ScreenOps.itemY(object) + y + 0;

            sprites[sprite].setPalette(palette);

            // A negative column 5 with a non-negative step means a still frame set by
            // setObjectFrame; nothing is painted when the sheet has no frame data.
            if (state < 0 && step >= 0) {
                if (sprites[sprite].sheetData != null)
                    sprites[sprite].paintFrame(target, step, px, py, 0);
            } else {
                // A negative step on an animated row starts from 0.
                if (step < 0) step = 0;
                if ((state & 0x400) != 0) {
                    // play once, then stop drawing
                    int animation = state & ~0x400;
                    int frameCount = sprites[sprite].getFrameCount(animation);
                    // The last frame is never drawn: with 4 frames, steps 0, 1 and 2 are drawn,
                    // the step becomes 3, and later calls draw nothing.
                    if (step < frameCount - 1) {
                        sprites[sprite].paintAnimFrame(target, animation, step, px, py, 0);
                        step++;
                        row[4] = ((short) (step % frameCount));
                    }
                } else if ((state & 0x200) != 0) {
                    // play once, then hold the last frame
                    int animation = state & ~0x200;
                    int frameCount = sprites[sprite].getFrameCount(animation);
                    sprites[sprite].paintAnimFrame(target, animation, step, px, py, 0);
                    // Example with 4 frames: steps 0 to 3 are drawn, then step 3 repeats on every
                    // call because the step stops advancing.
                    if (step < frameCount - 1) {
                        step++;
                        row[4] = ((short) (step % frameCount));
                    }
                } else {
                    int frameCount = sprites[sprite].getFrameCount(state);
                    sprites[sprite].paintAnimFrame(target, state, step, px, py, 0);
                    // Looping animation: with 3 frames the steps go 0, 1, 2, 0.
                    row[4] = ((short) ((step + 1) % frameCount));
                }
            }
        }
    }

    /**
     * hAlign and vAlign become anchor bits with the same values as Graphics LEFT, HCENTER, RIGHT and TOP,
     * VCENTER, BOTTOM; for example hAlign 1 and vAlign 0 give 17, and values outside 0 to 2 add no bit.
     */
    private static boolean drawTextPageInBox(int font, int palette, int textId, int left, int top, int width, int height, int page, int hAlign, int vAlign) {
        int anchor = 0;
        if (hAlign == 0)
            anchor = 4;
        else if (hAlign == 1)
            anchor = 1;
        else if (hAlign == 2)
            anchor = 8;
        if (vAlign == 0) anchor |= 16;
        else if (vAlign == 1) anchor |= 2;
        else if (vAlign == 2) anchor |= 32;
        // A negative frame keeps the actor's current palette.
        if (palette >= 0)
            fontSheets[font].setPalette(palette);
        return ScreenOps.drawTextIdPage(screenGraphics, fontSheets, null, textId, font, left, top, width, height, page, anchor);
    }

    /**
     * Writes column 5 of two rows from the direction flags: mode 0 uses up and down (5 or 1, 6 or
     * 2), and any other mode uses left and right (7 or 3, 8 or 4). The second branch is skipped on
     * screen 110 unless table 25 is active. No row-kind check is made.
     */
    public static void setArrowStates(int first, int second, int mode) {
        if (mode == 0) {
            activeObjectTable[first][5] = ((short) (dirUp ? 5 : 1));
            activeObjectTable[second][5] = ((short) (dirDown ? 6 : 2));
        } else if (screenId != 110 || screenId == 110 && activeTableIndex == 25)
        {
            activeObjectTable[first][5] = ((short) (dirLeft ? 7 : 3));
            activeObjectTable[second][5] = ((short) (dirRight ? 8 : 4));
        }
    }

    static void drawBlinkText(int textId, int left, int top) {
        // shown for the second half of every second
        if (frameTime % 1000L > 500L) {
            // Example: a frameTime of 12750 leaves 750, so the string with id x is drawn, while
            // 12400 leaves 400 and nothing is drawn.
            byte[] text = ScreenOps.loadText(textId);
            drawTextPage(screenGraphics, fontSheets, 0, null, text, 0, text.length, left, top, screenWidth, 22, 0, 3);
        }
    }

    // ================================================================
    // Soft key bar
    // ================================================================

    static void drawStatusBar(int first, int second, int row) {
        // first and second are string ids, and a negative id means no label. Actor 0's palette is
        // saved and restored so callers keep theirs, and leftSoftKeyDrawn and rightSoftKeyDrawn record which side was
        // drawn here so that drawSoftKeyPair skips it.
        byte[] text1 = null;
        if (first >= 0) {
            text1 = ScreenOps.loadText(first);
            rightSoftKeyShown = true;
        }
        byte[] text2 = null;
        if (second >= 0) {
            text2 = ScreenOps.loadText(second);
            // Id 15 does not set leftSoftKeyShown, though its branch below sets rightSoftKeyShown.
            if (second != 15)
                leftSoftKeyShown = true;
        }
        int savedPalette = fontSheets[0].palette;                         // save palette

        // Ids 36 and 15 draw the right key completely here and mark that side with rightSoftKeyDrawn.
        if (second == 36 || second == 15) {
            if (second == 36) {
                sprites[2].paintFrame(screenGraphics, rightSoftKeyPressed ? 20 : 19, screenWidth - 35, row - 6, 8);
                fontSheets[0].setPalette(rightSoftKeyPressed ? 1 : 0);
                drawTextAligned(screenGraphics, fontSheets, null, text2, 0, text2.length, 0, screenWidth - 40, row, 8);
            } else {
                rightSoftKeyShown = true;
                // On these screens the label is string 736 with icon frames 30 or 29; elsewhere it
                // is string 20 with frames 21 or 22. rightSoftKeyPressed picks the highlighted frame and
                // palette.
                if (screenPhase == 30 || (previousScreenId != 120 && previousScreenId != 240 && screenId == 80) || screenId == 200) {
                    fontSheets[0].setPalette(rightSoftKeyPressed ? 1 : 0);
                    drawTextAligned(screenGraphics, fontSheets, null, ScreenOps.loadText(736), 0, ScreenOps.loadText(736).length, 0, screenWidth - 35, row, 8);
                    sprites[2].paintFrame(screenGraphics, rightSoftKeyPressed ? 30 : 29, screenWidth - 25, row - 6, 8);
                } else {
                    fontSheets[0].setPalette(rightSoftKeyPressed ? 1 : 0);
                    drawTextAligned(screenGraphics, fontSheets, null, ScreenOps.loadText(20), 0, ScreenOps.loadText(20).length, 0, screenWidth - 35, row, 8);
                    sprites[2].paintFrame(screenGraphics, rightSoftKeyPressed ? 21 : 22, screenWidth - 25, row - 6, 8);
                }
            }
            rightSoftKeyDrawn = true;
        }

        // These ids draw a single icon from sheet 100 instead of a text label: at x 20 for id 25,
        // and at the right edge otherwise.
        if (first == 30 || first == 13 || first == 25 || (bannerShown && screenId == 620) || first == 16) {
            fontSheets[0].setPalette(0);
            if (text1 != null) {
                rightSoftKeyDrawn = true;
                if (first == 25) sprites[100].paintFrame(screenGraphics, leftIconKeyPressed ? 61 : 60, 20, row, 8);
                else if (first == 13)
                    sprites[100].paintFrame(screenGraphics, rightSoftKeyPressed ? 63 : 62, screenWidth - 20, row, 8);
                else sprites[100].paintFrame(screenGraphics, rightSoftKeyPressed ? 59 : 58, screenWidth - 20, row, 8);
            }
            if (text2 != null)
                drawTextAligned(screenGraphics, fontSheets, null, text2, 0, text2.length, 0, screenWidth, row, 8);
        } else if (first == 39) {
            // Id 39 draws the left key here and sets leftSoftKeyDrawn, so drawSoftKeyPair does not draw that
            // side.
            leftSoftKeyDrawn = true;
            sprites[2].paintFrame(screenGraphics, leftSoftKeyPressed ? 15 : 16, 0, row - 8, 8);
            fontSheets[0].setPalette(leftSoftKeyPressed ? 1 : 0);
            drawTextAligned(screenGraphics, fontSheets, null, text1, 0, text1.length, 0, 33, row, 4);
        } else drawSoftKeyPair(text2, text1, row);

        fontSheets[0].setPalette(savedPalette);
    }

    /**
     * Receives drawStatusBar's second label as first and its first label as second, then swaps
     * them again when Config.swapSoftKeys is set; first is drawn at the left edge and second at
     * the right. The background is drawn before either key.
     */
    private static void drawSoftKeyPair(byte[] first, byte[] second, int row) {
        if (Config.swapSoftKeys) {
            byte[] swap = first;
            first = second;
            second = swap;
        }
        drawBackground(screenGraphics);
        // left soft key
        if (first != null && !leftSoftKeyDrawn) {
            leftSoftKeyShown = true;
            sprites[2].paintFrame(screenGraphics, leftSoftKeyPressed ? 17 : 18, 5, row - 6, 8);
            fontSheets[0].setPalette(leftSoftKeyPressed ? 1 : 0);
            drawTextAligned(screenGraphics, fontSheets, null, first, 0, first.length, 0, 30, row, 4);
        }
        // right soft key
        if (second != null && !rightSoftKeyDrawn) {
            rightSoftKeyShown = true;
            fontSheets[0].setPalette(rightSoftKeyPressed ? 1 : 0);
            // layoutMode 1 shows only an icon from sheet 100, with no text.
            if (layoutMode == 1) {
                sprites[100].paintFrame(screenGraphics, rightSoftKeyPressed ? 59 : 58, screenWidth - 20, row + 2, 8);
            } else if (screenId == 200) {
                fontSheets[0].setPalette(rightSoftKeyPressed ? 1 : 0);
                drawTextAligned(screenGraphics, fontSheets, null, ScreenOps.loadText(736), 0, ScreenOps.loadText(736).length, 0, screenWidth - 35, row, 8);
                sprites[2].paintFrame(screenGraphics, rightSoftKeyPressed ? 30 : 29, screenWidth - 25, row - 6, 8);
            } else {
                fontSheets[0].setPalette(rightSoftKeyPressed ? 1 : 0);
                drawTextAligned(screenGraphics, fontSheets, null, ScreenOps.loadText(20), 0, ScreenOps.loadText(20).length, 0, screenWidth - 35, row, 8);
                sprites[2].paintFrame(screenGraphics, rightSoftKeyPressed ? 21 : 22, screenWidth - 20 - 5, row - 6, 8);
            }
        }
    }

    // ================================================================
    // Menu setup and navigation
    // ================================================================

    static void setMenuFlag(int[] menu, int entryId, int flag) {
        // A null menu means the current menu. Only the first entry equal to value gets the flag;
        // if none matches, the flags stay unchanged but the menu is still refreshed. Example: menu
        // {3, 8, 8} with value 8 and flag 1 sets menuEntryFlags[1] only.
        if (menu == null) menu = menuEntryIds;
        for (int index = 0; index < menu.length; index++) {
            if (menu[index] == entryId) {
                menuEntryFlags[index] = flag;
                break;
            }
        }
        ScreenOps.refreshMenu(menu);
    }

    /**
     * firstRow is stored in menuFirstRow and visibleRows in menuVisibleRows.
     * The cursor goes back to entry 0 and ScreenOps.onMenuInit runs, which clears the entry flags
     * in menuEntryFlags that an earlier menu left.
     */
    static void setMenu(int[] menu, int firstRow, int visibleRows) {
        initMenu(menu, firstRow, visibleRows, true);
    }

    private static void initMenu(int[] menu, int firstRow, int visibleRows, boolean notifyMenuInit) {
        menuEntryIds = menu;
        menuSelection = 0;
        menuScrollTop = 0;
        menuFirstRow = firstRow;
        menuVisibleRows = visibleRows;
        if (notifyMenuInit) ScreenOps.onMenuInit();
    }

    /**
     * Acts on at most one input per call, in the order select, back, then movement. Returns the
     * chosen entry id on select, -1 for the 65536 bit, and 0 when the cursor moves, nothing
     * relevant is pressed, or a selection is refused.
     */
    static int handleMenuInput() {
        // select: entries flagged 1 or 4 cannot be chosen
        if ((tickKeys & (49152 | 32)) != 0) {
            // Screen 260 refuses every selection; the only exception to the flag check is entry 3
            // on screen 50 while InputCheck.isAvailable() is false.
            if ((menuEntryFlags[menuSelection] & 1) != 0 || (menuEntryFlags[menuSelection] & 4) != 0 || screenId == 260)
                if (!(screenId == 50 && menuSelection == 3 && !InputCheck.isAvailable()))
                    return 0;
            redrawWholeScreen = true;
            ScreenOps.onMenuSelect();
            // In that case the cursor steps to entry 4 and that entry's id is returned, so the
            // menu must have a fifth entry.
            if (screenId == 50 && menuSelection == 3 && !InputCheck.isAvailable())
                menuSelection++;
            // These cases return without playing the selection sound.
            if (screenId == 60 && promptAction == 5 && menuEntryIds[menuSelection] == 18 || screenId == 71)
                return menuEntryIds[menuSelection];
            SceneOps.playSound(5);
            return menuEntryIds[menuSelection];
        }

        // Checked after select, so select wins when both bits are set.
        if ((tickKeys & 65536) != 0) {
            redrawWholeScreen = true;
            return -1;
        }
        // move the cursor, wrapping around and skipping entries flagged 1
        if ((tickKeys & 4112) != 0 && screenId != 710 ||
                (tickKeys & 4112) != 0 && screenId == 710) {
            // Example with 4 entries and the cursor on 0: moving up gives -1, which wraps to 3,
            // and if entry 3 has bit 1 set the loop goes on to 2. Entries with only bit 4 set can
            // still be reached.
            redrawWholeScreen = true;
            menuSelection--;
            int done = 0;
            while (done == 0) {
                done = 1;
                if (menuSelection < 0)
                    menuSelection = menuEntryIds.length - 1;
                if ((menuEntryFlags[menuSelection] & 1) != 0) {
                    done = 0;
                    menuSelection--;
                }
            }
            ScreenOps.onMenuMove();
        } else if ((tickKeys & 8256) != 0 && screenId != 710 ||
                (tickKeys & 8256) != 0 && screenId == 710) {
            // Moves down in the same way, wrapping from the last entry to 0 and skipping entries
            // with bit 1.
            redrawWholeScreen = true;
            menuSelection++;
            int done = 0;
            while (done == 0) {
                done = 1;
                if (menuSelection >= menuEntryIds.length)
                    menuSelection = 0;
                if ((menuEntryFlags[menuSelection] & 1) != 0) {
                    done = 0;
                    menuSelection++;
                }
            }
            ScreenOps.onMenuMove();
        } else if ((tickKeys & 1028) != 0 && screenId != 710 ||
                (tickKeys & 4112) != 0 && screenId == 710) {
            // The 1028 bits move up like the 4112 bits above.
            redrawWholeScreen = true;
            menuSelection--;
            int done = 0;
            while (done == 0) {
                done = 1;
                if (menuSelection < 0)
                    menuSelection = menuEntryIds.length - 1;
                if ((menuEntryFlags[menuSelection] & 1) != 0) {
                    done = 0;
                    menuSelection--;
                }
            }
            ScreenOps.onMenuMove();
        } else if ((tickKeys & 2304) != 0 && screenId != 710

                ||

                (tickKeys & 8256) != 0 && screenId == 710) {
            // The 2304 bits move down like the 8256 bits above.
            redrawWholeScreen = true;

            menuSelection++;

            int done = 0;
            while (done == 0) {

                done = 1;

                if (menuSelection >= menuEntryIds.length)

                    menuSelection = 0;

                if ((menuEntryFlags[menuSelection] & 1) != 0) {

                    done = 0;

                    menuSelection++;

                }

            }

            ScreenOps.onMenuMove();

        }

        // A move and no input both return 0; after a move, ScreenOps.onMenuMove has already run.
        return 0;

    }

    /*
     * Holds the game's shared static state and the per-screen handlers that a dispatcher runs through
     * the screenPhase protocol: switchScreen runs the old screen with 20, the new one with 0 for setup,
     * then leaves 30 while the screen is live. runLoadPhase spreads resource loading over thirty
     * calls, filling the shared sprites array that drawSprites and the match intro later index through
     * activeObjectTable rows. The main and options menus turn handleMenuInput results into state changes and
     * saved settings. computeResults turns achievement counts into cash, score and rank and unlocks
     * progress. pushDialog and popScreen save and restore screens around dialogs.
     */
    static void showScreen(int titleId) {
        // A plain transition frame, without the vertical line pattern.
        GameState.drawTransitionFrame(titleId, false);
    }

    static void drawTransitionFrame(int titleId, boolean drawLines) {
        // The value held on entry is kept so the table can be switched back after drawing with the
        // fade table.
        int savedTableIndex = activeTableIndex;
        if (transitionTableIndex >= 0) {
            GameState.setCurrentTable(transitionTableIndex);
        }
        if (drawLines) {
            screenGraphics.setColor(0xFFFFFF);
            // With bl set, draws white vertical lines on every second column across the whole
            // screen height before the objects are drawn.
            for (int i = 0; i < screenWidth; i += 2) {
                SpriteSheet.drawLine(screenGraphics, i, 0, i, screenHeight);
            }
        }
        GameState.updateAllObjects();
        ScreenOps.drawLabel(6, titleId);
        if (transitionTableIndex >= 0) {
            GameState.setCurrentTable(savedTableIndex);
        }
    }

    // Loads resources step by step, one phase per call.
    static void runLoadPhase() {
        // On the first call after a screen switch, resets the thirty-step counter and marks setup
        // done. Each later call runs exactly one phase and advances phaseIndex by one.
        if (screenPhase == 0) {
            phaseIndex = 0;
            phaseLength = 30;
            ++tableRedrawFrames;
            SceneOps.beginLoading();
            screenPhase = 10;
        }
        int n = 0;
        switch (phaseIndex) {
            case 0: {
                ScreenOps.stopSound();
                break;
            }
            case 1: {
                if (previousScreenId != 25) {
                    ScreenFlow.releaseAllAssets();
                }
                ScreenOps.stopSound();
                GameState.runGc();
                break;
            }
            case 2: {
                // The song is loaded only when neither textData nor textOffsets is set.
                if (textData != null || textOffsets != null) break;
                SceneOps.loadTexts(currentSong);
                break;
            }
            case 3: {
                InputCheck.init(GloftMPL3.instance, GloftMPL3.display, 320, 240);
                fontData = GameState.readRecord(1, "MidnightPoolIGP");
                break;
            }
            case 4: {
                if (previousScreenId != 25) {
                    ScreenOps.loadPack("/menu");
                    n = 0;
                }
                break;
            }
            case 5: {
                if (previousScreenId != 25) {
                    n = 0;
                }
                break;
            }
            case 6: {
                if (previousScreenId != 25) {
                    // The skip test never matches in this range, so sprites 4 and 5 are loaded,
                    // every module is prebuilt and the raw data is then cleared.
                    for (int i = 4; i < 6; ++i) {
                        if (i == 1 || i == 2 || i == 3 || i == 7 || i == 0) continue;
                        sprites[i] = new SpriteSheet();
                        sprites[i].load(resourceData, ScreenOps.packOffset(i));
                        for (int j = 0; j < sprites[i].paletteCount; ++j) {
                            sprites[i].buildPaletteImages(j, 0, -1, -1);
                        }
                        sprites[i].clearData();
                    }
                }
                break;
            }
            case 7: {
                if (previousScreenId != 25) {
                    // Only index 6 survives the skip, so this phase loads sprite 6 alone, without
                    // prebuilding modules.
                    for (int i = 6; i < 8; ++i) {
                        if (i == 7) continue;
                        sprites[6] = new SpriteSheet();
                        sprites[6].load(resourceData, ScreenOps.packOffset(6));
                    }
                }
                break;
            }
            case 8: {
                if (previousScreenId != 25) {
                    for (int i = 8; i < 10; ++i) {
                        sprites[i] = new SpriteSheet();
                        sprites[i].load(resourceData, ScreenOps.packOffset(i));
                        // Sprite 9 is loaded but keeps its raw data: only sprite 8 gets its
                        // modules built and its data cleared.
                        if (i == 9) continue;
                        for (int j = 0; j < sprites[i].paletteCount; ++j) {
                            sprites[i].buildPaletteImages(j, 0, -1, -1);
                        }
                        sprites[i].clearData();
                    }
                }
                break;
            }
            case 9: {
                if (previousScreenId != 25) {
                    for (int i = 10; i < 13; ++i) {
                        sprites[i] = new SpriteSheet();
                        sprites[i].load(resourceData, ScreenOps.packOffset(i));
                    }
                }
                SceneOps.releasePack();
                break;
            }
            case 10: {
                // The /chr3 pack opened here stays in use until the next phase releases it. Phases
                // 10 to 15 come in such pairs and must keep their order.
                ScreenOps.loadPack("/chr3");
                for (int i = 21; i < 23; ++i) {
                    sprites[i] = new SpriteSheet();
                    sprites[i].load(resourceData, ScreenOps.packOffset(i - 21));
                }
                break;
            }
            case 11: {
                for (int i = 23; i < 25; ++i) {
                    // Only sprite 24 is loaded, from the fourth entry of the pack opened in the
                    // previous phase.
                    if (i == 23) continue;
                    sprites[24] = new SpriteSheet();
                    sprites[24].load(resourceData, ScreenOps.packOffset(3));
                }
                SceneOps.releasePack();
                break;
            }
            case 12: {
                ScreenOps.loadPack("/chr2");
                for (int i = 17; i < 19; ++i) {
                    sprites[i] = new SpriteSheet();
                    sprites[i].load(resourceData, ScreenOps.packOffset(i - 17));
                }
                break;
            }
            case 13: {
                for (int i = 19; i < 21; ++i) {
                    sprites[i] = new SpriteSheet();
                    // Continues the /chr2 pack from phase 12: sprites 19 and 20 take pack entries
                    // 2 and 3.
                    sprites[i].load(resourceData, ScreenOps.packOffset(i - 17));
                }
                SceneOps.releasePack();
                break;
            }
            case 14: {
                ScreenOps.loadPack("/chr1");
                for (int i = 13; i < 15; ++i) {
                    sprites[i] = new SpriteSheet();
                    sprites[i].load(resourceData, ScreenOps.packOffset(i - 13));
                }
                break;
            }
            case 15: {
                for (int i = 15; i < 17; ++i) {
                    sprites[i] = new SpriteSheet();
                    // Sprites 15 and 16 take entries 2 and 3 of the /chr1 pack opened in phase 14.
                    sprites[i].load(resourceData, ScreenOps.packOffset(i - 13));
                }
                SceneOps.releasePack();
                break;
            }
            case 18: {
                ScreenOps.loadPack("/mlogo");
                for (int i = 51; i < 61; ++i) {
                    sprites[i] = new SpriteSheet();
                    sprites[i].load(resourceData, ScreenOps.packOffset(i - 51));
                }
                SceneOps.releasePack();
                break;
            }
            case 28: {
                if (previousScreenId != 25) {
                    ScreenOps.loadPack("/menu_2");
                    sprites[0] = new SpriteSheet();
                    sprites[0].load(resourceData, ScreenOps.packOffset(0));
                    SceneOps.releasePack();
                }
                break;
            }
            case 29: {
                backdropHidden = false;
                menuChoice = -1;
                ScreenOps.loadPack("/ig1");
                sprites[100] = new SpriteSheet();
                sprites[100].load(resourceData, ScreenOps.packOffset(0));
                sprites[100].buildPaletteImages(0, 0, -1, -1);
                sprites[100].clearData();
                SceneOps.releasePack();
                break;
            }
            // Phases 16, 17 and 19 to 27 do nothing and only use up a call.
            default: {
                break;
            }
        }
        ++phaseIndex;
        // After phase 29 the loader is done. A pending target level wins and returns at once.
        // Otherwise it ends on state 130 (the lesson list) when a lesson asked to return there
        // (returnToLessonList; splashShown, set by the splash 40, is still clear in a first start's session,
        // which goes 30 -> 20), and on state 50 in every other case.
        if (phaseIndex >= phaseLength) {
            redrawWholeScreen = true;
            if (screenAfterLoading >= 0) {
                if (screenAfterLoading == 50 && musicEnabled) {
                    SceneOps.playSound(9);
                }
                ScreenOps.changeState(screenAfterLoading);
                screenAfterLoading = -1;
                return;
            }
            if (musicEnabled && previousScreenId != 40) {
                showHud = false;
            }
            if (splashShown || returnToLessonList) {
                if (returnToLessonList) {
                    ScreenOps.changeState(130);
                    returnToLessonList = false;
                } else {
                    if (debugLog) {
                        System.out.println("1111111111111111111111111111111111111111");
                    }
                    ScreenOps.changeState(50);
                }
            } else {
                System.out.println("eeeeeeeeeeeeeeeeeeeeeee");
            }
            loaderFinished = true;
            GameState.playSound(9, 1);
            System.out.println(new StringBuffer().append("22222222222222222222222222222222222222:").append(screenId).toString());
            if (screenId != 130) {
                ScreenOps.changeState(50);
            }
        }
    }

    private static void runMainMenu() {
        debugLog = false;
        if (screenPhase == 0) {
            // Picks the menu table and item count: 4 with 9 items when IGP is highlighted, 5 with
            // 10 items when IGP is unavailable, otherwise 3 with 8 items.
            if (InputCheck.isHighlighted()) {
                mainMenuTable = 4;
            } else if (!InputCheck.isAvailable()) {
                mainMenuTable = 5;
            } else {
                mainMenuTable = 3;
            }
            GameState.setCurrentTable(mainMenuTable);
            ScreenOps.prepareMainMenu();
            if (mainMenuTable == 5) {
                GameState.setMenu(mainMenuEntryIds, 10, 5);
            } else if (mainMenuTable == 4) {
                GameState.setMenu(mainMenuEntryIds, 9, 5);
            } else {
                GameState.setMenu(mainMenuEntryIds, 8, 5);
            }
            if (!InputCheck.isAvailable()) {
                ScreenOps.setItemFlags(10, 1);
                ScreenOps.setItemFlags(11, 1);
            } else {
                ScreenOps.setItemFlags(10, 8);
            }
            if (!InputCheck.isHighlighted()) {
                ScreenOps.setItemFlags(11, 1);
            } else {
                ScreenOps.setItemFlags(11, 8);
            }
            GameState.updateObjects(true);
            optionCursor = 0;
            screenPhase = 10;
        }
        int menuResult = GameState.handleMenuInput();
        // Redraws five visible rows, setting frame 11 on the selected row only while touchPressHighlight is
        // set. When IGP is unavailable and menuSelection is above 3, the selection is shifted up one,
        // so menuSelection 5 with menuScrollTop 2 lights row i = 2. Rows start at object 5 in mode 5 and at
        // object 3 otherwise.
        for (int i = 0; i < 5; ++i) {
            if (mainMenuTable == 5) {
                GameState.setObjectFrameAt(mainMenuTable, 5 + i, i + menuScrollTop == (!InputCheck.isAvailable() && menuSelection > 3 ? menuSelection - 1 : menuSelection) && touchPressHighlight ? 11 : 12);
                continue;
            }
            GameState.setObjectFrameAt(mainMenuTable, 3 + i, i + menuScrollTop == (!InputCheck.isAvailable() && menuSelection > 3 ? menuSelection - 1 : menuSelection) && touchPressHighlight ? 11 : 12);
        }
        // Acts on the chosen item key from mainMenuEntryIds. Most choices stop sound first and then
        // change state; 33 and 35 share state 80 and differ only in menuChoice.
        switch (menuResult) {
            case 10: {
                ScreenOps.stopSound();
                GameState.loadGameData();
                break;
            }
            case 11: {
                ScreenOps.stopSound();
                InputCheck.open();
                InputCheck.setPage(0);
                InputCheck.paint(screenGraphics);
                break;
            }
            case 33: {
                ScreenOps.stopSound();
                menuChoice = 0;
                ScreenOps.changeState(80);
                break;
            }
            case 34: {
                ScreenOps.stopSound();
                ScreenOps.changeState(careerCharacterChosen ? 114 : 150);
                break;
            }
            case 35: {
                ScreenOps.stopSound();
                menuChoice = 1;
                ScreenOps.changeState(80);
                break;
            }
            case 36: {
                ScreenOps.stopSound();
                ScreenOps.changeState(70);
                break;
            }
            case 37: {
                SceneOps.playSound(9);
                ScreenOps.changeState(120);
                break;
            }
            case 39: {
                ScreenOps.stopSound();
                GameState.openPrompt(39, 1, screenId, 0, mainMenuTable, 19);
                break;
            }
        }
    }

    static boolean hasProgress() {
        // Reports not idle only when all seven conditions hold at once; any single failing
        // condition makes it return true.
        if (progressReset && !skipComputerShots && awardBits == 0 && matchStartHintPending && !careerCharacterChosen && scoreTotal <= 0 && !fireHeld) {
            return false;
        }
        return true;
    }

    private static void runOptionsMenu() {
        if (screenPhase == 0) {
            GameState.setCurrentTable(9);
            GameState.resetCurrentTimers(!matchMenuOpen);
            ScreenOps.prepareOptionsMenu();
            GameState.setMenu(soundOptionsEntryIds, 3, 5);
            // Packs the item flags as 2 in the low bits with 48 or 49 shifted into the upper half,
            // so an enabled setting gives 0x300002 and a disabled one 0x310002.
            ScreenOps.setItemFlags(732, 2 | (sfxEnabled ? 48 : 49) << 16);
            ScreenOps.setItemFlags(733, 2 | (musicEnabled ? 48 : 49) << 16);
            screenPhase = 10;
        }
        int menuResult = GameState.handleMenuInput();
        for (int i = 0; i < 2; ++i) {
            GameState.setObjectFrameAt(9, 1 + i, i == menuSelection && touchPressHighlight ? 26 : 25);
        }
        if (menuResult == 732) {
            if (sfxEnabled) {
                sfxEnabled = false;
            } else {
                ScreenOps.stopSound();
                sfxEnabled = true;
                soundSettingTouched = true;
                SceneOps.playSound(5);
            }
            ScreenOps.setItemFlags(732, 2 | (sfxEnabled ? 48 : 49) << 16);
        } else if (menuResult == 733) {
            if (musicEnabled) {
                musicEnabled = false;
                ScreenOps.stopSound();
            } else {
                musicEnabled = true;
                soundSettingTouched = true;
                if (matchMenuOpen) {
                    SceneOps.playSound(15);
                } else {
                    SceneOps.playSound(9);
                }
            }
            ScreenOps.setItemFlags(733, 2 | (musicEnabled ? 48 : 49) << 16);
        } else if (menuResult < 0) {
            if (matchMenuOpen) {
                ++framesToSkipRender;
            }
            ScreenOps.changeState(70);
            boolean savedMusicOn = savedMusicSetting != 0;
            boolean savedSfxOn = savedSfxSetting != 0;
            if (musicEnabled != savedMusicOn || sfxEnabled != savedSfxOn) {
                savedMusicSetting = (byte)(musicEnabled ? 1 : 0);
                savedSfxSetting = (byte)(sfxEnabled ? 1 : 0);
                SceneOps.saveData();
            }
        }
    }

    private static void drawOptionsMenu() {
        SceneOps.drawBackBuffer();
        GameState.showScreen(731);
        GameState.updateAllObjects();
        ScreenOps.refresh();
        ScreenOps.setSoftKeys(14, -1);
    }

    static void openPrompt(int promptTitle, int promptText, int promptReturn, int promptActionId, int promptRows, int promptEntry) {
        // Stores the first four arguments in shared fields before the target screen runs, so
        // screen 60 can read them during its setup.
        promptTitleId = promptTitle;
        promptTextId = promptText;
        promptReturnScreen = promptReturn;
        promptAction = promptActionId;
        if (layoutMode == 1) {
            GameState.switchScreen(60, true, false);
        } else {
            ScreenOps.changeState(60);
        }
        ScreenFlow.runPromptScreen();
        if (promptEntry >= 0) {
            ScreenOps.selectEntry(promptEntry);
        }
    }

    static int nextValidSlot(int character) {
        int next = character;
        // The index still equals n at this test, so the branch always runs: the result is n + 1,
        // wrapping 9 to 0.
        if (!characterUnlocked[next] || next == character) {
            if ((next = next + 1) >= 10) {
                next = 0;
            }
        }
        return next;
    }

    static int prevValidSlot(int character) {
        int previous = character;
        // Mirrors nextValidSlot: the result is always n - 1, wrapping 0 to 9.
        if (!characterUnlocked[previous] || previous == character) {
            if ((previous = previous - 1) < 0) {
                previous = 9;
            }
        }
        return previous;
    }

    static int randomSlot(int excluded) {
        int picked;
        // The parity of the random start picks the stepping direction. With n not -1, stepping
        // repeats until the result differs from n; with n = 3 and a start of 2, the first step
        // gives 3 and the second gives 4.
        int start = Rng.randomRange(0, 10);
        if (start % 2 == 0) {
            picked = GameState.nextValidSlot(start);
            if (excluded != -1) {
                while (picked == excluded) {
                    picked = GameState.nextValidSlot(picked);
                }
            }
        } else {
            picked = GameState.prevValidSlot(start);
            if (excluded != -1) {
                while (picked == excluded) {
                    picked = GameState.prevValidSlot(picked);
                }
            }
        }
        return picked;
    }

    static void drawSprites(int scrollX, int rangeStart, int rangeEnd, boolean backPass, Graphics graphics) {
        for (int i = 0; i < activeObjectTable.length; ++i) {
            short[] row;
            // Skips rows with a nonzero skip flag, rows not visible, and rows on the other layer
            // than bl selects.
            if ((row = activeObjectTable[i])[0] != 0 || row[6] == 0 || activeObjectTable[i][7] != (backPass ? 1 : 0)) continue;
            short sprite = row[3];
            short state = row[5];
            short step = row[4];
            short rowX = row[1];
            short frame = (step < 0 ? 0 : step);
            if (state < 0) {
                sprites[sprite].getFrameRect(SpriteSheet.rect, frame, 0, 0, 0, 0, 0);
            } else {
                sprites[sprite].getAnimRect(SpriteSheet.rect, state, frame, 0, 0, 0, 0, 0);
            }
            // The sprite bounds may come back in either order, so the smaller edge plus x becomes
            // the left side and the larger the right. A row is drawn when that span crosses the
            // range from rangeStart to rangeEnd, shifted by -scrollX.
            int left = SpriteSheet.rect[0] < SpriteSheet.rect[2] ? rowX + SpriteSheet.rect[0] : rowX + SpriteSheet.rect[2];
            int right = SpriteSheet.rect[0] < SpriteSheet.rect[2] ? rowX + SpriteSheet.rect[2] : rowX + SpriteSheet.rect[0];
            if (left < rangeEnd && right >= rangeStart || left < rangeStart && right > rangeEnd) {
                GameState.paintObject(i, -scrollX, 0, backPass, graphics);
            }
            // Flags are reset for every row that passed the filter, whether or not it was drawn.
            sprites[sprite].flags = 0;
        }
    }

    static void updateListHighlight() {
        for (int i = 0; i < 6; ++i) {
            GameState.setObjectFrame(1 + i, 12);
        }
        int hiddenCount = 0;
        // Counts entries from menuScrollTop to menuSelection with the low bit set and moves the highlight
        // back by that many. With menuScrollTop 0, menuSelection 4 and two such entries, item 3 gets frame
        // 11.
        for (int i = menuScrollTop; i <= menuSelection; ++i) {
            if ((menuEntryFlags[i] & 1) == 0) continue;
            ++hiddenCount;
        }
        GameState.setObjectFrame(1 + (menuSelection - hiddenCount - menuScrollTop), 11);
    }

    private static void runMatchIntro() {
        if (screenPhase == 0) {
            GameState.setCurrentTable(18);
            screenPhase = 10;
            // Points the two portrait objects at character sprites 13 onward. The opponent at row
            // 17 is mapped through ScreenOps.mapCharacter when menuChoice is 3.
            activeObjectTable[16][3] = (short) (13 + playerCharacters[0]);
            int opponentPortrait;
            if (menuChoice != 3) {
                opponentPortrait = 13 + playerCharacters[1];
            } else {
                opponentPortrait = 13 + ScreenOps.mapCharacter(playerCharacters[1]);
            }
            activeObjectTable[17][3] = (short)opponentPortrait;
            gameMenuAllowed = false;
            return;
        }
        // Only once the screen is live (phase 30) does a key in mask 0x4020 continue; flag bit
        // 0x20 decides between ScreenFlow.routeToNextShot and screen 580.
        if (screenPhase == 30 && (tickKeys & 0x4020) != 0) {
            SceneOps.playSound(5);
            gameMenuAllowed = false;
            if ((flagBits & 0x20) != 0) {
                ScreenFlow.routeToNextShot();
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
        ScreenOps.drawLabel(9, 433);
        ScreenOps.drawLabel(10, 336 + playerCharacters[0]);
        SceneOps.setNumber(0, shootoutStrokes[0]);
        ScreenOps.drawLabel(12, 431);
        SceneOps.setNumber(0, shootoutPotted[0]);
        ScreenOps.drawLabel(14, 432);
        int opponentNameId;
        if (menuChoice == 3) {
            opponentNameId = 336 + ScreenOps.mapCharacter(playerCharacters[1]);
        } else {
            opponentNameId = 336 + playerCharacters[1];
        }
        ScreenOps.drawLabel(11, opponentNameId);
        SceneOps.setNumber(0, shootoutStrokes[1]);
        ScreenOps.drawLabel(13, 431);
        SceneOps.setNumber(0, shootoutPotted[1]);
        ScreenOps.drawLabel(15, 432);
        GameState.drawBlinkText(32, 0, 158);
    }

    static void markCompleted() {
        // Three completion slots per character; selectedGameTypeIndex picks one of them, so it must stay below 3
        // to remain within the current character's group.
        venueGoalDone[selectedVenueEntry * 3 + selectedGameTypeIndex] = true;
        SceneOps.saveRecords();
    }

    public static void updateRank() {
        // Rank tops out at 20. Otherwise it climbs past every threshold the total reaches: with
        // thresholds 100, 300, 600 and scoreTotal 350 from rank 0, it ends at rank 2.
        if (rankIndex == 20) {
            return;
        }
        for (int i = rankIndex; i < 20 && scoreTotal >= rankScoreThresholds[i]; ++i) {
            ++rankIndex;
        }
    }

    private static void computeResults() {
        stakeApplies = menuChoice == 3;
        potCash = achievementCounts[0] * 50;
        powerPotCash = achievementCounts[1] * 100;
        bankShotCash = achievementCounts[3] * 100;
        comboShotCash = achievementCounts[4] * 200;
        runCash = achievementCounts[2] * 100;
        // The character bonus counts only when winningSide is 0.
        bonusIncome = winningSide == 0 ? rivalWinCash[selectedVenueEntry] : 0;
        totalIncome = potCash + powerPotCash + bankShotCash + comboShotCash + runCash + bonusIncome;
        // percentage multiplier from the level reached
        int scorePercent = 100 + (equippedScoreItem > 0 ? shopItems[1][equippedScoreItem - 1][3] : 0);
        // Each tier multiplies before dividing, so with n = 125 and three tier-1 achievements the
        // score is 3 * 20 * 125 / 100 = 75. Cash tiers ignore n.
        potPoints = achievementCounts[0] * 10 * scorePercent / 100;
        powerPotPoints = achievementCounts[1] * 20 * scorePercent / 100;
        runPoints = achievementCounts[2] * 50 * scorePercent / 100;
        bankShotPoints = achievementCounts[3] * 50 * scorePercent / 100;
        comboShotPoints = achievementCounts[4] * 50 * scorePercent / 100;
        scoreBonus = (winningSide == 0 ? rivalWinScores[selectedVenueEntry] : 0) * scorePercent / 100;
        totalScore = potPoints + powerPotPoints + runPoints + bankShotPoints + comboShotPoints + scoreBonus;
        // Only in mode 3, and only once cash reaches the threshold at rivalCharacter - 1, does
        // betAmount apply: added when winningSide is 0, subtracted otherwise. rivalCharacter must be
        // at least 1 here.
        if (stakeApplies && cashTotal >= rivalMinBets[rivalCharacter - 1]) {
            stakeResult = winningSide == 0 ? betAmount : -betAmount;
        } else {
            stakeResult = 0;
        }
        // The cash before this round is kept in prevCash so results can show the change.
        prevCash = cashTotal;
        cashTotal += totalIncome + stakeResult;
        scoreTotal += totalScore;
        GameState.updateRank();
        SceneOps.saveData();
        if (menuChoice == 3 && winningSide == 0) {
            GameState.markCompleted();
        }
        if (menuChoice == 3 && winningSide == 0) {
            int goalsDone = 0;
            for (int i = 0; i < 3; ++i) {
                if (!venueGoalDone[selectedVenueEntry * 3 + i]) continue;
                ++goalsDone;
            }
            // Completion was just marked above, so exactly two filled slots means this win filled
            // the second one; the mapped opponent channel is then unlocked and saved.
            if (goalsDone == 2) {
                int nextVenue = playerCharacters[1] + 1;
                characterUnlocked[ScreenOps.mapCharacter(playerCharacters[1])] = true;
                SceneOps.saveData();
                if (nextVenue < 8 && !venueOpen[nextVenue]) {
                    venueOpen[ScreenOps.venueProgress() - 1] = true;
                    SceneOps.saveRecords();
                } else if (nextVenue == 8 && !venueOpen[nextVenue] && !finalVenueOpened) {
                    venueOpen[nextVenue] = true;
                    SceneOps.saveRecords();
                }
            }
        }
        // Tells the results screen to show its help and restarts its frame count.
        resultsApplied = true;
        pendingStake = 0;
    }

    // Saves the current screen so it can be restored after the dialog.
    static void pushDialog(int hintTitleId, int hintTextId, int hintAction, int hintReturnScreen, boolean pushCurrentScreen) {
        // Records the current screen, its phase, the object rows, menuChoice and gameMode into the
        // saved fields before screen 380 replaces them.
        hintPromptOpened = false;
        savedScreenId = screenId;
        savedScreenPhase = screenPhase;
        savedCellStates = activeObjectTable;
        savedMenuChoice = menuChoice;
        savedGameMode = gameMode;
        savedHintTitleId = hintTitleId;
        savedHintTextId = hintTextId;
        savedHintAction = hintAction;
        savedHintReturnScreen = hintReturnScreen;
        if (pushCurrentScreen) {
            // With bl set, the dialog is entered through ScreenFlow.pushScreen instead of a full
            // screen switch.
            ScreenFlow.pushScreen(380);
        } else {
            GameState.gotoScreen(380);
        }
        ++framesToSkipRender;
    }

    static void gotoScreen(int newScreenId) {
        GameState.switchScreen(newScreenId, true, true);
    }

    static void switchScreen(int newScreenId, boolean runEnterPhase, boolean runLeavePhase) {
        ScreenOps.clearKeys();
        // With runLeavePhase set, the old screen is dispatched once more with phase 20 so it can react
        // before it is replaced.
        if (runLeavePhase) {
            screenPhase = 20;
            GameState.runMatchScreen();
        }
        layoutMode = 1;
        // The outgoing screen id goes to previousScreenId before screenId changes, which is what the
        // loader's checks against 25 read.
        previousScreenId = screenId;
        screenId = newScreenId;
        screenSwitchTime = frameTime;
        ScreenOps.clearKeys();
        // The new screen gets phase 0 for setup only with bl set. Either way phase 30 is set last,
        // overriding the 10 a handler sets during setup.
        if (runEnterPhase) {
            screenPhase = 0;
            GameState.runMatchScreen();
        }
        screenPhase = 30;
        ScreenOps.clearKeys();
        tableRedrawFrames = 1;
    }

    static void popScreen(boolean runEnterPhase, boolean runLeavePhase) {
        // screenStack is used as a stack of screen ids. An empty stack leaves the current
        // screen unchanged.
        if (screenStackDepth <= 0) {
            return;
        }
        --screenStackDepth;
        GameState.switchScreen(screenStack[screenStackDepth], runEnterPhase, runLeavePhase);
    }

    /*
     * Runs the per-screen logic of a turn-based match as a state machine. runMatchScreen picks a case by
     * screenId and screenPhase. Some screens go to ScreenFlow handlers, and the in-match screens 500 to
     * 820 are handled inline. All screens share the class's static fields, so one screen's writes are
     * the next one's inputs. Screens chain through pushScreen and switchScreen, for example 510 to
     * 520, 530, 540, 550 and 560. After the switch, a shared tail sets cacheBallsInBackground, clears busy once its
     * deadline passes, and opens the game menu from bit 0x10000.
     */

    /*
     * Every field is static, so all screens read and write one shared set of variables instead of
     * per-instance state. The startX, startY and scaleTable values read below are not declared in this
     * class.
     */
    // screenPhase is 0 when a screen is entered, 20 when it is left and 30 on each update.
    private static void runMatchScreen()
    {
        // Set on every call, before any of the early returns below.
        debugLog = true;

        // While screen 560 updates with dirtyMap set, the first 1640 time units after lastFailTime
        // only consume pending input. For example, with lastFailTime 10000, calls up to frameTime
        // 11639 return here, and scroll positions are not updated on them either.
        if (screenId == 560 && screenPhase == 30 && dirtyMap && frameTime - lastFailTime < 1640L)
        {
            ScreenOps.consumePending();
            return;
        }

        // Scroll positions advance on every update before the pending check below, so they keep
        // moving even when that check ends the call.
        if (screenPhase == 30)
        {
            ScreenFlow.updateScrollPositions();
        }

        // On updates of any screen except 380, a true result from consumePending ends the call.
        // Screen 380 reaches its handler even while input is pending.
        if (screenPhase == 30 && screenId != 380 && ScreenOps.consumePending())
        {
            return;
        }

        // ScreenFlow handlers receive every event. Inline cases branch on screenPhase themselves,
        // and a case without an entry or leave branch runs its update code for those events too.
        switch (screenId)
        {
            case 60:
                ScreenFlow.runPromptScreen();
                break;

            case 70:
                ScreenFlow.runOptionsMenu();
                break;

            case 120:
                ScreenFlow.runHelpMenu();
                break;

            case 130:
                ScreenFlow.runLessonSelect();
                break;

            case 240:
                ScreenFlow.runHelpPage();
                break;

            case 280:
                ScreenFlow.runResultsScreen();
                break;

            case 300:
                ScreenFlow.runGameMenu();
                break;

            case 310:
                ScreenFlow.runCheatMenu();
                break;

            case 320:
                ScreenFlow.runPlayAgainPrompt();
                break;

            case 350:
                ScreenFlow.runNextOpponent();
                break;

            case 380:
                ScreenFlow.runQueuedPrompt();
                break;

            case 400:
                ScreenFlow.runLessonNotice();
                break;

            // Entry-only screen. It resets the match counters, sets up tables 55 and 56, and then
            // moves on through advance when menuChoice is 0, or to screen 640 otherwise.
            case 500:
                if (screenPhase == 0)
                {
                    screenStackDepth = 0;
                    betAmount = 0;
                    firstItemEffect = 0;
                    failCount = 0;
                    dialogueBoxOpen = false;
                    matchMenuOpen = false;
                    backFromPowerMeter = false;
                    // resetMatchState runs before setupMode and prepareRuleMachine, so the frame is
                    // prepared on a cleared match.
                    GameState.resetMatchState();
                    setupMode(true);
                    thinkingShown = false;
                    activeSide = 0;
                    // Side 0 starts at startX[0] and startY[0]. Screens 520 and the tail later
                    // compare scrollDelta with startY[activeSide] to see whether the side is still
                    // at its start.
                    tableOriginX = startX[activeSide];
                    scrollDelta = startY[activeSide];
                    GameState.setCurrentTable(55);
                    resetLevel();

                    int leftPortrait = 13 + playerCharacters[0];
                    int rightPortrait;
                    // Side 1's value goes through ScreenOps.mapCharacter when menuChoice is 3, or when menuChoice
                    // is 5 in savedMenuChoice 3, and is used as it is otherwise. For example,
                    // playerCharacters {2, 4} with menuChoice 0 stores 15 and 17.
                    if (menuChoice != 3 && (savedMenuChoice != 3 || menuChoice != 5))
                    {
                        rightPortrait = 13 + playerCharacters[1];
                    }
                    else
                    {
                        rightPortrait = 13 + ScreenOps.mapCharacter(playerCharacters[1]);
                    }

                    // Both values are written before the objects at indexes 9 and 10 of table 55
                    // are enabled and updateObjects runs.
                    activeObjectTable[9][3] = (short) leftPortrait;
                    activeObjectTable[10][3] = (short) rightPortrait;
                    GameState.setObjectEnabledAt(55, 9, true);
                    GameState.setObjectEnabledAt(55, 10, true);
                    GameState.setObjectPalette(8, textPageTopic);
                    // The back buffer's clip is reset to 240 by 360 before updateObjects(true)
                    // runs with table 55 selected. Table 56 is selected afterwards.
                    backGraphics.setClip(0, 0, 240, 360);
                    GameState.updateObjects(true);
                    GameState.setCurrentTable(56);
                    activeObjectTable[5][6] = 0;
                    ScreenFlow.clearMessages();
                    // The value -1 marks messageId, secondMessageId and winningSide as unset. tableRedrawFrames
                    // starts at 2, and the tail turns cacheBallsInBackground on only when it is 0.
                    messageId = -1;
                    secondMessageId = -1;
                    textPanelTimeLeft = 0L;
                    winningSide = -1;
                    aimGuideShown = false;
                    cueShown = false;
                    ballInHand = false;
                    powerBarShown = false;
                    tableRedrawFrames = 2;

                    if (menuChoice == 0)
                    {
                        activeSide = 0;
                        ScreenFlow.routeToNextShot();
                    }
                    else
                    {
                        GameState.gotoScreen(640);
                    }

                    // With musicEnabled set, menuChoice 2 plays track 14 and every other choice plays
                    // venueMusicId. Screens 505 and 650 play venueMusicId only when musicEnabled is clear.
                    if (musicEnabled)
                    {
                        if (menuChoice == 2)
                        {
                            SceneOps.playSound(14);
                            return;
                        }
                        SceneOps.playSound(venueMusicId);
                    }
                    return;
                }
                break;

            // Meter animation for side 1. Entry picks pagedTextId and resets pagedTextPage, each
            // update with a 0xc020 bit steps one frame, and once the frames run out the next side
            // is chosen and the screen advances.
            case 505:
                if (screenPhase == 0)
                {
                    gameMenuAllowed = false;
                    GameState.setCurrentTable(55);
                    GameState.updateObjectsAt(scrollDelta, 0, true);
                    GameState.drawBackground(backGraphics);
                    activeSide = 1;
                    dialogueBoxOpen = true;
                    leftSoftKeyTextId = 16;

                    if (menuChoice != 3)
                    {
                        // For example, playerCharacters[1] = 2 gives pagedTextId 442. Screens 505 and
                        // 506 use bases 436, 437 and 438, each spaced by a factor of 3.
                        pagedTextId = 436 + playerCharacters[1] * 3;
                    }
                    else
                    {
                        pagedTextId = 436 + ScreenOps.mapCharacter(playerCharacters[1]) * 3;
                    }

                    pagedTextPage = 0;
                    GameState.setCurrentTable(56);
                    // pagedTextHasMore stays true while at least two frames remain. With 5 frames it is
                    // true for pagedTextPage 0 to 3.
                    pagedTextHasMore = pagedTextPage < ScreenOps.countTextPages(72, pagedTextId) - 1;
                    return;
                }
                if (screenPhase == 20)
                {
                    gameMenuAllowed = true;
                    dialogueBoxOpen = false;
                    leftSoftKeyTextId = -1;
                    return;
                }
                // When pagedTextPage reaches the frame count the animation has passed its last frame.
                // The turn then goes to side 0 with an opponent, or to side 1 without one, and the
                // screen advances.
                if ((tickKeys & 0xc020) != 0)
                {
                    pagedTextPage++;
                    int pageCount = ScreenOps.countTextPages(72, pagedTextId);
                    pagedTextHasMore = pagedTextPage < pageCount - 1;

                    if (pagedTextPage < pageCount)
                    {
                        break;
                    }
                    if (!playingFrame)
                    {
                        activeSide = 1;
                    }
                    else
                    {
                        activeSide = 0;
                    }

                    if (!musicEnabled)
                    {
                        SceneOps.playSound(venueMusicId);
                    }
                    ScreenFlow.routeToNextShot();
                    ScreenOps.markRepaint();
                }
                break;

            // Like 505, but the meter base depends on winningSide: 437 when it is 1 and 438
            // otherwise. With menuChoice 3, entry also settles the tallies and awards.
            case 506:
                if (screenPhase == 0)
                {
                    activeSide = 1;
                    gameMenuAllowed = false;
                    dialogueBoxOpen = true;
                    leftSoftKeyTextId = 16;

                    if (winningSide == 1)
                    {
                        if (menuChoice != 3)
                        {
                            pagedTextId = 437 + playerCharacters[1] * 3;
                        }
                        else
                        {
                            pagedTextId = 437 + ScreenOps.mapCharacter(playerCharacters[1]) * 3;
                        }
                    }
                    else if (menuChoice != 3)
                    {
                        pagedTextId = 438 + playerCharacters[1] * 3;
                    }
                    else
                    {
                        pagedTextId = 438 + ScreenOps.mapCharacter(playerCharacters[1]) * 3;
                    }

                    pagedTextPage = 0;
                    GameState.setCurrentTable(56);
                    pagedTextHasMore = pagedTextPage < ScreenOps.countTextPages(72, pagedTextId) - 1;

                    if (menuChoice == 3)
                    {
                        ScreenOps.prepareChoice();
                        // Bit 0x10 takes precedence over bit 8. With 0x10 set a tally is updated
                        // and progress saved, and only otherwise can bit 8 grant award 15 (first
                        // available) or award 14 (second available).
                        boolean hasFlag8 = (flagBits & 8) != 0;
                        boolean hasFlag16 = (flagBits & 0x10) != 0;
                        boolean firstOk = ScreenOps.isFirstAvailable();
                        boolean secondOk = ScreenOps.isSecondAvailable();

                        if (hasFlag16)
                        {
                            if (characterSideFlags[ScreenOps.mapCharacter(rivalCharacter)])
                            {
                                winTally++;
                            }
                            else
                            {
                                lossTally++;
                            }
                            SceneOps.saveProgress();
                        }
                        else if (hasFlag8 && firstOk)
                        {
                            SceneOps.unlockAward(15);
                        }
                        else if (hasFlag8 && secondOk)
                        {
                            SceneOps.unlockAward(14);
                        }

                        // Checked after the tally update. Because bit 0x10 always increments a
                        // tally, award 13 can only be granted when bit 0x10 is clear, piece 8 is
                        // current and both tallies are still zero.
                        if (hasFlag8 && rivalCharacter == 8 && winTally == 0 && lossTally == 0)
                        {
                            SceneOps.unlockAward(13);
                        }
                    }
                    return;
                }
                if (screenPhase == 20)
                {
                    gameMenuAllowed = true;
                    dialogueBoxOpen = false;
                    leftSoftKeyTextId = -1;
                    return;
                }
                if ((tickKeys & 0xc020) != 0)
                {
                    pagedTextPage++;
                    int pageCount = ScreenOps.countTextPages(72, pagedTextId);
                    pagedTextHasMore = pagedTextPage < pageCount - 1;

                    if (pagedTextPage < pageCount)
                    {
                        break;
                    }

                    // Steps back so pagedTextPage rests on the last valid frame, frames - 1, when
                    // screen 280 is pushed.
                    pagedTextPage--;

                    if (menuChoice != 3 && menuChoice != 2)
                    {
                        GameState.gotoScreen(280);
                    }
                    else
                    {
                        GameState.gotoScreen(280);
                    }
                    ScreenOps.markRepaint();
                }

                // Reached on updates only. leftSoftKeyTextId becomes 16 once enough ticks have passed since
                // lastShotTime: 20, 36 or 52 for betRangePosition 0, 1 or 2, and any other betRangePosition
                // always gets -1. For example, with betRangePosition 1 and lastShotTime 100, nowTicks
                // 135 gives -1 and 136 gives 16.
                if (betRangePosition == 0 && nowTicks - lastShotTime >= 20
                        || betRangePosition == 1 && nowTicks - lastShotTime >= 36
                        || betRangePosition == 2 && nowTicks - lastShotTime >= 52)
                {
                    leftSoftKeyTextId = 16;
                    break;
                }

                leftSoftKeyTextId = -1;
                break;

            // Turn setup. Entry parks placingHand and cueBall with zero velocity and state 3
            // and makes cueBall the focus. Updates then wait for movement before going to 520
            // or 610.
            case 510:
                if (screenPhase == 0)
                {
                    aimGuideShown = false;
                    cueShown = false;
                    ballInHand = true;
                    // Only a side whose sideController is -1 gets gameMenuAllowed and leftSoftKeyTextId 16 on entry.
                    if (sideController[activeSide] == -1)
                    {
                        gameMenuAllowed = true;
                        leftSoftKeyTextId = 16;
                    }
                    waiting = false;
                    placingHand.frameSet = 0;
                    placingHand.view.setAnimation(0);
                    placingHand.enabled = false;
                    placingHand.showing = true;
                    cueBall.enabled = false;
                    cueBall.target = null;
                    cueBall.moving = false;
                    cueBall.vx = 0;
                    cueBall.vy = 0;
                    cueBall.frameSet = 5;
                    cueBall.view.setAnimation(5);
                    cueBall.state = 3;
                    heldBall = cueBall;
                    ballInHandStep = 16384;

                    // When previousScreenId is 660, flagged is parked in savedRestrictedArea and cleared. The move to
                    // 520 restores it under the same test.
                    if (previousScreenId == 660)
                    {
                        savedRestrictedArea = restrictedArea;
                        restrictedArea = false;
                        return;
                    }
                    // A potted cue ball comes back at the spot 590 gave, the computer's at the one
                    // 600 found.
                    if (cueBall.removed || sideController[activeSide] != -1)
                    {
                        cueBall.setPosition(cueBall.startPos[0], cueBall.startPos[1]);
                        cueBall.removed = false;
                        cueBall.outOfPlay = false;
                    }

                    if (!breakMade)
                    {
                        restrictedArea = true;
                    }
                    return;
                }
                // Leaving clears ballInHand, ballInHandDue and afterFoul and sets cueBallPlaced back to
                // true, so screen 600 later takes its 610 route.
                if (screenPhase == 20)
                {
                    ballInHand = false;
                    ballInHandDue = false;
                    afterFoul = false;
                    cueBallPlaced = true;
                    SceneOps.playSound(3);
                    return;
                }
                // Keeps placingHand's view in state 1 while its frameSet is 1, calling setAnimation
                // only when the state differs.
                if (placingHand.frameSet == 1 && placingHand.view.animation != 1)
                {
                    placingHand.view.setAnimation(1);
                }

                // Held turbo adds 16384 each update and releasing it resets the value. The cap
                // below stops growth at 81920, which is reached after four steps from 16384.
                if (sideController[activeSide] == -1)
                {
                    if (ScreenOps.moveBallInHand())
                    {
                        ballInHandStep += 16384;
                    }
                    else
                    {
                        ballInHandStep = 16384;
                    }
                }
                ballInHandStep = ballInHandStep < 81920 ? ballInHandStep : 81920;

                if (sideController[activeSide] == -1)
                {
                    // Moves on to 520 only when bit 0x4020 or bit 0x10000 is set, waiting is
                    // true and cueBall is not blocked. Otherwise the screen keeps waiting.
                    if ((tickKeys & 0x4020) == 0 && (tickKeys & 0x10000) == 0 || !waiting || EffectNode.isBlocked(cueBall))
                    {
                        break;
                    }
                    activeObjectTable[5][6] = 0;
                    if (previousScreenId == 660)
                    {
                        restrictedArea = savedRestrictedArea;
                    }
                    GameState.gotoScreen(520);
                    break;
                }
                // For any other sideController, the turn goes to 610 as soon as waiting is set, with
                // no key test.
                if (waiting)
                {
                    GameState.gotoScreen(610);
                }
                break;

            // Aiming screen. Entry either skips ahead or locks the cursor depending on
            // playingFrame, updates read the step and meter bits, and a 0x4020 bit pushes 530.
            case 520:
                gameMenuAllowed = true;
                if (screenPhase == 0)
                {
                    gameMenuAllowed = true;

                    // Without an opponent, entry pushes 530 at once and still sets the flags that
                    // follow. With an opponent, aimGuideShown is set and the update code below
                    // runs.
                    if (!playingFrame)
                    {
                        GameState.gotoScreen(530);
                    }
                    else
                    {
                        aimGuideShown = true;
                    }
                    cueShown = true;
                    if (breakMade)
                    {
                        hasBonus = true;
                    }
                    contactSoundPlayed = false;
                    GameState.resetTurn();
                    GameState.buildRankTable();

                    // In breakMade, entry calls cycleTarget(1) unless backFromPowerMeter was set by
                    // screen 530 when it returned here. The flag is false afterwards either way.
                    if (breakMade)
                    {
                        if (backFromPowerMeter)
                        {
                            backFromPowerMeter = false;
                        }
                        else
                        {
                            cycleTarget(1);
                        }
                    }

                    aimDirty = true;
                    aimRotateStep = 1;

                    // A computer turn starts only in breakMade with an opponent, tableOpen clear
                    // and the side's groupMessageShown clear. gameMode 0 also needs menuChoice 1, and
                    // gameMode 1 needs sideController -1.
                    if (breakMade && playingFrame && !tableOpen && !groupMessageShown[activeSide])
                    {
                        if (gameMode == 0 && menuChoice == 1)
                        {
                            showGroupMessage();
                            return;
                        }

                        if (gameMode == 1 && sideController[activeSide] == -1)
                        {
                            showGroupMessage();
                        }
                    }
                    return;
                }

                if (screenPhase == 20)
                {
                    hasBonus = false;
                    return;
                }
                if (screenPhase == 30)
                {
                    // For menuChoice 5, actionLocked is true exactly when selection is not -1. It then
                    // blocks the 0x8000 exit below and the leftSoftKeyTextId of 30.
                    if (menuChoice == 5)
                    {
                        if (selection == -1)
                        {
                            actionLocked = false;
                        }
                        else
                        {
                            actionLocked = true;
                        }
                    }
                    if (menuChoice == 4 && challengeDemoActive)
                    {
                        SceneOps.autoChallengeAimStep();
                    }
                    else
                    {
                        // While ballNumbersShown, a tick sounds every update unless bit 0x10000 is set.
                        // Otherwise leftSoftKeyTextId is 30 with an opponent and actionLocked clear, and 16 in all
                        // other cases.
                        if (ballNumbersShown)
                        {
                            if ((tickKeys & 0x10000) == 0)
                            {
                                ScreenOps.markRepaint();
                            }
                        }
                        else if (playingFrame && !actionLocked && !ballNumbersShown)
                        {
                            leftSoftKeyTextId = 30;
                        }
                        else
                        {
                            leftSoftKeyTextId = 16;
                        }

                        // With menuChoice 4 at challengeId 29, bit 1 or bit 0x10000 plays track 5,
                        // refreshes aimVector for both indexes and re-applies the scroll with a
                        // zero step.
                        if (menuChoice == 4 && challengeId == 29 && ((tickKeys & 1) != 0 || (tickKeys & 0x10000) != 0))
                        {
                            SceneOps.playSound(5);
                            aimVector[0] = ScreenOps.aimComponent(0);
                            aimVector[1] = ScreenOps.aimComponent(1);
                            GameState.rotateAim(0);
                        }

                        if (playingFrame)
                        {
                            // Bits are tested in a fixed priority and the first match wins. The
                            // two stepping masks zero tickKeys and touchPadKeys and clear the
                            // pointer so held bits do not step twice. Bits 2 and 8 step by half of
                            // aimRotateStep.
                            int moveDelta = 0;
                            if ((tickKeys & 0x2040) != 0 || (touchPadKeys & 0x2040) != 0)
                            {
                                moveDelta = -aimRotateStep;
                                tickKeys = 0;
                                touchPadKeys = 0;
                                GameState.clearPointer();
                            }
                            else if ((tickKeys & 0x1010) != 0 || (touchPadKeys & 0x1010) != 0)
                            {
                                moveDelta = aimRotateStep;
                                tickKeys = 0;
                                touchPadKeys = 0;
                                GameState.clearPointer();
                            }
                            else if ((tickKeys & 0x80000) != 0)
                            {
                                GameState.rotateAim(2048);
                                if (menuChoice == 5)
                                {
                                    SceneOps.tutorialZoomKey();
                                }
                            }
                            else if ((tickKeys & 0x80) != 0 || (touchPadKeys & 0x80) != 0)
                            {
                                cycleTarget(-1);
                            }
                            else if ((tickKeys & 0x200) != 0 || (touchPadKeys & 0x200) != 0)
                            {
                                cycleTarget(1);
                            }
                            else if ((tickKeys & 2) != 0 || (touchPadKeys & 2) != 0)
                            {
                                moveDelta = aimRotateStep / 2;
                            }
                            else if ((tickKeys & 8) != 0 || (touchPadKeys & 8) != 0)
                            {
                                moveDelta = -aimRotateStep / 2;
                            }
                            else
                            {
                                // Reached only when no step or meter bit is set. Bit 0x8000 or
                                // 0x40000 opens screen 620 unless actionLocked or ballNumbersShown is set, and in
                                // breakMade bit 1 opens the item menu 660 for menuChoice 0, 2 or 3.
                                if (((tickKeys & 0x8000) != 0 || (tickKeys & 0x40000) != 0) && !actionLocked && !ballNumbersShown)
                                {
                                    SceneOps.playSound(5);
                                    ScreenFlow.pushScreen(620);
                                    return;
                                }
                                if (breakMade && (tickKeys & 1) != 0 && (menuChoice == 3 || menuChoice == 0 || menuChoice == 2))
                                {
                                    SceneOps.playSound(7);
                                    exitPending = true;
                                    ScreenFlow.pushScreen(660);
                                    return;
                                }
                            }

                            // Repeated steps speed up. The delta uses aimRotateStep before it grows by
                            // one, and growth is capped at 70. For example, three stepping updates
                            // in a row move by 1, 2 and 3, and an update with no step resets
                            // aimRotateStep to 1.
                            if (moveDelta != 0)
                            {
                                aimRotateStep++;
                                aimRotateStep = aimRotateStep < 70 ? aimRotateStep : 70;
                                GameState.rotateAim(moveDelta);
                            }
                            else
                            {
                                aimRotateStep = 1;
                            }

                            if (menuChoice == 5)
                            {
                                SceneOps.tutorialAimStep();
                            }
                        }

                        // Raises ballNumbersShown for 2500 time units when ballNumbersButtonPressed is set outside gameMode 1 and
                        // the side still sits at its start Y. The tail clears ballNumbersShown at the deadline
                        // or once scrollDelta leaves that value.
                        if (ballNumbersButtonPressed && gameMode != 1 && scrollDelta == startY[activeSide])
                        {
                            ballNumbersShown = true;
                            ballNumbersUntil = frameTime + 2500L;
                        }
                        // With menuChoice 5, a 0x4020 bit is ignored while a selection exists.
                        // Otherwise it moves on to screen 530.
                        if ((tickKeys & 0x4020) != 0)
                        {
                            if (menuChoice == 5 && selection != -1)
                            {
                                break;
                            }
                            GameState.gotoScreen(530);
                            break;
                        }
                    }
                }
                // The pointer and keys are cleared by update after runMatchScreen, not here: the
                // tail below must still see bit 0x10000 (the back key) to open the game menu.
                break;

            // Camera view. Direction bits nudge the camera by 16384 along one axis, bits 0x8000,
            // 0x4020 or 1 close the view, and bit 0x8000 also zeroes spinOffset and resets
            // shotType.
            case 620:
                if (screenPhase == 0)
                {
                    gameMenuAllowed = true;
                    GameState.moveSpinOffset(0, 0);
                    bannerShown = true;

                    if (!challengeDemoActive)
                    {
                        leftSoftKeyTextId = 14;
                    }
                    // Entry starts the SceneOps special view for menuChoice 5, or for gameMode 1
                    // on tab 2. Updates hand the screen to infoBoxStep only while infoBoxOpen is
                    // also true.
                    if (menuChoice == 5 || gameMode == 1 && shotType == 2)
                    {
                        SceneOps.openInfoBox();
                    }
                    return;
                }
                if (screenPhase == 20)
                {
                    if (!challengeDemoActive)
                    {
                        leftSoftKeyTextId = 30;
                    }
                    bannerShown = false;
                    return;
                }
                if (screenPhase == 30)
                {
                    if (menuChoice != 5 && (gameMode != 1 || shotType != 2) || !infoBoxOpen)
                    {
                        if (menuChoice == 4 && challengeDemoActive)
                        {
                            SceneOps.autoChallengeViewStep();
                            if (challengeId == 29)
                            {
                                aimVector[0] = ScreenOps.aimComponent(0);
                                aimVector[1] = ScreenOps.aimComponent(1);
                                GameState.rotateAim(0);
                            }
                            gameMenuAllowed = true;
                        }
                        else
                        {
                            // Each of objects 35, 36 and 34 in table 56 shows its alternate frame
                            // when its tab is current. For example, shotType 1 gives frames 45,
                            // 51 and 43.
                            GameState.setObjectFrameAt(56, 35, shotType == 0 ? 46 : 45);
                            GameState.setObjectFrameAt(56, 36, shotType == 1 ? 51 : 50);
                            GameState.setObjectFrameAt(56, 34, shotType == 2 ? 44 : 43);
                            if ((tickKeys & 0x2040) != 0 || (touchPadKeys & 0x2040) != 0)
                            {
                                GameState.moveSpinOffset(16384, 0);
                            }
                            else if ((tickKeys & 0x1010) != 0 || (touchPadKeys & 0x1010) != 0)
                            {
                                GameState.moveSpinOffset(-16384, 0);
                            }
                            else if ((tickKeys & 0x404) != 0 || (touchPadKeys & 0x404) != 0)
                            {
                                GameState.moveSpinOffset(0, -16384);
                            }
                            else if ((tickKeys & 0x900) != 0 || (touchPadKeys & 0x900) != 0)
                            {
                                GameState.moveSpinOffset(0, 16384);
                            }
                            else
                            {
                                if ((tickKeys & 0x8000) != 0 || (tickKeys & 0x4020) != 0 || (tickKeys & 1) != 0)
                                {
                                    if ((tickKeys & 0x8000) != 0)
                                    {
                                        Rng.set(spinOffset, 0, 0);
                                        shotType = 0;
                                        aimDirty = true;
                                    }
                                    SceneOps.playSound(5);
                                    gameMenuAllowed = true;
                                    bannerShown = false;
                                    ScreenFlow.popScreen();
                                    return;
                                }
                                // Bit 0x10000 with gameMenuAllowed set opens the game menu. The same
                                // test repeats after the branches so it also covers the menuChoice
                                // 4 and special paths.
                                if (gameMenuAllowed && (tickKeys & 0x10000) != 0)
                                {
                                    SceneOps.playSound(5);
                                    ScreenFlow.openGameMenu();
                                    return;
                                }
                                // Until pendingEffect is set, idle updates re-apply the scroll with a
                                // zero step unless curveShot is on. In gameMode 1 on tab 2 they
                                // first run infoBoxIdleStep.
                                if (!pendingEffect)
                                {
                                    if (gameMode == 1 && shotType == 2)
                                    {
                                        SceneOps.infoBoxIdleStep();
                                    }
                                    if (!curveShot)
                                    {
                                        GameState.rotateAim(0);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        SceneOps.infoBoxStep();
                    }

                    if (gameMenuAllowed && (tickKeys & 0x10000) != 0)
                    {
                        ScreenFlow.openGameMenu();
                        return;
                    }
                    return;
                }
                break;

            // Meter screen. shotPower bounces between 0 and 16384 at a speed set by
            // scaleTable[equippedAimItem] and lastFrameMillis. A 0x4020 bit fixes it by pushing 540.
            case 530:
                if (screenPhase == 0)
                {
                    if (playingFrame)
                    {
                        aimGuideShown = true;
                    }
                    cueShown = true;
                    powerBarShown = true;
                    if (!challengeDemoActive && playingFrame)
                    {
                        leftSoftKeyTextId = 25;
                    }
                    shotPower = 0;
                    powerMeterDirection = 1;
                    cueStick.frameSet = 5;
                    return;
                }
                if (screenPhase == 20)
                {
                    aimGuideShown = false;
                    powerBarShown = false;
                    leftSoftKeyTextId = -1;
                    return;
                }
                if (screenPhase == 30)
                {
                    if (menuChoice == 4 && challengeDemoActive)
                    {
                        SceneOps.autoChallengePowerStep();
                    }
                    else
                    {
                        // The step is 11000 * scaleTable[equippedAimItem] / 100, multiplied by
                        // lastFrameMillis and shifted right by 10. For example, scale 100 with
                        // lastFrameMillis 1024 gives 11000 per update, so the level reaches 11000, then
                        // clamps to 16384 on the second update and turns back.
                        shotPower += powerMeterDirection * (11000 * scaleTable[equippedAimItem] / 100 * lastFrameMillis >> 10);

                        // Clamping at either end flips powerMeterDirection, so the next update moves
                        // the level back inside the range.
                        if (shotPower > 16384)
                        {
                            shotPower = 16384;
                            powerMeterDirection = -1;
                        }
                        if (shotPower < 0)
                        {
                            shotPower = 0;
                            powerMeterDirection = 1;
                        }
                        if ((tickKeys & 0x4020) != 0)
                        {
                            GameState.gotoScreen(540);
                        }
                        else if ((tickKeys & 0x8000) != 0 && playingFrame)
                        {
                            backFromPowerMeter = true;
                            GameState.gotoScreen(520);
                        }
                    }
                }
                break;

            // Entry switches cueStick to draw buffer 4, and leaving sets it back to 0 and
            // unlocks scrolling.
            case 540:
                if (screenPhase == 0)
                {
                    cueShown = true;
                    cueStick.frameSet = 4;
                    return;
                }
                if (screenPhase == 20)
                {
                    powerBarShown = false;
                    cueStick.frameSet = 0;
                    return;
                }
                // Waits until cueBackDistance is at most 57344. Then onFullPower(100) runs if
                // shotPower reached 14742, and 550 follows.
                if (screenPhase == 30 && cueBackDistance <= 57344)
                {
                    if (shotPower >= 14742)
                    {
                        SceneOps.onFullPower(100);
                    }
                    GameState.gotoScreen(550);
                }
                break;

            // Motion screen. Entry clears the outcome flags and starts cueBall's motion for
            // shotType. Updates end the motion on bit 0x8000, a frozen turn with sideController 0, or
            // timeout, always through runShotRules before 560.
            case 550:
                if (screenPhase == 0)
                {
                    isFinal = false;
                    cueBallPottedThisShot = false;
                    dirtyMap = false;
                    aimGuideShown = false;
                    cueShown = false;
                    gameMenuAllowed = true;

                    // leftSoftKeyTextId 13 is set unless challengeDemoActive is set, or the side is frozen with an sideController
                    // other than -1.
                    if (!challengeDemoActive && (!skipComputerShots || sideController[activeSide] == -1))
                    {
                        leftSoftKeyTextId = 13;
                    }

                    if (breakMade)
                    {
                        contactLogCursor = 0;
                        flagBits = 0;
                    }

                    // Motion starts only after isFinal, cueBallPottedThisShot and dirtyMap are cleared, and
                    // effects are cleared right after it starts.
                    launchBall(cueBall, false, shotType);
                    dirtyScene = false;
                    EffectNode.resetAll();

                    if (gameMode == 5)
                    {
                        shootoutStrokes[activeSide]++;
                    }
                    return;
                }
                if (screenPhase == 20)
                {
                    leftSoftKeyTextId = -1;
                    // On leaving, only a side with sideController -1 gets feedback. With neither flagBits
                    // 0x4000 nor 0x40000 and isFinal clear, cueBallPottedThisShot shows message 708. Otherwise,
                    // unless dirtyMap is set, playerFouled and noFoulAwardLost are set and music stops,
                    // which later blocks awards 24 and 1 in screen 580.
                    if (sideController[activeSide] == -1)
                    {
                        if ((flagBits & 0x4000) == 0 && (flagBits & 0x40000) == 0 && !isFinal)
                        {
                            if (cueBallPottedThisShot)
                            {
                                if (!dirtyMap)
                                {
                                    SceneOps.playSound(-1);
                                }
                                ScreenFlow.showTwoLineMessage(1, ScreenOps.loadText(708), null);
                            }
                        }
                        else if (!dirtyMap)
                        {
                            playerFouled = true;
                            noFoulAwardLost = true;
                            SceneOps.playSound(-1);
                            return;
                        }
                    }
                    return;
                }
                if (screenPhase == 30)
                {
                    // waitUntilReady runs before runShotRules. failCount counts ended turns whose
                    // sideController is 0, and the third one, outside freeze and menuChoice 1, shows
                    // prompt 677/678 on the way to 560.
                    if (!challengeDemoActive && ((tickKeys & 0x8000) != 0 || skipComputerShots && sideController[activeSide] == 0))
                    {
                        waitUntilReady();
                        GameState.runShotRules();

                        if (sideController[activeSide] == 0)
                        {
                            failCount++;
                        }

                        if (sideController[activeSide] == 0 && failCount == 3 && !skipComputerShots && menuChoice != 1)
                        {
                            ScreenFlow.queuePrompt(677, 678, 11, 560);
                            break;
                        }
                        GameState.gotoScreen(560);
                        break;
                    }
                    // Without an end bit, a timeout still ends the motion through runShotRules and
                    // 560.
                    boolean timeUp = ScreenOps.advanceMotion();
                    if (timeUp)
                    {
                        GameState.runShotRules();
                        GameState.gotoScreen(560);
                    }
                }
                break;

            // Turn result. Entry updates state unless wonBottom is set, parks cueBall and, in
            // gameMode 2, handles cells marked 9. Updates route onward using roundKind,
            // menuChoice, flagBits and the win flags.
            case 560:
                if (screenPhase == 0)
                {
                    GameState.setCurrentTable(56);

                    if (!wonBottom)
                    {
                        applyShotOutcome();
                    }

                    if (menuChoice == 5)
                    {
                        SceneOps.tutorialShotStart();
                    }

                    cueBall.timer = 0;
                    cueBall.vx = 0;
                    cueBall.vy = 0;
                    cueBall.frameSet = 5;
                    cueBall.view.setAnimation(5);
                    cueBall.state = 3;

                    if (respotPending)
                    {
                        respotPendingBalls();
                    }

                    // In gameMode 2 with flagBits 0x4000 or 0x40000, the first pass turns every 9
                    // in the current row into -1. A second pass then visits the row and removes each
                    // -1 entry, shifting the later entries down and decrementing pieceCounts.
                    if (gameMode == 2 && ((flagBits & 0x4000) != 0 || (flagBits & 0x40000) != 0))
                    {
                        boolean found = false;
                        for (int idx = 0; idx < pieceCounts[previousSide]; idx++)
                        {
                            if (cellGrid[previousSide][idx] == 9)
                            {
                                cellGrid[previousSide][idx] = -1;
                                found = true;
                            }
                        }
                        if (found)
                        {
                            for (int idx = 0; idx < pieceCounts[previousSide]; idx++)
                            {
                                if (cellGrid[previousSide][idx] == -1)
                                {
                                    for (int shift = idx + 1; shift < pieceCounts[previousSide]; shift++)
                                    {
                                        cellGrid[previousSide][shift - 1] = cellGrid[previousSide][shift];
                                    }
                                    pieceCounts[previousSide]--;
                                }
                            }
                        }
                    }
                    return;
                }
                if (screenPhase == 30)
                {
                    // With roundKind 3 and no opponent, the first time through (secondLagShot
                    // clear) eightBall moves to 229376 to the right of cueBall and is updated,
                    // while cueBall takes eightBall's old position (the lag's second shot). After
                    // that the frame starts, or a tie lags again.
                    if (roundKind == 3)
                    {
                        if (!playingFrame && !secondLagShot)
                        {
                            secondLagShot = true;
                            int savedX = eightBall.posX;
                            int savedY = eightBall.posY;

                            eightBall.posX = cueBall.posX + 229376;
                            eightBall.posY = cueBall.posY;
                            eightBall.enabled = false;
                            eightBall.moving = false;
                            eightBall.syncView();
                            cueBall.posX = savedX;
                            cueBall.posY = savedY;
                            ScreenFlow.routeToNextShot();
                            break;
                        }
                        if (!playingFrame)
                        {
                            // A decided lag (the rules named a side) starts the frame, a tie lags again.
                            setupMode(winningSide == -1);
                            ScreenFlow.routeToNextShot();
                            break;
                        }
                        setupMode(false);
                        ScreenFlow.routeToNextShot();
                        break;
                    }
                    if (menuChoice == 5)
                    {
                        SceneOps.tutorialShotDone();
                        break;
                    }
                    if (menuChoice == 4)
                    {
                        SceneOps.challengeShotDone();
                        break;
                    }
                    // With none of flagBits 8, 0x10 or 0x20 set, the match continues. Otherwise
                    // the round ends through 579 in gameMode 5, or through 580.
                    if ((flagBits & 8) == 0 && (flagBits & 0x20) == 0 && (flagBits & 0x10) == 0)
                    {
                        if (breakMade && tableOpen && menuChoice != 4 && menuChoice != 5 && gameMode == 1)
                        {
                            if (sideController[activeSide] == -1)
                            {
                                GameState.gotoScreen(720);
                                return;
                            }
                            // The random pick decides the order of assignGroups: 0 records (0, 1),
                            // and any other value records (1, 0).
                            int choice = Rng.randomRange(0, 2);
                            if (choice == 0)
                            {
                                assignGroups(0, 1);
                            }
                            else
                            {
                                assignGroups(1, 0);
                            }
                        }
                        // pushOutOffered and pushOutReplyPending (when wonBottom is clear) send a side with
                        // sideController -1 to 720. For any other sideController, pushOutOffered is cleared with
                        // pushOutTaken instead.
                        if (pushOutOffered && sideController[activeSide] == -1)
                        {
                            ScreenFlow.pushScreen(720);
                            return;
                        }
                        if (pushOutOffered && sideController[activeSide] != -1)
                        {
                            pushOutOffered = false;
                            pushOutTaken = false;
                        }
                        if (pushOutReplyPending && sideController[activeSide] == -1 && !wonBottom)
                        {
                            ScreenFlow.pushScreen(720);
                            return;
                        }
                        // wonBottom and pushOutReplyPending are cleared and the players switch only when
                        // the acting side's sideController is not -1.
                        if (wonBottom && sideController[activeSide] != -1)
                        {
                            pushOutReplyPending = false;
                            wonBottom = false;
                            switchPlayer();
                        }
                        ScreenFlow.routeToNextShot();
                        break;
                    }
                    if (gameMode == 5)
                    {
                        GameState.gotoScreen(579);
                        break;
                    }
                    GameState.gotoScreen(580);
                }
                break;

            case 579:
                runMatchIntro();
                break;

            // Round end. Entry shows the round message, plays track 15 or 17 by winningSide, checks
            // awards when that side's sideController is -1, and records the result. Updates wait for
            // textPanelTimeLeft to drop to 0 or below, then go to 320 (menuChoice 1) or 506.
            case 580:
                if (screenPhase == 0)
                {
                    boolean firstPlayer = winningSide == 0;
                    byte[] text;

                    if (menuChoice == 1)
                    {
                        drawText(702);
                        text = buildTemplate(336 + playerCharacters[firstPlayer ? 0 : 1]);
                        // If the template text for 336 plus the side's value measures over 220
                        // with fontSheets[0], the raw text is rebuilt with a newline appended and
                        // converted, and that version is shown instead.
                        if (measureText(fontSheets[0], text) > 220)
                        {
                            byte[] rawText = ScreenOps.loadText(336 + playerCharacters[firstPlayer ? 0 : 1]);
                            resetAndAppend(rawText);
                            SceneOps.appendText("\n");
                            byte[] tail = ScreenOps.textBuffer();
                            drawText(702);
                            text = ScreenOps.convertText(tail);
                        }
                    }
                    else
                    {
                        text = ScreenOps.loadText(firstPlayer ? 700 : 701);
                    }

                    ScreenFlow.showTwoLineMessage(1, text, null);
                    SceneOps.playSound(firstPlayer ? 15 : 17);

                    if (sideController[winningSide] == -1)
                    {
                        // Award 12 needs the round to end less than 120000 time units after
                        // matchStartTime. The difference is cast to int before the comparison.
                        if ((int) (frameTime - matchStartTime) < 120000)
                        {
                            SceneOps.unlockAward(12);
                        }
                        if (!playerFouled)
                        {
                            SceneOps.unlockAward(24);
                        }
                        if (!noFoulAwardLost && gameMode != 5)
                        {
                            SceneOps.unlockAward(1);
                        }
                        // The other side's index is (winningSide + 1) % 2, so 0 maps to 1 and 1
                        // maps to 0. Award 19 needs that side's sideController to be 0 and computerPottedOwnBall
                        // clear.
                        if (sideController[(winningSide + 1) % 2] == 0 && !computerPottedOwnBall)
                        {
                            SceneOps.unlockAward(19);
                            shutoutWinCount++;
                            SceneOps.storeTally();

                            if (shutoutWinCount == 3)
                            {
                                SceneOps.unlockAward(22);
                            }
                        }
                        if (noScratchYet)
                        {
                            SceneOps.unlockAward(27);
                        }
                        // Award 26 needs cueBallTouchedEightBall clear or eightBallContactCount equal to 1, gameMode
                        // other than 2 and 5, the side's consecutiveFouls entry not 3, and menuChoice other
                        // than 1.
                        if ((!cueBallTouchedEightBall || eightBallContactCount == 1) && gameMode != 2 && gameMode != 5 && consecutiveFouls[activeSide] != 3 && menuChoice != 1)
                        {
                            SceneOps.unlockAward(26);
                        }
                    }
                    computeResults();
                    return;
                }
                if (screenPhase == 30 && textPanelTimeLeft <= 0L)
                {
                    if (menuChoice == 1)
                    {
                        hintPromptOpened = false;
                        GameState.gotoScreen(320);
                        break;
                    }
                    GameState.gotoScreen(506);
                }
                break;

            // Entry writes 950272 and -2408448 into cueBall.colors, the same pair that screen
            // 600 places the piece at in breakMade. Updates push 510.
            case 590:
                if (screenPhase == 0)
                {
                    cueBall.startPos[0] = 950272;
                    cueBall.startPos[1] = -2408448;
                    return;
                }
                if (screenPhase == 20)
                {
                    return;
                }
                GameState.gotoScreen(510);
                break;

            // Entry saves cueBall's position in savedCueBallPos, moves the piece to a start point,
            // records that point in computerCueBallPos and puts the piece back. Each update loads the
            // computerCueBallPos point, works on it and stores it back before restoring the saved position.
            case 600:
                if (screenPhase == 0)
                {
                    cueBall.state = 3;
                    Rng.set(savedCueBallPos, cueBall.posX, cueBall.posY);

                    if (breakMade)
                    {
                        cueBall.posX = 950272;
                        cueBall.posY = -2408448;
                    }
                    else
                    {
                        // Each spawnTable row has 14 ints. For example, playerCharacters[1] = 2 reads
                        // entries 37 and 38.
                        cueBall.posX = spawnTable[playerCharacters[1] * 14 + 9];
                        cueBall.posY = spawnTable[playerCharacters[1] * 14 + 10];
                    }

                    GameState.resetTurn();
                    ruleStateIndex = 0;
                    nextRuleState[0] = 0;
                    SceneOps.computerTurnStep(0, 0, false);
                    Rng.set(computerCueBallPos, cueBall.posX, cueBall.posY);
                    thinkingShown = true;
                    thinkingView.reset();

                    if (firstItemEffect > 0)
                    {
                        thinkingView.setAnimation(1);
                    }
                    else
                    {
                        thinkingView.setAnimation(0);
                    }

                    if (gameMode == 5 && breakMade)
                    {
                        // In gameMode 5 with breakMade, random points are drawn until one is not
                        // blocked. posY is kept negative to match the -posY bounds test below.
                        // nextRuleState[0] becomes -1, so the update's end test waits only on the
                        // timer.
                        do
                        {
                            cueBall.posX = Rng.randomRange(253952, 1646592);
                            cueBall.posY = -Rng.randomRange(2416640, 3072000);
                        }
                        while (EffectNode.isBlocked(cueBall));

                        Rng.set(computerCueBallPos, cueBall.posX, cueBall.posY);
                        nextRuleState[ruleStateIndex] = -1;
                    }

                    cueBall.setPosition(savedCueBallPos[0], savedCueBallPos[1]);
                    return;
                }
                if (screenPhase == 20)
                {
                    thinkingShown = false;
                    cueBall.setPosition(savedCueBallPos[0], savedCueBallPos[1]);
                    return;
                }
                if (screenPhase == 30)
                {
                    cueBall.setPosition(computerCueBallPos[0], computerCueBallPos[1]);

                    if (gameMode != 5 || !breakMade)
                    {
                        SceneOps.computerTurnStep(nextRuleState[ruleStateIndex], 1, true);
                    }

                    if (nextRuleState[ruleStateIndex] == -1 && thinkingView.isFinished())
                    {
                        // When the timer finishes at a -1 entry, an unblocked point ends the
                        // screen. With cueBallPlaced clear, the point is copied into colors and 510
                        // follows, and otherwise 610 follows. A blocked point is pushed by 81920
                        // in x instead.
                        if (!EffectNode.isBlocked(cueBall))
                        {
                            if (!cueBallPlaced)
                            {
                                Rng.set(cueBall.startPos, cueBall.posX, cueBall.posY);
                                cueBall.setPosition(savedCueBallPos[0], savedCueBallPos[1]);
                                GameState.gotoScreen(510);
                                return;
                            }
                            placingHand.frameSet = 0;
                            cueBall.setPosition(savedCueBallPos[0], savedCueBallPos[1]);
                            GameState.gotoScreen(610);
                            return;
                        }

                        cueBall.nudge(81920, 0);
                        // Leaving x from -98304 to 1998848, or -posY from -81920 to 3424256,
                        // allowing a 57344 margin, puts the piece back at its spawnTable point.
                        if (cueBall.posX + 57344 < -98304 || cueBall.posX - 57344 > 1998848 || -cueBall.posY + 57344 < -81920
                                || -cueBall.posY - 57344 > 3424256)
                        {
                            cueBall.posX = spawnTable[playerCharacters[1] * 14 + 9];
                            cueBall.posY = spawnTable[playerCharacters[1] * 14 + 10];
                        }
                    }
                    Rng.set(computerCueBallPos, cueBall.posX, cueBall.posY);
                    cueBall.setPosition(savedCueBallPos[0], savedCueBallPos[1]);
                }
                break;

            // Entry resets the selection and the overlay and starts thinkingView in state 1 when
            // firstItemEffect is positive, or in state 0 otherwise.
            case 610:
                if (screenPhase == 0)
                {
                    GameState.resetTurn();
                    ruleStateIndex = 0;
                    nextRuleState[0] = 0;
                    SceneOps.computerTurnStep(0, 0, false);
                    gameMenuAllowed = true;
                    cueShown = true;
                    thinkingShown = true;
                    thinkingView.reset();

                    if (firstItemEffect > 0)
                    {
                        thinkingView.setAnimation(1);
                        return;
                    }
                    thinkingView.setAnimation(0);
                    return;
                }
                if (screenPhase == 20)
                {
                    thinkingShown = false;
                    return;
                }
                // Updates do nothing while ScreenOps.isBusy() reports true.
                if (screenPhase == 30 && !ScreenOps.isBusy())
                {
                    SceneOps.computerTurnStep(nextRuleState[ruleStateIndex], 1, true);

                    if (nextRuleState[ruleStateIndex] == -1 && thinkingView.isFinished())
                    {
                        // wonBottom queues text 676 and goes straight to 560. Otherwise
                        // pushOutReplyPending is cleared and 540 follows.
                        if (wonBottom)
                        {
                            queueTextAt(2, 676, -1);
                            GameState.gotoScreen(560);
                            return;
                        }
                        pushOutReplyPending = false;
                        GameState.gotoScreen(540);
                    }
                }
                break;

            case 630:
                // Runs before the event branches, so it applies on entry, leave and every update.
                if ((menuChoice == 4 || menuChoice == 5) && activeSide == 1)
                {
                    bannerShown = false;
                    gameMenuAllowed = false;
                }
                if (screenPhase == 0)
                {
                    // The meter starts on side 1 when startsSecond is set and uses meterStart as
                    // its lookup key.
                    activeSide = startsSecond ? 1 : 0;
                    dialogueBoxOpen = true;
                    leftSoftKeyTextId = 16;
                    pagedTextId = meterStart;
                    pagedTextPage = 0;
                    GameState.setCurrentTable(56);
                    pagedTextHasMore = pagedTextPage < ScreenOps.countTextPages(72, pagedTextId) - 1;
                    return;
                }
                if (screenPhase == 20)
                {
                    gameMenuAllowed = true;
                    dialogueBoxOpen = false;
                    leftSoftKeyTextId = -1;
                    return;
                }
                // Without bit 0x4020 or 0x8000, a 0x900 bit steps pagedTextPage while pagedTextHasMore is
                // set. Either of those bits hands the turn to side 0, closes the menu and sets
                // hintDismissed.
                if ((tickKeys & 0x4020) == 0 && (tickKeys & 0x8000) == 0)
                {
                    if ((tickKeys & 0x900) != 0 && pagedTextHasMore)
                    {
                        pagedTextPage++;
                        pagedTextHasMore = pagedTextPage < ScreenOps.countTextPages(72, pagedTextId) - 1;
                        ScreenOps.markRepaint();
                    }
                    break;
                }
                activeSide = 0;
                ScreenFlow.popScreen();
                hintDismissed = true;
                break;

            case 640:
                if (screenPhase == 0)
                {
                    // Entry pushes 400 when hasUnlock is set. In gameMode 2 it also queues text
                    // 690 once, with helpShown preventing a repeat. Both need lessonChainActive. The
                    // first update then goes to 650.
                    if (lessonChainActive && (hasUnlock || gameMode == 2 && !helpShown))
                    {
                        if (hasUnlock)
                        {
                            GameState.gotoScreen(400);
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
                if (screenPhase == 30)
                {
                    GameState.gotoScreen(650);
                    return;
                }
                break;

            case 650:
                if (screenPhase == 0)
                {
                    // A loaded game outside menuChoice 1 and 5 first shows prompt 60/648. matchStartHintPending
                    // is cleared and progress saved, so the prompt is not shown again.
                    if (matchStartHintPending && menuChoice != 5 && menuChoice != 1)
                    {
                        ScreenFlow.queuePrompt(60, 648, 6, 400);
                        matchStartHintPending = false;
                        SceneOps.saveProgress();
                        break;
                    }
                    if (menuChoice == 3)
                    {
                        if (!musicEnabled)
                        {
                            SceneOps.playSound(venueMusicId);
                        }

                        // For menuChoice 3, reaching the threshold for rivalCharacter in cashTotal
                        // goes to 700. Otherwise pendingStake and betAmount reset and the meter
                        // screen 505 starts.
                        if (cashTotal >= rivalMinBets[rivalCharacter - 1])
                        {
                            GameState.gotoScreen(700);
                            break;
                        }

                        pendingStake = 0;
                        betAmount = 0;
                        GameState.gotoScreen(505);
                        break;
                    }
                    if (menuChoice == 5)
                    {
                        GameState.gotoScreen(800);
                        break;
                    }
                    if (menuChoice == 4)
                    {
                        GameState.gotoScreen(810);
                        break;
                    }
                    // menuChoice 3, 4 and 5 were routed above, so every remaining choice except 1
                    // goes to 505. menuChoice 1 plays venueMusicId when musicEnabled is clear and then
                    // advances.
                    if (menuChoice != 1 && menuChoice != 3)
                    {
                        GameState.gotoScreen(505);
                        return;
                    }
                    if (!musicEnabled)
                    {
                        SceneOps.playSound(venueMusicId);
                    }
                    ScreenFlow.routeToNextShot();
                }
                break;

            // Three-item menu, set up again on every event. 0x900 and 0x404 move the cursor with
            // wraparound, 0x10000 closes it, and 0x4020 uses the item under the cursor if its
            // count is positive.
            case 660:
                GameState.handleArrowButtonsAt(56, 78, 79, 0);
                ScreenOps.applyButtons(56, 78, 79, 0);
                leftSoftKeyTextId = 14;

                if ((tickKeys & 0x900) != 0)
                {
                    if (itemMenuCursor == 2)
                    {
                        itemMenuCursor = 0;
                    }
                    else
                    {
                        itemMenuCursor++;
                    }
                    ScreenOps.markRepaint();
                }
                if ((tickKeys & 0x404) != 0)
                {
                    if (itemMenuCursor == 0)
                    {
                        itemMenuCursor = 2;
                    }
                    else
                    {
                        itemMenuCursor--;
                    }
                    ScreenOps.markRepaint();
                }
                if ((tickKeys & 0x10000) != 0)
                {
                    SceneOps.playSound(5);
                    exitPending = false;
                    ScreenFlow.popScreen();
                    return;
                }
                // Item 0 is refused while firstItemEffect is above 0. A used item costs one from
                // itemCounts and clears exitPending before its effect runs.
                if ((tickKeys & 0x4020) != 0 && itemCounts[itemMenuCursor] > 0 && (firstItemEffect <= 0 || itemMenuCursor != 0))
                {
                    itemCounts[itemMenuCursor]--;
                    exitPending = false;

                    if (itemMenuCursor == 0)
                    {
                        ScreenFlow.popScreen();
                        // Closing the menu first, then setting firstItemEffect to 3, makes screens 600
                        // and 610 start thinkingView in state 1.
                        firstItemEffect = 3;
                        break;
                    }
                    if (itemMenuCursor == 1)
                    {
                        ScreenFlow.popScreen();
                        // screenId is set to 660 just before 510 is pushed.
                        screenId = 660;
                        GameState.gotoScreen(510);
                        break;
                    }
                    if (itemMenuCursor == 2)
                    {
                        ScreenFlow.popScreen();
                        // Walks the nodes after cueBall while their kind is at most 15. Each
                        // node that is not moving is moved to random points until it is no longer
                        // blocked.
                        for (EffectNode node = cueBall.next; node != null && node.number <= 15; node = node.next)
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
                        aimDirty = true;
                    }
                }
                break;

            case 700:
                ScreenFlow.runStakeScreen();
                break;

            case 710:
                ScreenFlow.runCoinToss();
                break;

            case 720:
                ScreenFlow.runTurnQuestion();
                break;

            // Entry queues text lessonTextIds[0] and clears hintDismissed. Each update shows hint
            // lessonTextIds[1] for side 1 while hintDismissed is false, and advances once it is true.
            case 800:
                if (screenPhase == 0)
                {
                    queueTextAt(1, lessonTextIds[0], -1);
                    hintDismissed = false;
                    return;
                }
                if (screenPhase == 20)
                {
                    break;
                }
                if (!hintDismissed)
                {
                    activeSide = 1;
                    SceneOps.showHint(lessonTextIds[1], true);
                    break;
                }
                ScreenFlow.routeToNextShot();
                break;

            // With challengeDemoActive set, entry clears hintDismissed and advances at once. Otherwise it
            // queues text 102 + challengeId.
            case 810:
                if (screenPhase == 0)
                {
                    if (challengeDemoActive)
                    {
                        hintDismissed = false;
                        ScreenFlow.routeToNextShot();
                        return;
                    }

                    queueTextAt(2, 102 + challengeId, -1);
                    hintDismissed = false;
                    return;
                }
                if (screenPhase != 20)
                {
                    if (!hintDismissed)
                    {
                        activeSide = 1;
                        // Maps challengeId to an index added to 539: 29 gives 30, 30 gives 32, 31
                        // gives 14, 3, 14 and 25 give 2, 4 gives 3, 15, 17 and 27 give 12, 28
                        // gives 18, and 11 gives 4. Other levels are used as they are, so challengeId
                        // 30 shows hint 571.
                        int levelIndex = challengeId;

                        if (challengeId == 29)
                        {
                            levelIndex++;
                        }
                        if (challengeId == 30)
                        {
                            levelIndex += 2;
                        }
                        if (challengeId == 31)
                        {
                            levelIndex = 14;
                        }
                        if (challengeId == 3 || challengeId == 14 || challengeId == 25)
                        {
                            levelIndex = 2;
                        }
                        if (challengeId == 4)
                        {
                            levelIndex = 3;
                        }
                        if (challengeId == 27 || challengeId == 15 || challengeId == 17)
                        {
                            levelIndex = 12;
                        }
                        if (challengeId == 28)
                        {
                            levelIndex = 18;
                        }
                        if (challengeId == 11)
                        {
                            levelIndex = 4;
                        }
                        SceneOps.showHint(539 + levelIndex, true);
                        break;
                    }
                    hintDismissed = false;
                    ScreenFlow.routeToNextShot();
                }
                break;

            // Entry queues text 66. Updates and other events apart from leave run
            // introNoticeStep.
            case 820:
                if (screenPhase == 0)
                {
                    queueTextAt(1, 66, -1);
                    break;
                }
                if (screenPhase != 20)
                {
                    SceneOps.introNoticeStep();
                }
                break;

            default:
                break;
        }

        // cacheBallsInBackground turns on only once tableRedrawFrames is 0, outside menuChoice 1, on 520 or 530; ball in
        // hand (510) draws the balls each frame over its area. Otherwise, unless matchMenuOpen is
        // set, it turns off, and a set ballsCachedInBackground flag is cleared with table 55 drawn again.
        if (tableRedrawFrames == 0 && menuChoice != 1 && (screenId == 520 || screenId == 530))
        {
            cacheBallsInBackground = true;
        }
        else if (!matchMenuOpen)
        {
            cacheBallsInBackground = false;
            if (ballsCachedInBackground)
            {
                ballsCachedInBackground = false;
                GameState.setCurrentTable(55);
                GameState.updateObjects(true);
            }
        }
        // ballNumbersShown survives only while screen 520 is current, the deadline has not passed, and
        // scrollDelta still equals the side's start Y.
        if (frameTime >= ballNumbersUntil || screenId != 520 || scrollDelta != startY[activeSide])
        {
            ballNumbersShown = false;
        }
        // From any screen from 500 to 899, bit 0x10000 with gameMenuAllowed set and overlayShown clear
        // opens the game menu. Cases that returned early, or spent the press, never reach this test.
        if (screenId >= 500 && screenId < 900 && gameMenuAllowed && (tickKeys & 0x10000) != 0 && !overlayShown)
        {
            ScreenFlow.openGameMenu();
        }
    }


    /*
     * Runs a Canvas game whose state lives in static fields shared across the game's classes. update()
     * picks one per-tick logic path from pause, prompt, full-screen, layoutMode and screenId, and
     * render() picks the matching paint routine, then draws the popup box and the notice or prompt
     * overlay. Text messages go into five parallel arrays with at most eight entries, and queuedMessageCount is
     * both the count and the next free slot. loadTables parses the binary "/table" resource into
     * tableData and builds EffectNode entities from it. freeResources releases all of them and resets
     * the slot counters, so it must run before loadTables is called again.
     */
    static void drawOverlay(final Graphics g) 
    {
        // the softkey label is hidden on these screens and while messages are queued
        if (screenId != 300 && screenId != 280 && screenId != 60 && screenId != 320 && screenId != 360 && screenId != 506 && screenId != 350 && screenId != 579 && (screenId != 560 || screenId == 560 && textPanelTimeLeft > 0L) && screenId != 400 && !infoBoxOpen && screenId != 800 && tossPhase != 1 && screenId != 505 && screenId != 506 && (screenId != 500 || screenId == 500 && screenPhase != 0) && queuedMessageCount <= 0 || screenId == 620)
        {
            // leftSoftKeyPressed switches between frames 54 and 55.
            sprites[100].paintFrame(screenGraphics, leftSoftKeyPressed ? 55 : 54, 10, 0, 8);
        }
        switch (screenId) {
            case 500:
                return;
            case 510:
                return;
            case 520:
                // The bottom-right button is skipped only when menuChoice is 5 and a selection is
                // set.
                if (menuChoice != 5 || selection == -1) drawShootButton();
                if (playingFrame) {
                    drawMenuButtons();
                } else {
                    leftSoftKeyTextId = 30;
                }
                if (gameMode != 1)
                    sprites[100]
                            .paintFrame(screenGraphics, ballNumbersButtonPressed ? 78 : 77, 250, 10, 8);
                // ballNumbersButtonPressed is cleared right after frame 78 has been drawn, so the highlighted frame
                // shows for only one paint.
                if (ballNumbersButtonPressed) {
                    ballNumbersButtonPressed = !ballNumbersButtonPressed;
                    return;
                }
                break;
            case 530:
                drawShootButton();
                break;
            case 620:
                drawDirectionPad();
                // A press inside the 40 by 40 square in the top-left corner starts
                // ScreenFlow.openGameMenu.
                if (hitTestPress(0, 0, 40, 40)) {
                    ScreenFlow.openGameMenu();
                    return;
                }
                return;

        }

    }
    /**
     * Draws one button 25 pixels in from the bottom-right corner, using frame 57 while shootButtonPressed is
     * set and 56 otherwise.
     */
    private static void drawShootButton() {
        sprites[100].paintFrame(screenGraphics,
                shootButtonPressed ? 57 : 56,
                screenWidth - 25,
                screenHeight - 25, 8);
    }

    /**
     * Draws a row of buttons 20 pixels above the bottom edge at x positions 60, 115, 180 and 242;
     * each one uses its highlighted frame while its flag is set.
     */
    private static void drawMenuButtons() {
        sprites[100].paintFrame(screenGraphics,
                dirRight ? 74 : 73,
                115,
                screenHeight - 20, 8);
        sprites[100].paintFrame(screenGraphics,
                dirLeft ? 72 : 71,
                60,
                screenHeight - 20, 8);
        // When menuChoice is 5 the button at x 180 needs lessonIndex nonzero and actionLocked clear.
        // For example, with lessonIndex 2 and actionLocked true the outer test passes but neither
        // inner branch draws. For any other menuChoice it needs both locks clear.
        if (!actionLocked && !challengeDemoActive && menuChoice != 5 || menuChoice == 5 && lessonIndex != 0) {
            if (!actionLocked && menuChoice == 5) {
                sprites[100].paintFrame(screenGraphics,
                        shotSettingsButtonPressed ? 65 : 64,
                        180,
                        screenHeight - 20, 8);
            } else if (menuChoice != 5) {
                sprites[100].paintFrame(screenGraphics,
                        shotSettingsButtonPressed ? 65 : 64,
                        180,
                        screenHeight - 20, 8);
            }
        }
        if (breakMade
                && (menuChoice == 3 || menuChoice == 0 || menuChoice == 2)
                && !challengeDemoActive) {
            sprites[100].paintFrame(screenGraphics,
                    itemsButtonPressed ? 53 : 52,
                    242,
                    screenHeight - 20, 8);
        }
    }
    private static void drawDirectionPad() {
        // Tab 2 gets no direction pad. On other tabs the base frame 66 is drawn first, then one
        // overlay frame for each pressed direction, so two directions can show as pressed at once.
        if (shotType != 2) {
            sprites[100].paintFrame(screenGraphics,
                    66,
                    75,
                    screenHeight - 40, 8);
            if (dirUp) {
                sprites[100].paintFrame(screenGraphics,
                        67,
                        75,
                        screenHeight - 40, 8);
            }
            if (dirDown) {
                sprites[100].paintFrame(screenGraphics,
                        68,
                        75,
                        screenHeight - 40, 8);
            }
            if (dirRight) {
                sprites[100].paintFrame(screenGraphics,
                        70,
                        75,
                        screenHeight - 40, 8);
            }
            if (dirLeft) {
                sprites[100].paintFrame(screenGraphics,
                        69,
                        75,
                        screenHeight - 40, 8);
            }
        }
        // This button at (20, screenHeight - 20) is drawn on every tab.
        sprites[100].paintFrame(screenGraphics
                ,spinResetButtonPressed ? 61 : 60,
                20,
                screenHeight - 20, 8);
    }

    /**
     * Adds a message holding the caller's byte array. Once eight are queued, further calls are
     * dropped without notice, and a negative delay becomes 5000.
     */
    static void queueMessage(final int boxType, final byte[] data,
                             int delay, final int arg) {
        if (queuedMessageCount >= 8) {
            return;
        }
        if (delay < 0) {
            delay = 5000;
        }
        msgIds[queuedMessageCount] = boxType;
        msgData[queuedMessageCount] = data;
        msgDelay[queuedMessageCount] = delay;
        // The stamp comes from the slot index before queuedMessageCount is incremented.
        msgStamp[queuedMessageCount] = ScreenOps.messageBoxType(queuedMessageCount);
        msgArg[queuedMessageCount] = arg;
        queuedMessageCount++;
    }

    /**
     * Queues template text with no extra argument; msgArg gets -1.
     */
    static void queueTextAt(final int boxType, final int textId, final int delay) {
        queueTextWithIndex(boxType, textId, delay, -1);
    }

    /**
     * Like queueMessage, but the bytes are the expanded template src read from the shared text
     * buffer. Nothing is queued in gameMode 5 or when eight messages are waiting.
     */
    private static void queueTextWithIndex(final int boxType, final int textId,
                                    final int delay, final int arg) {
        if (gameMode == 5) {
            return;
        }
        if (queuedMessageCount >= 8) {
            return;
        }
        int effectiveDelay;
        effectiveDelay = delay;
        if (delay < 0) {
            effectiveDelay = 5000;
        }
        // The template has to be expanded before textBuffer() is read on the next lines, because
        // that call returns what queueTemplate produced.
        queueTemplate(textId);
        msgIds[queuedMessageCount] = boxType;
        msgData[queuedMessageCount] = ScreenOps.textBuffer();
        msgDelay[queuedMessageCount] = effectiveDelay;
        msgStamp[queuedMessageCount] = ScreenOps.messageBoxType(queuedMessageCount);
        msgArg[queuedMessageCount] = arg;
        queuedMessageCount++;
    }

    /**
     * Screens 300 and 20 set menuMusicAllowed before the pause check. After that, the first matching case
     * takes the whole tick: paused, one-shot challenge, pending prompt, full screen, layoutMode 1,
     * and then screenId.
     */
    private static void update() 
    {
        if (screenId == 300) {
            menuMusicAllowed = false;
        } else if (screenId == 20) {
            menuMusicAllowed = true;
        }
        // Any exception thrown in this tick is caught and dropped, so the tick just ends and the
        // next one runs normally.
        try {
            if (pausedFlag) {
                return;
            }
            handleScreenTouches();

            if (resumeTransitionPending) {
                // The flag is cleared before the transition runs, so the transition happens only
                // once for each time the flag is set.
                resumeTransitionPending = false;
                ScreenFlow.openGameMenu();
                return;
            }
            // A pending prompt takes over the tick on every screen except 300.
            if (screenId != 300 && ScreenOps.hasPrompt()) {
                SceneOps.updatePrompt();
                clearPointer();
                return;
            }
            if (resumeTickPending && screenId != 5 && screenId != 0) {
                ScreenOps.updateFullScreen();
                clearPointer();
                return;
            }
            // Applied before the layoutMode test, so layoutMode 1 also gets its layout before
            // runMatchScreen runs.
            ScreenOps.mergePressedKeys(layoutMode);
            if (layoutMode == 1) {
                runMatchScreen();
                clearPointer();
                return;
            }
            switch (screenId) {
                case 0:
                    SceneOps.updateScreen0();
                    break;
                case 5:
                    ScreenOps.updateScreen5();
                    break;
                case 10:
                    ScreenOps.updateScreen10();
                    break;
                case 20:
                    runLoadPhase();
                    break;
                case 25:
                    ScreenOps.updateScreen25();
                    break;
                case 30:
                    ScreenFlow.runSoundQuestion();
                    break;
                case 40:
                    debugLog = true;
                    ScreenFlow.runSplashScreen();
                    break;
                case 50:
                    runMainMenu();
                    break;
                case 60:
                    ScreenFlow.runPromptScreen();
                    break;
                case 70:
                    ScreenFlow.runOptionsMenu();
                    break;
                case 71:
                    runOptionsMenu();
                    break;
                case 80:
                    ScreenFlow.runGameTypeSelect();
                    break;
                case 90:
                    ScreenFlow.runCharacterSelect();
                    break;
                case 110:
                    ScreenFlow.runCareerHub();
                    break;
                case 114:
                    ScreenFlow.runCareerLoader();
                    break;
                case 116:
                    ScreenFlow.runMenuLoader();
                    break;
                case 118:
                    ScreenFlow.runAssetLoader();
                    break;
                case 120:
                    ScreenFlow.runHelpMenu();
                    break;
                case 130:
                    ScreenFlow.runLessonSelect();
                    break;
                case 150:
                    ScreenFlow.runCareerPlayerSelect();
                    break;
                case 160:
                    ScreenFlow.runCareerWelcome();
                    break;
                case 170:
                    ScreenFlow.runChallengeSetSelect();
                    break;
                case 180:
                    ScreenFlow.runChallengeSelect();
                    break;
                case 200:
                    ScreenFlow.runTournamentBracket();
                    break;
                case 210:
                    ScreenFlow.runVersusScreen();
                    break;
                case 230:
                    ScreenFlow.runVenueSelect();
                    break;
                case 240:
                    ScreenFlow.runHelpPage();
                    break;
                case 260:
                    ScreenFlow.runAchievementList();
                    break;
                case 270:
                    ScreenFlow.runShop();
                    break;
                case 290:
                    ScreenOps.updateScreen290();
                    break;
                case 330:
                    ScreenFlow.runPurchaseDone();
                    break;
                case 370:
                    ScreenFlow.runMatchLoader();
                    break;
                case 390:
                    ScreenFlow.runTournamentWon();
                    break;
                case 440:
                    ScreenFlow.runCareerComplete();
                    break;
                case 1000:
                    initBackBuffer();
                    break;
                default:
                    break;
            }
            // Only the screenId path reaches here, so updatesThisFrame does not advance on the prompt,
            // full-screen or layoutMode early returns.
            clearPointer();
            updatesThisFrame++;
        } catch (final Exception e) {
        }
    }

    static void drawBackground(final Graphics g) {
        SpriteSheet.clip(g, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Paints one frame, either into the back buffer or straight onto target. The chosen screen is
     * painted first, then the popup, then the buffered image, then at most one overlay.
     */
    private static void render(final Graphics target) 
    {
        if (frameStamp < 0L) {
            frameStamp = System.currentTimeMillis();
        }
        final long frameGap;
        // A gap of more than 3000 ms between frames, for example a stamp of 10000 and a current
        // time of 14000, gives an offset of 4000, which triggers a pause followed by a resume.
        if ((frameGap = System.currentTimeMillis() - frameStamp) > 3000L) {
            pauseGame();
            resumeGame();
        }
        frameStamp = System.currentTimeMillis();
        try {
            // nowTicks advances only while input is unlocked.
            if (!matchMenuOpen) {
                nowTicks++;
            }
            // When double buffering is on and the back buffer exists, every paint routine draws
            // through screenGraphics into the buffer instead of target.
            if (Config.doubleBuffered && bufferGraphics != null) {
                screenGraphics = bufferGraphics;
            } else {
                screenGraphics = target;
            }
            if (layoutMode == 1) {
                ScreenFlow.dispatchScreen();
            } else {
                switch (screenId) {
                    case 0:
                        SceneOps.paintScreen0();
                        break;
                    case 10:
                        ScreenOps.paintScreen10();
                        break;
                    case 20:
                        ScreenFlow.drawLoadingScreen();
                        break;
                    case 25:
                        ScreenOps.paintScreen25();
                        break;
                    case 30:
                        ScreenFlow.drawSoundQuestion();
                        break;
                    case 40:
                        ScreenFlow.drawSplashScreen();
                        break;
                    case 50:
                        ScreenFlow.drawMainMenu();
                        break;
                    case 60:
                        ScreenFlow.drawPromptScreen();
                        break;
                    case 70:
                        ScreenFlow.drawOptionsMenu();
                        break;
                    case 71:
                        drawOptionsMenu();
                        break;
                    case 80:
                        ScreenFlow.drawGameTypeSelect();
                        break;
                    case 90:
                        ScreenFlow.drawCharacterSelect();
                        break;
                    case 110:
                        ScreenFlow.drawCareerHub();
                        break;
                    case 114:
                    case 116:
                    case 118:
                        ScreenFlow.drawAssetLoading();
                        break;
                    case 120:
                        ScreenFlow.drawHelpMenu();
                        break;
                    case 130:
                        ScreenFlow.drawLessonSelect();
                        break;
                    case 150:
                        ScreenFlow.drawCareerPlayerSelect();
                        break;
                    case 160:
                        ScreenFlow.drawCareerWelcome();
                        break;
                    case 170:
                        ScreenFlow.drawChallengeSetSelect();
                        break;
                    case 180:
                        ScreenFlow.drawChallengeSelect();
                        break;
                    case 200:
                        ScreenFlow.drawTournamentBracket();
                        break;
                    case 210:
                        ScreenFlow.drawVersusScreen();
                        break;
                    case 230:
                        ScreenFlow.drawVenueSelect();
                        break;
                    case 240:
                        ScreenFlow.drawHelpPage();
                        break;
                    case 260:
                        ScreenFlow.drawAchievementList();
                        break;
                    case 270:
                        ScreenFlow.drawShop();
                        break;
                    case 290:
                        ScreenFlow.drawScrollingCredits();
                        break;
                    case 330:
                        ScreenFlow.drawPurchaseDone();
                        break;
                    case 370:
                        ScreenFlow.drawMatchLoading();
                        break;
                    case 390:
                        ScreenFlow.drawTournamentWon();
                        break;
                    case 440:
                        ScreenFlow.drawCareerComplete();
                        break;
                    case 1000:
                        InputCheck.paint(screenGraphics);
                        break;
                    default:
                        break;
                }
            }

            if (cheatNoticeTimer > 0) {
                int dy;
                dy = 0;

                screenGraphics.setColor(0);
                // The box is 180 pixels wide, starting 90 pixels left of center. With a width of
                // 240 it runs from x 30 to 210. Its height is popupHeight + 20, ending 10 pixels
                // below the vertical center.
                SpriteSheet.fillRect(screenGraphics,
                        (screenWidth >> 1) - 80 - 10,
                        (screenHeight >> 1) - popupHeight - 10, 180,
                        popupHeight + 20);
                screenGraphics.setColor(255);
                SpriteSheet.drawBox(screenGraphics,
                        (screenWidth >> 1) - 80 - 10,
                        (screenHeight >> 1) - popupHeight - 10, 180,
                        popupHeight + 20);

                drawTextRecord(screenGraphics, fontSheets, null, cheatNoticeTextIds[cheatNoticeIndex],
                        0, screenWidth >> 1, screenHeight >> 1, 33);
                // The cheat's notice stays up for cheatNoticeTimer ms, run down on the frames' time.
                cheatNoticeTimer -= lastFrameMillis;
            }
            // In double-buffered mode this image is copied onto target after all painting into the
            // buffer is done, turned a quarter clockwise onto the portrait canvas: the picture's
            // (x, y) lands on (240 - y, x), the inverse of the pointer's rotation.
            if (Config.doubleBuffered && rotatedFrameImage != null) {
                target.drawRegion(rotatedFrameImage, 0, 0, screenWidth, screenHeight, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, 0, 0, 0);
            }
            // The notice is checked before the prompt, so when both are pending only the notice is
            // painted in this frame.
            if (ScreenOps.hasNotice()) {
                SceneOps.paintNotice();
                overlayShown = true;
                return;
            }
            if (ScreenOps.hasPrompt()) {
                SceneOps.paintPrompt();
                overlayShown = true;
                return;
            }
            overlayShown = false;
        } catch (final Exception e) {
        }
    }

    /**
     * Loads text src into the shared output and replaces each "$a" or "$b" with chunk 336 + num.
     * For example, with "X$aY", pos 1 appends "X", then the chunk, and sets dst to 3. The final
     * call appends "Y". A '$' followed by any other byte is kept inside the next copied segment.
     */
    private static void queueTemplate(final int textId) {
        int copyStart;
        int segStart;
        byte sourceText[];
        int pos;
        int segLength;

        copyStart = 0;
        outLength = 0;
        sourceText = ScreenOps.loadText(textId);

        // "$a" and "$b" insert the entry of the active and of the other side
        for (pos = 0; pos < sourceText.length; pos++) {
            if (sourceText[pos] == '$') {
                if (sourceText[pos + 1] == 'a') {
                    int character;
                    character = playerCharacters[activeSide];
                    // Side 1 with menuChoice 3 shows its value through ScreenOps.mapCharacter
                    // instead of the raw count.
                    if (activeSide == 1 && menuChoice == 3) {
                        character = ScreenOps.mapCharacter(playerCharacters[activeSide]);
                    }
                    segStart = copyStart;
                    segLength = pos - segStart;
                    appendBytesRange(sourceText, segStart, segLength);
                    appendChunk(336 + character);
                    copyStart = pos + 2;
                } else if (sourceText[pos + 1] == 'b') {
                    int character;
                    character = playerCharacters[1 - activeSide];
                    if (1 - activeSide == 1 && menuChoice == 3) {
                        character = ScreenOps.mapCharacter(playerCharacters[1 - activeSide]);
                    }
                    segStart = copyStart;
                    segLength = pos - segStart;
                    appendBytesRange(sourceText, segStart, segLength);
                    appendChunk(336 + character);
                    copyStart = pos + 2;
                }
            }
        }
        appendBytesRange(sourceText, copyStart, sourceText.length - copyStart);
    }

    /**
     * Resets the output and fills it with text src as it is, with no placeholder expansion.
     */
    static void drawText(final int textId) {
        resetAndAppend(ScreenOps.loadText(textId));
    }

    /**
     * Expands the text already in ScreenOps.textBuffer() rather than loading a new one. Only the
     * first "%t" is replaced by chunk num, and with no "%t" the whole buffer is appended
     * unchanged.
     */
    static byte[] buildTemplate(final int insertedTextId) {
        int copyStart;
        int segStart;
        byte sourceText[];
        int pos;
        int segLength;
        segStart = 0;

        copyStart = 0;
        sourceText = ScreenOps.textBuffer();
        outLength = 0;

        // the first "%t" is replaced by the given chunk
        for (pos = 0; pos < sourceText.length; pos++) {
            if (sourceText[pos] == '%' && sourceText[pos + 1] == 't') {
                segLength = pos - segStart;
                appendBytesRange(sourceText, segStart, segLength);
                appendChunk(insertedTextId);
                copyStart = pos + 2;
                break;
            }
        }

        appendBytesRange(sourceText, copyStart, sourceText.length - copyStart);
        return ScreenOps.textBuffer();
    }

    /**
     * The order matters: tables are read first, then the level is prepared, shapes are set up,
     * node arrays are allocated, and finally entities are created from the records. Tables 0, 1
     * and 5 must hold at least 6, 25 and 16 records.
     */
    static void loadTables() {
        int record;

        ScreenOps.loadPack("/table");
        tableData = new short[43][][];

        loadFrames(0);
        loadFrames(1);
        loadFrames(2);
        loadFrames(5);
        loadFrames(6);
        loadFrames(7);
        loadFrames(8);

        loadFrames(formationIndex());

        SceneOps.prepareRuleMachine();

        initCueStripes(0);
        initCueStripes(1);

        pocketNodes = new EffectNode[6];
        ballNodes = new EffectNode[16];

        // The 25 path points of table 1 make 24 segments. Points 1, 5, 9, 13, 17 and 21 go to
        // slots 18 to 23, and the other 18 go to slots 0 to 17.
        EffectNode.segments = new EffectNode[24];
        EffectNode.extraSegments = new EffectNode[0];
        EffectNode.bonusSegments = new EffectNode[0];

        EffectNode.markers = new EffectNode[12];

        EffectNode.offTableNode = new EffectNode(128);
        EffectNode.jumpNode = new EffectNode(256);

        for (record = 0; record < 6; record++) {
            createSprite(0, record, 25);
        }
        for (record = 0; record < 25; record++) {
            createSprite(1, record, 26);
        }
        for (record = 0; record < 16; record++) {
            createSprite(5, record, 0 + record);
        }

        cueStick = new EffectNode(512);
        cueStick.number = 24;

        placingHand = new EffectNode(512);
        placingHand.number = 66;
        placingHand.drawMode = 2;
        placingHand.imageId = 66;
        placingHand.screenX = tableToScreenX(-2408448);
        placingHand.screenY = tableToScreenY(950272);
        placingHand.view = new SpriteView(cueBallSprite, 0, 0);
        placingHand.view.setPalette(0);
        placingHand.view.flags |= 65536;

        // Reset here because freeResources clears ballListHead but not ballListTail; the next load then
        // starts a new list.
        ballListTail = null;
        prevPoint = null;
    }

    /**
     * Makes two passes over the table bytes: the first counts records, the second fills them in. A
     * record is 8 bytes plus 2 per trailing short; a count of 3 takes 7 + 6 + 1 = 14 bytes. A
     * single byte left at the end is ignored.
     */
    static void loadFrames(final int table) {
        int cnt;
        int ptr;
        byte packData[];
        int i;
        int shortCount;
        int j;
        packData = ScreenOps.readPackEntry(table);
        ptr = 0;
        cnt = 0;
        tableData[table] = (short[][]) null;

        // each record: id byte, two skipped bytes, x and y as little-endian shorts,
        // then a count byte followed by that many little-endian shorts
        while (ptr < packData.length - 1) {
            cnt++;
            ptr += 7;
            ptr += 2 * (packData[ptr] & 0xFF);
            ptr++;
        }

        tableData[table] = new short[cnt][];

        for (i = 0, ptr = 0, j = 0; ptr < packData.length - 1; i++) {
            // Each row has 3 fixed fields, one per trailing short, and one extra slot.
            tableData[table][i] = new short[3 + (packData[ptr + 7] & 0xFF) + 1];
            tableData[table][i][0] = (short) (packData[ptr++] & 0xFF);
            ptr += 2;
            tableData[table][i][1] = (short) ((packData[ptr++] & 0xFF) | (packData[ptr++] & 0xFF) << 8);
            tableData[table][i][2] = (short) ((packData[ptr++] & 0xFF) | (packData[ptr++] & 0xFF) << 8);
            shortCount = packData[ptr++] & 0xFF;
            for (cnt = 0; cnt < shortCount; cnt++) {
                tableData[table][i][3 + cnt] = (short) ((packData[ptr++] & 0xFF) | (packData[ptr++] & 0xFF) << 8);
            }
        }
    }

    /**
     * Creates one entity from a table record. Coordinates are shifted left by 14, so x 10 becomes
     * 163840, and y is negated. Id 25 fills pocketNodes, id 26 builds the path, and ids 0 to 15 fill
     * ballNodes and join the list.
     */
    private static void createSprite(final int table, final int index,
                              final int entityId) {
        EffectNode node;
        short recordX;
        short recordY;
        recordX = tableData[table][index][1];
        recordY = tableData[table][index][2];
        node = null;
        if (entityId == 25) {
            node = new EffectNode(2);
            node.number = entityId;
            node.setPosition(recordX << 14, -recordY << 14);
            short offsetX = tableData[table][index][8];
            short offsetY = tableData[table][index][9];
            // The start point is the position plus the offset stored in fields 8 and 9.
            Rng.set(node.startPos, (recordX + offsetX) << 14, -((recordY + offsetY)) << 14);
            pocketNodes[index] = node;
            node.screenX = tableToScreenX(node.posY);
            node.screenY = tableToScreenY(node.posX);
            return;
        } else if (entityId == 26) {
            // The first point only sets prevPoint; each later point adds a segment from the
            // previous point, with its unit direction and a perpendicular normal.
            if (prevPoint != null) {
                EffectNode pathNode;
                pathNode = new EffectNode(8);
                pathNode.number = entityId;
                Rng.set(pathNode.startPos, prevPoint);
                Rng.set(pathNode.end, recordX << 14, -recordY << 14);
                if (pointCount % 4 == 1) {
                    EffectNode.segments[18 + upperSegmentSlot++] = pathNode;
                } else {
                    EffectNode.segments[lowerSegmentSlot++] = pathNode;
                }
                Rng.set(pathNode.direction, pathNode.end);
                Rng.subtract(pathNode.direction, prevPoint);
                Rng.normalize(pathNode.direction);
                Rng.set(pathNode.normal, pathNode.direction);
                Rng.perpendicular(pathNode.normal);
            }
            pointCount++;
            // A point becomes a marker only when bit 0x2 of field 7 is clear.
            if ((tableData[table][index][7] & 0x2) == 0) {
                EffectNode pathNode;
                pathNode = new EffectNode(16);
                pathNode.number = entityId;
                pathNode.setPosition(recordX << 14, -recordY << 14);
                EffectNode.markers[markerSlot++] = pathNode;
            }
            prevPoint = Rng.vector(recordX << 14, -recordY << 14);
            return;
        } else if (entityId >= 0 && entityId <= 15) {
            node = new EffectNode(1);
            node.setPosition(recordX << 14, -recordY << 14);
            Rng.set(node.startPos, recordX << 14, -recordY << 14);
            node.screenX = tableToScreenX(node.posY);
            node.screenY = tableToScreenY(node.posX);
            node.state = 0;
            node.drawMode = 1;
            node.number = entityId;
            node.imageId = entityId;
            node.outOfPlay = true;
            node.solid = true;
            node.moving = false;
            node.hit = false;
            node.solid = false;
            node.target = null;
            node.depth = 100 >> 5;
            ballNodes[entityId] = node;
        }
        // Only ids 0 to 15 reach this point, because ids 25 and 26 return earlier.
        if (ballListTail == null) {
            ballListHead = node;
            ballListTail = ballListHead;
            node.next = null;
        } else {
            ballListTail.next = node;
            node.next = null;
            ballListTail = node;
        }
        // cueBall and eightBall are the same nodes stored in ballNodes[0] and ballNodes[8].
        switch (entityId) {
            case 0:
                cueBall = node;
                break;
            case 8:
                eightBall = node;
                break;
        }
    }

    /**
     * Releases every table, node array and singleton node and sets them to null. It also zeroes
     * the slot counters; without this, a second loadTables would start writing segments at slot 18
     * and above.
     */
    static void freeResources() {
        int i;
        if (tableData != null) {
            for (i = 0; i < tableData.length; i++) {
                if (tableData[i] != null) {
                    for (int j = 0; j < tableData[i].length; j++) {
                        tableData[i][j] = null;
                    }
                    tableData[i] = (short[][]) null;
                }
            }
            tableData = (short[][][]) null;
        }

        pointCount = 0;
        upperSegmentSlot = 0;
        lowerSegmentSlot = 0;
        markerSlot = 0;

        if (pocketNodes != null) {
            for (i = 0; i < pocketNodes.length; i++) {
                if (pocketNodes[i] != null) {
                    pocketNodes[i].release();
                    pocketNodes[i] = null;
                }
            }
            pocketNodes = null;
        }
        if (ballNodes != null) {
            for (i = 0; i < ballNodes.length; i++) {
                if (ballNodes[i] != null) {
                    ballNodes[i].release();
                    ballNodes[i] = null;
                }
            }
            ballNodes = null;
        }

        if (EffectNode.segments != null) {
            for (i = 0; i < EffectNode.segments.length; i++) {
                if (EffectNode.segments[i] != null) {
                    EffectNode.segments[i].release();
                    EffectNode.segments[i] = null;
                }
            }
            EffectNode.segments = null;
        }
        if (EffectNode.extraSegments != null) {
            for (i = 0; i < EffectNode.extraSegments.length; i++) {
                if (EffectNode.extraSegments[i] != null) {
                    EffectNode.extraSegments[i].release();
                    EffectNode.extraSegments[i] = null;
                }
            }
            EffectNode.extraSegments = null;
        }
        if (EffectNode.bonusSegments != null) {
            for (i = 0; i < EffectNode.bonusSegments.length; i++) {
                if (EffectNode.bonusSegments[i] != null) {
                    EffectNode.bonusSegments[i].release();
                    EffectNode.bonusSegments[i] = null;
                }
            }
            EffectNode.bonusSegments = null;
        }
        if (EffectNode.markers != null) {
            for (i = 0; i < EffectNode.markers.length; i++) {
                if (EffectNode.markers[i] != null) {
                    EffectNode.markers[i].release();
                    EffectNode.markers[i] = null;
                }
            }
            EffectNode.markers = null;
        }

        // Only the head of the list is released here; the entities themselves were already
        // released through ballNodes.
        if (ballListHead != null) {
            ballListHead.release();
            ballListHead = null;
        }

        prevPoint = null;

        // These are the same objects as ballNodes[0] and ballNodes[8], which were released above.
        if (cueBall != null) {
            cueBall.release();
            cueBall = null;
        }
        if (eightBall != null) {
            eightBall.release();
            eightBall = null;
        }

        if (EffectNode.headNode != null) {
            EffectNode.headNode.release();
            EffectNode.headNode = null;
        }
        if (EffectNode.tailNode != null) {
            EffectNode.tailNode.release();
            EffectNode.tailNode = null;
        }
        if (EffectNode.activeNode != null) {
            EffectNode.activeNode.release();
            EffectNode.activeNode = null;
        }
        if (EffectNode.spareNode != null) {
            EffectNode.spareNode.release();
            EffectNode.spareNode = null;
        }
        if (EffectNode.overlayNode != null) {
            EffectNode.overlayNode.release();
            EffectNode.overlayNode = null;
        }
        if (cueStick != null) {
            cueStick.release();
            cueStick = null;
        }
        if (placingHand != null) {
            placingHand.release();
            placingHand = null;
        }
        runGc();
    }


    /*
     * Keeps a whole match's state in static fields on an MIDP canvas, and sets up each round and the
     * aim. setupMode picks how a start proceeds: a full round through startRound, the lag
     * of a two-player frame, or a hand-off to SceneOps for level and target play. startRound gives pieces
     * sprites, places the 16 effects from the formations table, jitters them and readies the shot.
     * Aiming works on aimVector: aimAtTarget points it straight at one piece, while buildRankTable
     * sorts eligible pieces by angle so that cycleTarget can step through them. resetMatchState
     * returns the shared fields to their start values between matches.
     */
    /**
     * Unlike the other arrays, pieceCounts, cellObjects, touchPoint, shootoutStrokes, shootoutPotted,
     * pottedGroupMask, lastPotPocket, groupMessageShown and groupOwnerSides are used without a null check, so they
     * must already be allocated; legalBallMasks, consecutiveFouls, currentContact, contactLog and ballNodes are guarded and
     * may still be null.
     */
    private static void resetMatchState() {
        // -1 in leftSoftKeyTextId and touchPoint serves as the "nothing selected / no touch" value, as
        // opposed to 0, which is a valid index or coordinate.
        leftSoftKeyTextId = -1;
        touchPoint[0] = -1;
        touchPoint[1] = -1;
        turnReset = false;
        respotBallMask = 0;
        pagedTextId = 0;
        winningSide = 0;
        turnShotsLeft = 0;
        previewShot = false;
        heldBall = null;
        hitBall = null;
        waiting = false;
        breakMade = false;
        railMask = 0;
        comboMask = 0;
        bankShotPotted = false;
        comboShotPotted = false;
        playerFouled = false;
        noFoulAwardLost = false;
        dirtyScene = false;
        pushOutOffered = false;
        pushOutTaken = false;
        pushOutReplyPending = false;
        aimDirty = false;
        isFinal = false;
        redrawScore = false;
        hitEndX = 0;
        hitEndY = 0;
        ghostX = 0;
        ghostY = 0;
        ghostEndX = 0;
        ghostEndY = 0;
        targetBallNumber = 0;
        previousSide = 0;
        comboLength = 0;
        comboPotsThisTurn = 0;
        bankPotsThisTurn = 0;
        pickupTimer = 0;
        pendingChoice = 0;
        targetBallCount = 0;
        targetBallCursor = 0;
        for (int i = 0; i < pieceCounts.length; i++) {
            pieceCounts[i] = 0;
        }
        for (int i = 0; i < cellObjects.length; i++) {
            for (int j = 0; j < cellObjects[i].length; j++) {
                cellObjects[i][j] = null;
            }
        }
        for (int i = 0; i < EffectNode.contactPairs.length; i++) {
            EffectNode.contactPairs[i][0] = null;
            EffectNode.contactPairs[i][1] = null;
        }
        targetBallMask = 0;
        challengeShotsLeft = 0;
        allowedContactMask = 0;
        firstContactBall = 0;
        roundKind = 0;
        rackPotCount = 0;
        shotPotCount = 0;
        shootoutStrokes[0] = 0;
        shootoutStrokes[1] = 0;
        shootoutPotted[0] = 0;
        shootoutPotted[1] = 0;
        flagBits = 0;
        lagCushionContacts = 0;
        respotBallMask = 0;
        cushionContactMask = 0;
        pottedBallMask = 0;
        potInRightPocket = false;
        potInWrongPocket = false;
        currentContactKind = 0;
        contactBallNumber = 0;
        contactOtherNumber = 0;
        contactLogCount = 0;
        contactLogCursor = 0;
        if (legalBallMasks != null) {
            for (int i = 0; i < legalBallMasks.length; i++) {
                legalBallMasks[i] = 0;
            }
        }
        if (consecutiveFouls != null) {
            for (int i = 0; i < consecutiveFouls.length; i++) {
                consecutiveFouls[i] = 0;
            }
        }
        if (currentContact != null) {
            for (int i = 0; i < currentContact.length; i++) {
                currentContact[i] = null;
            }
        }
        if (contactLog != null) {
            for (int i = 0; i < contactLog.length; i++) {
                contactLog[i][0] = null;
                contactLog[i][1] = null;
            }
        }
        if (ballNodes != null) {
            // Only the first 16 effects are reset, the same count that setupFormation and
            // buildRankTable walk. Each is left hidden, outOfPlay, in mode 3 and with zeroed vectors,
            // so a piece stays off the table until setupFormation places it again.
            for (int i = 0; i < 16; i++) {
                EffectNode node;
                if ((node = ballNodes[i]) != null) {
                    Rng.set(node.startPos, 0, 0);
                    Rng.set(node.velocity, 0, 0);
                    Rng.set(node.spin, 0, 0);
                    Rng.set(node.impulse, 0, 0);
                    Rng.set(node.deltaVec, 0, 0);
                    // auxVec is optional on a node, so it is cleared only when present.
                    if (node.auxVec != null) {
                        Rng.set(node.auxVec, 0, 0);
                    }
                    node.stepCount = 0;
                    node.posX = 0;
                    node.posY = 0;
                    node.collided = false;
                    node.removed = true;
                    node.target = null;
                    node.state = 3;
                    node.outOfPlay = true;
                    node.moving = false;
                    node.frameSet = 0;
                    node.bounceCount = 0;
                    node.cushionCount = 0;
                    node.idleTicks = 0;
                    if (node.view != null) {
                        node.view.setAnimation(0);
                    }
                    node.syncView();
                }
            }
        }
        EffectNode.resetAll();
        actionLocked = false;
        pendingEffect = false;
        pottedGroupMask[0] = -1;
        pottedGroupMask[1] = -1;
        // Rewinds the match clock to frameTime instead of reading the current time.
        matchStartTime = frameTime;
        lastPotPocket[0] = null;
        lastPotPocket[1] = null;
        // Table 56, rows 7 and 8, one for each side, are the cells that resetTurn changes when a
        // side has only slot 8 left; both are set back to frame 7 here.
        setObjectFrameAt(56, 7, 7);
        setObjectFrameAt(56, 8, 7);
        computerPottedOwnBall = false;
        noScratchYet = true;
        cueBallTouchedEightBall = false;
        eightBallContactCount = 0;
        for (int i = 0; i < groupMessageShown.length; i++) {
            groupMessageShown[i] = false;
        }
        for (int i = 0; i < groupOwnerSides.length; i++) {
            // -1 in groupOwnerSides marks a button with no running timer.
            groupOwnerSides[i] = -1;
        }
        ballInHandRound = false;
    }

    /**
     * Returns the same formation number as setupFormation, minus its no-opponent case. For
     * example, menuChoice 4 with challengeId 2 gives 13, and menuChoice 5 with lessonIndex 1 gives 7.
     */
    private static int formationIndex() {
        int formation = 5;
        if (menuChoice == 4) {
            formation = 11 + challengeId;
        } else if (menuChoice == 5) {
            formation = 6 + lessonIndex;
        } else if (gameMode == 2) {
            formation = 3;
        } else if (gameMode == 5) {
            formation = 4;
        }
        return formation;
    }

    static void setupFormation() {
        // A missing opponent overrides every mode and selects formation 2; otherwise menuChoice 4 or
        // 5 picks by level or stage, gameMode 2 gives 3, gameMode 5 gives 4, and everything else
        // gives 5.
        int formation = 5;
        if (!playingFrame) {
            formation = 2;
        } else if (menuChoice == 4) {
            formation = 11 + challengeId;
        } else if (menuChoice == 5) {
            formation = 6 + lessonIndex;
        } else if (gameMode == 2) {
            formation = 3;
        } else if (gameMode == 5) {
            formation = 4;
        }
        // Every node on the ballListHead chain is first hidden and released, so anything the next
        // loop does not place stays off the board; none counts as potted in the new rack (a lesson
        // played again must pot its balls again).
        for (EffectNode node = ballListHead; node != null; node = node.next) {
            node.outOfPlay = true;
            node.removed = true;
            node.selected = false;
            node.moving = false;
            node.completed = false;
            node.potted = false;
            node.inPocket = false;
            node.leftTable = false;
        }
        for (int i = 0; i < 16; i++) {
            EffectNode node = ballNodes[i];
            // Formation entries [1] and [2] are x and y, shifted by 14 bits so that one unit
            // becomes 16384. The y value is negated, so the bounds test below reads -y to get the
            // table value back.
            int x = tableData[formation][i][1] << 14;
            int y = -(tableData[formation][i][2] << 14);
            // only pieces whose start position lies inside the play area are placed
            if (x + 57344 >= -98304 && x - 57344 <= 1998848 && -y + 57344 >= -81920 && -y - 57344 <= 3424256) {
                node.setPosition(x, y);
                Rng.set(node.startPos, x, y);
                node.removed = false;
                node.target = null;
                node.state = 3;
                // A placed piece ends with outOfPlay false, the state buildRankTable and resetTurn
                // require before they count it as a candidate.
                node.outOfPlay = false;
                node.moving = false;
                node.frameSet = 0;
                node.view.setAnimation(0);
                node.syncView();
            }
        }
    }

    static void prepareShot() {
        // Frame sets are refreshed before the shot state is cleared, and the aim is reset last.
        // rotateAim also sets targetBallCursor to -1, so the next cycleTarget searches again from
        // the new aim angle.
        pickBallFrameSets();
        clearGrid();
        // Each new shot starts at 131072, which is 8 << 14 on the same 14-bit scale as positions;
        // resetTurn uses the same start value.
        cueBackDistance = 131072;
        pushOutOffered = false;
        dirtyScene = false;
        pushOutTaken = false;
        for (int i = 0; i < 6; i++) {
            achievementCounts[i] = 0;
        }
        Rng.set(aimVector, 0, 16384);
        rotateAim(0);
    }

    static void initNumberedBalls() {
        // sprite counts positions along the chain starting at 1 and advances even for nodes that
        // already have a view, so a node's frame depends on where it sits in the chain and not on
        // how many views were created.
        int chainPosition = 1;
        if (cueBall.view == null) {
            cueBall.view = new SpriteView(cueBallSprite, 0, 0);
            cueBall.view.setAnimation(5);
            cueBall.view.flags |= 0x10000;
        }
        for (EffectNode node = cueBall.next; node != null && node.number <= 15; node = node.next) {
            if (node.view == null) {
                // Positions 1..8 use objectBallSprite frames 0..7, and positions 9 and up use
                // stripedBallSprite frames starting at 0. For example, position 10 gets stripedBallSprite frame
                // 1.
                if (chainPosition <= 8) {
                    node.view = new SpriteView(objectBallSprite, 0, 0);
                    node.view.setPalette(chainPosition - 1);
                    node.view.setAnimation(5);
                    node.view.flags |= 0x10000;
                } else {
                    node.view = new SpriteView(stripedBallSprite, 0, 0);
                    node.view.setPalette(chainPosition - 1 - 8);
                    node.view.setAnimation(5);
                    node.view.flags |= 0x10000;
                }
            }
            chainPosition++;
        }
        // 0xFEFE has every bit set except 0 and 8, so both sides' offset-0 and offset-1 masks let
        // every slot test true except slots 0 and 8.
        legalBallMasks[1] = 0xFEFE;
        legalBallMasks[5] = 0xFEFE;
        legalBallMasks[0] = 0xFEFE;
        legalBallMasks[4] = 0xFEFE;
        tableOpen = true;
    }

    private static void initTwoColorBalls() {
        // Same walk as initNumberedBalls, but all nodes use objectBallSprite: position 8 gets frame 7,
        // other positions up to 8 get frame 2, and later ones get frame 0.
        int chainPosition = 1;
        if (cueBall.view == null) {
            cueBall.view = new SpriteView(cueBallSprite, 0, 0);
            cueBall.view.setAnimation(5);
            cueBall.view.flags |= 0x10000;
        }
        for (EffectNode node = cueBall.next; node != null && node.number <= 15; node = node.next) {
            if (node.view == null) {
                if (chainPosition <= 8) {
                    node.view = new SpriteView(objectBallSprite, 0, 0);
                    node.view.setPalette(chainPosition == 8 ? 7 : 2);
                    node.view.setAnimation(5);
                    node.view.flags |= 0x10000;
                } else {
                    node.view = new SpriteView(objectBallSprite, 0, 0);
                    node.view.setPalette(0);
                    node.view.setAnimation(5);
                    node.view.flags |= 0x10000;
                }
            }
            chainPosition++;
        }
        legalBallMasks[1] = 0xFEFE;
        legalBallMasks[5] = 0xFEFE;
        legalBallMasks[0] = 0xFEFE;
        legalBallMasks[4] = 0xFEFE;
        tableOpen = true;
    }

    private static void startRound() {
        contactSoundPlayed = false;
        messageId = DataTables.SIDE_START_MESSAGES[activeSide];
        roundKind = 4;
        // gameMode 0 and 5 share the initNumberedBalls path with gameMode 2; any other mode value
        // skips sprite assignment and formation setup and goes straight on to jitter and shot
        // preparation.
        if (gameMode != 0 && gameMode != 5) {
            if (gameMode == 1) {
                initTwoColorBalls();
                setupFormation();
            } else if (gameMode == 2) {
                initNumberedBalls();
                setupFormation();
            }
        } else {
            initNumberedBalls();
            setupFormation();
        }
        randomizePositions();
        afterFoul = false;
        redrawScore = false;
        cueBallPlaced = false;
        breakMade = false;
        prepareShot();
        // In gameMode 2 both sides' offset-1 masks are narrowed to 1 << 1 = 2, so buildRankTable
        // will offer only the piece in slot 1 as a target.
        if (gameMode == 2) {
            tableOpen = false;
            targetBallNumber = 1;
            legalBallMasks[(activeSide << 2) + 1] = 1 << targetBallNumber;
            legalBallMasks[((1 - activeSide) << 2) + 1] = 1 << targetBallNumber;
        } else {
            targetBallNumber = 0;
        }
        lagDecided = true;
        ballInHandRound = false;
        ballInHandDue = true;
    }

    private static void startLag() {
        activeSide = 0;
        previousSide = 1;
        roundKind = 3;
        // playingFrame must be false before setupFormation runs, because that is what makes it pick
        // formation 2.
        playingFrame = false;
        pushOutReplyPending = false;
        secondLagShot = false;
        if (gameMode == 1) {
            initTwoColorBalls();
        } else {
            initNumberedBalls();
        }
        setupFormation();
        prepareShot();
        // The guide node is hidden, marked outOfPlay and refreshed, keeping it out of play for the
        // lag; ballInHandDue and lagDecided are also left false.
        eightBall.removed = true;
        eightBall.outOfPlay = true;
        eightBall.syncView();
        ballInHandDue = false;
        lagDecided = false;
        ballInHandRound = true;
        afterFoul = false;
    }

    private static void setupMode(boolean startUp) {
        // tossPending and lag exclude each other through gameMode 1. Both need startUp and a
        // menuChoice other than 0, 4 or 5, and lag also excludes gameMode 5. Every other
        // combination falls to the level, target or normal path below.
        tossPending = startUp && menuChoice != 4 && menuChoice != 5 && menuChoice != 0 && gameMode == 1;
        boolean lag = startUp && menuChoice != 4 && menuChoice != 5 && menuChoice != 0 && gameMode != 1 && gameMode != 5;
        boolean levelPlay = menuChoice == 4;
        // Called with the negation of levelPlay before any branch is taken, so it runs on every
        // path, including the early returns.
        setObjectEnabledAt(55, 10, !levelPlay);
        cueShown = false;
        dirtyScene = false;
        pushOutTaken = false;
        if (tossPending) {
            playingFrame = true;
        } else {
            if (lag) {
                startLag();
                return;
            }
            playingFrame = true;
            if (levelPlay) {
                SceneOps.startChallengeRound();
                return;
            }
            // Level and target play hand the rest of setup to SceneOps and skip startRound
            // entirely.
            if (menuChoice == 5) {
                SceneOps.startTutorialRound();
                return;
            }
        }
        startRound();
    }

    private static void pickBallFrameSets() {
        for (EffectNode node = cueBall; node != null && node.number <= 15; node = node.next) {
            // Slots up to 8 always get frame set 5; higher slots get 5..8, because & 3 yields 0..3
            // even when nextInt is negative.
            node.frameSet = node.number <= 8 ? 5 : (Rng.nextInt() & 3) + 5;
            if (node.view != null) {
                node.view.setAnimation(node.frameSet);
            }
        }
    }

    static void selectTarget(int ballIndex) {
        aimAtTarget(ballIndex, false);
    }

    static void aimAtTarget(int ballIndex, boolean force) {
        EffectNode target = ballNodes[ballIndex];
        // The pair is recorded before the reachability test, so it is recorded even when the aim
        // is left unchanged.
        launchBall(cueBall.ghost, true, shotType);
        // The target counts as reachable when clearPathDistance, given Integer.MAX_VALUE as its
        // bound, returns a value below that bound. force skips this test, and selectTarget always
        // passes false.
        boolean reachable = EffectNode.clearPathDistance(Integer.MAX_VALUE, ballNodes[0].ghost, target) < Integer.MAX_VALUE;
        if (reachable || force) {
            // The aim becomes the raw offset from the active piece to the target, not a unit
            // vector.
            Rng.set(aimVector, target.posX - cueBall.posX, target.posY - cueBall.posY);
            aimDirty = true;
        }
    }

    private static void rotateAim(int direction) {
        Rng.rotate(aimVector, direction);
        // -1 tells cycleTarget that the aim no longer matches a ranked entry, so it must search by
        // angle again.
        targetBallCursor = -1;
        aimDirty = true;
    }

    static void moveSpinOffset(int dx, int dy) {
        spinOffset[0] += dx;
        spinOffset[1] += dy;
        int length;
        // clamp the offset to a maximum length of 163840
        if ((length = Rng.length(spinOffset)) > 163840) {
            Rng.scale(spinOffset, 163840);
            Rng.divide(spinOffset, length);
        }
        aimDirty = true;
    }

    private static void buildRankTable() {
        targetBallCount = 0;
        targetBallCursor = -1;
        for (int i = 0; i < 16; i++) {
            EffectNode node;
            // A candidate must be in play, must not be the active piece, and must have its slot
            // bit set in the active side's offset-1 mask; the angle is taken from the active piece
            // to the candidate.
            if (!(node = ballNodes[i]).outOfPlay && node != cueBall && (legalBallMasks[(activeSide << 2) + 1] & 1 << node.number) != 0) {
                int angle = Rng.angle(node.posY - cueBall.posY, node.posX - cueBall.posX);
                targetBallsByAngle[targetBallCount][1] = i;
                targetBallsByAngle[targetBallCount][0] = angle;
                targetBallCount++;
            }
        }
        // sort candidates by angle, ascending
        for (int i = 0; i < targetBallCount; i++) {
            int minIdx = i;
            for (int j = i + 1; j < targetBallCount; j++) {
                if (targetBallsByAngle[j][0] < targetBallsByAngle[minIdx][0]) {
                    minIdx = j;
                }
            }
            // Rows are swapped as array references, so each angle stays paired with its ballNodes
            // index.
            int[] tmp = targetBallsByAngle[i];
            targetBallsByAngle[i] = targetBallsByAngle[minIdx];
            targetBallsByAngle[minIdx] = tmp;
        }
    }

    private static void cycleTarget(int step) {
        if (targetBallCount <= 0) {
            return;
        }
        // Without a current entry, the loop stops at the first entry whose angle is not below the
        // current aim angle. For step +1 the extra decrement lands on that same entry; for step -1
        // it lands on the one before it. Example: with angles 10, 50, 90 and an aim of 60 the
        // search stops at 90, +1 picks 90 and -1 picks 50.
        if (targetBallCursor < 0) {
            int angle = Rng.angle(aimVector[1], aimVector[0]);
            targetBallCursor = -1;
            while (angle > targetBallsByAngle[++targetBallCursor][0] && targetBallCursor < targetBallCount) {}
            targetBallCursor += step;
            if (step > 0) {
                targetBallCursor--;
            }
        } else {
            targetBallCursor += step;
        }
        // Adding targetBallCount before the modulo wraps -1 round to the last entry; this holds only
        // while the step is no larger than targetBallCount.
        targetBallCursor = (targetBallCursor + targetBallCount) % targetBallCount;
        EffectNode target = ballNodes[targetBallsByAngle[targetBallCursor][1]];
        Rng.set(aimVector, target.posX - cueBall.posX, target.posY - cueBall.posY);
        aimDirty = true;
    }

    private static void randomizePositions() {
        for (EffectNode node = cueBall; node != null && node.number <= 15; node = node.next) {
            // Java's % keeps the sign, so nextInt() % 40 lies in -39..39. The shifts cancel,
            // leaving 163 times that value; for example, 10 gives 163 * 163840 >> 14 = 1630. y is
            // nudged first, then x, each with its own draw.
            node.nudge(0, (int) (163L * (Rng.nextInt() % 40 << 14) >> 14));
            node.nudge((int) (163L * (Rng.nextInt() % 40 << 14) >> 14), 0);
        }
    }

    private static void resetTurn() {
        contactLogCount = 0;
        cueBackDistance = 131072;
        Rng.set(spinOffset, 0, 0);
        curveShot = false;
        shotType = 0;
        if (!afterFoul) {
            Rng.set(aimVector, 0, 16384);
        }
        // Runs after the afterFoul check on either path, so the aim and targetBallCursor are always
        // reset here.
        rotateAim(0);
        byte candidateCount = 0;
        byte lastCandidateIndex = 0;
        if (playingFrame && (gameMode == 0 || gameMode == 1)) {
            // Scanning stops once a second candidate is found, because only the case of exactly
            // one remaining candidate in the side's offset-0 mask matters. lastCandidateIndex is the ballNodes
            // index, not the node's slot field.
            for (int slot = 1; slot < 16 && candidateCount <= 1; slot++) {
                if (!ballNodes[slot].outOfPlay && (legalBallMasks[(activeSide << 2) + 0] & 1 << ballNodes[slot].number) != 0) {
                    candidateCount++;
                    lastCandidateIndex = (byte) slot;
                }
            }
            if (candidateCount == 1) {
                targetBallNumber = lastCandidateIndex;
                // Side 0 uses row 7 of table 56 and side 1 uses row 8, the same rows
                // resetMatchState sets back to frame 7.
                if (lastCandidateIndex == 8) {
                    setCurrentTable(56);
                    int row;
                    if (activeSide == 0) {
                        row = 7;
                    } else {
                        row = 8;
                    }
                    activeObjectTable[row][3] = 120;
                    setObjectFrame(row, 7);
                    setObjectPalette(row, 7);
                }
            } else {
                targetBallNumber = 0;
            }
            // Inside this branch targetBallNumber is 8 only when the lone candidate was index 8, so
            // this block repeats the update for that case with setObjectSprite. Side 0 returns
            // early; side 1 runs to the end.
            if (targetBallNumber == 8 && gameMode < 2) {
                if (activeSide == 0) {
                    setObjectSprite(56, 7, 120);
                    setObjectPalette(7, 7);
                    return;
                }
                setObjectSprite(56, 8, 120);
                setObjectPalette(8, 7);
            }
        }
    }

    static void logContact(EffectNode first, EffectNode second) {
        // Once 200 pairs are stored, further pairs are dropped silently.
        if (contactLogCount >= 200) {
            return;
        }
        // skip a pair identical to the last one recorded
        if (contactLogCount > 0 && first == contactLog[contactLogCount - 1][0] && second == contactLog[contactLogCount - 1][1]) {
            return;
        }
        contactLog[contactLogCount][0] = first;
        contactLog[contactLogCount][1] = second;
        contactLogCount++;
    }

    private static void clearGrid() {
        // cellGrid's dimensions drive the loops, so pieceCounts must be at least as long as
        // cellGrid, and cellObjects must match it row for row.
        for (int i = 0; i < cellGrid.length; i++) {
            pieceCounts[i] = 0;
            for (int j = 0; j < cellGrid[i].length; j++) {
                cellGrid[i][j] = 0;
                cellObjects[i][j] = null;
            }
        }
    }

    /*
     * Applies game rules to node-contact events and draws a layered, striped line. handleShotEvent receives
     * two EffectNode objects, logs them with logContact, then branches on the second node's kind.
     * Each branch updates shared static bitmasks and counters (railMask, comboMask, railHitCounts,
     * groupBallHits and others), plays sounds and calls SceneOps.unlockAward. drawCue turns a 4096-step
     * angle into a line from a point and draws it several times with small pixel offsets, using
     * per-side patterns that initCueStripes must fill first. drawStripedLine steps along the line's longer
     * axis and changes colour at each pattern boundary.
     */

    /*
     * All state is static, so every method reads and writes the same fields; per-side arrays are
     * indexed by activeSide.
     */
    /**
     * Does nothing while previewShot is set. Otherwise links the nodes and, only when from has a
     * body, dispatches on to.kind; kinds other than 1, 2, 8, 16, 32 and 64 change nothing further.
     */
    static void handleShotEvent(EffectNode from, EffectNode to) {
        if(previewShot) {
            return;
        } else {
            logContact(from, to);
            if(from.view != null) {
                int fromNumber;
                switch(to.kind) {
                case 1:
                    fromNumber = from.number;
                    int toNumber = to.number;
                    int railBit;
                    // Copies a penalty bit in one direction only: if from's index is marked, to's index
                    // is marked too, otherwise the reverse. With railMask 0b100, from.index 2 and
                    // to.index 5, bit 5 is added, giving 0b100100.
                    if((railBit = railMask >> fromNumber & 1) != 0) {
                        railMask |= railBit << toNumber;
                    } else if((railBit = railMask >> toNumber & 1) != 0) {
                        railMask |= railBit << fromNumber;
                    }

                    if(fromNumber != 0 && toNumber != 0) {
                        comboMask |= 1 << toNumber;
                        comboMask |= 1 << fromNumber;
                    }

                    // A contact with index 0 above this speed restarts the board animation with clip 3
                    // at from's position.
                    if(toNumber == 0 && to.speed > 1638400) {
                        effectActor.reset();
                        effectActor.setAnimation(3);
                        effectActor.setPosition(from.screenX, from.screenY);
                    }

                    // With breakMade on, sound 1 plays on every contact. With it off, it plays only on
                    // the first contact after contactSoundPlayed was cleared. isFinal suppresses the sound
                    // in both cases, but contactSoundPlayed is still set.
                    if(breakMade) {
                        if(!isFinal) {
                            SceneOps.playSound(1);
                        }
                    } else if(!contactSoundPlayed) {
                        if(!isFinal) {
                            SceneOps.playSound(1);
                        }

                        contactSoundPlayed = true;
                    }

                    // Unlock 13 needs a contact between index 0 and an index whose bit is set in this
                    // side's legalBallMasks mask, after railHitCounts[0] has reached 3.
                    if(sideController[activeSide] == -1 && (fromNumber == 0 || toNumber == 0) && railHitCounts[0] >= 3 && (fromNumber == 0 && (legalBallMasks[(activeSide << 2) + 0] & 1 << toNumber) != 0 || toNumber == 0 && (legalBallMasks[(activeSide << 2) + 0] & 1 << fromNumber) != 0)) {
                        SceneOps.unlockAward(13);
                    }

                    // Counts such contacts while tableOpen is clear. The third unlocks 7, and later
                    // ones call unlock again because groupBallHits keeps rising.
                    if(sideController[activeSide] == -1 && !tableOpen && (fromNumber == 0 && (legalBallMasks[(activeSide << 2) + 0] & 1 << toNumber) != 0 || toNumber == 0 && (legalBallMasks[(activeSide << 2) + 0] & 1 << fromNumber) != 0)) {
                        ++groupBallHits;
                        if(groupBallHits >= 3) {
                            SceneOps.unlockAward(7);
                        }
                    }

                    // A contact between indices 0 and 8 sets cueBallTouchedEightBall. When from is 8 and to is
                    // 0, bit 8 must also be clear in legalBallMasks; when from is 0 and to is 8, it always
                    // counts.
                    if(sideController[activeSide] == -1 && (fromNumber == 0 && toNumber == 8 || toNumber == 0 && fromNumber == 8) && (toNumber != 0 || (legalBallMasks[(activeSide << 2) + 0] & 1 << fromNumber) == 0)) {
                        ++eightBallContactCount;
                        cueBallTouchedEightBall = true;
                    }
                    break;
                case 2:
                    fromNumber = from.number;
                    if(sideController[activeSide] == -1) {
                        if(!breakMade) {
                            if(fromNumber != 0) {
                                SceneOps.unlockAward(9);
                            }

                            int ballBit;
                            // Groups indices by their bit. For index 3, 1 << 3 = 8 lies inside 254, so
                            // the mask becomes 254. For index 8, 256 lies in neither group and gives -1,
                            // as index 0 does. Java masks the shift count, so indices of 32 or more wrap.
                            if(((ballBit = 1 << fromNumber) & 254) != 0) {
                                pottedGroupMask[activeSide] = 254;
                            } else if((ballBit & '\ufe00') != 0) {
                                pottedGroupMask[activeSide] = '\ufe00';
                            } else {
                                pottedGroupMask[activeSide] = -1;
                            }
                        }

                        // Index 0 clears noScratchYet and sets cueBallPottedThisShot. Sound -1 is skipped while
                        // isFinal or dirtyMap is set.
                        if(fromNumber == 0) {
                            noScratchYet = false;
                            cueBallPottedThisShot = true;
                            if(!isFinal && !dirtyMap) {
                                SceneOps.playSound(-1);
                            }
                        } else if((gameMode == 1 || gameMode == 0) && fromNumber == 8 && (legalBallMasks[(activeSide << 2) + 0] & 1 << fromNumber) == 0 && !isFinal && !dirtyMap) {
                            SceneOps.playSound(-1);
                        }

                        // Unlock 18 needs a non-zero index already counted at least twice in
                        // railHitCounts and marked in this side's legalBallMasks mask.
                        if(fromNumber != 0 && railHitCounts[fromNumber] >= 2 && (legalBallMasks[(activeSide << 2) + 0] & 1 << fromNumber) != 0) {
                            SceneOps.unlockAward(18);
                        }
                    } else if(breakMade && sideController[activeSide] == 0 && (legalBallMasks[(activeSide << 2) + 0] & 1 << fromNumber) != 0) {
                        computerPottedOwnBall = true;
                    }

                    // Index 0 on a computer-run side also sets cueBallPottedThisShot, without the sound or
                    // noScratchYet change above.
                    if(sideController[activeSide] != -1 && fromNumber == 0) {
                        cueBallPottedThisShot = true;
                    }

                    // In mode 5, every non-zero index adds one to this side's shootoutPotted count; the
                    // short wraps past 32767.
                    if(gameMode == 5 && fromNumber != 0) {
                        int side = activeSide;
                        shootoutPotted[side] = (short)(shootoutPotted[side] + 1);
                    }

                    // In modes 1 and 2 every index is counted. In mode 0, or under breakMade in other
                    // modes, only indices whose bit is set in legalBallMasks are counted.
                    if(breakMade || gameMode == 1 || gameMode == 0 || gameMode == 2) {
                        if(gameMode == 2 || gameMode == 1 || (legalBallMasks[(activeSide << 2) + 0] & 1 << fromNumber) != 0) {
                            boolean skip = false;
                            // runShotRules runs first and may set bit 14 (16384) of flagBits, which skips
                            // all counting for this event. A bit already set before the call has the same
                            // effect.
                            if(gameMode == 2 && from.imageId == 9) {
                                runShotRules();
                                if((flagBits & 16384) != 0) {
                                    skip = true;
                                }
                            }

                            if(!skip) {
                                if(sideController[activeSide] == -1) {
                                    boolean isEight = false;
                                    if(gameMode == 1 || gameMode == 0) {
                                        isEight = fromNumber == 8;
                                    }

                                    if(isEight) {
                                        // gameMode != 2 always holds here, because isEight is true only in
                                        // modes 0 and 1.
                                        if(lastPotPocket[activeSide] == to && gameMode != 2) {
                                            SceneOps.unlockAward(5);
                                        }
                                    } else {
                                        lastPotPocket[activeSide] = to;
                                    }
                                }

                                // shotPotCount and rackPotCount count every counted event. The achievement
                                // shootoutPotted count only those on a side whose sideController is -1.
                                ++shotPotCount;
                                ++rackPotCount;
                                if(sideController[activeSide] == -1) {
                                    ++achievementCounts[0];
                                    // The second achievement counter rises only when shotPower is exactly
                                    // 16384.
                                    if(shotPower == 16384) {
                                        ++achievementCounts[1];
                                    }
                                }

                                // Indices marked in railMask or comboMask set bankShotPotted or comboShotPotted
                                // and are counted; index 0 never is.
                                if(fromNumber != 0 && (railMask & 1 << fromNumber) != 0) {
                                    bankShotPotted = true;
                                    ++bankPotsThisTurn;
                                }

                                if(fromNumber != 0 && (comboMask & 1 << fromNumber) != 0) {
                                    comboShotPotted = true;
                                    ++comboPotsThisTurn;
                                }
                            }
                        }
                    }

                    // The effect and sound 2 fire for every kind 2 event, whether or not it was counted
                    // above.
                    if(!isFinal) {
                        ScreenOps.onPot();
                        SceneOps.playSound(2);
                    }
                    break;
                case 8:
                case 16:
                case 32:
                case 64:
                    fromNumber = from.number;
                    int cushionSegmentIndex = -1;

                    // cushionSegmentIndex is to's position in EffectNode.all, compared by reference. It stays -1
                    // when to is absent, so nothing is marked.
                    for(int i = 0; i < EffectNode.segments.length; ++i) {
                        if(to == EffectNode.segments[i]) {
                            cushionSegmentIndex = i;
                            break;
                        }
                    }

                    // Nodes at position 18 or later mark from's index in railMask; because the
                    // shift is masked, an index of 32 or more sets bit (index & 31).
                    if(cushionSegmentIndex >= 18) {
                        railMask |= 1 << fromNumber;
                    }

                    // railHitCounts is touched only for indices 0..15, and index 0 is not counted while
                    // playerFouled.
                    if(cushionSegmentIndex >= 18 && fromNumber >= 0 && fromNumber <= 15) {
                        if(fromNumber == 0 && !playerFouled) {
                            ++railHitCounts[fromNumber];
                        } else if(fromNumber != 0) {
                            ++railHitCounts[fromNumber];
                        }
                    }

                    if(!isFinal) {
                        SceneOps.playSound(-1);
                    }
                }

            }
        }
    }


    /**
     * angleIn uses 4096 steps per turn. The method chooses one- and two-pixel offsets by direction,
     * then draws the line several times with the patterns of activeSide, so initCueStripes(activeSide)
     * must have run first.
     */
    static void drawCue(int angleIn, int x, int y, Graphics graphics) {
        int innerOffsetX = 0;
        int innerOffsetY = 0;
        int thirdX = 0;
        int thirdY = 0;
        boolean hasThird = false;

        // bring the angle into 0..4095
        for(; angleIn >= 4096; angleIn -= 4096) {
            ;
        }

        // After both loops, any input lands in 0..4095; for example, -100 becomes 3996 and 9000
        // becomes 808.
        while(angleIn < 0) {
            angleIn += 4096;
        }

        int outerOffsetX;
        int outerOffsetY;
        // Angles within 170 steps of 0 fall to the final else. The ranges between alternate:
        // diagonal bands add a third offset line, and straight bands near 1024, 2048 and 3072 do
        // not. For example, 1000 falls in 852..1192, giving innerOffsetX 1 and a two-pixel x offset with no
        // third line.
        if(angleIn >= 170 && angleIn <= 3922) {
            if(angleIn < 852) {
                hasThird = true;
                innerOffsetX = 1;
                innerOffsetY = 1;
                thirdX = 1;
                outerOffsetX = 2;
                outerOffsetY = 1;
            } else if(angleIn < 1193) {
                innerOffsetX = 1;
                outerOffsetX = 2;
                outerOffsetY = 0;
            } else if(angleIn < 1876) {
                hasThird = true;
                innerOffsetX = 1;
                innerOffsetY = -1;
                thirdY = -1;
                outerOffsetX = 1;
                outerOffsetY = -2;
            } else if(angleIn < 2217) {
                innerOffsetY = -1;
                outerOffsetX = 0;
                outerOffsetY = -2;
            } else if(angleIn < 2899) {
                hasThird = true;
                innerOffsetX = -1;
                innerOffsetY = -1;
                thirdX = -1;
                outerOffsetX = -2;
                outerOffsetY = -1;
            } else if(angleIn < 3240) {
                innerOffsetX = -1;
                outerOffsetX = -2;
                outerOffsetY = 0;
            } else {
                hasThird = true;
                innerOffsetX = -1;
                innerOffsetY = 1;
                thirdY = 1;
                outerOffsetX = -1;
                outerOffsetY = 2;
            }
        } else {
            innerOffsetY = 1;
            outerOffsetX = 0;
            outerOffsetY = 2;
        }

        // offsetSide is 1 for angles strictly between 0 and 2048, 2 for exactly 0 or 2048, and 0 for
        // 2049..4095.
        int offsetSide = 0;
        if(angleIn > 0 && angleIn < 2048) {
            offsetSide = 1;
        } else if(angleIn == 0 || angleIn == 2048) {
            offsetSide = 2;
        }

        // The end point lies half a turn from angleIn, so the line points opposite the input
        // direction. The sine term is subtracted because screen y grows downward.
        angleIn += 2048;
        aimAngle = angleIn;
        int endX = x + ((Rng.cos(angleIn) * 120) >> 12);
        int endY = y - ((Rng.sin(angleIn) * 120) >> 12);
        // The outer offset is drawn first and the centre line in cueCenterStripes last, so each later stroke
        // paints over the earlier ones.
        if(offsetSide == 1) {
            drawStripedLine(graphics, x + outerOffsetX, y + outerOffsetY, endX + outerOffsetX, endY + outerOffsetY, cueOuterStripes[activeSide], true);
            drawStripedLine(graphics, x + innerOffsetX, y + innerOffsetY, endX + innerOffsetX, endY + innerOffsetY, cueInnerStripes[activeSide], true);
            if(hasThird) {
                drawStripedLine(graphics, x + thirdX, y + thirdY, endX + thirdX, endY + thirdY, cueInnerStripes[activeSide], true);
            }

            drawStripedLine(graphics, x, y, endX, endY, cueCenterStripes[activeSide], true);
        } else if(offsetSide == 2) {
            drawStripedLine(graphics, x + outerOffsetX, y + outerOffsetY, endX + outerOffsetX, endY + outerOffsetY, cueOuterStripes[activeSide], true);
            drawStripedLine(graphics, x + innerOffsetX, y + innerOffsetY, endX + innerOffsetX, endY + innerOffsetY, cueInnerStripes[activeSide], true);
            if(hasThird) {
                drawStripedLine(graphics, x + thirdX, y + thirdY, endX + thirdX, endY + thirdY, cueInnerStripes[activeSide], true);
            }

            drawStripedLine(graphics, x, y, endX, endY, cueCenterStripes[activeSide], true);
        } else {
            // Side 0 negates every offset, so the outline stays on the other side of the line; sides
            // 1 and 2 draw identically.
            drawStripedLine(graphics, x - outerOffsetX, y - outerOffsetY, endX - outerOffsetX, endY - outerOffsetY, cueOuterStripes[activeSide], true);
            drawStripedLine(graphics, x - innerOffsetX, y - innerOffsetY, endX - innerOffsetX, endY - innerOffsetY, cueInnerStripes[activeSide], true);
            if(hasThird) {
                drawStripedLine(graphics, x - thirdX, y - thirdY, endX - thirdX, endY - thirdY, cueInnerStripes[activeSide], true);
            }

            drawStripedLine(graphics, x, y, endX, endY, cueCenterStripes[activeSide], true);
        }

    }

    /**
     * Allocates any missing ten-int row for this index, reusing rows that already exist. Writes
     * five (length, colour) pairs into each of A, B, C and D: lengths 3, 1, 100, 2 and 70, with
     * colours from cueTipColors, cueFerruleColors, cueShaftColors, cueJointColors and cueButtColors in turn. Slot
     * 0 of each palette goes to A, up to slot 3 for D. The outer arrays must already exist, and
     * each palette needs four entries.
     */
    private static void initCueStripes(int side) {
        int i = side;
        if(unusedCueStripes[i] == null) {
            unusedCueStripes[i] = new int[10];
        }

        if(cueCenterStripes[i] == null) {
            cueCenterStripes[i] = new int[10];
        }

        if(cueInnerStripes[i] == null) {
            cueInnerStripes[i] = new int[10];
        }

        if(cueOuterStripes[i] == null) {
            cueOuterStripes[i] = new int[10];
        }

        unusedCueStripes[i][0] = 3;
        cueCenterStripes[i][0] = 3;
        cueInnerStripes[i][0] = 3;
        cueOuterStripes[i][0] = 3;
        unusedCueStripes[i][1] = cueTipColors[0];
        cueCenterStripes[i][1] = cueTipColors[1];
        cueInnerStripes[i][1] = cueTipColors[2];
        cueOuterStripes[i][1] = cueTipColors[3];
        unusedCueStripes[i][2] = 1;
        cueCenterStripes[i][2] = 1;
        cueInnerStripes[i][2] = 1;
        cueOuterStripes[i][2] = 1;
        unusedCueStripes[i][3] = cueFerruleColors[0];
        cueCenterStripes[i][3] = cueFerruleColors[1];
        cueInnerStripes[i][3] = cueFerruleColors[2];
        cueOuterStripes[i][3] = cueFerruleColors[3];
        unusedCueStripes[i][4] = 100;
        cueCenterStripes[i][4] = 100;
        cueInnerStripes[i][4] = 100;
        cueOuterStripes[i][4] = 100;
        unusedCueStripes[i][5] = cueShaftColors[0];
        cueCenterStripes[i][5] = cueShaftColors[1];
        cueInnerStripes[i][5] = cueShaftColors[2];
        cueOuterStripes[i][5] = cueShaftColors[3];
        unusedCueStripes[i][6] = 2;
        cueCenterStripes[i][6] = 2;
        cueInnerStripes[i][6] = 2;
        cueOuterStripes[i][6] = 2;
        unusedCueStripes[i][7] = cueJointColors[0];
        cueCenterStripes[i][7] = cueJointColors[1];
        cueInnerStripes[i][7] = cueJointColors[2];
        cueOuterStripes[i][7] = cueJointColors[3];
        unusedCueStripes[i][8] = 70;
        cueCenterStripes[i][8] = 70;
        cueInnerStripes[i][8] = 70;
        cueOuterStripes[i][8] = 70;
        unusedCueStripes[i][9] = cueButtColors[0];
        cueCenterStripes[i][9] = cueButtColors[1];
        cueInnerStripes[i][9] = cueButtColors[2];
        cueOuterStripes[i][9] = cueButtColors[3];
    }

    // Draws a line in segments whose lengths and colours come from the (length, colour) pairs in pattern
    private static void drawStripedLine(Graphics g, int x1, int y1, int x2, int y2, int[] pattern, boolean withRemainder) {
        // Direction in 14-bit fixed point; originalVector keeps its normalized form so each new
        // segment's length can be rebuilt from it.
        int[] vector = Rng.vector(x2 - x1 << 14, y2 - y1 << 14);
        int[] originalVector = Rng.copy(vector);
        Rng.normalize(originalVector);
        boolean isSteep = false;
        // minorDelta and majorDelta are the minor- and major-axis deltas, and isSteep marks a steep
        // line that is stepped along y.
        int minorDelta = y2 - y1;
        int majorDelta = x2 - x1;
        if(Rng.abs(minorDelta) > Rng.abs(majorDelta)) {
            int temp = minorDelta;
            minorDelta = majorDelta;
            majorDelta = temp;
            isSteep = true;
        }

        int minorStep;
        if(majorDelta == 0) {
            minorStep = 0;
        } else {
            // minorStep is the minor-axis step per major-axis pixel in 8.8 fixed point, between -256
            // and 256. For dx 10 and dy 4 it is (4 << 8) / 10 = 102.
            minorStep = (minorDelta << 8) / majorDelta;
        }

        int remainder = 0;
        // remainder keeps accumulator rising by exactly one per step. Ratios 0..255 give 0 + 1. A
        // ratio of 256, and every negative ratio, give 1 + 0, because an arithmetic shift of a
        // negative value yields -1. So accumulator counts major-axis pixels.
        if(minorStep >> 8 == 0) {
            remainder = 1;
        }

        int accumulator = 0;
        int patternIndex = 0;
        g.setColor(pattern[1]);
        int[] dashVector = Rng.copy(originalVector);
        if(isSteep) {
            // steep line: step along y, x kept in 8.8 fixed point
            int startX = 128 + (x1 << 8);
            // The 128 added to startX is half a pixel in 8.8, so each >> 8 rounds the fractional x to
            // the nearest column.
            int startY = y1;
            // A positive major delta walks from y1 down-screen to y1 + dy inclusive; the else branch
            // walks the other way and mirrors every sign test.
            if(majorDelta > 0) {
                int end = majorDelta + y1;
                int dashLength;
                // A pattern length of 0 is replaced by abs(end), the absolute end coordinate.
                if(pattern[0] == 0) {
                    dashLength = Rng.abs(end);
                } else {
                    dashLength = pattern[0];
                }

                // In withRemainder mode the dash length is measured along the line. dashVector is resized
                // with setLength, and its y component in whole pixels becomes the step threshold. A
                // component of zero or less is forced to one pixel in the walking direction, so every
                // segment advances.
                Rng.setLength(dashVector, dashLength << 14);
                if(dashVector[1] >> 14 <= 0) {
                    dashVector[0] = 0;
                    dashVector[1] = 16384;
                }

                int minorPos = startX;

                // y1 is the loop counter itself, so after the loop it sits one past end.
                for(; y1 <= end; ++y1) {
                    if(withRemainder) {
                        // Closing a segment draws up to the current pixel, which also starts the next
                        // segment, so adjacent segments share a pixel.
                        if(accumulator >= dashVector[1] >> 14) {
                            accumulator = 0;
                            patternIndex += 2;
                            dashVector[0] = originalVector[0];
                            dashVector[1] = originalVector[1];
                            SpriteSheet.drawLine(g, startX >> 8, startY, minorPos >> 8, y1);
                            startX = minorPos;
                            startY = y1;
                            // Running out of pairs here stops drawing at once. The rest of the line stays
                            // undrawn, and the final drawLine after the loop is skipped.
                            if(patternIndex + 2 > pattern.length) {
                                return;
                            }

                            if(pattern[patternIndex] == 0) {
                                dashLength = Rng.abs(end);
                            } else {
                                dashLength = pattern[patternIndex];
                            }

                            Rng.setLength(dashVector, dashLength << 14);
                            if(dashVector[1] >> 14 <= 0) {
                                dashVector[0] = 0;
                                dashVector[1] = 16384;
                            }

                            g.setColor(pattern[patternIndex + 1]);
                        }
                    } else if(accumulator >= dashLength) {
                        accumulator = 0;
                        patternIndex += 2;
                        SpriteSheet.drawLine(g, startX >> 8, startY, minorPos >> 8, y1);
                        startX = minorPos;
                        startY = y1;
                        if(patternIndex + 2 > pattern.length) {
                            patternIndex = 0;
                        }

                        if(pattern[patternIndex] == 0) {
                            dashLength = Rng.abs(end);
                        } else {
                            dashLength = pattern[patternIndex];
                        }

                        g.setColor(pattern[patternIndex + 1]);
                    }

                    minorPos += minorStep;
                    accumulator += Rng.abs(minorStep >> 8) + remainder;
                }

                // Draws the last, possibly partial, segment; y1 - 1 undoes the loop's final increment.
                SpriteSheet.drawLine(g, startX >> 8, startY, minorPos >> 8, y1 - 1);
            } else {
                int end = majorDelta + y1;
                int dashLength;
                if(pattern[0] == 0) {
                    dashLength = Rng.abs(end);
                } else {
                    dashLength = pattern[0];
                }

                Rng.setLength(dashVector, dashLength << 14);
                // Walking up, the fallback is one pixel in the negative direction, and thresholds
                // compare absolute values.
                if(dashVector[1] >> 14 >= 0) {
                    dashVector[0] = 0;
                    dashVector[1] = -16384;
                }

                int minorPos = startX;

                for(; y1 >= end; --y1) {
                    if(withRemainder) {
                        if(accumulator >= Rng.abs(dashVector[1] >> 14)) {
                            accumulator = 0;
                            patternIndex += 2;
                            dashVector[0] = originalVector[0];
                            dashVector[1] = originalVector[1];
                            SpriteSheet.drawLine(g, startX >> 8, startY, minorPos >> 8, y1);
                            startX = minorPos;
                            startY = y1;
                            if(patternIndex + 2 > pattern.length) {
                                return;
                            }

                            if(pattern[patternIndex] == 0) {
                                dashLength = Rng.abs(end);
                            } else {
                                dashLength = pattern[patternIndex];
                            }

                            Rng.setLength(dashVector, dashLength << 14);
                            if(dashVector[1] >> 14 >= 0) {
                                dashVector[0] = 0;
                                dashVector[1] = -16384;
                            }

                            g.setColor(pattern[patternIndex + 1]);
                        }
                    } else if(accumulator >= dashLength) {
                        accumulator = 0;
                        patternIndex += 2;
                        SpriteSheet.drawLine(g, startX >> 8, startY, minorPos >> 8, y1);
                        startX = minorPos;
                        startY = y1;
                        if(patternIndex + 2 > pattern.length) {
                            patternIndex = 0;
                        }

                        if(pattern[patternIndex] == 0) {
                            dashLength = Rng.abs(end);
                        } else {
                            dashLength = pattern[patternIndex];
                        }

                        g.setColor(pattern[patternIndex + 1]);
                    }

                    // The major delta is negative here, so subtracting minorStep moves the right way.
                    // For dy -10 and dx 5, minorStep is (5 << 8) / -10 = -128, so x rises half a pixel
                    // per step and reaches +5 after ten steps.
                    minorPos -= minorStep;
                    accumulator += Rng.abs(minorStep >> 8) + remainder;
                }

                // y1 + 1 undoes the loop's final decrement.
                SpriteSheet.drawLine(g, startX >> 8, startY, minorPos >> 8, y1 + 1);
            }
        } else {
            // flat line: step along x, y kept in 8.8 fixed point
            int startX = x1;
            // As in the steep case, the added 128 rounds the fractional y to the nearest row.
            int startY = 128 + (y1 << 8);
            if(majorDelta > 0) {
                int end = majorDelta + x1;
                int dashLength;
                if(pattern[0] == 0) {
                    dashLength = Rng.abs(end);
                } else {
                    dashLength = pattern[0];
                }

                Rng.setLength(dashVector, dashLength << 14);
                // For a flat line, the fallback is one pixel along x.
                if(dashVector[0] >> 14 <= 0) {
                    dashVector[0] = 16384;
                    dashVector[1] = 0;
                }

                int minorPos = startY;

                for(; x1 <= end; ++x1) {
                    if(withRemainder) {
                        if(accumulator >= dashVector[0] >> 14) {
                            accumulator = 0;
                            patternIndex += 2;
                            dashVector[0] = originalVector[0];
                            dashVector[1] = originalVector[1];
                            SpriteSheet.drawLine(g, startX, startY >> 8, x1, minorPos >> 8);
                            startX = x1;
                            startY = minorPos;
                            if(patternIndex + 2 > pattern.length) {
                                return;
                            }

                            if(pattern[patternIndex] == 0) {
                                dashLength = Rng.abs(end);
                            } else {
                                dashLength = pattern[patternIndex];
                            }

                            Rng.setLength(dashVector, dashLength << 14);
                            if(dashVector[0] >> 14 <= 0) {
                                dashVector[0] = 16384;
                                dashVector[1] = 0;
                            }

                            g.setColor(pattern[patternIndex + 1]);
                        }
                    } else if(accumulator >= dashLength) {
                        accumulator = 0;
                        patternIndex += 2;
                        SpriteSheet.drawLine(g, startX, startY >> 8, x1, minorPos >> 8);
                        startX = x1;
                        startY = minorPos;
                        if(patternIndex + 2 > pattern.length) {
                            patternIndex = 0;
                        }

                        if(pattern[patternIndex] == 0) {
                            dashLength = Rng.abs(end);
                        } else {
                            dashLength = pattern[patternIndex];
                        }

                        g.setColor(pattern[patternIndex + 1]);
                    }

                    // Only the minor coordinate is fractional; x1 moves one whole pixel per step.
                    minorPos += minorStep;
                    accumulator += Rng.abs(minorStep >> 8) + remainder;
                }

                // For a 120-pixel line to the right with the initCueStripes pattern, segments close about
                // 3, 4, 104 and 106 steps in. The remaining pixels are drawn here in the fifth colour.
                SpriteSheet.drawLine(g, startX, startY >> 8, x1 - 1, minorPos >> 8);
            } else {
                int end = majorDelta + x1;
                int dashLength;
                if(pattern[0] == 0) {
                    dashLength = Rng.abs(end);
                } else {
                    dashLength = pattern[0];
                }

                Rng.setLength(dashVector, dashLength << 14);
                // Walking left, the fallback is one pixel toward negative x, and the threshold below
                // uses its absolute value.
                if(dashVector[0] >> 14 >= 0) {
                    dashVector[0] = -16384;
                    dashVector[1] = 0;
                }

                int minorPos = startY;

                for(; x1 >= end; --x1) {
                    if(withRemainder) {
                        if(accumulator >= Rng.abs(dashVector[0] >> 14)) {
                            accumulator = 0;
                            patternIndex += 2;
                            dashVector[0] = originalVector[0];
                            dashVector[1] = originalVector[1];
                            SpriteSheet.drawLine(g, startX, startY >> 8, x1, minorPos >> 8);
                            startX = x1;
                            startY = minorPos;
                            if(patternIndex + 2 > pattern.length) {
                                return;
                            }

                            if(pattern[patternIndex] == 0) {
                                dashLength = Rng.abs(end);
                            } else {
                                dashLength = pattern[patternIndex];
                            }

                            Rng.setLength(dashVector, dashLength << 14);
                            if(dashVector[0] >> 14 >= 0) {
                                dashVector[0] = -16384;
                                dashVector[1] = 0;
                            }

                            g.setColor(pattern[patternIndex + 1]);
                        }
                    } else if(accumulator >= dashLength) {
                        accumulator = 0;
                        patternIndex += 2;
                        SpriteSheet.drawLine(g, startX, startY >> 8, x1, minorPos >> 8);
                        startX = x1;
                        startY = minorPos;
                        if(patternIndex + 2 > pattern.length) {
                            patternIndex = 0;
                        }

                        if(pattern[patternIndex] == 0) {
                            dashLength = Rng.abs(end);
                        } else {
                            dashLength = pattern[patternIndex];
                        }

                        g.setColor(pattern[patternIndex + 1]);
                    }

                    // Same sign handling as the upward steep case: a negative major delta flips
                    // minorStep, so subtracting it moves y the right way.
                    minorPos -= minorStep;
                    accumulator += Rng.abs(minorStep >> 8) + remainder;
                }

                // x1 + 1 undoes the loop's final decrement.
                SpriteSheet.drawLine(g, startX, startY >> 8, x1 + 1, minorPos >> 8);
            }
        }

    }

    /*
     * Draws the in-play screen of a billiards game and prepares each shot. drawTrajectory runs the
     * physics on the cue ball's ghost to trace the aim guide. launchBall sets velocity and spin for
     * both that preview and a real shot. The other draw methods render the power bar, balls with
     * shadows and trails, the table overlay, player panels, HUD, shot controls and inventory.
     * Everything shares the static fields below. The guide path, ghost position and clip window are
     * kept between frames and rebuilt only when the aim changes.
     */

    /*
     * Every field is static, so all the helpers read and write one shared set of game state rather
     * than anything held by the canvas instance.
     */
    private static void drawLine(Graphics g,
            int x1,
            int y1,
            int x2,
            int y2,
            int color,
            int alpha,
            int density)
    {
        // With solidLine true the dash loop is skipped, so this draws one solid line with each end
        // pulled in by 3.5 pixels.
        drawSegmentedLine(g, x1, y1, x2, y2, color, alpha, density, true);
    }

    //-------------------------------------------------------------------------

    // coordinates are scaled to 14-bit fixed point; both ends are inset by 3.5 pixels
    private static void drawSegmentedLine(Graphics g,
            int x1,
            int y1,
            int x2,
            int y2,
            int color,
            int alpha,
            int gap,
            boolean solidLine)
    {
        // The length is taken before normalizing, because normalize rewrites delta into a unit
        // vector.
        int[] delta = Rng.vector(
                (x2 - x1) << 14,
                (y2 - y1) << 14);
        int len = Rng.length(delta);
        Rng.normalize(delta);

        // A 3.5 pixel step along the line; it is both the end inset and the length of each dash
        // and each gap.
        int dx = 57344 * delta[0] >> 14;
        int dy = 57344 * delta[1] >> 14;

        int ax1 = (x1 << 14) + dx;
        int ay1 = (y1 << 14) + dy;

        int bx2 = (x2 << 14) - dx;
        int by2 = (y2 << 14) - dy;

        if (!solidLine)
        {
            int ax2 = ax1 + dx;
            int ay2 = ay1 + dy;
            // one dash and one gap take 7 pixels
            int segCount = len / 114688;
            // Stops one dash early so the closing draw below reaches the inset end point. A 70
            // pixel horizontal line gives 10 segments: 9 dashes from 3.5 px, and the start lands
            // on 66.5, the same as the end.
            for (int i = 0; i < segCount - 1; i++)
            {
                SceneOps.drawLine(g, ax1 >> 14,
                        ay1 >> 14,
                        ax2 >> 14,
                        ay2 >> 14, color);
                ax1 = ax2 + dx;
                ay1 = ay2 + dy;
                ax2 = ax1 + dx;
                ay2 = ay1 + dy;
            }
        }

        // Closing piece from wherever the dashes stopped to the inset end. On a line shorter than
        // 7 pixels the two insets pass each other, so this piece runs backwards between them.
        SceneOps.drawLine(g, ax1 >> 14,
                ay1 >> 14,
                bx2 >> 14,
                by2 >> 14, color);
    }

    //-------------------------------------------------------------------------

    static void drawTrajectory(Graphics graphics)
    {
        // The path, ghost point and clip window are cached in statics. Without a change in aim
        // they are redrawn as they were last computed.
        if (aimDirty || ScreenOps.aimChanged())
        {
            int hits = 0;
            // Step budget carried between EffectNode.simulate calls; it returns to 50 whenever
            // simulate returns a negative value.
            int step = 50;
            // simulate the shot on the ghost ball
            launchBall(cueBall.ghost, true, shotType);
            // Set to nonzero so the trace loop runs at least once.
            EffectNode.movingCount = 1;
            int offsetX = 0;
            int offsetY = 0;
            if (curveShot && !jumpShot)
            {
                // Curved mode measures the budget in squared pixels, so it is enlarged:
                // guideLength 100 gives 674, then 674 * 22938 >> 14 = 943, and 928 after the 15
                // subtracted below.
                guideRemaining = guideLength * 674 / 100 * 22938 >> 14;
            }
            else
            {
                guideRemaining = guideLength;
            }
            guideRemaining -= 15;
            clipped = false;
            pathCount = 0;
            pathPoints[pathCount++] = cueBall.screenX;
            pathPoints[pathCount++] = cueBall.screenY;
            hitBall = null;
            // Any contact ends the loop, because both contact branches leave hits at 1 or more.
            while (EffectNode.movingCount != 0 && hits < 1 && guideRemaining > 0)
            {
                if (curveShot && !jumpShot)
                {
                    int px = tableToScreenX(cueBall.ghost.posY);
                    int py = tableToScreenY(cueBall.ghost.posX);
                    int distSqr = (px - pathPoints[pathCount - 2]) * (px - pathPoints[pathCount - 2])
                            + (py - pathPoints[pathCount - 1]) * (py - pathPoints[pathCount - 1]);
                    // Points closer than 4 pixels to the last one are skipped, which also keeps
                    // pathCount within the array.
                    if (pathCount < 298 && distSqr > 16)
                    {
                        // Trims the last piece to the remaining budget and moves the ghost to the
                        // cut point so the marker matches. From (100,50) to (110,50) with 40 left,
                        // distSqr is 100, px becomes 100 + 10 * 40 / 100 = 104, and the budget
                        // drops to -60, ending the loop.
                        if (distSqr > guideRemaining)
                        {
                            // shorten the last piece to what is left of the guide
                            px = pathPoints[pathCount - 2] + (px - pathPoints[pathCount - 2]) * guideRemaining / distSqr;
                            py = pathPoints[pathCount - 1] + (py - pathPoints[pathCount - 1]) * guideRemaining / distSqr;
                            cueBall.ghost.posX = screenToTableX(py);
                            cueBall.ghost.posY = screenToTableY(px);
                        }
                        pathPoints[pathCount++] = px;
                        pathPoints[pathCount++] = py;
                        guideRemaining -= distSqr;
                    }
                }
                // Cleared so that after simulate it shows only whether something is still moving.
                EffectNode.movingCount = 0;
                step = EffectNode.simulate(EffectNode.balls, step, true);
                if (cueBall.ghost.sunk)
                {
                    break;
                }
                // A non-negative result is handled as a contact, whose details come from
                // EffectNode.contact and EffectNode.lastHit.
                if (step >= 0)
                {
                    if (EffectNode.contact.kind == 1)
                    {
                        hitBall = EffectNode.lastHit;
                        // End of the struck ball's direction line, scaled by guideScale;
                        // velocity[1] goes with posY and velocity[0] with posX, the same pairing
                        // used for the ghost below.
                        hitEndX = tableToScreenX(hitBall.posY + hitBall.velocity[1] * guideScale);
                        hitEndY = tableToScreenY(hitBall.posX + hitBall.velocity[0] * guideScale);
                        offsetX = 0;
                        // One-pixel nudges to the ghost marker depending on where the struck ball
                        // lies relative to the ghost.
                        if (hitBall.posX < cueBall.ghost.posX)
                        {
                            offsetX++;
                        }
                        if (hitBall.screenY < cueBall.screenY)
                        {
                            offsetY++;
                        }
                        if (hitBall.screenY > cueBall.screenY)
                        {
                            offsetY--;
                        }
                        if (hitBall.posY < cueBall.ghost.posY || hitBall.posX >> 14 == cueBall.ghost.posY >> 14)
                        {
                            offsetY++;
                        }
                    }
                    else
                    {
                        hitBall = null;
                    }
                    // Sides 8 and 16 set nearCushion, which launchBall reads to cancel follow;
                    // side 1 leaves it false.
                    if (EffectNode.contact.contactKind != 1 && EffectNode.contact.contactKind != 8 && EffectNode.contact.contactKind != 16)
                    {
                        hits = 1;
                    }
                    else
                    {
                        nearCushion = EffectNode.contact.contactKind == 8 || EffectNode.contact.contactKind == 16;
                    }
                    hits++;
                    continue;
                }
                step = 50;
            }
            // launchBall set previewShot for the trace; it is cleared so later code sees no
            // preview pending.
            previewShot = false;
            aimDirty = false;
            ghostX = tableToScreenX(cueBall.ghost.posY);
            ghostY = tableToScreenY(cueBall.ghost.posX);
            ghostX += offsetX;
            ghostY += offsetY;
            EffectNode ghost;
            // The ghost's onward line is drawn only above speed 16384; slower ghosts get a
            // zero-length line at their own point.
            if ((ghost = cueBall.ghost).speed > 16384)
            {
                ghostEndX = tableToScreenX(ghost.posY + ghost.velocity[1] * guideScale);
                ghostEndY = tableToScreenY(ghost.posX + ghost.velocity[0] * guideScale);
            }
            else
            {
                ghostEndX = ghostX;
                ghostEndY = ghostY;
            }
            if (!curveShot || jumpShot)
            {
                clipRect[0] = cueBall.screenX;
                clipRect[2] = ghostX;
                int reach;
                // In straight and jump modes the guide may end before the ghost. reach is the
                // horizontal extent of the budget. If the ghost is farther, the clip keeps a band
                // 2 * reach + 1 wide centred on the cue ball: cue x 50 and reach 40 show x 10 to
                // 90. Setting guideRemaining to -1 then hides the marker and contact lines.
                if ((reach = Rng.abs(Rng.cos(aimAngle) * guideRemaining >> 12) + 1)
                        < Rng.abs(clipRect[2] - clipRect[0]))
                {
                    clipRect[0] -= reach;
                    clipRect[2] = (reach << 1) + 1;
                    clipped = true;
                    guideRemaining = -1;
                }
            }
        }
        // Table bounds in world units; taking the smaller corner and the absolute sizes keeps the
        // clip right whatever direction tableToScreenX and tableToScreenY run.
        int left = tableToScreenX(-212992);
        int top = tableToScreenY(196608);
        int right = tableToScreenX(-3129344);
        int bottom = tableToScreenY(1703936);
        SpriteSheet.clip(graphics, left < right ? left : right, top < bottom ? top : bottom,
                Rng.abs(left - right), Rng.abs(top - bottom));
        if (clipped)
        {
            // Narrows to the band found above, over the full 240 pixel height.
            SpriteSheet.clip(graphics, clipRect[0], 0, clipRect[2], 240);
        }
        // Straight shots get a solid line, jump shots a dashed one, curved shots the stored
        // polyline.
        if (!curveShot && !jumpShot)
        {
            drawLine(graphics, cueBall.screenX, cueBall.screenY, ghostX, ghostY, 16777215, 255, 255);
        }
        else if (jumpShot)
        {
            drawSegmentedLine(graphics, cueBall.screenX, cueBall.screenY, ghostX, ghostY, 16777215, 255, 255, false);
        }
        else
        {
            int i;
            for (i = 0; i < pathCount - 2; i += 2)
            {
                SceneOps.drawLine(graphics, pathPoints[i], pathPoints[i + 1], pathPoints[i + 2], pathPoints[i + 3], 16777215);
            }
            // After the loop i points at the last stored point, so this joins it to the ghost;
            // with only the start point stored it runs from the cue ball.
            SceneOps.drawLine(graphics, pathPoints[i], pathPoints[i + 1], ghostX, ghostY, 16777215);
        }
        // EffectNode.contact is static and keeps the last simulated contact, so on cached frames this
        // test uses the contact from the last trace.
        if (guideRemaining >= 0 && EffectNode.contact != null
                && (EffectNode.contact.kind == 1 || EffectNode.contact.kind == 8 || EffectNode.contact.kind == 16))
        {
            drawLine(graphics, ghostX, ghostY, ghostEndX, ghostEndY, 16777215, 255, 0);
            if (hitBall != null)
            {
                int number = hitBall.number;
                int color;
                // The struck ball's line takes its colour, blended 64 toward 16777215, from the
                // alternate table when gameMode is 1.
                if (gameMode == 1)
                {
                    color = ScreenOps.blendColor(64, DataTables.altBallColors[number], 16777215);
                }
                else
                {
                    color = ScreenOps.blendColor(64, DataTables.ballColors[number], 16777215);
                }
                SceneOps.drawLine(graphics, hitBall.screenX, hitBall.screenY, hitEndX, hitEndY, color);
            }
            // Clip is reset first so the marker is not cut at the table edge or the clip band.
            drawBackground(graphics);
            objectBallSprite.paintFrame(graphics, 10, ghostX, ghostY, 0);
        }
        // Covers the case where the band was set but the marker branch did not reset it.
        if (clipped)
        {
            drawBackground(graphics);
        }
        // The ghost's speed is cleared on every call, including frames that reuse the cached path.
        cueBall.ghost.speed = 0;
    }

    static void drawPowerBar(Graphics graphics)
    {
        int x = ScreenOps.itemX(12);
        int y = ScreenOps.itemY(12);
        int width = ScreenOps.itemWidth(12);
        int height = ScreenOps.itemHeight(12);
        // Clamps the shared value, so callers later see at most 16384.
        if (shotPower > 16384)
        {
            shotPower = 16384;
        }
        drawObjectAt(14, 0, 0, false);
        // The fill shows through a clip whose width is proportional to power: width 100 and
        // shotPower 8192 show 50 pixels, starting 2 pixels in.
        SpriteSheet.clip(graphics, x + 2, y, shotPower * width / 16384, height);
        drawObjectAt(15, 5, 0, false);
        drawBackground(graphics);
    }

    // draws a ball, with a fading trail when it moves fast
    private static void drawBall(Graphics graphics, EffectNode ball)
    {
        ball.syncView();
        // The on-screen move since the last frame, read before the view is updated and drawn,
        // gives the trail's length and direction.
        int moveX = ball.view.x - ball.view.prevX;
        int moveY = ball.view.y - ball.view.prevY;
        ball.view.update();
        ball.view.draw(graphics);
        // Trails appear only above speed 400 and when screenId is exactly 550.
        if (ball.speed > 400 && screenId == 550)
        {
            int[] dir;
            Rng.normalize(dir = Rng.vector(moveX << 14, moveY << 14));
            int dist;
            // Trail is twice the pixel move; the cue ball gets dist * 3 / 2 * 2 in integer steps.
            // A 5 pixel move gives 10 for an object ball and 14 for the cue ball.
            int trail = (dist = Rng.sqrt(moveX * moveX + moveY * moveY)) * 2;
            if (ball.number == 0)
            {
                trail = dist * 3 / 2 * 2;
            }
            if (trail > 4)
            {
                int x = ball.view.x;
                int y = ball.view.y;
                // Copies every 2 pixels back along the move, each dimmer by fade. Trail 10 gives
                // fade 20 and alphas 80, 60, 40, 20, 0; trail 14 gives fade 14. Above a trail of
                // 100, fade is 0 and no copy dims.
                int fade = 100 / trail * 2;
                ball.view.effect.blendMode = 4;
                ball.view.effect.alpha = 100;
                for (int i = 0; i < trail; i += 2)
                {
                    int ox = i * dir[0] >> 14;
                    int oy = i * dir[1] >> 14;
                    ball.view.effect.alpha -= fade;
                    ball.view.x = x - ox;
                    ball.view.y = y - oy;
                    ball.view.draw(graphics);
                }
                // Position and blend mode are restored so the next frame starts from the real
                // place; alpha keeps its last value.
                ball.view.x = x;
                ball.view.y = y;
                ball.view.effect.blendMode = 0;
            }
        }
    }

    static void drawBalls(Graphics graphics)
    {
        int lightPosY = 950272;
        int lightPosX = 1671168;
        int left = tableToScreenX(-212992);
        int top = tableToScreenY(196608);
        int right = tableToScreenX(-3129344);
        int bottom = tableToScreenY(1703936);
        SpriteSheet.clip(graphics, left < right ? left : right, top < bottom ? top : bottom,
                Rng.abs(left - right), Rng.abs(top - bottom));
        // shadows, shifted away from the light
        for (EffectNode ball = cueBall; ball != null && ball.number <= 15; ball = ball.next)
        {
            // A ball held in hand casts no shadow.
            if (!ball.removed && (ball != heldBall || !ballInHand))
            {
                int posY = ball.posX;
                int posX = ball.posY;
                // The offset grows with distance from the fixed light point, divided down into
                // pixels below.
                int shiftX = posY - lightPosY;
                int shiftY = -posX - lightPosX;
                int shadowX = tableToScreenX(posX) + (shiftX / 18 >> 14);
                int shadowY = tableToScreenY(posY) + (shiftY / 30 >> 14);
                // During a cue ball jump the shadow drops away along a sine of jumpTime, so it
                // separates from the ball and rejoins it as the jump ends.
                if (ball.jumpTime > 0 && ball.number == 0)
                {
                    shadowY += Rng.abs(Rng.sin(ball.jumpTime * 2048 / (ball.jumpDuration * 3)) * 15 >> 12);
                }
                if (!ball.removed && !bannerShown)
                {
                    cueBallSprite.paintFrame(graphics, 0, shadowX, shadowY, 0);
                }
            }
        }
        // Shadows stay inside the table, but balls are drawn unclipped.
        drawBackground(graphics);
        for (EffectNode ball = cueBall; ball != null && ball.number <= 15; ball = ball.next)
        {
            if (!ball.removed && ball != cueBall)
            {
                drawBall(graphics, ball);
            }
        }
        // The cue ball is drawn last so it lies over object balls, and not while in hand.
        if (!cueBall.removed && !ballInHand)
        {
            drawBall(graphics, cueBall);
        }
        // Marks only the ball whose number equals targetBallNumber; 0 marks none.
        if (thinkingShown && targetBallNumber > 0)
        {
            for (EffectNode ball = cueBall; ball != null && ball.number <= 15; ball = ball.next)
            {
                if (!ball.removed && targetBallNumber == ball.number)
                {
                    int markX = ball.view.x - 1;
                    int markY = ball.view.y + 1;
                    objectBallSprite.paintFrame(graphics, 10, markX, markY, 0);
                }
            }
        }
    }

    static void drawPlayfield(Graphics graphics)
    {
        // All fills use one shade, blended 63 of the way between black and 16777215.
        graphics.setColor(ScreenOps.blendColor(63, 0, 16777215));
        if (gameMode == 1)
        {
            // With restrictedArea in gameMode 1 nothing is filled; every 9th frame the hint
            // animation restarts at a fixed spot. The clip is reset before returning.
            if (restrictedArea)
            {
                int x1 = tableToScreenX(-2359296) + 1;
                int y1 = tableToScreenY(1703936);
                int x2 = tableToScreenX(-3129344) + 1;
                int y2 = tableToScreenY(196608) - 1;
                int hintX = tableToScreenX(-2359296);
                int hintY = tableToScreenY(950272);
                SpriteSheet.clip(graphics, x2 < x1 ? x2 : x1, y2 < y1 ? y2 : y1,
                        Rng.abs(x2 - x1) + 1, Rng.abs(y2 - y1));
                if (nowTicks % 9 == 0)
                {
                    effectActor.reset();
                    effectActor.setAnimation(4);
                    effectActor.setPosition(hintX - 2, hintY + 1 + 37);
                }
                drawBackground(graphics);
                return;
            }
            int x1 = tableToScreenX(-3129344);
            int y1 = tableToScreenY(196608);
            int x2 = tableToScreenX(-212992) - 1;
            int y2 = tableToScreenY(1703936) + 1;
            SpriteSheet.fillRect(graphics, x1 < x2 ? x1 : x2, y1 < y2 ? y1 : y2,
                    Rng.abs(x1 - x2), Rng.abs(y1 - y2));
            return;
        }
        // Other modes fill from the far x edge to either the restricted line or the table edge,
        // depending on restrictedArea.
        int x1 = tableToScreenX(-3129344);
        int y1 = tableToScreenY(196608);
        int x2 = tableToScreenX(restrictedArea ? -2359296 : -212992) - 1;
        int y2 = tableToScreenY(1703936) + 1;
        SpriteSheet.fillRect(graphics, x1 < x2 ? x1 : x2, y1 < y2 ? y1 : y2,
                Rng.abs(x1 - x2), Rng.abs(y1 - y2));
    }

    static void runShotRules()
    {
        // Queue starts with node 0; the loop ends only when the entry at ruleStateIndex is -1, so
        // handleRuleState must advance ruleStateIndex or write that sentinel.
        ruleStateIndex = 0;
        nextRuleState[0] = 0;
        handleRuleState(0, 0);
        while (nextRuleState[ruleStateIndex] != -1)
        {
            handleRuleState(nextRuleState[ruleStateIndex], 1);
        }
    }

    static void drawPlayerScores(boolean alignLeft)
    {
        // Anchors combine Graphics LEFT or RIGHT with TOP, so the text hangs from y 121 at either
        // screen edge.
        int x = alignLeft ? 3 : 317;
        SceneOps.drawText(screenGraphics, fontSheets, null,
                new StringBuffer().append("P1:").append(shootoutStrokes[0]).append("  P2:").append(shootoutStrokes[1]).toString(), 0,
                x, 121, (alignLeft ? 4 : 8) | 0x10);
    }

    static void drawPlayerPanel(Graphics graphics)
    {
        // Name labels are 336 plus a character index. Player 2 uses rivalCharacter in menuChoice
        // 5 stage 3, and in menuChoice 3 its own character mapped through ScreenOps.mapCharacter.
        if (activeSide == 1)
        {
            int nameId;
            if (menuChoice != 3)
            {
                if (menuChoice == 5 && savedMenuChoice == 3)
                {
                    nameId = 336 + ScreenOps.mapCharacter(rivalCharacter);
                }
                else
                {
                    nameId = 336 + playerCharacters[1];
                }
            }
            else
            {
                nameId = 336 + ScreenOps.mapCharacter(playerCharacters[1]);
            }
            if (gameMode != 5)
            {
                drawObjectAt(3, 0, 0, false);
            }
            drawObjectAt(2, 0, 0, false);
            ScreenOps.drawLabel(10, nameId);
        }
        else
        {
            if (gameMode != 5)
            {
                drawObjectAt(1, 0, 0, false);
            }
            int nameId = 336 + playerCharacters[0];
            drawObjectAt(0, 0, 0, false);
            ScreenOps.drawLabel(9, nameId);
        }
        // With tableOpen only the frame and name are drawn.
        if (tableOpen)
        {
            return;
        }
        if (gameMode != 4 && gameMode != 3 && gameMode != 5)
        {
            int item = 7;
            if (activeSide == 1)
            {
                item = 8;
            }
            drawObjectAt(item, 0, 0, false);
        }
        // Icons show only when leftSoftKeyTextId equals this player's ready state. Each plays its opening
        // animation, then switches to 18 + i and is just drawn after that.
        if (leftSoftKeyTextId == DataTables.panelReadyState[activeSide])
        {
            for (int i = 0; i < pieceCounts[activeSide]; i++)
            {
                cellObjects[activeSide][i].draw(graphics);
                if (cellObjects[activeSide][i].animation < 18)
                {
                    cellObjects[activeSide][i].update();
                    if (cellObjects[activeSide][i].isFinished())
                    {
                        cellObjects[activeSide][i].setAnimation(18 + i);
                    }
                }
            }
        }
    }

    static void drawHud(Graphics graphics)
    {
        // Target display for gameMode 2: target 9 picks frame 1 and cell value 121, others 120.
        // The number shown is one less, floored at 0, so target 9 shows 8 and target 0 shows 0.
        if (menuChoice != 4 && gameMode == 2)
        {
            int frame = 2;
            if (targetBallNumber == 9)
            {
                frame = 1;
            }
            int number;
            if ((number = targetBallNumber - 1) < 0)
            {
                number = 0;
            }
            if (frame == 1)
            {
                activeObjectTable[7][3] = 121;
                activeObjectTable[8][3] = 121;
            }
            else
            {
                activeObjectTable[7][3] = 120;
                activeObjectTable[8][3] = 120;
            }
            setObjectFrame(7, 7);
            setObjectPalette(7, number);
            setObjectFrame(8, 7);
            setObjectPalette(8, number);
        }
        // While tableRedrawFrames runs the table's objects are drawn again each frame at the view's offset
        // (scrollDelta, as the screens draw them), and the table picture is shifted by it.
        if (tableRedrawFrames > 0)
        {
            updateObjectsAt(scrollDelta, 0, true);
        }
        drawScrollStrip(Math.abs(scrollDelta));
        drawBackground(graphics);
    }

    // sets the ball's velocity and spin from the aim, power and spin offset;
    // a preview shot uses a fixed power
    static void launchBall(EffectNode ball, boolean preview, int type)
    {
        sideSpin = false;
        previewShot = preview;
        int maxPower;
        int power;
        // A preview always launches at half of its own maximum, so the jump height below has a
        // fixed ratio.
        if (preview)
        {
            maxPower = 8192;
            power = 8192;
        }
        else
        {
            maxPower = 16384 * ScreenOps.powerScale() / 100;
            power = shotPower * ScreenOps.powerScale() / 100;
        }
        int[] spin = spinOffset;
        // Normalizes the shared aim vector in place before copying it into the velocity.
        Rng.normalize(aimVector);
        Rng.set(ball.velocity, aimVector);
        // Speed is power * 300; the long keeps full power, 16384 * 4915200, from overflowing int.
        ball.speed = (int) (power * 4915200L >> 14);
        jumpShot = false;
        if (type == 2)
        {
            // Height from percent of max power less a 0.6 fixed offset: half power gives 49 and
            // 1500 * 49 / 99 = 742, duration 247; full power gives 1500. Near zero power it turns
            // negative, -15.
            int height = 1500 * ((power * 100 / maxPower << 14) - 9830 >> 14) / 99;
            ball.jumpTime = height;
            ball.jumpDuration = height / 3;
            jumpShot = true;
        }
        else
        {
            if (ball == cueBall)
            {
                backSpin = spin[1] > 0;
            }
            int spinY = spin[1];
            // Both spins become a tenth of the offset (x << 28 / 163840 >> 14 = x / 10); the long
            // keeps the shift from overflowing. spin[0] = 40960 gives side 4096.
            int side = (int) (((long) spin[0] << 28) / 163840L >> 14);
            int follow = (int) (((long) -spinY << 28) / 163840L >> 14);
            Rng.set(ball.spin, aimVector);
            if (nearCushion)
            {
                follow = 0;
            }
            // Strong draw with little side in curved mode is scaled by power: follow -16384 at
            // power 8192 becomes -8192.
            if (curveShot && follow < -13107 && Rng.abs(side) <= 4096)
            {
                follow = follow * power / 16384;
            }
            // Spin points along the aim, follow * 208.
            Rng.scale(ball.spin, (int) (follow * 3407872L >> 14));
            // Curved side spin adds a perpendicular component of side * 208 and is not scaled by
            // power; other shots scale spin by power and put side into english instead.
            if (curveShot && type == 1)
            {
                sideSpin = spin[0] != 0;
                int[] sideVector;
                Rng.set(sideVector = new int[2], aimVector);
                Rng.perpendicular(sideVector);
                Rng.scale(sideVector, (int) (side * 3407872L >> 14));
                Rng.add(ball.spin, sideVector);
            }
            else
            {
                Rng.scale(ball.spin, power);
                ball.english = (int) ((long) power * side >> 14);
            }
        }
        // Runs for previews too, so each aim trace also clears the shot's hit list, hit count,
        // rail flag and pocket flag.
        groupBallHits = 0;
        for (int i = 0; i < railHitCounts.length; i++)
        {
            railHitCounts[i] = 0;
        }
        railHit = false;
        dirtyScene = false;
    }

    static void drawShotControls(Graphics graphics)
    {
        drawBackground(graphics);
        int width = ScreenOps.itemWidth(43);
        // Controls sit at the left edge for player 0 and the right edge, by item 43's width, for
        // player 1.
        int x = activeSide == 0 ? 0 : screenWidth - width;
        paintObject(33, x, 0, false, null);
        paintObject(38, x, 0, false, null);
        // The spin dot uses the integer part of each offset times 22938 / 16384, rounded: an
        // offset of 10 << 14 places it 14 pixels from the panel origin; dotY gets no panel offset.
        int dotX = (int) (22938L * (spinOffset[0] >> 14) + 8192L >> 14) + x;
        int dotY = (int) (22938L * (spinOffset[1] >> 14) + 8192L >> 14);
        // Jump shots hide the spin controls and dot.
        if (shotType != 2)
        {
            paintObject(39, x, 0, false, null);
            paintObject(40, x, 0, false, null);
            paintObject(42, dotX, dotY, false, null);
        }
        drawBackground(graphics);
        if (!spinAdjusting)
        {
            if (menuChoice != 5)
            {
                paintObject(35, x, 0, false, null);
                paintObject(36, x, 0, false, null);
                paintObject(34, x, 0, false, null);
                return;
            }
            // Tutorial steps force shotType every frame they are drawn and place pointer item 41
            // beside the button to press; step 0 shows no type buttons.
            if (lessonIndex == 0)
            {
                return;
            }
            if (lessonIndex == 1 && !infoBoxOpen)
            {
                shotType = 0;
                paintObject(35, x, 0, false, null);
                setObjectX(41, (short) 258);
                setObjectY(41, (short) 222);
                paintObject(41, x, 0, false, null);
                return;
            }
            if (lessonIndex == 2)
            {
                shotType = 2;
                paintObject(34, x, 0, false, null);
                return;
            }
            if (lessonIndex == 3)
            {
                shotType = 1;
                paintObject(36, x, 0, false, null);
                setObjectX(41, (short) 243);
                setObjectY(41, (short) 210);
                paintObject(41, x, 0, false, null);
                return;
            }
        }
        else
        {
            // While spin is being adjusted only the current type's button and, except for jumps,
            // the dot are shown.
            if (shotType == 0)
            {
                paintObject(35, x, 0, false, null);
            }
            else if (shotType == 1)
            {
                paintObject(36, x, 0, false, null);
            }
            else
            {
                paintObject(34, x, 0, false, null);
            }
            if (shotType != 2)
            {
                paintObject(42, dotX, dotY, false, null);
            }
        }
    }

    static void drawInventory()
    {
        paintObject(74, 0, 0, false, null);
        paintObject(78, 0, 0, false, null);
        paintObject(79, 0, 0, false, null);
        for (int i = 0; i < 3; i++)
        {
            // Rows 75 to 77 show strings 373 to 375 with their counts; the selected row uses style
            // 1.
            drawTextAlt(75 + i,
                    toUtf8Bytes(new StringBuffer().append(ScreenOps.getString(373 + i)).append(": ").append(itemCounts[i]).toString()),
                    itemMenuCursor == i ? 1 : 0);
        }
        // The action soft key appears only when the selected item is in stock.
        if (itemCounts[itemMenuCursor] > 0)
        {
            ScreenOps.setSoftKeys(-1, 15);
        }
    }

    static void drawConfirmBox()
    {
        // Two fixed layout items with no selection state.
        paintObject(44, 0, 0, false, null);
        paintObject(45, 0, 0, false, null);
    }

    private static void waitUntilReady()
    {
        // The calling thread spins with no pause until ScreenOps.pollReady returns true, with waiting
        // true throughout; display mode 5 is set only after that.
        waiting = true;
        while (!ScreenOps.pollReady()) {}
        SceneOps.setMode(5);
        waiting = false;
    }

    /*
     * Runs the shot rules of a frame between two sides, with every piece of state kept in static fields
     * that all methods share. A move's outcome is gathered as bits in flagBits, set by rerackOnEightBall,
     * handleRetry and other code. applyShotOutcome then reads those bits once per move: it decides whether
     * the turn ends, who plays next and how many moves remain in turnShotsLeft, rewards combos and bonuses,
     * and queues status texts. assignGroups records which side is first and second in groupOwnerSides and
     * board and marks cells 7 and 8. nextLoggedContact and enterRuleState step through the recorded
     * move pairs in contactLog and log values into nextRuleState.
     */
    /**
     * Walks respotBallMask from bit 15 down to bit 1 and puts each flagged piece back at a free spot.
     * The lowest index handled last ends up as heldBall.
     */
    private static void respotPendingBalls() {
        if (respotBallMask == 0) {
            respotPending = false;
            return;
        }
        int[] pos = new int[2];
        // Declared outside the loop, so a reversal made for one piece carries over to the pieces
        // handled after it.
        int direction = 114688;
        for (int i = 15; i > 0; i--) {
            if ((respotBallMask >> i & 1) != 0) {
                EffectNode ball = ballNodes[i];
                int startY = -983040;
                Rng.set(pos, ball.posX, ball.posY);
                ball.posX = 950272;
                ball.posY = startY;
                // step the piece until it no longer collides, bouncing at the limits
                while (EffectNode.isBlocked(ball)) {
                    ball.posY += direction;
                    if (ball.posY >= -270336) {
                        ball.posY = -1097728;
                        direction = -direction;
                    }
                }
                ball.potted = false;
                ball.removed = false;
                ball.outOfPlay = false;
                ball.leftTable = false;
                ball.moving = false;
                ball.target = null;
                ball.state = 3;
                ball.view.setPalette(5);
                heldBall = ball;
                // Clearing the bit means a later call will not move this piece again.
                respotBallMask &= ~(1 << i);
            }
        }
        respotPending = false;
    }

    /**
     * In mode 1 the tile value is always 120 and flag picks alt 2 (true) or 0 (false). In other
     * modes the alt is always 2 and flag picks 120 (true) or 121 (false).
     */
    private static void setGroupIcon(int cell, boolean stripes) {
        setCurrentTable(56);
        int x, y;
        x = y = 2;
        if (gameMode == 1) {
            if (!stripes) {
                x = 0;
            }
        } else if (!stripes) {
            y = 1;
        }
        if (y == 2) {
            activeObjectTable[cell][3] = 120;
        } else {
            activeObjectTable[cell][3] = 121;
        }
        setObjectFrame(cell, 7);
        setObjectPalette(cell, x);
    }

    /**
     * Only modes 0 and 1 show anything. Most branches read groupOwnerSides[0], so assignGroups must
     * set it before this runs.
     */
    private static void showGroupMessage() {
        if (gameMode == 0) {
            // Without menu choice 1, one text is queued and the method returns before groupMessageShown
            // is set.
            if (menuChoice != 1) {
                if (groupOwnerSides[0] == 0) {
                    queueTextAt(2, 485, -1);
                    return;
                }
                queueTextAt(2, 484, -1);
                return;
            }
            // Text 489 is chosen when groupOwnerSides[0] equals activeSide (0 with 0, or 1 with
            // nonzero), and 488 otherwise.
            if (activeSide == 0) {
                if (groupOwnerSides[0] == 0) {
                    drawText(489);
                    ScreenFlow.showMessage(2, buildTemplate(336 + playerCharacters[activeSide]), -1);
                } else {
                    drawText(488);
                    ScreenFlow.showMessage(2, buildTemplate(336 + playerCharacters[activeSide]), -1);
                }
            } else {
                if (groupOwnerSides[0] != 0) {
                    drawText(489);
                    ScreenFlow.showMessage(2, buildTemplate(336 + playerCharacters[activeSide]), -1);
                } else {
                    drawText(488);
                    ScreenFlow.showMessage(2, buildTemplate(336 + playerCharacters[activeSide]), -1);
                }
            }
            groupMessageShown[activeSide] = true;
            return;
        }

        if (gameMode == 1) {
            // A side whose sideController is -1 gets template 27 when groupOwnerSides[0] is 1 for side 0,
            // or anything but 1 for side 1; otherwise it gets 26.
            if (sideController[activeSide] == -1) {
                byte[] actionTemplate = null;
                if (menuChoice != 1) {
                    drawText(490);
                } else {
                    drawText(492);
                    buildTemplate(336 + playerCharacters[activeSide]);
                }
                if (activeSide == 0) {
                    if (groupOwnerSides[0] == 1) {
                        actionTemplate = buildTemplate(27);
                    } else {
                        actionTemplate = buildTemplate(26);
                    }
                } else {
                    if (groupOwnerSides[0] != 1) {
                        actionTemplate = buildTemplate(27);
                    } else {
                        actionTemplate = buildTemplate(26);
                    }
                }
                ScreenFlow.showMessage(2, actionTemplate, -1);
            } else {
                drawText(491);
                byte[] actionTemplate = null;
                if (groupOwnerSides[0] == 0) {
                    actionTemplate = buildTemplate(27);
                } else {
                    actionTemplate = buildTemplate(26);
                }
                ScreenFlow.showMessage(2, actionTemplate, -1);
            }

            groupMessageShown[activeSide] = true;
        }
    }

    /**
     * first and second are side numbers. If they are equal, the writes for second overwrite those
     * for first.
     */
    static void assignGroups(int solidsSide, int stripesSide) {
        groupOwnerSides[0] = solidsSide;
        groupOwnerSides[1] = stripesSide;
        tableOpen = false;
        // Must come after groupOwnerSides is filled, because showGroupMessage reads groupOwnerSides[0].
        showGroupMessage();
        legalBallMasks[(solidsSide << 2) + 0] = 254;
        // 65024 is 254 shifted left by 8, so the two sides get masks in separate bytes.
        legalBallMasks[(stripesSide << 2) + 0] = 65024;
        legalBallMasks[(solidsSide << 2) + 1] = 254;
        legalBallMasks[(stripesSide << 2) + 1] = 65024;

        // Menu choices 4 and 5 skip marking cells. Side 0 maps to cell 8 and any other side to
        // cell 7.
        if (menuChoice == 4 || menuChoice == 5) return;

        if (solidsSide != 0) {
            setGroupIcon(7, false);
        } else {
            setGroupIcon(8, false);
        }
        if (stripesSide != 0) {
            setGroupIcon(7, true);
        } else {
            setGroupIcon(8, true);
        }
    }

    private static void resetCounters() {
        firstContactBall = 0;
        bankShotPotted = false;
        comboShotPotted = false;
        comboMask = 0;
        railMask = 0;
        shotPotCount = 0;
    }

    /**
     * Writes at ruleStateIndex without advancing it, so repeated calls overwrite the same slot until
     * ruleStateIndex changes.
     */
    private static void enterRuleState(int ruleState) {
        nextRuleState[ruleStateIndex] = ruleState;
        handleRuleState(ruleState, 0);
        System.gc();
        Thread.yield();
    }

    /**
     * Example: with contactLogCount 2 and contactLogCursor 0, rows 0 and 1 are read on the first two calls.
     * The third call finds the cursor exhausted and sets the indices to -1, currentContactKind to 0 and
     * currentContact to null.
     */
    private static void nextLoggedContact() {
        if (contactLogCursor >= contactLogCount) {
            contactBallNumber = contactOtherNumber = -1;
            currentContactKind = 0;
            currentContact = null;
        } else {
            currentContactKind = contactLog[contactLogCursor][1].kind;
            contactBallNumber = contactLog[contactLogCursor][0].number;
            contactOtherNumber = contactLog[contactLogCursor][1].number;
            currentContact = contactLog[contactLogCursor++];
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
     * and queued messages, then clears the per-move tallies and leftTable for the next move.
     */
    private static void applyShotOutcome() {
        // Captured before any switchPlayer call, so consecutiveFouls and the reward check later on
        // charge the side that actually moved.
        final int prevSide = activeSide;
        turnShotsLeft--;

        if (gameMode != 5) {
            // messageId 145, set by a third repeat in mode 2, suppresses this message on the
            // following call.
            if (messageId != 145 && (cueBall.leftTable || cueBallPottedThisShot) && menuChoice != 4 && challengeId != 26) {
                showCompliment = true;
                ScreenFlow.showTwoLineMessage(1, ScreenOps.loadText(19 + 647), null);
            }
        }

        // Mode 5 scoring: shootoutStrokes counts per side capped at 5, and shootoutPotted is compared against
        // 3. When side 0 reaches either limit, play hands over to side 1 with fresh state.
        if (gameMode == 5) {
            flagBits &= ~0x44000;
            if (cueBallPottedThisShot || cueBall.leftTable) {
                flagBits |= 0x44000;
                shootoutStrokes[activeSide]++;
                if (shootoutStrokes[activeSide] > 5) shootoutStrokes[activeSide] = 5;
                ScreenFlow.showTwoLineMessage(1, ScreenOps.loadText(19 + 647), null);
                breakMade = true;
            }

            if (activeSide == 0) {
                if ((shootoutPotted[activeSide] == 3 || shootoutStrokes[activeSide] >= 5)) {
                    switchPlayer();
                    initNumberedBalls();
                    setupFormation();
                    rackPotCount = 0;
                    Rng.set(aimVector, 0, 16384);
                    breakMade = false;
                }
            } else if ((shootoutStrokes[0] < shootoutStrokes[activeSide] || shootoutPotted[activeSide] == 3 || shootoutStrokes[activeSide] >= 5 || (shootoutPotted[0] == 3 && shootoutStrokes[0] == shootoutStrokes[1])) || shootoutPotted[0] < shootoutPotted[activeSide]) {
                // Each side's total is labels plus moves left out of 3. Example: shootoutStrokes {3,4}
                // and shootoutPotted {3,1} give firstSideTotal 3 and activeSideTotal 6, so winningSide becomes 0 and bit 8 is
                // set.
                int firstSideTotal = shootoutStrokes[0] + (3 - shootoutPotted[0]);
                int activeSideTotal = shootoutStrokes[activeSide] + (3 - shootoutPotted[activeSide]);
                if (firstSideTotal < activeSideTotal) {
                    winningSide = 0;
                    flagBits |= 8;
                } else if (firstSideTotal == activeSideTotal) {
                    winningSide = -1;
                    flagBits |= 0x20;
                } else {
                    winningSide = activeSide;
                    flagBits |= 8;
                }
            }
            turnShotsLeft = 1;
        }

        if ((flagBits & 1) == 0 && lagDecided && menuChoice != 4 && ScreenOps.hitNoBall()) {
            flagBits |= 0x4200;
            if (menuChoice != 4) {
                flagBits |= 2;
                messageId = 144;
            } else {
                messageId = 634;
            }
        }

        // Mode 2 counts repeat endings per side. On the third, bits 0x10, 0x200 and 0x400 are set
        // (0x610 covers all three), so the other side is chosen and both messageId and secondMessageId are
        // queued.
        if (gameMode == 2 && ((flagBits & 0x4000) != 0 || ((flagBits & 0x8000) != 0 || (flagBits & 1) != 0) && sideController[activeSide] == -1 || cueBall.leftTable)) {
            afterFoul = true;
            cueBallPlaced = false;
            ballInHandDue = true;
            redrawScore = true;
            if (++consecutiveFouls[prevSide] == 3) {
                messageId = 145;
                secondMessageId = 152;
                flagBits |= 0x610;
                flagBits |= 0x200;
                flagBits |= 0x400;
            } else if (consecutiveFouls[prevSide] == 2 && sideController[activeSide] == -1) {
                messageId = 730;
                flagBits |= 0x200;
            } else if ((flagBits & 0x40) == 0) {
                messageId = 144;
                flagBits |= 0x200;
            }
        } else {
            consecutiveFouls[prevSide] = 0;
        }

        if ((flagBits & 0x10000) != 0) ballInHandRound = false;

        // If several of these bits are set, the later test wins: 0x20 over 0x10 over 8.
        if (gameMode != 5) {
            if ((flagBits & 8) != 0) winningSide = activeSide;
            if ((flagBits & 0x10) != 0) winningSide = 1 - activeSide;
            if ((flagBits & 0x20) != 0) winningSide = -1;
        }

        if ((flagBits & 1) != 0 || (!breakMade && (flagBits & 0x10000) != 0)) {
            breakMade = false;
            if (gameMode == 1) restrictedArea = true;
            afterFoul = true;
            cueBallPlaced = false;
            turnReset = true;
            int[] cueBallPosCopy;
            (cueBallPosCopy = new int[2])[0] = cueBall.posX;
            cueBallPosCopy[1] = cueBall.posY;
            // moving is read before the mode-specific resets run.
            boolean cueBallWasMoving = cueBall.moving;
            if (gameMode == 0) {
                initNumberedBalls();
                setupFormation();
            } else if (gameMode == 1) {
                initTwoColorBalls();
                setupFormation();
            } else if (gameMode == 2) {
                setupFormation();
            }

            randomizePositions();
            prepareShot();

            if (cueBallWasMoving) {
                cueBall.lastTick = false;
            }
            if ((flagBits & 1) == 0) {
                cueBall.lastTick = false;
            }
            cueBall.syncView();
        }

        if ((flagBits & 0x40) != 0 || (flagBits & 0x4000) != 0) {
            if (gameMode == 1) restrictedArea = true;
            afterFoul = true;
            cueBallPlaced = false;
            if ((flagBits & 0x1000) != 0) showCompliment = true;
            if ((flagBits & 0x40) != 0) {
                showCompliment = true;
                ballInHandDue = true;
            }
        }

        if ((flagBits & 0x80) != 0) {
            int who;
            int other;
            // Bit 0x100 makes the opponent of activeSide the first argument of assignGroups.
            if ((flagBits & 0x100) != 0) {
                who = 1 - activeSide;
                other = activeSide;
            } else {
                who = activeSide;
                other = 1 - activeSide;
            }
            assignGroups(who, other);
        }

        // Looks at items of event type 1 that are not fading. A side whose entry 0 contains none
        // of their indices gets 256 in entries 0 and 1, and its cell (7 for side 0, 8 for side 1)
        // gets frame 7.
        if (lagDecided && breakMade && (gameMode == 0 || gameMode == 1)) {
            boolean ownGroupCleared = true, opponentGroupCleared = true;
            for (EffectNode rewardDetailText = ballListHead; rewardDetailText != null; rewardDetailText = rewardDetailText.next) {
                if (rewardDetailText.kind == 1 && !rewardDetailText.potted) {
                    if ((legalBallMasks[(activeSide << 2) + 0] & 1 << rewardDetailText.number) != 0) {
                        ownGroupCleared = false;
                    }
                    if ((legalBallMasks[(1 - activeSide << 2) + 0] & 1 << rewardDetailText.number) != 0) {
                        opponentGroupCleared = false;
                    }
                }
            }

            if (ownGroupCleared && (flagBits & 8) == 0 && (flagBits & 0x10) == 0) {
                legalBallMasks[(activeSide << 2) + 1] = 256;
                legalBallMasks[(activeSide << 2) + 0] = 256;
                if (activeSide == 0) setObjectFrame(7, 7);
                else setObjectFrame(8, 7);
            }
            if (opponentGroupCleared && (flagBits & 0x10) == 0 && (flagBits & 8) == 0) {
                legalBallMasks[(1 - activeSide << 2) + 1] = 256;
                legalBallMasks[(1 - activeSide << 2) + 0] = 256;
                if ((1 - activeSide == 0)) setObjectFrame(7, 7);
                else setObjectFrame(8, 7);
            }
        }
        // Bit 2 ends the streak. The player switches only once turnShotsLeft reaches zero, and mode 1
        // grants turnShotsLeft 2 when 0x40000 is set during breakMade with input open.
        if ((flagBits & 2) != 0) {
            comboLength = 0;
            redrawScore = true;
            comboPotsThisTurn = 0;
            bankPotsThisTurn = 0;
            if (turnShotsLeft <= 0) {
                if (gameMode != 5) switchPlayer();
                if (gameMode == 1 && breakMade && lagDecided && (flagBits & 0x40000) != 0) {
                    turnShotsLeft = 2;
                } else {
                    turnShotsLeft = 1;
                }
            }
            if ((flagBits & 0x40000) != 0 && (flagBits & 0x4000) != 0) {
                ballInHandDue = true;
                redrawScore = true;
            }
        } else {
            // Without bit 2, the combo grows by one per move while breakMade holds, or restarts
            // from rackPotCount.
            if (!breakMade) {
                comboLength = rackPotCount;
            } else {
                comboLength++;
            }
            if (sideController[activeSide] == -1 && (flagBits & 0x40000) != 0 && (flagBits & 0x4000) != 0) {
                redrawScore = true;
                ballInHandDue = true;
            }
            previousSide = activeSide;
            if (turnShotsLeft <= 0) turnShotsLeft = 1;
        }

        if ((flagBits & 0x800) != 0) {
            lagDecided = false;
        } else {
            lagDecided = true;
        }

        // Both sides' entry 1 get a one-bit mask for the new slot when the slot changed, or when
        // it is slot 1.
        if ((flagBits & 0x20000) != 0 && gameMode == 2) {
            int previousTargetBall = targetBallNumber;
            targetBallNumber = ScreenOps.lowestBallOnTable();
            if (breakMade) {
                if (previousTargetBall != targetBallNumber || targetBallNumber == 1) {
                    legalBallMasks[(activeSide << 2) + 1] = 1 << targetBallNumber;
                    legalBallMasks[(1 - activeSide << 2) + 1] = 1 << targetBallNumber;
                }
            } else {
                if (previousTargetBall != targetBallNumber || targetBallNumber == 1) {
                    legalBallMasks[(activeSide << 2) + 1] = 1 << targetBallNumber;
                    legalBallMasks[(1 - activeSide << 2) + 1] = 1 << targetBallNumber;
                }
            }
        }

        if (sideController[activeSide] == -1) {
            if (shotPotCount >= 2) {
                if (!cueBallPottedThisShot) {
                    SceneOps.unlockAward(10);
                }
            }
            if (shotPotCount >= 3) {
                SceneOps.unlockAward(28);
            }
        }

        // Rewards only a move by a side whose sideController is -1 that did not set bit 2 or 0x10 and
        // scored at least one match group.
        if (sideController[prevSide] == -1 && (gameMode == 2 || (flagBits & 0x2000) != 0) && (flagBits & 2) == 0
                && shotPotCount > 0 && (gameMode == 5 || gameMode == 1 || gameMode == 0 || gameMode == 2
                || breakMade) && (flagBits & 0x10) == 0) {
            int rewardPoints = 0;
            byte[] rewardDetailText = null;
            if (shotPotCount > 0) {
                if (ballInHandRound) {
                    SceneOps.unlockAward(2);
                }
                if (backSpin) {
                    SceneOps.unlockAward(6);
                }
                if (sideSpin) {
                    SceneOps.unlockAward(11);
                }
            }
            // x adds up reward points: groups beyond the first, combo beyond one, 1 for bankShotPotted
            // and 2 for comboShotPotted. t keeps the last detail text built, so comboShotPotted overrides the
            // others.
            if (shotPotCount > 1) {
                achievementCounts[5] += shotPotCount - 1;
                rewardPoints += shotPotCount - 1;
                if (menuChoice != 5) {
                    resetAndAppendChunk(19 + 643);
                    SceneOps.appendText(shotPotCount + "");
                    rewardDetailText = ScreenOps.textBuffer();
                }
            }
            if (comboLength > 1) {
                if (comboLength == 2) {
                    achievementCounts[2] += 2;
                } else {
                    achievementCounts[2] += 1;
                }
                rewardPoints += comboLength - 1;
                resetAndAppendChunk(19 + 644);
                SceneOps.appendText(comboLength + "");
                rewardDetailText = ScreenOps.textBuffer();
                // Unlock 21 is only checked in mode 2, where c stays 9, so it needs a combo of
                // exactly 9.
                int c = 9;
                if (gameMode == 0 || gameMode == 1)
                    c = 8;
                if (gameMode == 2 && comboLength == c) {
                    SceneOps.unlockAward(21);
                }
                if (comboLength >= 3) SceneOps.unlockAward(25);
                if (comboLength >= 5) SceneOps.unlockAward(0);
                if (bankPotsThisTurn >= 3) SceneOps.unlockAward(4);
            }
            if (bankShotPotted) {
                achievementCounts[3]++;
                rewardPoints += 1;
                rewardDetailText = ScreenOps.loadText(19 + 645);
            }
            if (comboShotPotted) {
                achievementCounts[4]++;
                rewardPoints += 2;
                rewardDetailText = ScreenOps.loadText(19 + 646);
                SceneOps.unlockAward(20);
            }
            if (comboPotsThisTurn == 3) {
                SceneOps.unlockAward(16);
            }

            // Example: 3 groups, combo 2 and bankShotPotted give x = 2 + 1 + 1 = 4. That shows
            // headline 19+642 in style 2 with detail text 19+645.
            switch (rewardPoints) {
            case 0: break;
            case 1: ScreenFlow.showTwoLineMessage(rewardDetailText == null ? 1 : 2, ScreenOps.loadText(19 + 639), rewardDetailText);
                SceneOps.commitScore(-1);
                break;
            case 2: ScreenFlow.showTwoLineMessage(rewardDetailText == null ? 1 : 2, ScreenOps.loadText(19 + 640), rewardDetailText);
                SceneOps.commitScore(-1);
                break;
            case 3: ScreenFlow.showTwoLineMessage(rewardDetailText == null ? 1 : 2, ScreenOps.loadText(19 + 641), rewardDetailText);
                SceneOps.commitScore(-1);
                break;
            default:
                ScreenFlow.showTwoLineMessage(rewardDetailText == null ? 1 : 2, ScreenOps.loadText(19 + 642), rewardDetailText);
                SceneOps.commitScore(-1);
                break;
            }
        }

        // Must stay after the reward block, which reads these tallies.
        resetCounters();

        // Snapshot of breakMade before it is changed below, so the block further down only acts
        // when breakMade switches from false to true.
        final boolean spa = breakMade;
        if ((flagBits & 0x8000) != 0 || (flagBits & 1) != 0
                || (!breakMade && (flagBits & 0x40000) != 0)) {
            breakMade = false;
            if (gameMode == 1) restrictedArea = true;
            afterFoul = true;
            cueBallPlaced = false;
        } else {
            if (!breakMade && lagDecided && gameMode == 2) {
                pushOutOffered = true;
            }
            if (lagDecided) {
                breakMade = true;
            }
            if (gameMode == 0 || gameMode == 2) restrictedArea = false;
            if (pushOutTaken && gameMode == 2) {
                pushOutTaken = false;
                pushOutOffered = false;
                if ((flagBits & 0x40) != 0) {
                    pushOutReplyPending = false;
                } else {
                    pushOutReplyPending = true;
                }
            }
        }

        // When breakMade has just turned on, bit 2 hands the next move to the opponent. Only mode 1
        // moves activeSide to match.
        if (breakMade && !spa) {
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

        // Queued last, after messageId and secondMessageId have reached their final values, and skipped
        // for menu choice 5.
        if ((flagBits & 0x200) != 0 && menuChoice != 5) {
            queueTextAt(2, messageId, -1);
        }
        if ((flagBits & 0x400) != 0 && menuChoice != 5) {
            queueTextAt(2, secondMessageId, -1);
        }

        // Cleared so the checks at the start of the next call react only to a new event on the
        // piece.
        if (cueBall != null) cueBall.leftTable = false;
    }

    /**
     * Marks no level as loaded and the load step as 1 before resetting, then loads challengeId again.
     */
    static void resetLevel() {
        allowedContactMask = -1;
        challengeShotsLeft = 1;
        targetBallMask = -1;
        clearChallengeRules();
        loadChallengeRules(challengeId);
    }

    /**
     * Takes the next move pair and sets bit 1, plus bit 2 outside mode 1, before logging -1
     * through enterRuleState.
     */
    private static void rerackOnEightBall() {
        nextLoggedContact();
        flagBits |= 1;
        if (gameMode != 1) {
            flagBits |= 2;
        }

        enterRuleState(-1);
    }

    /**
     * Only applies in mode 1 with ballInHandRound. 0x50242 sets bits 0x40000, 0x10000, 0x200, 0x40 and
     * 2, so applyShotOutcome will clear ballInHandRound, end the turn, reset the combo and queue messageId
     * 144. Dropping turnShotsLeft from 2 to 1 removes the extra move.
     */
    private static void handleRetry() {
        if (gameMode == 1 && ballInHandRound) {
            if (turnShotsLeft == 2) turnShotsLeft--;
            flagBits |= 0x50242;
            messageId = 144;
        }
    }

    /*
     * Reacts to input one state at a time through handleRuleState(state, event). Event 0 resets the
     * counters and flags a state uses. Event 1 reads the current input from currentContactKind, contactBallNumber, contactOtherNumber
     * and currentContact and updates bit masks such as cushionContactMask, pottedBallMask and respotBallMask; it then either
     * stays put or calls enterRuleState with another case label of the same switch. Every event-1
     * handler except state 0 first calls nextLoggedContact. When currentContact is then null, the handler sets
     * outcome bits in flagBits, often with messageId and secondMessageId, and passes -1. All data is static
     * and shared by every state.
     */

    /*
     * Game canvas. handleRuleState runs the transitions of the input state machine:
     * event 0 resets the data of a state, event 1 processes the current input.
     */
    /**
     * Runs one event for one state. The state selects the case, event 0 clears that state's
     * working data, and event 1 handles the current input. Any other event value, or a state
     * without a case (for example 5, 10 or 16), returns without effect. Every value passed to
     * enterRuleState here is either -1 or a case label of this switch, and states 0 and 19 are
     * never passed.
     */
    private static void handleRuleState(int state, int event) {
        switch (state) {
            case 0:
                if (event == 1) {
                    // State 0 only dispatches on event 1. It picks the first real state from
                    // roundKind and, for roundKind 4, from gameMode; it reads no input.
                    switch (roundKind) {
                        case 3:
                            enterRuleState(22);
                            return;
                        case 4:
                            switch (gameMode) {
                                case 0:
                                    // Modes 0 and 1 share the same choice: without breakMade state
                                    // 1; with breakMade, state 6 when tableOpen is set, otherwise
                                    // state 11.
                                    if (!breakMade) {
                                        enterRuleState(1);
                                        return;
                                    }
                                    if (tableOpen) {
                                        enterRuleState(6);
                                        return;
                                    }
                                    enterRuleState(11);
                                    return;
                                case 1:
                                    if (!breakMade) {
                                        enterRuleState(1);
                                        return;
                                    }
                                    if (tableOpen) {
                                        enterRuleState(6);
                                        return;
                                    }
                                    enterRuleState(11);
                                    return;
                                // Mode 2 goes to state 1 without breakMade and to state 23 with it;
                                // tableOpen is not consulted.
                                case 2:
                                    if (!breakMade) {
                                        enterRuleState(1);
                                        return;
                                    }
                                    enterRuleState(23);
                                    return;
                                case 5:
                                    enterRuleState(6);
                                    return;
                                // Any other gameMode, such as 3 or 4, goes to state 18.
                                default:
                                    enterRuleState(18);
                                    return;
                            }
                        // roundKind 5 breaks out of the inner switch and reaches the
                        // enterRuleState(18) below, the same target as the gameMode default.
                        case 5:
                            break;
                        case 56:
                            enterRuleState(21);
                            return;
                        // Unlisted roundKind values leave without calling enterRuleState.
                        default:
                            return;
                    }
                    enterRuleState(18);
                    return;
                }
                if (event == 0) {
                    // Reset for state 0 clears flagBits completely rather than OR-ing bits in.
                    contactLogCursor = 0;
                    flagBits = 0;
                    return;
                }
                return;
            case 1:
                if (event == 1) {
                    nextLoggedContact();
                    // In gameMode 1 with cueBallPottedThisShot, the bits and the 142/149 code pair are set on
                    // every input, before currentContact is checked.
                    if (gameMode == 1 && cueBallPottedThisShot) {
                        flagBits |= 1;
                        flagBits |= 0x40600;
                        messageId = 142;
                        secondMessageId = 149;
                    }
                    // ballInHandRound in gameMode 1 also lowers turnShotsLeft 2 to 1 and overrides messageId
                    // with 144. Since this runs after the cueBallPottedThisShot block, it wins when both apply.
                    if (gameMode == 1 && ballInHandRound) {
                        if (turnShotsLeft == 2) {
                            turnShotsLeft--;
                        }
                        flagBits |= 0x50602;
                        messageId = 144;
                        secondMessageId = 149;
                    }
                    // currentContact is tested only after nextLoggedContact, so the value that call leaves
                    // behind decides between finishing and handling input.
                    if (currentContact == null) {
                        int count = ScreenOps.countRailBalls();
                        // gameMode 1 needs at least 2 items, and no isFinal, to avoid the failure
                        // bits; other modes need 4. Example: count 3 in gameMode 0 is below 4, so
                        // a press that never happened sets 0x8000 plus 0x600 with codes 142/149.
                        if (gameMode == 1) {
                            if (count < 2 || isFinal) {
                                if (firstContactSeen) {
                                    flagBits |= 1;
                                } else {
                                    flagBits |= 0x8000;
                                }
                                flagBits |= 0x40600;
                                messageId = 142;
                                secondMessageId = 149;
                                if (turnShotsLeft == 2) {
                                    turnShotsLeft--;
                                }
                            }
                        } else if (count < 4) {
                            if (firstContactSeen) {
                                flagBits |= 1;
                            } else {
                                flagBits |= 0x8000;
                            }
                            flagBits |= 0x600;
                            messageId = 142;
                            secondMessageId = 149;
                        }
                        // Bit 2 is set whether the count check passed or not.
                        flagBits |= 2;
                        enterRuleState(-1);
                        return;
                    }
                    // For a press-like input (for example currentContactKind 16 at contactBallNumber 3), gameMode 1
                    // counts presses in a run of low ones: three inputs take cushionContactMask from 0 to
                    // 7. Other modes instead set bit 3 (value 8).
                    if ((currentContactKind & 0x78) != 0) {
                        if (gameMode == 1) {
                            cushionContactMask <<= 1;
                            cushionContactMask |= 1;
                        } else {
                            cushionContactMask |= 1 << contactBallNumber;
                        }
                    }
                    // currentContactKind 2 at contactBallNumber 0 lowers turnShotsLeft and goes to state 3. At contactBallNumber 8 it
                    // starts the game, except in gameMode 2. Any other index fills cushionContactMask with
                    // bits 0 to 19 before moving on.
                    if (currentContactKind == 2) {
                        if (contactBallNumber == 0) {
                            if (turnShotsLeft == 2) {
                                turnShotsLeft--;
                            }
                            enterRuleState(3);
                            return;
                        }
                        if (gameMode != 2 && contactBallNumber == 8) {
                            rerackOnEightBall();
                            return;
                        }
                        cushionContactMask |= 0xfffff;
                        // In gameMode 2 a firstContactBall slot that differs from targetBallNumber goes to
                        // state 25 instead of state 2.
                        if (gameMode == 2 && firstContactBall != targetBallNumber) {
                            enterRuleState(25);
                            return;
                        }
                        enterRuleState(2);
                        return;
                    }
                    if (currentContactKind == 128) {
                        if (turnShotsLeft == 2) {
                            turnShotsLeft--;
                        }
                        enterRuleState(4);
                        return;
                    }
                    if (currentContactKind == 1) {
                        if (gameMode == 2) {
                            // Only the first currentContactKind 1 input latches firstContactBall and dirtyScene;
                            // later ones keep them until the reset clears firstContactSeen.
                            if (!firstContactSeen) {
                                firstContactSeen = true;
                                firstContactBall = contactBallNumber;
                                if (firstContactBall == 0) {
                                    firstContactBall = contactOtherNumber;
                                }
                                // In this state dirtyScene means the pick matched targetBallNumber.
                                dirtyScene = firstContactBall == targetBallNumber;
                            }
                            // Only once ballNodes[9] is completed does the pick take effect. A match
                            // sets bit 8 and clears bit 2; a miss records contactBallNumber in a fresh
                            // respotBallMask and sets respotPending.
                            if (ballNodes[9].completed) {
                                if (dirtyScene) {
                                    flagBits |= 8;
                                    flagBits &= ~2;
                                } else {
                                    respotBallMask = 0;
                                    respotBallMask |= 1 << contactBallNumber;
                                    respotPending = true;
                                }
                            }
                            // A pick that missed targetBallNumber raises 0x4000 on every currentContactKind
                            // 1 input in gameMode 2.
                            if (!dirtyScene) {
                                flagBits |= 0x4000;
                                return;
                            }
                        } else {
                            firstContactSeen = true;
                        }
                    }
                    return;
                }
                if (event == 0) {
                    // Reset of state 1 ORs in 0x2000 and clears the press latch and cushionContactMask;
                    // firstContactBall is kept.
                    flagBits |= 0x2000;
                    firstContactSeen = false;
                    cushionContactMask = 0;
                    return;
                }
                return;
            case 2:
                if (event == 1) {
                    nextLoggedContact();
                    if (currentContact == null) {
                        int count;
                        // Below 4 items, outside gameMode 1, sets 0x603 with codes 142/149.
                        // Otherwise gameMode 2 gets 0x20000. gameMode 1 never fails on count here.
                        if ((count = ScreenOps.countRailBalls()) < 4 && gameMode != 1) {
                            flagBits |= 0x603;
                            messageId = 142;
                            secondMessageId = 149;
                        } else if (gameMode == 2) {
                            flagBits |= 0x20000;
                        }
                        enterRuleState(-1);
                        return;
                    }
                    if ((currentContactKind & 0x78) != 0) {
                        if (gameMode == 1) {
                            cushionContactMask <<= 1;
                            cushionContactMask |= 1;
                        } else {
                            cushionContactMask |= 1 << contactBallNumber;
                        }
                    }
                    if (currentContactKind == 2) {
                        if (contactBallNumber == 0) {
                            if (turnShotsLeft == 2) {
                                turnShotsLeft--;
                            }
                            enterRuleState(3);
                            return;
                        }
                        // Before starting the game, state 2 records 0x200 with messageId 143. Only
                        // modes other than 1 add 0x400 and hint 151.
                        if (gameMode != 2 && contactBallNumber == 8) {
                            flagBits |= 0x200;
                            messageId = 143;
                            if (gameMode != 1) {
                                flagBits |= 0x400;
                                secondMessageId = 151;
                            }
                            rerackOnEightBall();
                            return;
                        }
                        cushionContactMask |= 0xfffff;
                    }
                    return;
                }
                return;
            case 3:
                if (event == 1) {
                    nextLoggedContact();
                    if (currentContact == null) {
                        int count = ScreenOps.countRailBalls();
                        if (gameMode == 1) {
                            // Same thresholds as state 1: 2 items for gameMode 1 and 4 for the
                            // rest. Failing sets bits 0x643 (0x40643 in gameMode 1), and passing
                            // sets only 0x42.
                            if (count < 2) {
                                flagBits |= 0x40643;
                                messageId = 142;
                                secondMessageId = 149;
                            } else {
                                flagBits |= 0x42;
                            }
                        } else if (count < 4) {
                            messageId = 142;
                            secondMessageId = 149;
                            flagBits |= 0x643;
                        } else {
                            flagBits |= 0x42;
                        }
                        enterRuleState(-1);
                        return;
                    }
                    if ((currentContactKind & 0x78) != 0) {
                        if (gameMode == 1) {
                            cushionContactMask <<= 1;
                            cushionContactMask |= 1;
                        } else {
                            cushionContactMask |= 1 << contactBallNumber;
                        }
                    }
                    if (currentContactKind == 2) {
                        if (contactBallNumber == 8) {
                            flagBits |= 0x600;
                            messageId = 143;
                            secondMessageId = 151;
                            rerackOnEightBall();
                            return;
                        }
                        // contactBallNumber 0 neither leaves this state nor fills cushionContactMask.
                        if (contactBallNumber != 0) {
                            cushionContactMask |= 0xfffff;
                        }
                    }
                    return;
                }
                return;
            case 4:
                if (event == 1) {
                    nextLoggedContact();
                    if (currentContact == null) {
                        // State 4 always finishes with the 141/147 pair and flags 0x1643; its only
                        // input is contactBallNumber 8, which starts the game.
                        flagBits |= 0x1643;
                        messageId = 141;
                        secondMessageId = 147;
                        enterRuleState(-1);
                        return;
                    }
                    if (currentContactKind == 2 && contactBallNumber == 8) {
                        flagBits |= 0x600;
                        messageId = 143;
                        secondMessageId = 151;
                        rerackOnEightBall();
                        return;
                    }
                    return;
                }
                return;
            case 6:
                if (event == 1) {
                    nextLoggedContact();
                    // handleRetry runs after nextLoggedContact and before currentContact is tested, in states
                    // 6, 7, 11 and 12 only.
                    handleRetry();
                    if (currentContact == null) {
                        if (gameMode == 1 && (flagBits & 0x40000) != 0) {
                            flagBits |= 0x44000;
                        }
                        // && binds tighter than ||, so this reads turnShotsLeft 1 and (not pressed, or
                        // both masks empty). Example: firstContactSeen true with cushionContactMask 0 and
                        // pottedBallMask 2 passes without the 0x44200 bits.
                        if (turnShotsLeft == 1 && (!firstContactSeen || cushionContactMask == 0 && pottedBallMask == 0)) {
                            flagBits |= 0x44200;
                            messageId = 144;
                        }
                        flagBits |= 2;
                        enterRuleState(-1);
                        return;
                    }
                    if ((currentContactKind & 0x78) != 0) {
                        // Unlike states 1 to 3, gameMode 1 gets no shift counter here; every mode
                        // sets bit contactBallNumber.
                        cushionContactMask |= 1 << contactBallNumber;
                    }
                    if (currentContactKind == 2) {
                        if (contactBallNumber == 0) {
                            if (turnShotsLeft == 2) {
                                turnShotsLeft--;
                            }
                            enterRuleState(8);
                            return;
                        }
                        if (contactBallNumber == 8) {
                            flagBits |= 0x10;
                            enterRuleState(-1);
                            return;
                        }
                        if (gameMode == 0) {
                            // Mask 0xfe00 covers bits 9 to 15, so contactBallNumber values 9 to 15 add 0x100.
                            // Example: contactBallNumber 10 gives 0x400 & 0xfe00 = 0x400, which is non-zero.
                            if ((1 << contactBallNumber & 0xfe00) != 0) {
                                flagBits |= 0x100;
                            }
                        } else if ((1 << contactBallNumber & 0xfe00) != 0) {
                            flagBits |= 0x100;
                        }
                        // Every currentContactKind 2 input that is neither index 0 nor 8 sets 0x80 and
                        // moves to state 7. State 7 clears 0x80 again when left through index 0 or
                        // when a dirty pick fails with turnShotsLeft 1.
                        flagBits |= 0x80;
                        enterRuleState(7);
                        return;
                    }
                    if (currentContactKind == 128 && contactBallNumber == 0) {
                        if (turnShotsLeft == 2) {
                            turnShotsLeft--;
                        }
                        enterRuleState(9);
                        return;
                    }
                    if (currentContactKind == 1) {
                        // A press spanning indices 0 and 8, in either order, is treated as a
                        // combined pick.
                        if (contactBallNumber == 0 && contactOtherNumber == 8 || contactBallNumber == 8 && contactOtherNumber == 0) {
                            if (!firstContactSeen) {
                                firstContactSeen = true;
                                // Only gameMode 0 and 1 act on the combined pick, by marking
                                // dirtyScene, raising 0x4000 and going to state 7. Other modes
                                // just latch firstContactSeen.
                                if (gameMode == 0 || gameMode == 1) {
                                    dirtyScene = true;
                                    flagBits |= 0x4000;
                                    enterRuleState(7);
                                    return;
                                }
                            }
                        } else if (!firstContactSeen) {
                            // A first press on any other pair clears cushionContactMask so only later
                            // inputs count, then latches firstContactBall.
                            cushionContactMask = 0;
                            firstContactSeen = true;
                            firstContactBall = contactBallNumber;
                            if (firstContactBall == 0) {
                                firstContactBall = contactOtherNumber;
                            }
                        }
                    }
                    return;
                }
                if (event == 0) {
                    cushionContactMask = 0;
                    flagBits |= 0x2000;
                    firstContactSeen = false;
                    // Reset writes a fixed value into entry 0 of the active side's block. Later
                    // states test single bits of that entry with 1 << contactBallNumber.
                    legalBallMasks[(activeSide << 2) + 0] = 65278;
                    return;
                }
                return;
            case 7:
                if (event == 1) {
                    nextLoggedContact();
                    handleRetry();
                    if (currentContact == null) {
                        // A dirty pick with turnShotsLeft 1 swaps 0x80 for the failure bits 0x44202 with
                        // messageId 144; otherwise the state just finishes.
                        if (dirtyScene && turnShotsLeft == 1) {
                            flagBits &= ~0x80;
                            flagBits |= 0x44202;
                            messageId = 144;
                        }
                        enterRuleState(-1);
                        return;
                    }
                    if (currentContactKind == 2) {
                        if (contactBallNumber == 0) {
                            flagBits &= ~0x80;
                            flagBits |= 2;
                            if (turnShotsLeft == 2) {
                                turnShotsLeft--;
                            }
                            enterRuleState(8);
                            return;
                        }
                        if (contactBallNumber == 8) {
                            flagBits |= 0x10;
                            enterRuleState(-1);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 8:
                if (event == 1) {
                    nextLoggedContact();
                    if (currentContact == null) {
                        // State 8 adds no input of its own: its finish sets 0x40042, and only
                        // contactBallNumber 8 ends it early with 0x10.
                        flagBits |= 0x40042;
                        enterRuleState(-1);
                        return;
                    }
                    if (currentContactKind == 2 && contactBallNumber == 8) {
                        flagBits |= 0x10;
                        enterRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 9:
                if (event == 1) {
                    nextLoggedContact();
                    if (currentContact == null) {
                        // State 9 mirrors state 8 but finishes with 0x41642 and the 141/147 pair.
                        flagBits |= 0x41642;
                        messageId = 141;
                        secondMessageId = 147;
                        enterRuleState(-1);
                        return;
                    }
                    if (currentContactKind == 2 && contactBallNumber == 8) {
                        flagBits |= 0x10;
                        enterRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 11:
                if (event == 1) {
                    nextLoggedContact();
                    handleRetry();
                    if (currentContact == null) {
                        if (gameMode == 1 && (flagBits & 0x40000) != 0) {
                            flagBits |= 0x44000;
                        }
                        if (turnShotsLeft == 1 && (!firstContactSeen || cushionContactMask == 0 && pottedBallMask == 0)) {
                            flagBits |= 0x44200;
                            messageId = 144;
                        }
                        flagBits |= 2;
                        enterRuleState(-1);
                        return;
                    }
                    if ((currentContactKind & 0x78) != 0) {
                        cushionContactMask |= 1 << contactBallNumber;
                    }
                    if (currentContactKind == 2) {
                        // pottedBallMask records every currentContactKind 2 index, including 0 and 8, before
                        // the branches below leave the state.
                        pottedBallMask |= 1 << contactBallNumber;
                        if (contactBallNumber == 0) {
                            if (turnShotsLeft == 2) {
                                turnShotsLeft--;
                            }
                            enterRuleState(14);
                            return;
                        }
                        if (contactBallNumber == 8) {
                            enterRuleState(13);
                            return;
                        }
                        // An index whose bit is set in the side's entry 0 raises 0x2000 and goes
                        // to state 12; any other index goes to state 17.
                        if ((legalBallMasks[(activeSide << 2) + 0] & 1 << contactBallNumber) != 0) {
                            flagBits |= 0x2000;
                            enterRuleState(12);
                            return;
                        }
                        enterRuleState(17);
                        return;
                    }
                    if (currentContactKind == 128 && contactBallNumber == 0) {
                        if (turnShotsLeft == 2) {
                            turnShotsLeft--;
                        }
                        enterRuleState(15);
                        return;
                    }
                    // Only the first press of the state counts: it clears cushionContactMask, latches
                    // firstContactBall and tests it against entry 1 of the side.
                    if (currentContactKind == 1 && !firstContactSeen) {
                        cushionContactMask = 0;
                        firstContactSeen = true;
                        firstContactBall = contactBallNumber;
                        if (firstContactBall == 0) {
                            firstContactBall = contactOtherNumber;
                        }
                        // dirtyScene here means firstContactBall's bit is clear in entry 1. Example: entry 1
                        // = 0x6 and firstContactBall 3 gives 0x6 & 0x8 = 0, so the pick is dirty.
                        dirtyScene = (legalBallMasks[(activeSide << 2) + 1] & 1 << firstContactBall) == 0;
                        // A dirty pick fails at once with turnShotsLeft 1 or in gameMode 0, with 0x44200,
                        // messageId 144 and bit 2; in other cases it only stays marked.
                        if (dirtyScene && (turnShotsLeft == 1 || gameMode == 0)) {
                            flagBits |= 0x44200;
                            messageId = 144;
                            flagBits |= 2;
                        }
                    }
                    return;
                }
                if (event == 0) {
                    cushionContactMask = 0;
                    // Reset of state 11 clears both masks and the latch but keeps dirtyScene,
                    // which state 12 still reads.
                    pottedBallMask = 0;
                    firstContactSeen = false;
                    return;
                }
                return;
            case 12:
                if (event == 1) {
                    nextLoggedContact();
                    handleRetry();
                    if (currentContact == null) {
                        // A dirty pick carried over from state 11 always adds bit 2, and adds the
                        // 0x44200/144 failure only with turnShotsLeft 1.
                        if (dirtyScene) {
                            if (turnShotsLeft == 1) {
                                flagBits |= 0x44200;
                                messageId = 144;
                            }
                            flagBits |= 2;
                        }
                        enterRuleState(-1);
                        return;
                    }
                    if ((currentContactKind & 0x78) != 0) {
                        cushionContactMask |= 1 << contactBallNumber;
                    }
                    if (currentContactKind == 2) {
                        pottedBallMask |= 1 << contactBallNumber;
                        if (contactBallNumber == 0) {
                            if (turnShotsLeft == 2) {
                                turnShotsLeft--;
                            }
                            enterRuleState(14);
                            return;
                        }
                        if (contactBallNumber == 8) {
                            flagBits |= 0x10;
                            enterRuleState(-1);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 13:
                if (event == 1) {
                    nextLoggedContact();
                    if (currentContact == null) {
                        // The first node that passes both tests ends the search with 0x10. If none
                        // passes, or the list is empty, the state finishes with bit 8 instead.
                        for (EffectNode node = ballListHead; node != null; node = node.next) {
                            // A node passes if it is eligible and not eightBall, and either its slot
                            // bit is set in the side's entry 0 or dirtyScene is set. gameMode 1 on
                            // shotType 2 makes both parts true for any node.
                            if ((ScreenOps.isEligible(node) && node != eightBall || gameMode == 1 && shotType == 2)
                                    && ((legalBallMasks[(activeSide << 2) + 0] & 1 << node.number) != 0 || dirtyScene || gameMode == 1 && shotType == 2)) {
                                flagBits |= 0x10;
                                enterRuleState(-1);
                                return;
                            }
                        }
                        flagBits |= 8;
                        enterRuleState(-1);
                        return;
                    }
                    if (currentContactKind == 2 && contactBallNumber == 0) {
                        flagBits |= 0x10;
                        enterRuleState(-1);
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
                    nextLoggedContact();
                    if (currentContact == null) {
                        flagBits |= 0x40042;
                        enterRuleState(-1);
                        return;
                    }
                    if (currentContactKind == 2) {
                        if (contactBallNumber == 8) {
                            flagBits |= 0x10;
                            enterRuleState(-1);
                            return;
                        }
                        // In state 14, a set bit in entry 0 only raises 0x2000 and stays in the
                        // state.
                        if ((legalBallMasks[(activeSide << 2) + 0] & 1 << contactBallNumber) != 0) {
                            flagBits |= 0x2000;
                        }
                    }
                    return;
                }
                return;
            case 15:
                if (event == 1) {
                    nextLoggedContact();
                    if (currentContact == null) {
                        flagBits |= 0x41642;
                        messageId = 141;
                        secondMessageId = 147;
                        enterRuleState(-1);
                        return;
                    }
                    // The board bit is checked before the index 8 test. If bit 8 of the side's
                    // entry 0 is set, contactBallNumber 8 only raises 0x2000 and never finishes the state.
                    if (currentContactKind == 2 && (legalBallMasks[(activeSide << 2) + 0] & 1 << contactBallNumber) != 0) {
                        flagBits |= 0x2000;
                        return;
                    }
                    if (currentContactKind == 2 && contactBallNumber == 8) {
                        flagBits |= 0x10;
                        enterRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                if (event == 1) {
                    nextLoggedContact();
                    if (currentContact == null) {
                        flagBits |= 2;
                        enterRuleState(-1);
                        return;
                    }
                    if ((currentContactKind & 0x78) != 0) {
                        cushionContactMask |= 1 << contactBallNumber;
                    }
                    if (currentContactKind == 2) {
                        if (contactBallNumber == 0) {
                            if (turnShotsLeft == 2) {
                                turnShotsLeft--;
                            }
                            enterRuleState(14);
                            return;
                        }
                        if (contactBallNumber == 8) {
                            // Index 8 finishes either way: with bit 8 when bit 8 of entry 0 is
                            // set, otherwise with 0x10.
                            if ((legalBallMasks[(activeSide << 2) + 0] & 1 << contactBallNumber) != 0) {
                                flagBits |= 8;
                            } else {
                                flagBits |= 0x10;
                            }
                            enterRuleState(-1);
                            return;
                        }
                        // Any other index raises 0x2000. Only in gameMode 1 does a set board bit
                        // also go to state 12.
                        flagBits |= 0x2000;
                        if ((legalBallMasks[(activeSide << 2) + 0] & 1 << contactBallNumber) != 0 && gameMode == 1) {
                            enterRuleState(12);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 18:
                if (challengeRulesLoaded) {
                    checkChallengeShot(event);
                    return;
                }
                if (event == 1) {
                    nextLoggedContact();
                    if (currentContact == null) {
                        // The count drops before the checks below, so the check for 0 sees the
                        // value after this attempt.
                        challengeShotsLeft--;
                        int index;
                        // first allowed effect that is not yet completed
                        for (index = 1; index < 16 && ((targetBallMask & 1 << index) == 0 || ballNodes[index].completed); index++) {}
                        if (index == 16) {
                            // With all allowed effects done, levels other than 0 and 3 succeed
                            // with bit 8. Levels 0 and 3 succeed only if potInRightPocket was seen without
                            // potInWrongPocket; otherwise they end with 0x200, 0x10 and messageId 643.
                            if (challengeId != 3 && challengeId != 0 || potInRightPocket && !potInWrongPocket) {
                                flagBits |= 8;
                            } else {
                                flagBits |= 0x200;
                                messageId = 643;
                                flagBits |= 0x10;
                            }
                        } else if (challengeShotsLeft == 0) {
                            flagBits |= 0x200;
                            switch (challengeId) {
                                case 3:
                                    messageId = 641;
                                    break;
                                case 15:
                                    messageId = 639;
                                    break;
                                case 16:
                                    messageId = 638;
                                    break;
                                case 17:
                                    messageId = 640;
                                    break;
                                case 25:
                                    messageId = 641;
                                    break;
                                default:
                                    messageId = 635;
                                    break;
                            }
                            flagBits |= 0x10;
                        } else if (challengeId == 0 && (!potInRightPocket || potInWrongPocket)) {
                            flagBits |= 0x200;
                            if (potInWrongPocket) {
                                messageId = 643;
                            } else {
                                messageId = 637;
                            }
                            flagBits |= 0x10;
                        }
                        enterRuleState(-1);
                        return;
                    }
                    // An currentContactKind 2 on an allowed index is sorted by currentContact[0].target. Level 3
                    // hitting pocketNodes[2], or level 0 hitting something other than pocketNodes[0]
                    // and [1], counts as potInRightPocket; anything else counts as potInWrongPocket.
                    if (currentContactKind == 2 && (targetBallMask & 1 << contactBallNumber) != 0) {
                        if (challengeId == 3 && currentContact[0].target == pocketNodes[2] || challengeId == 0 && currentContact[0].target != pocketNodes[0] && currentContact[0].target != pocketNodes[1]) {
                            potInRightPocket = true;
                        } else {
                            potInWrongPocket = true;
                        }
                    }
                    // These early exits run after the potInRightPocket/potInWrongPocket bookkeeping above, so an index
                    // 0 input that is also allowed is still counted.
                    if (currentContactKind == 2 && contactBallNumber == 0) {
                        flagBits |= 0x200;
                        messageId = 140;
                        flagBits |= 0x10;
                        enterRuleState(-1);
                        return;
                    }
                    if (currentContactKind == 128 && contactBallNumber == 0) {
                        flagBits |= 0x200;
                        messageId = 634;
                        flagBits |= 0x10;
                        enterRuleState(-1);
                        return;
                    }
                    // Both indices of a press must be in allowedContactMask. Example: allowedContactMask 6 (bits 1 and
                    // 2) with contactBallNumber 1 and contactOtherNumber 3 fails on bit 3 and ends with messageId 645.
                    if (currentContactKind == 1 && allowedContactMask != 15 && ((allowedContactMask & 1 << contactBallNumber) == 0 || (allowedContactMask & 1 << contactOtherNumber) == 0)) {
                        flagBits |= 0x200;
                        messageId = 645;
                        flagBits |= 0x10;
                        enterRuleState(-1);
                        return;
                    }
                    return;
                }
                if (event == 0) {
                    potInRightPocket = false;
                    potInWrongPocket = false;
                    return;
                }
                return;
            case 19:
                if (event == 1) {
                    nextLoggedContact();
                    if (currentContact == null) {
                        // 0x210 is 0x200 and 0x10 together, the same pair other branches set one
                        // bit at a time.
                        flagBits |= 0x210;
                        messageId = 637;
                        enterRuleState(-1);
                        return;
                    }
                    // Any press-like input here is an error, 644; only currentContactKind 2 at a non-zero
                    // index moves on to state 20.
                    if ((currentContactKind & 0x78) != 0) {
                        flagBits |= 0x200;
                        messageId = 644;
                        flagBits |= 0x10;
                        enterRuleState(-1);
                        return;
                    }
                    if (currentContactKind == 2) {
                        if (contactBallNumber == 0) {
                            flagBits |= 0x10;
                            enterRuleState(-1);
                            return;
                        }
                        enterRuleState(20);
                        return;
                    }
                    if (currentContactKind == 128 && contactBallNumber == 0) {
                        flagBits |= 0x210;
                        messageId = 634;
                        enterRuleState(-1);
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
                    nextLoggedContact();
                    if (currentContact == null) {
                        // Success requires effects 2, 3, 4, 6, 9, 10 and 11 all completed;
                        // otherwise the state finishes with no outcome bit.
                        if (ballNodes[2].completed && ballNodes[3].completed && ballNodes[4].completed && ballNodes[6].completed
                                && ballNodes[9].completed && ballNodes[10].completed && ballNodes[11].completed) {
                            flagBits |= 8;
                        }
                        enterRuleState(-1);
                        return;
                    }
                    // Press-like input in state 20 ends it with 0x210 and messageId 644, just as
                    // in state 19.
                    if ((currentContactKind & 0x78) != 0) {
                        flagBits |= 0x210;
                        messageId = 644;
                        enterRuleState(-1);
                        return;
                    }
                    if (currentContactKind == 2 && contactBallNumber == 0) {
                        flagBits |= 0x10;
                        enterRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 21:
                if (event == 1) {
                    nextLoggedContact();
                    if (currentContact == null) {
                        // Success needs ballNodes[3] completed, and ballNodes[9] as well when
                        // lessonIndex is 1.
                        if (ballNodes[3].completed && (lessonIndex != 1 || ballNodes[9].completed)) {
                            flagBits |= 8;
                        } else {
                            flagBits |= 0x10;
                        }
                        enterRuleState(-1);
                        return;
                    }
                    // currentContactKind 256 ends the state with 0x10 unless lessonIndex is 2.
                    if (lessonIndex != 2 && currentContactKind == 256) {
                        flagBits |= 0x10;
                        enterRuleState(-1);
                        return;
                    }
                    // A first currentContactKind 1 away from contactBallNumber 3 fails when lessonIndex is 1 and contactBallNumber
                    // is not 1, or when lessonIndex is neither 1 nor 2. Example: lessonIndex 1 with
                    // contactBallNumber 2 fails, while contactBallNumber 1 passes.
                    if ((lessonIndex == 1 && contactBallNumber != 1 || lessonIndex != 2 && lessonIndex != 1) && currentContactKind == 1 && contactBallNumber != 3 && !firstContactSeen) {
                        flagBits |= 0x10;
                        enterRuleState(-1);
                        return;
                    }
                    // With lessonIndex 2, any input while ballInHandRound is false ends the state with
                    // 0x10, before the index 0 checks below are reached.
                    if (lessonIndex == 2 && !ballInHandRound) {
                        ballInHandRound = false;
                        flagBits |= 0x10;
                        enterRuleState(-1);
                        return;
                    }
                    if (currentContactKind == 2 && contactBallNumber == 0) {
                        flagBits |= 0x10;
                        enterRuleState(-1);
                        return;
                    }
                    if (currentContactKind == 128 && contactBallNumber == 0) {
                        flagBits |= 0x10;
                        enterRuleState(-1);
                        return;
                    }
                    // Sets the latch that lets later currentContactKind 1 inputs skip the lessonIndex check
                    // above.
                    if (currentContactKind == 1) {
                        firstContactSeen = true;
                    }
                    return;
                }
                if (event == 0) {
                    // Reset of state 21 overwrites flagBits with just 0x2000 and clears dirtyScene
                    // and the latch.
                    dirtyScene = false;
                    firstContactSeen = false;
                    flagBits = 0;
                    flagBits |= 0x2000;
                    return;
                }
                return;
            case 22:
                if (event == 1) {
                    nextLoggedContact();
                    if (currentContact == null) {
                        // Only 1 to 3 counted inputs are acceptable; 0 or 4 and more fall through
                        // to the 509/513 result below.
                        if (lagCushionContacts >= 1 && lagCushionContacts < 4) {
                            if (secondLagShot) {
                                flagBits &= ~0x800;
                                // With secondLagShot, the order of eightBall and cueBall positions
                                // decides the result. eightBall behind gives 0x60a and eightBall ahead
                                // gives 0x608, both with hint 511; equal positions give 0xe22 with
                                // messageId 508 and hint 512.
                                if (eightBall.posY < cueBall.posY) {
                                    flagBits |= 0x60a;
                                    if (playerCharacters[previousSide] == 10) {
                                        messageId = 507;
                                    } else {
                                        messageId = 506;
                                    }
                                    secondMessageId = 511;
                                } else if (eightBall.posY > cueBall.posY) {
                                    flagBits |= 0x608;
                                    if (playerCharacters[activeSide] == 10) {
                                        messageId = 507;
                                    } else {
                                        messageId = 506;
                                    }
                                    secondMessageId = 511;
                                } else {
                                    flagBits |= 0xe22;
                                    messageId = 508;
                                    secondMessageId = 512;
                                }
                            } else {
                                // Without secondLagShot, a count in range only adds 0x802 and keeps
                                // messageId unchanged.
                                flagBits |= 0x802;
                            }
                            enterRuleState(-1);
                            return;
                        }
                        flagBits |= 0x60a;
                        messageId = 509;
                        secondMessageId = 513;
                        flagBits &= ~0x800;
                        enterRuleState(-1);
                        return;
                    }
                    // Only press-like inputs at contactBallNumber 0 are counted; nothing in this state moves
                    // to another state before currentContact becomes null.
                    if ((currentContactKind & 0x78) != 0 && contactBallNumber == 0) {
                        lagCushionContacts++;
                    }
                    return;
                }
                if (event == 0) {
                    lagCushionContacts = 0;
                    flagBits |= 0x2000;
                    return;
                }
                return;
            case 23:
                if (event == 1) {
                    nextLoggedContact();
                    // With breakMade, leaving through index 0 goes to state 25: currentContactKind 2 marks
                    // 0x40, and currentContactKind 128 sets messageId 141 with 0x200. Without breakMade, the
                    // same inputs end the state with -1 and the 142 code.
                    if (breakMade) {
                        if (currentContact == null) {
                            if (!pushOutTaken) {
                                flagBits |= 0x4200;
                                messageId = 144;
                            }
                            flagBits |= 2;
                            enterRuleState(-1);
                            return;
                        }
                        if (currentContactKind == 2 && contactBallNumber == 0) {
                            flagBits |= 0x40;
                            enterRuleState(25);
                            return;
                        }
                        if (currentContactKind == 128 && contactBallNumber == 0) {
                            messageId = 141;
                            flagBits |= 0x200;
                            enterRuleState(25);
                            return;
                        }
                    } else {
                        if (currentContact == null) {
                            flagBits |= 0xc202;
                            messageId = 144;
                            enterRuleState(-1);
                            return;
                        }
                        if (contactBallNumber == 0 && (currentContactKind == 2 || currentContactKind == 128)) {
                            messageId = 142;
                            flagBits |= 0x40243;
                            enterRuleState(-1);
                            return;
                        }
                    }
                    // A pick goes to state 24 when it matches targetBallNumber or pushOutTaken is set;
                    // otherwise it goes to state 25.
                    if (currentContactKind == 1) {
                        firstContactBall = contactBallNumber == 0 ? contactOtherNumber : contactBallNumber;
                        if (!pushOutTaken && firstContactBall != targetBallNumber) {
                            enterRuleState(25);
                            return;
                        }
                        enterRuleState(24);
                        return;
                    }
                    // Index 9 is recorded in respotBallMask only while pushOutTaken; states 24 and 25
                    // treat bit 9 apart from other bits.
                    if (currentContactKind == 2 && contactBallNumber == 9 && pushOutTaken) {
                        respotBallMask |= 1 << contactBallNumber;
                        respotPending = true;
                    }
                    return;
                }
                if (event == 0) {
                    respotBallMask = 0;
                    return;
                }
                return;
            case 24:
                if (event == 1) {
                    nextLoggedContact();
                    if (currentContact == null) {
                        // An empty respotBallMask judges presses instead. Without breakMade at least 4
                        // counted press bits are needed; with breakMade any press, or pushOutTaken, is
                        // enough.
                        if (respotBallMask == 0) {
                            if (!breakMade) {
                                // number of set bits in cushionContactMask
                                int count = 0;
                                // Only bits 0 to 16 are counted. Example: cushionContactMask 0b1011 counts
                                // 3, which is below 4, so 0x4202 and messageId 144 are set.
                                for (int bit = 0; bit <= 16; bit++) {
                                    count += cushionContactMask >> bit & 1;
                                }
                                if (count < 4) {
                                    flagBits |= 0x4202;
                                    messageId = 144;
                                    enterRuleState(-1);
                                    return;
                                }
                                // Enough presses clear 0x4600, which removes the bits the reset of
                                // this state set.
                                flagBits &= ~0x4600;
                                flagBits |= 2;
                                enterRuleState(-1);
                                return;
                            }
                            if (cushionContactMask == 0 && !pushOutTaken) {
                                flagBits |= 0x4200;
                                messageId = 144;
                            } else {
                                flagBits &= ~0x4600;
                            }
                            flagBits |= 2;
                            enterRuleState(-1);
                            return;
                        }
                        // Bit 9 either grants success (bit 8 set, bit 2 cleared) when not locked,
                        // or only sets respotPending when locked; respotBallMask then stays as it is.
                        if ((respotBallMask >> 9 & 1) != 0) {
                            if (!pushOutTaken) {
                                flagBits |= 8;
                                flagBits &= ~2;
                            } else {
                                respotPending = true;
                            }
                        } else {
                            // For other bits, a hit on targetBallNumber raises 0x20000, and the
                            // mask is emptied afterwards.
                            if ((respotBallMask >> targetBallNumber & 1) != 0) {
                                flagBits |= 0x20000;
                            }
                            respotBallMask = 0;
                            if (!pushOutTaken) {
                                flagBits &= ~2;
                            }
                        }
                        flagBits &= ~0x4600;
                        enterRuleState(-1);
                        return;
                    }
                    if (currentContactKind == 2 && contactBallNumber == 0) {
                        flagBits |= 0x40;
                        enterRuleState(25);
                        return;
                    }
                    // currentContactKind 2 has no bit in 0x78, so returning here does not skip the press
                    // counting below.
                    if (currentContactKind == 2 && contactBallNumber != 0) {
                        respotBallMask |= 1 << contactBallNumber;
                        return;
                    }
                    if ((currentContactKind & 0x78) != 0) {
                        cushionContactMask |= 1 << contactBallNumber;
                        flagBits &= ~0x4600;
                    }
                    return;
                }
                if (event == 0) {
                    // Reset of state 24 pre-sets the 0x4202/144 failure. Enough presses later
                    // clear 0x4600; bit 2 stays set.
                    cushionContactMask = 0;
                    messageId = 144;
                    flagBits |= 0x4202;
                    return;
                }
                return;
            case 25:
                if (event == 1) {
                    nextLoggedContact();
                    if (currentContact == null) {
                        // Bit 2 is set on every path of this finish. Bit 9 also sets respotPending
                        // and clears 0x400.
                        if (respotBallMask == 0) {
                            int count = 0;
                            int bit = 0;
                            flagBits |= 2;
                        } else if ((respotBallMask >> 9 & 1) != 0) {
                            respotPending = true;
                            flagBits |= 2;
                            flagBits &= ~0x400;
                        } else {
                            // Without breakMade, any recorded non-9 bit raises 0x20000, even one
                            // that misses targetBallNumber.
                            if ((respotBallMask >> targetBallNumber & 1) != 0 || !breakMade) {
                                flagBits |= 0x20000;
                            }
                            respotBallMask = 0;
                            flagBits |= 2;
                        }
                        enterRuleState(-1);
                        return;
                    }
                    // State 25 only collects currentContactKind 2 indices other than 0 until currentContact becomes
                    // null.
                    if (currentContactKind == 2 && contactBallNumber != 0) {
                        respotBallMask |= 1 << contactBallNumber;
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

    /*
     * Holds the static state shared by a touch-driven canvas game, plus the logic that checks moves
     * against a per-level rule script and turns pointer events into button and direction actions.
     * clearChallengeRules clears the rule fields, and loadChallengeRules then fills them from one row of
     * challengeRules. checkChallengeShot reads those masks, counters and stage starts and reports the outcome
     * through flagBits, messageId and enterRuleState. The pointer callbacks rotate raw touch
     * coordinates into a 320 by 240 space and store them in static fields. handleSoftKeyTouches and the
     * direction helpers later hit-test those fields against rectangles and circles. Every member that
     * holds state is static, so all instances share one game state.
     */
    /**
     * The defaults let any index pair through (allowedContactMask all ones) and allow exactly one turn. targetPottedThisShot
     * is not touched here.
     */
    private static void clearChallengeRules() {
        requiredContactBit = -1;
        potRequiredEachShot = false;
        cushionsForbidden = false;
        challengeFailTextId = 0;
        challengeFailTextId = 0;
        forbiddenPocketMask = 0;
        allowedContactMask = -1;
        challengeShotsLeft = 1;
        targetBallMask = 0;
        restrictedArea = false;
        challengeRulesLoaded = false;

        for(int ballNumber = 0; ballNumber < 15; ++ballNumber) {
            targetBallPockets[ballNumber] = -1;
        }
    }

    /**
     * challengeRulesLoaded is set before the null check, so even a missing script leaves the game paused.
     * Because targetBallMask is ORed, call clearChallengeRules first or bits from an earlier script
     * remain.
     */
    private static void loadChallengeRules(int scriptIndex) {
        challengeRulesLoaded = true;
        int[] script;
        if ((script = challengeRules[scriptIndex]) == null) {
            return;
        }

        // Script slots 0 to 7 map to rule fields. Slot 8 is not read here.
        requiredContactBit = script[0];
        potRequiredEachShot = script[4] == 1;
        cushionsForbidden = script[6] == 1;
        forbiddenPocketMask = script[2];
        challengeFailTextId = script[7];
        allowedContactMask = script[1];
        challengeShotsLeft = script[3];
        restrictedArea = script[5] == 1;

        // the tail of the script holds (stage, start) pairs
        for(int pos = 9; pos < script.length; pos += 2) {
            // For example, a tail of {3, 5} sets bit 3 of targetBallMask and makes targetBallPockets[3]
            // equal 5. A stage value must be 0 to 14 to fit targetBallPockets.
            targetBallMask |= 1 << script[pos];
            targetBallPockets[script[pos]] = script[pos + 1];
        }

    }

    // event 1 validates the current event against the loaded rules, event 0 consumes one turn
    private static void checkChallengeShot(int event) {
        if (event == 1) {
            // nextLoggedContact runs before any check, and currentContact is read only after it returns.
            nextLoggedContact();
            // With no currentContact, the end-of-turn checks run in a fixed order. First comes a required
            // move under potRequiredEachShot, then a locked level, then an active piece, then the stage
            // scan. The first failure wins.
            if (currentContact == null) {
                if (!targetPottedThisShot && potRequiredEachShot) {
                    flagBits |= 512;
                    messageId = 637;
                    flagBits |= 16;
                    enterRuleState(-1);
                    return;
                }

                if (ballInHandRound) {
                    for(int pos = 0; pos < jumpShotChallengeIds.length; ++pos) {
                        if (jumpShotChallengeIds[pos] == challengeId) {
                            flagBits |= 512;
                            messageId = 646;
                            flagBits |= 16;
                            enterRuleState(-1);
                            return;
                        }
                    }
                }

                if (cueBall.leftTable) {
                    flagBits |= 512;
                    messageId = 634;
                    flagBits |= 16;
                    enterRuleState(-1);
                    return;
                }

                int slot;
                // This stops at the first slot from 1 to 15 whose bit is allowed and whose effect
                // is not both inPocket and not leftTable. Slot 0 is never examined. For
                // example, with targetBallMask 4 and ballNodes[2] having inPocket true and
                // leftTable false, the loop runs to 16.
                for(slot = 1; slot < 16 && ((targetBallMask & 1 << slot) == 0 || ballNodes[slot].inPocket && !ballNodes[slot].leftTable); ++slot) {
                }

                if (slot == 16) {
                    flagBits |= 8;
                } else if (challengeShotsLeft == 0) {
                    flagBits |= 512;
                    messageId = challengeFailTextId;
                    flagBits |= 16;
                }

                enterRuleState(-1);
                return;
            }

            // The mask 120 tests bits 3 to 6 of currentContactKind, which strict scripts forbid.
            if (cushionsForbidden && (currentContactKind & 120) != 0) {
                flagBits |= 512;
                messageId = 644;
                flagBits |= 16;
                enterRuleState(-1);
                return;
            }

            if (currentContactKind == 2 && (targetBallMask & 1 << contactBallNumber) != 0) {
                // The first cell must match the explosion at the stage's recorded start. After
                // that, no required bit 0 to 5 may match its own explosion.
                if (targetBallPockets[contactBallNumber] != -1 && currentContact[0].target != pocketNodes[targetBallPockets[contactBallNumber]]) {
                    flagBits |= 512;
                    messageId = 643;
                    flagBits |= 16;
                    enterRuleState(-1);
                    return;
                }

                for(int pos = 0; pos < 6; ++pos) {
                    if ((1 << pos & forbiddenPocketMask) != 0 && currentContact[0].target == pocketNodes[pos]) {
                        flagBits |= 512;
                        messageId = 643;
                        flagBits |= 16;
                        enterRuleState(-1);
                        return;
                    }
                }

                // targetPottedThisShot feeds the potRequiredEachShot check in the null-currentContact branch of a later call.
                targetPottedThisShot = true;
            }

            if (currentContactKind == 2 && contactBallNumber == 0) {
                // Level 26 treats index 0 as a plain bit 8 result instead of a rejection.
                if (challengeId == 26) {
                    flagBits |= 8;
                } else {
                    flagBits |= 512;
                    messageId = 633;
                    flagBits |= 16;
                }

                enterRuleState(-1);
                return;
            }

            if (currentContactKind == 128 && contactBallNumber == 0) {
                flagBits |= 512;
                messageId = 634;
                flagBits |= 16;
                enterRuleState(-1);
                return;
            }

            if (currentContactKind == 1) {
                // For example, contactBallNumber 2 and contactOtherNumber 3 give bits 4 and 8. allowedContactMask 12 passes, while
                // allowedContactMask 4 is rejected with 647.
                int firstBit = 1 << contactBallNumber;
                int secondBit = 1 << contactOtherNumber;
                if ((allowedContactMask & firstBit) == 0 || (allowedContactMask & secondBit) == 0) {
                    flagBits |= 512;
                    messageId = 647;
                    flagBits |= 16;
                    enterRuleState(-1);
                    return;
                }

                if (requiredContactBit != -1) {
                    // A bit value of 1 (index 0) is exempt, and every other bit must equal
                    // requiredContactBit. For example, requiredContactBit 4 with indices 2 and 0 gives bits 4
                    // and 1, which passes and clears requiredContactBit to -1.
                    if ((firstBit != 1 && requiredContactBit != firstBit) || (secondBit != 1 && requiredContactBit != secondBit)) {
                        flagBits |= 512;
                        messageId = 645;
                        flagBits |= 16;
                        enterRuleState(-1);
                    } else {
                        requiredContactBit = -1;
                    }
                }
            }
        }

        // Event 0 runs after event 1's checks only when the caller passes 0. An event 1 call never
        // consumes a turn.
        if (event == 0) {
            --challengeShotsLeft;
            targetPottedThisShot = false;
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
        Rng.set(target, (59 + offsetX) << 14, (offsetY - 143) << 14);
    }

    private static boolean handleSoftKeyTouches() {
        // The corner buttons are softKeyWidth wide and softKeyHeight tall, placed against the right and
        // bottom edges of the 320 by 240 space.
        int rightX = 320 - softKeyWidth;
        int bottomY = 240 - softKeyHeight;
        int buttonWidth = softKeyWidth;
        int buttonHeight = softKeyHeight;
        // Highlight flags are cleared on every call. A press sets a highlight, and a release
        // inside the same rectangle changes tickKeys and returns true.
        leftSoftKeyPressed = false;
        rightSoftKeyPressed = false;
        leftIconKeyPressed = false;
        if (layoutMode == 1) {
            if (screenId == 520) {
                if (hitTestPress(235, -4, 85, 35)) {
                    ballNumbersButtonPressed = true;
                }

                if (hitTestRelease(240, 1, 70, 20)) {
                    tickKeys = 256;
                }
            }

            // The top-left button is square, using softKeyHeight for both sides, and is offered only
            // outside the listed screens and blocking states.
            if (screenId >= 500 && screenId < 900 && !ballNumbersShown && !overlayShown && screenId != 320 && screenId != 506 && screenId != 280 && screenId != 360 && screenId != 350 && screenId != 579 && screenId != 560 && !infoBoxOpen && screenId != 800 && tossPhase != 1) {
                if (screenId != 505 && screenId != 506 && (screenId != 500 || screenId == 500 && screenPhase != 0) && queuedMessageCount <= 0) {
                    if (hitTestPress(0, 0, buttonHeight, buttonHeight)) {
                        leftSoftKeyPressed = true;
                    } else if (hitTestRelease(0, 0, buttonHeight, buttonHeight)) {
                        ScreenFlow.openGameMenu();
                        return true;
                    }
                }
            }

            // While queuedMessageCount is positive, any release inside the whole screen sets tickKeys.
            if (queuedMessageCount > 0 && hitTestRelease(0, 0, 320, 240)) {
                tickKeys = 49184;
            }

            if (rightSoftKeyShown && screenId != 120 && screenId != 300) {
                if (hitTestPress(rightX, bottomY, buttonWidth, buttonHeight)) {
                    if (screenId == 530) {
                        leftIconKeyPressed = false;
                    } else {
                        rightSoftKeyPressed = true;
                    }
                } else if (hitTestRelease(rightX, bottomY, buttonWidth, buttonHeight)) {
                    if (screenId == 550) {
                        tickKeys = 32768;
                    } else if (screenId == 630) {
                        if (pagedTextHasMore) {
                            tickKeys = 2304;
                        } else {
                            tickKeys = 16416;
                        }
                    } else {
                        tickKeys = 16416;
                    }

                    return true;
                }

                if (screenId == 530) {
                    if (hitTestPress(0, bottomY, buttonWidth, buttonHeight)) {
                        leftIconKeyPressed = true;
                    } else if (hitTestRelease(0, bottomY, buttonWidth, buttonHeight)) {
                        tickKeys = 32768;
                        return true;
                    }
                }
            }

            if (leftSoftKeyShown) {
                if (hitTestPress(0, bottomY, buttonWidth, buttonHeight)) {
                    leftSoftKeyPressed = true;
                } else if (hitTestRelease(0, bottomY, buttonWidth, buttonHeight)) {
                    tickKeys = 65536;
                    return true;
                }
            }
        } else {
            if (rightSoftKeyShown && screenId != 120 && screenId != 110) {
                if (hitTestPress(rightX, bottomY, buttonWidth, buttonHeight)) {
                    rightSoftKeyPressed = true;
                } else if (hitTestRelease(rightX, bottomY, buttonWidth, buttonHeight)) {
                    if (screenId == 50) {
                        menuSelection = 5;
                        touchPressHighlight = true;
                        tickKeys = 49184;
                    } else if (textPageIndex < textPageCount - 1 && screenId == 160) {
                        tickKeys = 2304;
                    } else if (screenId != 70 && screenId != 71) {
                        tickKeys = 32768;
                    }

                    return true;
                }
            }

            if (leftSoftKeyShown) {
                if (hitTestPress(0, bottomY, buttonWidth, buttonHeight)) {
                    leftSoftKeyPressed = true;
                } else if (hitTestRelease(0, bottomY, buttonWidth, buttonHeight)) {
                    if (screenId == 50) {
                        menuSelection = 6;
                        touchPressHighlight = true;
                        tickKeys = 49184;
                    } else {
                        tickKeys = 65536;
                    }

                    return true;
                }
            }
        }

        // previousScreenId is read but not updated here, so the caller must keep it current for
        // the clear to happen only on a screen change.
        if (previousScreenId != screenId) {
            leftSoftKeyShown = false;
            rightSoftKeyShown = false;
        }

        if (screenId == 290) {
            // Screen 290 shows exactly one of the two buttons, chosen by whether it was entered
            // from screen 440.
            if (previousScreenId == 440) {
                rightSoftKeyShown = true;
                leftSoftKeyShown = false;
            } else {
                leftSoftKeyShown = true;
                rightSoftKeyShown = false;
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
        return isInsideRect(pressX, pressY, x, y, x + width, y + height);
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
        pressX = y;
        pressRead = false;
        InputCheck.onPress(x, y);
        pointerDown = true;
    }

    protected final void pointerReleased(int x, int y) {
        // A quick tap can press and release between two updates. Its release then waits for the
        // update after the one that tests the press (handleScreenTouches), or the lists would never see
        // the row pressed and would take the highlighted one.
        if (!pressRead) {
            heldReleaseX = x;
            heldReleaseY = y;
            releaseHeld = true;
            return;
        }
        releasePointer(x, y);
    }

    private static void releasePointer(int x, int y) {
        // Clearing press and drag to -1000 makes press hit tests fail until the next press. The
        // release point itself persists.
        dragY = dragX = pressY = pressX = -1000;
        pointerX = y;
        pointerY = 240 - x;
        InputCheck.onRelease(x, y);
        pointerDown = false;
    }

    private static boolean isPressInCircleLeft(int cx, int cy, int radius) {
        int dx = pressX;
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
        int dx = pressX;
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

    /*
     * Drives a full-screen canvas: a thread loop paces frames to at least 50 ms apart, repaints
     * synchronously and stores each frame's measured length, while most state lives in static fields
     * shared with the rest of the program. handleScreenTouches compares pointer hits against fixed button
     * rectangles for the current screenId, picked first by layoutMode. A press match usually records
     * an index such as menuSelection and sets short-lived flags; a release match also writes a value into
     * tickKeys. handleArrowButtonsAt does the same for a pair of arrow buttons placed around two objects.
     * hideNotify and showNotify route to pauseGame and resumeGame, and pausedFlag keeps each scene
     * hook to once per transition.
     */
    /**
     * Maps the current pointer state to buttons for the screen in screenId and returns as soon as
     * one button matches. A press match leaves tickKeys alone, so a later release on the same
     * rectangle can commit the choice.
     */
    private static void handleScreenTouches() {
        // A release held back by pointerReleased acts once an update has tested its press.
        if (releaseHeld && pressRead) {
            releaseHeld = false;
            releasePointer(heldReleaseX, heldReleaseY);
        }
        pressRead = true;
        // Both sizes must be positive before they replace the point used by the hitTestRect calls
        // further down.
        if (dragX > 0 && dragY > 0) {
            pressX = dragX;
            pressY = dragY;
        }
        handleSoftKeyTouches();
        // These per-call flags are cleared on every call, so each one reflects only the current
        // call's hits. confirmPending is kept while tossPhase is 1, because screen 710 then
        // ignores input and cannot set it again.
        shotSettingsButtonPressed = false;
        itemsButtonPressed = false;
        shootButtonPressed = false;
        spinResetButtonPressed = false;
        if (tossPhase != 1) {
            confirmPending = false;
        }
        dirUp = false;
        dirDown = false;
        dirLeft = false;
        dirRight = false;
        shopItemTapped = false;
        shopItemTappedAgain = false;
        fifthShopTabReleased = false;

        int buttonX = 0;
        int buttonY = 0;
        int buttonCount = 0;
        int i = 0;
        // Every case of this switch returns, including default. The second switch therefore runs
        // only when layoutMode is not 1, which is why screen 60 appears in both.
        if (layoutMode == 1) {
            switch (screenId) {
                case 60:
                case 320:
                    // Two buttons, 120 by 50, at x 40 and x 160, both at y 100. A press stores the
                    // index; a release writes tickKeys without updating menuSelection.
                    for (i = 0; i < 2; i++) {
                        buttonX = i == 0 ? 40 : 160;
                        touchPressHighlight = false;
                        if (hitTestPress(buttonX, 100, 120, 50)) {
                            menuSelection = i;
                            redrawWholeScreen = true;
                            touchPressHighlight = true;
                            return;
                        }
                        if (hitTestRelease(buttonX, 100, 120, 50)) {
                            tickKeys = 49184;
                            return;
                        }
                    }
                    return;
                case 300: {
                    // Reads the screen below the top of screenStack (none when it is empty). When
                    // that screen is 580 or 506, the list loses its first entry.
                    int previousScreen = screenStackDepth > 0 ? screenStack[screenStackDepth - 1] : -1;
                    buttonY = 47;
                    // Starts at six rows and drops one when the hidden option is off, and one more
                    // after screen 580 or 506. Example: option off and previous screen 580 gives 4
                    // rows at y 47, 78, 109 and 140, which report menuSelection 1 to 4.
                    buttonCount = 6;
                    if (!secretOptionEnabled) {
                        --buttonCount;
                    }
                    if (screenStackDepth > 0 && (previousScreen == 580 || previousScreen == 506)) {
                        --buttonCount;
                    }

                    for (i = 0; i < buttonCount; i++) {
                        touchPressHighlight = false;
                        if (hitTestPress(66, buttonY, 202, 26)) {
                            redrawWholeScreen = true;
                            if (previousScreen != 580 && previousScreen != 506) {
                                menuSelection = i;
                            } else {
                                menuSelection = i + 1;
                            }

                            touchPressHighlight = true;
                            return;
                        }

                        if (hitTestRelease(66, buttonY, 202, 26)) {
                            tickKeys = 49184;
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
                            redrawWholeScreen = true;
                            menuSelection = i;
                            touchPressHighlight = true;
                            return;
                        }
                        if (hitTestRelease(110, buttonY, 152, 16)) {
                            tickKeys = 49184;
                            return;
                        }
                        buttonY += 18;
                    }
                    return;
                case 510: {
                    // Cleared on every call, so it is true only while the press lies inside the
                    // area. On a match, the pressed point is kept in ballPlacePressX and ballPlacePressY.
                    ballPlacePressed = false;
                    int startX;
                    int startY;
                    int endX;
                    int endY;
                    if (gameMode == 1) {
                        if (restrictedArea) {
                            startX = 0;
                            startY = 0;
                            endX = 0;
                            endY = 0;
                            buttonCount = 0;
                            // With flagged set in gameMode 1, a circle of radius 35 replaces the
                            // rectangle. Its centre is converted through tableToScreenX and
                            // tableToScreenY.
                            if (isPressInCircleLeft(tableToScreenX(-2359296), tableToScreenY(950272), 35)) {
                                ballPlacePressed = true;
                                ballPlacePressX = pressX;
                                ballPlacePressY = pressY;
                            }
                            return;
                        }

                        startX = tableToScreenX(-3129344);
                        startY = tableToScreenY(196608);
                        endX = tableToScreenX(-212992) - 1;
                        endY = tableToScreenY(1703936) + 1;
                        // The two corners are converted to screen space first. The smaller
                        // coordinate becomes the origin and Rng.abs gives the size, so the test
                        // still works when a converted corner comes out smaller than the start.
                        if (hitTestPress(startX < endX ? startX : endX, startY < endY ? startY : endY, Rng.abs(startX - endX), Rng.abs(startY - endY))) {
                            ballPlacePressed = true;
                            ballPlacePressX = pressX;
                            ballPlacePressY = pressY;
                        }
                        return;
                    }

                    startX = tableToScreenX(-3129344);
                    startY = tableToScreenY(196608);
                    // The far x corner depends on flagged, so the area narrows when flagged is
                    // set.
                    endX = tableToScreenX(restrictedArea ? -2359296 : -212992) - 1;
                    endY = tableToScreenY(1703936) + 1;
                    if (hitTestPress(startX < endX ? startX : endX, startY < endY ? startY : endY, Rng.abs(startX - endX), Rng.abs(startY - endY))) {
                        ballPlacePressed = true;
                        ballPlacePressX = pressX;
                        ballPlacePressY = pressY;
                    }
                    return;
                }
                case 520:
                    dirRight = false;
                    dirLeft = false;
                    // Left and right were cleared above, so locking input also releases any held
                    // direction.
                    if (challengeDemoActive) {
                        return;
                    }

                    if (hitTestPress(260, 180, 60, 60)) {
                        shootButtonPressed = true;
                    } else if (hitTestRelease(260, 180, 60, 60)) {
                        tickKeys = 16416;
                    }

                    // Left and right pads are 55 by 47 at x 30 and x 90, y 190. They are tested
                    // against the stored point in pressX and pressY, and they set touchPadKeys
                    // to the same values that handleArrowButtonsAt writes into tickKeys for left and
                    // right.
                    if (hitTestRect(pressX, pressY, 30, 190, 55, 47)) {
                        touchPadKeys = 4112;
                        dirLeft = true;
                    }

                    if (hitTestRect(pressX, pressY, 90, 190, 55, 47)) {
                        touchPadKeys = 8256;
                        dirRight = true;
                    }

                    if (hitTestRelease(30, 190, 55, 47)) {
                        clearPointer();
                    }

                    if (hitTestRelease(90, 190, 55, 47)) {
                        clearPointer();
                    }

                    if (hitTestPress(160, 200, 40, 40)) {
                        shotSettingsButtonPressed = true;
                    } else if (hitTestRelease(160, 200, 40, 40)) {
                        // When menuChoice is 5, the release goes through whenever lessonIndex is
                        // non-zero, even if actionLocked is set. Otherwise either lock blocks it.
                        if (actionLocked || challengeDemoActive || menuChoice == 5) {
                            if (menuChoice != 5) {
                                return;
                            }
                            if (lessonIndex == 0) {
                                return;
                            }
                        }
                        tickKeys = 262144;
                    }

                    if (hitTestPress(220, 200, 40, 40)) {
                        itemsButtonPressed = true;
                    } else if (hitTestRelease(220, 200, 40, 40)) {
                        tickKeys = 1;
                    }
                    return;
                case 530:
                    if (challengeDemoActive) {
                        return;
                    }

                    if (hitTestPress(260, 180, 60, 60)) {
                        shotSettingsButtonPressed = true;
                        shootButtonPressed = true;
                    } else if (hitTestRelease(260, 180, 60, 60)) {
                        tickKeys = 16416;
                    }

                    // A square of side softKeyHeight sits in the bottom-left corner, from y 240 -
                    // softKeyHeight down to the 240-pixel bottom edge.
                    if (hitTestPress(0, 240 - softKeyHeight, softKeyHeight, softKeyHeight)) {
                        rightSoftKeyPressed = true;
                        return;
                    }

                    if (hitTestRelease(0, 240 - softKeyHeight, softKeyHeight, softKeyHeight)) {
                        tickKeys = 32768;
                        return;
                    }
                    return;
                case 579:
                    if (hitTestRelease(0, 0, 320, 240)) {
                        tickKeys = 49184;
                    }
                    return;
                case 620:
                    if (challengeDemoActive) {
                        return;
                    }

                    if (infoBoxOpen) {
                        return;
                    }

                    // pressDirection is evaluated twice with the same arguments. Its result is
                    // used only when it is not -1 and tab 2 is not active.
                    if (pressDirection(dpadCenterX, dpadCenterY, dpadRadius) != -1 && shotType != 2) {
                        touchPadKeys = pressDirection(dpadCenterX, dpadCenterY, dpadRadius);
                    }

                    // Tab buttons, 45 by 45, sit at x 105, 150 and 200. When menuChoice is 5, only
                    // the tab paired with lessonIndex responds (3 to tab 1, 1 to tab 0, 2 to tab 2).
                    // Tab 1 alone turns curveShot on.
                    if (hitTestPress(105, 195, 45, 45)) {
                        if (menuChoice != 5) {
                            shotType = 1;
                            curveShot = true;
                        } else if (lessonIndex == 3) {
                            shotType = 1;
                            curveShot = true;
                        }
                    }

                    if (hitTestPress(150, 195, 45, 45)) {
                        if (menuChoice != 5) {
                            shotType = 0;
                            curveShot = false;
                        } else if (lessonIndex == 1) {
                            shotType = 0;
                            curveShot = false;
                        }
                    }

                    if (hitTestPress(200, 195, 45, 45)) {
                        if (menuChoice != 5) {
                            shotType = 2;
                            curveShot = false;
                        } else if (lessonIndex == 2) {
                            shotType = 2;
                            curveShot = false;
                        }
                    }

                    if (hitTestPress(2, 200, 35, 35)) {
                        spinResetButtonPressed = true;
                        return;
                    } else if (hitTestRelease(2, 200, 35, 35)) {
                        tickKeys = 32768;
                        return;
                    }
                    return;
                case 710:
                    // No input is taken while tossPhase is 1.
                    if (tossPhase == 1) {
                        return;
                    }
                    for (i = 0; i < 2; i++) {
                        buttonX = i == 0 ? 40 : 187;
                        touchPressHighlight = false;
                        if (hitTestPress(buttonX, 70, 80, 50)) {
                            redrawWholeScreen = true;
                            menuSelection = i;
                            touchPressHighlight = true;
                            return;
                        }
                        // Only this screen sets confirmPending on a release. The clearing at the
                        // top of the method keeps it while tossPhase is 1.
                        if (hitTestRelease(buttonX, 70, 80, 50)) {
                            tickKeys = 49184;
                            confirmPending = true;
                            return;
                        }
                    }
                    return;
                case 720:
                    // Three 85-wide buttons with a 15-pixel gap, at x 17, 117 and 217.
                    buttonX = 17;
                    for (i = 0; i < 3; ++i) {
                        touchPressHighlight = false;
                        if (hitTestPress(buttonX, 80, 85, 45)) {
                            redrawWholeScreen = true;
                            menuSelection = i;
                            touchPressHighlight = true;
                            return;
                        }

                        if (hitTestRelease(buttonX, 80, 85, 45)) {
                            redrawWholeScreen = true;
                            menuSelection = i;
                            touchPressHighlight = true;
                            tickKeys = 49184;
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
                redrawWholeScreen = true;
                for (i = 0; i < 2; ++i) {
                    buttonX = i == 0 ? 40 : 160;
                    touchPressHighlight = false;
                    if (hitTestPress(buttonX, 110, 120, 50)) {
                        menuSelection = i;
                        redrawWholeScreen = true;
                        touchPressHighlight = true;
                        return;
                    }
                    if (hitTestRelease(buttonX, 110, 120, 50)) {
                        menuSelection = i;
                        redrawWholeScreen = true;
                        touchPressHighlight = true;
                        tickKeys = 49184;
                        return;
                    }
                }
                return;
            case 40:
            case 210:
                if (hitTestRelease(0, 0, 320, 240)) {
                    tickKeys = 49184;
                }
                return;
            case 50:
                buttonCount = 0;
                // The extra bottom button reports menuSelection 7, beyond the grid indices 0 to 4, so
                // callers can tell it apart.
                if (InputCheck.isHighlighted()) {
                    if (hitTestPress(120, 210, 90, 30)) {
                        redrawWholeScreen = true;
                        menuSelection = 7;
                        touchPressHighlight = true;
                        return;
                    }

                    if (hitTestRelease(120, 210, 90, 30)) {
                        redrawWholeScreen = true;
                        menuSelection = 7;
                        touchPressHighlight = true;
                        tickKeys = 49184;
                        return;
                    }
                }

                if (InputCheck.isAvailable()) {
                    buttonCount = 5;
                } else {
                    buttonCount = 4;
                }

                // Five-entry layout: index 0 at (182, 60), 1 at (35, 110), 2 at (182, 110), 3 at
                // (35, 160), 4 at (182, 160). Four-entry layout: a 2 by 2 grid at x 30 and 180, y
                // 108 and 159. The loop uses break, not return, so the corner-tap check below
                // still runs.
                for (i = 0; i < buttonCount; ++i) {
                    if (InputCheck.isAvailable()) {
                        buttonX = i != 0 && i != 2 && i != 4 ? 35 : 182;
                        buttonY = i == 0 ? 60 : (i < 3 ? 110 : 160);
                    } else {
                        buttonX = i != 0 && i != 2 ? 180 : 30;
                        buttonY = i < 2 ? 108 : 159;
                    }

                    touchPressHighlight = false;
                    if (hitTestPress(buttonX, buttonY, 120, 40)) {
                        redrawWholeScreen = true;
                        menuSelection = i;
                        touchPressHighlight = true;
                        cornerTapCount = 0;
                        break;
                    }

                    if (hitTestRelease(buttonX, buttonY, 120, 40)) {
                        redrawWholeScreen = true;
                        menuSelection = i;
                        touchPressHighlight = true;
                        tickKeys = 49184;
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
                redrawWholeScreen = true;
                for (i = 0; i < 2; ++i) {
                    buttonX = i == 0 ? 40 : 160;
                    touchPressHighlight = false;
                    if (hitTestPress(buttonX, 100, 120, 50)) {
                        menuSelection = i;
                        redrawWholeScreen = true;
                        touchPressHighlight = true;
                        return;
                    }
                    if (hitTestRelease(buttonX, 100, 120, 50)) {
                        menuSelection = i;
                        redrawWholeScreen = true;
                        touchPressHighlight = true;
                        tickKeys = 49184;
                        return;
                    }
                }
                return;
            case 70:
                buttonY = 47;
                for (i = 0; i < 5; ++i) {
                    touchPressHighlight = false;
                    if (hitTestPress(66, buttonY, 202, 26)) {
                        redrawWholeScreen = true;
                        menuSelection = i;
                        touchPressHighlight = true;
                        return;
                    }
                    if (hitTestRelease(66, buttonY, 202, 26)) {
                        redrawWholeScreen = true;
                        menuSelection = i;
                        touchPressHighlight = true;
                        tickKeys = 49184;
                        return;
                    }
                    buttonY += 31;
                }
                return;
            case 71:
                buttonY = 75;
                for (i = 0; i < 2; ++i) {
                    touchPressHighlight = false;
                    if (hitTestPress(50, buttonY, 220, 38)) {
                        redrawWholeScreen = true;
                        menuSelection = i;
                        touchPressHighlight = true;
                        return;
                    }
                    if (hitTestRelease(50, buttonY, 220, 38)) {
                        redrawWholeScreen = true;
                        menuSelection = i;
                        touchPressHighlight = true;
                        tickKeys = 49184;
                        return;
                    }
                    buttonY += 50;
                }
                return;
            case 110:
                for (i = 0; i < 5; ++i) {
                    // Rectangles come from hitBoxes, one row per item, laid out as x, y, width and
                    // height. hubSelection is set on a press as well as on a release.
                    int boxX = hitBoxes[i][0];
                    int boxY = hitBoxes[i][1];
                    int boxWidth = hitBoxes[i][2];
                    int boxHeight = hitBoxes[i][3];
                    if (hitTestPress(boxX, boxY, boxWidth, boxHeight)) {
                        hubSelection = i;
                        return;
                    }

                    if (hitTestRelease(boxX, boxY, boxWidth, boxHeight)) {
                        hubSelection = i;
                        tickKeys = 32768;
                        return;
                    }
                }
                return;
            case 120:
                buttonY = 52;
                for (i = 0; i < 4; ++i) {
                    touchPressHighlight = false;
                    if (hitTestPress(66, buttonY, 202, 26)) {
                        redrawWholeScreen = true;
                        menuSelection = i;
                        touchPressHighlight = true;
                        return;
                    }

                    if (hitTestRelease(66, buttonY, 202, 26)) {
                        redrawWholeScreen = true;
                        menuSelection = i;
                        touchPressHighlight = true;
                        tickKeys = 49184;
                        return;
                    }

                    buttonY += 37;
                }
                return;
            case 150:
                for (i = 0; i < 2; ++i) {
                    buttonX = i == 0 ? 40 : 160;
                    touchPressHighlight = false;
                    if (hitTestPress(buttonX, 70, 120, 100)) {
                        characterPickIndex = i;
                        // A press alone selects here, with no release step. The chosen slot's
                        // value is cached before the player's picture is reset.
                        careerCharacter = pickableCharacters[characterPickIndex];
                        ScreenFlow.resetCareerPlayerSprite();
                        return;
                    }
                }
                break;
            case 270: {
                // While screenPhase is 13 this screen ignores input. A completed selection below
                // sets it to 12.
                if (screenPhase == 13) {
                    return;
                }

                if (objectActive) {
                }

                buttonX = 40;
                // The top row has 5 tabs when objectActive is set, spaced 51 apart (x 40, 91, 142,
                // 193, 244), or 4 tabs spaced 68 apart (x 40, 108, 176, 244). The last tab lands
                // on x 244 either way.
                buttonCount = objectActive ? 5 : 4;

                for (i = 0; i < buttonCount; ++i) {
                    if (hitTestPress(buttonX, 15, 40, 40)) {
                        shopCategory = i;
                        shopTabHighlight = i;
                        shopItemIndex = 0;
                        shopScrollRow = 0;
                        ScreenFlow.refreshShopCursor();
                        break;
                    }

                    if (hitTestRelease(buttonX, 15, 40, 40)) {
                        // A release on the fifth tab only sets fifthShopTabReleased and does not change the
                        // selection or tickKeys.
                        if (i == 4) {
                            fifthShopTabReleased = true;
                        } else {
                            shopCategory = i;
                            shopItemIndex = 0;
                            shopScrollRow = 0;
                            shopTabHighlight = i;
                            ScreenFlow.refreshShopCursor();
                            tickKeys = 49184;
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
                        retapCandidate = true;
                        int previousShopItemIndex = shopItemIndex;
                        if (shopScrollRow > 0) {
                            // For shopScrollRow above 0, the cell index is mapped through that row of
                            // pathSeq; otherwise the index is the type itself.
                            shopItemIndex = pathSeq[shopScrollRow][i];
                        } else {
                            shopItemIndex = i;
                        }

                        // Taken together with the next block, shopItemTappedAgain ends up true exactly when
                        // the chosen type equals the previous one. retapCandidate and retapConfirmed are left
                        // false in that case. Example: previous type 2, pick 2, then shopItemTappedAgain is
                        // true; pick 1, then it is false.
                        if (shopItemIndex == previousShopItemIndex && retapCandidate) {
                            retapConfirmed = true;
                        } else {
                            retapCandidate = false;
                        }

                        if (retapCandidate && retapConfirmed) {
                            shopItemTappedAgain = true;
                            retapCandidate = false;
                            retapConfirmed = false;
                        } else {
                            shopItemTappedAgain = false;
                        }

                        screenPhase = 12;
                        shopItemTapped = true;
                        ScreenFlow.refreshShopCursor();
                        tickKeys = 49184;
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
     * Moves the stored pointer off-screen and zeroes tickKeys and touchPadKeys, so no button
     * stays pressed. Screen 520 calls it when a release lands on its pads.
     */
    private static void clearPointer() {
        pointerX = -1000;
        pointerY = -1000;
        tickKeys = 0;
        touchPadKeys = 0;
    }
    /**
     * Uses activeTableIndex as the owner for both object lookups.
     */
    public static void handleArrowButtons(final int first, final int second, final int orientation) {
        handleArrowButtonsAt(GameState.activeTableIndex, first, second, orientation);
    }
    /**
     * Places a pair of 50 by 50 arrow buttons around two objects of the owner. The directional
     * flags hold only for this call. An index of -1 skips that object's button. Any orientation
     * other than 0 or 1 just clears the flags.
     */
    public static void handleArrowButtonsAt(final int table, final int first, final int second, final int orientation) {
        final int firstX = getObjectX(table, first);
        final int firstY = getObjectY(table, first);
        final int secondX = getObjectX(table, second);
        final int secondY = getObjectY(table, second);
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
                final int leftButtonX = firstX - 25;
                final int rightButtonX = secondX - 15;
                final int buttonRowY = ((firstY > secondY) ? firstY : secondY) - 25;
                if (first != -1) {
                    if (hitTestPress(leftButtonX, buttonRowY, 50, 50)) {
                        GameState.dirLeft = true;
                    }
                    else if (hitTestRelease(leftButtonX, buttonRowY, 50, 50)) {
                        GameState.tickKeys = 4112;
                        return;
                    }
                }
                if (second != -1) {
                    if (hitTestPress(rightButtonX, buttonRowY, 50, 50)) {
                        GameState.dirRight = true;
                        // break leaves the switch and so skips orientation 0. Without it, case 1
                        // would fall through into case 0.
                        break;
                    }
                    if (hitTestRelease(rightButtonX, buttonRowY, 50, 50)) {
                        GameState.tickKeys = 8256;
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
                final int buttonColumnX = ((firstX > secondX) ? firstX : secondX) - 20;
                final int upButtonY = firstY - 20;
                final int downButtonY = secondY - 15;
                if (first != -1) {
                    if (hitTestPress(buttonColumnX, upButtonY, 50, 50)) {
                        GameState.dirUp = true;
                    }
                    else if (hitTestRelease(buttonColumnX, upButtonY, 50, 50)) {
                        GameState.tickKeys = 1028;
                        return;
                    }
                }
                if (second != -1) {
                    if (hitTestPress(buttonColumnX, downButtonY, 50, 50)) {
                        GameState.dirDown = true;
                        break;
                    }
                    if (hitTestRelease(buttonColumnX, downButtonY, 50, 50)) {
                        GameState.tickKeys = 2304;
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
        pausedFlag = false;
        // lastFrameMillis starts at 25 so that code reading it before the first measured frame gets a
        // non-zero length.
        this.setFullScreenMode(true);
        GameState.nowTicks = 0;
        GameState.updatesThisFrame = 0;
        ScreenOps.init(0);
        GameState.screenPhase = 0;
        GameState.lastFrameMillis = 25;
    }

    /**
     * Called by startApp. The first time it puts the canvas on the MIDlet's display, keeps that
     * display in GloftMPL3.display and starts the frame loop of run; after a pause it does nothing.
     */
    final void init() {
        if (GloftMPL3.display != null) {
            return;
        }
        GloftMPL3.display = Display.getDisplay(GloftMPL3.instance);
        GloftMPL3.display.setCurrent(this);
        new Thread(this).start();
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        // showNotify can arrive while the canvas is not actually shown. That case goes to
        // ScreenOps instead of resuming.
        if (!this.isShown()) {
            ScreenOps.handleHiddenShow();
            return;
        }
        resumeGame();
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
            GameState.menuMusicAllowed = false;
        }
    }

    static void resumeGame() {
        // Without an earlier pause there is nothing to undo, so repeated show events do nothing.
        if (!GameState.pausedFlag) {
            return;
        }
        GameState.pausedFlag = false;
        GameState.resumeTickPending = true;
        ScreenOps.onVisibilityChange();
        // On screens 500 to 899, except 800, resuming with gameMenuAllowed set turns resumeTransitionPending on.
        // That in turn stops the onResume call below.
        if (GameState.screenId >= 500 && GameState.screenId < 900 && GameState.gameMenuAllowed && GameState.screenId != 800) {
            GameState.resumeTransitionPending = true;
        }
        // Presets the default button. Example: screen 60 with promptAction 11 fails the first test
        // and passes the second, so menuSelection becomes 0; screen 60 with any other promptAction gets
        // 1.
        if ((GameState.promptAction != 11 && GameState.screenId == 60) || GameState.screenId == 380) {
            GameState.menuSelection = 1;
        }
        else if (GameState.screenId == 30 || GameState.screenId == 320 || GameState.promptAction == 11) {
            GameState.menuSelection = 0;
        }
        if (!GameState.matchMenuOpen && !GameState.resumeTransitionPending && GameState.screenId != 370 && GameState.screenId != 114 && GameState.screenId != 20) {
            SceneOps.onResume();
        }
        // Restarting frameTime and lastFrameEndTime from now keeps the frame pacing in run from counting the
        // time spent paused (a frame under way then ends with frameTime at its end, not ahead of
        // the clock, which would stop run from waiting). tableRedrawFrames is set to 5.
        GameState.frameTime = GameState.lastFrameEndTime = System.currentTimeMillis();
        GameState.tableRedrawFrames = 5;
        GameState.redrawWholeScreen = true;
    }

    public final void run() {
        try {
            GameState.frameTime = System.currentTimeMillis();
            long currentTimeMillis = 0L;
            GameState.lastFrameEndTime = System.currentTimeMillis();
            // Setting screenId to -1 is the only way out of the loop other than an exception. Both
            // paths end by destroying the app.
            while (GameState.screenId != -1) {
                if (!pausedFlag || GameState.waiting) {
                    GameState.updatesThisFrame = 0;
                    if (GameState.framesToSkipRender > 0) {
                        --GameState.framesToSkipRender;
                    }
                    // Yields until 50 ms have passed since frameTime (the end of the last frame).
                    // The loop also exits if the clock reads before frameTime, and screens 370
                    // and 20 skip the wait entirely.
                    for (currentTimeMillis = System.currentTimeMillis(); currentTimeMillis - GameState.frameTime < 50L && currentTimeMillis - GameState.frameTime >= 0L && GameState.screenId != 370 && GameState.screenId != 20; currentTimeMillis = System.currentTimeMillis()) {
                        Thread.yield();
                    }
                    // With paintInProgress set, the loop spins without painting and frameTime stays
                    // where it is.
                    if (GameState.paintInProgress) {
                        continue;
                    }
                    Thread.yield();
                    // serviceRepaints makes the paint finish before the frame is timed.
                    this.repaint();
                    this.serviceRepaints();
                    long frameEnd = System.currentTimeMillis();
                    // Measures the full frame from the previous end, and clamps a clock step
                    // backwards to 0. Example: a frame ending 60 ms after the last one stores 60
                    // in lastFrameMillis and moves frameTime ahead by 60.
                    int elapsed = (int) (frameEnd - GameState.lastFrameEndTime);
                    if (elapsed < 0) {
                        elapsed = 0;
                    }
                    GameState.lastFrameEndTime = frameEnd;
                    GameState.lastFrameMillis = elapsed;
                    GameState.frameTime += elapsed;
                }
                else {
                    // Keeps lastFrameEndTime current while paused, so the first frame after resuming does not
                    // count the paused time.
                    GameState.lastFrameEndTime = System.currentTimeMillis();
                    Thread.yield();
                }
            }
            // runGc runs only after a normal exit. An exception skips it, but destroyApp is still
            // called.
            runGc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GloftMPL3.instance.destroyApp(true);
    }

    /*
     * Acts as the game's Canvas and holds the static state shared by drawing, saving, audio and text.
     * Each paint may fire a delayed pointer release, runs update, then renders with paintInProgress set
     * only for that call. The record-store helpers open a store, act on it and always close it in
     * finally, swallowing errors. Audio uses one Player at a time, built from cached clip bytes. The
     * text routines share static layout arrays filled by ScreenOps.layoutLines, so layout must run
     * before a line is drawn, and every call overwrites those arrays.
     */
    /**
     * When the canvas is hidden, only ScreenOps.onHidden runs: no update, no render and no timer
     * countdown.
     */
    public final void paint(Graphics graphics) {
        if (!isShown()) {
            ScreenOps.onHidden();
            return;
        }
        if (dragTimer != -1) {
            dragTimer--;
        }
        // The synthetic release fires on the paint where the count reaches 0; e.g. dragTimer 3 fires
        // on the third paint, then drops to -1 on the next one and stays there.
        if (dragTimer == 0 && pointerDown == true) {
            pointerReleased(pointerX, pointerY);
        }
        update();
        // Rendering is skipped while framesToSkipRender is positive, and tableRedrawFrames only counts down on frames
        // that actually render.
        if (framesToSkipRender <= 0) {
            paintInProgress = true;
            render(graphics);
            paintInProgress = false;
            if (tableRedrawFrames > 0) {
                tableRedrawFrames--;
            }
        }
    }

    /**
     * Reacts only when deviceId is 101 or 102: exactly 320x240 sets resumeTickPending and pauses, and
     * any other size clears it and resumes.
     */
    protected final void sizeChanged(int width, int height) {
        if (deviceId == 101 || deviceId == 102) {
            if (width == 320 && height == 240) {
                resumeTickPending = true;
                pauseGame();
            } else {
                resumeTickPending = false;
                resumeGame();
            }
        }
    }

    public static void runGc() {
        if (Config.gcEnabled) {
            System.gc();
            Thread.yield();
        }
    }

    /**
     * Name of the extra record store, whose record 1 holds the settings and the progress
     * (SceneOps writes and reads it).
     */
    static final String EXTRA_STORE = "MidnightPoolExtra";

    /**
     * On first open, a one-byte placeholder record is added so later setRecord calls have a record
     * to replace; the SceneOps callback runs only on that creation.
     */
    static void openExtraStore() {
        RecordStore recordStore;
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(EXTRA_STORE, true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(new byte[1], 0, 1);
                SceneOps.onExtraStoreCreated();
            }
        } catch (Exception exception) {
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception exception) {
                }
            }
        }
    }

    static void openIgpStore() {
        RecordStore recordStore;
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("MidnightPoolIGP", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(new byte[1], 0, 1);
            }
        } catch (Exception exception) {
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Returns null on any failure; since the store is opened with create set, a missing store is
     * created empty and getRecord then fails, giving null.
     */
    static byte[] readRecord(int recordId, String name) {
        RecordStore recordStore;
        byte[] data;
        recordStore = null;
        data = null;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            data = recordStore.getRecord(recordId);
        } catch (Exception exception) {
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception exception) {
                }
            }
        }
        return data;
    }

    /**
     * setRecord only replaces an existing record, so the store must already hold recordId; failures
     * are printed, not thrown.
     */
    static void writeRecord(int recordId, byte[] data, String name) {
        RecordStore recordStore;
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            recordStore.setRecord(recordId, data, 0, data.length);
        } catch (Exception exception) {
            System.out.println("error: " + exception);
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Drops every cached clip as well as the player, so startSound returns early for all ids until
     * musicData is refilled.
     */
    static void stopMusic() {
        for (int i = 0; i < musicData.length; i++) {
            musicData[i] = null;
        }
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                Thread.sleep(10L);
            } catch (Exception exception) {
                exception.printStackTrace();
                musicPlayer = null;
            }
        }
        GameState.runGc();
    }

    static void playSound(int id, int loopCount) {
        startSound(id, loopCount);
    }

    /**
     * Returns silently for ids outside 0..17, empty slots, both audio flags off, or when ScreenOps
     * blocks sound; any thrown error releases the player.
     */
    static void startSound(int id, int loopCount) {
        try {
            if (id < 0 || id >= 18) {
                return;
            }
            if (musicData[id] == null) {
                return;
            }
            if (!musicEnabled && !sfxEnabled) {
                return;
            }
            if (ScreenOps.isSoundBlocked()) {
                return;
            }
            // Id 9 passes whenever a flag is on; otherwise ids above 8 need musicEnabled and ids below 8
            // need sfxEnabled, e.g. id 12 needs musicEnabled and id 3 needs sfxEnabled.
            if (id != 9 && !(musicEnabled && id > 8) && !(sfxEnabled && id < 8)) {
                return;
            }
            // A new player is built only when the id changes or none exists; replaying the same id
            // reuses the prefetched player and only resets its loop count.
            if (currentSound != id || musicPlayer == null) {
                stopSound();
                // Pick the content type from the data's leading magic bytes.
                String mimeType = null;
                if (musicData[id][0] == 77 && musicData[id][1] == 84 && musicData[id][2] == 104 && musicData[id][3] == 100) {
                    mimeType = "audio/midi";
                } else if (musicData[id][0] == 82 && musicData[id][1] == 73 && musicData[id][2] == 70 && musicData[id][3] == 70) {
                    mimeType = "audio/x-wav";
                } else if (musicData[id][0] == 35 && musicData[id][1] == 33 && musicData[id][2] == 65 && musicData[id][3] == 77) {
                    mimeType = "audio/amr";
                } else if (musicData[id][0] == 77 && musicData[id][1] == 77 && musicData[id][2] == 77 && musicData[id][3] == 68) {
                    mimeType = "audio/x-smaf";
                } else {
                    // Data whose first four bytes match none of the signatures above is handed to the player
                    // as MPEG audio.
                    mimeType = "audio/mpeg";
                }
                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicData[id]), mimeType);
                musicPlayer.realize();
                musicPlayer.prefetch();
            }
            // A zero or negative loopCount plays the clip once.
            if (loopCount > 0) {
                musicPlayer.setLoopCount(loopCount);
            } else {
                musicPlayer.setLoopCount(1);
            }
            System.out.println("state.......................:" + screenId);
            if (id == 9) {
                if (screenId == 120 || screenId == 40 || (screenId == 20 && previousScreenId != 1000) || loaderFinished == true) {
                    loaderFinished = false;
                }
            }
            musicPlayer.start();
            System.out.println("play sound.................1111111111.............:" + loopCount);
            currentSound = id;
            currentLoops = loopCount;
        } catch (Exception exception) {
            stopSound();
        }
    }

    /**
     * Returns whether a player existed; currentSound becomes -1, so the next startSound of any id
     * builds a fresh player.
     */
    static boolean stopSound() {
        if (musicPlayer == null) {
            return false;
        }
        currentSound = -1;
        try {
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        } catch (Exception exception) {
        }
        return true;
    }

    /**
     * On screen 110 the back buffer is shifted left and its cut-off strip wraps to the right edge,
     * e.g. width 240 and scroll 40 draw columns 40..239 at x 0 and columns 0..39 at x 200; other
     * screens shift it up by scroll.
     */
    private static void drawScrollStrip(int scroll) {
        if (screenId == 110) {
            int width = screenWidth - scroll;
            screenGraphics.drawRegion(backBuffer, scroll, 0, width, screenHeight, 0, 0, 0, 20);
            if (scroll > 0) {
                if (screenId == 110) {
                    screenGraphics.drawRegion(backBuffer, 0, 0, scroll, screenHeight, 0, screenWidth - scroll, 0, 20);
                }
            }
        } else {
            screenGraphics.drawImage(backBuffer, 0, -scroll, 0);
        }
    }

    /**
     * Clips to the visible area before drawRGB: the right edge is 240 in layoutMode 1, else
     * screenWidth, and the bottom edge is screenHeight.
     */
    static void drawClippedRgb(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        int endX = 0;
        if (layoutMode == 1) {
            endX = 240;
        } else {
            endX = screenWidth;
        }
        // E.g. x -10, width 50 becomes x 0, width 40, with offset moved 10 pixels into the source.
        if (x <= 0) {
            width += x;
            offset -= x;
            x = 0;
        }
        if (x + width >= endX) {
            width = endX - x;
        }
        if (y + height >= screenHeight) {
            height = screenHeight - y;
        }
        // A negative y skips -y source rows by advancing offset by -y scanlines; the bottom clip above
        // runs first, on the unclipped y.
        if (y <= 0) {
            height += y;
            offset -= y * scanlength;
            y = 0;
        }
        g.drawRGB(rgb, offset, scanlength, x, y, width, height, processAlpha);
    }

    // Fixed-point (Q14) conversions between table and screen coordinates.
    public static final int tableToScreenX(int tableY) {
        // Input is Q14; 22938/16384 is about 1.4 screen pixels per unit, and 8192 is half a unit for
        // rounding. screenToTableY undoes this mapping.
        return screenWidth - (((int) (8192L + 22938L * -tableY >> 14) >> 14) - tableOriginX) - 37;
    }

    public static final int tableToScreenY(int tableX) {
        // E.g. tableX 10<<14 gives 22938*163840+8192 >> 14 = 229380, then >> 14 = 14, so tableOriginY+36.
        // screenToTableX undoes this mapping.
        return tableOriginY + 22 + ((int) (8192L + 22938L * tableX >> 14) >> 14);
    }

    public static final int screenToTableX(int screenY) {
        // 11703/16384 is about 0.714, the inverse of 1.4; the result is again Q14.
        return (int) (8192L + 11703L * (screenY - tableOriginY - 22 << 14) >> 14);
    }

    public static final int screenToTableY(int screenX) {
        return (int) (8192L + 11703L * (screenX - screenWidth - tableOriginX - -37 << 14) >> 14);
    }

    /**
     * Little-endian 32-bit read: bytes 01 00 00 00 give 1. offset+3 must lie inside the array.
     */
    static int readIntLe(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) + ((buffer[offset + 1] & 0xFF) << 8) + ((buffer[offset + 2] & 0xFF) << 16) + ((buffer[offset + 3] & 0xFF) << 24);
    }

    /**
     * Returns null if the platform lacks the UTF-8 encoding.
     */
    public static byte[] toUtf8Bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception exception) {
            return null;
        }
    }

    private static void resetAndAppend(byte[] data) {
        outLength = 0;
        appendBytes(data);
    }

    static void resetAndAppendChunk(int packedRange) {
        outLength = 0;
        appendChunk(packedRange);
    }

    /**
     * ScreenOps splits packedRange into an offset and length in textData. A chunk that would pass
     * 1999 bytes is dropped whole, not truncated: at outLength 1990, a 10-byte chunk is dropped and
     * a 9-byte chunk fits.
     */
    static void appendChunk(int packedRange) {
        int offset = ScreenOps.rangeOffset(packedRange);
        int length = ScreenOps.rangeLength(packedRange);
        if (outLength > 1999 - length) {
            return;
        }
        System.arraycopy(textData, offset, outBuffer, outLength, length);
        outLength += length;
    }

    static void appendBytes(byte[] data) {
        appendBytesRange(data, 0, data.length);
    }

    static void appendBytesRange(byte[] data, int offset, int length) {
        if (length <= 0) {
            return;
        }
        if (outLength > 1999 - length) {
            return;
        }
        System.arraycopy(data, offset, outBuffer, outLength, length);
        outLength += length;
    }

    /**
     * Resets layout state only when index differs from lastLaidOutText, then repeatedly lays out from
     * the byte after the last returned position until pageStartBytes[laidOutPageCount] reaches the end of the
     * range. The first pass gets the whole span and later passes get the remainder. Returns the
     * resulting laidOutPageCount.
     */
    private static int layoutText(SpriteSheet[] fontArray, SpriteSheet zoomImage, int index, int position, int width, int height) {
        if (index != lastLaidOutText) {
            laidOutPageCount = 0;
            segmentIndex = 0;
            lastLaidOutText = index;
            fontIndex = 0;
            lineSpacing = fontArray[0].spacing;
            textAlign = 0;
            textStyle = 0;
        }
        int textStart = ScreenOps.rangeOffset(index);
        int textLength = ScreenOps.rangeLength(index);
        int i = 0;
        int wordStart = textStart - 1;
        do {
            int from = wordStart + 1;
            int count = laidOutPageCount == 0 ? textLength : textLength + textStart - from;
            wordStart = ScreenOps.layoutLines(fontArray, textData, from, count, width, height, i);
            i++;
        } while (pageStartBytes[laidOutPageCount] < textStart + textLength);
        return laidOutPageCount;
    }

    /**
     * Lays the text out from start, then draws line page, whose segments run from
     * pageFirstLines[page] to pageFirstLines[page+1], with lineEndBytes[i] holding each segment's end
     * byte. Returns true when this line ends exactly at start+byteLen.
     */
    public static boolean drawTextPage(Graphics g, SpriteSheet[] fonts, int align, SpriteSheet zoomImg, byte[] text, int start, int byteLen, int x, int y, int width, int height, int page, int flags) {
        fontIndex = 0;
        laidOutPageCount = 0;
        segmentIndex = 0;
        lastLaidOutText = 0;
        if (screenId == 290) {
            lineSpacing = 3;
        } else {
            lineSpacing = fonts[fontIndex].spacing;
        }
        textAlign = align > -1 ? (byte) align : 0;
        textStyle = 0;
        int segmentStart = 0;
        int startX = x;
        if (page >= laidOutPageCount) {
            if (laidOutPageCount != 0) {
                segmentStart = lineEndBytes[pageFirstLines[laidOutPageCount]] + 1;
            } else {
                segmentStart = start;
            }
            ScreenOps.layoutLines(fonts, text, segmentStart, laidOutPageCount == 0 ? byteLen : start + byteLen - segmentStart, width, height, page);
        }
        // Flag 0x10 leaves y as is, 0x20 moves it down by the full slack and otherwise by half:
        // height 40 and pageHeights 16 add 12.
        if ((flags & 0x10) == 0) {
            if ((flags & 0x20) != 0) {
                y += height - pageHeights[page];
            } else {
                y += height - pageHeights[page] >> 1;
            }
        }
        // The line's own style and font override the shared values only while it draws, and are
        // restored afterwards.
        byte savedTextStyle = textStyle;
        textStyle = pageStartStyles[page];
        byte savedFontIndex = fontIndex;
        fontIndex = pageStartFonts[page];
        int end = pageFirstLines[page + 1];
        for (int i = pageFirstLines[page]; i < end; i++) {
            // Flag 8 right-aligns each segment in width and flag 1 centres it, using the segment width
            // in lineWidths.
            if ((flags & 8) != 0) {
                x = startX + width - lineWidths[i];
            } else if ((flags & 1) != 0) {
                x = startX + (width - lineWidths[i] >> 1);
            }
            segmentStart = i != 0 ? lineEndBytes[i - 1] + 1 : start;
            int wordHeight = ScreenOps.lineHeight(fonts[lineFontIds[i]]);
            int segLen = lineEndBytes[i] - segmentStart;
            SceneOps.drawText(g, fonts, text, segmentStart, segLen, x, y + (wordHeight - ScreenOps.lineHeight(fonts[fontIndex])));
            if (i < end - 1) {
                y += lineSpacing + wordHeight;
            }
        }
        textStyle = savedTextStyle;
        fontIndex = savedFontIndex;
        if (pageStartBytes[page + 1] == start + byteLen) {
            return true;
        }
        return false;
    }

    /**
     * This and the next two wrappers reset the shared text state and put font into the static
     * fontIndex before drawing.
     */
    static void drawTextAligned(Graphics g, SpriteSheet[] fonts, SpriteSheet zoomImg, byte[] text, int start, int byteLen, int font, int x, int y, int flags) {
        segmentIndex = 0;
        laidOutPageCount = 0;
        textStyle = 0;
        fontIndex = (byte) font;
        drawTextRange(g, fonts, zoomImg, text, start, byteLen, x, y, flags);
    }

    static void drawTextBlock(Graphics g, SpriteSheet[] fonts, SpriteSheet zoomImg, byte[] text, int font, int x, int y, int flags) {
        int start = 0;
        int byteLen = text.length;
        segmentIndex = 0;
        laidOutPageCount = 0;
        textStyle = 0;
        GameState.fontIndex = (byte) font;
        drawTextRange(g, fonts, zoomImg, text, start, byteLen, x, y, flags);
    }

    /**
     * The text comes from the textData range encoded in packedRange.
     */
    static void drawTextRecord(Graphics g, SpriteSheet[] fonts, SpriteSheet zoomImg, int packedRange, int font, int x, int y, int flags) {
        int start = ScreenOps.rangeOffset(packedRange);
        int byteLen = ScreenOps.rangeLength(packedRange);
        segmentIndex = 0;
        laidOutPageCount = 0;
        textStyle = 0;
        GameState.fontIndex = (byte) font;
        drawTextRange(g, fonts, zoomImg, textData, start, byteLen, x, y, flags);
    }

    /**
     * Mask 0x2b covers exactly the bits tested below, so measuring layout runs only when an
     * alignment shift is needed.
     */
    private static void drawTextRange(Graphics g, SpriteSheet[] fonts, SpriteSheet zoomImg, byte[] text, int start, int byteLen, int x, int y, int flags) {
        if ((flags & 0x2b) != 0) {
            ScreenOps.layoutLines(fonts, text, start, byteLen, screenWidth, screenHeight, 0);
            textStyle = 0;
            // Flag 8 moves x left by the full measured width and flag 1 by half, e.g. width 60 moves x
            // by 30; flags 0x20 and 2 do the same vertically with the font's first metric.
            if ((flags & 8) != 0) {
                x -= lineWidths[segmentIndex];
            } else if ((flags & 1) != 0) {
                x -= lineWidths[segmentIndex] >> 1;
            }
            if ((flags & 0x20) != 0) {
                y -= fonts[fontIndex].metrics[0] & 0xFF;
            } else if ((flags & 2) != 0) {
                y -= (fonts[fontIndex].metrics[0] & 0xFF) >> 1;
            }
        }
        SceneOps.drawText(g, fonts, text, start, byteLen, x, y);
    }

    /**
     * Measures the whole array with ScreenOps.textWidth after clearing segmentIndex and textStyle.
     */
    static int measureText(SpriteSheet zoomImg, byte[] text) {
        int start = 0;
        int byteLen = text.length;
        segmentIndex = 0;
        textStyle = 0;
        return ScreenOps.textWidth(zoomImg, text, start, byteLen);
    }
}
