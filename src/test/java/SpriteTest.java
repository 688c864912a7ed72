/*
 * Checks sprite sheets from the game's resource packs by painting frames into off-screen images
 * and reading pixels back. The sheet helper loads a pack, reads one entry into a SpriteSheet,
 * releases the pack, builds images for every palette and then drops the raw data, so each test
 * gets a sheet that only paints. The host is started once for the class because loading reads
 * GameState.resourceData.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sheets from the packs draw their frames, in their palettes, where they must.
 */
public class SpriteTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        Host.hold();
    }

    /**
     * Reads a 1x1 region through getRGB and masks off alpha, so opaque white 0xFFFFFFFF compares
     * as 0xFFFFFF.
     */
    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
    }

    private static SpriteSheet sheet(String pack, int entry) {
        ScreenOps.loadPack(pack);
        SpriteSheet sheet = new SpriteSheet();
        // The pack must stay loaded until here: both resourceData and packOffset come from it, and
        // it is released only after the sheet has read its entry.
        sheet.load(GameState.resourceData, ScreenOps.packOffset(entry));
        SceneOps.releasePack();
        // Palette images are built before clearData because the raw data is gone afterwards.
        for (int p = 0; p < sheet.paletteCount; p++) {
            sheet.buildPaletteImages(p, 0, -1, -1);
        }
        sheet.clearData();
        return sheet;
    }

    @Test
    public void aBallIsADiscInItsPaletteColourAroundItsPoint() {
        SpriteSheet balls = sheet("/ig2", 3);
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        balls.setPalette(1);
        balls.paintFrame(g, 0, 20, 20, 0);
        // Palette 1 colours the centre and a point 4 px left; 6 px right and the diagonal (16,16)
        // stay black, outside the disc.
        assertEquals(0x046EFF, pixel(image, 20, 20));
        assertEquals(0x046EFF, pixel(image, 16, 20));
        assertEquals(0, pixel(image, 26, 20));
        assertEquals(0, pixel(image, 16, 16));
    }

    @Test
    public void theFontDrawsItsGlyphsInThePaletteColour() {
        SpriteSheet font = sheet("/font", 0);
        Image image = Image.createImage(20, 10);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 20, 10);
        // metrics[1] holds the first character code, so a glyph's frame is its character minus
        // that code.
        int first = font.metrics[1];
        font.setPalette(1);
        // "H": its left column is ink on rows 0..5, its middle empty on row 0
        font.paintFrame(g, 'H' - first, 2, 1, 0);
        assertEquals(7, font.metrics[0]);
        assertEquals(0xFFE040, pixel(image, 2, 1));
        assertEquals(0xFFE040, pixel(image, 2, 6));
        assertEquals(0, pixel(image, 4, 1));
        assertEquals(0, pixel(image, 2, 8));
        // a text drawn through the game's text code: "HI" puts the I's column after the H
        GameState.fontSheets[0] = font;
        GameState.fontIndex = 0;
        g.setColor(0);
        g.fillRect(0, 0, 20, 10);
        font.setPalette(0);
        SceneOps.drawText(g, GameState.fontSheets, "HI".getBytes(), 0, 2, 2, 1);
        int afterH = 2 + font.metrics[2 + 'H' - first] + 1;
        assertEquals(0xFFFFFF, pixel(image, 2, 3));
        assertEquals(0, pixel(image, afterH - 1, 3));
        assertEquals(0xFFFFFF, pixel(image, afterH + 1, 3));
    }

    @Test
    public void anAnimationStepsByItsDurationsAndFinishes() {
        SpriteView view = new SpriteView(sheet("/ig2", 5), 0, 0);
        view.setAnimation(5);
        assertEquals(false, view.isFinished());
        // Two updates end animation 5, and setAnimation after reset starts it again.
        view.update();
        view.update();
        assertEquals(true, view.isFinished());
        view.reset();
        view.setAnimation(5);
        assertEquals(false, view.isFinished());
    }

    @Test
    public void theEffectsOnTheTableDrawNothingOverTheBalls() {
        // effectActor's sheet (/ig2 13): the hard contact (animation 3) and the ball-in-hand hint (4)
        SpriteView effect = new SpriteView(sheet("/ig2", 13), 20, 20);
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        for (int a = 3; a <= 4; a++) {
            effect.reset();
            effect.setAnimation(a);
            effect.draw(g);
        }
        // i % 40 walks the columns and i / 40 the rows, covering all 1600 pixels.
        for (int i = 0; i < 40 * 40; i++) {
            assertEquals(0, pixel(image, i % 40, i / 40));
        }
    }
}
