import javax.microedition.lcdui.Graphics;

/**
 * Draws entities as lit sphere sprites. All geometry is Q14 fixed point (16384 = 1.0). (long) a *
 * b + 0x2000 >> 14 is a rounded multiply. ((long) a << 14 << 1) / b + 1 >> 1 is a rounded divide.
 * 536870912L / x + 1 >> 1 is the rounded reciprocal, e.g. x = 32768 (2.0) gives 8192 (0.5). With
 * topDownMode set, entities map straight to an 800 by 480 screen: world x goes to screen y and
 * world y to screen x. Otherwise they pass through the view rotation and a divide.
 */
final class SceneRenderer implements Camera, Metrics {

    /**
     * Turns sprite orientation into view space: the constant pre-rotation rx times the inverse of
     * the viewport's quaternion. The sprite shaders combine each entity's own transform with it,
     * and the resulting rotation picks the palette texel for every face.
     */
    private Transform viewTransform;
    /**
     * Rotation matrix of the viewport, read once in the constructor. Rows 0 and 1 turn an offset
     * from the origin into camera x and y. Row 2 is kept negated and divided by focalLength in
     * depthRowX..Z, and its raw form gives pz for the sprite diameter.
     */
    private Rotation rotation;
    /**
     * Cofactor of the view rotation. The cofactor matrix carries surface normals under a linear
     * map, and for a pure rotation it equals the rotation itself. Only the shading outside
     * topDownMode reads it.
     */
    public Rotation lightMatrix;
    /**
     * Viewer position in Q14 world units. projectRecord and projectPoint measure offsets from it,
     * and the sprite shaders aim their view vector from the sprite centre at it.
     */
    private int originX, originY;
    public int originZ;
    /**
     * Q14 focal length derived from fov and the smaller view side. It stays 0 in topDownMode,
     * where no code path divides by it.
     */
    private int focalLength;
    /**
     * Third rotation row times -1/focalLength. Its dot product with an offset d gives w, the
     * perspective divisor shared by projectRecord and projectPoint. All three stay 0 in
     * topDownMode.
     */
    private int depthRowX, depthRowY, depthRowZ;
    /**
     * Scratch outputs of the last projectRecord or projectPoint call: a whole-pixel position and,
     * from projectRecord, the Q14 diameter. Callers copy them out right after each call, because
     * the next projection overwrites them.
     */
    private int screenX, screenY, screenScale;
    /**
     * Q14 w from the last projectPoint call, or originZ in topDownMode. drawTriangle takes its
     * reciprocal for each corner, so it must be nonzero there.
     */
    private int depth;
    /**
     * View rectangle in pixels. Sprite rows and spans, triangle bounds and the indexing of
     * frameBuffer and shadowBuffer are all clipped or measured against it. paint moves viewLeft
     * outside topDownMode.
     */
    private int viewLeft, viewTop, viewWidth, viewHeight;
    /**
     * Q14 pixel centre of the view rectangle. projectRecord and projectPoint add it after the
     * perspective divide, so it must change whenever viewLeft does.
     */
    private int centerX, centerY;
    /**
     * Lighting tables indexed by face level (sprite size - 4). They exist only in topDownMode.
     */
    private Lighting[][] lightingByLevel;
    /**
     * For each entity type: left, top and clamped size of the last rendered sprite.
     */
    private int[][] lastSpriteKeys;
    /**
     * Set only by the constructor, from fov == 0. It selects between the two projection and
     * shading paths in every method.
     */
    private boolean topDownMode;
    /**
     * One shadow buffer per entity type 0..17, in topDownMode only.
     */
    private SpriteBuffer[] groundShadows;
    /**
     * Built by buildSprites and buildShadows; paint outside topDownMode draws them, so those
     * builds must run first.
     */
    private int[] frameBuffer;
    /**
     * Built by buildShadows. paint, outside topDownMode, draws it over the second sprite pass,
     * after frameBuffer and the first pass are already on screen.
     */
    private int[] shadowBuffer;

    /**
     * fov == 0 selects topDownMode and leaves focalLength and the depth row at 0. x, y, w
     * and h give the view rectangle in pixels.
     */
    public SceneRenderer(int ox, int oy, int oz, int fov, Transform viewport,
            int x, int y, int w, int h) {
        // The matrix is read once here and kept in rotation. lightMatrix and the depth row are
        // derived from it only in this constructor.
        rotation = viewport.toRotation();
        Rotation rot = rotation;

        // cofactor matrix of the view rotation
        lightMatrix = new Rotation(
                (int) ((long) rot.m11 * rot.m22 + 0x2000L >> 14) - (int) ((long) rot.m12 * rot.m21 + 0x2000L >> 14),
                (int) ((long) rot.m02 * rot.m21 + 0x2000L >> 14) - (int) ((long) rot.m01 * rot.m22 + 0x2000L >> 14),
                (int) ((long) rot.m01 * rot.m12 + 0x2000L >> 14) - (int) ((long) rot.m02 * rot.m11 + 0x2000L >> 14),
                (int) ((long) rot.m12 * rot.m20 + 0x2000L >> 14) - (int) ((long) rot.m10 * rot.m22 + 0x2000L >> 14),
                (int) ((long) rot.m00 * rot.m22 + 0x2000L >> 14) - (int) ((long) rot.m02 * rot.m20 + 0x2000L >> 14),
                (int) ((long) rot.m02 * rot.m10 + 0x2000L >> 14) - (int) ((long) rot.m00 * rot.m12 + 0x2000L >> 14),
                (int) ((long) rot.m10 * rot.m21 + 0x2000L >> 14) - (int) ((long) rot.m11 * rot.m20 + 0x2000L >> 14),
                (int) ((long) rot.m01 * rot.m20 + 0x2000L >> 14) - (int) ((long) rot.m00 * rot.m21 + 0x2000L >> 14),
                (int) ((long) rot.m00 * rot.m11 + 0x2000L >> 14) - (int) ((long) rot.m01 * rot.m10 + 0x2000L >> 14));

        // Eighteen key rows, one per type 0..17, all starting at 0. Sizes are clamped to at least
        // 4 before the key is compared, so the first draw of every type always misses the cache
        // and renders.
        lastSpriteKeys = new int[18][3];
        originX = ox;
        originY = oy;
        originZ = oz;
        viewLeft = x;
        viewTop = y;
        viewWidth = w;
        viewHeight = h;
        // The shift binds after the addition, so this is (x + w / 2) << 14. For example, x = 10
        // and w = 100 give 60 px, stored as 983040.
        centerX = x + w / 2 << 14;
        centerY = y + h / 2 << 14;

        if (fov == 0) {
            topDownMode = true;
        } else {
            topDownMode = false;
            // Only the smaller of w and h enters halfExtent. For example, w = 100 and h = 480 use
            // 100, whatever the longer side is.
            int halfExtent = GameState.lookup(fov >> 1) * (w < h ? w : h);
            int divisor = GameState.lookup(GameState.tableSize - (fov >> 1));
            // This is a rounded divide, halfExtent / divisor in Q14, followed by one more >> 1
            // that halves it. For example, a quotient of 100.0 (1638400) ends as 819200, which is
            // 50.0.
            focalLength = (int) (((long) halfExtent << 14 << 1) / divisor + 1L) >> 1 >> 1;
            // Rounded reciprocal: focalLength 819200 (50.0) gives 328, about 0.02. focalLength
            // must be nonzero here, or the long division throws ArithmeticException.
            int inverse = (int) (536870912L / focalLength + 1L) >> 1;
            // The rotation row is scaled by -1/focalLength once here. Each later projection then
            // needs only one dot product for w instead of a dot product followed by a divide.
            depthRowX = -(int) ((long) rotation.m20 * inverse + 0x2000L >> 14);
            depthRowY = -(int) ((long) rotation.m21 * inverse + 0x2000L >> 14);
            depthRowZ = -(int) ((long) rotation.m22 * inverse + 0x2000L >> 14);
        }

        // rx is built from two constant transforms and multiplied with the inverted viewport
        // below. It depends on none of the constructor arguments.
        Transform rx = Transform.combine(
                Transform.create(0, 0, 0x4000, 0xfffff000),
                Transform.create(0, 0x4000, 0, 0x00002000));
        int qw = viewport.qw;
        int qx = viewport.qx;
        int qy = viewport.qy;
        int qz = viewport.qz;
        // sq is the rounded reciprocal of the squared norm qw² + qx² + qy² + qz², with each square
        // rounded. For a unit quaternion the sum is 16384 and sq is 16384, so t becomes the plain
        // conjugate. An all-zero quaternion makes the divisor 0, and the division throws.
        int sq = (int) (536870912L / ((int) ((long) qw * qw + 0x2000L >> 14)
                + (int) ((long) qx * qx + 0x2000L >> 14)
                + (int) ((long) qy * qy + 0x2000L >> 14)
                + (int) ((long) qz * qz + 0x2000L >> 14)) + 1L) >> 1;
        // inverse of the viewport rotation: the conjugate, scaled by sq
        Transform t = new Transform(
                (int) ((long) qw * sq + 0x2000L >> 14),
                -(int) ((long) qx * sq + 0x2000L >> 14),
                -(int) ((long) qy * sq + 0x2000L >> 14),
                -(int) ((long) qz * sq + 0x2000L >> 14));
        t.update();
        // rx times the inverse of the viewport. The sprite shaders combine each entity transform
        // with this product, not with rotation.
        viewTransform = rx.multiply(t);

        GameState.length3(ox, oy, oz);
        // Lighting tables are built only in topDownMode. Outside it, the shaders rotate every face
        // normal by lightMatrix per pixel instead.
        if (topDownMode) {
            lightingByLevel = new Lighting[GameState.faces.length][];
            // Inside this branch firstLevel is always 4 and lastLevel is 40. drawSpriteBody reads
            // lightingByLevel[size - 4] with size clamped to 8..44 or exactly 31, so it needs
            // levels 4..40 and 27. All of these get one Lighting per Face, and every other level
            // stays null. GameState.faces must therefore have at least 41 levels.
            int firstLevel = topDownMode ? 4 : 0;
            int lastLevel = topDownMode ? 40 : GameState.faces.length - 1;
            for (int k = firstLevel; k <= lastLevel; k++) {
                Lighting[] lv = new Lighting[GameState.faces[k].length];
                for (int v = 0; v < lv.length; v++) {
                    lv[v] = new Lighting(GameState.faces[k][v], this);
                }
                lightingByLevel[k] = lv;
            }
            // Level 27 belongs to size 31, the one size that drawSpriteBody exempts from its
            // topDownMode clamp.
            if (topDownMode) {
                Lighting[] lv = new Lighting[GameState.faces[27].length];
                for (int v = 0; v < lv.length; v++) {
                    lv[v] = new Lighting(GameState.faces[27][v], this);
                }
                lightingByLevel[27] = lv;
            }
        }
        if (topDownMode) {
            // Indexed by e.type in paint and by type in drawSpriteBody and drawShadowedSprite.
            groundShadows = new SpriteBuffer[18];
            // Every type gets its own SpriteBuffer with its own cache fields. paint's third pass
            // compares these fields with the entity before it rebuilds that type's shadow.
            for (int k = 0; k < groundShadows.length; k++) {
                groundShadows[k] = new SpriteBuffer();
            }
        }
    }

