/*
 * Draws the in-play screen of a billiards game and prepares each shot. drawTrajectory runs the
 * physics on the cue ball's ghost to trace the aim guide. launchBall sets velocity and spin for
 * both that preview and a real shot. The other draw methods render the power bar, balls with
 * shadows and trails, the table overlay, player panels, HUD, shot controls and inventory.
 * Everything shares the static fields below. The guide path, ghost position and clip window are
 * kept between frames and rebuilt only when the aim changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all the helpers read and write one shared set of game state rather
 * than anything held by the canvas instance.
 */
public final class GameState extends Canvas implements Runnable, DataTables
{
    public static int gameState;
    public static short [][] cellStates;
    static int lastKeyPress;
    static int countDown;
    static int [] bufferOffsets;
    static int [] buffer = new int [100];
    static int holdingKey;
    static int menuHead;
    static int menuStart;
    static int firstSlot;
    static int lastTick;
    static boolean paused = false;
    static boolean paused2 = false;
    static int fadeTimer;
    static boolean active = true;
    static int lastSelection = -1;
    static final int [] buttonIds = {5, 7, 8, 38, 42};
    static final int [] altKeys;
    static final int [][] dirKeyMap;
    static boolean settingsChanged;
    static int frameCount;
    static SpriteSheet shadowSprite;
    static SpriteSheet markerSprite;
    static SpriteView hintEffect;
    static boolean ballInHand;
    static boolean targetMarked;
    static boolean spinHintShown;
    static boolean shadowsHidden;
    static int panelState;
    static int messageId;
    static boolean curvedShots;
    static int shotType;
    static boolean restrictedArea;
    /**
     * Shot power in 14-bit fixed point, where 16384 is full power; drawPowerBar clamps it to that
     * ceiling in place.
     */
    static int shotPower;
    static int currentPlayer;
    static boolean previewShot;
    static Entity heldBall;
    static Entity hitBall;
    static boolean waiting;
    static boolean jumpShot;
    static int hitCount;
    static int [] hitList;
    static boolean ballPocketed;
    static boolean aimDirty;
    static int hitEndX;
    static int hitEndY;
    static int ghostX;
    static int ghostY;
    static int ghostEndX;
    static int ghostEndY;
    static int targetNumber;
    static int [] aimDirection;
    /**
     * Index 0 is the sideways spin offset and index 1 the vertical one; for the cue ball a
     * positive index 1 sets backSpin, and each is divided by ten before becoming spin.
     */
    static int [] spinOffset;
    static int selectedItem;
    static int [] playerCharacters;
    static int [] iconCounts;
    static SpriteView [][] playerIcons;
    public static int stageIndex;
    static boolean backSpin;
    static boolean sideSpin;
    static int renderQuality;
    static Entity cueBall;
    public static boolean nearCushion;
    public static short [] playerScores;
    static int guideScale;
    static int guideLength;
    static int pathCount;
    /**
     * Interleaved x,y screen points of the curved guide, starting at the cue ball; drawTrajectory
     * adds points only while pathCount is below 298, so 298 entries are enough.
     */
    static int [] pathPoints;
    /**
     * Guide budget for the trace: pixels in straight or jump mode, but reduced by squared step
     * lengths in curved mode; -1 marks a guide that was shortened by clipping.
     */
    static int guideRemaining;
    static int aimAngle;
    static boolean clipped;
    /**
     * Slot 0 is the clip x and slot 2 the clip width once clipped is set; before that test, slot 2
     * briefly holds ghostX.
     */
    static int [] clipRect;
    static int tutorialStep;
    static boolean panelHidden;
    static int [] nodeQueue;
    static int nodeIndex;
    static boolean spinAdjusting;
    static int frameCounter;
    static int messageTimer;
    static int screenWidth;
    static Graphics screenGraphics;
    static SpriteSheet [] fonts;
    static int gameMode;
    static int playMode;
    static int opponentCharacter;
    static int [] itemCounts;
    static boolean railHit;

