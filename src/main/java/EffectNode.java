import javax.microedition.lcdui.Graphics;

/**
 * A node of the table: a ball, a pocket, a cushion segment, a marker or the camera cursor, kept
 * in linked lists and static pools, with the motion and contact simulation of the balls.
 */
final class EffectNode {
    /**
     * true = ball out of play (unplaced or potted); setupFormation sets false on placed
     * balls; resetTurn/buildRankTable count only !outOfPlay.
     */
    boolean outOfPlay;
    /**
     * static node that nothing assigns, so it stays null; freeResources and releaseAllAssets
     * release and null it.
     */
    static EffectNode activeNode;
    /**
     * optional int[2] physics work vector; resetMatchState zeroes it only when non-null.
     */
    int[] auxVec;
    /**
     * static head of the ball list that simulate advances: the first ball made, or
     * GameState.ballListHead once resetAll runs; drawTrajectory passes it to simulate.
     */
    static EffectNode balls;
    /**
     * static EffectNode[] of extra cushion segments; loadTables makes it length 0, freeResources
     * releases entries and nulls it.
     */
    static EffectNode[] bonusSegments;
    /**
     * per-ball count of ball contacts this shot (ballContacts), zeroed by resetAll and
     * resetMatchState; nothing reads it.
     */
    int bounceCount;
    /**
     * per-ball flag: the ball made its first ball contact this shot (ballContacts adds the
     * follow/draw then); cleared by resetAll and resetMatchState.
     */
    boolean collided;
    /**
     * set by the class when a ball is potted; lesson/trick states require
     * ballNodes[i].completed for success.
     */
    boolean completed;
    /**
     * static record of the last contact simulate found (null until one); callers read .kind (1 ball,
     * 8/16 cushion) and .side, also on cached frames.
     */
    static EffectNode contact;
    /**
     * static EffectNode[n][2] of contact pairs, empty (length 0); resetMatchState nulls [i][0] and
     * [i][1] for every i.
     */
    static EffectNode[][] contactPairs = new EffectNode[0][2];
    /**
     * per-ball flag set by the class; on the cue ball callers treat it as a foul like potting ball 0
     * (msgs 666/634); cleared after each turn/respot.
     */
    boolean leftTable;
    /**
     * per-ball count of cushions touched this shot, zeroed by resetAll and resetMatchState;
     * nothing reads it.
     */
    int cushionCount;
    /**
     * int[2] physics work vector, zeroed by resetMatchState.
     */
    int[] deltaVec = new int[2];
    /**
     * int set to 3 (100 >> 5) on balls at creation; nothing reads it.
     */
    int depth;
    /**
     * int[2] Q14 unit direction of a cushion segment (end - start, normalized) set in createSprite.
     */
    int[] direction = new int[2];
    /**
     * 1 for balls, 2 for placingHand (fixed screen position, which syncView keeps).
     */
    int drawMode;
    /**
     * flag cleared when the cue ball/placingHand is put in hand or eightBall is moved; nothing reads it.
     */
    boolean enabled;
    /**
     * int[2] Q14 end point of a cushion segment (its start is in startPos).
     */
    int[] end = new int[2];
    /**
     * side spin of a non-curved shot, power * side >> 14, set by launchBall for the physics.
     */
    int english;
    /**
     * static EffectNode[] of extra cushion segments; loadTables makes it length 0, freeResources
     * releases entries and nulls it.
     */
    static EffectNode[] extraSegments;
    /**
     * per-ball flag set by the class when the ball is potted or leaves the table; balls with kind 1 and
     * !potted count as on the table; respot and a new rack clear it.
     */
    boolean potted;
    /**
     * animation id for the node's view (callers set it with view.setAnimation: 0 idle, 5..8 balls);
     * placingHand.frameSet == 1 makes view play 1.
     */
    int frameSet;
    /**
     * preview copy of a ball (no view) that launchBall/simulate move for the aim trace; the
     * constructor makes one for every ball node.
     */
    EffectNode ghost;
    /**
     * static node that nothing assigns, so it stays null; freeResources and releaseAllAssets
     * release and null it.
     */
    static EffectNode headNode;
    /**
     * flag set false on balls at creation; nothing reads it.
     */
    boolean hit;
    /**
     * per-ball counter zeroed by resetAll and resetMatchState; nothing counts or reads it.
     */
    int idleTicks;
    /**
     * id of the node's image: ball number for balls, 66 for placingHand; handleShotEvent tests from.imageId
     * == 9 in gameMode 2.
     */
    int imageId;
    /**
     * int[2] physics work vector, zeroed by resetMatchState.
     */
    int[] impulse = new int[2];
    /**
     * jump-shot duration (height / 3) set by launchBall; drawBalls divides by it while jumpTime > 0.
     */
    int jumpDuration;
    /**
     * jump-shot height/time left (launchBall: 3 * duration); shadow offset by
     * sin(jumpTime*2048/(jumpDuration*3)) while > 0 (physics counts down).
     */
    int jumpTime;
    /**
     * type bit given to the constructor (1 ball, 2 pocket, 8/16/32/64 cushion parts, 128/256
     * special); handleShotEvent switches on to.kind, currentContactKind = kind.
     */
    int kind;
    /**
     * static node new EffectNode(256) made in loadTables; as a contact target it gives currentContactKind 256;
     * released/nulled by callers.
     */
    static EffectNode jumpNode;
    /**
     * static ball struck in the last contact of simulate (read when contact.kind == 1: posX/Y,
     * velocity, screenX/Y, number).
     */
    static EffectNode lastHit;
    /**
     * flag cleared on the cue ball after a turn (empty shot or flagBits bit 0 clear); nothing reads
     * it.
     */
    boolean lastTick;
    /**
     * static EffectNode[12] of cushion point nodes (kind 16) filled by createSprite; released and
     * nulled by callers.
     */
    static EffectNode[] markers;
    /**
     * per-ball flag set by the class; a slot whose ball has inPocket && !leftTable is skipped as
     * already done (target check).
     */
    boolean inPocket;
    /**
     * per-ball motion flag; false whenever a ball is placed; read on the cue ball after a turn and in
     * 510 (nodes not moving get re-placed).
     */
    boolean moving;
    /**
     * static int: nonzero while any ball still moves; callers set 1 before a trace and 0 before each
     * simulate call; simulate sets it.
     */
    static int movingCount;
    /**
     * link to the next node in the ball list (ballListHead/cueBall = ball 0 first); walks stop at
     * null or number > 15.
     */
    EffectNode next;
    /**
     * int[2] Q14 normal of a cushion segment: perpendicular(direction), set in createSprite.
     */
    int[] normal = new int[2];
    /**
     * node id: 0..15 ball number (0 cue), 24 cursor, 25 pocket, 26 path point, 66 camera; 1 << number
     * is its mask bit.
     */
    int number;
    /**
     * static node that nothing assigns, so it stays null; freeResources and releaseAllAssets
     * release and null it.
     */
    static EffectNode overlayNode;
    /**
     * table x in Q14 (table units << 14); callers write it directly and via setPosition/nudge.
     */
    int posX;
    /**
     * table y in Q14, stored negated (-(table y) << 14); callers write it directly and via
     * setPosition/nudge.
     */
    int posY;
    /**
     * true = ball off the table: not drawn, no shadow or label; set for unplaced balls and at match
     * reset, cleared when placed.
     */
    boolean removed;
    /**
     * screen x in pixels = GameState.tableToScreenX(posX) for balls (refreshed by syncView); fixed for
     * placingHand.
     */
    int screenX;
    /**
     * screen y in pixels = GameState.tableToScreenY(posY) for balls (refreshed by syncView); fixed for
     * placingHand.
     */
    int screenY;
    /**
     * static EffectNode[24] of cushion segments (kind 8): slots 0..17 pocket parts, 18..23 rails
     * (handleShotEvent counts rail hits).
     */
    static EffectNode[] segments;
    /**
     * flag cleared on every list node by setupFormation; nothing reads it.
     */
    boolean selected;
    /**
     * flag set true on placingHand when the cue ball is taken in hand; nothing reads it.
     */
    boolean showing;
    /**
     * read on EffectNode.contact: 1, 8 or 16 (8/16 = cushion contact, sets nearCushion); other values
     * end the trace.
     */
    int contactKind;
    /**
     * static node new EffectNode(128) made in loadTables; as a contact target it gives currentContactKind 128
     * (for ball 0 handled like a pot).
     */
    static EffectNode offTableNode;
    /**
     * flag written at ball creation (ends false); nothing reads it.
     */
    boolean solid;
    /**
     * static node that nothing assigns, so it stays null; freeResources and releaseAllAssets
     * release and null it.
     */
    static EffectNode spareNode;
    /**
     * scalar speed of a moving ball (launch: power * 300, Q14); trails above 400, ghost line above
     * 16384, hard-hit effect above 1638400.
     */
    int speed;
    /**
     * int[2] Q14 spin vector set by launchBall (follow/draw along the aim plus side part in curved
     * mode), zeroed at match reset.
     */
    int[] spin = new int[2];
    /**
     * int[2] Q14: ball's placement spot, segment start point, or pocket entry point (position + row
     * offset).
     */
    int[] startPos = new int[2];
    /**
     * node state code: 0 at creation, 3 when placed, respotted or in hand; nothing reads it.
     */
    int state;
    /**
     * per-ball count of integration steps this shot (step), zeroed by resetAll and
     * resetMatchState; a jump takes off at step 1.
     */
    int stepCount;
    /**
     * set on a ghost when it is potted during simulate; drawTrajectory stops the trace then.
     */
    boolean sunk;
    /**
     * static node that nothing assigns, so it stays null; freeResources and releaseAllAssets
     * release and null it.
     */
    static EffectNode tailNode;
    /**
     * pocket node (one of GameState.pocketNodes) the ball entered; cleared to null when
     * placed/respotted; trick states compare it.
     */
    EffectNode target;
    /**
     * cue-ball timer zeroed at the turn result; nothing reads it.
     */
    int timer;
    /**
     * int[2] Q14 unit direction of motion (launchBall copies the normalized aim; size is in speed);
     * read for the trace end lines.
     */
    int[] velocity = new int[2];
    /**
     * SpriteView drawing the node (balls from initNumberedBalls or initTwoColorBalls, placingHand); null on ghosts/segments;
     * handleShotEvent ignores from without one.
     */
    SpriteView view;
    /**
     * int zeroed on the cue ball in hand / at the turn result; nothing reads it.
     */
    int vx;
    /**
     * int zeroed on the cue ball in hand / at the turn result; nothing reads it.
     */
    int vy;