    /**
     * Projects e's centre into screenX, screenY and screenScale. As a side effect it rewrites
     * e.posZ for hopping (timer > 0) and not-visible entities, so every later reader sees the new
     * height. In topDownMode the position is a fixed axis swap, and the base diameter of 17 px is
     * scaled by height, except for not-visible entities without a timer. Otherwise the point goes
     * through the view rotation and the perspective divide, and screenScale 0 marks a point at or
     * behind the viewer.
     */
    private void projectRecord(Entity e) {
        if (topDownMode) {
            // -posY times 1.0 rounds back to -posY, then + 8192 >> 14 rounds it to whole pixels,
            // and the result is subtracted from 800 + hudOffset. For example, posY = -1638400
            // (-100.0) with hudOffset 0 gives screenX 700.
            screenX = 800 - (((int) (((long) -e.posY << 14) + 0x2000L >> 14) + 8192 >> 14) - GameState.hudOffset);
            // World x becomes screen y. For example, posX = 1638400 (100.0) gives 100 - 83 = 17.
            screenY = ((int) (((long) e.posX << 14) + 0x2000L >> 14) + 8192 >> 14) - 83;
            // 278528 is 17.0 in Q14. This is the same 17 px base diameter the perspective branch
            // uses, before any height scaling.
            screenScale = 278528;
            if (e.timer > 0) {
                // peak is speed * 3 / 1024 in Q14, since << 14 >> 10 multiplies by 16, and k =
                // peak - timer * 16 is clamped at 0. The offset 150.0 * (k² - k * peak) is 0 at k
                // = 0 and at k = peak, and most negative at k = peak / 2. Example: speed 1024 and
                // timer 512 give peak 49152 (3.0) and k 40960 (2.5); then k² - k * peak = -20480
                // (-1.25), so posZ = -Config.height - 3072000 (187.5). Once timer * 16 reaches
                // peak, the offset is 0.
                int peak = e.speed * 3 << 14 >> 10;
                int k = peak - (e.timer << 14 >> 10);
                if (k <= 0) {
                    k = 0;
                }
                e.posZ = -Config.height + (int) (2457600L
                        * ((int) ((long) k * k + 0x2000L >> 14) - (int) ((long) k * peak + 0x2000L >> 14)) + 0x2000L >> 14);
                // wv = originZ / (originZ - 2 * posZ), rounded. posZ 0 gives 1.0, and posZ =
                // -originZ / 2 gives 0.5, which halves the 17 px diameter. originZ equal to 2 *
                // posZ makes the divisor 0, and the division throws.
                int wv = (int) (((long) originZ << 14 << 1) / (originZ - (e.posZ << 1)) + 1L) >> 1;
                screenScale = (int) ((long) screenScale * wv + 0x2000L >> 14);
                return;
            }
            // Not-visible entities without a timer are placed at -Config.height and keep the
            // unscaled 17.0 diameter.
            if (!e.visible) {
                e.posZ = -Config.height;
                return;
            }
            // Visible entities without a timer keep their posZ. Only the diameter follows it, by
            // the same ratio as in the hop case.
            int wv = (int) (((long) originZ << 14 << 1) / (originZ - (e.posZ << 1)) + 1L) >> 1;
            screenScale = (int) ((long) screenScale * wv + 0x2000L >> 14);
            return;
        }

        int dx = e.posX - originX;
        int dy = e.posY - originY;
        int dz = e.posZ - originZ;
        // Same hop as in the topDownMode branch; dz is recomputed from the new height.
        if (e.timer > 0) {
            int peak = e.speed * 3 << 14 >> 10;
            int k = peak - (e.timer << 14 >> 10);
            if (k <= 0) {
                k = 0;
            }
            e.posZ = -Config.height + (int) (2457600L
                    * ((int) ((long) k * k + 0x2000L >> 14) - (int) ((long) k * peak + 0x2000L >> 14)) + 0x2000L >> 14);
            dz = e.posZ - originZ;
        } else if (!e.visible) {
            e.posZ = -Config.height;
            dz = e.posZ - originZ;
        }
        Rotation rot = rotation;
        // Camera-space coordinates: each rotation row is dotted with d, and every product is
        // rounded on its own before summing. pz is kept for the diameter at the end.
        int px = (int) ((long) rot.m00 * dx + 0x2000L >> 14)
                + (int) ((long) rot.m01 * dy + 0x2000L >> 14)
                + (int) ((long) rot.m02 * dz + 0x2000L >> 14);
        int py = (int) ((long) rot.m10 * dx + 0x2000L >> 14)
                + (int) ((long) rot.m11 * dy + 0x2000L >> 14)
                + (int) ((long) rot.m12 * dz + 0x2000L >> 14);
        int pz = (int) ((long) rot.m20 * dx + 0x2000L >> 14)
                + (int) ((long) rot.m21 * dy + 0x2000L >> 14)
                + (int) ((long) rot.m22 * dz + 0x2000L >> 14);
        // w is about -(third camera row · d) / focalLength, positive only for points with
        // negative camera z. Zero or below sets screenScale 0, which paint reads as rejected.
        int w = (int) ((long) depthRowX * dx + 0x2000L >> 14)
                + (int) ((long) depthRowY * dy + 0x2000L >> 14)
                + (int) ((long) depthRowZ * dz + 0x2000L >> 14);
        if (w <= 0) {
            screenScale = 0;
            return;
        }
        // Divide by w, then shift to the view centre. px and py stay in Q14 until they are
        // rounded to pixels.
        int wv = (int) (536870912L / w + 1L) >> 1;
        px = (int) ((long) px * wv + 0x2000L >> 14) + centerX;
        py = (int) ((long) py * wv + 0x2000L >> 14) + centerY;
        // + 8192 >> 14 rounds the Q14 pixel position to the nearest whole pixel. For example,
        // 983040 + 8192 >> 14 = 60.
        screenX = px + 8192 >> 14;
        screenY = py + 8192 >> 14;
        // -focalLength / pz matches 1 / w up to rounding, so the diameter is 17 px times the
        // same scale as the position.
        screenScale = 17 * ((int) (((long) -focalLength << 14 << 1) / pz + 1L) >> 1);
    }

    /**
     * Projects one point into screenX, screenY and depth for drawTriangle. In topDownMode depth is
     * always originZ. When the divisor is zero it sets 0, 0 with screenScale 0 and leaves depth
     * from the previous call.
     */
    private void projectPoint(int wx, int wy, int wz, boolean fixScale) {
        if (topDownMode) {
            // Same axis swap as projectRecord's topDownMode branch. There is no divide, so depth
            // is simply originZ, which drawTriangle then inverts.
            screenX = 800 - (((int) (((long) -wy << 14) + 0x2000L >> 14) + 8192 >> 14) - GameState.hudOffset);
            screenY = ((int) (((long) wx << 14) + 0x2000L >> 14) + 8192 >> 14) - 83;
            depth = originZ;
            return;
        }
        int dx = wx - originX;
        int dy = wy - originY;
        int dz = wz - originZ;
        int px = (int) ((long) rotation.m00 * dx + 0x2000L >> 14)
                + (int) ((long) rotation.m01 * dy + 0x2000L >> 14)
                + (int) ((long) rotation.m02 * dz + 0x2000L >> 14);
        int py = (int) ((long) rotation.m10 * dx + 0x2000L >> 14)
                + (int) ((long) rotation.m11 * dy + 0x2000L >> 14)
                + (int) ((long) rotation.m12 * dz + 0x2000L >> 14);
        int w = (int) ((long) depthRowX * dx + 0x2000L >> 14)
                + (int) ((long) depthRowY * dy + 0x2000L >> 14)
                + (int) ((long) depthRowZ * dz + 0x2000L >> 14);
        if (w == 0) {
            screenX = 0;
            screenY = 0;
            screenScale = 0;
            return;
        }
        int wv = (int) (536870912L / w + 1L) >> 1;
        int s = (int) ((long) px * wv + 0x2000L >> 14);
        int t = (int) ((long) py * wv + 0x2000L >> 14);
        // For w < 0, a point behind the viewer, only the horizontal offset changes sign before
        // centring. t keeps the sign that the negative wv gave it.
        if (w < 0) {
            s = -s;
        }
        s += centerX;
        t += centerY;
        screenX = s + 8192 >> 14;
        screenY = t + 8192 >> 14;
        // depth keeps w itself, not its reciprocal. drawTriangle inverts it for each corner.
        depth = w;
    }

