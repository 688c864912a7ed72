import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of modules (plain shapes in a palette colour, or one-colour bitmaps such as a font's
 * glyphs), frames made of modules at offsets, and animations made of frames with durations, with
 * palettes; a font is a sheet whose frames are its glyphs. Also the static drawing helpers of the
 * Graphics primitives.
 *
 * A sheet in a pack is, little-endian:
 * u8 palette count P, u8 colour count C, P * C colours as u8 red, green, blue;
 * u16 module count, each: u8 type (0 filled box, 1 filled disc, 2 box outline, 3 bitmap), u16 width,
 * u16 height, u8 colour, and for a bitmap one u8 a row, its leftmost pixel in the top bit;
 * u16 frame count, each: u8 part count, each part: u16 module, s16 x, s16 y;
 * u16 animation count, each: u8 step count, each step: u16 frame, u8 duration in updates;
 * u8 metrics length, the metrics bytes, u8 spacing.
 */
final class SpriteSheet {
    /**
     * Drawing flags the caller may leave here; cleared by the layout drawing after each row.
     */
    int flags;
    /**
     * The sheet's bytes as loaded: non-null means the sheet has frames.
     */
    byte[] sheetData;
    /**
     * A font's metrics: [0] the glyph height, [1] the first character, then each character's width.
     */
    byte[] metrics = new byte[1];
    /**
     * The number of palettes: the build step runs buildPaletteImages for each.
     */
    int paletteCount;
    int palette;
    /**
     * Bounds filled by getFrameRect and getAnimRect: left, top, right, bottom.
     */
    static int[] rect = new int[4];
    /**
     * A font's space between lines, in pixels.
     */
    int spacing;

    private int[][] colours;
    private int[] moduleType, moduleWidth, moduleHeight, moduleColour;
    private byte[][] bitmaps;
    private Image[][] images;
    private int[][] frames;
    private int[][] animations;

    SpriteSheet() {
    }

    /**
     * Reads the sheet that starts at offset in data, keeping what it needs: the pack may be
     * released right after.
     */
    void load(byte[] data, int offset) {
        int p = offset;
        int palettes = data[p++] & 0xFF;
        int colourCount = data[p++] & 0xFF;
        colours = new int[palettes][colourCount];
        for (int i = 0; i < palettes; i++) {
            for (int c = 0; c < colourCount; c++) {
                colours[i][c] = (data[p] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | data[p + 2] & 0xFF;
                p += 3;
            }
        }
        int count = u16(data, p);
        p += 2;
        moduleType = new int[count];
        moduleWidth = new int[count];
        moduleHeight = new int[count];
        moduleColour = new int[count];
        bitmaps = new byte[count][];
        for (int m = 0; m < count; m++) {
            moduleType[m] = data[p++] & 0xFF;
            moduleWidth[m] = u16(data, p);
            moduleHeight[m] = u16(data, p + 2);
            p += 4;
            moduleColour[m] = data[p++] & 0xFF;
            if (moduleType[m] == 3) {
                bitmaps[m] = new byte[moduleHeight[m]];
                System.arraycopy(data, p, bitmaps[m], 0, moduleHeight[m]);
                p += moduleHeight[m];
            }
        }
        count = u16(data, p);
        p += 2;
        frames = new int[count][];
        for (int f = 0; f < count; f++) {
            int parts = data[p++] & 0xFF;
            frames[f] = new int[parts * 3];
            for (int i = 0; i < parts * 3; i++) {
                frames[f][i] = i % 3 == 0 ? u16(data, p) : (short) u16(data, p);
                p += 2;
            }
        }
        count = u16(data, p);
        p += 2;
        animations = new int[count][];
        for (int a = 0; a < count; a++) {
            int steps = data[p++] & 0xFF;
            animations[a] = new int[steps * 2];
            for (int s = 0; s < steps; s++) {
                animations[a][2 * s] = u16(data, p);
                animations[a][2 * s + 1] = data[p + 2] & 0xFF;
                p += 3;
            }
        }
        metrics = new byte[data[p++] & 0xFF];
        System.arraycopy(data, p, metrics, 0, metrics.length);
        p += metrics.length;
        spacing = data[p++] & 0xFF;
        sheetData = new byte[p - offset];
        System.arraycopy(data, offset, sheetData, 0, sheetData.length);
        paletteCount = palettes;
        images = new Image[palettes][];
    }

    private static int u16(byte[] data, int p) {
        return (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8;
    }

    /**
     * Makes the images of the bitmap modules in palette colours.
     */
    void buildPaletteImages(int paletteIndex, int unused1, int unused2, int unused3) {
        buildPaletteImages(paletteIndex, unused1, unused2, unused3, null);
    }

    /**
     * Like buildPaletteImages(int, int, int, int), taking the palette's colours from source when it is
     * given.
     */
    void buildPaletteImages(int paletteIndex, int unused1, int unused2, int unused3, SpriteSheet source) {
        if (bitmaps == null) {
            return;
        }
        int[] palette = (source != null ? source : this).colours[paletteIndex % this.colours.length];
        Image[] built = new Image[bitmaps.length];
        for (int m = 0; m < bitmaps.length; m++) {
            if (bitmaps[m] == null) {
                continue;
            }
            int w = moduleWidth[m];
            int h = moduleHeight[m];
            int[] argb = new int[w * h];
            int ink = 0xFF000000 | palette[moduleColour[m] % palette.length];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if ((bitmaps[m][y] << x & 0x80) != 0) {
                        argb[y * w + x] = ink;
                    }
                }
            }
            built[m] = Image.createRGBImage(argb, w, h, true);
        }
        images[paletteIndex % images.length] = built;
    }