    /** Ball radius, 3.5 table units in Q14. */
    private static final int RADIUS = 57344;
    /** Ball diameter, 7 table units in Q14: the centre distance at which two balls touch. */
    static final int DIAMETER = 114688;
    /** Length of one integration step in budget units (a frame is a budget of 50, 1 unit = 1 ms). */
    private static final int STEP = 4;
    /** Rolling friction: speed lost per budget unit (about 48 table units per second squared). */
    private static final int FRICTION = 786;
    /** Spin lost per budget unit, twice the rolling friction. */
    private static final int SPIN_DECAY = 2 * FRICTION;
    /** Speeds below this (1 table unit per second) count as stopped. */
    private static final int REST_SPEED = 16384;
    /** A gap up to this (1 table unit) between balls closing on each other passes the push on, as in a rack. */
    private static final int TOUCH_GAP = 16384;
    /** Restitution of ball-ball contacts and of the cushions, Q14. */
    private static final int BALL_BOUNCE = 15565;
    private static final int CUSHION_BOUNCE = 12288;
    /** A ball whose centre comes this close to a pocket's centre (6 units) or its mouth (2) drops. */
    private static final int POCKET_REACH = 98304;
    private static final int MOUTH_REACH = 32768;
    /** Share of follow/draw added to the cue ball at its first ball contact, Q14 (0.7). */
    private static final int FOLLOW_SHARE = 11469;
    /** Share of the curve part of the spin turned into velocity per budget unit, Q14. */
    private static final int CURVE_RATE = 33;
    /** Tangential speed given by full english at a cushion: 60 table units per second per 16384. */
    private static final int ENGLISH_SPEED = 60;
    /** The table's outer edge (x 0..116, y 0..204) with a margin: a ball beyond it has left the table. */
    private static final int OUT_MIN_X = -98304;
    private static final int OUT_MAX_X = 1998848;
    private static final int OUT_MIN_Y = -81920;
    private static final int OUT_MAX_Y = 3424256;

