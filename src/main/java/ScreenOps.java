import javax.microedition.lcdui.Graphics;

/**
 * Static helpers of the menu screens: packs and their entries, screen changes, texts and
 * strings, layout objects and soft keys, font metrics and text layout, menu hooks, prompts and
 * notices, and the boot screens 5, 10, 25 and the credits screen 290.
 */
final class ScreenOps {

    /**
     * Whether the aim (direction aimVector, spin spinOffset, shot type shotType) differs from
     * the one drawTrajectory last traced; remembers the current one for the next test.
     */
    static boolean aimChanged() {
        int[] aim = {GameState.aimVector[0], GameState.aimVector[1], GameState.spinOffset[0], GameState.spinOffset[1], GameState.shotType};
        boolean changed = false;
        for (int i = 0; i < aim.length; i++) {
            if (aim[i] != lastAim[i]) {
                changed = true;
                lastAim[i] = aim[i];
            }
        }
        return changed;
    }

    /**
     * Companion of GameState.handleArrowButtonsAt, called right after it with the same values; that call
     * already placed the arrow pair and set its flags, so nothing is left to do here.
     */
    static void applyButtons(int owner, int first, int second, int orientation) {
    }

    /**
     * Runs every tick before the screen's handler, in both machines (layoutMode 0 and 1): the keys
     * pressed since the last tick join the bits the touch code wrote (handleScreenTouches), so handlers and
     * handleMenuInput see keys and taps in tickKeys alike; clearPointer zeroes tickKeys after
     * the handler. Held keys that repeat come back through keyRepeated.
     */
    static void mergePressedKeys(int mode) {
        GameState.tickKeys |= GameState.pressedKeys;
        GameState.pressedKeys = 0;
    }

