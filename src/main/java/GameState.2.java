/*
 * Holds the shared game state and the fixed data tables of a Canvas-based game that also
 * implements Runnable. Every field is static, so there is one copy per program that all instances
 * and every thread share. The static initializer runs once, when the class is first loaded and
 * before any instance exists. It builds the numeric tables, sizes the work buffers, and sets
 * flags, counters and sentinel values such as -1 and -1000. Final arrays have fixed references,
 * but their contents can still be changed at run time. Non-final arrays can be swapped out
 * entirely.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Because Canvas is the superclass, the display can show and paint this object. The Runnable side
 * gives it a run entry point, and both paths see the same static fields.
 */
public final class GameState extends Canvas implements Runnable, DataTables {
    /**
     * displayMode and frameCounter get no value in the static block, so both start at the int
     * default of 0.
     */
    public static int displayMode;
    static int frameCounter;
    static final int[] titleTextIds;
    static final int[] altKeys;
    static final int[] iconSet;
    static final int[][] iconCombos;
    static boolean fireHeld;
    public static boolean gameOver;
    static final int[] startValues;
    static final int[] bonusTable;
    /**
     * Set to 2 in the static initializer, and kept apart from the tables below, which stay
     * unchanged.
     */
    static int startLevel;
    static boolean finished;
    static final byte[] digits;
    static final byte[] keyGroupBytes;
    static final int[] bossFrames;
    static final int[] bossIconFrames;
    static boolean bossActive;
    static final int[] coinFrames;
    static final int[] enemyFrames;
    static final int[] powerFrames;
    static final int[] fireFrames;
    static final int[] smokeFrames;
    static final byte[] spawnTypes;
    static final int[][] itemDefs;
    static int[] slotA;
    static int[] slotB;
    static int[] slotC;
    static int[] slotD;
    /**
     * Holds references to slotA through slotD, not copies. A write through slots[i] shows up in
     * the matching slotX array, but reassigning slotA and its siblings later leaves slots pointing
     * at the old arrays.
     */
    static final int[][] slots;
    static boolean showHud;
    static final int[] menuIcons;
    static int[] singleSlot;
    static int[] laneX;
    static int[] laneY;
    static int[] historyBuffer;
    /**
     * Initialized to 5, the number of rows in each of the first three groups of upgradeTiersA and
     * upgradeTiersB. The fourth group of each has only three rows.
     */
    static int tierLimit;
    static final int[][][] upgradeTiersA;
    static final int[][][] upgradeTiersB;
    static boolean autoMode;
    static boolean hudVisible;
    static final int[] hudIds;
    static final int[] menuIdsShort;
    public static boolean muted;
    static final int[] aiKeys;
    static final int[] flipPattern;
    static final int[] fireKeys;
    static final int[] jumpKeys;
    /**
     * Starts as null, so code that draws through it must check for null until a SpriteSheet is
     * assigned.
     */
    static SpriteSheet currentScreen;
    static boolean initialized;
    /**
     * Two-element array with no initial values set, so both entries start at 0.
     */
    static int[] lastTouch;
    static boolean firstRun;
    static boolean bonusActive;
    static int[] stageGrid;
    static int[] cameraPos;
    static int[] cameraVector;
    static int[] bulletX;
    static int[] bulletY;
    static int[] bombCount;
    static int[] shotCount;
    static int[][] pathPoints;
    static int[][] cellGrid;
    static int[] bossHp;
    /**
     * Matches the 2 by 9 shape of cellGrid, giving each int cell one SpriteView slot. All slots
     * start as null.
     */
    static SpriteView[][] cellObjects;
    static int[] achievementCounts;
    static int[] comboValues;
    static int[] mask;
    static EffectNode[] lastEvent;
    static boolean gameOverFired;
    public static boolean exitRequested;
    public static boolean restartRequested;
    static int[] msgIds;
    static byte[][] msgData;
    static int[] msgDelay;
    static int[] msgStamp;
    static int[] msgArg;
    /**
     * -1 lies outside the 0 to 7 index range of the eight parallel msg arrays, so it cannot be
     * confused with a real slot.
     */
    static int activeMessage;
    public static boolean fastMode;
    public static boolean effectsEnabled;
    /**
     * explosions and effects each hold 100 EffectNode references, and every one stays null until
     * it is filled.
     */
    static EffectNode[] explosions;
    static EffectNode[] effects;
    public static short[] labelIdsA;
    public static short[] labelIdsB;
    public static final int[] paletteDay;
    public static final int[] paletteDusk;
    public static final int[] paletteNight;
    public static final int[] paletteSnow;
    public static final int[] paletteRain;
    static int[][] rowBufA;
    static int[][] rowBufB;
    static int[][] rowBufC;
    static int[][] rowBufD;
    static int[] scoreBuf;
    static boolean hintShown;
    static int[] roundTargets;
    static int[] pieceCounts;
    static int[] pieceCounts2;
    static EffectNode[][] sequenceTable;
    static int[] engagement;
    public static final int[] hudIdsA;
    public static final int[] hudIdsB;
    public static final int[][] menuLayouts;
    public static int[] statValues;
    static int[][] gridPairs;
    static Object[][] objectTable;
    static int[] mapTiles;
    static int[] engagePower;
    static final int[] bossAnimA;
    static final int[] bossAnimB;
    static final int[] bossAnimC;
    static final int[] bossAnimD;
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
    public static boolean pressed;
    public static boolean dragged;
    public static boolean released;
    public static int[][] pathSeq;
    public static int[][] hitBoxes;
    /**
     * All press, pointer, release and clip coordinates start at -1000. That is far outside the 320
     * by 240 area set by screenWidth and screenHeight, so no on-screen point can match these
     * starting values.
     */
    public static int pressX;
    public static int pressY;
    public static int pointerX;
    public static int pointerY;
    public static int releaseX;
    public static int releaseY;
    public static int centerX;
    public static int centerY;
    public static int clipTop;
    public static int clipBottom;
    static boolean altFlag;
    static boolean hasTextA;
    static boolean hasTextB;
    static boolean hasTextC;
    static boolean showHelp;
    static int id;
    static boolean dragging;
    public static int barWidth;
    public static boolean barVisible;
    public static int barHeight;
    public static int barMaxLen;
    public static int barY;
    static boolean inBattle;
    static boolean challengeMode;
    public static boolean chaseMode;
    /**
     * Each model string table reserves index 0 for null, and the real entries start at index 1.
     */
    static final String[] nokiaModels;
    static final String[] firmwareVersions;
    static final String[] sonyEricssonModels;
    /**
     * -1 means no entry in the model tables has been chosen yet.
     */
    static int deviceIndex;
    static byte[][] musicData;
    static int currentSong;
    static int currentSound;
    static int currentLoops;
    static boolean soundMuted;
    static int[] noteQueue;
    static int[] noteQueue2;
    static byte[] noteFlags;
    /**
     * The channel arrays from channelPitch to channelState each have 10 entries. This matches
     * channelGroups, loopFlags, channelActive and channelPaused, so one index addresses the same
     * channel in all of them.
     */
    static int[] channelPitch;
    static int[] channelVol;
    static int[] channelPan;
    static int[] channelKey;
    static byte[] channelKind;
    static byte[] channelLoop;
    static byte[] channelPriority;
    static int[] channelTick;
    static byte[] outBuffer;
    static byte[] channelState;
    static int lastSoundId;
    static boolean soundEnabled;
    /**
     * Fixed at 320 by 240 in the static initializer, not read from the Canvas size.
     */
    static int screenWidth;
    static int screenHeight;
    static boolean fullRedraw;
    static boolean needsRepaint;
    /**
     * Each entry has exactly one bit set: 1, 2, 8, 128 and 512 are bits 0, 1, 3, 7 and 9. OR-ing
     * or AND-ing them never mixes two entries.
     */
    static final int[] keyBits;
    static Graphics screenGraphics;
    static Graphics backGraphics;
    static Graphics bufferGraphics;
    static SpriteSheet[] actors;
    static int sequenceIndex;
    static final int[] rankScores;
    static final int[] channelGroups;
    static final boolean[] loopFlags;
    static boolean paused;
    static boolean[] channelActive;
    static boolean[] channelPaused;
    static boolean[] flagTable;
    static int[][] scoreTable;
    static int score;
    static int nextBoss;
    /**
     * countThresholds and rewardValues are parallel arrays of ten. Index 8 holds -1 in both, and
     * index 9 pairs a count of 0 with a reward of 15000.
     */
    static int[] countThresholds;
    static int[] rewardValues;
    static int difficulty;
    static byte gameMode;
    /**
     * enemyHpTable and enemyHpBonus are parallel, with seven entries each. Index 5 gives 400 and
     * 100, for example.
     */
    public static final int[] enemyHpTable;
    public static final int[] enemyHpBonus;
    /**
     * Twenty values rising strictly from 0 to 21520. For example, the step from 440 to 920 is 480,
     * and the step from 19220 to 21520 is 2300.
     */
    public static final int[] expThresholds;
    /**
     * recentItems, recentTypes and recentTimes each have three entries. recentItems starts at -1
     * per entry, while the other two start at 0.
     */
    static int[] recentItems;
    static byte[] recentTypes;
    static int[] recentTimes;
    static boolean[] buttonDown;
    static int[] buttonTimer;
    static boolean dirty;
    static boolean dirty2;
    static boolean dirty3;

