import javax.microedition.lcdui.Graphics;

/**
 * Static helpers of the menu screens: packs and their entries, screen changes, texts and
 * strings, layout objects and soft keys, font metrics and text layout, menu hooks, prompts and
 * notices, and the boot screens 5, 10, 25 and the credits screen 290.
 */
final class ScreenOps {

    static boolean aimChanged() {
        // gap: true when the aim (direction/power/spin) changed since the last trajectory;
        // drawTrajectory then recomputes instead of redrawing its cached path
        return false;
    }

    static void applyButtons(int value1, int value2, int value3, int value4) {
        // gap: companion of GameState.handleButtons(owner,first,second,orientation) (touch arrow
        // pair), called right after it with the same args; effect not visible
    }

    static void applyLayoutMode(int value) {
        // gap: per-tick hook with GameState.layoutMode (0 menu/1 game machine) before handlers run;
        // nothing visible latches pressedKeys into gameState, so likely here
    }

    static int blendColor(int value1, int value2, int value3) {
        // gap: mix RGB value2 toward RGB value3 by weight value1 per channel, return RGB
        // (blend(64,ballColor,0xFFFFFF) = lighter ball colour); weight scale not visible
        return 0;
    }

    static void changeState(int value) {
        // gap: menu-machine screen switch: previousScreenId=screenId, screenId=value, inputEvent=0,
        // layoutMode=0; value -1 ends run(); loader tests previousScreenId 25/40
    }

    static int characterAt(int value) {
        // gap: list entry value (inventory/venue list, 0..6) -> character/stage id; used as
        // GameState.currentPiece and channelPaused index (0..9)
        return 0;
    }

    static void clearKeys() {
        // gap: drop pending key state (pressedKeys/releasedKeys bits) so no key carries over;
        // switchScreen calls it before and after the switch
    }

    static boolean consumePending() {
        // gap: game-machine input guard run each update tick: consume pending input; true = skip this
        // tick's handler (screen 380 excepted)
        return false;
    }