    /** The real ball a ghost stands for (null on other nodes). */
    private EffectNode owner;

    EffectNode(int nodeKind) {
        kind = nodeKind;
        contactKind = nodeKind;
        if (nodeKind == 1) {
            ghost = new EffectNode(this);
            if (balls == null) {
                balls = this;
            }
        }
    }

    /**
     * A ghost: the preview copy of ball owner, with no view; it is never put on the ball list.
     */
    private EffectNode(EffectNode ball) {
        kind = 1;
        contactKind = 1;
        owner = ball;
        drawMode = 1;
    }

    /**
     * Integer.MAX_VALUE-style bound test: the distance (Q14) from ball source (a ghost stands at its
     * ball's place) to destination when the straight path between them is free of other balls in play and
     * shorter than limit, else limit.
     */
    static int clearPathDistance(int limit, EffectNode source, EffectNode destination) {
        if (source == null || destination == null) {
            return limit;
        }
        EffectNode from = source.owner != null ? source.owner : source;
        long dx = destination.posX - from.posX;
        long dy = destination.posY - from.posY;
        long lengthSquared = dx * dx + dy * dy;
        int distance = (int) Rng.sqrt(lengthSquared);
        if (distance >= limit || distance == 0) {
            return limit;
        }
        for (EffectNode ball = listHead(); ball != null && ball.number <= 15; ball = ball.next) {
            if (ball == from || ball == destination || ball.removed || ball.kind != 1) {
                continue;
            }
            long bx = ball.posX - from.posX;
            long by = ball.posY - from.posY;
            long along = bx * dx + by * dy;
            if (along <= 0 || along >= lengthSquared) {
                continue;
            }
            // distance of the ball's centre from the line of the path: |b x d| / |d|
            long off = (bx * dy - by * dx) / distance;
            if (off < DIAMETER && off > -DIAMETER) {
                return limit;
            }
        }
        return distance;
    }

