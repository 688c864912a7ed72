import javax.microedition.lcdui.Graphics;

/**
 * A sheet of images cut into modules, frames made of modules at offsets, and animations made
 * of frames with durations, with palettes; a font is a sheet too. Also the static drawing helpers
 * of the Graphics primitives.
 */
final class SpriteSheet {
    /**
     * per-sheet draw flags int; callers only reset it to 0 after each layout row they test
     * (drawSprites), so paint/rect calls may set it.
     */
    int flags;
    /**
     * frame table bytes from load; non-null means the sheet has frames (paintObject paints a still
     * frame only then); kept by clearData.
     */
    byte[] frameData;
    /**
     * font metrics bytes of a font sheet; metrics[0] & 0xFF is the glyph height used to align text
     * vertically (drawTextRange).
     */
    byte[] metrics = new byte[1];
    /**
     * loop bound of the build step: callers run buildModule(j,0,-1,-1) for j < moduleCount; since arg
     * 1 is a palette, this is the palette count.
     */
    int moduleCount;
    /**
     * index of the current palette, set by setPalette; callers save/restore it and pass it to
     * buildModule (sheet 102).
     */
    int palette;
    /**
     * shared static int[4] that getFrameRect/getAnimRect fill with bounds; callers read [0],[2] as x
     * edges (either order) and [1],[3] as y.
     */
    static int[] rect = new int[4];
    /**
     * font line spacing in pixels, added to the line height between text lines (layoutText,
     * showTwoLineMessage).
     */
    int spacing;

    SpriteSheet() {
        // gap: create an empty sheet; load(GameState.resourceData, ScreenOps.packOffset(i)) fills it
        // right after.
    }

    void buildModule(int value1, int value2, int value3, int value4) {
        // gap: pre-render the cached images of every frame for palette value1 (callers always pass
        // 0,-1,-1 after it) so they can be drawn after clearData.
    }

    void buildModule(int value1, int value2, int value3, int value4, SpriteSheet sheet) {
        // gap: as buildModule(value1,value2,value3,value4) but colours come from sheet sheet's
        // palette; sheet may be null (then use own palette).
    }

    void clearData() {
        // gap: drop the raw image data kept by load once the images are built; frame table, sizes and
        // built images stay usable.
    }

    static void clip(Graphics graphics, int value1, int value2, int value3, int value4) {
        // gap: set graphics's clip to rectangle x value1, y value2, width value3, height value4;
        // drawBackground resets it with the full 320x240 screen.
    }

    static void drawBox(Graphics graphics, int value1, int value2, int value3, int value4) {
        // gap: draw the outline of rectangle x value1, y value2, w value3, h value4 in graphics's
        // current colour (popup frame after fillRect).
    }

    static void drawLine(Graphics graphics, int value1, int value2, int value3, int value4) {
        // gap: draw a line from (value1,value2) to (value3,value4) in graphics's current colour
        // (striped lines, transition wipe).
    }

    static void fillRect(Graphics graphics, int value1, int value2, int value3, int value4) {
        // gap: fill rectangle x value1, y value2, w value3, h value4 with graphics's current colour
        // (screen clear, popup, table cloth).
    }

    void getAnimRect(int[] values, short value1, short value2, int value3, int value4, int value5, int value6, int value7) {
        // gap: write into values (SpriteSheet.rect) the bounds of step value2 of animation value1;
        // trailing ints are offsets/flags, all 0 at the call.
    }

    int getFrameCount(int value) {
        // gap: number of frames in animation value; callers use it as a modulo divisor, so it must be
        // >= 1.
        return 1;
    }

    int getFrameDuration(int value1, int value2) {
        // gap: duration of frame value2 of animation value1, in update steps (SpriteView.update stays
        // on a frame that long; at least 1).
        return 1;
    }

    int getFrameCount(short value) {
        // gap: same as getFrameCount(int) for an animation id held in a short (paintObject).
        return 1;
    }

    int getFrameHeight(int value) {
        // gap: height in pixels of frame value (message-box tile height, list marker).
        return 0;
    }

    void getFrameRect(int[] values, short value1, int value2, int value3, int value4, int value5, int value6) {
        // gap: write into values (SpriteSheet.rect) the bounds of frame value1; trailing ints are
        // offsets/flags, all 0 at the call.
    }

    int getFrameWidth(int value) {
        // gap: width in pixels of frame value; showTwoLineMessage divides by it (message-box tile
        // width).
        return 1;
    }

    void load(byte[] data, int value) {
        // gap: parse one sheet at offset value of pack buffer data; copy what it needs, as the pack is
        // released afterwards; sets moduleCount, frameData, metrics.
    }

    void paintAnimFrame(Graphics graphics, int value1, int value2, int value3, int value4, int value5) {
        // gap: draw step value2 of animation value1 at x value3, y value4 on graphics with flags
        // value5 (0 at calls), in the current palette.
    }

    void paintAnimFrame(Graphics graphics, short value1, int value2, int value3, int value4, int value5) {
        // gap: same as paintAnimFrame(Graphics,int,...) for an animation id held in a short.
    }

    void paintFrame(Graphics graphics, int value1, int value2, int value3, int value4) {
        // gap: draw frame value1 at x value2, y value3 on graphics with flags value4 (0 or 8 at
        // calls), in the current palette.
    }

    void release() {
        // gap: free the sheet (images, data) before callers null its slot; may be called on a sheet
        // that was loaded but never built.
    }

    void setPalette(int value) {
        // gap: make palette value current (palette field) for later paints; 0 normal, 1 highlighted on
        // the font sheet.
    }

    void setPalette(short value) {
        // gap: same as setPalette(int) for a palette read from a layout row (short).
    }
}