    /**
     * Draws one frame. In topDownMode the passes run in a fixed order, each over the last:
     * visible entities with posZ > 0 plus overlays; visible ones with posZ <= 0; shadows of the
     * not-visible ones; their sprites and trails; labels; and last, not-visible ones with a
     * running timer. Otherwise entities are size-sorted and drawn around frameBuffer and
     * shadowBuffer.
     */
    public final void paint(Graphics graphics) {
        if (topDownMode) {
            // bitmaps[1]'s current index is switched to Config.frameIds[themeIndex] for the first
            // pass only. It is restored right after that pass, so the rest of paint and any later
            // caller see its earlier value.
            int save = GameState.bitmaps[1].currentIndex();
            GameState.bitmaps[1].setIndex(Config.frameIds[GameState.themeIndex]);
            // Every pass walks from GameState.entityHead and stops at the first entity whose type
            // exceeds 15, so only entities before that one are drawn. The posZ test reads the
            // value left by earlier projections; projectRecord may rewrite posZ only after this
            // test.
            for (Entity e = GameState.entityHead; e != null && e.type <= 15; e = e.next) {
                // Each entity gets projectRecord's position and size stored on it; drawShadowedSprite and
                // drawRecord read them from there.
                if (e.visible && !e.hidden && e.posZ > 0) {
                    projectRecord(e);
                    e.screenX = screenX;
                    e.screenY = screenY;
                    e.screenScale = screenScale;
                    // In topDownMode, this pass alone uses the anchor plane. drawShadowedSprite
                    // also leaves spriteRects[e.type] holding the sprite's box, which the clip
                    // below reads.
                    drawShadowedSprite(graphics, e);
                    int[] sp = GameState.spriteRects[e.type];
                    GameState.setClip(graphics, sp[0], sp[1], sp[2], sp[3]);
                    // Both overlays are clipped to the sprite's rectangle, so only the part over
                    // this sprite is redrawn. The clip is then reset to the full 800 by 480
                    // screen.
                    GameState.bitmaps[1].draw(graphics, 2,
                            GameState.pick(5, 3, 2), GameState.pick(5, 3, 3), 0, 0, 0);
                    GameState.bitmaps[Config.frameSlots[GameState.themeIndex]].draw(graphics, 0,
                            GameState.pick(5, 3, 2), GameState.pick(5, 3, 3), 0, 0, 0);
                    GameState.setClip(graphics, 0, 0, 800, 480);
                }
            }
            GameState.bitmaps[1].setIndex(save);
            // Second pass: visible entities at or below height 0 are drawn with drawRecord, with
            // no anchor plane, and get only the slot overlay.
            for (Entity e = GameState.entityHead; e != null && e.type <= 15; e = e.next) {
                if (e.visible && !e.hidden && e.posZ <= 0) {
                    projectRecord(e);
                    e.screenX = screenX;
                    e.screenY = screenY;
                    e.screenScale = screenScale;
                    drawRecord(graphics, e);
                    int[] sp = GameState.spriteRects[e.type];
                    GameState.setClip(graphics, sp[0], sp[1], sp[2], sp[3]);
                    GameState.bitmaps[Config.frameSlots[GameState.themeIndex]].draw(graphics, 0,
                            GameState.pick(5, 3, 2), GameState.pick(5, 3, 3), 0, 0, 0);
                    GameState.setClip(graphics, 0, 0, 800, 480);
                }
            }
            for (Entity e = GameState.entityHead; e != null && e.type <= 15; e = e.next) {
                // Not-visible entities: the soft ground shadow is rebuilt into groundShadows[e.type] only
                // when e.cachedX, e.cachedY or posZ differ from the values it was built for. It is
                // drawn from the buffer every frame.
                if (!e.visible) {
                    projectRecord(e);
                    e.screenX = screenX;
                    e.screenY = screenY;
                    e.screenScale = screenScale;
                    SpriteBuffer sb = groundShadows[e.type];
                    if (e.cachedX != sb.cacheX || e.cachedY != sb.cacheY || e.posZ != sb.cacheZ) {
                        // sb.cacheX and cacheY serve as save slots for the unrounded posX and posY
                        // while the shadow is built. Afterwards posX and posY are restored from
                        // them, and they take e.cachedX and e.cachedY, the values the test above
                        // compares. cacheZ keeps posZ.
                        sb.cacheX = e.posX;
                        sb.cacheY = e.posY;
                        sb.cacheZ = e.posZ;
                        // posX and posY are rounded in place to whole units for the shadow
                        // geometry. For example, 24576 (1.5) becomes 32768 (2.0).
                        e.posX = e.posX + 8192 >> 14 << 14;
                        e.posY = e.posY + 8192 >> 14 << 14;
                        // d runs from the light point (cameraX, cameraY, -6553600) to the entity.
                        // The sprite shaders aim their light vector at the same point.
                        int dx = e.posX - cameraX;
                        int dy = e.posY - cameraY;
                        int dz = e.posZ - -6553600;
                        // distSq is |d|² in Q14, the raw Q28 sum shifted down; e.g. d = (3.0, 4.0, 0)
                        // gives 409600 = 25.0. tangent = sqrt(distSq - Config.nearSq) and dist = |d|.
                        long distSq = (long) dx * dx + (long) dy * dy + (long) dz * dz >> 14;
                        int tangent = GameState.sqrtOf(distSq - Config.nearSq);
                        int dist = GameState.sqrtOf(distSq);
                        // spread = tangent * Config.height / dist and offset = Config.nearSq /
                        // dist. When Config.height squared equals Config.nearSq, spread is the
                        // radius of the circle where lines from the light point touch a sphere of
                        // radius Config.height around the entity. offset is then that circle's
                        // distance from the entity towards the light point.
                        int scaledTangent = (int) ((long) tangent * Config.height + 0x2000L >> 14);
                        int spread = (int) (((long) scaledTangent << 14 << 1) / dist + 1L) >> 1;
                        int offset = (int) (((long) Config.nearSq << 14 << 1) / dist + 1L) >> 1;
                        // n is d scaled to unit length, so it points from the light point towards
                        // the entity.
                        int nx = (int) (((long) dx << 14 << 1) / dist + 1L) >> 1;
                        int ny = (int) (((long) dy << 14 << 1) / dist + 1L) >> 1;
                        int nz = (int) (((long) dz << 14 << 1) / dist + 1L) >> 1;
                        // up is perpendicular to n: n · up = -nx²·nz - ny²·nz + nz·(nx² + ny²) =
                        // 0. It is zero when n is vertical, which is why the normalisation is
                        // skipped for a zero length.
                        int upX = -(int) ((long) nx * nz + 0x2000L >> 14);
                        int upY = -(int) ((long) ny * nz + 0x2000L >> 14);
                        int upZ = (int) ((long) nx * nx + 0x2000L >> 14) + (int) ((long) ny * ny + 0x2000L >> 14);
                        int upLength = GameState.length3(upX, upY, upZ);
                        if (upLength != 0) {
                            upX = (int) (((long) upX << 14 << 1) / upLength + 1L) >> 1;
                            upY = (int) (((long) upY << 14 << 1) / upLength + 1L) >> 1;
                            upZ = (int) (((long) upZ << 14 << 1) / upLength + 1L) >> 1;
                        }
                        // side = (-ny, nx, 0) lies in the ground plane, perpendicular to n's
                        // horizontal part. Like up, it is left unnormalised when its length is 0.
                        int sideX = -ny;
                        int sideY = nx;
                        int sideLength = GameState.length3(sideX, nx, 0);
                        if (sideLength != 0) {
                            sideX = (int) (((long) sideX << 14 << 1) / sideLength + 1L) >> 1;
                            sideY = (int) (((long) nx << 14 << 1) / sideLength + 1L) >> 1;
                        }
                        // four corners of the shadow outline around the entity
                        int x1 = e.posX - (int) ((long) offset * nx + 0x2000L >> 14) + (int) ((long) spread * upX + 0x2000L >> 14);
                        int y1 = e.posY - (int) ((long) offset * ny + 0x2000L >> 14) + (int) ((long) spread * upY + 0x2000L >> 14);
                        int z1 = e.posZ - (int) ((long) offset * nz + 0x2000L >> 14) + (int) ((long) spread * upZ + 0x2000L >> 14);
                        int x2 = e.posX - (int) ((long) offset * nx + 0x2000L >> 14) + (int) ((long) spread * sideX + 0x2000L >> 14);
                        int y2 = e.posY - (int) ((long) offset * ny + 0x2000L >> 14) + (int) ((long) spread * sideY + 0x2000L >> 14);
                        // The rounded term is 0 because side has no z part, so corners 2 and 4 sit
                        // at the circle centre's height. Corners 1 and 3 lie opposite each other
                        // along up, and 2 and 4 lie opposite each other along side.
                        int z2 = e.posZ - (int) ((long) offset * nz + 0x2000L >> 14) + (int) (0L + 0x2000L >> 14);
                        int x3 = e.posX - (int) ((long) offset * nx + 0x2000L >> 14) - (int) ((long) spread * upX + 0x2000L >> 14);
                        int y3 = e.posY - (int) ((long) offset * ny + 0x2000L >> 14) - (int) ((long) spread * upY + 0x2000L >> 14);
                        int z3 = e.posZ - (int) ((long) offset * nz + 0x2000L >> 14) - (int) ((long) spread * upZ + 0x2000L >> 14);
                        int x4 = e.posX - (int) ((long) offset * nx + 0x2000L >> 14) - (int) ((long) spread * sideX + 0x2000L >> 14);
                        int y4 = e.posY - (int) ((long) offset * ny + 0x2000L >> 14) - (int) ((long) spread * sideY + 0x2000L >> 14);
                        int z4 = e.posZ - (int) ((long) offset * nz + 0x2000L >> 14) - (int) (0L + 0x2000L >> 14);
                        // project the corners from the camera onto the ground plane
                        int t1 = (int) (((long) z1 << 14 << 1) / -6553600L + 1L) >> 1;
                        int gx1 = x1 + (int) ((long) (x1 - cameraX) * t1 + 0x2000L >> 14);
                        int gy1 = y1 + (int) ((long) (y1 - cameraY) * t1 + 0x2000L >> 14);
                        int t2 = (int) (((long) z2 << 14 << 1) / -6553600L + 1L) >> 1;
                        int gx2 = x2 + (int) ((long) (x2 - cameraX) * t2 + 0x2000L >> 14);
                        int gy2 = y2 + (int) ((long) (y2 - cameraY) * t2 + 0x2000L >> 14);
                        int t3 = (int) (((long) z3 << 14 << 1) / -6553600L + 1L) >> 1;
                        int gx3 = x3 + (int) ((long) (x3 - cameraX) * t3 + 0x2000L >> 14);
                        int gy3 = y3 + (int) ((long) (y3 - cameraY) * t3 + 0x2000L >> 14);
                        int t4 = (int) (((long) z4 << 14 << 1) / -6553600L + 1L) >> 1;
                        int gx4 = x4 + (int) ((long) (x4 - cameraX) * t4 + 0x2000L >> 14);
                        int gy4 = y4 + (int) ((long) (y4 - cameraY) * t4 + 0x2000L >> 14);
                        // Ground points go through the same screen mapping as the topDownMode
                        // branch of projectRecord.
                        int sx1 = 800 - (((int) (((long) -gy1 << 14) + 0x2000L >> 14) + 8192 >> 14) - GameState.hudOffset);
                        int sy1 = ((int) (((long) gx1 << 14) + 0x2000L >> 14) + 8192 >> 14) - 83;
                        int sx2 = 800 - (((int) (((long) -gy2 << 14) + 0x2000L >> 14) + 8192 >> 14) - GameState.hudOffset);
                        int sy2 = ((int) (((long) gx2 << 14) + 0x2000L >> 14) + 8192 >> 14) - 83;
                        int sx3 = 800 - (((int) (((long) -gy3 << 14) + 0x2000L >> 14) + 8192 >> 14) - GameState.hudOffset);
                        int sy3 = ((int) (((long) gx3 << 14) + 0x2000L >> 14) + 8192 >> 14) - 83;
                        int sx4 = 800 - (((int) (((long) -gy4 << 14) + 0x2000L >> 14) + 8192 >> 14) - GameState.hudOffset);
                        int sy4 = ((int) (((long) gx4 << 14) + 0x2000L >> 14) + 8192 >> 14) - 83;
                        // This is the screen bounding box of the four ground points, widened by 3
                        // px on every side. sb.pixels must hold width * height values, since the
                        // fill loops write that many.
                        int minX = sx1 < sx2 ? sx1 : sx2;
                        minX = minX < sx3 ? minX : sx3;
                        minX = (minX < sx4 ? minX : sx4) - 3;
                        int maxX = sx1 > sx2 ? sx1 : sx2;
                        maxX = maxX > sx3 ? maxX : sx3;
                        maxX = (maxX > sx4 ? maxX : sx4) + 3;
                        int minY = sy1 < sy2 ? sy1 : sy2;
                        minY = minY < sy3 ? minY : sy3;
                        minY = (minY < sy4 ? minY : sy4) - 3;
                        int maxY = sy1 > sy2 ? sy1 : sy2;
                        maxY = maxY > sy3 ? maxY : sy3;
                        maxY = (maxY > sy4 ? maxY : sy4) + 3;
                        sb.width = maxX - minX;
                        sb.height = maxY - minY;
                        sb.offsetX = minX;
                        sb.offsetY = minY;
                        // radiusA and radiusB are half the distances between opposite ground
                        // corners, the ellipse's two semi-axes. (a << 14) + 0x2000 >> 14 returns a
                        // unchanged, so they are exactly length2 / 2.
                        int radiusA = (int) (((long) (GameState.length2(gx1 - gx3, gy1 - gy3) / 2) << 14) + 0x2000L >> 14);
                        int radiusB = (int) (((long) (GameState.length2(gx2 - gx4, gy2 - gy4) / 2) << 14) + 0x2000L >> 14);
                        if (radiusA != 0 && radiusB != 0) {
                            // invA and invB are the rounded reciprocals of the semi-axes. They
                            // make aSq·u² + bSq·v² below the ellipse's normalised squared radius.
                            int invA = (int) (536870912L / radiusA + 1L) >> 1;
                            int invB = (int) (536870912L / radiusB + 1L) >> 1;
                            int planar = GameState.length2(dx, dy);
                            int cos = 16384;
                            int sin = 0;
                            // cos and sin give the planar direction from the light. When dx and dy
                            // are both zero, the ellipse stays axis-aligned (1, 0).
                            if (dx != 0 || dy != 0) {
                                cos = (int) (((long) dx << 14 << 1) / planar + 1L) >> 1;
                                sin = (int) (((long) dy << 14 << 1) / planar + 1L) >> 1;
                            }
                            // Per column, u moves by sin and v by cos; per row, u moves by cos and
                            // v by -sin. (u, v) is therefore the pixel offset from the buffer
                            // centre, turned by the planar light direction. The start value places
                            // the top-left pixel at minus half the width and minus half the
                            // height.
                            int stepUX = sin;
                            int stepVX = cos;
                            int stepUY = cos;
                            int stepVY = -sin;
                            int u = -sb.width * stepUX / 2 - sb.height * stepUY / 2;
                            int v = -sb.width * stepVX / 2 - sb.height * stepVY / 2;
                            long aSq = (long) invA * invA;
                            long bSq = (long) invB * invB;
                            // soft elliptical falloff written into the alpha channel
                            for (int row = 0; row < sb.height; row++) {
                                int rowEnd = (row + 1) * sb.width;
                                for (int idx = row * sb.width; idx < rowEnd; idx++) {
                                    // u and v are Q14 and aSq and bSq are Q28, so the sum is Q56,
                                    // and >> 41 leaves q in Q15, where q is the normalised squared
                                    // radius. falloff = 32768·q - 24576 is 0 or below for q <=
                                    // 0.75 and reaches 16383 at q of about 1.25.
                                    int falloff = (int) (aSq * u * u + bSq * v * v >> 41) - 24576;
                                    // The alpha byte is (16383 - falloff) * 128 / 16384, rounded:
                                    // 128 inside q = 0.75, falling to 0 beyond about q = 1.25. The
                                    // colour bytes stay 0.
                                    sb.pixels[idx] = ((16383 - (falloff < 0 ? 0 : falloff > 16383 ? 16383 : falloff)) << 7)
                                            + 8192 >> 14 << 24;
                                    u += stepUX;
                                    v += stepVX;
                                }
                                // Undo the width column steps taken along the row, then take one
                                // row step.
                                u += stepUY - stepUX * sb.width;
                                v += stepVY - stepVX * sb.width;
                            }
                            e.posX = sb.cacheX;
                            e.posY = sb.cacheY;
                            sb.cacheX = e.cachedX;
                            sb.cacheY = e.cachedY;
                        } else {
                            for (int row = 0; row < sb.height; row++) {
                                for (int col = 0; col < sb.width; col++) {
                                    sb.pixels[col + row * sb.width] = 0;
                                }
                            }
                            e.posX = sb.cacheX;
                            e.posY = sb.cacheY;
                            sb.cacheX = e.cachedX;
                            sb.cacheY = e.cachedY;
                        }
                    }
                    // Drawn every frame from the buffer at the stored offset, whether or not it
                    // was rebuilt this frame.
                    GameState.drawPixels(GameState.screenGraphics, sb.pixels, 0, sb.width,
                            sb.offsetX, sb.offsetY, sb.width, sb.height,
                            true, true, 0, -1, true);
                }
            }
            // The fourth pass relies on the third: drawRecord reads e.screenX, screenY and
            // screenScale, which only the third pass has set this frame for not-visible entities.
            for (Entity e = GameState.entityHead; e != null && e.type <= 15; e = e.next) {
                if (!e.visible && e.timer <= 0) {
                    drawRecord(graphics, e);
                    // Trails are drawn only for e.size above 819200 (50.0), and only while
                    // GameState.drawExtras is set.
                    if (e.size > 819200 && GameState.drawExtras) {
                        // diameter is the rounded sprite width plus one. radius stays in Q14
                        // pixels for the capsule maths.
                        int diameter = (e.screenScale + 8192 >> 14) + 1;
                        int radius = e.screenScale / 2;
                        // The tail lies behind the entity by direction times size times 2731,
                        // which is about 0.1667 in Q14. For example, direction (1.0, 0) with size
                        // 819200 puts the tail 136550 (about 8.33) back in x.
                        int tailX = e.posX - (int) ((int) ((long) e.direction[0] * e.size + 0x2000L >> 14) * 2731L + 0x2000L >> 14);
                        int tailY = e.posY - (int) ((int) ((long) e.direction[1] * e.size + 0x2000L >> 14) * 2731L + 0x2000L >> 14);
                        // Head and tail use the entity mapping, rounded to whole pixels and then
                        // shifted back to Q14, so the capsule maths below stays in Q14.
                        int headScreenX = 800 - (((int) (((long) -e.posY << 14) + 0x2000L >> 14) + 8192 >> 14)
                                - GameState.hudOffset) << 14;
                        int headScreenY = ((int) (((long) e.posX << 14) + 0x2000L >> 14) + 8192 >> 14) - 83 << 14;
                        int tailScreenX = 800 - (((int) (((long) -tailY << 14) + 0x2000L >> 14) + 8192 >> 14)
                                - GameState.hudOffset) << 14;
                        int tailScreenY = ((int) (((long) tailX << 14) + 0x2000L >> 14) + 8192 >> 14) - 83 << 14;
                        // The box covers both ends, widened by the radius and rounded to whole
                        // pixels.
                        int left = (headScreenX < tailScreenX ? headScreenX : tailScreenX) - radius + 8192 >> 14;
                        int top = (headScreenY < tailScreenY ? headScreenY : tailScreenY) - radius + 8192 >> 14;
                        int right = (headScreenX > tailScreenX ? headScreenX : tailScreenX) + radius + 8192 >> 14;
                        int bottom = (headScreenY > tailScreenY ? headScreenY : tailScreenY) + radius + 8192 >> 14;
                        // The shared buffer is written row-major with row stride areaWidth, so it
                        // must hold areaWidth * areaHeight pixels.
                        int[] trail = Bitmap.sharedBuffer((int[]) null);
                        int spanX = tailScreenX - headScreenX;
                        int spanY = tailScreenY - headScreenY;
                        // length is the head-to-tail span in Q14 pixels, and inverse is its
                        // reciprocal. A length of 0 would make the division throw.
                        int length = GameState.length2(spanX, spanY);
                        int inverse = (int) (536870912L / length + 1L) >> 1;
                        // dir is the unit vector from head to tail. along and across measure a
                        // pixel's offset from the head along that axis and along its
                        // perpendicular.
                        int dirX = (int) ((long) spanX * inverse + 0x2000L >> 14);
                        int dirY = (int) ((long) spanY * inverse + 0x2000L >> 14);
                        int alongStepX = dirX;
                        int alongStepY = dirY;
                        int acrossStepX = -dirY;
                        int acrossStepY = dirX;
                        int areaWidth = right - left;
                        int areaHeight = bottom - top;
                        // Start values at the box's top-left pixel: the whole-pixel offset from
                        // the head dotted with each Q14 axis, which gives Q14 distances.
                        int along = alongStepX * (left - (headScreenX + 8192 >> 14))
                                + alongStepY * (top - (headScreenY + 8192 >> 14));
                        int across = acrossStepX * (left - (headScreenX + 8192 >> 14))
                                + acrossStepY * (top - (headScreenY + 8192 >> 14));
                        int[] source = GameState.labelBuffers[e.type];
                        int half = diameter >> 1;
                        // center = half * (diameter + 1) is row half, column half in a grid of
                        // width diameter. For example, diameter 17 gives 8 * 17 + 8 = 144.
                        int center = half * (diameter + 1);
                        int radiusSq = (int) ((long) radius * radius + 0x2000L >> 14);
                        // motion trail: a capsule behind the entity, fading with distance
                        for (int row = 0; row < areaHeight; row++) {
                            int index = areaWidth * row;
                            for (int col = 0; col < areaWidth; col++) {
                                // Only pixels within radius of the axis count. distance is along,
                                // minus the half-chord at that across, plus radius, so it equals
                                // along on the axis and along + radius at the edge. For example,
                                // radius 8.0 and across 4.8 give along + 1.6.
                                if ((across < 0 ? -across : across) < radius) {
                                    int distance = along + radius
                                            - GameState.fixedSqrt(radiusSq - (int) ((long) across * across + 0x2000L >> 14));
                                    // along > 0 drops the pixels ahead of the head. distance <
                                    // length ends the trail with a rounded cap of the same radius.
                                    if (along > 0 && distance < length) {
                                        // Only across enters u and v, so every line parallel to
                                        // the trail takes a single colour from the sprite buffer.
                                        // u and v are clamped to -half..half - 1.
                                        int u = (int) ((long) across * acrossStepX + 0x2000L >> 14) + 8192 >> 14;
                                        int max = half - 1;
                                        int min = -half;
                                        int su = u < min ? min : u > max ? max : u;
                                        int v = (int) ((long) across * acrossStepY + 0x2000L >> 14) + 8192 >> 14;
                                        int rgb = source[center + su + (v < min ? min : v > max ? max : v) * diameter] & 0xffffff;
                                        // 1556480 is 95.0, and distance * inverse is distance /
                                        // length in Q14. Alpha therefore falls linearly from 95 at
                                        // the head to 0 at the tail; for example, halfway gives
                                        // 47.5, rounded to 48.
                                        trail[index] = (1556480 - 95 * (int) ((long) distance * inverse + 0x2000L >> 14)
                                                + 8192 >> 14 << 24) + rgb;
                                    } else {
                                        trail[index] = 0;
                                    }
                                } else {
                                    trail[index] = 0;
                                }
                                along += alongStepX;
                                across += acrossStepX;
                                index++;
                            }
                            // Undo the width column steps taken along the row, then move one row
                            // down.
                            along += alongStepY - areaWidth * alongStepX;
                            across += acrossStepY - areaWidth * acrossStepX;
                        }
                        GameState.drawPixels(GameState.screenGraphics, trail, 0, areaWidth, left, top,
                                areaWidth, areaHeight, true, true, 0, -1, true);
                        // After the trail is drawn, the type's rect is passed the trail's box
                        // through setRect.
                        GameState.setRect(GameState.spriteRects[0 + e.type], left, top, areaWidth, areaHeight);
                    }
                    int[] sp = GameState.spriteRects[e.type];
                    GameState.setClip(graphics, sp[0], sp[1], sp[2], sp[3]);
                    GameState.bitmaps[Config.frameSlots[GameState.themeIndex]].draw(graphics, 0,
                            GameState.pick(5, 3, 2), GameState.pick(5, 3, 3), 0, 0, 0);
                    GameState.setClip(graphics, 0, 0, 800, 480);
                }
            }
            // Labels are linked through nextLabel from Entity.labelHead and drawn only while the
            // type is 27. 800 + hudOffset + round(posY) and round(posX) - 83 match the entity
            // mapping, except where rounding lands on an exact half.
            for (Entity label = Entity.labelHead;
                    label != null && label.type == 27;
                    label = label.nextLabel) {
                int labelX = 800 + (label.posY + 8192 >> 14) + GameState.hudOffset;
                int labelY = (label.posX + 8192 >> 14) - 83;
                GameState.labelBitmap.draw(graphics, 0, labelX, labelY, 0, 0, 0);
            }
            // Hopping not-visible entities come last, over everything drawn before them. They use
            // the screen values the third pass stored.
            for (Entity e = GameState.entityHead; e != null && e.type <= 15; e = e.next) {
                if (!e.visible && e.timer > 0) {
                    drawRecord(graphics, e);
                }
            }
            GameState.flushScreen();
            return;
        }

        // The view moves to x = 690 in mode 1 and to x = 10 otherwise. centerX must follow before
        // any projection, because projectRecord adds it to every position.
        if (GameState.mode == 1) {
            viewLeft = 690;
            centerX = viewLeft + viewWidth / 2 << 14;
        } else {
            viewLeft = 10;
            centerX = viewLeft + viewWidth / 2 << 14;
        }
        // debugOverlay is saved, cleared for the whole draw, and restored at the end.
        boolean savedOverlay = GameState.debugOverlay;
        GameState.debugOverlay = false;
        if (GameState.mode == 0) {
            GameState.setCursor(37);
        } else {
            GameState.setCursor(39);
        }
        GameState.setClip(graphics, viewLeft, viewTop, viewWidth, viewHeight);

        // The array is cleared and refilled every frame, and its length caps how many entities can
        // be drawn.
        for (int i = 0; i < GameState.sortedRecords.length; i++) {
            GameState.sortedRecords[i] = null;
        }

        // visible entities sorted by ascending screen size
        for (Entity e = GameState.entityHead; e != null && e.type <= 15; e = e.next) {
            if (e.hidden) {
                continue;
            }
            projectRecord(e);
            if (screenScale > 0) {
                // Overlap test: highExtent is the half-extent on the high side, lowExtent on the low side. For an
                // odd diameter lowExtent is one larger, e.g. 17 px gives 8 and 9.
                int highExtent = (screenScale + 8192 >> 14) / 2;
                int lowExtent = ((screenScale + 8192 >> 14) + 1) / 2;
                if (screenX + highExtent >= viewLeft
                        && screenY + highExtent >= viewTop
                        && screenX - lowExtent <= viewLeft + viewWidth
                        && screenY - lowExtent <= viewTop + viewHeight) {
                    e.screenX = screenX;
                    e.screenY = screenY;
                    e.screenScale = screenScale;
                    // Insertion sort by screenScale: e goes before the first entry with a strictly
                    // larger scale, so equal scales keep list order. When the array is full, the
                    // shift drops the largest entry, and an entity larger than every stored one is
                    // not stored at all.
                    for (int i = 0; i < GameState.sortedRecords.length; i++) {
                        if (GameState.sortedRecords[i] == null) {
                            GameState.sortedRecords[i] = e;
                            break;
                        } else if (GameState.sortedRecords[i].screenScale > e.screenScale) {
                            for (int k = GameState.sortedRecords.length - 1; k > i; k--) {
                                GameState.sortedRecords[k] = GameState.sortedRecords[k - 1];
                            }
                            GameState.sortedRecords[i] = e;
                            break;
                        }
                    }
                }
            }
        }

        // screenScale is 17 * focalLength / -pz, so smaller scales are farther away, and drawing
        // in ascending order puts nearer sprites on top. Non-flat visible entities go first,
        // underneath frameBuffer.
        int i = 0;
        while (i < GameState.sortedRecords.length
                && GameState.sortedRecords[i] != null) {
            if (GameState.sortedRecords[i].visible
                    && !GameState.sortedRecords[i].flat) {
                drawShadowedSprite(graphics, GameState.sortedRecords[i]);
            }
            i++;
        }
        GameState.drawPixels(GameState.screenGraphics, frameBuffer, 0, viewWidth, viewLeft,
                viewTop, viewWidth, viewHeight, true, true, 0, -1, true);
        // Second layer: flat visible entities with the anchor plane and not-visible ones plain,
        // then shadowBuffer over all of them.
        i = 0;
        while (i < GameState.sortedRecords.length
                && GameState.sortedRecords[i] != null) {
            if (GameState.sortedRecords[i].visible) {
                if (GameState.sortedRecords[i].flat) {
                    drawShadowedSprite(graphics, GameState.sortedRecords[i]);
                }
            } else {
                drawRecord(graphics, GameState.sortedRecords[i]);
            }
            i++;
        }
        GameState.drawPixels(GameState.screenGraphics, shadowBuffer, 0, viewWidth, viewLeft,
                viewTop, viewWidth, viewHeight, true, true, 0, -1, true);
        GameState.setClip(GameState.screenGraphics, 0, 0, 800, 480);
        // The cursor ids pair with those set before drawing: 37 then 38 in mode 0, and 39 then 40
        // otherwise.
        if (GameState.mode == 0) {
            GameState.setCursor(38);
        } else {
            GameState.setCursor(40);
        }
        GameState.debugOverlay = savedOverlay;
    }