    /**
     * Mixes RGB from toward RGB to by weight/256 per channel (64 a quarter of the way: the lighter
     * ball colour of the hit line).
     */
    static int blendColor(int weight, int from, int to) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int fromChannel = from >> shift & 0xFF;
            int toChannel = to >> shift & 0xFF;
            result |= (fromChannel + ((toChannel - fromChannel) * weight >> 8) & 0xFF) << shift;
        }
        return result;
    }

    /**
     * The menu machine's screen change: the old screen goes to previousScreenId (the loader tests
     * it against 25 and 40), the new one gets phase 0 (its set-up) on its next update, and the menu
     * machine runs again (layoutMode 0; only switchScreen sets 1). Like switchScreen, it drops the
     * keys of this tick so the key that chose the change does not act on the new screen (e.g.
     * openPrompt runs screen 60 at once). -1 makes run() leave its loop and end the game.
     */
    static void changeState(int id) {
        clearKeys();
        GameState.previousScreenId = GameState.screenId;
        GameState.screenId = id;
        GameState.screenPhase = 0;
        GameState.layoutMode = 0;
        GameState.redrawWholeScreen = true;
    }

    /**
     * The opponent character of venue entry: venue ad is played against character ad + 1 (the
     * stake tables are read at rivalCharacter - 1, and buying venue ad sets venueOpen[1 + ad],
     * the flag refreshVenueEntry reads at characterAt(ad)).
     */
    static int characterAt(int entry) {
        return entry + 1;
    }

    /**
     * Drops every key bit waiting: presses and releases not yet read, and the bits of this tick.
     */
    static void clearKeys() {
        GameState.pressedKeys = 0;
        GameState.releasedKeys = 0;
        GameState.tickKeys = 0;
    }

    /**
     * Runs every update of the game machine. Then the input guard: a queued message over the
     * screen takes this tick's keys and the tick, so the screen under it (the next turn after a
     * foul) waits until it is read; a notice would too, but none is ever raised (hasNotice). The
     * keys of a skipped tick (560 after a shot) are dropped by clearPointer after runMatchScreen.
     */
    static boolean consumePending() {
        // The queued messages and the message panel run on the frames' time (lastFrameMillis, in ms):
        // the first message goes once its delay has passed or OK is pressed (a tap anywhere while
        // one is up, handleSoftKeyTouches), and the panel that showTwoLineMessage opens (textPanelTimeLeft)
        // closes when its time is up.
        boolean shown = GameState.queuedMessageCount > 0;
        if (shown) {
            GameState.msgDelay[0] -= GameState.lastFrameMillis;
            if (GameState.msgDelay[0] <= 0 || (GameState.tickKeys & 0x4020) != 0) {
                ScreenFlow.dismissMessage(0);
            }
        }
        if (GameState.textPanelTimeLeft > 0L) {
            GameState.textPanelTimeLeft -= GameState.lastFrameMillis;
        }
        if (shown || hasNotice()) {
            clearKeys();
            return true;
        }
        return false;
    }

    /**
     * Whether value is among values[0..count).
     */
    static boolean contains(int[] values, int count, int value) {
        for (int i = 0; i < count; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like GameState.buildTemplate, with the bytes data instead of a text id: the text built so
     * far gets data in place of its first "%t"; returns the result.
     */
    static byte[] convertText(byte[] data) {
        byte[] text = textBuffer();
        GameState.outLength = 0;
        int rest = 0;
        for (int i = 0; i + 1 < text.length; i++) {
            if (text[i] == '%' && text[i + 1] == 't') {
                GameState.appendBytesRange(text, 0, i);
                GameState.appendBytes(data);
                rest = i + 2;
                break;
            }
        }
        GameState.appendBytesRange(text, rest, text.length - rest);
        return textBuffer();
    }

    /**
     * The object balls (1..15) that reached a rail in this shot: their railMask bits.
     */
    static int countRailBalls() {
        int count = 0;
        for (int ballNumber = 1; ballNumber <= 15; ballNumber++) {
            if ((GameState.railMask & 1 << ballNumber) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * venueOpen[c] is set once the venue of opponent c (venue c - 1, characterAt) is open;
     * venueOpen[1], the first venue's, is open from the start (SceneOps.resetProgress). One
     * more than the first such flag still clear, so that venues below venueProgress() - 2 are open
     * and venueOpen[venueProgress() - 1] opens the next; capped so that it stays in the array.
     */
    static int venueProgress() {
        boolean[] open = GameState.venueOpen;
        int i = 1;
        while (i < open.length - 1 && open[i]) {
            i++;
        }
        return i + 1;
    }

    /**
     * Draws text id (its first page) in layout row row of the current table: box from columns 1-4,
     * alignment from columns 5 and 6, palette from column 9.
     */
    static void drawLabel(int row, int id) {
        GameState.drawTextIdInBox(row, id, -1);
    }

    /**
     * Like drawLabel, drawing page page (from 0) of text id.
     */
    static void drawLabelPage(int row, int id, int page) {
        GameState.drawTextFull(row, null, 0, id, 0, 0, -1, page, -1);
    }

    /**
     * Draws a kind 3 row of the current table (column 9 set) moved by dx, dy: frame column 4 of
     * sheet column 3 in palette column 8, on the pass of its layer (column 7 set: the back-buffer
     * pass into backGraphics, else the screen pass), as paintObject does for still frames.
     */
    static void drawListObject(int row, int dx, int dy, boolean backPass) {
        short[] object = GameState.activeObjectTable[row];
        boolean layered = object[7] != 0;
        if (layered != backPass) {
            return;
        }
        Graphics target = layered ? GameState.backGraphics : GameState.screenGraphics;
        if (target == null || object[3] < 0 || object[3] >= GameState.sprites.length) {
            return;
        }
        SpriteSheet sheet = GameState.sprites[object[3]];
        if (sheet == null || sheet.sheetData == null) {
            return;
        }
        sheet.setPalette(object[8]);
        sheet.paintFrame(target, object[4], itemX(row) + dx, itemY(row) + dy, 0);
    }

    /**
     * Draws page page of text id, its number slots filled in, with font 0 in the current palette in
     * the box x, y, width, height, placed in it by anchor (Graphics LEFT/HCENTER/RIGHT per line,
     * TOP/VCENTER/BOTTOM for the page). Returns true when that page is the text's last.
     */
    static boolean drawTextIdPage(Graphics graphics, SpriteSheet[] sheets, SpriteSheet sheet, int id, int font, int x, int y, int width, int height, int page, int anchor) {
        byte[] text = withNumbers(GameState.textData, rangeOffset(id), rangeLength(id));
        return GameState.drawTextPage(graphics, sheets, font, sheet, text, 0, text.length, x, y, width, height, page, anchor);
    }

    /**
     * Draws data[0..length) in layout row row, left-aligned so that the marker drawn after it fits
     * (the caller found the text too wide to centre), in palette 1 as the centred draw it replaces;
     * page page. mode (1 the cursor row, 2 another row) changes nothing.
     */
    static void drawObjectText(int row, byte[] data, int length, int mode, int page) {
        GameState.drawTextFull(row, data, length, -1, 0, 0, 1, page, 0);
    }

    /**
     * Draws page page of data[0..length), its number slots filled in, with font fontSheets[font] in
     * palette palette (a negative one keeps the current palette) on the screen, in the box x, y,
     * width, height, aligned by hAlign and vAlign (0 left/top, 1 centre, 2 right/bottom). Returns
     * true when that page is the text's last.
     */
    static boolean drawText(int font, int palette, byte[] data, int length, int x, int y, short width, short height, int page, int hAlign, short vAlign) {
        if (palette >= 0) {
            GameState.fontSheets[font].setPalette(palette);
        }
        byte[] text = withNumbers(data, 0, length);
        int anchor = hAlign == 0 ? Graphics.LEFT : hAlign == 1 ? Graphics.HCENTER : hAlign == 2 ? Graphics.RIGHT : 0;
        anchor |= vAlign == 0 ? Graphics.TOP : vAlign == 1 ? Graphics.VCENTER : vAlign == 2 ? Graphics.BOTTOM : 0;
        return GameState.drawTextPage(GameState.screenGraphics, GameState.fontSheets, font, null, text, 0, text.length, x, y, width, height, page, anchor);
    }

    /**
     * The index of the first entry shown (the scroll position onMenuMove keeps).
     */
    static int firstVisibleRow() {
        return GameState.menuScrollTop;
    }

    /**
     * Text id as a String, for the promotion service's request.
     */
    static String getEntry(int id) {
        return getString(id);
    }

    /**
     * The state (column 5, without the 0x200/0x400 animation mode bits setObjectState keeps) of
     * row row of layout table table.
     */
    static int getObjectState(int table, int row) {
        return GameState.objectTables[table][row][5] & ~0x600;
    }

    /**
     * Text id as a String.
     */
    static String getString(int id) {
        return new String(GameState.textData, rangeOffset(id), rangeLength(id));
    }

    /**
     * showNotify while the canvas is not shown: the game stays paused and keys that came meanwhile
     * are dropped, as for a paint while hidden.
     */
    static void handleHiddenShow() {
        onHidden();
    }

    /**
     * Whether a notice waits over the screen. Nothing in the game raises one (its messages go
     * through queueMessage and the popup box of render), so none is ever pending.
     */
    static boolean hasNotice() {
        return false;
    }

    /**
     * Whether a prompt waits over the screen. Every question of the game is a screen of its own
     * (the sound question 30, the yes/no screen 60 that openPrompt opens, the dialogs on 380),
     * and nothing raises a prompt over a screen, so none is ever pending.
     */
    static boolean hasPrompt() {
        return false;
    }

    /**
     * Once, from the canvas constructor: the menu machine starts on screen first (0, the first
     * boot screen) with no key waiting; the constructor then sets phase 0.
     */
    static void init(int firstScreenId) {
        GameState.screenId = firstScreenId;
        GameState.layoutMode = 0;
        clearKeys();
    }

    /**
     * Whether the computer's turn (600/610) must wait this tick: while the game is paused.
     */
    static boolean isBusy() {
        return GameState.pausedFlag;
    }

    /**
     * Whether node is an object ball still on the table: a ball (kind 1), numbered 1..15, in play
     * (not outOfPlay) and not leaving it (potted).
     */
    static boolean isEligible(EffectNode node) {
        return node.kind == 1 && node.number >= 1 && node.number <= 15 && !node.outOfPlay && !node.potted;
    }

    /**
     * Whether award 15 can still be given: its bit in GameState.awardBits is not set yet.
     */
    static boolean isFirstAvailable() {
        return (GameState.awardBits & 1 << 15) == 0;
    }

    /**
     * Whether drawGameplay leaves out the scores, shot controls and power meter: no mode of this
     * game hides them, so never.
     */
    static boolean isHudSuppressed() {
        return false;
    }

    /**
     * Whether the shot hit no ball: none of the contacts recorded in contactLog is with a ball
     * (kind 1).
     */
    static boolean hitNoBall() {
        for (int i = 0; i < GameState.contactLogCount; i++) {
            EffectNode[] pair = GameState.contactLog[i];
            if (pair != null && pair[1] != null && pair[1].kind == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * True while a music clip (id above 8) is playing.
     */
    static boolean isMusicPlaying() {
        javax.microedition.media.Player player = GameState.musicPlayer;
        return player != null && GameState.currentSound > 8 && player.getState() == javax.microedition.media.Player.STARTED;
    }

    /**
     * The credits' layout table: backdrop, text window (rows 1 and 11), title (8), arrows (9, 10).
     */
    private static final int CREDITS_TABLE = 30;

    /**
     * Whether drawGameplay leaves out the panel (object 4): no mode of this game hides it, so never.
     */
    static boolean isPanelSuppressed() {
        return false;
    }

    /**
     * Whether award 14 can still be given: its bit in GameState.awardBits is not set yet.
     */
    static boolean isSecondAvailable() {
        return (GameState.awardBits & 1 << 14) == 0;
    }

    /**
     * No sound starts while the game is paused (hidden, or between pauseGame and resumeGame).
     */
    static boolean isSoundBlocked() {
        return GameState.pausedFlag;
    }

    /**
     * One tick of the balls' motion on 550: advances the simulation by one tick's step budget and
     * reports true once no ball moves any more (the caller then resolves the rules and goes to 560).
     */
    static boolean advanceMotion() {
        return stepMotion();
    }

    /**
     * The ball-in-hand step of screen 510, run every update of the human side: whether a direction
     * key is held this tick (its caller then grows the step, ballInHandStep). A held key moves the cue
     * ball by the step, a press on the table puts it there (handleScreenTouches keeps the point in ballPlacePressX,
     * ballPlacePressY while ballPlacePressed), inside the cloth and, while restrictedArea, behind the head
     * string (the ball's node tells when it is placed).
     */
    static boolean moveBallInHand() {
        int keys = GameState.tickKeys | GameState.touchPadKeys;
        boolean held = (keys & (0x2040 | 0x1010 | 0x404 | 0x900)) != 0;
        EffectNode ball = GameState.cueBall;
        int step = GameState.ballInHandStep >> 2;
        // The picture's x runs along the table (posY), its y across it (posX).
        if ((keys & 0x2040) != 0) {
            ball.posY += step;
        } else if ((keys & 0x1010) != 0) {
            ball.posY -= step;
        }
        if ((keys & 0x900) != 0) {
            ball.posX += step;
        } else if ((keys & 0x404) != 0) {
            ball.posX -= step;
        }
        if (GameState.ballPlacePressed) {
            ball.posX = GameState.screenToTableX(GameState.ballPlacePressY);
            ball.posY = GameState.screenToTableY(GameState.ballPlacePressX);
        }
        // The ball's centre stays 3.5 inside the cloth (x 12..104, y 13..191), behind the head
        // string (y 144) while restrictedArea.
        int minY = GameState.restrictedArea ? 147 << 14 | 8192 : 16 << 14 | 8192;
        ball.posX = Math.max(15 << 14 | 8192, Math.min(100 << 14 | 8192, ball.posX));
        ball.posY = -Math.max(minY, Math.min(187 << 14 | 8192, -ball.posY));
        ball.syncView();
        return held;
    }

    /**
     * The height of row of the current table (column 4).
     */
    static int itemHeight(int row) {
        return GameState.activeObjectTable[row][4];
    }

    /**
     * The width of row of the current table (column 3).
     */
    static int itemWidth(int row) {
        return GameState.activeObjectTable[row][3];
    }

    /**
     * The x of row of the current table (column 1).
     */
    static int itemX(int row) {
        return GameState.activeObjectTable[row][1];
    }

    /**
     * The y of row of the current table (column 2).
     */
    static int itemY(int row) {
        return GameState.activeObjectTable[row][2];
    }

    /**
     * Lays data[from..from+length) out in lines of at most width pixels (broken after a space, and
     * at every newline; a word wider than the box stands on a line of its own) and pages of at most
     * height pixels (at least one line each), from page GameState.laidOutPageCount (0 starts afresh at
     * from) until page page is done or the text ends. Per page p: pageStartBytes[p] its first byte
     * (pageStartBytes[p + 1] is the text's end after the last page), pageFirstLines[p] its first line,
     * pageHeights[p] its height in pixels (lines plus lineSpacing between them), pageStartStyles[p] and
     * pageStartFonts[p] the style and font it starts with. Per line i: lineEndBytes[i] the byte after its
     * end (the next line starts one byte later, past the space or newline), lineWidths[i] its
     * width and lineFontIds[i] its font. laidOutPageCount ends as the number of pages laid out (at most 9,
     * and 100 lines: text past that is left out); pages asked for past the end are empty. Returns the byte before the next page's
     * start, so that layout goes on from the returned value + 1.
     */
    static int layoutLines(SpriteSheet[] sheets, byte[] data, int from, int length, int width, int height, int page) {
        int end = from + length;
        if (GameState.laidOutPageCount == 0) {
            GameState.pageStartBytes[0] = from;
            GameState.pageFirstLines[0] = 0;
        }
        SpriteSheet font = sheets[GameState.fontIndex];
        int lineHeight = lineHeight(font);
        int pos = from;
        // pages 0..8 fit the ten-entry page arrays, lines 0..99 the line arrays
        while (GameState.laidOutPageCount <= page && GameState.laidOutPageCount < 9 && (pos < end || GameState.laidOutPageCount == 0)) {
            int p = GameState.laidOutPageCount;
            int first = GameState.pageFirstLines[p];
            int line = first;
            int used = 0;
            while (pos < end && line < 100) {
                int add = line == first ? lineHeight : GameState.lineSpacing + lineHeight;
                if (line > first && used + add > height) {
                    break;
                }
                int lineEnd = lineEnd(font, data, pos, end, width);
                GameState.lineEndBytes[line] = lineEnd;
                GameState.lineWidths[line] = textWidth(font, data, pos, lineEnd - pos);
                GameState.lineFontIds[line] = GameState.fontIndex;
                used += add;
                line++;
                pos = lineEnd < end ? lineEnd + 1 : end;
            }
            if (line == 100 || p == 8) {
                // the arrays are full: the rest of the text is left out
                pos = end;
            }
            GameState.pageHeights[p] = used;
            GameState.pageStartStyles[p] = GameState.textStyle;
            GameState.pageStartFonts[p] = GameState.fontIndex;
            GameState.pageFirstLines[p + 1] = line;
            GameState.pageStartBytes[p + 1] = pos;
            GameState.laidOutPageCount = p + 1;
        }
        for (int p = GameState.laidOutPageCount; p <= page && p < 9; p++) {
            GameState.pageHeights[p] = 0;
            GameState.pageStartStyles[p] = GameState.textStyle;
            GameState.pageStartFonts[p] = GameState.fontIndex;
            GameState.pageFirstLines[p + 1] = GameState.pageFirstLines[p];
            GameState.pageStartBytes[p + 1] = GameState.pageStartBytes[p];
        }
        return GameState.pageStartBytes[GameState.laidOutPageCount] - 1;
    }

    /**
     * The glyph height of font sheet; lines advance by it plus the line spacing.
     */
    static int lineHeight(SpriteSheet sheet) {
        return sheet.metrics[0] & 0xFF;
    }

    /**
     * Opens pack name from the jar: its bytes go to GameState.resourceData, replacing the pack opened
     * before, and the absolute start of each entry to GameState.packOffsets (one more than the entry
     * count, so that an entry ends where the next begins). A pack that is not there leaves no pack
     * open.
     */
    static void loadPack(String name) {
        GameState.resourceData = null;
        GameState.packOffsets = null;
        GameState.packEntryCount = 0;
        byte[] data = readResource(name);
        if (data == null) {
            return;
        }
        int count = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
        int dataStart = 2 + 4 * (count + 1);
        int[] offsets = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            offsets[i] = dataStart + GameState.readIntLe(data, 2 + 4 * i);
        }
        GameState.resourceData = data;
        GameState.packOffsets = offsets;
        GameState.packEntryCount = count;
    }

    /**
     * The bytes of a file in the jar, or null when it is not there.
     */
    private static byte[] readResource(String name) {
        java.io.InputStream in = GameState.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(chunk)) > 0) {
                out.write(chunk, 0, bytesRead);
            }
            in.close();
            return out.toByteArray();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * Text id as a byte[] of its own.
     */
    static byte[] loadText(int id) {
        byte[] text = new byte[rangeLength(id)];
        System.arraycopy(GameState.textData, rangeOffset(id), text, 0, text.length);
        return text;
    }

    /**
     * The number of pages text id takes in the box of layout row row of the current table.
     */
    static int countTextPages(int row, int id) {
        return GameState.layoutObjectText(row, id, -1);
    }

    /**
     * The character number of opponent value: opponents are numbered as the characters.
     */
    static int mapCharacter(int value) {
        return value;
    }

    /**
     * A key code to the key bits the screens test: digit n is bit n (1 << n), the soft keys are
     * 0x8000 (left, confirm) and 0x10000 (right, back), '*' 0x40000 and '#' 0x80000, and the
     * direction keys and fire are 0x400 up, 0x800 down, 0x1000 left, 0x2000 right and 0x4000 fire
     * of the picture. The picture is turned a quarter clockwise onto the portrait canvas, as the
     * pointer is (GameState.pointerPressed), so the phone's direction keys are turned with it: its
     * up points to the picture's left, its right to the picture's up. Unknown keys give 0.
     */
    static int mapKey(int keyCode) {
        if (keyCode >= javax.microedition.lcdui.Canvas.KEY_NUM0 && keyCode <= javax.microedition.lcdui.Canvas.KEY_NUM9) {
            return 1 << (keyCode - javax.microedition.lcdui.Canvas.KEY_NUM0);
        }
        switch (keyCode) {
            case javax.microedition.lcdui.Canvas.KEY_STAR:
                return 0x40000;
            case javax.microedition.lcdui.Canvas.KEY_POUND:
                return 0x80000;
            case -6:
                return 0x8000;
            case -7:
                return 0x10000;
            default:
                break;
        }
        int action = 0;
        try {
            javax.microedition.lcdui.Displayable shown = GloftMPL3.display == null ? null : GloftMPL3.display.getCurrent();
            if (shown instanceof javax.microedition.lcdui.Canvas) {
                action = ((javax.microedition.lcdui.Canvas) shown).getGameAction(keyCode);
            }
        } catch (Exception e) {
            action = 0;
        }
        if (action == 0) {
            // the usual codes of the direction keys and fire, when the canvas gives no action
            switch (keyCode) {
                case -1:
                    action = javax.microedition.lcdui.Canvas.UP;
                    break;
                case -2:
                    action = javax.microedition.lcdui.Canvas.DOWN;
                    break;
                case -3:
                    action = javax.microedition.lcdui.Canvas.LEFT;
                    break;
                case -4:
                    action = javax.microedition.lcdui.Canvas.RIGHT;
                    break;
                case -5:
                    action = javax.microedition.lcdui.Canvas.FIRE;
                    break;
                default:
                    break;
            }
        }
        switch (action) {
            case javax.microedition.lcdui.Canvas.UP:
                return 0x1000;
            case javax.microedition.lcdui.Canvas.DOWN:
                return 0x2000;
            case javax.microedition.lcdui.Canvas.LEFT:
                return 0x800;
            case javax.microedition.lcdui.Canvas.RIGHT:
                return 0x400;
            case javax.microedition.lcdui.Canvas.FIRE:
                return 0x4000;
            default:
                return 0;
        }
    }

    /**
     * The height in pixels of page page of text id, its number slots filled in, laid out with font
     * 0 in a box of width x height: what drawTextIdPage draws with the same values.
     */
    static int measureTextId(SpriteSheet[] sheets, SpriteSheet sheet, int id, int font, int width, int height, int page) {
        byte[] text = withNumbers(GameState.textData, rangeOffset(id), rangeLength(id));
        startLayout(sheets);
        layoutLines(sheets, text, 0, text.length, width, height, page);
        return GameState.pageHeights[page];
    }

    /**
     * The box style of the message just queued in slot slot: its type (msgIds), 0 and 1 the small
     * box of drawMessageBox.
     */
    static int messageBoxType(int slot) {
        return GameState.msgIds[slot];
    }

    /**
     * The lowest numbered object ball still on the table (the one to hit first); the current one
     * when none is left.
     */
    static int lowestBallOnTable() {
        int lowest = -1;
        for (EffectNode node = GameState.ballListHead; node != null && node.number <= 15; node = node.next) {
            if (isEligible(node) && (lowest < 0 || node.number < lowest)) {
                lowest = node.number;
            }
        }
        return lowest < 0 ? GameState.targetBallNumber : lowest;
    }

    /**
     * A paint while the canvas is not shown: nothing is updated or drawn, and keys that reach the
     * hidden canvas are dropped so they do not act when it shows again.
     */
    static void onHidden() {
        clearKeys();
    }

    /**
     * A new menu was installed (GameState.setMenu): its entries start without the flags an earlier
     * menu left (every caller sets its own after setMenu), and the screen is to be drawn again.
     */
    static void onMenuInit() {
        for (int i = 0; i < GameState.menuEntryFlags.length; i++) {
            GameState.menuEntryFlags[i] = 0;
        }
        GameState.redrawWholeScreen = true;
    }

    /**
     * After the cursor moved: scrolls the first shown entry (menuScrollTop) so the cursor entry stays
     * among the menuVisibleRows rows shown (all entries when menuVisibleRows is negative): back to the cursor
     * when it went above, on until it fits when it went below; hidden entries use no row. The main
     * menu 50 does not scroll: its touch code gives its first entries fixed boxes by their index,
     * and the entries past them are reached by keys and soft keys.
     */
    static void onMenuMove() {
        int[] menu = GameState.menuEntryIds;
        if (menu == null || GameState.menuSelection < 0 || GameState.menuSelection >= menu.length) {
            return;
        }
        int rows = GameState.menuVisibleRows < 0 ? menu.length : GameState.menuVisibleRows;
        if (rows <= 0 || GameState.screenId == 50) {
            return;
        }
        if (GameState.menuSelection < GameState.menuScrollTop) {
            GameState.menuScrollTop = GameState.menuSelection;
        } else {
            while (GameState.menuScrollTop < GameState.menuSelection && shownBetween(GameState.menuScrollTop, GameState.menuSelection) > rows) {
                GameState.menuScrollTop++;
            }
        }
        GameState.redrawWholeScreen = true;
    }

    /**
     * A selection was accepted: handleMenuInput itself marks the repaint and plays the selection
     * sound, and the caller acts on the returned entry, so nothing is left to do here.
     */
    static void onMenuSelect() {
    }

    /**
     * A ball fell into a pocket: the caller plays its sound and the rules read the contact, so
     * nothing else happens here; the screen is drawn again.
     */
    static void onPot() {
        GameState.redrawWholeScreen = true;
    }

    /**
     * On every pause and resume: keys from before do not act after, and the screen is drawn
     * again.
     */
    static void onVisibilityChange() {
        clearKeys();
        GameState.redrawWholeScreen = true;
    }

    /**
     * Where entry entry of the open pack starts in GameState.resourceData.
     */
    static int packOffset(int entry) {
        return GameState.packOffsets[entry];
    }

    static void paintScreen10() {
        SceneOps.paintScreen0();
    }

    static void paintScreen25() {
        SceneOps.paintScreen0();
    }

    /**
     * A cursor move, page turn or step a handler made itself: the screen is to be drawn again (the
     * moves of handleMenuInput set redrawWholeScreen the same way). Callers play sound 5 themselves.
     */
    static void markRepaint() {
        GameState.redrawWholeScreen = true;
    }

    /**
     * One step of the rest of the motion when 550 is skipped: advances the balls and reports true
     * once they all stand still (waitUntilReady spins on it).
     */
    static boolean pollReady() {
        return stepMotion();
    }

    /**
     * Component index (0 x, 1 y) of the aim kept on challenge level 29: the current aim, which
     * rotateAim(0) right after sets to angle 0 in any case.
     */
    static int aimComponent(int index) {
        return GameState.aimVector[index];
    }

    /**
     * The shot power scale in percent: 100, the meter's power unchanged.
     */
    static int powerScale() {
        return 100;
    }

    /**
     * Set-up before the career result tests isFirstAvailable and isSecondAvailable: they read the
     * award bits directly, so there is nothing to prepare.
     */
    static void prepareChoice() {
    }

    /**
     * Main menu set-up after its table is chosen: rewinds the table's animations and clears the
     * entry flags an earlier menu left (setMenu keeps them); runMainMenu then sets its own.
     */
    static void prepareMainMenu() {
        resetObjects();
        for (int i = 0; i < GameState.menuEntryFlags.length; i++) {
            GameState.menuEntryFlags[i] = 0;
        }
    }

    /**
     * Clears the entry flags an earlier menu left (setMenu keeps them), before the caller sets the
     * flags of its own entries.
     */
    static void prepareOptionsMenu() {
        for (int i = 0; i < GameState.menuEntryFlags.length; i++) {
            GameState.menuEntryFlags[i] = 0;
        }
    }

    /**
     * The length in bytes of text id.
     */
    static int rangeLength(int id) {
        return GameState.textOffsets[id + 1] - GameState.textOffsets[id];
    }

    /**
     * Where text id starts in GameState.textData.
     */
    static int rangeOffset(int id) {
        return GameState.textOffsets[id];
    }

    /**
     * A copy of entry entry of the open pack.
     */
    static byte[] readPackEntry(int entry) {
        int start = GameState.packOffsets[entry];
        byte[] data = new byte[GameState.packOffsets[entry + 1] - start];
        System.arraycopy(GameState.resourceData, start, data, 0, data.length);
        return data;
    }

    /**
     * Draws the entries of the current menu in their text rows: from entry menuScrollTop, one row each
     * from row menuFirstRow on, as many as menuVisibleRows (all when negative). Entries flagged 1 are hidden
     * and use no row; flag 2 adds a space and text id flags >> 16 (the on/off word); entries
     * flagged 8 keep their row but drawMainMenu draws them, with their marker. The cursor entry is
     * drawn in palette 1 (highlighted), the others in their row's palette.
     */
    static void refresh() {
        int[] menu = GameState.menuEntryIds;
        if (menu == null || GameState.activeObjectTable == null) {
            return;
        }
        int rows = GameState.menuVisibleRows < 0 ? menu.length : GameState.menuVisibleRows;
        int row = GameState.menuFirstRow;
        for (int index = GameState.menuScrollTop; index < menu.length && row < GameState.menuFirstRow + rows && row < GameState.activeObjectTable.length; index++) {
            int flags = GameState.menuEntryFlags[index];
            if ((flags & 1) != 0) {
                continue;
            }
            if ((flags & 8) == 0) {
                GameState.resetAndAppendChunk(menu[index]);
                if ((flags & 2) != 0) {
                    SceneOps.appendText(" ");
                    GameState.appendChunk(flags >> 16);
                }
                GameState.drawTextClipped(row, GameState.outBuffer, GameState.outLength, index == GameState.menuSelection ? 1 : -1);
            }
            row++;
        }
    }

    /**
     * After GameState.setMenuFlag changed the flags of an entry of menu: when it is the current
     * menu, the cursor leaves an entry that is now hidden, and the menu is drawn again.
     */
    static void refreshMenu(int[] menu) {
        if (menu == GameState.menuEntryIds) {
            leaveHiddenEntry();
        }
        GameState.redrawWholeScreen = true;
    }

    /**
     * Before the promotion screen 1000: closes the pack still open, the only data ScreenOps holds.
     */
    static void releaseResources() {
        SceneOps.releasePack();
    }

    /**
     * Rewinds the animated rows of the current table (GameState.resetCurrentTimers), so animations
     * set next (setObjectState) start from their first step, and asks for a repaint.
     */
    static void resetObjects() {
        GameState.resetCurrentTimers(true);
        GameState.redrawWholeScreen = true;
    }

    /**
     * Puts the cursor on the entry of the current menu whose id is id (openPrompt: the prompt
     * opens on 'no', 19) and scrolls to it; an id not in the menu leaves the cursor.
     */
    static void selectEntry(int id) {
        int[] menu = GameState.menuEntryIds;
        if (menu == null) {
            return;
        }
        for (int i = 0; i < menu.length; i++) {
            if (menu[i] == id) {
                GameState.menuSelection = i;
                onMenuMove();
                return;
            }
        }
    }

    /**
     * The index of the cursor entry in the current menu.
     */
    static int selectedIndex() {
        return GameState.menuSelection;
    }

    /**
     * Sets the flags of the entry of the current menu whose id is id (1 hidden, 2 with the text
     * id flags >> 16 after it, 4 locked, 8 with a marker), replacing its old ones; the cursor
     * leaves the entry when it is now hidden.
     */
    static void setItemFlags(int id, int flags) {
        int[] menu = GameState.menuEntryIds;
        if (menu == null) {
            return;
        }
        for (int i = 0; i < menu.length; i++) {
            if (menu[i] == id) {
                GameState.menuEntryFlags[i] = flags;
                leaveHiddenEntry();
                GameState.redrawWholeScreen = true;
                return;
            }
        }
    }

    /**
     * Installs entries as the current menu for handleMenuInput and refresh: cursor and first shown
     * entry 0, text rows from row head of the current table, every entry shown (menuVisibleRows -1; a
     * caller may set a row count after), no entry flags.
     */
    static void setMenuRows(int[] entries, int firstTextRow) {
        GameState.menuEntryIds = entries;
        GameState.menuSelection = 0;
        GameState.menuScrollTop = 0;
        GameState.menuFirstRow = firstTextRow;
        GameState.menuVisibleRows = -1;
        for (int i = 0; i < entries.length && i < GameState.menuEntryFlags.length; i++) {
            GameState.menuEntryFlags[i] = 0;
        }
        GameState.redrawWholeScreen = true;
    }

    /**
     * Draws this frame's soft key labels, text ids first and second (-1 for none), on the bottom
     * row where the touch code looks for them (the 90x40 corners): GameState.drawStatusBar with the
     * row 20 pixels above the bottom, after clearing the marks of the sides drawn in the last frame
     * (leftSoftKeyDrawn, rightSoftKeyDrawn) and opening the clip to the whole picture.
     */
    static void setSoftKeys(int first, int second) {
        GameState.leftSoftKeyDrawn = false;
        GameState.rightSoftKeyDrawn = false;
        GameState.drawBackground(GameState.screenGraphics);
        GameState.drawStatusBar(first, second, GameState.screenHeight - 20);
    }

    /**
     * The venue (0..5, logo sheet 51 + n) of character value: the venue list is in character
     * order (characterAt), the characters past the sixth going round again.
     */
    static int venueOf(int character) {
        return character % 6;
    }

    /**
     * Stops the sound or music playing; the clips stay loaded.
     */
    static void stopSound() {
        GameState.stopSound();
    }

    /**
     * A copy of the text built so far in GameState.outBuffer.
     */
    static byte[] textBuffer() {
        byte[] text = new byte[GameState.outLength];
        System.arraycopy(GameState.outBuffer, 0, text, 0, text.length);
        return text;
    }

    /**
     * The width in pixels of data[offset..offset+length) drawn as one line in font sheet: each
     * glyph's width and one pixel between glyphs; bytes the font has no glyph for take no room.
     */
    static int textWidth(SpriteSheet sheet, byte[] data, int offset, int length) {
        int width = 0;
        for (int i = offset; i < offset + length; i++) {
            width += advance(sheet, data[i]);
        }
        return width > 0 ? width - 1 : 0;
    }

    /**
     * The width in pixels of text id as one line in font sheet.
     */
    static int textWidth(SpriteSheet sheet, int id) {
        return textWidth(sheet, GameState.textData, rangeOffset(id), rangeLength(id));
    }

    /**
     * The number of pages data[offset..offset+length), its number slots filled in, takes in a box
     * of width x height with font 0 (kind is not looked at: there is one font).
     */
    static int countLayoutPages(SpriteSheet[] sheets, SpriteSheet sheet, byte[] data, int offset, int length, short kind, short width, short height) {
        byte[] text = withNumbers(data, offset, length);
        startLayout(sheets);
        layoutLines(sheets, text, 0, text.length, width, height, 8);
        return GameState.laidOutPageCount;
    }

    /**
     * The tick after a resume (resumeGame sets resumeTickPending) or a turn of the phone
     * (GameState.sizeChanged): on the two models for which a 320x240 canvas means the phone is
     * turned the wrong way, the game keeps waiting while the canvas still has that size; otherwise
     * it goes on with the screen it left, without the keys pressed meanwhile, and repaints it.
     */
    static void updateFullScreen() {
        if (GameState.deviceId == 101 || GameState.deviceId == 102) {
            javax.microedition.lcdui.Displayable shown = GloftMPL3.display == null ? null : GloftMPL3.display.getCurrent();
            if (shown != null && shown.getWidth() == 320 && shown.getHeight() == 240) {
                return;
            }
        }
        GameState.resumeTickPending = false;
        clearKeys();
        GameState.redrawWholeScreen = true;
    }

    /**
     * Boot screen 10: finds the phone among the model tables (GameState.deviceId, 100 + a Nokia
     * model, 200 + a Sony Ericsson one, -1 for others), which decides whether a 320x240 canvas is
     * the phone turned (GameState.sizeChanged); reads the saved settings and progress back
     * (SceneOps.loadSave); then the sound question 30 on a first start, else the splash 40.
     */
    static void updateScreen10() {
        String platform = System.getProperty("microedition.platform");
        for (int i = 1; platform != null && i < GameState.nokiaModels.length; i++) {
            if (platform.indexOf(GameState.nokiaModels[i]) >= 0) {
                GameState.deviceId = 100 + i;
            }
        }
        for (int i = 1; platform != null && i < GameState.sonyEricssonModels.length; i++) {
            if (platform.indexOf(GameState.sonyEricssonModels[i]) >= 0) {
                GameState.deviceId = 200 + i;
            }
        }
        SceneOps.loadSave();
        changeState(SceneOps.firstStart ? 30 : 40);
    }

    /**
     * Screen 25 reloads the menus keeping the /menu sheets already loaded: the loader 20 skips them
     * when it comes from here.
     */
    static void updateScreen25() {
        changeState(20);
    }

    /**
     * Credits screen 290 (painted by ScreenFlow.drawScrollingCredits, texts 188 to 264 in pages).
     * On entry: the backdrop of the paged-text layout (table CREDITS_TABLE) goes to the back buffer,
     * the text window takes that layout's text box, and the pages start afresh (creditsPageFirstText[0] the first
     * text, the later page starts unknown until the paint finds them). Down (0x900, also a tap on
     * the down arrow, as in the help viewer) shows the next page when there is one, up (0x404, or
     * the up arrow) the page before; back (0x10000) returns to the options 70, or confirm (0x4020)
     * to screen 440 when the credits came from there.
     */
    static void updateScreen290() {
        if (GameState.screenPhase == 0) {
            GameState.setCurrentTable(CREDITS_TABLE);
            GameState.updateObjects(true);
            int top = itemY(1);
            int height = itemHeight(1);
            GameState.creditsTextWidth = itemWidth(1) - 10;
            GameState.setCurrentTable(CREDITS_TABLE);
            GameState.creditsWindowHeight = height;
            GameState.creditsWindowTop = top - (itemHeight(11) - height >> 1);
            GameState.creditsLineGap = 3;
            GameState.creditsPage = 0;
            for (int i = 0; i < GameState.creditsPageFirstText.length; i++) {
                GameState.creditsPageFirstText[i] = 266;
                GameState.creditsPageOverflow[i] = 0;
            }
            GameState.creditsPageFirstText[0] = 188;
            GameState.screenPhase = 10;
            GameState.redrawWholeScreen = true;
        }
        if (GameState.redrawWholeScreen) {
            // The page is drawn whole: the arrows' redraw of the last frame left a small clip.
            GameState.drawBackground(GameState.screenGraphics);
        }
        GameState.handleArrowButtonsAt(CREDITS_TABLE, 9, 10, 0);
        GameState.setArrowStates(9, 10, 0);
        int keys = GameState.tickKeys;
        if (GameState.previousScreenId == 440) {
            if ((keys & 0x4020) != 0) {
                changeState(440);
                return;
            }
        } else if ((keys & 0x10000) != 0) {
            changeState(70);
            return;
        }
        if ((keys & 0x900) != 0 && GameState.creditsPageFirstText[GameState.creditsPage + 1] < 265
                && GameState.creditsPage + 2 < GameState.creditsPageFirstText.length) {
            GameState.creditsPage++;
            GameState.redrawWholeScreen = true;
        } else if ((keys & 0x404) != 0 && GameState.creditsPage > 0) {
            GameState.creditsPage--;
            GameState.redrawWholeScreen = true;
        }
    }

    /**
     * Boot screen 5: loads the layout tables, the sounds and the sheets the menus keep for good (the
     * soft keys, the buttons and the arrows of /menu); then screen 10.
     */
    static void updateScreen5() {
        SceneOps.loadLayouts();
        loadPack("/s");
        SceneOps.loadSounds();
        loadPack("/menu");
        int[] kept = {1, 2, 3, 7};
        for (int i = 0; i < kept.length; i++) {
            SpriteSheet sheet = GameState.sprites[kept[i]] = new SpriteSheet();
            sheet.load(GameState.resourceData, packOffset(kept[i]));
            for (int p = 0; p < sheet.paletteCount; p++) {
                sheet.buildPaletteImages(p, 0, -1, -1);
            }
            sheet.clearData();
        }
        SceneOps.releasePack();
        changeState(10);
    }

    /**
     * The number of entries shown from firstVisibleRow: menuVisibleRows rows (every entry when it is
     * negative), no more than the entries left from there.
     */
    static int visibleRowCount() {
        int[] menu = GameState.menuEntryIds;
        if (menu == null) {
            return 0;
        }
        int rows = GameState.menuVisibleRows < 0 ? menu.length : GameState.menuVisibleRows;
        int left = menu.length - GameState.menuScrollTop;
        return rows < left ? rows : left;
    }

    /**
     * Where the line that starts at pos ends (the space or newline after it, or end): as many
     * words as fit width, and at least one.
     */
    private static int lineEnd(SpriteSheet font, byte[] data, int pos, int end, int width) {
        int fits = -1;
        for (int i = pos; ; i++) {
            if (i == end || data[i] == '\n' || data[i] == ' ') {
                if (fits >= 0 && textWidth(font, data, pos, i - pos) > width) {
                    return fits;
                }
                if (i == end || data[i] == '\n') {
                    return i;
                }
                fits = i;
            }
        }
    }

    /**
     * How far character b moves the pen in font: its glyph width and one pixel, or 0 without a
     * glyph. SceneOps' glyph drawing moves by the same amount.
     */
    private static int advance(SpriteSheet font, byte textByte) {
        byte[] metrics = font.metrics;
        int glyph = (textByte & 0xFF) - (metrics.length > 1 ? metrics[1] & 0xFF : 0);
        if (glyph < 0 || glyph >= metrics.length - 2) {
            return 0;
        }
        return (metrics[2 + glyph] & 0xFF) + 1;
    }

    /**
     * Starts a fresh layout as GameState.drawTextPage does, so that what is measured is what it
     * draws: font 0, style 0, line spacing 3 on the credits screen 290 and the font's own
     * elsewhere.
     */
    private static void startLayout(SpriteSheet[] sheets) {
        GameState.laidOutPageCount = 0;
        GameState.segmentIndex = 0;
        GameState.fontIndex = 0;
        GameState.textStyle = 0;
        GameState.lineSpacing = GameState.screenId == 290 ? 3 : sheets[0].spacing;
    }

    /**
     * A copy of data[offset..offset+length) with each number slot, '%' and a digit, replaced by the
     * decimal value SceneOps.setNumber stored: the first slot in the text shows slot 0, the next
     * slot 1 and so on, whatever the digit (text 163 is built of four copies of the same "%0" part
     * and shows slots 0..3).
     */
    private static byte[] withNumbers(byte[] data, int offset, int length) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(length + 16);
        int slot = 0;
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            if (data[i] == '%' && i + 1 < end && data[i + 1] >= '0' && data[i + 1] <= '9') {
                int[] values = GameState.textNumberSlots;
                byte[] digits = String.valueOf(values[Math.min(slot, values.length - 1)]).getBytes();
                out.write(digits, 0, digits.length);
                slot++;
                i++;
            } else {
                out.write(data[i]);
            }
        }
        return out.toByteArray();
    }

    /**
     * The number of entries of the current menu from first to last (both included) that are not
     * hidden (flag 1).
     */
    private static int shownBetween(int first, int last) {
        int count = 0;
        for (int i = first; i <= last; i++) {
            if ((GameState.menuEntryFlags[i] & 1) == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * When the cursor sits on a hidden entry of the current menu, moves it on to the next shown
     * one (wrapping), as handleMenuInput would, and scrolls to it.
     */
    private static void leaveHiddenEntry() {
        int[] menu = GameState.menuEntryIds;
        if (menu == null || GameState.menuSelection < 0 || GameState.menuSelection >= menu.length || (GameState.menuEntryFlags[GameState.menuSelection] & 1) == 0) {
            return;
        }
        int index = GameState.menuSelection;
        for (int step = 0; step < menu.length; step++) {
            index = (index + 1) % menu.length;
            if ((GameState.menuEntryFlags[index] & 1) == 0) {
                GameState.menuSelection = index;
                onMenuMove();
                return;
            }
        }
    }

    /**
     * The aim aimChanged last saw: aimVector x, y, spinOffset x, y, shotType.
     */
    private static final int[] lastAim = new int[5];

    /**
     * Advances the balls (EffectNode.balls) by one step budget of 50, as drawTrajectory does for
     * its preview: a contact (non-negative result) goes on with the budget left, a negative result
     * ends the step. Returns true when nothing moves any more.
     */
    private static boolean stepMotion() {
        if (EffectNode.balls == null) {
            return true;
        }
        int step = 50;
        int moving = 0;
        do {
            EffectNode.movingCount = 0;
            step = EffectNode.simulate(EffectNode.balls, step, false);
            moving |= EffectNode.movingCount;
        } while (step > 0);
        return moving == 0;
    }
}
