/*
 * Keeps the game's shared static state on a Canvas: key events are ORed into the pressedKeys and
 * releasedKeys bitmasks, object tables made of short rows describe what to draw, and a menu is a
 * list of entry ids with a parallel flag array. Drawing goes through the active table cellStates,
 * chosen by setCurrentTable, and column 0 of each row picks how that row is drawn.
 * updateObjects(true) paints rows flagged for the back buffer plus the backdrop, and
 * updateObjects(false) paints the other rows to screenGraphics, so screenGraphics must be set for
 * the frame before any draw call. Text helpers all end in drawTextFull, and soft keys are drawn by
 * drawStatusBar and then drawDialog, with paused and paused2 marking sides already drawn.
 * handleMenuInput reads gameState against the entries installed by setMenu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable, DataTables {

    static int       keyLockDepth;   // key presses are ignored while positive
    public static int       gameState;      // current key bitmask read by the menu handler
    static int       pressedKeys;
    static int       releasedKeys;

    /**
     * While true, kind 4 rows never draw the backdrop in updateObjectsAt.
     */
    static boolean           busy2          = false;
    /**
     * Indexed by column 3 of kind 0 rows; the soft-key code also uses slots 2 and 100 directly, so
     * those must be filled before the bar is drawn.
     */
    public static SpriteSheet[]      sprites        = new SpriteSheet[150];
    public static short[][]    cellStates;       // active object table
    static short[][][]         objectTables;   // all object tables
    static int         frameCounter2;      // index of the active object table
    static int       cameraX;      // palette restored on actor slot 0 after drawing text
    static int[]             bufferOffsets;     // ids of the current menu entries
    /**
     * It holds 100 flags, so a menu passed to setMenu must not exceed 100 entries; bit 1 hides an
     * entry from the cursor and blocks selection, while bit 4 only blocks selection.
     */
    static int[]             buffer     = new int[100];      // per-entry flags parallel to bufferOffsets
    static int         menuHead;
    static int         menuStart;
    static int         firstSlot;
    static int         colCount;         // selected menu entry

    static boolean           paused     = false;   // left soft key already drawn
    static boolean           paused2    = false;   // right soft key already drawn

    static SpriteSheet              currentSprite;
    static boolean             active        = true;
    static int         currentLevel   = -1;

    static int         cursor;
    static final int[]             frameIndexMap     = {0, 1, 2, 3, 4, 5, 6, 7, 8, 0};
    static int         elapsedTicks;

    static boolean           bannerShown;
    static int         screenId;
    static int         inputEvent;
    static int         cameraY;
    static int         layoutMode;

    public static boolean           dirUp;
    public static boolean           dirDown;
    public static boolean           dirRight;
    public static boolean           dirLeft;
    static boolean           altLabel;
    static boolean           hoverSecond;
    static boolean           altFlag;
    static boolean           hasTextB;
    static boolean           hasTextA;

    /**
     * drawBlinkText tests its remainder modulo 1000.
     */
    static long      frameTime;

    static int       lastSpriteSlot;
    static int[]             pendingIds;
    static byte[]            dataBuffer;
    /**
     * Width of the visible area; drawTextFull's clip test and the right soft key positions are
     * measured from it.
     */
    static int       screenWidth2;
    static int       screenHeight;

    // Offscreen buffer and its graphics
    static Image               backBuffer;
    static Graphics          backGraphics;
    // Graphics of the frame currently being painted
    static Graphics          screenGraphics;

    /**
     * Slot 0 draws the text, and its palette is changed by drawTextFull, drawStatusBar and
     * drawDialog; drawDialog leaves it changed and relies on drawStatusBar restoring it.
     */
    static SpriteSheet[]             actors;
    /**
     * Byte 0 is a one-time marker handled by loadGameData, so the array must be allocated before
     * that call.
     */
    static byte[]            fontData;

    /**
     * Creates the 240 by 360 offscreen image and its Graphics only when InputCheck.isEnabled(0) is
     * true; otherwise backBuffer and backGraphics keep their previous values.
     */
    private static void initBackBuffer() {
        boolean ready;
        if (ready = InputCheck.isEnabled(0)) {
            backBuffer = Image.createImage(240, 360);    // offscreen buffer
            backGraphics = backBuffer.getGraphics();
            ScreenOps.delay(20);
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
        ScreenOps.delay(1000);
        // store the flag once
        if (fontData[0] == 0) {
            fontData[0] = 1;
            writeRecord(1, fontData, "MidnightPoolIGP");
        }
        InputCheck.request(ScreenOps.getEntry(52), 0);
        // Release the offscreen buffers
        backGraphics = null;
        backBuffer = null;
        dataBuffer = null;
        pendingIds = null;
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

    static void updateObjects(boolean flag) {
        updateObjectsAt(0, 0, flag);
    }

    /**
     * Walks every row of the active table and branches on column 0. Kind 0 draws a sprite when
     * column 6 is nonzero, using table and slot as x and y offsets. Kind 3 hands the row to
     * ScreenOps.drawListObject when column 9 is nonzero. Kind 4 draws the backdrop only on the
     * flagged pass while busy2 is false. Other kinds are ignored.
     */
    static void updateObjectsAt(int table, int slot, boolean flag) {
        for (int index = 0; index < cellStates.length; index++) {
            switch (cellStates[index][0]) {
                case 0:
                    if (cellStates[index][6] != 0)
                        drawObjectAt(index, table, slot, flag);

                    break;
                case 3:
                    if (cellStates[index][9] != 0)
                        ScreenOps.drawListObject(index, table, slot, flag);

                    break;
                case 4:
                    if (!busy2 && flag) {
                        ScreenFlow.drawBackdrop();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static void resetCurrentTimers(boolean flag) {
        resetTimersIn(cellStates);
    }

    public static void selectTable(int index) {        // reset frames of the indexed table
        resetTimers(objectTables[index]);
    }

    public static void resetTimers(short[][] tables) {
        resetTimersIn(tables);
    }

    /**
     * Only kind 0 rows with a non-negative column 5 are rewound to step 0. Rows that
     * setObjectFrame pinned carry -1 there and keep their frame. Example: a row with state 3 and
     * step 5 ends at step 0, while one with state -1 and step 5 keeps 5.
     */
    private static void resetTimersIn(short[][] tables) {
        for (int index = 0; index < tables.length; index++) {
            short[] row;
            short kind;
            // rewind animated objects that have no fixed frame state
            if ((kind = (row = tables[index])[0]) == 0 && row[5] >= 0)
                row[4] = 0;
        }
    }

    public static void setCurrentTable(int table) {        // pick the active object table
        cellStates = objectTables[table];
        frameCounter2 = table;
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
    static int getObjectKind(int object) {
        return cellStates[object][7];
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
            cellStates[object][1] = x;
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
            if (cellStates[object][0] == 0) cellStates[object][6] = ((short) (enabled ? 1 : 0));
        } else if (objectTables[table][object][0] == 0)
            objectTables[table][object][6] = ((short) (enabled ? 1 : 0));
    }

    /**
     * Pins the row to one frame: column 5 becomes -1, which paintObject reads as a still frame,
     * and resetTimersIn then leaves column 4 alone.
     */
    static void setObjectFrame(int object, int frame) {
        if (cellStates[object][0] == 0) {              // only for kind 0
            cellStates[object][4] = ((short) frame);
            cellStates[object][5] = ((short) -1);
        }
    }

    /**
     * Same as setObjectFrame, with table -1 meaning the active table.
     */
    static void setObjectFrameAt(int table, int object, int frame) {
        if (table == -1) {
            if (cellStates[object][0] == 0) {
                cellStates[object][4] = ((short) frame);
                cellStates[object][5] = ((short) -1);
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
            if (cellStates[object][0] == 0) {
                // Example: column 5 holding 0x203 and a new state 5 gives 0x205; once either mode
                // bit is set, this method cannot clear it.
                if ((cellStates[object][5] & 0x200) != 0) {
                    // When both bits are set, only 0x200 survives, because this branch returns
                    // first.
                    cellStates[object][5] = ((short) state);
                    cellStates[object][5] |= (short) 0x200;
                    return;
                }
                if ((cellStates[object][5] & 0x400) != 0) {
                    cellStates[object][5] = ((short) state);
                    cellStates[object][5] |= (short) 0x400;
                } else cellStates[object][5] = ((short) state);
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
    private static void setObjectAlt(int object, int alt) {
        if (cellStates[object][0] == 1)
            cellStates[object][9] = ((short) alt);
        else if (cellStates[object][0] == 0) cellStates[object][8] = ((short) alt);
    }

    /**
     * Sets the sprite sheet index that paintObject reads; rows whose kind is not 0 are left
     * unchanged, and the value must index a filled slot of sprites.
     */
    static void setObjectSprite(int table, int object, int sprite) {
        if (table == -1) {
            if (cellStates[object][0] == 0) cellStates[object][3] = ((short) sprite);
        } else if (objectTables[table][object][0] == 0) {
            objectTables[table][object][3] = ((short) sprite);
        }
    }

    /**
     * Writes column 2, the column getObjectY reads, for any row kind in the active table.
     */
    static void setObjectHeight(int object, short height) {
        cellStates[object][2] = height;
    }

    /**
     * Table -1 reads the active table; no kind check is made.
     */
    static int getObjectSprite(int table, int object) {
        if (table == -1)
            return cellStates[object][3];
        return objectTables[table][object][3];
    }

    static int getObjectFrame(int table, int object) {
        if (table == -1)
            return cellStates[object][4];
        return objectTables[table][object][4];
    }

    // ================================================================
    // Text drawing inside object boxes
    // ================================================================

    static void drawTextAt(int object, byte[] text, int x) {
        // Draws the whole text with column 9's palette and the row's own alignment, forwarding x
        // as the last argument of ScreenOps.drawText.
        drawTextClip(object, text, text.length, -1, 0, 0, -1, x);
    }

    static void drawText(int object, byte[] text) {
        drawTextBox(object, text, text.length, -1, 0, 0, -1);
    }

    /**
     * Draws through drawSpriteFlags instead of text: frame reaches drawTextFull as y and y as
     * flags. Example: drawFrame(o, 7, -1) uses column 9 as the palette and passes 7 on to
     * ScreenOps.drawNumber, while a y of 2 would use palette 2 instead.
     */
    static void drawFrame(int object, int frame, int y) {
        drawTextBox(object, null, 0, frame, 0, 0, y);
    }

    private static void drawTextAlt(int object, byte[] text, int y) {
        drawTextBox(object, text, text.length, -1, 0, 0, y);
    }

    /**
     * Here x is the number of bytes of text to draw, not a coordinate, and y becomes the palette
     * index, with -1 meaning column 9.
     */
    static void drawTextClipped(int object, byte[] text, int x, int y) {
        drawTextBox(object, text, x, -1, 0, 0, y);
    }

    static void drawTextBox(int object, byte[] text, int x, int y, int w, int h, int flags) {
        drawTextClip(object, text, x, y, w, h, flags, 0);
    }

    /**
     * Measures the whole text through ScreenOps.textWidth with the row's columns 7, 3 and 4,
     * without drawing; lastSpriteSlot is reset to -1 before the call.
     */
    static int measureText(int object, byte[] text, int x) {
        short kind = cellStates[object][7];
        short width = cellStates[object][3];
        short height = cellStates[object][4];
        lastSpriteSlot = -1;
        return ScreenOps.textWidth(actors, null, text, 0, text.length, kind, width, height);
    }

    /**
     * Same setup as measureText, but hands x to layoutText.
     */
    static int measureSprite(int object, int x, int y) {
        short kind = cellStates[object][7];
        short width = cellStates[object][3];
        short height = cellStates[object][4];
        lastSpriteSlot = -1;

        return layoutText(actors, null, x, kind, width, height);
    }

    static boolean drawTextClip(int object, byte[] text, int x, int y, int w, int h, int flags, int extra) {
        return drawTextClipAt(object, -1, text, x, y, w, h, flags, extra);
    }

    static boolean drawTextClipAt(int object, int table, byte[] text, int x, int y, int w, int h, int flags, int extra) {
        return drawTextFull(object, text, x, y, w, h, flags, extra, -1);
    }

    /**
     * Core of the text helpers. For text rows, columns 3 and 4 are the box width and height, 5 and
     * 6 the vertical and horizontal alignment, and 9 the default palette. w and h shift the box
     * from the object's position, flags replaces the palette unless it is -1, and mode replaces
     * the horizontal alignment unless it is -1. Returns false without drawing when the box misses
     * the visible area, otherwise the draw call's result.
     */
    static boolean drawTextFull(int object, byte[] text, int x, int y, int w, int h, int flags, int extra, int mode) {
        int left = ScreenOps.objectLeft(object) + w + 0;
        int top = ScreenOps.objectTop(object) + h + 0;
        int index = flags == -1 ? (int) cellStates[object][9] : flags;
        short width = cellStates[object][3];
        short height = cellStates[object][4];
        int hAlign = cellStates[object][6];
        if (mode != -1) hAlign = mode;
        short vAlign = cellStates[object][5];

        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        // The visible rectangle starts at the clip origin but takes the screen's size, not the
        // clip's. Example: a clip origin of 0,40 with a screen of 240 by 320 accepts boxes
        // overlapping x 0 to 240 and y 40 to 360.
        int right = clipX + screenWidth2;
        int bottom = clipY + screenHeight;

        int boxX = left;
        int boxY = top;
        // draw only when the box intersects the clip area
        if (boxX <= right && boxX + width >= clipX && boxY <= bottom && boxY + height >= clipY) {
            boolean drawn;
            if (text != null)
                drawn = ScreenOps.drawText(0, index, text, x, left, top, width, height, extra, hAlign, vAlign);
            else drawn = drawSpriteFlags(0, index, y, left, top, width, height, extra, hAlign, vAlign);
            // Actor 0's palette goes back to cameraX after every drawn box, so a palette override
            // in index does not carry into later text.
            actors[0].setPalette(cameraX);
            return drawn;
        }
        return false;
    }

    static void drawObjectAt(int object, int x, int y, boolean flag) {
        paintObject(object, x, y, flag, null);
    }

    /**
     * Draws only on the matching pass: rows with a nonzero column 7 when flag is true, into
     * backGraphics, and rows with a zero column 7 when flag is false, into screenGraphics; an
     * explicit graphics draws in either pass. Column 4 holds the step and is written back, so each
     * call moves an animation on by one frame.
     */
    private static void paintObject(int object, int x, int y, boolean flag, Graphics graphics) {
        int spriteFlag;
        if ((spriteFlag = cellStates[object][7] != 0 ? 1 : 0) != 0 && flag ||
                spriteFlag == 0 && !flag ||
                graphics != null) {
            Graphics target = graphics != null ? graphics : spriteFlag != 0 ? backGraphics : screenGraphics;
            short[] row;
            short sprite = (row = cellStates[object])[3];
            short frame = row[8];             // palette
            int step = row[4];                // current frame
            short state = row[5];             // animation (0x200 / 0x400 mode bits)

            int px = ScreenOps.objectLeft(object) + x + 0;
            int py = ScreenOps.objectTop(object) + y + 0;

            sprites[sprite].setPalette(frame);

            // A negative column 5 with a non-negative step means a still frame set by
            // setObjectFrame; nothing is painted when the sheet has no frame data.
            if (state < 0 && step >= 0) {
                if (sprites[sprite].frameData != null)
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
     * bx and by become anchor bits with the same values as Graphics LEFT, HCENTER, RIGHT and TOP,
     * VCENTER, BOTTOM; for example bx 1 and by 0 give 17, and values outside 0 to 2 add no bit.
     * From drawTextFull the names shift: x receives drawFrame's frame, y and w the box left and
     * top, h and mode its width and height, and flags the extra value.
     */
    private static boolean drawSpriteFlags(int table, int frame, int x, int y, int w, int h, int mode, int flags, int bx, int by) {
        int bits = 0;
        if (bx == 0)
            bits = 4;
        else if (bx == 1)
            bits = 1;
        else if (bx == 2)
            bits = 8;
        if (by == 0) bits |= 16;
        else if (by == 1) bits |= 2;
        else if (by == 2) bits |= 32;
        // A negative frame keeps the actor's current palette.
        if (frame >= 0)
            actors[table].setPalette(frame);
        return ScreenOps.drawNumber(screenGraphics, actors, null, x, table, y, w, h, mode, flags, bits);
    }

    /**
     * Writes column 5 of two rows from the direction flags: mode 0 uses up and down (5 or 1, 6 or
     * 2), and any other mode uses left and right (7 or 3, 8 or 4). The second branch is skipped on
     * screen 110 unless table 25 is active. No row-kind check is made.
     */
    public static void setTileVariants(int first, int second, int mode) {
        if (mode == 0) {
            cellStates[first][5] = ((short) (dirUp ? 5 : 1));
            cellStates[second][5] = ((short) (dirDown ? 6 : 2));
        } else if (screenId != 110 || screenId == 110 && frameCounter2 == 25)
        {
            cellStates[first][5] = ((short) (dirLeft ? 7 : 3));
            cellStates[second][5] = ((short) (dirRight ? 8 : 4));
        }
    }

    static void drawBlinkText(int x, int y, int row) {
        // shown for the second half of every second
        if (frameTime % 1000L > 500L) {
            // Example: a frameTime of 12750 leaves 750, so the string with id x is drawn, while
            // 12400 leaves 400 and nothing is drawn.
            byte[] text = ScreenOps.getString(x);
            drawTextLine(screenGraphics, actors, 0, null, text, 0, text.length, y, row, screenWidth2, 22, 0, 3);
        }
    }

    // ================================================================
    // Soft key bar
    // ================================================================

    static void drawStatusBar(int first, int second, int row) {
        // first and second are string ids, and a negative id means no label. Actor 0's palette is
        // saved and restored so callers keep theirs, and paused and paused2 record which side was
        // drawn here so that drawDialog skips it.
        byte[] text1 = null;
        if (first >= 0) {
            text1 = ScreenOps.getString(first);
            hasTextA = true;
        }
        byte[] text2 = null;
        if (second >= 0) {
            text2 = ScreenOps.getString(second);
            // Id 15 does not set hasTextB, though its branch below sets hasTextA.
            if (second != 15)
                hasTextB = true;
        }
        int savedSprite = actors[0].palette;                         // save palette

        // Ids 36 and 15 draw the right key completely here and mark that side with paused2.
        if (second == 36 || second == 15) {
            if (second == 36) {
                sprites[2].paintFrame(screenGraphics, hoverSecond ? 20 : 19, screenWidth2 - 35, row - 6, 8);
                actors[0].setPalette(hoverSecond ? 1 : 0);
                drawString(screenGraphics, actors, null, text2, 0, text2.length, 0, screenWidth2 - 40, row, 8);
            } else {
                hasTextA = true;
                // On these screens the label is string 736 with icon frames 30 or 29; elsewhere it
                // is string 20 with frames 21 or 22. hoverSecond picks the highlighted frame and
                // palette.
                if (inputEvent == 30 || (cameraY != 120 && cameraY != 240 && screenId == 80) || screenId == 200) {
                    actors[0].setPalette(hoverSecond ? 1 : 0);
                    drawString(screenGraphics, actors, null, ScreenOps.getString(736), 0, ScreenOps.getString(736).length, 0, screenWidth2 - 35, row, 8);
                    sprites[2].paintFrame(screenGraphics, hoverSecond ? 30 : 29, screenWidth2 - 25, row - 6, 8);
                } else {
                    actors[0].setPalette(hoverSecond ? 1 : 0);
                    drawString(screenGraphics, actors, null, ScreenOps.getString(20), 0, ScreenOps.getString(20).length, 0, screenWidth2 - 35, row, 8);
                    sprites[2].paintFrame(screenGraphics, hoverSecond ? 21 : 22, screenWidth2 - 25, row - 6, 8);
                }
            }
            paused2 = true;
        }

        // These ids draw a single icon from sheet 100 instead of a text label: at x 20 for id 25,
        // and at the right edge otherwise.
        if (first == 30 || first == 13 || first == 25 || (bannerShown && screenId == 620) || first == 16) {
            actors[0].setPalette(0);
            if (text1 != null) {
                paused2 = true;
                if (first == 25) sprites[100].paintFrame(screenGraphics, altFlag ? 61 : 60, 20, row, 8);
                else if (first == 13)
                    sprites[100].paintFrame(screenGraphics, hoverSecond ? 63 : 62, screenWidth2 - 20, row, 8);
                else sprites[100].paintFrame(screenGraphics, hoverSecond ? 59 : 58, screenWidth2 - 20, row, 8);
            }
            if (text2 != null)
                drawString(screenGraphics, actors, null, text2, 0, text2.length, 0, screenWidth2, row, 8);
        } else if (first == 39) {
            // Id 39 draws the left key here and sets paused, so drawDialog does not draw that
            // side.
            paused = true;
            sprites[2].paintFrame(screenGraphics, altLabel ? 15 : 16, 0, row - 8, 8);
            actors[0].setPalette(altLabel ? 1 : 0);
            drawString(screenGraphics, actors, null, text1, 0, text1.length, 0, 33, row, 4);
        } else drawDialog(text2, text1, row);

        actors[0].setPalette(savedSprite);
    }

    /**
     * Receives drawStatusBar's second label as first and its first label as second, then swaps
     * them again when Config.swapSoftKeys is set; first is drawn at the left edge and second at
     * the right. The background is drawn before either key.
     */
    private static void drawDialog(byte[] first, byte[] second, int row) {
        if (Config.swapSoftKeys) {
            byte[] swap = first;
            first = second;
            second = swap;
        }
        drawBackground(screenGraphics);
        // left soft key
        if (first != null && !paused) {
            hasTextB = true;
            sprites[2].paintFrame(screenGraphics, altLabel ? 17 : 18, 5, row - 6, 8);
            actors[0].setPalette(altLabel ? 1 : 0);
            drawString(screenGraphics, actors, null, first, 0, first.length, 0, 30, row, 4);
        }
        // right soft key
        if (second != null && !paused2) {
            hasTextA = true;
            actors[0].setPalette(hoverSecond ? 1 : 0);
            // layoutMode 1 shows only an icon from sheet 100, with no text.
            if (layoutMode == 1) {
                sprites[100].paintFrame(screenGraphics, hoverSecond ? 59 : 58, screenWidth2 - 20, row + 2, 8);
            } else if (screenId == 200) {
                actors[0].setPalette(hoverSecond ? 1 : 0);
                drawString(screenGraphics, actors, null, ScreenOps.getString(736), 0, ScreenOps.getString(736).length, 0, screenWidth2 - 35, row, 8);
                sprites[2].paintFrame(screenGraphics, hoverSecond ? 30 : 29, screenWidth2 - 25, row - 6, 8);
            } else {
                actors[0].setPalette(hoverSecond ? 1 : 0);
                drawString(screenGraphics, actors, null, ScreenOps.getString(20), 0, ScreenOps.getString(20).length, 0, screenWidth2 - 35, row, 8);
                sprites[2].paintFrame(screenGraphics, hoverSecond ? 21 : 22, screenWidth2 - 20 - 5, row - 6, 8);
            }
        }
    }

    // ================================================================
    // Menu setup and navigation
    // ================================================================

    static void setMenuFlag(int[] menu, int value, int flag) {
        // A null menu means the current menu. Only the first entry equal to value gets the flag;
        // if none matches, the flags stay unchanged but the menu is still refreshed. Example: menu
        // {3, 8, 8} with value 8 and flag 1 sets buffer[1] only.
        if (menu == null) menu = bufferOffsets;
        for (int index = 0; index < menu.length; index++) {
            if (menu[index] == value) {
                buffer[index] = flag;
                break;
            }
        }
        ScreenOps.refreshMenu(menu);
    }

    /**
     * start is stored in menuHead and head in menuStart, because initMenu takes head before start.
     * The cursor goes back to entry 0 and ScreenOps.onMenuInit runs, but buffer is not cleared, so
     * flags from an earlier menu stay at the same indexes until set again.
     */
    static void setMenu(int[] menu, int start, int head) {
        initMenu(menu, start, head, true);
    }

    private static void initMenu(int[] menu, int head, int start, boolean flag) {
        bufferOffsets = menu;
        colCount = 0;
        firstSlot = 0;
        menuHead = head;
        menuStart = start;
        if (flag) ScreenOps.onMenuInit();
    }

    /**
     * Acts on at most one input per call, in the order select, back, then movement. Returns the
     * chosen entry id on select, -1 for the 65536 bit, and 0 when the cursor moves, nothing
     * relevant is pressed, or a selection is refused.
     */
    static int handleMenuInput() {
        // select: entries flagged 1 or 4 cannot be chosen
        if ((gameState & (49152 | 32)) != 0) {
            // Screen 260 refuses every selection; the only exception to the flag check is entry 3
            // on screen 50 while InputCheck.isAvailable() is false.
            if ((buffer[colCount] & 1) != 0 || (buffer[colCount] & 4) != 0 || screenId == 260)
                if (!(screenId == 50 && colCount == 3 && !InputCheck.isAvailable()))
                    return 0;
            active = true;
            ScreenOps.onMenuSelect();
            // In that case the cursor steps to entry 4 and that entry's id is returned, so the
            // menu must have a fifth entry.
            if (screenId == 50 && colCount == 3 && !InputCheck.isAvailable())
                colCount++;
            // These cases return without playing the selection sound.
            if (screenId == 60 && elapsedTicks == 5 && bufferOffsets[colCount] == 18 || screenId == 71)
                return bufferOffsets[colCount];
            SceneOps.playSound(5);
            return bufferOffsets[colCount];
        }

        // Checked after select, so select wins when both bits are set.
        if ((gameState & 65536) != 0) {
            active = true;
            return -1;
        }
        // move the cursor, wrapping around and skipping entries flagged 1
        if ((gameState & 4112) != 0 && screenId != 710 ||
                (gameState & 4112) != 0 && screenId == 710) {
            // Example with 4 entries and the cursor on 0: moving up gives -1, which wraps to 3,
            // and if entry 3 has bit 1 set the loop goes on to 2. Entries with only bit 4 set can
            // still be reached.
            active = true;
            colCount--;
            int done = 0;
            while (done == 0) {
                done = 1;
                if (colCount < 0)
                    colCount = bufferOffsets.length - 1;
                if ((buffer[colCount] & 1) != 0) {
                    done = 0;
                    colCount--;
                }
            }
            ScreenOps.onMenuMove();
        } else if ((gameState & 8256) != 0 && screenId != 710 ||
                (gameState & 8256) != 0 && screenId == 710) {
            // Moves down in the same way, wrapping from the last entry to 0 and skipping entries
            // with bit 1.
            active = true;
            colCount++;
            int done = 0;
            while (done == 0) {
                done = 1;
                if (colCount >= bufferOffsets.length)
                    colCount = 0;
                if ((buffer[colCount] & 1) != 0) {
                    done = 0;
                    colCount++;
                }
            }
            ScreenOps.onMenuMove();
        } else if ((gameState & 1028) != 0 && screenId != 710 ||
                (gameState & 4112) != 0 && screenId == 710) {
            // The 1028 bits move up like the 4112 bits above.
            active = true;
            colCount--;
            int done = 0;
            while (done == 0) {
                done = 1;
                if (colCount < 0)
                    colCount = bufferOffsets.length - 1;
                if ((buffer[colCount] & 1) != 0) {
                    done = 0;
                    colCount--;
                }
            }
            ScreenOps.onMenuMove();
        } else if ((gameState & 2304) != 0 && screenId != 710

                ||

                (gameState & 8256) != 0 && screenId == 710) {
            // The 2304 bits move down like the 8256 bits above.
            active = true;

            colCount++;

            int done = 0;
            while (done == 0) {

                done = 1;

                if (colCount >= bufferOffsets.length)

                    colCount = 0;

                if ((buffer[colCount] & 1) != 0) {

                    done = 0;

                    colCount++;

                }

            }

            ScreenOps.onMenuMove();

        }

        // A move and no input both return 0; after a move, ScreenOps.onMenuMove has already run.
        return 0;

    }
}
