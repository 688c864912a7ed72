/*
 * Keeps a whole match's state in static fields on an MIDP canvas, and sets up each round and the
 * aim. setupMode picks how a start proceeds: a full round through startRound, a practice
 * intermission, or a hand-off to ModeSetup for level and target play. startRound gives pieces
 * sprites, places the 16 effects from the formations table, jitters them and readies the shot.
 * Aiming works on cameraVector: aimAtTarget points it straight at one piece, while buildRankTable
 * sorts eligible pieces by angle so that cycleTarget can step through them. resetMatchState
 * returns the shared fields to their start values between matches.
 */
import javax.microedition.lcdui.Canvas;

public final class GameState extends Canvas implements Runnable, DataTables {
    public static int gameState;
    public static short[][] cellStates;
    static int tickCount;
    static int[] pendingValues;
    /**
     * Fixed at 100 entries when the class loads; the other arrays are assigned elsewhere.
     */
    static int[] buffer = new int[100];
    static int nextPlayer;
    static int pendingCount;
    static boolean initialized = false;
    static int updateCount;
    static int levelId;
    static int meterTarget;
    static int itemCount;
    static final int[] bonusSlots;
    static final int[][] dirKeyMap;
    static boolean hasMark;
    static int roundCounter;
    public static int currentLevel;
    public static boolean soundEnabled;
    static final int[] bonusAmountTable;
    static int eventType;
    static SpriteSheet playerSprite;
    static SpriteSheet enemySprite;
    static SpriteSheet bossSprite;
    static boolean autoMove;
    static int selectedIndex;
    static int scrollOffset;
    static int[] touchPoint;
    static int phase;
    static int currentColor;
    static int shotPower;
    static boolean autoScroll;
    static int currentTab;
    static int activeSide;
    static int fadeTimer;
    static boolean promptShown;
    static EffectNode pendingTarget;
    static EffectNode lastTarget;
    static boolean wrongBall;
    static boolean wrongPocket;
    static boolean roundStarted;
    static boolean cellsChanged;
    static boolean isLocked;
    static boolean drawnOnce;
    static boolean actorMoving;
    static boolean hasOpponent;
    static boolean retryAllowed;
    static boolean promptPending;
    static boolean turnActive;
    static boolean dirty;
    static boolean hintDirty;
    static int targetScreenX;
    static int targetScreenY;
    static boolean autoPlay;
    static boolean forceRedraw;
    static int aimScreenX;
    static int aimScreenY;
    static boolean reloadScene;
    static boolean hasBonus;
    static boolean shotCharging;
    static boolean shotTaken;
    static boolean shotResolved;
    static boolean bonusAvailable;
    static boolean aimDirty;
    static int penaltyCount;
    static int bonusCount;
    static int foulCount;
    static int streakCount;
    static int pottedCount;
    static int missCount;
    static int highlightedSlot;
    static int turnCount;
    static int remaining;
    /**
     * rankTable rows hold {angle, effects index} after buildRankTable; only the first rankCount
     * rows are meaningful.
     */
    static int chosen;
    static int pendingChoice;
    static int[] cameraVector;
    static int[] cameraPos;
    static int[][] rankTable;
    static int rankCount;
    static int rankCursor;
    /**
     * Per-side bit masks indexed as (activeSide << 2) + k, so side 0 uses entries 0..3 and side 1
     * uses 4..7; offset 0 is read by resetTurn and offset 1 by buildRankTable, tested with 1 <<
     * slot.
     */
    static int[][] cellGrid;
    static int[] pieceCounts;
    static SpriteView[][] cellObjects;
    static int[] bufferOffsets;
    static int[] lastEventSlots;
    static long startTime;
    static EffectNode[] lastEvent;
    static short[][][] formations;
    static EffectNode[] effects;
    static EffectNode activePiece;
    static EffectNode guideNode;
    static EffectNode firstItem;
    public static short[] labelIds;
    public static short[] counters;
    public static int scoreTotal;
    static boolean pendingSound;
    static boolean pendingEffect;
    static int levelIndex;
    static int opsCount;
    static int pressMask;
    static int releaseMask;
    static int stageIndex;
    static int pendingMask;
    static int phaseMode;
    static int resetCount;
    static int targetW;
    static int targetY;
    static int frameIndex;
    static boolean groupsOpen;
    static int[] board2;
    static int[] groupCounts;
    static int pendingSlot;
    static int pendingScore;
    static boolean bonusGranted;
    static boolean penaltyGiven;
    static EffectNode[] cells;
    static int seenCount;
    static int lastTick;
    static int expectedSequence;
    /**
     * History of recorded pairs, filled by recordHistory up to pairCount; recordHistory writes at
     * most 200 rows, so it needs at least that many.
     */
    static EffectNode[][] cellPairs;
    static int pairCount;
    static int pairCursor;
    static long baseTime;
    static int gameMode;
    static int playMode;
    static int selectedButton;
    static boolean[] buttonDown;
    static int[] buttonTimer;
    static boolean menuOpen;
    static boolean menuEnabled;
    static boolean menuClosing;
    static int menuIndex;

