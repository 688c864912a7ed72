import javax.microedition.lcdui.Graphics;

/**
 * A node of the table: a ball, a pocket, a cushion segment, a marker or the camera cursor, kept
 * in linked lists and static pools, with the motion and contact simulation of the balls.
 */
final class EffectNode {
    /**
     * true = ball out of play (unplaced or, inferred, potted); setupFormation sets false on placed
     * balls; resetTurn/buildRankTable count only !active.
     */
    boolean active;
    /**
     * static spare node of the class; callers only release() and null it (freeResources,
     * releaseAllAssets); may stay null.
     */
    static EffectNode activeNode;
    /**
     * optional int[2] physics work vector; resetMatchState zeroes it only when non-null.
     */
    int[] auxVec;
    /**
     * static head of the ball list that simulate advances; callers never set it (drawTrajectory
     * passes it to simulate), so the class must.
     */
    static EffectNode balls;
    /**
     * static EffectNode[] of extra cushion segments; loadTables makes it length 0, freeResources
     * releases entries and nulls it.
     */
    static EffectNode[] bonusSegments;
    /**
     * per-ball physics counter, zeroed by resetMatchState; no reader outside the class.
     */
    int bounceCount;
    /**
     * per-ball physics flag, cleared by resetMatchState; no reader outside the class.
     */
    boolean collided;
    /**
     * set by the class when a ball is done (inferred: potted); lesson/trick states require
     * effects[i].completed for success.
     */
    boolean completed;
    /**
     * static record of the last contact simulate found (null until one); callers read .kind (1 ball,
     * 8/16 cushion) and .side, also on cached frames.
     */
    static EffectNode contact;
    /**
     * static EffectNode[n][2] of contact pairs; resetMatchState nulls [i][0] and [i][1] for every i,
     * so it must be non-null.
     */
    static EffectNode[][] contactPairs = new EffectNode[0][2];
    /**
     * per-ball flag set by the class; on the cue ball callers treat it as a foul like potting ball 0
     * (msgs 666/634); cleared after each turn/respot.
     */
    boolean currentSprite;
    /**
     * per-ball physics counter (inferred: cushions touched), zeroed by resetMatchState; no reader
     * outside the class.
     */
    int cushionCount;
    /**
     * int[2] physics work vector, zeroed by resetMatchState.
     */
    int[] deltaVec = new int[2];
    /**
     * int set to 3 (100 >> 5) on balls at creation; no reader outside the class.
     */
    int depth;
    /**
     * int[2] Q14 unit direction of a cushion segment (end - start, normalized) set in createSprite.
     */
    int[] direction = new int[2];
    /**
     * 1 for balls, 2 for cameraNode (fixed screen position); no reader outside the class (syncView
     * may use it).
     */
    int drawMode;
    /**
     * flag cleared when the cue ball/camera node is put in hand or nodeB is moved; no reader outside
     * the class.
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
     * per-ball flag set by the class (inferred: ball potted/leaving); balls with kind 1 and
     * !fadeTimer count as on the table; respot clears it.
     */
    boolean fadeTimer;
    /**
     * animation id for the node's view (callers set it with view.setAnimation: 0 idle, 5..8 balls);
     * cameraNode.frameSet == 1 makes view play 1.
     */
    int frameSet;
    /**
     * preview copy of a ball (no view) that launchBall/simulate move for the aim trace; callers never
     * create it, so ball nodes need one from the class.
     */
    EffectNode ghost;
    /**
     * static node of the class; callers only release() and null it; may stay null.
     */
    static EffectNode headNode;
    /**
     * flag set false on balls at creation; no reader outside the class.
     */
    boolean hit;
    /**
     * per-ball physics counter, zeroed by resetMatchState; no reader outside the class.
     */
    int idleTicks;
    /**
     * id of the node's image: ball number for balls, 66 for cameraNode; applyStep tests from.imageId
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
     * special); applyStep switches on to.kind, eventType = kind.
     */
    int kind;
    /**
     * static node new EffectNode(256) made in loadTables; as a contact target it gives eventType 256;
     * released/nulled by callers.
     */
    static EffectNode largePool;
    /**
     * static ball struck in the last contact of simulate (read when contact.kind == 1: posX/Y,
     * velocity, screenX/Y, number).
     */
    static EffectNode lastHit;
    /**
     * flag cleared on the cue ball after a turn (empty shot or flagBits bit 0 clear); no reader
     * outside the class.
     */
    boolean lastTick;
    /**
     * static EffectNode[12] of cushion point nodes (kind 16) filled by createSprite; released and
     * nulled by callers.
     */
    static EffectNode[] markers;
    /**
     * per-ball flag set by the class; a slot whose ball has moveCount && !currentSprite is skipped as
     * already done (target check).
     */
    boolean moveCount;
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
     * link to the next node in the ball list (firstItem/activePiece = ball 0 first); walks stop at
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
     * static node of the class; callers only release() and null it; may stay null.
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
     * screen x in pixels = GameState.tileToScreenX(posX) for balls (refreshed by syncView); fixed for
     * cameraNode.
     */
    int screenX;
    /**
     * screen y in pixels = GameState.tileToScreenY(posY) for balls (refreshed by syncView); fixed for
     * cameraNode.
     */
    int screenY;
    /**
     * static EffectNode[24] of cushion segments (kind 8): slots 0..17 pocket parts, 18..23 rails
     * (applyStep counts rail hits).
     */
    static EffectNode[] segments;
    /**
     * flag cleared on every list node by setupFormation; no reader outside the class.
     */
    boolean selected;
    /**
     * flag set true on cameraNode when the cue ball is taken in hand; no reader outside the class.
     */
    boolean showing;
    /**
     * read on EffectNode.contact: 1, 8 or 16 (8/16 = cushion contact, sets nearCushion); other values
     * end the trace.
     */
    int side;
    /**
     * static node new EffectNode(128) made in loadTables; as a contact target it gives eventType 128
     * (for ball 0 handled like a pot).
     */
    static EffectNode smallPool;
    /**
     * flag written at ball creation (ends false); no reader outside the class.
     */
    boolean solid;
    /**
     * static node of the class; callers only release() and null it; may stay null.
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
     * node state code: 0 at creation, 3 when placed, respotted or in hand; no reader outside the
     * class.
     */
    int state;
    /**
     * per-ball physics counter, zeroed by resetMatchState; no reader outside the class.
     */
    int stepCount;
    /**
     * set on a ghost when it is potted during simulate; drawTrajectory stops the trace then.
     */
    boolean sunk;
    /**
     * static node of the class; callers only release() and null it; may stay null.
     */
    static EffectNode tailNode;
    /**
     * pocket node (one of GameState.explosions) the ball entered; cleared to null when
     * placed/respotted; trick states compare it.
     */
    EffectNode target;
    /**
     * cue-ball timer zeroed at the turn result; no reader outside the class.
     */
    int timer;
    /**
     * int[2] Q14 unit direction of motion (launchBall copies the normalized aim; size is in speed);
     * read for the trace end lines.
     */
    int[] velocity = new int[2];
    /**
     * SpriteView drawing the node (balls from assignSprites, cameraNode); null on ghosts/segments;
     * applyStep ignores from without one.
     */
    SpriteView view;
    /**
     * int zeroed on the cue ball in hand / at the turn result; no reader outside the class.
     */
    int vx;
    /**
     * int zeroed on the cue ball in hand / at the turn result; no reader outside the class.
     */
    int vy;