    /**
     * Drops the raw bitmaps once their images are built; frames and sizes stay.
     */
    void clearData() {
        bitmaps = null;
    }

    void release() {
        sheetData = null;
        bitmaps = null;
        images = null;
        frames = null;
        animations = null;
        colours = null;
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    int getFrameCount(int animation) {
        return animations[animation].length / 2;
    }

    /**
     * The frame shown at step of animation.
     */
    int getFrameOf(int animation, int step) {
        return animations[animation][2 * step];
    }

    int getFrameDuration(int animation, int step) {
        return animations[animation][2 * step + 1];
    }

    /**
     * Draws step of animation at x, y in the current palette.
     */
    void paintAnimFrame(Graphics graphics, int animation, int step, int x, int y, int flags) {
        paintFrame(graphics, animations[animation][2 * step], x, y, flags);
    }

    /**
     * Draws frame at x, y, its modules placed from there by their offsets, in the current palette.
     */
    void paintFrame(Graphics graphics, int frame, int x, int y, int flags) {
        int[] parts = frames[frame];
        int paletteIndex = palette % colours.length;
        if (images[paletteIndex] == null && bitmaps != null) {
            buildPaletteImages(paletteIndex, 0, -1, -1);
        }
        int colour = graphics.getColor();
        for (int i = 0; i < parts.length; i += 3) {
            int m = parts[i];
            int mx = x + parts[i + 1];
            int my = y + parts[i + 2];
            graphics.setColor(colours[paletteIndex][moduleColour[m] % colours[paletteIndex].length]);
            switch (moduleType[m]) {
                case 0:
                    graphics.fillRect(mx, my, moduleWidth[m], moduleHeight[m]);
                    break;
                case 1:
                    graphics.fillArc(mx, my, moduleWidth[m], moduleHeight[m], 0, 360);
                    break;
                case 2:
                    graphics.drawRect(mx, my, moduleWidth[m] - 1, moduleHeight[m] - 1);
                    break;
                default:
                    if (images[paletteIndex] != null) {
                        graphics.drawImage(images[paletteIndex][m], mx, my, Graphics.TOP | Graphics.LEFT);
                    }
            }
        }
        graphics.setColor(colour);
    }

    /**
     * Draws frame at x, y at alpha percent opacity (100 opaque, 0 or less nothing).
     */
    void paintFrame(Graphics graphics, int frame, int x, int y, int flags, int alpha) {
        if (alpha >= 100) {
            paintFrame(graphics, frame, x, y, flags);
            return;
        }
        if (alpha <= 0) {
            return;
        }
        getFrameRect(rect, frame, 0, 0, 0, 0, 0);
        int w = rect[2] - rect[0];
        int h = rect[3] - rect[1];
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] argb = new int[w * h];
        int[] parts = frames[frame];
        int paletteIndex = palette % colours.length;
        int alphaBits = alpha * 255 / 100 << 24;
        for (int i = 0; i < parts.length; i += 3) {
            int m = parts[i];
            int left = parts[i + 1] - rect[0];
            int top = parts[i + 2] - rect[1];
            int mw = moduleWidth[m];
            int mh = moduleHeight[m];
            int colour = alphaBits | colours[paletteIndex][moduleColour[m] % colours[paletteIndex].length];
            for (int py = 0; py < mh; py++) {
                for (int px = 0; px < mw; px++) {
                    boolean ink;
                    switch (moduleType[m]) {
                        case 1:
                            // inside the ellipse through the module's edges
                            long dx = 2 * px + 1 - mw;
                            long dy = 2 * py + 1 - mh;
                            ink = dx * dx * mh * mh + dy * dy * mw * mw <= (long) mw * mw * mh * mh;
                            break;
                        case 2:
                            ink = px == 0 || py == 0 || px == mw - 1 || py == mh - 1;
                            break;
                        case 3:
                            ink = bitmaps != null && (bitmaps[m][py] << px & 0x80) != 0;
                            break;
                        default:
                            ink = true;
                    }
                    if (ink) {
                        argb[(top + py) * w + left + px] = colour;
                    }
                }
            }
        }
        graphics.drawRGB(argb, 0, w, x + rect[0], y + rect[1], w, h, true);
    }

    /**
     * Puts the bounds of frame drawn at x, y into bounds: left, top, right, bottom.
     */
    void getFrameRect(int[] bounds, int frame, int x, int y, int unused1, int unused2, int unused3) {
        int[] parts = frames[frame];
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < parts.length; i += 3) {
            int m = parts[i];
            left = Math.min(left, parts[i + 1]);
            top = Math.min(top, parts[i + 2]);
            right = Math.max(right, parts[i + 1] + moduleWidth[m]);
            bottom = Math.max(bottom, parts[i + 2] + moduleHeight[m]);
        }
        if (parts.length == 0) {
            left = top = right = bottom = 0;
        }
        bounds[0] = x + left;
        bounds[1] = y + top;
        bounds[2] = x + right;
        bounds[3] = y + bottom;
    }

    /**
     * Puts the bounds of step of animation drawn at x, y into bounds.
     */
    void getAnimRect(int[] bounds, int animation, int step, int x, int y, int unused1, int unused2, int unused3) {
        getFrameRect(bounds, animations[animation][2 * step], x, y, unused1, unused2, unused3);
    }

    int getFrameWidth(int frame) {
        getFrameRect(rect, frame, 0, 0, 0, 0, 0);
        return rect[2] - rect[0];
    }

    int getFrameHeight(int frame) {
        getFrameRect(rect, frame, 0, 0, 0, 0, 0);
        return rect[3] - rect[1];
    }

    static void clip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    static void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    static void drawBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }
}