    /**
     * Unlike the other arrays, pieceCounts, cellObjects, touchPoint, labelIds, counters,
     * lastEventSlots, lastEvent, buttonDown and buttonTimer are used without a null check, so they
     * must already be allocated; board2, groupCounts, cells, cellPairs and effects are guarded and
     * may still be null.
     */
    private static void resetMatchState() {
        // -1 in selectedIndex and touchPoint serves as the "nothing selected / no touch" value, as
        // opposed to 0, which is a valid index or coordinate.
        selectedIndex = -1;
        touchPoint[0] = -1;
        touchPoint[1] = -1;
        actorMoving = false;
        frameIndex = 0;
        scrollOffset = 0;
        phase = 0;
        fadeTimer = 0;
        promptShown = false;
        pendingTarget = null;
        lastTarget = null;
        wrongBall = false;
        wrongPocket = false;
        targetScreenX = 0;
        targetScreenY = 0;
        autoPlay = false;
        forceRedraw = false;
        reloadScene = false;
        hasBonus = false;
        shotCharging = false;
        shotTaken = false;
        shotResolved = false;
        bonusAvailable = false;
        aimDirty = false;
        dirty = false;
        hintDirty = false;
        penaltyCount = 0;
        bonusCount = 0;
        foulCount = 0;
        streakCount = 0;
        pottedCount = 0;
        missCount = 0;
        highlightedSlot = 0;
        turnCount = 0;
        remaining = 0;
        aimScreenX = 0;
        aimScreenY = 0;
        chosen = 0;
        pendingChoice = 0;
        rankCount = 0;
        rankCursor = 0;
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
        opsCount = 0;
        pressMask = 0;
        releaseMask = 0;
        pendingMask = 0;
        phaseMode = 0;
        scoreTotal = 0;
        resetCount = 0;
        labelIds[0] = 0;
        labelIds[1] = 0;
        counters[0] = 0;
        counters[1] = 0;
        targetW = 0;
        targetY = 0;
        frameIndex = 0;
        pendingSlot = 0;
        pendingScore = 0;
        bonusGranted = false;
        penaltyGiven = false;
        seenCount = 0;
        lastTick = 0;
        expectedSequence = 0;
        pairCount = 0;
        pairCursor = 0;
        if (board2 != null) {
            for (int i = 0; i < board2.length; i++) {
                board2[i] = 0;
            }
        }
        if (groupCounts != null) {
            for (int i = 0; i < groupCounts.length; i++) {
                groupCounts[i] = 0;
            }
        }
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                cells[i] = null;
            }
        }
        if (cellPairs != null) {
            for (int i = 0; i < cellPairs.length; i++) {
                cellPairs[i][0] = null;
                cellPairs[i][1] = null;
            }
        }
        if (effects != null) {
            // Only the first 16 effects are reset, the same count that setupFormation and
            // buildRankTable walk. Each is left hidden, active, in mode 3 and with zeroed vectors,
            // so a piece stays off the table until setupFormation places it again.
            for (int i = 0; i < 16; i++) {
                EffectNode node;
                if ((node = effects[i]) != null) {
                    Rng.set(node.startPos, 0, 0);
                    Rng.set(node.velocity, 0, 0);
                    Rng.set(node.spinVec, 0, 0);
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
                    node.hidden = true;
                    node.lastContact = null;
                    node.mode = 3;
                    node.active = true;
                    node.moving = false;
                    node.frameSet = 0;
                    node.bounceCount = 0;
                    node.cushionCount = 0;
                    node.idleTicks = 0;
                    if (node.view != null) {
                        node.view.setAnimation(0);
                    }
                    node.refresh();
                }
            }
        }
        EffectNode.resetAll();
        pendingSound = false;
        pendingEffect = false;
        lastEventSlots[0] = -1;
        lastEventSlots[1] = -1;
        // Rewinds the match clock to baseTime instead of reading the current time.
        startTime = baseTime;
        lastEvent[0] = null;
        lastEvent[1] = null;
        // Table 56, rows 7 and 8, one for each side, are the cells that resetTurn changes when a
        // side has only slot 8 left; both are set back to frame 7 here.
        setObjectFrameAt(56, 7, 7);
        setObjectFrameAt(56, 8, 7);
        menuOpen = false;
        menuEnabled = true;
        menuClosing = false;
        menuIndex = 0;
        selectedButton = -1;
        for (int i = 0; i < buttonDown.length; i++) {
            buttonDown[i] = false;
        }
        for (int i = 0; i < buttonTimer.length; i++) {
            // -1 in buttonTimer marks a button with no running timer.
            buttonTimer[i] = -1;
        }
        drawnOnce = false;
    }

    /**
     * Returns the same formation number as setupFormation, minus its no-opponent case. For
     * example, playMode 4 with levelIndex 2 gives 13, and playMode 5 with stageIndex 1 gives 7.
     */
    private static int formationIndex() {
        int formation = 5;
        if (playMode == 4) {
            formation = 11 + levelIndex;
        } else if (playMode == 5) {
            formation = 6 + stageIndex;
        } else if (gameMode == 2) {
            formation = 3;
        } else if (gameMode == 5) {
            formation = 4;
        }
        return formation;
    }

    static void setupFormation() {
        // A missing opponent overrides every mode and selects formation 2; otherwise playMode 4 or
        // 5 picks by level or stage, gameMode 2 gives 3, gameMode 5 gives 4, and everything else
        // gives 5.
        int formation = 5;
        if (!hasOpponent) {
            formation = 2;
        } else if (playMode == 4) {
            formation = 11 + levelIndex;
        } else if (playMode == 5) {
            formation = 6 + stageIndex;
        } else if (gameMode == 2) {
            formation = 3;
        } else if (gameMode == 5) {
            formation = 4;
        }
        // Every node on the firstItem chain is first hidden and released, so anything the next
        // loop does not place stays off the board.
        for (EffectNode node = firstItem; node != null; node = node.next) {
            node.active = true;
            node.hidden = true;
            node.selected = false;
            node.moving = false;
        }
        for (int i = 0; i < 16; i++) {
            EffectNode node = effects[i];
            // Formation entries [1] and [2] are x and y, shifted by 14 bits so that one unit
            // becomes 16384. The y value is negated, so the bounds test below reads -y to get the
            // table value back.
            int x = formations[formation][i][1] << 14;
            int y = -(formations[formation][i][2] << 14);
            // only pieces whose start position lies inside the play area are placed
            if (x + 57344 >= -98304 && x - 57344 <= 1998848 && -y + 57344 >= -81920 && -y - 57344 <= 3424256) {
                node.setPosition(x, y);
                Rng.set(node.startPos, x, y);
                node.hidden = false;
                node.lastContact = null;
                node.mode = 3;
                // A placed piece ends with active false, the state buildRankTable and resetTurn
                // require before they count it as a candidate.
                node.active = false;
                node.moving = false;
                node.frameSet = 0;
                node.view.setAnimation(0);
                node.refresh();
            }
        }
    }

    static void prepareShot() {
        // Frame sets are refreshed before the shot state is cleared, and the aim is reset last.
        // setCameraTarget also sets rankCursor to -1, so the next cycleTarget searches again from
        // the new aim angle.
        updateEffects();
        clearShotState();
        // Each new shot starts at 131072, which is 8 << 14 on the same 14-bit scale as positions;
        // resetTurn uses the same start value.
        shotPower = 131072;
        shotTaken = false;
        shotCharging = false;
        shotResolved = false;
        for (int i = 0; i < 6; i++) {
            bufferOffsets[i] = 0;
        }
        Rng.set(cameraVector, 0, 16384);
        setCameraTarget(0);
    }

    static void assignSpritesA() {
        // sprite counts positions along the chain starting at 1 and advances even for nodes that
        // already have a view, so a node's frame depends on where it sits in the chain and not on
        // how many views were created.
        int sprite = 1;
        if (activePiece.view == null) {
            activePiece.view = new SpriteView(playerSprite, 0, 0);
            activePiece.view.setAnimation(5);
            activePiece.view.flags |= 0x10000;
        }
        for (EffectNode node = activePiece.next; node != null && node.slot <= 15; node = node.next) {
            if (node.view == null) {
                // Positions 1..8 use enemySprite frames 0..7, and positions 9 and up use
                // bossSprite frames starting at 0. For example, position 10 gets bossSprite frame
                // 1.
                if (sprite <= 8) {
                    node.view = new SpriteView(enemySprite, 0, 0);
                    node.view.setFrame(sprite - 1);
                    node.view.setAnimation(5);
                    node.view.flags |= 0x10000;
                } else {
                    node.view = new SpriteView(bossSprite, 0, 0);
                    node.view.setFrame(sprite - 1 - 8);
                    node.view.setAnimation(5);
                    node.view.flags |= 0x10000;
                }
            }
            sprite++;
        }
        // 0xFEFE has every bit set except 0 and 8, so both sides' offset-0 and offset-1 masks let
        // every slot test true except slots 0 and 8.
        board2[1] = 0xFEFE;
        board2[5] = 0xFEFE;
        board2[0] = 0xFEFE;
        board2[4] = 0xFEFE;
        groupsOpen = true;
    }

    private static void assignSpritesB() {
        // Same walk as assignSpritesA, but all nodes use enemySprite: position 8 gets frame 7,
        // other positions up to 8 get frame 2, and later ones get frame 0.
        int sprite = 1;
        if (activePiece.view == null) {
            activePiece.view = new SpriteView(playerSprite, 0, 0);
            activePiece.view.setAnimation(5);
            activePiece.view.flags |= 0x10000;
        }
        for (EffectNode node = activePiece.next; node != null && node.slot <= 15; node = node.next) {
            if (node.view == null) {
                if (sprite <= 8) {
                    node.view = new SpriteView(enemySprite, 0, 0);
                    node.view.setFrame(sprite == 8 ? 7 : 2);
                    node.view.setAnimation(5);
                    node.view.flags |= 0x10000;
                } else {
                    node.view = new SpriteView(enemySprite, 0, 0);
                    node.view.setFrame(0);
                    node.view.setAnimation(5);
                    node.view.flags |= 0x10000;
                }
            }
            sprite++;
        }
        board2[1] = 0xFEFE;
        board2[5] = 0xFEFE;
        board2[0] = 0xFEFE;
        board2[4] = 0xFEFE;
        groupsOpen = true;
    }

    private static void startRound() {
        promptPending = false;
        currentColor = DataTables.SIDE_COLORS[activeSide];
        phaseMode = 4;
        // gameMode 0 and 5 share the assignSpritesA path with gameMode 2; any other mode value
        // skips sprite assignment and formation setup and goes straight on to jitter and shot
        // preparation.
        if (gameMode != 0 && gameMode != 5) {
            if (gameMode == 1) {
                assignSpritesB();
                setupFormation();
            } else if (gameMode == 2) {
                assignSpritesA();
                setupFormation();
            }
        } else {
            assignSpritesA();
            setupFormation();
        }
        randomizePositions();
        roundStarted = false;
        hintDirty = false;
        cellsChanged = false;
        prepareShot();
        // In gameMode 2 both sides' offset-1 masks are narrowed to 1 << 1 = 2, so buildRankTable
        // will offer only the piece in slot 1 as a target.
        if (gameMode == 2) {
            groupsOpen = false;
            highlightedSlot = 1;
            board2[(activeSide << 2) + 1] = 1 << highlightedSlot;
            board2[((1 - activeSide) << 2) + 1] = 1 << highlightedSlot;
        } else {
            highlightedSlot = 0;
        }
        isLocked = true;
        drawnOnce = false;
        turnActive = true;
    }

    private static void startIntermission() {
        activeSide = 0;
        turnCount = 1;
        phaseMode = 3;
        // hasOpponent must be false before setupFormation runs, because that is what makes it pick
        // formation 2.
        hasOpponent = false;
        bonusAvailable = false;
        if (gameMode == 1) {
            assignSpritesB();
        } else {
            assignSpritesA();
        }
        setupFormation();
        prepareShot();
        // The guide node is hidden and made active and refreshed, keeping it out of play for the
        // intermission; turnActive and isLocked are also left false.
        guideNode.hidden = true;
        guideNode.active = true;
        guideNode.refresh();
        turnActive = false;
        isLocked = false;
        drawnOnce = true;
        roundStarted = false;
    }

    private static void setupMode(boolean startUp) {
        // retryAllowed and practice exclude each other through gameMode 1. Both need startUp and a
        // playMode other than 0, 4 or 5, and practice also excludes gameMode 5. Every other
        // combination falls to the level, target or normal path below.
        retryAllowed = startUp && playMode != 4 && playMode != 5 && playMode != 0 && gameMode == 1;
        boolean practice = startUp && playMode != 4 && playMode != 5 && playMode != 0 && gameMode != 1 && gameMode != 5;
        boolean levelPlay = playMode == 4;
        // Called with the negation of levelPlay before any branch is taken, so it runs on every
        // path, including the early returns.
        setObjectEnabledAt(55, 10, !levelPlay);
        autoMove = false;
        shotCharging = false;
        shotResolved = false;
        if (retryAllowed) {
            hasOpponent = true;
        } else {
            if (practice) {
                startIntermission();
                return;
            }
            hasOpponent = true;
            if (levelPlay) {
                ModeSetup.recycleAllEffects();
                return;
            }
            // Level and target play hand the rest of setup to ModeSetup and skip startRound
            // entirely.
            if (playMode == 5) {
                ModeSetup.startTargetMode();
                return;
            }
        }
        startRound();
    }

    private static void updateEffects() {
        for (EffectNode node = activePiece; node != null && node.slot <= 15; node = node.next) {
            // Slots up to 8 always get frame set 5; higher slots get 5..8, because & 3 yields 0..3
            // even when nextInt is negative.
            node.frameSet = node.slot <= 8 ? 5 : (Rng.nextInt() & 3) + 5;
            if (node.view != null) {
                node.view.setAnimation(node.slot <= 8 ? 5 : (Rng.nextInt() & 3) + 5);
            }
        }
    }

    static void selectTarget(int rank) {
        aimAtTarget(rank, false);
    }

    static void aimAtTarget(int rank, boolean force) {
        EffectNode target = effects[rank];
        // The pair is recorded before the reachability test, so it is recorded even when the aim
        // is left unchanged.
        recordPair(activePiece.head, true, currentTab);
        // The target counts as reachable when compareDistance, given Integer.MAX_VALUE as its
        // bound, returns a value below that bound. force skips this test, and selectTarget always
        // passes false.
        boolean reachable = EffectNode.compareDistance(Integer.MAX_VALUE, effects[0].head, target) < Integer.MAX_VALUE;
        if (reachable || force) {
            // The aim becomes the raw offset from the active piece to the target, not a unit
            // vector.
            Rng.set(cameraVector, target.posX - activePiece.posX, target.posY - activePiece.posY);
            aimDirty = true;
        }
    }

    private static void setCameraTarget(int direction) {
        Rng.setAngle(cameraVector, direction);
        // -1 tells cycleTarget that the aim no longer matches a ranked entry, so it must search by
        // angle again.
        rankCursor = -1;
        aimDirty = true;
    }

    static void moveCamera(int dx, int dy) {
        cameraPos[0] += dx;
        cameraPos[1] += dy;
        int length;
        // clamp the offset to a maximum length of 163840
        if ((length = Rng.length(cameraPos)) > 163840) {
            Rng.scale(cameraPos, 163840);
            Rng.divide(cameraPos, length);
        }
        aimDirty = true;
    }

    private static void buildRankTable() {
        rankCount = 0;
        rankCursor = -1;
        for (int i = 0; i < 16; i++) {
            EffectNode node;
            // A candidate must be inactive, must not be the active piece, and must have its slot
            // bit set in the active side's offset-1 mask; the angle is taken from the active piece
            // to the candidate.
            if (!(node = effects[i]).active && node != activePiece && (board2[(activeSide << 2) + 1] & 1 << node.slot) != 0) {
                int angle = Rng.angle(node.posY - activePiece.posY, node.posX - activePiece.posX);
                rankTable[rankCount][1] = i;
                rankTable[rankCount][0] = angle;
                rankCount++;
            }
        }
        // sort candidates by angle, ascending
        for (int i = 0; i < rankCount; i++) {
            int minIdx = i;
            for (int j = i + 1; j < rankCount; j++) {
                if (rankTable[j][0] < rankTable[minIdx][0]) {
                    minIdx = j;
                }
            }
            // Rows are swapped as array references, so each angle stays paired with its effects
            // index.
            int[] tmp = rankTable[i];
            rankTable[i] = rankTable[minIdx];
            rankTable[minIdx] = tmp;
        }
    }

    private static void cycleTarget(int step) {
        if (rankCount <= 0) {
            return;
        }
        // Without a current entry, the loop stops at the first entry whose angle is not below the
        // current aim angle. For step +1 the extra decrement lands on that same entry; for step -1
        // it lands on the one before it. Example: with angles 10, 50, 90 and an aim of 60 the
        // search stops at 90, +1 picks 90 and -1 picks 50.
        if (rankCursor < 0) {
            int angle = Rng.angle(cameraVector[1], cameraVector[0]);
            rankCursor = -1;
            while (angle > rankTable[++rankCursor][0] && rankCursor < rankCount) {}
            rankCursor += step;
            if (step > 0) {
                rankCursor--;
            }
        } else {
            rankCursor += step;
        }
        // Adding rankCount before the modulo wraps -1 round to the last entry; this holds only
        // while the step is no larger than rankCount.
        rankCursor = (rankCursor + rankCount) % rankCount;
        EffectNode target = effects[rankTable[rankCursor][1]];
        Rng.set(cameraVector, target.posX - activePiece.posX, target.posY - activePiece.posY);
        aimDirty = true;
    }

    private static void randomizePositions() {
        for (EffectNode node = activePiece; node != null && node.slot <= 15; node = node.next) {
            // Java's % keeps the sign, so nextInt() % 40 lies in -39..39. The shifts cancel,
            // leaving 163 times that value; for example, 10 gives 163 * 163840 >> 14 = 1630. y is
            // nudged first, then x, each with its own draw.
            node.nudge(0, (int) (163L * (Rng.nextInt() % 40 << 14) >> 14));
            node.nudge((int) (163L * (Rng.nextInt() % 40 << 14) >> 14), 0);
        }
    }

    private static void resetTurn() {
        pairCount = 0;
        shotPower = 131072;
        Rng.set(cameraPos, 0, 0);
        autoScroll = false;
        currentTab = 0;
        if (!roundStarted) {
            Rng.set(cameraVector, 0, 16384);
        }
        // Runs after the roundStarted check on either path, so the aim and rankCursor are always
        // reset here.
        setCameraTarget(0);
        byte count = 0;
        byte lastSlot = 0;
        if (hasOpponent && (gameMode == 0 || gameMode == 1)) {
            // Scanning stops once a second candidate is found, because only the case of exactly
            // one remaining candidate in the side's offset-0 mask matters. lastSlot is the effects
            // index, not the node's slot field.
            for (int slot = 1; slot < 16 && count <= 1; slot++) {
                if (!effects[slot].active && (board2[(activeSide << 2) + 0] & 1 << effects[slot].slot) != 0) {
                    count++;
                    lastSlot = (byte) slot;
                }
            }
            if (count == 1) {
                highlightedSlot = lastSlot;
                // Side 0 uses row 7 of table 56 and side 1 uses row 8, the same rows
                // resetMatchState sets back to frame 7.
                if (lastSlot == 8) {
                    setCurrentTable(56);
                    int row;
                    if (activeSide == 0) {
                        row = 7;
                    } else {
                        row = 8;
                    }
                    cellStates[row][3] = 120;
                    setObjectFrame(row, 7);
                    setObjectAlt(row, 7);
                }
            } else {
                highlightedSlot = 0;
            }
            // Inside this branch highlightedSlot is 8 only when the lone candidate was index 8, so
            // this block repeats the update for that case with setObjectSprite. Side 0 returns
            // early; side 1 runs to the end.
            if (highlightedSlot == 8 && gameMode < 2) {
                if (activeSide == 0) {
                    setObjectSprite(56, 7, 120);
                    setObjectAlt(7, 7);
                    return;
                }
                setObjectSprite(56, 8, 120);
                setObjectAlt(8, 7);
            }
        }
    }

    static void recordHistory(EffectNode first, EffectNode second) {
        // Once 200 pairs are stored, further pairs are dropped silently.
        if (pairCount >= 200) {
            return;
        }
        // skip a pair identical to the last one recorded
        if (pairCount > 0 && first == cellPairs[pairCount - 1][0] && second == cellPairs[pairCount - 1][1]) {
            return;
        }
        cellPairs[pairCount][0] = first;
        cellPairs[pairCount][1] = second;
        pairCount++;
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
}
