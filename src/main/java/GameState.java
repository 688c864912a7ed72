/*
 * Holds the game's shared data as static fields on a Canvas that is also a Runnable and a
 * DataTables implementer. This covers state counters, map and camera values, player and enemy
 * figures, menus and panels, text, sound, resources, saving and drawing buffers. Because every
 * field is static, all code reaching this class reads and writes one copy, so a value set in one
 * place is seen everywhere else. Fields without initializers start at Java defaults: 0 for
 * numbers, false for booleans and null for arrays and objects. The final tables fix only their
 * references, and their elements stay writable.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Declared final, so no subclass can override the Canvas callbacks here. Implementing Runnable
 * lets an instance be handed to a Thread, and any constants DataTables declares are visible in
 * this class without qualification.
 */
public final class GameState extends Canvas implements Runnable, DataTables {
    /**
     * gameState, subState, nextState and previousState are plain ints with no range enforced here.
     * All start at 0, so until assigned they hold whatever state 0 denotes, and stateChanged
     * starts false.
     */
    static int gameState;
    public static int subState;
    static int stateTimer;
    static int nextState;
    static int previousState;
    static boolean stateChanged = false;
    /**
     * Fixed pool of 150 SpriteSheet slots with valid indexes 0 to 149. Every slot starts null, so
     * calling a method on an unfilled slot throws NullPointerException, and index 150 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static SpriteSheet[] sprites = new SpriteSheet[150];
    /**
     * Map cells are shorts, so each holds -32768 to 32767. mapLayer and mapLayers start null, and
     * mapWidth and mapHeight start at 0 until set.
     */
    public static short[][] mapLayer;
    static short[][][] mapLayers;
    static int mapWidth;
    static int mapHeight;
    static int[] mapOffsets;
    /**
     * Scratch buffer of 100 ints with indexes 0 to 99. It is allocated once when the class
     * initializes and is shared by every user, so values left in it persist between uses.
     */
    static int[] tempValues = new int[100];
    static int cameraX;
    static int cameraY;
    static int viewWidth;
    static int viewHeight;
    static int scrollSpeed;
    static boolean paused = false;
    static boolean loading = false;
    static int frameCounter;
    static SpriteSheet playerSprite;
    static Actor playerActor;
    static long lastFrameTime;
    /**
     * Two-entry frame list: index 0 gives frame 18 and index 1 gives frame 19, and any other index
     * throws.
     */
    static final int[] startFrames = {18, 19};
    static boolean soundEnabled = true;
    /**
     * Starts at -1 rather than 0, a value no array index can take. Using it as an index before a
     * real selection is assigned therefore throws ArrayIndexOutOfBoundsException instead of
     * silently picking entry 0.
     */
    static int selectedIndex = -1;
    static boolean keyDown = false;
    static boolean keyUp = false;
    static int keyCode;
    /**
     * Eight frame numbers looked up by position 0 to 7; for example menuFrames[3] is 10 and
     * menuFrames[7] is 11. The values are not in sequence, so a position cannot be turned into a
     * frame by adding an offset.
     */
    static final int[] menuFrames = {33, 34, 35, 10, 37, 36, 39, 11};
    /**
     * Starts at 3, unlike the other counters here, which start at the default 0.
     */
    static int lives = 3;
    /**
     * Ten entries, indexed 0 to 9, so a single decimal digit can index it directly. Entries 0 to 8
     * equal their own index.
     */
    static final int[] digitFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 0};
    /**
     * Five frame numbers at indexes 0 to 4; for example effectFrames[3] is 38 and effectFrames[4]
     * is 42.
     */
    static final int[] effectFrames = {5, 7, 8, 38, 42};
    /**
     * Blank static final: stageTable, like every final field here without an initializer, must be
     * assigned exactly once while the class initializes. After that its reference cannot change,
     * though its elements can.
     */
    static final int[] stageTable;
    static final int[] enemyTable;
    static int spawnTimer;
    static int spawnIndex;
    static int spawnCount;
    static int spawnLimit;
    static final int[] spawnTable;
    static final int[][] spawnPatterns;
    static boolean bossActive;
    static int bossHealth;
    /**
     * score and scoreChanged are public, so code in other packages can change them directly. As an
     * int, score wraps to a negative value if it is pushed past 2147483647.
     */
    public static int score;
    public static boolean scoreChanged;
    static final int[] bonusTable;
    static int bonusTimer;
    static int bonusValue;
    static final int[] comboTable;
    static int comboCount;
    static int comboTimer;
    static int hitCount;
    static int killCount;
    static int stageIndex;
    static int levelIndex;
    static boolean levelCleared;
    /**
     * Java bytes are signed, so a stored 200 reads back from levelData or tileData as -56 unless
     * it is masked with & 0xFF.
     */
    static final byte[] levelData;
    static final byte[] tileData;
    static int tileCount;
    static final int[] tileWidths;
    static final int[] tileHeights;
    static boolean tilesLoaded;
    static int tileColumns;
    static int tileRows;
    static final int[] layerOffsetsX;
    static final int[] layerOffsetsY;
    static final int[] layerSpeeds;
    static final int[] layerWidths;
    static final int[] layerHeights;
    static final byte[] layerFlags;
    static int shakeTimer;
    static int shakeX;
    static int shakeY;
    static int fadeLevel;
    static int fadeStep;
    static boolean fading;
    static int fadeColor;
    /**
     * Each row of an int[][] is a separate array whose length can differ, so every row's length
     * has to be checked on its own.
     */
    static final int[][] colorTable;
    static int textX;
    static int textY;
    static int textWidth;
    static int textHeight;
    static int[] textLines;
    static int[] textOffsets;
    static int[] textLengths;
    static int[] textColors;
    static final int[][] fontMetrics;
    static boolean textVisible;
    static boolean textScrolling;
    static final int[] fontWidths;
    public static int language;
    static int[] messageIds;
    static int messageIndex;
    static int messageTimer;
    static int messageX;
    static int messageY;
    static int messageLength;
    /**
     * Starts null, so calling length() on it, or passing it to Graphics.drawString, before
     * assignment throws NullPointerException.
     */
    static String messageText;
    static int dialogIndex;
    static int[] dialogLines;
    static int[] dialogSpeakers;
    static int dialogTimer;
    static int dialogPage;
    static int[] dialogQueue;
    static int dialogCount;
    static int dialogLine;
    static int dialogCharacter;
    /**
     * Three-level tables: each level is its own array, so lengths at the second and third levels
     * can vary between entries.
     */
    static final int[][][] animationTable;
    static final int[][][] frameTable;
    static int animationIndex;
    static int animationFrame;
    static int animationTimer;
    static boolean animationLooping;
    static int[][][] collisionBoxes;
    static int playerX;
    static int playerY;
    static int playerSpeedX;
    static int playerSpeedY;
    static int playerDirection;
    static int playerAction;
    static int playerFrame;
    static int playerTimer;
    static int playerHealth;
    static int playerMaxHealth;
    static int playerPower;
    static int playerWeapon;
    static int playerLevel;
    static int playerExperience;
    static int playerInvincibleTimer;
    static int playerAttackTimer;
    static boolean playerOnGround;
    static boolean playerJumping;
    static final int[] jumpHeights;
    static final int[] walkSpeeds;
    static int jumpTimer;
    static int attackCombo;
    static boolean attacking;
    /**
     * Public, so code outside the package can read and set the player's dead flag. Like the other
     * flags here, it starts false.
     */
    public static boolean playerDead;
    static int deathTimer;
    static int respawnX;
    static int respawnY;
    static boolean checkpointReached;
    static int checkpointIndex;
    static int goalX;
    static int goalY;
    static int goalDistance;
    static final int[] damageTable;
    static final int[] knockbackTable;
    static int knockbackX;
    static int knockbackY;
    static int knockbackTimer;
    static final int[] weaponRanges;
    static final int[] weaponDelays;
    static int weaponIndex;
    /**
     * These SpriteSheet and Actor references all start null and must be assigned before any method
     * is called on them.
     */
    static SpriteSheet hudSprite;
    static SpriteSheet fontSprite;
    static SpriteSheet iconSprite;
    static SpriteSheet menuSprite;
    static SpriteSheet titleSprite;
    static SpriteSheet effectSprite;
    static SpriteSheet itemSprite;
    static Actor bossActor;
    static SpriteSheet bossSprite;
    static Actor effectActor;
    static SpriteSheet cursorSprite;
    static boolean menuOpen;
    static boolean menuChanged;
    static boolean optionsOpen;
    static boolean helpOpen;
    static boolean aboutOpen;
    static boolean confirmOpen;
    static boolean shopOpen;
    static boolean mapOpen;
    static boolean inventoryOpen;
    static boolean statusOpen;
    static boolean saveRequested;
    static boolean loadRequested;
    static long menuOpenTime;
    static boolean menuAnimating;
    static int menuIndex;
    static int menuCount;
    static int[] menuItems;
    static int menuX;
    static int menuY;
    static int menuWidth;
    static int menuHeight;
    static int menuScroll;
    static int menuTop;
    static int menuBottom;
    static int menuSpacing;
    static boolean menuWrapping;
    static int submenuIndex;
    static int submenuCount;
    static boolean submenuOpen;
    static int optionIndex;
    static int optionValue;
    static int optionCount;
    static int optionTimer;
    static boolean optionsChanged;
    /**
     * The Panel fields and Panel arrays start null. An array such as leftPanels needs both the
     * array and each element assigned before use.
     */
    static Panel titlePanel;
    static Panel menuPanel;
    static boolean stageStarted;
    static boolean stageEnded;
    static boolean stageFailed;
    static boolean bossDefeated;
    static boolean bossIntro;
    static boolean bossOutro;
    static boolean cutscenePlaying;
    static boolean cutsceneSkipped;
    static boolean tutorialShown;
    static boolean tutorialActive;
    static boolean hintVisible;
    static boolean warningVisible;
    static boolean timerVisible;
    static boolean mapVisible;
    static boolean radarVisible;
    static boolean hudVisible;
    static boolean overlayVisible;
    static int hintIndex;
    static int[] hintIds;
    static int hintTimer;
    static int warningTimer;
    static boolean doorOpen;
    static boolean doorLocked;
    static int doorX;
    static int doorY;
    static boolean keyCollected;
    static boolean bonusCollected;
    static boolean secretFound;
    static boolean rewardGiven;
    static boolean itemCollected;
    static boolean upgradeAvailable;
    static boolean upgradeBought;
    static boolean continueAllowed;
    static boolean continueUsed;
    static int itemX;
    static int itemY;
    static int itemType;
    static int itemTimer;
    static int itemCount;
    static int itemLimit;
    static int[] itemTypes;
    static int[] itemPositions;
    static int pickupX;
    static int pickupY;
    static int pickupType;
    static int pickupTimer;
    static int pickupCount;
    static int[] pickupValues;
    static int[] pickupFlags;
    static int projectileCount;
    static int projectileLimit;
    static int[] projectileX;
    static int[] projectileY;
    static int[][] projectileData;
    static int enemyCount;
    static int enemyLimit;
    static int[][] enemyData;
    static int[] enemyStates;
    static Actor[][] enemyActors;
    static int[] enemyTimers;
    public static int enemiesKilled;
    public static int enemiesTotal;
    /**
     * Public short paths: each entry holds -32768 to 32767, and both the outer and inner arrays
     * start null.
     */
    public static short[][] enemyPaths;
    public static int worldWidth;
    public static int worldHeight;
    static int[] worldOffsets;
    static int worldX;
    static int worldY;
    static boolean worldWrap;
    static boolean worldLoaded;
    static boolean worldReady;
    static int[] triggerIds;
    static long triggerTime;
    static Panel[] triggerPanels;
    static int triggerIndex;
    static int triggerCount;
    static int triggerState;
    static boolean triggerActive;
    /**
     * vibrationEnabled and musicEnabled start false by the language default, while soundEnabled is
     * explicitly initialized to true.
     */
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    static int[] soundIds;
    static byte[][] resourceData;
    static int[] resourceOffsets;
    static int[] resourceSizes;
    static int[] resourceIds;
    static int resourceCount;
    static byte[] readBuffer;
    static byte[] writeBuffer;
    static int loadStep;
    static int loadProgress;
    static int loadTotal;
    static int loadStage;
    static int loadIndex;
    static int loadTimer;
    static int loadResult;
    static int saveSlot;
    static int saveVersion;
    static int saveSize;
    static int recordId;
    static int recordCount;
    static int recordIndex;
    static SpriteSheet loadingSprite;
    static int timeLimit;
    static int timeLeft;
    static int timeBonus;
    static long stageStartTime;
    static int bestTime;
    static int bestScore;
    static int totalScore;
    static int highScore;
    static long pauseTime;
    public static boolean newRecord;
    public static boolean recordSaved;
    static long sessionTime;
    static short[][][] scoreTables;
    static int[] scoreValues;
    static Panel[] leftPanels;
    static Panel[] rightPanels;
    static Panel headerPanel;
    static Panel footerPanel;
    static Panel dialogPanel;
    static Panel infoPanel;
    static Panel statusPanel;
    static Panel shopPanel;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    public static boolean panelVisible;
    /**
     * A price held in shopPrices is at most 32767, while money is an int that can reach
     * 2147483647. Comparing a price with money widens the short to int first.
     */
    public static short[] shopPrices;
    public static short[] shopItems;
    public static int money;
    static boolean shopChanged;
    static boolean purchaseMade;
    /**
     * Public final arrays: code in other packages cannot reassign them, but it can overwrite their
     * elements.
     */
    public static final int[] upgradeCosts;
    public static final int[] upgradeLevels;
    public static final int[] upgradeLimits;
    public static final int[] upgradeValues;
    public static final int[] upgradeIcons;
    static int[][] statTable;
    static int[][] rankTable;
    static int[][] rewardTable;
    static int[][] unlockTable;
    static int rankIndex;
    static int rewardIndex;
    static int unlockIndex;
    static int[] unlockedStages;
    static int unlockCount;
    static int stageCount;
    static boolean allUnlocked;
    static int[] stageScores;
    static int selectX;
    static int selectY;
    static int selectRow;
    static int selectColumn;
    static int selectTimer;
    static int selectPage;
    static int selectCount;
    static int selectFirst;
    static int selectLast;
    static int selectStep;
    static int selectOffset;
    static boolean selectLocked;
    static int[] stageIcons;
    static int[] stageStates;
    static int starCount;
    static int starTotal;
    static boolean starsShown;
    static boolean starsChanged;
    static Panel[] starPanels;
    static int resultIndex;
    static int resultTimer;
    static int resultStep;
    static Panel[][] resultPanels;
    static int resultX;
    static int resultY;
    static int[] resultValues;
    static int resultCount;
    /**
     * Same rule as the upgrade tables: the achievement arrays are fixed references with writable
     * elements. achievementProgress is not final and starts null.
     */
    public static final int[] achievementIds;
    public static final int[] achievementGoals;
    public static final int[][] achievementData;
    public static int achievementIndex;
    public static boolean achievementUnlocked;
    public static boolean achievementShown;
    public static int achievementTimer;
    public static boolean achievementsChanged;
    public static int achievementCount;
    public static int[] achievementProgress;
    public static boolean achievementsLoaded;
    static int popupX;
    static int popupY;
    static int popupTimer;
    static int[] popupQueue;
    static int[][] popupData;
    static boolean popupVisible;
    static boolean popupClosing;
    static Panel popupPanel;
    static int popupWidth;
    static int popupHeight;
    /**
     * Elements are typed Object, so reading one needs a cast, and a cast to the wrong type throws
     * ClassCastException.
     */
    static Object[][] popupArgs;
    static int popupCount;
    static int[] popupIds;
    static int eventIndex;
    static int eventTimer;
    /**
     * eventType is a byte limited to -128 through 127, so a value such as 128 cast into it reads
     * back as -128.
     */
    static byte eventType;
    static boolean eventPending;
    static int eventX;
    static int eventY;
    public static int[] eventTargets;
    public static int[] eventValues;
    /**
     * eventQueue starts null, and eventHead, eventTail and eventCount all start at 0.
     */
    static int[] eventQueue;
    static int eventCount;
    static int eventHead;
    static int eventTail;
    static boolean eventsEnabled;
    static boolean eventsLocked;
    static int[] questStates;
    static final int[] questGoals;
    static final int[] questRewards;
    static final int[] questTypes;
    static final int[] questTargets;
    static boolean questActive;
    static boolean questComplete;
    static boolean questFailed;
    static int questIndex;
    static int questTimer;
    public static final int[][] questData;
    static int[] questProgress;
    static int[] questCounters;
    static int missionIndex;
    static int missionTimer;
    static int missionStep;
    static int missionCount;
    static int missionResult;
    public static boolean characterUnlocked;
    public static boolean weaponUnlocked;
    public static boolean armorUnlocked;
    public static boolean modeUnlocked;
    public static boolean bonusUnlocked;
    public static boolean galleryUnlocked;
    public static boolean endingSeen;
    public static boolean introSeen;
    public static boolean tutorialDone;
    public static boolean gameCompleted;
    public static int difficulty;
    public static int gameMode;
    public static int[][] characterStats;
    public static int[][] weaponStats;
    public static boolean hardMode;
    public static boolean easyMode;
    public static boolean cheatsEnabled;
    public static boolean debugEnabled;
    public static boolean demoMode;
    public static int characterIndex;
    public static int costumeIndex;
    public static int weaponLevel;
    public static int armorLevel;
    public static boolean autoSave;
    public static int playCount;
    public static int winCount;
    public static int loseCount;
    public static int totalKills;
    public static int totalDeaths;
    public static int totalPlayTime;
    static boolean replayRecording;
    static boolean replayPlaying;
    static boolean replayFinished;
    static boolean replaySaved;
    static boolean replayLoaded;
    static int replayIndex;
    static boolean replayAvailable;
    public static int replayLength;
    public static boolean replayEnabled;
    public static int replayFrame;
    public static int replaySeed;
    public static int replayKeys;
    public static int replayTick;
    static int inputMask;
    static long inputTime;
    static int inputKeys;
    static int inputPressed;
    static int inputReleased;
    static long lastInputTime;
    static boolean inputLocked;
    static boolean inputRepeat;
    public static boolean touchEnabled;
    /**
     * Final String tables: each reference is fixed once assigned, but individual entries may be
     * replaced or may be null.
     */
    static final String[] menuTexts;
    static final String[] helpTexts;
    static final String[] aboutTexts;
    static String titleText;
    static int textIndex;
    static int textCount;
    static int[] textPositions;
    static byte[] textData;
    static int textDataLength;
    static byte[] stringData;
    static int stringCount;
    /**
     * A Mobile Media API Player that is null until created. A created player holds audio resources
     * until close() is called on it.
     */
    static Player musicPlayer;
    static byte[][] soundData;
    static int soundIndex;
    static int soundVolume;
    static int soundCount;
    static boolean soundPlaying;
    static int musicIndex;
    /**
     * musicState, musicVolume and musicRepeat are bytes, each limited to -128 through 127.
     */
    static byte musicState;
    static byte musicVolume;
    static byte musicRepeat;
    static int musicTimer;
    static int[] soundLengths;
    static int[] soundTypes;
    static byte[] soundFlags;
    static int channelCount;
    static int[] imageIds;
    static int[] imageWidths;
    static int[] imageHeights;
    static int[] imageOffsets;
    static byte[] imageData;
    static byte[] paletteData;
    static byte[] maskData;
    static int imageCount;
    static int[] paletteColors;
    static byte[] packData;
    static int packSize;
    static byte[] packIndex;
    static String packName;
    static int packOffset;
    static int packLength;
    static int[] packEntries;
    static byte[] entryData;
    static int entryCount;
    static boolean packLoaded;
    static int screenWidth;
    static int screenHeight;
    static int screenScale;
    static boolean fullScreen;
    static boolean repaintNeeded;
    static boolean running;
    static final int[] keyMap;
    static int keyState;
    static boolean keyRepeat;
    /**
     * Under MIDP, Image.getGraphics works only on a mutable Image and throws IllegalStateException
     * on an immutable one. A Graphics paired with an Image here must therefore come from a mutable
     * image.
     */
    static Image bufferImage;
    static Graphics bufferGraphics;
    static Image backImage;
    static Graphics backGraphics;
    static Graphics screenGraphics;
    static SpriteSheet[] spriteCache;
    static int spriteCacheSize;
    static byte[] spriteFlags;
    static boolean spritesLoaded;
    static boolean spritesChanged;
    static boolean spritesReleased;
    static int spriteIndex;
    static boolean flashOn;
    static boolean flashRed;
    static boolean flashWhite;
    static boolean flashBlack;
    static int flashTimer;
    static int flashColor;
    static final int[] flashColors;
    static final int[] flashDurations;
    static final boolean[] flashModes;
    static int blinkTimer;
    static int blinkRate;
    static boolean blinkOn;
    static int clipX;
    static int clipY;
    static boolean[] layerVisible;
    static boolean[] layerDirty;
    static int layerCount;
    static boolean[] layerLocked;
    static int tileSize;
    static int[][] tileMap;
    static int tileX;
    static int tileY;
    static int tileColumn;
    static int tileRow;
    static int[] tileFlags;
    static int[] tileIds;
    static int gridX;
    static int gridY;
    static int gridWidth;
    static int gridHeight;
    static byte gridType;
    static byte gridMode;
    static int gridCount;
    /**
     * Public final direction tables: the references are fixed, but other packages can read and
     * overwrite their elements.
     */
    public static final int[] directionX;
    public static final int[] directionY;
    public static final int[] directionFrames;
    static int directionIndex;
    static int directionTimer;
    static int[] pathNodes;
    static int pathLength;
    static byte[] pathData;
    static int[] pathCosts;
    static int pathX;
    static int pathY;
    static int pathTargetX;
    static int pathTargetY;
    static boolean pathFound;
    static int pathIndex;
    static int pathStep;
    static int pathLimit;
    /**
     * pathVisited and pathParents start null. Once created, a boolean[] starts all false and an
     * int[] all 0.
     */
    static boolean[] pathVisited;
    static int[] pathParents;
    static int pathStart;
    static boolean pathBlocked;
    static boolean pathReset;
    static boolean pathDone;
    static int pathEnd;
    static boolean exitRequested;
    static boolean exitConfirmed;
    static boolean startedUp;
    /**
     * startTime is a long starting at 0, and exitRequested, exitConfirmed and startedUp all start
     * false.
     */
    static long startTime;
}