    /**
     * true when node at its posX/posY overlaps another ball in play.
     */
    static boolean isBlocked(EffectNode node) {
        for (EffectNode ball = listHead(); ball != null && ball.number <= 15; ball = ball.next) {
            if (ball == node || ball.removed || ball.kind != 1) {
                continue;
            }
            long dx = ball.posX - node.posX;
            long dy = ball.posY - node.posY;
            if (dx * dx + dy * dy < (long) DIAMETER * DIAMETER) {
                return true;
            }
        }
        return false;
    }

    void nudge(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    void release() {
        view = null;
        if (ghost != null) {
            EffectNode copy = ghost;
            ghost = null;
            copy.release();
        }
        owner = null;
        target = null;
        if (balls == this) {
            balls = null;
        }
        if (lastHit == this) {
            lastHit = null;
        }
    }

    /**
     * Starts a new simulation: the ball list is taken from GameState.ballListHead, every ghost goes
     * back to its ball's place at rest and the per-shot counters are cleared. Velocities, speeds
     * and spins of the balls (a shot just launched) and the last contact (the cached aim guide
     * reads it) are kept.
     */
    static void resetAll() {
        if (GameState.ballListHead != null) {
            balls = GameState.ballListHead;
        }
        movingCount = 0;
        for (EffectNode ball = balls; ball != null && ball.number <= 15; ball = ball.next) {
            ball.collided = false;
            ball.bounceCount = 0;
            ball.cushionCount = 0;
            ball.idleTicks = 0;
            ball.stepCount = 0;
            EffectNode copy = ball.ghost;
            if (copy != null) {
                copy.posX = ball.posX;
                copy.posY = ball.posY;
                copy.number = ball.number;
                copy.imageId = ball.imageId;
                copy.speed = 0;
                copy.english = 0;
                copy.jumpTime = 0;
                copy.jumpDuration = 0;
                copy.sunk = false;
                copy.collided = false;
                copy.removed = ball.removed;
                Rng.set(copy.spin, 0, 0);
            }
        }
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Advances the balls of list by a budget of timeUnits time units (50 a frame). With preview
     * (the aim preview) only the ghosts move, among the real balls standing still; otherwise all
     * balls in play move. When a step brings a contact, contact and lastHit are set (for the real
     * shot GameState.handleShotEvent is called for each contact) and the budget left is returned (>= 0);
     * when the budget runs out without one, -1. movingCount is left at the number of moving balls.
     */
    static int simulate(EffectNode list, int timeUnits, boolean preview) {
        if (list == null) {
            list = listHead();
        }
        int budget = timeUnits;
        int moving = countMoving(list, preview);
        while (budget > 0 && moving > 0) {
            int dt = budget < STEP ? budget : STEP;
            budget -= dt;
            boolean touched = step(list, dt, preview);
            moving = countMoving(list, preview);
            if (touched) {
                movingCount = moving;
                return budget;
            }
        }
        movingCount = moving;
        return -1;
    }

    /**
     * Screen position from the table position: tableToScreenX takes the negated table y (posY),
     * tableToScreenY the table x (posX). Nodes drawn at a fixed place (drawMode 2) keep theirs; the
     * hand (placingHand) takes the held cue ball's.
     */
    void syncView() {
        if (this == GameState.cueStick && GameState.cueBall != null) {
            // The cue: behind the cue ball along the aim, GameState.cueBackDistance away (8 units at
            // rest). While it strikes (frameSet 4, screen 540) it closes in by 1 unit a frame until
            // its tip meets the ball (3.5 units), which lets the shot go off.
            if (frameSet == 4) {
                GameState.cueBackDistance = Math.max(RADIUS, GameState.cueBackDistance - 16384);
            }
            int[] aim = Rng.copy(GameState.aimVector);
            Rng.normalize(aim);
            posX = GameState.cueBall.posX - (int) ((long) aim[0] * GameState.cueBackDistance >> 14);
            posY = GameState.cueBall.posY - (int) ((long) aim[1] * GameState.cueBackDistance >> 14);
        }
        if (this == GameState.placingHand && GameState.ballInHand && GameState.cueBall != null) {
            // Ball in hand (510): the hand is drawn where the cue ball goes, following it; once its
            // animation has played and no ball blocks the spot the ball counts as placed: the
            // human side then confirms, the computer's turn goes on.
            GameState.waiting = view.isFinished() && !isBlocked(GameState.cueBall);
            screenX = GameState.tableToScreenX(GameState.cueBall.posY);
            screenY = GameState.tableToScreenY(GameState.cueBall.posX);
        }
        if (drawMode != 2) {
            screenX = GameState.tableToScreenX(posY);
            screenY = GameState.tableToScreenY(posX);
        }
        if (view != null) {
            view.setPosition(screenX, screenY);
        }
    }

    /** The ball list: balls, or GameState.ballListHead while balls is unset. */
    private static EffectNode listHead() {
        return balls != null ? balls : GameState.ballListHead;
    }

    /** The body that moves for ball in this mode: its ghost in the preview, itself otherwise. */
    private static EffectNode body(EffectNode ball, boolean preview) {
        return preview ? ball.ghost : ball;
    }

    private static int countMoving(EffectNode list, boolean preview) {
        int count = 0;
        for (EffectNode ball = list; ball != null && ball.number <= 15; ball = ball.next) {
            EffectNode ballBody = body(ball, preview);
            if (ballBody != null && !ballBody.removed && !ballBody.sunk && ballBody.speed > 0) {
                count++;
            }
        }
        return count;
    }

    /** One integration step of dt time units; true when any contact happened. */
    private static boolean step(EffectNode list, int dt, boolean preview) {
        boolean touched = false;
        // motion, friction, spin and the jump clock
        for (EffectNode ball = list; ball != null && ball.number <= 15; ball = ball.next) {
            EffectNode ballBody = body(ball, preview);
            if (ballBody == null || ballBody.removed || ballBody.sunk || ballBody.speed <= 0) {
                continue;
            }
            if (!preview) {
                ballBody.moving = true;
            }
            ballBody.stepCount++;
            long vx = (long) ballBody.velocity[0] * ballBody.speed >> 14;
            long vy = (long) ballBody.velocity[1] * ballBody.speed >> 14;
            // the curve part of the spin (across the motion) bends the path little by little
            int along = (int) (((long) ballBody.spin[0] * ballBody.velocity[0] + (long) ballBody.spin[1] * ballBody.velocity[1]) >> 14);
            int acrossX = ballBody.spin[0] - (int) ((long) along * ballBody.velocity[0] >> 14);
            int acrossY = ballBody.spin[1] - (int) ((long) along * ballBody.velocity[1] >> 14);
            if (acrossX != 0 || acrossY != 0) {
                int bendX = (int) ((long) acrossX * CURVE_RATE * dt >> 14);
                int bendY = (int) ((long) acrossY * CURVE_RATE * dt >> 14);
                vx += bendX;
                vy += bendY;
                ballBody.spin[0] -= bendX;
                ballBody.spin[1] -= bendY;
            }
            ballBody.posX += (int) (vx * dt / 1000);
            ballBody.posY += (int) (vy * dt / 1000);
            setMotion(ballBody, vx, vy);
            if (ballBody.jumpTime > 0) {
                if (ballBody.stepCount == 1 && !preview) {
                    // the shot's first step lifts the ball off the cloth: a jump, reported as a
                    // contact with jumpNode
                    GameState.handleShotEvent(ballBody, jumpNode);
                    report(ballBody, jumpNode, null, false);
                    touched = true;
                }
                ballBody.jumpTime -= dt;
                if (ballBody.jumpTime < 0) {
                    ballBody.jumpTime = 0;
                }
            } else {
                ballBody.speed -= FRICTION * dt;
            }
            int spinLength = Rng.length(ballBody.spin);
            if (spinLength > 0) {
                int left = spinLength - SPIN_DECAY * dt;
                if (left <= 0) {
                    Rng.set(ballBody.spin, 0, 0);
                } else {
                    Rng.setLength(ballBody.spin, left);
                }
            }
            if (ballBody.speed < REST_SPEED) {
                stop(ballBody);
            }
        }
        // contacts of each moving body with the balls; in a shot, pass after pass the balls a
        // contact of the pass before moved pass the push on to the balls they close on, across a
        // gap up to TOUCH_GAP, as the balls of a rack do
        int pushed = -1;
        for (int pass = 0; pushed != 0 && pass < (preview ? 1 : 16); pass++) {
            int moved = 0;
            for (EffectNode ball = list; ball != null && ball.number <= 15; ball = ball.next) {
                EffectNode ballBody = body(ball, preview);
                if ((pushed >> ball.number & 1) != 0 && ballBody != null && !ballBody.removed && !ballBody.sunk && ballBody.speed > 0
                        && ballBody.jumpTime <= 0) {
                    moved |= ballContacts(list, ball, ballBody, pass > 0 ? TOUCH_GAP : 0, preview);
                }
            }
            pushed = moved;
            touched |= moved != 0;
        }
        for (EffectNode ball = list; ball != null && ball.number <= 15; ball = ball.next) {
            EffectNode ballBody = body(ball, preview);
            if (ballBody == null || ballBody.removed || ballBody.sunk) {
                continue;
            }
            touched |= cushionContacts(ballBody, preview);
            if (ballBody.jumpTime <= 0 && !ballBody.removed) {
                touched |= pocketContacts(ball, ballBody, preview);
            }
            if (!ballBody.removed && !ballBody.sunk && (ballBody.posX < OUT_MIN_X || ballBody.posX > OUT_MAX_X || -ballBody.posY < OUT_MIN_Y || -ballBody.posY > OUT_MAX_Y)) {
                // off the table: reported as a contact with offTableNode
                stop(ballBody);
                if (preview) {
                    ballBody.sunk = true;
                } else {
                    ballBody.removed = true;
                    ballBody.outOfPlay = true;
                    ballBody.potted = true;
                    ballBody.leftTable = true;
                    GameState.handleShotEvent(ballBody, offTableNode);
                }
                report(ballBody, offTableNode, null, preview);
                touched = true;
            }
        }
        return touched;
    }

    /**
     * Contacts of moving body b (ball itself or its ghost) with the other balls in play closer than
     * gap to it; the mask of the balls (1 << number) of those that happened.
     */
    private static int ballContacts(EffectNode list, EffectNode ball, EffectNode ballBody, int gap, boolean preview) {
        int touched = 0;
        for (EffectNode other = list; other != null && other.number <= 15; other = other.next) {
            if (other == ball || other.removed || other.jumpTime > 0) {
                continue;
            }
            long dx = other.posX - ballBody.posX;
            long dy = other.posY - ballBody.posY;
            long distanceSquared = dx * dx + dy * dy;
            if (distanceSquared >= (long) (DIAMETER + gap) * (DIAMETER + gap)) {
                continue;
            }
            int distance = (int) Rng.sqrt(distanceSquared);
            int nx;
            int ny;
            if (distance == 0) {
                nx = ballBody.velocity[0];
                ny = ballBody.velocity[1];
            } else {
                nx = (int) ((dx << 14) / distance);
                ny = (int) ((dy << 14) / distance);
            }
            long v1x = (long) ballBody.velocity[0] * ballBody.speed >> 14;
            long v1y = (long) ballBody.velocity[1] * ballBody.speed >> 14;
            long v2x = 0;
            long v2y = 0;
            if (!preview) {
                v2x = (long) other.velocity[0] * other.speed >> 14;
                v2y = (long) other.velocity[1] * other.speed >> 14;
            }
            // approach speed along the centre line
            long closing = ((v1x - v2x) * nx + (v1y - v2y) * ny) >> 14;
            // separate the two (the struck ball stands still in the preview)
            int overlap = DIAMETER - distance;
            if (preview) {
                ballBody.posX -= (int) ((long) nx * overlap >> 14);
                ballBody.posY -= (int) ((long) ny * overlap >> 14);
            } else if (overlap > 0) {
                ballBody.posX -= (int) ((long) nx * (overlap + 1 >> 1) >> 14);
                ballBody.posY -= (int) ((long) ny * (overlap + 1 >> 1) >> 14);
                other.posX += (int) ((long) nx * (overlap + 1 >> 1) >> 14);
                other.posY += (int) ((long) ny * (overlap + 1 >> 1) >> 14);
            }
            if (closing <= 0) {
                continue;
            }
            if (!preview) {
                // the struck ball first, the moving one second: handleShotEvent's to carries the speed
                GameState.handleShotEvent(other, ballBody);
            }
            long impulse = closing * (16384 + BALL_BOUNCE) >> 15;
            long bx = v1x - (impulse * nx >> 14);
            long by = v1y - (impulse * ny >> 14);
            // follow or draw of a shot takes hold at its first ball contact
            if (!ballBody.collided) {
                ballBody.collided = true;
                int follow = (int) (((long) ballBody.spin[0] * ballBody.velocity[0] + (long) ballBody.spin[1] * ballBody.velocity[1]) >> 14);
                long extra = (long) follow * FOLLOW_SHARE >> 14;
                bx += extra * ballBody.velocity[0] >> 14;
                by += extra * ballBody.velocity[1] >> 14;
                Rng.set(ballBody.spin, 0, 0);
            }
            ballBody.bounceCount++;
            if (preview) {
                // only the direction of the struck ball is shown
                Rng.set(other.velocity, nx, ny);
            } else {
                other.bounceCount++;
                setMotion(other, v2x + (impulse * nx >> 14), v2y + (impulse * ny >> 14));
                if (other.speed < REST_SPEED) {
                    stop(other);
                } else {
                    other.moving = true;
                }
            }
            setMotion(ballBody, bx, by);
            if (ballBody.speed < REST_SPEED) {
                stop(ballBody);
                if (preview) {
                    // a ghost that stops dead still shows its direction
                    Rng.set(ballBody.velocity, (int) bx, (int) by);
                    Rng.normalize(ballBody.velocity);
                }
            }
            lastHit = other;
            report(ballBody, other, other, preview);
            touched |= 1 << ball.number | 1 << other.number;
        }
        return touched;
    }

    /** Contacts of body b with the cushion segments; rail ends that are markers act as knuckles. */
    private static boolean cushionContacts(EffectNode b, boolean preview) {
        boolean touched = false;
        EffectNode[] list = segments;
        if (list == null) {
            return false;
        }
        for (int i = 0; i < list.length; i++) {
            EffectNode seg = list[i];
            if (seg == null) {
                continue;
            }
            long sx = seg.end[0] - seg.startPos[0];
            long sy = seg.end[1] - seg.startPos[1];
            long px = b.posX - seg.startPos[0];
            long py = b.posY - seg.startPos[1];
            long lengthSquared = sx * sx + sy * sy;
            if (lengthSquared == 0) {
                continue;
            }
            long along = px * sx + py * sy;
            long cx;
            long cy;
            EffectNode hit = seg;
            if (along <= 0) {
                cx = seg.startPos[0];
                cy = seg.startPos[1];
                hit = markerAt(seg.startPos[0], seg.startPos[1], seg);
            } else if (along >= lengthSquared) {
                cx = seg.end[0];
                cy = seg.end[1];
                hit = markerAt(seg.end[0], seg.end[1], seg);
            } else {
                cx = seg.startPos[0] + sx * (along >> 14) / (lengthSquared >> 14);
                cy = seg.startPos[1] + sy * (along >> 14) / (lengthSquared >> 14);
            }
            long dx = b.posX - cx;
            long dy = b.posY - cy;
            long distanceSquared = dx * dx + dy * dy;
            if (distanceSquared >= (long) RADIUS * RADIUS) {
                continue;
            }
            int distance = (int) Rng.sqrt(distanceSquared);
            int nx;
            int ny;
            if (distance == 0) {
                nx = -b.velocity[0];
                ny = -b.velocity[1];
            } else {
                nx = (int) ((dx << 14) / distance);
                ny = (int) ((dy << 14) / distance);
            }
            // push out to touching distance
            b.posX += (int) ((long) nx * (RADIUS - distance) >> 14);
            b.posY += (int) ((long) ny * (RADIUS - distance) >> 14);
            if (b.speed <= 0) {
                continue;
            }
            long vx = (long) b.velocity[0] * b.speed >> 14;
            long vy = (long) b.velocity[1] * b.speed >> 14;
            long into = (vx * nx + vy * ny) >> 14;
            if (into >= 0) {
                continue;
            }
            if (!preview) {
                GameState.handleShotEvent(b, hit);
            }
            long bounce = -into * (16384 + CUSHION_BOUNCE) >> 14;
            vx += bounce * nx >> 14;
            vy += bounce * ny >> 14;
            // english runs the ball along the cushion, then half of it is spent
            if (b.english != 0) {
                long kick = (long) b.english * ENGLISH_SPEED;
                vx += kick * -ny >> 14;
                vy += kick * nx >> 14;
                b.english /= 2;
            }
            // a cushion takes half of the spin
            b.spin[0] /= 2;
            b.spin[1] /= 2;
            b.cushionCount++;
            setMotion(b, vx, vy);
            if (b.speed < REST_SPEED) {
                stop(b);
            }
            report(b, hit, null, preview);
            touched = true;
        }
        return touched;
    }

    /** The marker (kind 16) at x, y, or seg when the point is no rail end. */
    private static EffectNode markerAt(int x, int y, EffectNode seg) {
        if (markers != null) {
            for (int i = 0; i < markers.length; i++) {
                EffectNode m = markers[i];
                if (m != null && m.posX == x && m.posY == y) {
                    return m;
                }
            }
        }
        return seg;
    }

    /** Body b drops into a pocket (GameState.pocketNodes) it reaches. */
    private static boolean pocketContacts(EffectNode ball, EffectNode ballBody, boolean preview) {
        EffectNode[] pockets = GameState.pocketNodes;
        if (pockets == null) {
            return false;
        }
        for (int i = 0; i < pockets.length; i++) {
            EffectNode pocket = pockets[i];
            if (pocket == null || pocket.kind != 2) {
                continue;
            }
            long dx = ballBody.posX - pocket.posX;
            long dy = ballBody.posY - pocket.posY;
            long mx = ballBody.posX - pocket.startPos[0];
            long my = ballBody.posY - pocket.startPos[1];
            if (dx * dx + dy * dy >= (long) POCKET_REACH * POCKET_REACH
                    && mx * mx + my * my >= (long) MOUTH_REACH * MOUTH_REACH) {
                continue;
            }
            stop(ballBody);
            if (preview) {
                ballBody.sunk = true;
            } else {
                ballBody.removed = true;
                ballBody.outOfPlay = true;
                ballBody.potted = true;
                ballBody.completed = true;
                ballBody.inPocket = true;
                ballBody.target = pocket;
                ballBody.posX = pocket.posX;
                ballBody.posY = pocket.posY;
                GameState.handleShotEvent(ballBody, pocket);
            }
            report(ballBody, pocket, null, preview);
            return true;
        }
        return false;
    }

    /** Records a contact of body b with node what in contact (kind and side = what's kind). */
    private static void report(EffectNode b, EffectNode touchedNode, EffectNode struck, boolean preview) {
        if (contact == null) {
            contact = new EffectNode(0);
        }
        int type = touchedNode != null ? touchedNode.kind : 0;
        contact.kind = type;
        contact.contactKind = type;
        contact.target = touchedNode;
        if (struck != null) {
            lastHit = struck;
        }
    }

    /** Sets velocity (unit) and speed from the vector vx, vy; a zero vector keeps the direction. */
    private static void setMotion(EffectNode b, long vx, long vy) {
        long length = Rng.sqrt(vx * vx + vy * vy);
        if (length == 0) {
            b.speed = 0;
            return;
        }
        b.velocity[0] = (int) ((vx << 14) / length);
        b.velocity[1] = (int) ((vy << 14) / length);
        b.speed = (int) (length > Integer.MAX_VALUE ? Integer.MAX_VALUE : length);
    }

    private static void stop(EffectNode b) {
        b.speed = 0;
        b.english = 0;
        b.jumpTime = 0;
        Rng.set(b.spin, 0, 0);
        if (b.owner == null) {
            b.moving = false;
        }
    }
}