    static boolean contains(int[] values, int value1, int value2) {
        // gap: true if value value2 is among the first value1 entries of values (fillRandomTeam probes
        // past fighters already placed)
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

    static int countItems() {
        // gap: rule count tested after a break: <4 (<2 in gameMode 1) = foul 142/149; likely object
        // balls that reached a cushion (railMask bits 1..15)
        return 0;
    }

    static int currentIndex() {
        // gap: 1 + index of first locked career stage: channelPaused[currentIndex()-1]=true unlocks
        // next; inventory entries < currentIndex()-2 are unlocked
        return 1;
    }

    /**
     * Draws text id (its first page) in layout row row of the current table: box from columns 1-4,
     * alignment from columns 5 and 6, palette from column 9.
     */
    static void drawLabel(int row, int id) {
        GameState.drawFrame(row, id, -1);
    }

    /**
     * Like drawLabel, drawing page page (from 0) of text id.
     */
    static void drawLabelPage(int row, int id, int page) {
        GameState.drawTextFull(row, null, 0, id, 0, 0, -1, page, -1);
    }

    static void drawListObject(int value1, int value2, int value3, boolean flag) {
        // gap: draw kind-3 layout row value1 (col 9 set) of cellStates offset by (value2,value3); flag
        // = back-buffer pass flag as in paintObject
    }

    /**
     * Draws page page of text id, its number slots filled in, with font 0 in the current palette in
     * the box x, y, width, height, placed in it by anchor (Graphics LEFT/HCENTER/RIGHT per line,
     * TOP/VCENTER/BOTTOM for the page). Returns true when that page is the text's last.
     */
    static boolean drawNumber(Graphics graphics, SpriteSheet[] sheets, SpriteSheet sheet, int id, int font, int x, int y, int width, int height, int page, int anchor) {
        byte[] text = withNumbers(GameState.dataBuffer, rangeOffset(id), rangeLength(id));
        return GameState.drawTextLine(graphics, sheets, font, sheet, text, 0, text.length, x, y, width, height, page, anchor);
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
     * Draws page page of data[0..length), its number slots filled in, with font actors[font] in
     * palette palette (a negative one keeps the current palette) on the screen, in the box x, y,
     * width, height, aligned by hAlign and vAlign (0 left/top, 1 centre, 2 right/bottom). Returns
     * true when that page is the text's last.
     */
    static boolean drawText(int font, int palette, byte[] data, int length, int x, int y, short width, short height, int page, int hAlign, short vAlign) {
        if (palette >= 0) {
            GameState.actors[font].setPalette(palette);
        }
        byte[] text = withNumbers(data, 0, length);
        int anchor = hAlign == 0 ? Graphics.LEFT : hAlign == 1 ? Graphics.HCENTER : hAlign == 2 ? Graphics.RIGHT : 0;
        anchor |= vAlign == 0 ? Graphics.TOP : vAlign == 1 ? Graphics.VCENTER : vAlign == 2 ? Graphics.BOTTOM : 0;
        return GameState.drawTextLine(GameState.screenGraphics, GameState.actors, font, null, text, 0, text.length, x, y, width, height, page, anchor);
    }

    static int firstVisibleRow() {
        // gap: first menu entry shown (scroll offset, GameState.firstSlot); read before/after
        // handleMenuInput to detect a scroll
        return 0;
    }

    /**
     * Text id as a String, for the promotion service's request.
     */
    static String getEntry(int id) {
        return getString(id);
    }

    static int getObjectState(int value1, int value2) {
        // gap: state (col 5) of row value2 in objectTables[value1] (coin toss: setObjectState(11,..)
        // then compares getObjectState(16,11) with the chosen side)
        return 0;
    }

    /**
     * Text id as a String.
     */
    static String getString(int id) {
        return new String(GameState.dataBuffer, rangeOffset(id), rangeLength(id));
    }

    static void handleHiddenShow() {
        // gap: showNotify while the canvas is not shown: called instead of resumeGame
    }

    static boolean hasNotice() {
        // gap: true while a notice overlay is pending; render then calls SceneOps.paintNotice and
        // skips the prompt
        return false;
    }

    static boolean hasPrompt() {
        // gap: true while a prompt is pending; update runs SceneOps.updatePrompt instead of the screen
        // (except 300), render paints it
        return false;
    }

    static void init(int value) {
        // gap: one-time ScreenOps setup from the GameState constructor with first screen 0 (screenId
        // starts 0); constructor then sets inputEvent=0
    }

    static boolean isBusy() {
        // gap: true while the screen must wait (activeTimer screen skips its update tick while true)
        return false;
    }

    static boolean isEligible(EffectNode node) {
        // gap: true if ball node counts as a legal/eligible ball in rule state 13 (first eligible node
        // that is not nodeB sets flag 0x10)
        return false;
    }

    static boolean isFirstAvailable() {
        // gap: after prepareChoice: true if award 15 may be granted for a flag-8 result in career
        // (menuChoice 3)
        return false;
    }

    static boolean isHudSuppressed() {
        // gap: true hides player scores (gameMode 5), shot controls and the power meter in
        // drawGameplay
        return false;
    }

    static boolean isIdle() {
        // gap: true if the shot counts as idle/no hit; updateState then sets foul bits 0x4200|2 with
        // message 144
        return false;
    }

    static boolean isMusicPlaying() {
        // gap: true while music plays; runShopScreen starts track 9 each tick only while false (music
        // on, debugMode)
        return false;
    }

    static boolean isPanelSuppressed() {
        // gap: true stops drawGameplay from drawing object 4 (panel)
        return false;
    }

    static boolean isSecondAvailable() {
        // gap: after prepareChoice: true if award 14 may be granted for a flag-8 result (checked after
        // isFirstAvailable)
        return false;
    }

    static boolean isSoundBlocked() {
        // gap: true when no sound may start now; GameState.startSound returns early
        return false;
    }

    static boolean isTimeUp() {
        // gap: true when the ball-motion phase timed out without an end bit; caller then resolveChain
        // and gotoScreen(560)
        return false;
    }

    static boolean isTurboHeld() {
        // gap: true while the turbo key is held for the human side; zoomLevel grows 16384 per tick
        // (cap 81920), else resets
        return false;
    }

    static int itemHeight(int value) {
        // gap: height of layout row value of the current table (col 4)
        return 0;
    }

    static int itemWidth(int value) {
        // gap: width of layout row value of the current table (col 3)
        return 0;
    }

    static int itemX(int value) {
        // gap: screen x of layout row value of the current table (col 1, plus any layout offset); used
        // by paintObject and drawTextFull
        return 0;
    }

    static int itemY(int value) {
        // gap: screen y of layout row value of the current table (col 2, plus any layout offset)
        return 0;
    }

    /**
     * Lays data[from..from+length) out in lines of at most width pixels (broken after a space, and
     * at every newline; a word wider than the box stands on a line of its own) and pages of at most
     * height pixels (at least one line each), from page GameState.wordIndex (0 starts afresh at
     * from) until page page is done or the text ends. Per page p: channelPitch[p] its first byte
     * (channelPitch[p + 1] is the text's end after the last page), channelVol[p] its first line,
     * channelPan[p] its height in pixels (lines plus lineSpacing between them), channelKind[p] and
     * channelLoop[p] the style and font it starts with. Per line i: noteQueue[i] the byte after its
     * end (the next line starts one byte later, past the space or newline), noteDurations[i] its
     * width and fontIds[i] its font. wordIndex ends as the number of pages laid out (at most 9,
     * and 100 lines: text past that is left out); pages asked for past the end are empty. Returns the byte before the next page's
     * start, so that layout goes on from the returned value + 1.
     */
    static int layoutLines(SpriteSheet[] sheets, byte[] data, int from, int length, int width, int height, int page) {
        int end = from + length;
        if (GameState.wordIndex == 0) {
            GameState.channelPitch[0] = from;
            GameState.channelVol[0] = 0;
        }
        SpriteSheet font = sheets[GameState.fontIndex];
        int lineHeight = lineHeight(font);
        int pos = from;
        // pages 0..8 fit the ten-entry page arrays, lines 0..99 the line arrays
        while (GameState.wordIndex <= page && GameState.wordIndex < 9 && (pos < end || GameState.wordIndex == 0)) {
            int p = GameState.wordIndex;
            int first = GameState.channelVol[p];
            int line = first;
            int used = 0;
            while (pos < end && line < 100) {
                int add = line == first ? lineHeight : GameState.lineSpacing + lineHeight;
                if (line > first && used + add > height) {
                    break;
                }
                int lineEnd = lineEnd(font, data, pos, end, width);
                GameState.noteQueue[line] = lineEnd;
                GameState.noteDurations[line] = textWidth(font, data, pos, lineEnd - pos);
                GameState.fontIds[line] = GameState.fontIndex;
                used += add;
                line++;
                pos = lineEnd < end ? lineEnd + 1 : end;
            }
            if (line == 100 || p == 8) {
                // the arrays are full: the rest of the text is left out
                pos = end;
            }
            GameState.channelPan[p] = used;
            GameState.channelKind[p] = GameState.textStyle;
            GameState.channelLoop[p] = GameState.fontIndex;
            GameState.channelVol[p + 1] = line;
            GameState.channelPitch[p + 1] = pos;
            GameState.wordIndex = p + 1;
        }
        for (int p = GameState.wordIndex; p <= page && p < 9; p++) {
            GameState.channelPan[p] = 0;
            GameState.channelKind[p] = GameState.textStyle;
            GameState.channelLoop[p] = GameState.fontIndex;
            GameState.channelVol[p + 1] = GameState.channelVol[p];
            GameState.channelPitch[p + 1] = GameState.channelPitch[p];
        }
        return GameState.channelPitch[GameState.wordIndex] - 1;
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
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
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
        System.arraycopy(GameState.dataBuffer, rangeOffset(id), text, 0, text.length);
        return text;
    }

    /**
     * The number of pages text id takes in the box of layout row row of the current table.
     */
    static int lookupCount(int row, int id) {
        return GameState.measureSprite(row, id, -1);
    }

    static int mapCharacter(int value) {
        // gap: career opponent index value -> character number c (sprite 13+c, name 336+c, speech
        // 436+3c, channelActive[c]); used when menuChoice is 3
        return 0;
    }

    static int mapKey(int value) {
        // gap: device key code -> key bit mask ORed into pressedKeys/releasedKeys (bits as tested in
        // gameState: 0x4020 fire/5, 0x10000 back..)
        return 0;
    }

    /**
     * The height in pixels of page page of text id, its number slots filled in, laid out with font
     * 0 in a box of width x height: what drawNumber draws with the same values.
     */
    static int measureTextId(SpriteSheet[] sheets, SpriteSheet sheet, int id, int font, int width, int height, int page) {
        byte[] text = withNumbers(GameState.dataBuffer, rangeOffset(id), rangeLength(id));
        startLayout(sheets);
        layoutLines(sheets, text, 0, text.length, width, height, page);
        return GameState.channelPan[page];
    }

    static int messageStamp(int value) {
        // gap: box style of the message just queued in slot value (msgIds/msgData set): 0/1 use small
        // frame rows 22-26, others 27-32
        return 0;
    }

    static int nextSlot() {
        // gap: gameMode 2: number of the ball that is the next target (likely lowest object ball
        // left); caller sets board bit 1<<n
        return 0;
    }

    static void onHidden() {
        // gap: paint() while the canvas is not shown: runs instead of update/render
    }

    static void onMenuInit() {
        // gap: hook at the end of GameState.initMenu (menu, colCount 0, firstSlot 0 set): reset menu
        // display state
    }

    static void onMenuMove() {
        // gap: hook after handleMenuInput moved colCount: likely scroll GameState.firstSlot so the
        // cursor stays among visible rows
    }

    static void onMenuSelect() {
        // gap: hook when handleMenuInput accepts a selection, before the entry id is returned
    }

    static void onPot() {
        // gap: effect hook for a potted ball (kind-2 contact, not in preview), just before sound 2
    }

    static void onVisibilityChange() {
        // gap: hook on every pauseGame and resumeGame call (hide/show, 3 s frame gap)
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

    static void playTick() {
        // gap: feedback after a cursor move, page turn or screen step outside handleMenuInput (not
        // sound 5, which callers play separately)
    }

    static boolean pollReady() {
        // gap: true when ready to go on; waitUntilReady spins on it with waiting=true, then
        // SceneOps.setMode(5)
        return true;
    }

    static int positionOf(int value) {
        // gap: component value (0,1) of a preset aim vector for lesson level 29, written into
        // GameState.cameraVector
        return 0;
    }

    static int powerScale() {
        // gap: shot power scale in percent: maxPower and power are multiplied by it /100 (100 =
        // unscaled)
        return 0;
    }

    static void prepareChoice() {
        // gap: career (menuChoice 3) set-up run before isFirstAvailable/isSecondAvailable are read for
        // awards 15/14
    }

    static void prepareMainMenu() {
        // gap: main-menu set-up after setCurrentTable(menuMode), before setMenu; likely clears menu
        // entry flags (initMenu keeps GameState.buffer)
    }

    static void prepareOptionsMenu() {
        // gap: menu set-up next to setMenu/setMenuRows, before setItemFlags calls; likely clears
        // GameState.buffer entry flags
    }

    /**
     * The length in bytes of text id.
     */
    static int rangeLength(int id) {
        return GameState.pendingIds[id + 1] - GameState.pendingIds[id];
    }

    /**
     * Where text id starts in GameState.dataBuffer.
     */
    static int rangeOffset(int id) {
        return GameState.pendingIds[id];
    }

    /**
     * A copy of entry entry of the open pack.
     */
    static byte[] readTable(int entry) {
        int start = GameState.packOffsets[entry];
        byte[] data = new byte[GameState.packOffsets[entry + 1] - start];
        System.arraycopy(GameState.resourceData, start, data, 0, data.length);
        return data;
    }

    static void refresh() {
        // gap: paint step after updateAllObjects on menu screens: likely draws the current menu
        // entries (text+0x2 suffix) from row menuHead
    }

    static void refreshMenu(int[] values) {
        // gap: redo menu values state after GameState.setMenuFlag changed an entry's flags (e.g. move
        // cursor off hidden entries)
    }

    static void releaseResources() {
        // gap: free what ScreenOps holds (open pack buffer resourceData, caches) before the IGP screen
        // 1000; loadGameData
    }

    static void resetObjects() {
        // gap: reset display state of the current table at screen set-up (after setCurrentTable) and
        // after the list scrolled; effect not visible
    }

    static void selectEntry(int value) {
        // gap: put the menu cursor on the entry whose id is value (setTargetRect: prompt 60 preselects
        // e.g. 19 'no')
    }

    static int selectedIndex() {
        // gap: index of the cursor entry in the current menu (GameState.colCount); records screen
        // shows text dialogCount + it
        return 0;
    }

    static void setItemFlags(int value1, int value2) {
        // gap: set GameState.buffer flags of the current-menu entry whose id is value1 (1 hidden, 2
        // suffix text value2>>16, 4 locked, 8 marker)
    }

    static void setMenuRows(int[] values, int value) {
        // gap: install values as current menu (bufferOffsets, cursor 0, flags) for handleMenuInput;
        // value likely first text row (menuHead)
    }

    static void setSoftKeys(int value1, int value2) {
        // gap: draw this frame's soft keys: text ids value1, value2 (-1 none), likely
        // GameState.drawStatusBar(value1,value2,row) (no other caller), resetting paused/paused2
    }

    static int stageOf(int value) {
        // gap: opponent/character value -> stage index stored in GameState.layerCount (venue logo
        // sheet 51+n)
        return 0;
    }

    static void stopSound() {
        // gap: stop the playing sound/music (loader step 0, before leaving menus, options toggles)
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
        return textWidth(sheet, GameState.dataBuffer, rangeOffset(id), rangeLength(id));
    }

    /**
     * The number of pages data[offset..offset+length), its number slots filled in, takes in a box
     * of width x height with font 0 (kind is not looked at: there is one font).
     */
    static int textWidth(SpriteSheet[] sheets, SpriteSheet sheet, byte[] data, int offset, int length, short kind, short width, short height) {
        byte[] text = withNumbers(data, offset, length);
        startLayout(sheets);
        layoutLines(sheets, text, 0, text.length, width, height, 8);
        return GameState.wordIndex;
    }

    static void updateFullScreen() {
        // gap: tick handler while GameState.fullScreen (set by every resumeGame) on screens other than
        // 0/5; only it can clear fullScreen
    }

    /**
     * Boot screen 10: finds the phone among the model tables (GameState.deviceId, 100 + a Nokia
     * model, 200 + a Sony Ericsson one, -1 for others), which decides whether a 320x240 canvas is
     * the phone turned (GameState.sizeChanged); then the sound question 30 on a first start, else
     * the splash 40.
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
        // gap: read back the settings and progress that saveData and saveRecords keep (options issue)
        changeState(SceneOps.firstStart ? 30 : 40);
    }

    /**
     * Screen 25 reloads the menus keeping the /menu sheets already loaded: the loader 20 skips them
     * when it comes from here.
     */
    static void updateScreen25() {
        changeState(20);
    }

    static void updateScreen290() {
        // gap: credits update (paint drawScrollingCredits): page via dialogTimer/laneX, set active to
        // repaint; exit 0x10000 (from 70, back to 70) or 0x4020 (from 440)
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
            for (int p = 0; p < sheet.moduleCount; p++) {
                sheet.buildModule(p, 0, -1, -1);
            }
            sheet.clearData();
        }
        SceneOps.releasePack();
        changeState(10);
    }

    static int visibleRowCount() {
        // gap: number of menu rows shown from firstVisibleRow (menuStart, or entry count if <0, capped
        // by entries left)
        return 0;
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
    private static int advance(SpriteSheet font, byte b) {
        byte[] metrics = font.metrics;
        int glyph = (b & 0xFF) - (metrics.length > 1 ? metrics[1] & 0xFF : 0);
        if (glyph < 0 || glyph >= metrics.length - 2) {
            return 0;
        }
        return (metrics[2 + glyph] & 0xFF) + 1;
    }

    /**
     * Starts a fresh layout as GameState.drawTextLine does, so that what is measured is what it
     * draws: font 0, style 0, line spacing 3 on the credits screen 290 and the font's own
     * elsewhere.
     */
    private static void startLayout(SpriteSheet[] sheets) {
        GameState.wordIndex = 0;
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
                int[] values = GameState.channelKey;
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
}