    private static void drawLine(Graphics g,
            int x1,
            int y1,
            int x2,
            int y2,
            int color,
            int alpha,
            int density)
    {
        // With drawRest true the dash loop is skipped, so this draws one solid line with each end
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
            boolean drawRest)
    {
        // The length is taken before normalizing, because normalize rewrites delta into a unit
        // vector.
        int[] delta = FixedMath.vector(
                (x2 - x1) << 14,
                (y2 - y1) << 14);
        int len = FixedMath.length(delta);
        FixedMath.normalize(delta);

        // A 3.5 pixel step along the line; it is both the end inset and the length of each dash
        // and each gap.
        int dx = 57344 * delta[0] >> 14;
        int dy = 57344 * delta[1] >> 14;

        int ax1 = (x1 << 14) + dx;
        int ay1 = (y1 << 14) + dy;

        int bx2 = (x2 << 14) - dx;
        int by2 = (y2 << 14) - dy;

        if (!drawRest)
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
                Gfx.drawLine(g, ax1 >> 14,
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
        Gfx.drawLine(g, ax1 >> 14,
                ay1 >> 14,
                bx2 >> 14,
                by2 >> 14, color);
    }

    //-------------------------------------------------------------------------

    static void drawTrajectory(Graphics graphics)
    {
        // The path, ghost point and clip window are cached in statics. Without a change in aim
        // they are redrawn as they were last computed.
        if (aimDirty || Core.aimChanged())
        {
            int hits = 0;
            // Step budget carried between Entity.simulate calls; it returns to 50 whenever
            // simulate returns a negative value.
            int step = 50;
            // simulate the shot on the ghost ball
            launchBall(cueBall.ghost, true, shotType);
            // Set to nonzero so the trace loop runs at least once.
            Entity.moving = 1;
            int offsetX = 0;
            int offsetY = 0;
            if (curvedShots && !jumpShot)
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
            while (Entity.moving != 0 && hits < 1 && guideRemaining > 0)
            {
                if (curvedShots && !jumpShot)
                {
                    int px = toScreenX(cueBall.ghost.posX);
                    int py = toScreenY(cueBall.ghost.posY);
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
                            cueBall.ghost.posY = screenToWorldY(py);
                            cueBall.ghost.posX = screenToWorldX(px);
                        }
                        pathPoints[pathCount++] = px;
                        pathPoints[pathCount++] = py;
                        guideRemaining -= distSqr;
                    }
                }
                // Cleared so that after simulate it shows only whether something is still moving.
                Entity.moving = 0;
                step = Entity.simulate(Entity.balls, step, true);
                if (cueBall.ghost.sunk)
                {
                    break;
                }
                // A non-negative result is handled as a contact, whose details come from
                // Entity.contact and Entity.lastHit.
                if (step >= 0)
                {
                    if (Entity.contact.kind == 1)
                    {
                        hitBall = Entity.lastHit;
                        // End of the struck ball's direction line, scaled by guideScale;
                        // velocity[1] goes with posX and velocity[0] with posY, the same pairing
                        // used for the ghost below.
                        hitEndX = toScreenX(hitBall.posX + hitBall.velocity[1] * guideScale);
                        hitEndY = toScreenY(hitBall.posY + hitBall.velocity[0] * guideScale);
                        offsetX = 0;
                        // One-pixel nudges to the ghost marker depending on where the struck ball
                        // lies relative to the ghost.
                        if (hitBall.posY < cueBall.ghost.posY)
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
                        if (hitBall.posX < cueBall.ghost.posX || hitBall.posY >> 14 == cueBall.ghost.posX >> 14)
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
                    if (Entity.contact.side != 1 && Entity.contact.side != 8 && Entity.contact.side != 16)
                    {
                        hits = 1;
                    }
                    else
                    {
                        nearCushion = Entity.contact.side == 8 || Entity.contact.side == 16;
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
            ghostX = toScreenX(cueBall.ghost.posX);
            ghostY = toScreenY(cueBall.ghost.posY);
            ghostX += offsetX;
            ghostY += offsetY;
            Entity ghost;
            // The ghost's onward line is drawn only above speed 16384; slower ghosts get a
            // zero-length line at their own point.
            if ((ghost = cueBall.ghost).speed > 16384)
            {
                ghostEndX = toScreenX(ghost.posX + ghost.velocity[1] * guideScale);
                ghostEndY = toScreenY(ghost.posY + ghost.velocity[0] * guideScale);
            }
            else
            {
                ghostEndX = ghostX;
                ghostEndY = ghostY;
            }
            if (!curvedShots || jumpShot)
            {
                clipRect[0] = cueBall.screenX;
                clipRect[2] = ghostX;
                int reach;
                // In straight and jump modes the guide may end before the ghost. reach is the
                // horizontal extent of the budget. If the ghost is farther, the clip keeps a band
                // 2 * reach + 1 wide centred on the cue ball: cue x 50 and reach 40 show x 10 to
                // 90. Setting guideRemaining to -1 then hides the marker and contact lines.
                if ((reach = FixedMath.abs(FixedMath.cos(aimAngle) * guideRemaining >> 12) + 1)
                        < FixedMath.abs(clipRect[2] - clipRect[0]))
                {
                    clipRect[0] -= reach;
                    clipRect[2] = (reach << 1) + 1;
                    clipped = true;
                    guideRemaining = -1;
                }
            }
        }
        // Table bounds in world units; taking the smaller corner and the absolute sizes keeps the
        // clip right whatever direction toScreenX and toScreenY run.
        int left = toScreenX(-212992);
        int top = toScreenY(196608);
        int right = toScreenX(-3129344);
        int bottom = toScreenY(1703936);
        SpriteSheet.clip(graphics, left < right ? left : right, top < bottom ? top : bottom,
                FixedMath.abs(left - right), FixedMath.abs(top - bottom));
        if (clipped)
        {
            // Narrows to the band found above, over the full 240 pixel height.
            SpriteSheet.clip(graphics, clipRect[0], 0, clipRect[2], 240);
        }
        // Straight shots get a solid line, jump shots a dashed one, curved shots the stored
        // polyline.
        if (!curvedShots && !jumpShot)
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
                Gfx.drawLine(graphics, pathPoints[i], pathPoints[i + 1], pathPoints[i + 2], pathPoints[i + 3], 16777215);
            }
            // After the loop i points at the last stored point, so this joins it to the ghost;
            // with only the start point stored it runs from the cue ball.
            Gfx.drawLine(graphics, pathPoints[i], pathPoints[i + 1], ghostX, ghostY, 16777215);
        }
        // Entity.contact is static and keeps the last simulated contact, so on cached frames this
        // test uses the contact from the last trace.
        if (guideRemaining >= 0 && Entity.contact != null
                && (Entity.contact.kind == 1 || Entity.contact.kind == 8 || Entity.contact.kind == 16))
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
                    color = Core.blendColor(64, DataTables.altBallColors[number], 16777215);
                }
                else
                {
                    color = Core.blendColor(64, DataTables.ballColors[number], 16777215);
                }
                Gfx.drawLine(graphics, hitBall.screenX, hitBall.screenY, hitEndX, hitEndY, color);
            }
            // Clip is reset first so the marker is not cut at the table edge or the clip band.
            resetClip(graphics);
            markerSprite.drawFrame(graphics, 10, ghostX, ghostY, 0);
        }
        // Covers the case where the band was set but the marker branch did not reset it.
        if (clipped)
        {
            resetClip(graphics);
        }
        // The ghost's speed is cleared on every call, including frames that reuse the cached path.
        cueBall.ghost.speed = 0;
    }

    static void drawPowerBar(Graphics graphics)
    {
        int x = Core.itemX(12);
        int y = Core.itemY(12);
        int width = Core.itemWidth(12);
        int height = Core.itemHeight(12);
        // Clamps the shared value, so callers later see at most 16384.
        if (shotPower > 16384)
        {
            shotPower = 16384;
        }
        drawLayoutItem(14, 0, 0, false);
        // The fill shows through a clip whose width is proportional to power: width 100 and
        // shotPower 8192 show 50 pixels, starting 2 pixels in.
        SpriteSheet.clip(graphics, x + 2, y, shotPower * width / 16384, height);
        drawLayoutItem(15, 5, 0, false);
        resetClip(graphics);
    }

    // draws a ball, with a fading trail when it moves fast
    private static void drawBall(Graphics graphics, Entity ball)
    {
        ball.syncView();
        // The on-screen move since the last frame, read before the view is updated and drawn,
        // gives the trail's length and direction.
        int moveX = ball.view.x - ball.view.prevX;
        int moveY = ball.view.y - ball.view.prevY;
        ball.view.update();
        ball.view.draw(graphics);
        // Trails appear only above speed 400 and when renderQuality is exactly 550.
        if (ball.speed > 400 && renderQuality == 550)
        {
            int[] dir;
            FixedMath.normalize(dir = FixedMath.vector(moveX << 14, moveY << 14));
            int dist;
            // Trail is twice the pixel move; the cue ball gets dist * 3 / 2 * 2 in integer steps.
            // A 5 pixel move gives 10 for an object ball and 14 for the cue ball.
            int trail = (dist = FixedMath.sqrt(moveX * moveX + moveY * moveY)) * 2;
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
        int left = toScreenX(-212992);
        int top = toScreenY(196608);
        int right = toScreenX(-3129344);
        int bottom = toScreenY(1703936);
        SpriteSheet.clip(graphics, left < right ? left : right, top < bottom ? top : bottom,
                FixedMath.abs(left - right), FixedMath.abs(top - bottom));
        // shadows, shifted away from the light
        for (Entity ball = cueBall; ball != null && ball.number <= 15; ball = ball.next)
        {
            // A ball held in hand casts no shadow.
            if (!ball.removed && (ball != heldBall || !ballInHand))
            {
                int posY = ball.posY;
                int posX = ball.posX;
                // The offset grows with distance from the fixed light point, divided down into
                // pixels below.
                int shiftX = posY - lightPosY;
                int shiftY = -posX - lightPosX;
                int shadowX = toScreenX(posX) + (shiftX / 18 >> 14);
                int shadowY = toScreenY(posY) + (shiftY / 30 >> 14);
                // During a cue ball jump the shadow drops away along a sine of jumpTime, so it
                // separates from the ball and rejoins it as the jump ends.
                if (ball.jumpTime > 0 && ball.number == 0)
                {
                    shadowY += FixedMath.abs(FixedMath.sin(ball.jumpTime * 2048 / (ball.jumpDuration * 3)) * 15 >> 12);
                }
                if (!ball.removed && !shadowsHidden)
                {
                    shadowSprite.drawFrame(graphics, 0, shadowX, shadowY, 0);
                }
            }
        }
        // Shadows stay inside the table, but balls are drawn unclipped.
        resetClip(graphics);
        for (Entity ball = cueBall; ball != null && ball.number <= 15; ball = ball.next)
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
        // Marks only the ball whose number equals targetNumber; 0 marks none.
        if (targetMarked && targetNumber > 0)
        {
            for (Entity ball = cueBall; ball != null && ball.number <= 15; ball = ball.next)
            {
                if (!ball.removed && targetNumber == ball.number)
                {
                    int markX = ball.view.x - 1;
                    int markY = ball.view.y + 1;
                    markerSprite.drawFrame(graphics, 10, markX, markY, 0);
                }
            }
        }
    }

    static void drawPlayfield(Graphics graphics)
    {
        // All fills use one shade, blended 63 of the way between black and 16777215.
        graphics.setColor(Core.blendColor(63, 0, 16777215));
        if (gameMode == 1)
        {
            // With restrictedArea in gameMode 1 nothing is filled; every 9th frame the hint
            // animation restarts at a fixed spot. The clip is reset before returning.
            if (restrictedArea)
            {
                int x1 = toScreenX(-2359296) + 1;
                int y1 = toScreenY(1703936);
                int x2 = toScreenX(-3129344) + 1;
                int y2 = toScreenY(196608) - 1;
                int hintX = toScreenX(-2359296);
                int hintY = toScreenY(950272);
                SpriteSheet.clip(graphics, x2 < x1 ? x2 : x1, y2 < y1 ? y2 : y1,
                        FixedMath.abs(x2 - x1) + 1, FixedMath.abs(y2 - y1));
                if (frameCounter % 9 == 0)
                {
                    hintEffect.restart();
                    hintEffect.setAnimation(4);
                    hintEffect.setPosition(hintX - 2, hintY + 1 + 37);
                }
                resetClip(graphics);
                return;
            }
            int x1 = toScreenX(-3129344);
            int y1 = toScreenY(196608);
            int x2 = toScreenX(-212992) - 1;
            int y2 = toScreenY(1703936) + 1;
            SpriteSheet.fillRect(graphics, x1 < x2 ? x1 : x2, y1 < y2 ? y1 : y2,
                    FixedMath.abs(x1 - x2), FixedMath.abs(y1 - y2));
            return;
        }
        // Other modes fill from the far x edge to either the restricted line or the table edge,
        // depending on restrictedArea.
        int x1 = toScreenX(-3129344);
        int y1 = toScreenY(196608);
        int x2 = toScreenX(restrictedArea ? -2359296 : -212992) - 1;
        int y2 = toScreenY(1703936) + 1;
        SpriteSheet.fillRect(graphics, x1 < x2 ? x1 : x2, y1 < y2 ? y1 : y2,
                FixedMath.abs(x1 - x2), FixedMath.abs(y1 - y2));
    }

    static void resolveChain()
    {
        // Queue starts with node 0; the loop ends only when the entry at nodeIndex is -1, so
        // visitNode must advance nodeIndex or write that sentinel.
        nodeIndex = 0;
        nodeQueue[0] = 0;
        visitNode(0, 0);
        while (nodeQueue[nodeIndex] != -1)
        {
            visitNode(nodeQueue[nodeIndex], 1);
        }
    }

    static void drawPlayerScores(boolean alignLeft)
    {
        // Anchors combine Graphics LEFT or RIGHT with TOP, so the text hangs from y 121 at either
        // screen edge.
        int x = alignLeft ? 3 : 317;
        Gfx.drawText(screenGraphics, fonts, null,
                new StringBuffer().append("P1:").append(playerScores[0]).append("  P2:").append(playerScores[1]).toString(), 0,
                x, 121, (alignLeft ? 4 : 8) | 0x10);
    }

    static void drawPlayerPanel(Graphics graphics)
    {
        // Name labels are 336 plus a character index. Player 2 uses opponentCharacter in playMode
        // 5 stage 3, and in playMode 3 its own character mapped through Core.characterIndex.
        if (currentPlayer == 1)
        {
            int nameId;
            if (playMode != 3)
            {
                if (playMode == 5 && stageIndex == 3)
                {
                    nameId = 336 + Core.characterIndex(opponentCharacter);
                }
                else
                {
                    nameId = 336 + playerCharacters[1];
                }
            }
            else
            {
                nameId = 336 + Core.characterIndex(playerCharacters[1]);
            }
            if (gameMode != 5)
            {
                drawLayoutItem(3, 0, 0, false);
            }
            drawLayoutItem(2, 0, 0, false);
            Core.drawLabel(10, nameId);
        }
        else
        {
            if (gameMode != 5)
            {
                drawLayoutItem(1, 0, 0, false);
            }
            int nameId = 336 + playerCharacters[0];
            drawLayoutItem(0, 0, 0, false);
            Core.drawLabel(9, nameId);
        }
        // With panelHidden only the frame and name are drawn.
        if (panelHidden)
        {
            return;
        }
        if (gameMode != 4 && gameMode != 3 && gameMode != 5)
        {
            int item = 7;
            if (currentPlayer == 1)
            {
                item = 8;
            }
            drawLayoutItem(item, 0, 0, false);
        }
        // Icons show only when panelState equals this player's ready state. Each plays its opening
        // animation, then switches to 18 + i and is just drawn after that.
        if (panelState == DataTables.panelReadyState[currentPlayer])
        {
            for (int i = 0; i < iconCounts[currentPlayer]; i++)
            {
                playerIcons[currentPlayer][i].draw(graphics);
                if (playerIcons[currentPlayer][i].animation < 18)
                {
                    playerIcons[currentPlayer][i].update();
                    if (playerIcons[currentPlayer][i].isFinished())
                    {
                        playerIcons[currentPlayer][i].setAnimation(18 + i);
                    }
                }
            }
        }
    }

    static void drawHud(Graphics graphics)
    {
        // Target display for gameMode 2: target 9 picks frame 1 and cell value 121, others 120.
        // The number shown is one less, floored at 0, so target 9 shows 8 and target 0 shows 0.
        if (playMode != 4 && gameMode == 2)
        {
            int frame = 2;
            if (targetNumber == 9)
            {
                frame = 1;
            }
            int number;
            if ((number = targetNumber - 1) < 0)
            {
                number = 0;
            }
            if (frame == 1)
            {
                cellStates[7][3] = 121;
                cellStates[8][3] = 121;
            }
            else
            {
                cellStates[7][3] = 120;
                cellStates[8][3] = 120;
            }
            setItemFrame(7, 7);
            setItemNumber(7, number);
            setItemFrame(8, 7);
            setItemNumber(8, number);
        }
        // While messageTimer runs the message is shown again each frame; the box uses the absolute
        // id, since messageId can be negative.
        if (messageTimer > 0)
        {
            showMessage(messageId, 0, true);
        }
        drawMessageBox(Math.abs(messageId));
        resetClip(graphics);
    }

    // sets the ball's velocity and spin from the aim, power and spin offset;
    // a preview shot uses a fixed power
    static void launchBall(Entity ball, boolean preview, int type)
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
            maxPower = 16384 * Core.powerScale() / 100;
            power = shotPower * Core.powerScale() / 100;
        }
        int[] spin = spinOffset;
        // Normalizes the shared aim vector in place before copying it into the velocity.
        FixedMath.normalize(aimDirection);
        FixedMath.set(ball.velocity, aimDirection);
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
            FixedMath.set(ball.spin, aimDirection);
            if (nearCushion)
            {
                follow = 0;
            }
            // Strong draw with little side in curved mode is scaled by power: follow -16384 at
            // power 8192 becomes -8192.
            if (curvedShots && follow < -13107 && FixedMath.abs(side) <= 4096)
            {
                follow = follow * power / 16384;
            }
            // Spin points along the aim, follow * 208.
            FixedMath.scale(ball.spin, (int) (follow * 3407872L >> 14));
            // Curved side spin adds a perpendicular component of side * 208 and is not scaled by
            // power; other shots scale spin by power and put side into english instead.
            if (curvedShots && type == 1)
            {
                sideSpin = spin[0] != 0;
                int[] sideVector;
                FixedMath.set(sideVector = new int[2], aimDirection);
                FixedMath.perpendicular(sideVector);
                FixedMath.scale(sideVector, (int) (side * 3407872L >> 14));
                FixedMath.add(ball.spin, sideVector);
            }
            else
            {
                FixedMath.scale(ball.spin, power);
                ball.english = (int) ((long) power * side >> 14);
            }
        }
        // Runs for previews too, so each aim trace also clears the shot's hit list, hit count,
        // rail flag and pocket flag.
        hitCount = 0;
        for (int i = 0; i < hitList.length; i++)
        {
            hitList[i] = 0;
        }
        railHit = false;
        ballPocketed = false;
    }

    static void drawShotControls(Graphics graphics)
    {
        resetClip(graphics);
        int width = Core.itemWidth(43);
        // Controls sit at the left edge for player 0 and the right edge, by item 43's width, for
        // player 1.
        int x = currentPlayer == 0 ? 0 : screenWidth - width;
        drawMenuItem(33, x, 0, false, null);
        drawMenuItem(38, x, 0, false, null);
        // The spin dot uses the integer part of each offset times 22938 / 16384, rounded: an
        // offset of 10 << 14 places it 14 pixels from the panel origin; dotY gets no panel offset.
        int dotX = (int) (22938L * (spinOffset[0] >> 14) + 8192L >> 14) + x;
        int dotY = (int) (22938L * (spinOffset[1] >> 14) + 8192L >> 14);
        // Jump shots hide the spin controls and dot.
        if (shotType != 2)
        {
            drawMenuItem(39, x, 0, false, null);
            drawMenuItem(40, x, 0, false, null);
            drawMenuItem(42, dotX, dotY, false, null);
        }
        resetClip(graphics);
        if (!spinAdjusting)
        {
            if (playMode != 5)
            {
                drawMenuItem(35, x, 0, false, null);
                drawMenuItem(36, x, 0, false, null);
                drawMenuItem(34, x, 0, false, null);
                return;
            }
            // Tutorial steps force shotType every frame they are drawn and place pointer item 41
            // beside the button to press; step 0 shows no type buttons.
            if (tutorialStep == 0)
            {
                return;
            }
            if (tutorialStep == 1 && !spinHintShown)
            {
                shotType = 0;
                drawMenuItem(35, x, 0, false, null);
                setItemX(41, (short) 258);
                setItemY(41, (short) 222);
                drawMenuItem(41, x, 0, false, null);
                return;
            }
            if (tutorialStep == 2)
            {
                shotType = 2;
                drawMenuItem(34, x, 0, false, null);
                return;
            }
            if (tutorialStep == 3)
            {
                shotType = 1;
                drawMenuItem(36, x, 0, false, null);
                setItemX(41, (short) 243);
                setItemY(41, (short) 210);
                drawMenuItem(41, x, 0, false, null);
                return;
            }
        }
        else
        {
            // While spin is being adjusted only the current type's button and, except for jumps,
            // the dot are shown.
            if (shotType == 0)
            {
                drawMenuItem(35, x, 0, false, null);
            }
            else if (shotType == 1)
            {
                drawMenuItem(36, x, 0, false, null);
            }
            else
            {
                drawMenuItem(34, x, 0, false, null);
            }
            if (shotType != 2)
            {
                drawMenuItem(42, dotX, dotY, false, null);
            }
        }
    }

    static void drawInventory()
    {
        drawMenuItem(74, 0, 0, false, null);
        drawMenuItem(78, 0, 0, false, null);
        drawMenuItem(79, 0, 0, false, null);
        for (int i = 0; i < 3; i++)
        {
            // Rows 75 to 77 show strings 373 to 375 with their counts; the selected row uses style
            // 1.
            drawMenuText(75 + i,
                    toLabel(new StringBuffer().append(Core.getString(373 + i)).append(": ").append(itemCounts[i]).toString()),
                    selectedItem == i ? 1 : 0);
        }
        // The action soft key appears only when the selected item is in stock.
        if (itemCounts[selectedItem] > 0)
        {
            Core.setSoftKeys(-1, 15);
        }
    }

    static void drawConfirmBox()
    {
        // Two fixed layout items with no selection state.
        drawMenuItem(44, 0, 0, false, null);
        drawMenuItem(45, 0, 0, false, null);
    }

    private static void waitUntilReady()
    {
        // The calling thread spins with no pause until Core.pollReady returns true, with waiting
        // true throughout; display mode 5 is set only after that.
        waiting = true;
        while (!Core.pollReady()) {}
        Gfx.setMode(5);
        waiting = false;
    }
}