    /**
     * Draws e centred at sx, sy with a whole-pixel diameter. posX and posY are set to the world
     * point the topDownMode mapping sends there, so the lighting matches, and are restored
     * afterwards. Unless skipCache, the rect flag [4] that drawSpriteBody set is cleared.
     */
    public final void drawRecordAt(Graphics graphics, Entity e, int sx, int sy, int scale, boolean flag) {
        e.screenX = sx;
        e.screenY = sy;
        // scale is in whole pixels. drawRecord rounds it back and uses scale + 1 as the sprite
        // size.
        e.screenScale = scale << 14;
        int savedX = e.posX;
        int savedY = e.posY;
        // sy - -83 is sy + 83, and sx - 800 - hudOffset undoes the x side of the topDownMode
        // mapping. Both are shifted to Q14 and multiplied by unitScale.
        e.posX = (int) ((long) unitScale * (sy - -83 << 14) + 0x2000L >> 14);
        e.posY = (int) ((long) unitScale * (sx - 800 - GameState.hudOffset << 14) + 0x2000L >> 14);
        drawRecord(graphics, e);
        // posX and posY are restored, so this call leaves the entity's world position as it was.
        // Only screenX, screenY and screenScale keep the new values.
        e.posX = savedX;
        e.posY = savedY;
        if (!GameState.skipCache) {
            GameState.spriteRects[0 + e.type][4] = 0;
        }
    }

    /**
     * Draws a sprite of the given type and frame at a screen point without an entity. The lighting
     * point comes from the same inverse mapping as drawRecordAt, and the height is -Config.height.
     * left and top use size >> 1 as the half, so the box is centred on sx, sy before
     * drawSpriteBody's one-pixel shift. Size 31 moves the lighting point by 0x780000 (480.0 in
     * Q14) in x.
     */
    public final void drawSprite(Graphics graphics, int sx, int sy, int size, int type, int frame,
            Transform transform, boolean flip) {
        int half = size >> 1;
        int left = sx - half;
        int top = sy - half;
        int worldX = (int) ((long) unitScale * (sy - -83 << 14) + 0x2000L >> 14);
        int worldY = (int) ((long) unitScale * (sx - 800 - GameState.hudOffset << 14) + 0x2000L >> 14);
        if (size == 31) {
            worldX += 0x780000;
        }
        drawSpriteBody(graphics, left, top, size, type, frame, transform,
                worldX, worldY, -Config.height);
        if (!GameState.skipCache) {
            GameState.spriteRects[type + 0][4] = 0;
        }
    }

    /**
     * Turns the entity's stored Q14 diameter into a pixel box for drawSpriteBody, lit from the
     * entity's own world position. For example, screenScale 278528 (17.0) gives diameter 17, half
     * 8 and size 18; after drawSpriteBody's decrement the sprite covers screenX - 9 to screenX +
     * 8.
     */
    private void drawRecord(Graphics graphics, Entity e) {
        int diameter = e.screenScale + 8192 >> 14;
        int half = diameter >> 1;
        drawSpriteBody(graphics, e.screenX - half, e.screenY - half,
                diameter + 1, e.type, e.frame, e.transform,
                e.posX, e.posY, e.posZ);
    }