    static {
        int[] defaultIcons = {43, 44, 45};
        titleTextIds = new int[]{732, 733};
        altKeys = new int[]{18, 19};
        iconSet = new int[]{43, 44, 45, 46};
        // Every row holds three values taken from 43 to 47. The value 47 appears only in row 6 and
        // is not part of iconSet.
        iconCombos = new int[][]{{43, 45, 44}, {43, 45, 46}, {43, 46, 44}, {43, 45, 44}, {46, 45, 44}, {43, 45, 46},
                {47, 44, 45}, {43, 44, 45}};
        fireHeld = false;
        gameOver = false;
        startValues = new int[]{5, 0};
        bonusTable = new int[]{40, 70, 68, 69, 67};
        startLevel = 2;
        finished = false;
        digits = new byte[]{9, 7, 6, 3, 2, 1, 9, 8, 8};
        // Eight values rising from 0 to 99.
        keyGroupBytes = new byte[]{0, 1, 5, 10, 20, 30, 40, 99};
        bossFrames = new int[]{55, 56, 57, 60};
        bossIconFrames = new int[]{61, 62, 63, 64};
        bossActive = false;
        coinFrames = new int[]{97, 98, 99, 100};
        enemyFrames = new int[]{102, 103, 104, 105, 106, 107, 108, 109};
        powerFrames = new int[]{110, 111, 112, 113, 114, 115, 116, 117};
        fireFrames = new int[]{118, 119, 120, 121, 122, 123, 124, 125};
        smokeFrames = new int[]{126, 127, 128, 129, 130, 131, 132, 133};
        spawnTypes = new byte[]{2, 4};
        // Each row has five ints. Rows 5, 15 and 17 are filled with -1, while every other row
        // starts with 7, 8 or 11 and ends with 0 or 1.
        itemDefs = new int[][]{{7, 20, 9, 153, 1}, {11, 52, 12, 741, 0}, {7, 21, 9, 742, 1}, {11, 64, 12, 743, 0},
                {7, 22, 10, 744, 1}, {-1, -1, -1, -1, -1}, {8, 58, 9, 745, 0}, {11, 45, 12, 746, 0}, {8, 60, 9, 747, 0},
                {11, 50, 12, 748, 0}, {8, 43, 9, 749, 0}, {11, 95, 12, 751, 0}, {8, 93, 9, 752, 0},
                {11, 94, 12, 750, 0}, {7, 23, 10, 754, 1}, {-1, -1, -1, -1, -1}, {8, 77, 9, 757, 0},
                {-1, -1, -1, -1, -1}};
        // The four slot arrays shrink by half each time, with lengths 8, 4, 2 and 1.
        slotA = new int[8];
        slotB = new int[4];
        slotC = new int[2];
        slotD = new int[1];
        slots = new int[][]{slotA, slotB, slotC, slotD};
        showHud = false;
        menuIcons = new int[]{169, 170, 171, 172, 39, 174};
        singleSlot = new int[1];
        int[] defaultFrames = {267, 268, 269};
        laneX = new int[50];
        laneY = new int[50];
        historyBuffer = new int[30];
        tierLimit = 5;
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
        autoMode = false;
        hudVisible = false;
        hudIds = new int[]{177, 178, 179, 180, 181, 650, 420, 421};
        menuIdsShort = new int[]{177, 178, 179, 180, 181};
        muted = false;
        aiKeys = new int[]{29, 28};
        // Alternates 0 and 1 across four entries.
        flipPattern = new int[]{0, 1, 0, 1};
        fireKeys = new int[]{27, 26, 654};
        jumpKeys = new int[]{18, 19, 654};
        currentScreen = null;
        initialized = false;
        lastTouch = new int[2];
        firstRun = true;
        bonusActive = false;
        stageGrid = new int[16];
        cameraPos = new int[2];
        cameraVector = new int[2];
        bulletX = new int[2];
        bulletY = new int[2];
        bombCount = new int[2];
        shotCount = new int[2];
        pathPoints = new int[15][2];
        cellGrid = new int[2][9];
        bossHp = new int[2];
        cellObjects = new SpriteView[2][9];
        achievementCounts = new int[6];
        comboValues = new int[10];
        // Both entries start at -1, which means all bits are set in two's complement.
        mask = new int[]{-1, -1};
        lastEvent = new EffectNode[2];
        gameOverFired = false;
        exitRequested = false;
        restartRequested = false;
        msgIds = new int[8];
        msgData = new byte[8][];
        msgDelay = new int[8];
        msgStamp = new int[8];
        msgArg = new int[8];
        activeMessage = -1;
        fastMode = false;
        effectsEnabled = true;
        // Each array holds 100 EffectNode references, all null until filled.
        explosions = new EffectNode[100];
        effects = new EffectNode[100];
        labelIdsA = new short[2];
        labelIdsB = new short[2];
        // paletteDusk and paletteSnow hold identical values but are separate arrays, so changing
        // an entry in one leaves the other unchanged.
        paletteDay = new int[]{2710726, 2648300, 5342184, 2710726};
        paletteDusk = new int[]{11713449, 13097672, 11909802, 10063999};
        paletteNight = new int[]{8608807, 11700557, 14988916, 11699788};
        paletteSnow = new int[]{11713449, 13097672, 11909802, 10063999};
        paletteRain = new int[]{3948087, 5133901, 3948086, 2170393};
        // Each row buffer has two outer entries, and each inner array is null until it is
        // allocated.
        rowBufA = new int[2][];
        rowBufB = new int[2][];
        rowBufC = new int[2][];
        rowBufD = new int[2][];
        scoreBuf = new int[300];
        hintShown = false;
        roundTargets = new int[4];
        pieceCounts = new int[8];
        pieceCounts2 = new int[2];
        // A table of 200 rows with two EffectNode references each, all null at this point.
        sequenceTable = new EffectNode[200][2];
        engagement = new int[8];
        hudIdsA = new int[]{9, 14, 24, 25, 26, 27, 30, 31};
        hudIdsB = new int[]{7, 18, 19, 20, 22, 23, 28};
        // Every row starts with nine values whose first entry is -1 and whose entries at index 2,
        // 5 and 8 are 0. After that come pairs, so row lengths are 11, 13, 15 or 19.
        menuLayouts = new int[][]{{-1, -1, 0, 1, 0, 0, 0, 641, 0, 1, -1, 3, -1}, {-1, 9, 0, 1, 0, 0, 1, 642, 0, 3, 2},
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
        statValues = new int[15];
        gridPairs = new int[5][2];
        // Sixty rows of five Object references. Each element starts as null, and any type can be
        // stored in it.
        objectTable = new Object[60][5];
        mapTiles = new int[24];
        engagePower = new int[8];
        // The first entry of bossAnimA through bossAnimD is 61, 62, 63 and 64, the same values as
        // bossIconFrames. bossAnimA has five entries, and the others have six.
        bossAnimA = new int[]{61, 514, 515, 516, 517};
        bossAnimB = new int[]{62, 518, 519, 521, 522, 520};
        bossAnimC = new int[]{63, 523, 524, 526, 527, 525};
        bossAnimD = new int[]{64, 528, 529, 531, 532, 530};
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
        pressed = false;
        dragged = false;
        released = false;
        pathSeq = new int[][]{{0, 1, 2}, {1, 2, 3}, {2, 3, 4}};
        // Five rows of four ints. The first column rises from 0 to 227 across the rows.
        hitBoxes = new int[][]{{0, 45, 32, 42}, {37, 78, 53, 56}, {92, 45, 53, 48}, {147, 67, 72, 97}, {227, 45, 80, 48}};
        pressX = -1000;
        pressY = -1000;
        pointerX = -1000;
        pointerY = -1000;
        releaseX = -1000;
        releaseY = -1000;
        // centerX and barWidth both start at 90, while centerY and barY both start at 40.
        centerX = 90;
        centerY = 40;
        clipTop = -1000;
        clipBottom = -1000;
        altFlag = false;
        hasTextA = false;
        hasTextB = false;
        hasTextC = false;
        showHelp = false;
        id = 5;
        dragging = false;
        barWidth = 90;
        barVisible = false;
        barHeight = 75;
        barMaxLen = 200;
        barY = 40;
        int[][] defaultGrid = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}};
        inBattle = false;
        challengeMode = false;
        chaseMode = false;
        nokiaModels = new String[]{null, "N93", "N95", "6120", "5700", "6110", "N81", "6290", "N73", "N75", "N76"};
        firmwareVersions = new String[]{null, "10.0.025"};
        sonyEricssonModels = new String[]{null, "K800", "S500", "W880", "K790", "K810", "W580"};
        // Stays at -1 until code picks an index into the model tables.
        deviceIndex = -1;
        // Eighteen entries, each null until its byte data is assigned.
        musicData = new byte[18][];
        // currentSong, currentSound and currentLoops all start at -1, a value that no array index
        // can take.
        currentSong = -1;
        currentSound = -1;
        currentLoops = -1;
        soundMuted = false;
        // noteQueue, noteQueue2 and noteFlags are parallel, with 100 entries each.
        noteQueue = new int[100];
        noteQueue2 = new int[100];
        noteFlags = new byte[100];
        channelPitch = new int[10];
        channelVol = new int[10];
        channelPan = new int[10];
        channelKey = new int[10];
        channelKind = new byte[10];
        channelLoop = new byte[10];
        channelPriority = new byte[10];
        channelTick = new int[10];
        // A 2000-byte work buffer allocated once, so filling it never needs a new allocation.
        outBuffer = new byte[2000];
        channelState = new byte[10];
        // ASCII codes of the hex digits 0-9 and a-f
        byte[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        lastSoundId = -1;
        soundEnabled = true;
        screenWidth = 320;
        screenHeight = 240;
        fullRedraw = false;
        needsRepaint = false;
        keyBits = new int[]{1, 2, 8, 128, 512};
        screenGraphics = null;
        backGraphics = null;
        bufferGraphics = null;
        // Has room for exactly one SpriteSheet, which starts as null.
        actors = new SpriteSheet[1];
        sequenceIndex = -1;
        rankScores = new int[]{0, 10, 20, 30};
        // Maps each of the ten channels to a group number from 0 to 3. Channels 0, 1, 2 and 9
        // share group 0.
        channelGroups = new int[]{0, 0, 0, 1, 1, 2, 2, 3, 3, 0};
        // Parallel to channelGroups. Entries 1, 2, 4, 6, 8 and 9 are true.
        loopFlags = new boolean[]{false, true, true, false, true, false, true, false, true, true};
        paused = false;
        channelActive = new boolean[10];
        channelPaused = new boolean[10];
        flagTable = new boolean[21];
        // Four rows of eight ints, all zero at load time.
        scoreTable = new int[4][8];
        int[] speedSteps = {50, 75, 100, 125, 150, 175, 200, 250};
        score = 0;
        nextBoss = -1;
        countThresholds = new int[]{10, 50, 100, 150, 200, 300, 400, 500, -1, 0};
        rewardValues = new int[]{160, 200, 300, 750, 1000, 2500, 5000, 7500, -1, 15000};
        // difficulty starts at 4 and gameMode at 1, set here rather than by the int and byte
        // defaults of 0.
        difficulty = 4;
        gameMode = 1;
        enemyHpTable = new int[]{300, 300, 200, 200, 200, 400, 100};
        enemyHpBonus = new int[]{20, 20, 50, 50, 50, 100, 50};
        expThresholds = new int[]{0, 440, 920, 1150, 2020, 2660, 3350, 4120, 4950, 5870, 6870, 7970, 9180, 10420, 11870, 13460,
                15210, 17120, 19220, 21520};
        // -1 in every slot keeps these apart from the zero-filled recentTypes and recentTimes.
        recentItems = new int[]{-1, -1, -1};
        recentTypes = new byte[3];
        recentTimes = new int[3];
        // buttonDown and buttonTimer are parallel, one entry per button for two buttons.
        buttonDown = new boolean[2];
        buttonTimer = new int[2];
        dirty = false;
        dirty2 = false;
        dirty3 = false;
    }
}