    EffectNode(int value) {
        // gap: node of kind value (1 ball, 2 pocket, 8 segment, 16 marker, 128/256 special, 512
        // cursor/camera); allocate its int[2] vectors, used at once.
    }

    static int compareDistance(int value, EffectNode node1, EffectNode node2) {
        // gap: value below bound value (a distance) when ball node1 (the cue ghost) can reach node2,
        // else value or more; aimAtTarget aims only when below.
        return 0;
    }

    static boolean isBlocked(EffectNode node) {
        // gap: true when node at its current posX/posY overlaps another ball in play; callers retry
        // random/stepped spots until false.
        return false;
    }

    void nudge(int value1, int value2) {
        // gap: move the node by value1, value2 (Q14) added to posX/posY (ball push 81920; random
        // jitter in randomizePositions).
    }

    void release() {
        // gap: drop the node's references (view, ghost, vectors) before callers null it; must be safe
        // to call twice on one node.
    }

    static void resetAll() {
        // gap: reset static simulation state (contact, lastHit, counters) before a trace and right
        // after launch, keeping the launch velocity/spin.
    }

    void setPosition(int value1, int value2) {
        // gap: set posX = value1, posY = value2 (Q14); screen position is refreshed by callers or
        // syncView.
    }

    static int simulate(EffectNode node, int value, boolean flag) {
        // gap: advance list node with step budget value (flag = preview); contact: set
        // contact/lastHit, call GameState.applyStep, return budget >= 0; else < 0.
        return -1;
    }

    void syncView() {
        // gap: set screenX/Y from posX/posY (tileToScreenX/Y) and move view there; fixed nodes
        // (cameraNode) keep theirs; must accept view == null.
    }
}