    /**
     * Renders a size by size sphere sprite into the type's buffer and draws it at left, top. type
     * must be 0..17. In topDownMode the clamped size must fit the buffer: 44 * 44 for types
     * 0..16, 31 * 31 for type 17.
     */
    private void drawSpriteBody(Graphics graphics, int left, int top, int size, int type,
            int frame, Transform transform, int cx, int cy, int cz) {
        // The box moves one pixel up and left before anything else, and the cache key stores the
        // moved values.
        left--;
        top--;
        int[] spriteData;
        if (topDownMode) {
            // The buffers are allocated on first use: 18 buffers of 1936 = 44 * 44 pixels, with
            // type 17's replaced by 961 = 31 * 31. labelKeys start at -1, and palettes[frame]
            // needs frame >= 0, so the first draw of types 16 and 17 always renders.
            if (GameState.labelBuffers == null) {
                GameState.labelBuffers = new int[18][1936];
                GameState.labelBuffers[17] = new int[961];
                GameState.labelKeys[0] = -1;
                GameState.labelKeys[1] = -1;
            }
            spriteData = GameState.labelBuffers[type];
        } else {
            // Outside topDownMode, GameState.rowBuffers supplies the per-type buffer.
            spriteData = GameState.rowBuffers[type];
        }
        // Sizes are clamped to 4..44, or 8..44 in topDownMode, before the cache key is
        // compared, so a cache hit draws the buffer at the size it was rendered with. faces and
        // spans are indexed by size - 4.
        if (size < 4 || size > 44) {
            size = size < 4 ? 4 : size > 44 ? 44 : size;
        }
        if (topDownMode && size != 31 && (size < 8 || size > 44)) {
            size = size < 8 ? 8 : size > 44 ? 44 : size;
        }
        // Types 0..15 are keyed only on left, top and size, so a new frame, transform or light at
        // the same box reuses the old pixels. Types 16 and 17 also key on frame, through
        // labelKeys.
        if (left != lastSpriteKeys[type][0]
                || top != lastSpriteKeys[type][1]
                || size != lastSpriteKeys[type][2]
                || type >= 16 && frame != GameState.labelKeys[type - 16]) {
            lastSpriteKeys[type][0] = left;
            lastSpriteKeys[type][1] = top;
            lastSpriteKeys[type][2] = size;
            if (type >= 16) {
                GameState.labelKeys[type - 16] = frame;
            }
            // The palette is a 64 by 64 table indexed by two 6-bit normal components, so it needs
            // 4096 entries.
            int[] palette = GameState.palettes[frame];
            // The sprite transform combined with viewTransform. Its rows turn each face normal
            // into the two coordinates that pick the texel.
            Rotation face = Transform.combine(transform, viewTransform).toRotation();

            // unit vector towards the viewer
            int vx = originX - cx;
            int vy = originY - cy;
            int vz = originZ - cz;
            int inv = (int) (536870912L / GameState.length3(vx, vy, vz) + 1L) >> 1;
            int viewX = (int) ((long) vx * inv + 0x2000L >> 14);
            int viewY = (int) ((long) vy * inv + 0x2000L >> 14);
            int viewZ = (int) ((long) vz * inv + 0x2000L >> 14);

            // There is one Face per sprite pixel, row-major, so level size - 4 must hold at least
            // size * size faces.
            Face[] mesh = GameState.faces[size - 4];

            // unit vector towards the light
            int lx = cameraX - cx;
            int ly = cameraY - cy;
            int lz = -6553600 - cz;
            inv = (int) (536870912L / GameState.length3(lx, ly, lz) + 1L) >> 1;
            int lightX = (int) ((long) lx * inv + 0x2000L >> 14);
            int lightY = (int) ((long) ly * inv + 0x2000L >> 14);
            int lightZ = (int) ((long) lz * inv + 0x2000L >> 14);

            // startY..endY are the sprite rows inside the view rectangle; only these rows are
            // rewritten.
            int startY = (top > viewTop ? top : viewTop) - top;
            // Worked case: top 100, size 18, viewTop 0 and viewHeight 480 give rows 0..17. With
            // top -5 instead, the first row is 5.
            int endY = (top + size < viewTop + viewHeight ? top + size : viewTop + viewHeight) - 1 - top;
            // spans[y] holds the first column and one past the last column of the disc in row y.
            // Clipping to the view keeps endX inclusive.
            int[][] spans = GameState.spans[size - 4];

            if (topDownMode) {
                // Precomputed Lighting for each face of this size. Its ax, ay and az take the
                // place of a rotated normal in the shading.
                Lighting[] levelLighting = lightingByLevel[size - 4];
                // Types 1..15 mirror faceY for back faces when indexing the palette. The else
                // branch, for types 0, 16 and 17, uses faceY unchanged.
                if (type > 0 && type <= 15) {
                    for (int y = endY; y >= startY; y--) {
                        int startX = left + spans[y][0];
                        startX = (startX > viewLeft ? startX : viewLeft) - left;
                        int endX = left + spans[y][1];
                        endX = (endX < viewLeft + viewWidth ? endX : viewLeft + viewWidth) - 1 - left;
                        // A row with nothing inside the view gets an empty span, so the whole row
                        // is zeroed and nothing in it is shaded.
                        if (endX < startX) {
                            startX = 0;
                            endX = -1;
                        }
                        int rowBase = y * size;
                        int spanLast = endX + rowBase;
                        int spanFirst = startX + rowBase;
                        int x;
                        // The row is filled right to left: columns past the span are zeroed, then
                        // the span is shaded, then the columns before it are zeroed. Index y *
                        // size + column matches the row-major order of mesh and levelLighting.
                        for (x = (y + 1) * size - 1; x > spanLast; x--) {
                            spriteData[x] = 0;
                        }
                        for (; x >= spanFirst; x--) {
                            Face f = mesh[x];
                            Lighting light = levelLighting[x];
                            // f.color is added unchanged to the packed shaded channels built
                            // below.
                            int pixel = f.color;
                            // faceX and faceY are the face normal after the sprite's transform and the
                            // view. (c + 16384) >> 9 & 0x3f maps -1.0..1.0 to 0..63: 0 gives 32,
                            // -1.0 gives 0, and exactly 1.0 wraps to 0. Normals with faceZ < 0 mirror
                            // faceY.
                            int faceX = (int) ((long) f.nx * face.m00 + (long) f.ny * face.m01 + (long) f.nz * face.m02 >> 14);
                            int faceY = (int) ((long) f.nx * face.m10 + (long) f.ny * face.m11 + (long) f.nz * face.m12 >> 14);
                            int faceZ = (int) ((long) f.nx * face.m20 + (long) f.ny * face.m21 + (long) f.nz * face.m22 >> 14);
                            if (faceZ < 0) {
                                faceY = -faceY;
                            }
                            // Worked index: faceX = 0 and faceY = 0 give 32 + 32 * 64 = 2080.
                            int texel = palette[(faceX + 16384 >> 9 & 0x3f) + (faceY + 16384 >> 9 & 0x3f) * 64];
                            int red = texel >> 16 & 0xff;
                            int green = texel >> 8 & 0xff;
                            int blue = texel & 0xff;
                            // diffuse is the face normal dotted with the unit light vector, taken
                            // with one shift at the end.
                            int diffuse = (int) ((long) light.ax * lightX + (long) light.ay * lightY
                                    + (long) light.az * lightZ >> 14);
                            // base doubles the clamped diffuse, giving 0..32766. intensity = 3 *
                            // (base >> 9) + 64 runs from 64 with no light to 253 with full light.
                            int base = 2 * (diffuse < 0 ? 0 : diffuse > 16383 ? 16383 : diffuse);
                            int intensity = 3 * (base >> 9) + 64;
                            // r = base · n - L is the light vector reflected about the normal, 2(n
                            // · L)n - L while no clamp applies. spec is its dot product with the
                            // view vector.
                            int rx = (int) ((long) base * light.ax + 0x2000L >> 14) - lightX;
                            int ry = (int) ((long) base * light.ay + 0x2000L >> 14) - lightY;
                            int rz = (int) ((long) base * light.az + 0x2000L >> 14) - lightZ;
                            int spec = (int) ((long) rx * viewX + (long) ry * viewY + (long) rz * viewZ >> 14);
                            int highlight = GameState.mapLight(spec < 0 ? 0 : spec > 16383 ? 16383 : spec);
                            // shade shrinks as highlight grows, and highlight is added back before
                            // the >> 8. Each channel therefore moves towards 255 as highlight
                            // nears 65280.
                            int shade = intensity * (65280 - highlight) >> 16;
                            // Each channel is (c * shade + highlight) >> 8, placed in bits 16..23,
                            // 8..15 and 0..7. For example, intensity 253 with highlight 0 gives
                            // shade 252, so red 200 becomes 196.
                            spriteData[x] = pixel + ((red * shade + highlight & 0xff00) << 8)
                                    + (green * shade + highlight & 0xff00)
                                    + (blue * shade + highlight >> 8);
                        }
                        for (; x >= rowBase; x--) {
                            spriteData[x] = 0;
                        }
                    }
                } else {
                    // Types 0, 16 and 17 get the same shading, but the palette index uses faceY
                    // unmirrored, computed inline.
                    for (int y = endY; y >= startY; y--) {
                        int startX = left + spans[y][0];
                        startX = (startX > viewLeft ? startX : viewLeft) - left;
                        int endX = left + spans[y][1];
                        endX = (endX < viewLeft + viewWidth ? endX : viewLeft + viewWidth) - 1 - left;
                        if (endX < startX) {
                            startX = 0;
                            endX = -1;
                        }
                        int rowBase = y * size;
                        int spanLast = endX + rowBase;
                        int spanFirst = startX + rowBase;
                        int x;
                        for (x = (y + 1) * size - 1; x > spanLast; x--) {
                            spriteData[x] = 0;
                        }
                        for (; x >= spanFirst; x--) {
                            Face f = mesh[x];
                            Lighting light = levelLighting[x];
                            int pixel = f.color;
                            int texel = palette[((int) ((long) f.nx * face.m00 + (long) f.ny * face.m01
                                    + (long) f.nz * face.m02 >> 14) + 16384 >> 9 & 0x3f)
                                    + ((int) ((long) f.nx * face.m10 + (long) f.ny * face.m11
                                            + (long) f.nz * face.m12 >> 14) + 16384 >> 9 & 0x3f) * 64];
                            int red = texel >> 16 & 0xff;
                            int green = texel >> 8 & 0xff;
                            int blue = texel & 0xff;
                            int diffuse = (int) ((long) light.ax * lightX + (long) light.ay * lightY
                                    + (long) light.az * lightZ >> 14);
                            int base = 2 * (diffuse < 0 ? 0 : diffuse > 16383 ? 16383 : diffuse);
                            int intensity = 3 * (base >> 9) + 64;
                            int rx = (int) ((long) base * light.ax + 0x2000L >> 14) - lightX;
                            int ry = (int) ((long) base * light.ay + 0x2000L >> 14) - lightY;
                            int rz = (int) ((long) base * light.az + 0x2000L >> 14) - lightZ;
                            int spec = (int) ((long) rx * viewX + (long) ry * viewY + (long) rz * viewZ >> 14);
                            int highlight = GameState.mapLight(spec < 0 ? 0 : spec > 16383 ? 16383 : spec);
                            int shade = intensity * (65280 - highlight) >> 16;
                            spriteData[x] = pixel + ((red * shade + highlight & 0xff00) << 8)
                                    + (green * shade + highlight & 0xff00)
                                    + (blue * shade + highlight >> 8);
                        }
                        for (; x >= rowBase; x--) {
                            spriteData[x] = 0;
                        }
                    }
                }
            } else {
                // Types 1..15 keep the faceZ mirror, as in topDownMode.
                if (type > 0 && type <= 15) {
                    for (int y = endY; y >= startY; y--) {
                        int startX = left + spans[y][0];
                        startX = (startX > viewLeft ? startX : viewLeft) - left;
                        int endX = left + spans[y][1];
                        endX = (endX < viewLeft + viewWidth ? endX : viewLeft + viewWidth) - 1 - left;
                        if (endX < startX) {
                            startX = 0;
                            endX = -1;
                        }
                        int rowBase = y * size;
                        int spanLast = endX + rowBase;
                        int spanFirst = startX + rowBase;
                        int x;
                        for (x = (y + 1) * size - 1; x > spanLast; x--) {
                            spriteData[x] = 0;
                        }
                        for (; x >= spanFirst; x--) {
                            Face f = mesh[x];
                            int pixel = f.color;
                            int faceX = (int) ((long) f.nx * face.m00 + (long) f.ny * face.m01 + (long) f.nz * face.m02 >> 14);
                            int faceY = (int) ((long) f.nx * face.m10 + (long) f.ny * face.m11 + (long) f.nz * face.m12 >> 14);
                            int faceZ = (int) ((long) f.nx * face.m20 + (long) f.ny * face.m21 + (long) f.nz * face.m22 >> 14);
                            if (faceZ < 0) {
                                faceY = -faceY;
                            }
                            int texel = palette[(faceX + 16384 >> 9 & 0x3f) + (faceY + 16384 >> 9 & 0x3f) * 64];
                            int red = texel >> 16 & 0xff;
                            int green = texel >> 8 & 0xff;
                            int blue = texel & 0xff;
                            // Outside topDownMode the face normal is rotated by lightMatrix
                            // here instead of coming from a Lighting table.
                            int nX = (int) ((long) f.nx * lightMatrix.m00 + 0x2000L >> 14)
                                    + (int) ((long) f.ny * lightMatrix.m01 + 0x2000L >> 14)
                                    + (int) ((long) f.nz * lightMatrix.m02 + 0x2000L >> 14);
                            int nY = (int) ((long) f.nx * lightMatrix.m10 + 0x2000L >> 14)
                                    + (int) ((long) f.ny * lightMatrix.m11 + 0x2000L >> 14)
                                    + (int) ((long) f.nz * lightMatrix.m12 + 0x2000L >> 14);
                            int nZ = (int) ((long) f.nx * lightMatrix.m20 + 0x2000L >> 14)
                                    + (int) ((long) f.ny * lightMatrix.m21 + 0x2000L >> 14)
                                    + (int) ((long) f.nz * lightMatrix.m22 + 0x2000L >> 14);
                            // Here each product is rounded before summing, unlike the single shift
                            // of the table path, so the results can differ by a unit or two.
                            int diffuse = (int) ((long) nX * lightX + 0x2000L >> 14)
                                    + (int) ((long) nY * lightY + 0x2000L >> 14)
                                    + (int) ((long) nZ * lightZ + 0x2000L >> 14);
                            int base = 2 * (diffuse < 0 ? 0 : diffuse > 16383 ? 16383 : diffuse);
                            int intensity = 3 * (base >> 9) + 64;
                            int rx = (int) ((long) base * nX + 0x2000L >> 14) - lightX;
                            int ry = (int) ((long) base * nY + 0x2000L >> 14) - lightY;
                            int rz = (int) ((long) base * nZ + 0x2000L >> 14) - lightZ;
                            int spec = (int) ((long) rx * viewX + 0x2000L >> 14)
                                    + (int) ((long) ry * viewY + 0x2000L >> 14)
                                    + (int) ((long) rz * viewZ + 0x2000L >> 14);
                            int highlight = GameState.mapLight(spec < 0 ? 0 : spec > 16383 ? 16383 : spec);
                            int shade = intensity * (65280 - highlight) >> 16;
                            spriteData[x] = pixel + ((red * shade + highlight & 0xff00) << 8)
                                    + (green * shade + highlight & 0xff00)
                                    + (blue * shade + highlight >> 8);
                        }
                        for (; x >= rowBase; x--) {
                            spriteData[x] = 0;
                        }
                    }
                } else {
                    // Types 0, 16 and 17 are drawn without the mirror, shaded through lightMatrix.
                    for (int y = endY; y >= startY; y--) {
                        int startX = left + spans[y][0];
                        startX = (startX > viewLeft ? startX : viewLeft) - left;
                        int endX = left + spans[y][1];
                        endX = (endX < viewLeft + viewWidth ? endX : viewLeft + viewWidth) - 1 - left;
                        if (endX < startX) {
                            startX = 0;
                            endX = -1;
                        }
                        int rowBase = y * size;
                        int spanLast = endX + rowBase;
                        int spanFirst = startX + rowBase;
                        int x;
                        for (x = (y + 1) * size - 1; x > spanLast; x--) {
                            spriteData[x] = 0;
                        }
                        for (; x >= spanFirst; x--) {
                            Face f = mesh[x];
                            int pixel = f.color;
                            int texel = palette[((int) ((long) f.nx * face.m00 + (long) f.ny * face.m01
                                    + (long) f.nz * face.m02 >> 14) + 16384 >> 9 & 0x3f)
                                    + ((int) ((long) f.nx * face.m10 + (long) f.ny * face.m11
                                            + (long) f.nz * face.m12 >> 14) + 16384 >> 9 & 0x3f) * 64];
                            int red = texel >> 16 & 0xff;
                            int green = texel >> 8 & 0xff;
                            int blue = texel & 0xff;
                            int nX = (int) ((long) f.nx * lightMatrix.m00 + 0x2000L >> 14)
                                    + (int) ((long) f.ny * lightMatrix.m01 + 0x2000L >> 14)
                                    + (int) ((long) f.nz * lightMatrix.m02 + 0x2000L >> 14);
                            int nY = (int) ((long) f.nx * lightMatrix.m10 + 0x2000L >> 14)
                                    + (int) ((long) f.ny * lightMatrix.m11 + 0x2000L >> 14)
                                    + (int) ((long) f.nz * lightMatrix.m12 + 0x2000L >> 14);
                            int nZ = (int) ((long) f.nx * lightMatrix.m20 + 0x2000L >> 14)
                                    + (int) ((long) f.ny * lightMatrix.m21 + 0x2000L >> 14)
                                    + (int) ((long) f.nz * lightMatrix.m22 + 0x2000L >> 14);
                            int diffuse = (int) ((long) nX * lightX + 0x2000L >> 14)
                                    + (int) ((long) nY * lightY + 0x2000L >> 14)
                                    + (int) ((long) nZ * lightZ + 0x2000L >> 14);
                            int base = 2 * (diffuse < 0 ? 0 : diffuse > 16383 ? 16383 : diffuse);
                            int intensity = 3 * (base >> 9) + 64;
                            int rx = (int) ((long) base * nX + 0x2000L >> 14) - lightX;
                            int ry = (int) ((long) base * nY + 0x2000L >> 14) - lightY;
                            int rz = (int) ((long) base * nZ + 0x2000L >> 14) - lightZ;
                            int spec = (int) ((long) rx * viewX + 0x2000L >> 14)
                                    + (int) ((long) ry * viewY + 0x2000L >> 14)
                                    + (int) ((long) rz * viewZ + 0x2000L >> 14);
                            int highlight = GameState.mapLight(spec < 0 ? 0 : spec > 16383 ? 16383 : spec);
                            int shade = intensity * (65280 - highlight) >> 16;
                            spriteData[x] = pixel + ((red * shade + highlight & 0xff00) << 8)
                                    + (green * shade + highlight & 0xff00)
                                    + (blue * shade + highlight >> 8);
                        }
                        for (; x >= rowBase; x--) {
                            spriteData[x] = 0;
                        }
                    }
                }
            }
        }
        // In topDownMode the type's rect records left, top and the sprite size. Unless
        // skipCache, setRect then gets the type's shadow bounds. [4] = 1 marks the rect drawn;
        // drawRecordAt and drawSprite clear it again.
        if (topDownMode) {
            GameState.spriteRects[type + 0][0] = left;
            GameState.spriteRects[type + 0][1] = top;
            GameState.spriteRects[type + 0][2] = size;
            GameState.spriteRects[type + 0][3] = size;
            if (!GameState.skipCache) {
                GameState.setRect(GameState.spriteRects[type + 0],
                        groundShadows[type].offsetX,
                        groundShadows[type].offsetY,
                        groundShadows[type].width,
                        groundShadows[type].height);
            }
            GameState.spriteRects[type + 0][4] = 1;
        }
        // On a cache hit none of the rendering above runs, and the buffer from the last render is
        // drawn again. The zeroed pixels outside the disc are part of the size * size block.
        GameState.drawPixels(graphics, spriteData, 0, size,
                left, top, size, size, true, true, 0, -1, true);
    }

    /**
     * Same as drawSpriteBody, plus a plane set up from e.anchor and the light: pixels whose sample
     * point lies on its far side get only ambient shade. e.anchor must be non-null. drawShadowedSprite
     * shares lastSpriteKeys and the type buffer with drawSpriteBody. Whichever of the two runs second
     * for the same type, position and size redraws the other's pixels unchanged.
     */
    private void drawShadowedSprite(Graphics graphics, Entity e) {
        // Same box as drawRecord: for example, screenScale 278528 gives size 18 and, after the
        // decrement, left = screenX - 9.
        int diameter = e.screenScale + 8192 >> 14;
        int half = diameter >> 1;
        int left = e.screenX - half;
        int top = e.screenY - half;
        int size = diameter + 1;
        int type = e.type;
        int frame = e.frame;
        Transform transform = e.transform;
        int cx = e.posX;
        int cy = e.posY;
        int cz = e.posZ;
        Entity anchor = e.anchor;
        left--;
        top--;
        int[] spriteData;
        if (topDownMode) {
            if (GameState.labelBuffers == null) {
                GameState.labelBuffers = new int[18][1936];
                GameState.labelBuffers[17] = new int[961];
                GameState.labelKeys[0] = -1;
                GameState.labelKeys[1] = -1;
            }
            spriteData = GameState.labelBuffers[type];
        } else {
            spriteData = GameState.rowBuffers[type];
        }
        if (size < 4 || size > 44) {
            size = size < 4 ? 4 : size > 44 ? 44 : size;
        }
        if (topDownMode && size != 31 && (size < 8 || size > 44)) {
            size = size < 8 ? 8 : size > 44 ? 44 : size;
        }
        if (left != lastSpriteKeys[type][0]
                || top != lastSpriteKeys[type][1]
                || size != lastSpriteKeys[type][2]
                || type >= 16 && frame != GameState.labelKeys[type - 16]) {
            lastSpriteKeys[type][0] = left;
            lastSpriteKeys[type][1] = top;
            lastSpriteKeys[type][2] = size;
            if (type >= 16) {
                GameState.labelKeys[type - 16] = frame;
            }
            int[] palette = GameState.palettes[frame];
            Rotation face = Transform.combine(transform, viewTransform).toRotation();

            int vx = originX - cx;
            int vy = originY - cy;
            int vz = originZ - cz;
            int inv = (int) (536870912L / GameState.length3(vx, vy, vz) + 1L) >> 1;
            int viewX = (int) ((long) vx * inv + 0x2000L >> 14);
            int viewY = (int) ((long) vy * inv + 0x2000L >> 14);
            int viewZ = (int) ((long) vz * inv + 0x2000L >> 14);

            Face[] mesh = GameState.faces[size - 4];
            int lx = cameraX - cx;
            int ly = cameraY - cy;
            int lz = -6553600 - cz;
            inv = (int) (536870912L / GameState.length3(lx, ly, lz) + 1L) >> 1;
            int lightX = (int) ((long) lx * inv + 0x2000L >> 14);
            int lightY = (int) ((long) ly * inv + 0x2000L >> 14);
            int lightZ = (int) ((long) lz * inv + 0x2000L >> 14);

            int startY = (top > viewTop ? top : viewTop) - top;
            int endY = (top + size < viewTop + viewHeight ? top + size : viewTop + viewHeight) - 1 - top;
            int[][] spans = GameState.spans[size - 4];

            // plane through the camera separating the lit side from the anchor's shadow
            int ax = cameraX - anchor.posX;
            int ay = cameraY - anchor.posY;
            int anchorInv = (int) (536870912L / GameState.length3(ax, ay, -6553600) + 1L) >> 1;
            int dirX = (int) ((long) ax * anchorInv + 0x2000L >> 14);
            int dirY = (int) ((long) ay * anchorInv + 0x2000L >> 14);
            // s lies from the anchor towards cameraX, cameraY, at 18.0 times three quarters of the
            // unit vector's horizontal part. Example: an offset of (200.0, 0) with the -400.0 z
            // term gives dirX about 0.447, so s is about 6.04 units from the anchor.
            int sX = anchor.posX + (int) (dirX * 294912L + 0x2000L >> 14) * 3 / 4;
            int sY = anchor.posY + (int) (dirY * 294912L + 0x2000L >> 14) * 3 / 4;
            // p is the unit vector from s to the light point, built with the same -6553600 z term.
            int tx = cameraX - sX;
            int ty = cameraY - sY;
            int shadowInv = (int) (536870912L / GameState.length3(tx, ty, -6553600) + 1L) >> 1;
            int px = (int) ((long) tx * shadowInv + 0x2000L >> 14);
            int py = (int) ((long) ty * shadowInv + 0x2000L >> 14);
            int pz = (int) (-6553600L * shadowInv + 0x2000L >> 14);
            // plane = (px * pz, py * pz, -(px² + py²)) has a zero dot product with p, so it is the
            // normal of a plane containing p. planeOffset = plane · s is the plane's offset through s; s has
            // height 0, so only x and y enter.
            int planeX = (int) ((long) px * pz + 0x2000L >> 14);
            int planeY = (int) ((long) py * pz + 0x2000L >> 14);
            int planeZ = -(int) ((long) px * px + 0x2000L >> 14) - (int) ((long) py * py + 0x2000L >> 14);
            int planeOffset = (int) ((long) planeX * sX + 0x2000L >> 14) + (int) ((long) planeY * sY + 0x2000L >> 14);

            if (topDownMode) {
                // The per-pixel work differs from drawSpriteBody only in the shadow test. Each
                // sample point is checked against the plane before diffuse and highlight are
                // computed.
                Lighting[] levelLighting = lightingByLevel[size - 4];
                if (type > 0 && type <= 15) {
                    for (int y = endY; y >= startY; y--) {
                        int startX = left + spans[y][0];
                        startX = (startX > viewLeft ? startX : viewLeft) - left;
                        int endX = left + spans[y][1];
                        endX = (endX < viewLeft + viewWidth ? endX : viewLeft + viewWidth) - 1 - left;
                        if (endX < startX) {
                            startX = 0;
                            endX = -1;
                        }
                        int rowBase = y * size;
                        int spanLast = endX + rowBase;
                        int spanFirst = startX + rowBase;
                        int x;
                        for (x = (y + 1) * size - 1; x > spanLast; x--) {
                            spriteData[x] = 0;
                        }
                        for (; x >= spanFirst; x--) {
                            Face f = mesh[x];
                            Lighting light = levelLighting[x];
                            int pixel = f.color;
                            int faceX = (int) ((long) f.nx * face.m00 + (long) f.ny * face.m01 + (long) f.nz * face.m02 >> 14);
                            int faceY = (int) ((long) f.nx * face.m10 + (long) f.ny * face.m11 + (long) f.nz * face.m12 >> 14);
                            int faceZ = (int) ((long) f.nx * face.m20 + (long) f.ny * face.m21 + (long) f.nz * face.m22 >> 14);
                            if (faceZ < 0) {
                                faceY = -faceY;
                            }
                            int texel = palette[(faceX + 16384 >> 9 & 0x3f) + (faceY + 16384 >> 9 & 0x3f) * 64];
                            int red = texel >> 16 & 0xff;
                            int green = texel >> 8 & 0xff;
                            int blue = texel & 0xff;
                            // The sample point is the sprite centre plus the face normal times
                            // Config.height, and its side of the plane decides the shade.
                            int sampleX = cx + (int) ((long) light.ax * Config.height + 0x2000L >> 14);
                            int sampleY = cy + (int) ((long) light.ay * Config.height + 0x2000L >> 14);
                            int sampleZ = cz + (int) ((long) light.az * Config.height + 0x2000L >> 14);
                            int side = (int) ((long) sampleX * planeX + 0x2000L >> 14)
                                    + (int) ((long) sampleY * planeY + 0x2000L >> 14)
                                    + (int) ((long) sampleZ * planeZ + 0x2000L >> 14);
                            int highlight;
                            int shade;
                            // side <= planeOffset: fully shadowed, with flat shade 64 and no highlight.
                            // Within 1.0 (16384) past the plane the diffuse base is scaled by the
                            // distance, which gives a soft edge instead of a hard cut.
                            if (side <= planeOffset) {
                                highlight = 0;
                                shade = 64;
                            } else {
                                int diffuse = (int) ((long) light.ax * lightX + 0x2000L >> 14)
                                        + (int) ((long) light.ay * lightY + 0x2000L >> 14)
                                        + (int) ((long) light.az * lightZ + 0x2000L >> 14);
                                int base = 2 * (diffuse < 0 ? 0 : diffuse > 16383 ? 16383 : diffuse);
                                // For example, side - planeOffset = 8192 (0.5) halves base. At
                                // 16384 or beyond, base is kept whole.
                                if (side < planeOffset + 16384) {
                                    base = (int) ((long) base * (side - planeOffset) + 0x2000L >> 14);
                                }
                                int intensity = 3 * (base >> 9) + 64;
                                int rx = (int) ((long) base * light.ax + 0x2000L >> 14) - lightX;
                                int ry = (int) ((long) base * light.ay + 0x2000L >> 14) - lightY;
                                int rz = (int) ((long) base * light.az + 0x2000L >> 14) - lightZ;
                                int spec = (int) ((long) rx * viewX + 0x2000L >> 14)
                                        + (int) ((long) ry * viewY + 0x2000L >> 14)
                                        + (int) ((long) rz * viewZ + 0x2000L >> 14);
                                highlight = GameState.mapLight(spec < 0 ? 0 : spec > 16383 ? 16383 : spec);
                                shade = intensity * (65280 - highlight) >> 16;
                            }
                            spriteData[x] = pixel + ((red * shade + highlight & 0xff00) << 8)
                                    + (green * shade + highlight & 0xff00)
                                    + (blue * shade + highlight >> 8);
                        }
                        for (; x >= rowBase; x--) {
                            spriteData[x] = 0;
                        }
                    }
                } else {
                    // Types 0, 16 and 17 use an unmirrored palette index but the same shadow test.
                    for (int y = endY; y >= startY; y--) {
                        int startX = left + spans[y][0];
                        startX = (startX > viewLeft ? startX : viewLeft) - left;
                        int endX = left + spans[y][1];
                        endX = (endX < viewLeft + viewWidth ? endX : viewLeft + viewWidth) - 1 - left;
                        if (endX < startX) {
                            startX = 0;
                            endX = -1;
                        }
                        int rowBase = y * size;
                        int spanLast = endX + rowBase;
                        int spanFirst = startX + rowBase;
                        int x;
                        for (x = (y + 1) * size - 1; x > spanLast; x--) {
                            spriteData[x] = 0;
                        }
                        for (; x >= spanFirst; x--) {
                            Face f = mesh[x];
                            Lighting light = levelLighting[x];
                            int pixel = f.color;
                            int texel = palette[((int) ((long) f.nx * face.m00 + (long) f.ny * face.m01
                                    + (long) f.nz * face.m02 >> 14) + 16384 >> 9 & 0x3f)
                                    + ((int) ((long) f.nx * face.m10 + (long) f.ny * face.m11
                                            + (long) f.nz * face.m12 >> 14) + 16384 >> 9 & 0x3f) * 64];
                            int red = texel >> 16 & 0xff;
                            int green = texel >> 8 & 0xff;
                            int blue = texel & 0xff;
                            int sampleX = cx + (int) ((long) light.ax * Config.height + 0x2000L >> 14);
                            int sampleY = cy + (int) ((long) light.ay * Config.height + 0x2000L >> 14);
                            int sampleZ = cz + (int) ((long) light.az * Config.height + 0x2000L >> 14);
                            int side = (int) ((long) sampleX * planeX + 0x2000L >> 14)
                                    + (int) ((long) sampleY * planeY + 0x2000L >> 14)
                                    + (int) ((long) sampleZ * planeZ + 0x2000L >> 14);
                            int highlight;
                            int shade;
                            if (side <= planeOffset) {
                                highlight = 0;
                                shade = 64;
                            } else {
                                int diffuse = (int) ((long) light.ax * lightX + 0x2000L >> 14)
                                        + (int) ((long) light.ay * lightY + 0x2000L >> 14)
                                        + (int) ((long) light.az * lightZ + 0x2000L >> 14);
                                int base = 2 * (diffuse < 0 ? 0 : diffuse > 16383 ? 16383 : diffuse);
                                if (side < planeOffset + 16384) {
                                    base = (int) ((long) base * (side - planeOffset) + 0x2000L >> 14);
                                }
                                int intensity = 3 * (base >> 9) + 64;
                                int rx = (int) ((long) base * light.ax + 0x2000L >> 14) - lightX;
                                int ry = (int) ((long) base * light.ay + 0x2000L >> 14) - lightY;
                                int rz = (int) ((long) base * light.az + 0x2000L >> 14) - lightZ;
                                int spec = (int) ((long) rx * viewX + 0x2000L >> 14)
                                        + (int) ((long) ry * viewY + 0x2000L >> 14)
                                        + (int) ((long) rz * viewZ + 0x2000L >> 14);
                                highlight = GameState.mapLight(spec < 0 ? 0 : spec > 16383 ? 16383 : spec);
                                shade = intensity * (65280 - highlight) >> 16;
                            }
                            spriteData[x] = pixel + ((red * shade + highlight & 0xff00) << 8)
                                    + (green * shade + highlight & 0xff00)
                                    + (blue * shade + highlight >> 8);
                        }
                        for (; x >= rowBase; x--) {
                            spriteData[x] = 0;
                        }
                    }
                }
            } else {
                // Outside topDownMode, the rotated normal drives both the sample point and the
                // shading.
                if (type > 0 && type <= 15) {
                    for (int y = endY; y >= startY; y--) {
                        int startX = left + spans[y][0];
                        startX = (startX > viewLeft ? startX : viewLeft) - left;
                        int endX = left + spans[y][1];
                        endX = (endX < viewLeft + viewWidth ? endX : viewLeft + viewWidth) - 1 - left;
                        if (endX < startX) {
                            startX = 0;
                            endX = -1;
                        }
                        int rowBase = y * size;
                        int spanLast = endX + rowBase;
                        int spanFirst = startX + rowBase;
                        int x;
                        for (x = (y + 1) * size - 1; x > spanLast; x--) {
                            spriteData[x] = 0;
                        }
                        for (; x >= spanFirst; x--) {
                            Face f = mesh[x];
                            int pixel = f.color;
                            int faceX = (int) ((long) f.nx * face.m00 + (long) f.ny * face.m01 + (long) f.nz * face.m02 >> 14);
                            int faceY = (int) ((long) f.nx * face.m10 + (long) f.ny * face.m11 + (long) f.nz * face.m12 >> 14);
                            int faceZ = (int) ((long) f.nx * face.m20 + (long) f.ny * face.m21 + (long) f.nz * face.m22 >> 14);
                            if (faceZ < 0) {
                                faceY = -faceY;
                            }
                            int texel = palette[(faceX + 16384 >> 9 & 0x3f) + (faceY + 16384 >> 9 & 0x3f) * 64];
                            int red = texel >> 16 & 0xff;
                            int green = texel >> 8 & 0xff;
                            int blue = texel & 0xff;
                            int nX = (int) ((long) f.nx * lightMatrix.m00 + 0x2000L >> 14)
                                    + (int) ((long) f.ny * lightMatrix.m01 + 0x2000L >> 14)
                                    + (int) ((long) f.nz * lightMatrix.m02 + 0x2000L >> 14);
                            int nY = (int) ((long) f.nx * lightMatrix.m10 + 0x2000L >> 14)
                                    + (int) ((long) f.ny * lightMatrix.m11 + 0x2000L >> 14)
                                    + (int) ((long) f.nz * lightMatrix.m12 + 0x2000L >> 14);
                            int nZ = (int) ((long) f.nx * lightMatrix.m20 + 0x2000L >> 14)
                                    + (int) ((long) f.ny * lightMatrix.m21 + 0x2000L >> 14)
                                    + (int) ((long) f.nz * lightMatrix.m22 + 0x2000L >> 14);
                            int sampleX = cx + (int) ((long) nX * Config.height + 0x2000L >> 14);
                            int sampleY = cy + (int) ((long) nY * Config.height + 0x2000L >> 14);
                            int sampleZ = cz + (int) ((long) nZ * Config.height + 0x2000L >> 14);
                            int side = (int) ((long) sampleX * planeX + 0x2000L >> 14)
                                    + (int) ((long) sampleY * planeY + 0x2000L >> 14)
                                    + (int) ((long) sampleZ * planeZ + 0x2000L >> 14);
                            int highlight;
                            int shade;
                            if (side <= planeOffset) {
                                highlight = 0;
                                shade = 64;
                            } else {
                                int diffuse = (int) ((long) nX * lightX + 0x2000L >> 14)
                                        + (int) ((long) nY * lightY + 0x2000L >> 14)
                                        + (int) ((long) nZ * lightZ + 0x2000L >> 14);
                                int base = 2 * (diffuse < 0 ? 0 : diffuse > 16383 ? 16383 : diffuse);
                                if (side < planeOffset + 16384) {
                                    base = (int) ((long) base * (side - planeOffset) + 0x2000L >> 14);
                                }
                                int intensity = 3 * (base >> 9) + 64;
                                int rx = (int) ((long) base * nX + 0x2000L >> 14) - lightX;
                                int ry = (int) ((long) base * nY + 0x2000L >> 14) - lightY;
                                int rz = (int) ((long) base * nZ + 0x2000L >> 14) - lightZ;
                                int spec = (int) ((long) rx * viewX + 0x2000L >> 14)
                                        + (int) ((long) ry * viewY + 0x2000L >> 14)
                                        + (int) ((long) rz * viewZ + 0x2000L >> 14);
                                highlight = GameState.mapLight(spec < 0 ? 0 : spec > 16383 ? 16383 : spec);
                                shade = intensity * (65280 - highlight) >> 16;
                            }
                            spriteData[x] = pixel + ((red * shade + highlight & 0xff00) << 8)
                                    + (green * shade + highlight & 0xff00)
                                    + (blue * shade + highlight >> 8);
                        }
                        for (; x >= rowBase; x--) {
                            spriteData[x] = 0;
                        }
                    }
                } else {
                    // Types 0, 16 and 17 outside topDownMode: no mirror, rotated normal, same
                    // shadow test.
                    for (int y = endY; y >= startY; y--) {
                        int startX = left + spans[y][0];
                        startX = (startX > viewLeft ? startX : viewLeft) - left;
                        int endX = left + spans[y][1];
                        endX = (endX < viewLeft + viewWidth ? endX : viewLeft + viewWidth) - 1 - left;
                        if (endX < startX) {
                            startX = 0;
                            endX = -1;
                        }
                        int rowBase = y * size;
                        int spanLast = endX + rowBase;
                        int spanFirst = startX + rowBase;
                        int x;
                        for (x = (y + 1) * size - 1; x > spanLast; x--) {
                            spriteData[x] = 0;
                        }
                        for (; x >= spanFirst; x--) {
                            Face f = mesh[x];
                            int pixel = f.color;
                            int texel = palette[((int) ((long) f.nx * face.m00 + (long) f.ny * face.m01
                                    + (long) f.nz * face.m02 >> 14) + 16384 >> 9 & 0x3f)
                                    + ((int) ((long) f.nx * face.m10 + (long) f.ny * face.m11
                                            + (long) f.nz * face.m12 >> 14) + 16384 >> 9 & 0x3f) * 64];
                            int red = texel >> 16 & 0xff;
                            int green = texel >> 8 & 0xff;
                            int blue = texel & 0xff;
                            int nX = (int) ((long) f.nx * lightMatrix.m00 + 0x2000L >> 14)
                                    + (int) ((long) f.ny * lightMatrix.m01 + 0x2000L >> 14)
                                    + (int) ((long) f.nz * lightMatrix.m02 + 0x2000L >> 14);
                            int nY = (int) ((long) f.nx * lightMatrix.m10 + 0x2000L >> 14)
                                    + (int) ((long) f.ny * lightMatrix.m11 + 0x2000L >> 14)
                                    + (int) ((long) f.nz * lightMatrix.m12 + 0x2000L >> 14);
                            int nZ = (int) ((long) f.nx * lightMatrix.m20 + 0x2000L >> 14)
                                    + (int) ((long) f.ny * lightMatrix.m21 + 0x2000L >> 14)
                                    + (int) ((long) f.nz * lightMatrix.m22 + 0x2000L >> 14);
                            int sampleX = cx + (int) ((long) nX * Config.height + 0x2000L >> 14);
                            int sampleY = cy + (int) ((long) nY * Config.height + 0x2000L >> 14);
                            int sampleZ = cz + (int) ((long) nZ * Config.height + 0x2000L >> 14);
                            int side = (int) ((long) sampleX * planeX + 0x2000L >> 14)
                                    + (int) ((long) sampleY * planeY + 0x2000L >> 14)
                                    + (int) ((long) sampleZ * planeZ + 0x2000L >> 14);
                            int highlight;
                            int shade;
                            if (side <= planeOffset) {
                                highlight = 0;
                                shade = 64;
                            } else {
                                int diffuse = (int) ((long) nX * lightX + 0x2000L >> 14)
                                        + (int) ((long) nY * lightY + 0x2000L >> 14)
                                        + (int) ((long) nZ * lightZ + 0x2000L >> 14);
                                int base = 2 * (diffuse < 0 ? 0 : diffuse > 16383 ? 16383 : diffuse);
                                if (side < planeOffset + 16384) {
                                    base = (int) ((long) base * (side - planeOffset) + 0x2000L >> 14);
                                }
                                int intensity = 3 * (base >> 9) + 64;
                                int rx = (int) ((long) base * nX + 0x2000L >> 14) - lightX;
                                int ry = (int) ((long) base * nY + 0x2000L >> 14) - lightY;
                                int rz = (int) ((long) base * nZ + 0x2000L >> 14) - lightZ;
                                int spec = (int) ((long) rx * viewX + 0x2000L >> 14)
                                        + (int) ((long) ry * viewY + 0x2000L >> 14)
                                        + (int) ((long) rz * viewZ + 0x2000L >> 14);
                                highlight = GameState.mapLight(spec < 0 ? 0 : spec > 16383 ? 16383 : spec);
                                shade = intensity * (65280 - highlight) >> 16;
                            }
                            spriteData[x] = pixel + ((red * shade + highlight & 0xff00) << 8)
                                    + (green * shade + highlight & 0xff00)
                                    + (blue * shade + highlight >> 8);
                        }
                        for (; x >= rowBase; x--) {
                            spriteData[x] = 0;
                        }
                    }
                }
            }
        }
        // Same rect bookkeeping as in drawSpriteBody, so either method leaves the type's rect
        // describing the last box drawn.
        if (topDownMode) {
            GameState.spriteRects[type + 0][0] = left;
            GameState.spriteRects[type + 0][1] = top;
            GameState.spriteRects[type + 0][2] = size;
            GameState.spriteRects[type + 0][3] = size;
            if (!GameState.skipCache) {
                GameState.setRect(GameState.spriteRects[type + 0],
                        groundShadows[type].offsetX,
                        groundShadows[type].offsetY,
                        groundShadows[type].width,
                        groundShadows[type].height);
            }
            GameState.spriteRects[type + 0][4] = 1;
        }
        // Drawn at the moved box, cache hit or not.
        GameState.drawPixels(graphics, spriteData, 0, size,
                left, top, size, size, true, true, 0, -1, true);
    }

    /**
     * Rasterises one textured triangle into dst, a view-sized buffer. The three world corners go
     * through projectPoint, and the box around their screen positions is clipped to the view.
     * Every pixel whose three barycentric weights are all non-negative gets a perspective-correct
     * texture sample, which GameState.shade produces and GameState.blend merges into dst. The
     * texture's width and height are taken as the spans of the three u and v values.
     */
    private void drawTriangle(int[] dst, int[] texture, int x1, int y1, int z1,
            int u1, int v1, int x2, int y2, int z2,
            int u2, int v2, int x3, int y3, int z3,
            int u3, int v3) {
        projectPoint(x1, y1, z1, true);
        int sx1 = screenX;
        int sy1 = screenY;
        int d1 = depth;
        projectPoint(x2, y2, z2, true);
        int sx2 = screenX;
        int sy2 = screenY;
        int d2 = depth;
        projectPoint(x3, y3, z3, true);
        int sx3 = screenX;
        int sy3 = screenY;
        int d3 = depth;

        int minX = sx2 < sx3 ? sx2 : sx3;
        minX = sx1 < minX ? sx1 : minX;
        int maxX = sx2 > sx3 ? sx2 : sx3;
        maxX = sx1 > maxX ? sx1 : maxX;
        int minY = sy2 < sy3 ? sy2 : sy3;
        minY = sy1 < minY ? sy1 : minY;
        int maxY = sy2 > sy3 ? sy2 : sy3;
        maxY = sy1 > maxY ? sy1 : maxY;
        int left = minX > viewLeft ? minX : viewLeft;
        int top = minY > viewTop ? minY : viewTop;
        int right = maxX < viewLeft + viewWidth - 1 ? maxX : viewLeft + viewWidth - 1;
        int bottom = maxY < viewTop + viewHeight - 1 ? maxY : viewTop + viewHeight - 1;
        // The comparisons are strict, so a clipped box only one pixel wide or tall draws nothing.
        // If the three corners project onto one line, the doubled area is 0 and the reciprocal
        // below throws ArithmeticException.
        if (right > left && bottom > top) {
            // inverseArea = 1 / (twice the signed screen area). Scaling the edge functions b1..b3 by it
            // gives barycentric weights in Q14 that sum to about 1.0. Because the area and the
            // edge functions change sign together, the weights are non-negative inside the
            // triangle for either winding.
            int inverseArea = (int) (536870912L / (sx1 * sy2 - sx1 * sy3 - sx2 * sy1 + sx2 * sy3
                    + sx3 * sy1 - sx3 * sy2) + 1L) >> 1;
            // texWidth and texHeight are the spans of the corner u and v values. For example, 0,
            // frameWidth and 0 give frameWidth.
            int uHi = u2 > u3 ? u2 : u3;
            int uLo = u2 < u3 ? u2 : u3;
            int texWidth = (u1 > uHi ? u1 : uHi) - (u1 < uLo ? u1 : uLo);
            int vHi = v2 > v3 ? v2 : v3;
            int vLo = v2 < v3 ? v2 : v3;
            int texHeight = (v1 > vHi ? v1 : vHi) - (v1 < vLo ? v1 : vLo);
            // w1..w3 are 1/depth for each corner. uw and vw carry u and v times that, the
            // numerators of the perspective-correct interpolation.
            int w1 = (int) (536870912L / d1 + 1L) >> 1;
            int w2 = (int) (536870912L / d2 + 1L) >> 1;
            int w3 = (int) (536870912L / d3 + 1L) >> 1;
            int uw1 = u1 * w1;
            int uw2 = u2 * w2;
            int uw3 = u3 * w3;
            int vw1 = v1 * w1;
            int vw2 = v2 * w2;
            int vw3 = v3 * w3;
            // perspective-correct barycentric texture mapping
            for (int py = top; py <= bottom; py++) {
                // dst is indexed from the view's top-left corner, with row stride viewWidth.
                int index = left - viewLeft + (py - viewTop) * viewWidth;
                for (int px = left; px <= right; px++) {
                    // At the first corner, b1 is the doubled area times its reciprocal, about 1.0,
                    // while b2 and b3 are 0.
                    int b1 = (int) ((long) (px * sy2 - px * sy3 - sx2 * py + sx2 * sy3 + sx3 * py - sx3 * sy2)
                            * inverseArea + 0x2000L >> 14);
                    int b2 = (int) ((long) (sx1 * py - sx1 * sy3 - px * sy1 + px * sy3 + sx3 * sy1 - sx3 * py)
                            * inverseArea + 0x2000L >> 14);
                    int b3 = (int) ((long) (sx1 * sy2 - sx1 * py - sx2 * sy1 + sx2 * py + px * sy1 - px * sy2)
                            * inverseArea + 0x2000L >> 14);
                    if (b1 >= 0 && b2 >= 0 && b3 >= 0) {
                        // inverse is 1 / (the sum of b times w), so u * inverse is the weighted u
                        // over the weighted w. At the first corner this comes to u1 * w1 / w1,
                        // about u1.
                        int inverse = (int) (536870912L / ((int) ((long) b1 * w1 + 0x2000L >> 14)
                                + (int) ((long) b2 * w2 + 0x2000L >> 14)
                                + (int) ((long) b3 * w3 + 0x2000L >> 14)) + 1L) >> 1;
                        int u = (int) ((long) b1 * uw1 + 0x2000L >> 14)
                                + (int) ((long) b2 * uw2 + 0x2000L >> 14)
                                + (int) ((long) b3 * uw3 + 0x2000L >> 14);
                        int v = (int) ((long) b1 * vw1 + 0x2000L >> 14)
                                + (int) ((long) b2 * vw2 + 0x2000L >> 14)
                                + (int) ((long) b3 * vw3 + 0x2000L >> 14);
                        int color = GameState.shade(texture, (int) ((long) u * inverse + 0x2000L >> 14),
                                (int) ((long) v * inverse + 0x2000L >> 14), texWidth, texHeight);
                        // GameState.blend merges the texel with what dst already holds, so later
                        // triangles combine with earlier ones.
                        dst[index] = GameState.blend(dst[index], color);
                    }
                    index++;
                }
            }
            return;
        }
    }

    /**
     * Renders the theme's frame into a fresh frameBuffer. The frame texture goes in as two
     * triangles at height 0. Then each rectangle from the slot bitmap goes in as two triangles
     * with two corners at Config.spriteBase. This must run before paint outside topDownMode.
     */
    public final void buildSprites() {
        Bitmap bitmap = GameState.bitmaps[1];
        int[] bounds = new int[4];
        // bounds holds two corners of the frame rectangle as x, y, x, y in bitmap pixels.
        bitmap.readRect(bounds, 2, 0, 0, 0, false);
        // Bitmap y becomes world x and bitmap x becomes world y, the same swap as the topDownMode
        // mapping. The values are scaled by unitScale and offset by 266.0 (4358144) and -400.0
        // (-6553600).
        int x1 = 4358144 + (int) ((long) (bounds[1] << 14) * unitScale + 0x2000L >> 14);
        int y1 = -6553600 + (int) ((long) (bounds[0] << 14) * unitScale + 0x2000L >> 14);
        int x2 = 4358144 + (int) ((long) (bounds[3] << 14) * unitScale + 0x2000L >> 14);
        int y2 = -6553600 + (int) ((long) (bounds[2] << 14) * unitScale + 0x2000L >> 14);
        int frameWidth = bounds[2] - bounds[0];
        int frameHeight = bounds[3] - bounds[1];
        // The texture is rendered and scaled once and kept in GameState.frameTexture. Later calls
        // reuse it while it is non-null, whatever themeIndex is at that point.
        if (GameState.frameTexture == null) {
            GameState.frameTexture = bitmap.render(2, Config.frameIds[GameState.themeIndex], null, 2, 0);
            GameState.scaleBuffer(GameState.frameTexture, frameWidth, frameHeight);
        }
        int[] data = GameState.frameTexture;

        // A fresh buffer of zeros on every call; pixels that no triangle covers stay 0.
        frameBuffer = new int[viewWidth * viewHeight];
        // Two triangles sharing the diagonal (x1, y2)-(x2, y1) cover the rectangle. u runs with
        // bitmap x up to frameWidth, and v with bitmap y up to frameHeight.
        drawTriangle(frameBuffer, data, x1, y1, 0, 0, 0,
                x1, y2, 0, frameWidth, 0,
                x2, y1, 0, 0, frameHeight);
        drawTriangle(frameBuffer, data, x2, y2, 0, frameWidth, frameHeight,
                x1, y2, 0, frameWidth, 0,
                x2, y1, 0, 0, frameHeight);

        Bitmap slot = GameState.bitmaps[Config.frameSlots[GameState.themeIndex]];
        int[] slotPixels = slot.render(2, 0, null, 2, 0);
        int slotWidth = slot.getWidth(2);
        int slotHeight = slot.getHeight(2);
        GameState.scaleBuffer(slotPixels, slotWidth, slotHeight);

        // collectRects returns eight values per quad, the four (x, y) corners a, b, c and d. null
        // means the slot adds nothing beyond the frame.
        int[] rects = slot.collectRects(0, null, 0, -1);
        if (rects == null) {
            return;
        }
        for (int j = 0; j < rects.length; j += 8) {
            int ax = 4358144 + (int) ((long) (rects[j + 1] << 14) * unitScale + 0x2000L >> 14);
            int ay = -6553600 + (int) ((long) (rects[j] << 14) * unitScale + 0x2000L >> 14);
            int bx = 4358144 + (int) ((long) (rects[j + 3] << 14) * unitScale + 0x2000L >> 14);
            int by = -6553600 + (int) ((long) (rects[j + 2] << 14) * unitScale + 0x2000L >> 14);
            int cx = 4358144 + (int) ((long) (rects[j + 5] << 14) * unitScale + 0x2000L >> 14);
            int cy = -6553600 + (int) ((long) (rects[j + 4] << 14) * unitScale + 0x2000L >> 14);
            int dx = 4358144 + (int) ((long) (rects[j + 7] << 14) * unitScale + 0x2000L >> 14);
            int dy = -6553600 + (int) ((long) (rects[j + 6] << 14) * unitScale + 0x2000L >> 14);

            // Corners a and b sit at Config.spriteBase height and c and d at 0, and each quad is
            // split along a-c. The texture corners are (0, 0), (slotWidth, 0), (slotWidth,
            // slotHeight) and (0, slotHeight).
            drawTriangle(frameBuffer, slotPixels, ax, ay, Config.spriteBase, 0, 0,
                    bx, by, Config.spriteBase, slotWidth, 0,
                    cx, cy, 0, slotWidth, slotHeight);
            drawTriangle(frameBuffer, slotPixels, ax, ay, Config.spriteBase, 0, 0,
                    dx, dy, 0, 0, slotHeight,
                    cx, cy, 0, slotWidth, slotHeight);
        }
    }

    /**
     * Fills a fresh shadowBuffer with the slot's texture as two triangles at Config.spriteBase
     * height. The texture is built only while GameState.shadowTexture is null. This must run
     * before paint outside topDownMode.
     */
    public final void buildShadows() {
        Bitmap bitmap = GameState.bitmaps[Config.frameSlots[GameState.themeIndex]];
        int[] bounds = new int[4];
        // Bounds are read from the slot bitmap rather than bitmaps[1]. Otherwise the rectangle
        // maps to world space exactly as in buildSprites.
        bitmap.readRect(bounds, 0, 0, 0, 0, false);
        int x1 = 4358144 + (int) ((long) (bounds[1] << 14) * unitScale + 0x2000L >> 14);
        int y1 = -6553600 + (int) ((long) (bounds[0] << 14) * unitScale + 0x2000L >> 14);
        int x2 = 4358144 + (int) ((long) (bounds[3] << 14) * unitScale + 0x2000L >> 14);
        int y2 = -6553600 + (int) ((long) (bounds[2] << 14) * unitScale + 0x2000L >> 14);
        int w = bounds[2] - bounds[0];
        int h = bounds[3] - bounds[1];
        if (GameState.shadowTexture == null) {
            GameState.shadowTexture = bitmap.render(0, 0, null, 2, 0);
            GameState.scaleBuffer(GameState.shadowTexture, w, h);
        }
        int[] data = GameState.shadowTexture;

        // A fresh buffer of zeros on every call. The two triangles share the diagonal (x1,
        // y2)-(x2, y1), with all six corners at Config.spriteBase.
        shadowBuffer = new int[viewWidth * viewHeight];
        drawTriangle(shadowBuffer, data, x1, y1,
                Config.spriteBase, 0, 0,
                x1, y2,
                Config.spriteBase, w, 0,
                x2, y1,
                Config.spriteBase, 0, h);
        drawTriangle(shadowBuffer, data, x2, y2,
                Config.spriteBase, w, h,
                x1, y2,
                Config.spriteBase, w, 0,
                x2, y1,
                Config.spriteBase, 0, h);
    }
}
