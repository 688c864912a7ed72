/*
 * Pins down Rng's fixed-point rules: a turn is 4096 angle steps, sin and cos are scaled by 4096,
 * and vector lengths use 14 fractional bits, so 16384 is one unit. It also checks the random
 * draws, approach and the integer square root.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The fixed-point conventions the aim, the cue drawing and the table geometry rest on.
 */
public class RngTest {
    @Test
    public void sinAndCosAtTheQuarterTurns() {
        assertEquals(0, Rng.sin(0));
        assertEquals(4096, Rng.sin(1024));
        assertEquals(0, Rng.sin(2048));
        assertEquals(-4096, Rng.sin(3072));
        assertEquals(4096, Rng.cos(0));
        assertEquals(-4096, Rng.cos(2048));
        assertEquals(Rng.sin(100), Rng.sin(100 + 4096));
        assertEquals(Rng.sin(-100), -Rng.sin(100));
        // 4096 times sin 45° is 2896.3, truncated to 2896.
        assertEquals(2896, Rng.sin(512));
    }

    @Test
    public void angleOfKnownVectorsAndBackFromSinAndCos() {
        assertEquals(0, Rng.angle(16384, 0));
        assertEquals(1024, Rng.angle(0, 16384));
        // angle depends only on direction, so small equal components still give an exact eighth
        // turn.
        assertEquals(512, Rng.angle(7, 7));
        assertEquals(2048, Rng.angle(-3, 0));
        assertEquals(2560, Rng.angle(-5, -5));
        assertEquals(3584, Rng.angle(9, -9));
        for (int a = 0; a < 4096; a++) {
            // Shifting by 2 brings the 4096 scale to 16384, and every one of the 4096 angles comes
            // back exactly.
            assertEquals(a, Rng.angle(Rng.cos(a) << 2, Rng.sin(a) << 2));
        }
    }

    @Test
    public void turningTheAimKeepsItsLength() {
        int[] aim = Rng.vector(0, 16384);
        Rng.rotate(aim, 2048);
        assertEquals(0, aim[0]);
        assertEquals(-16384, aim[1]);
        aim = Rng.vector(16384, 0);
        for (int i = 0; i < 70; i++) {
            Rng.rotate(aim, 1);
        }
        assertEquals(70, Rng.angle(aim[0], aim[1]));
        // Seventy single-step turns drift the length by less than 16 of 16384.
        assertTrue(Math.abs(Rng.length(aim) - 16384) < 16);
    }

    @Test
    public void normalizeSetLengthAndTheCameraClamp() {
        int[] v = Rng.vector(3 << 14, 4 << 14);
        assertEquals(5 << 14, Rng.length(v));
        Rng.normalize(v);
        // 3/5 of 16384 is 9830.4 and 4/5 is 13107.2. Both are truncated.
        assertEquals(9830, v[0]);
        assertEquals(13107, v[1]);
        v = Rng.vector(3 << 14, 4 << 14);
        Rng.setLength(v, 10 << 14);
        assertEquals(6 << 14, v[0]);
        assertEquals(8 << 14, v[1]);
        // moveSpinOffset: scale by the limit, then divide by the length
        int[] pos = Rng.vector(300000, 400000);
        int length = Rng.length(pos);
        Rng.scale(pos, 163840);
        Rng.divide(pos, length);
        assertTrue(Math.abs(Rng.length(pos) - 163840) <= 2);
        int[] n = Rng.vector(5, 7);
        // (x, y) becomes (-y, x), a quarter turn.
        Rng.perpendicular(n);
        assertEquals(-7, n[0]);
        assertEquals(5, n[1]);
    }

    @Test
    public void randomDrawsStayInBounds() {
        for (int i = 0; i < 2000; i++) {
            int r = Rng.randomRange(3, 7);
            assertTrue(r >= 3 && r < 7);
            int s = Rng.random(25);
            assertTrue(s >= 0 && s < 25);
        }
        // Steps at most 25 toward the target without overshooting: 100 gives 125, 190 stops at
        // 200, and -30 reaches -40.
        assertEquals(125, Rng.approach(100, 200, 25));
        assertEquals(200, Rng.approach(190, 200, 25));
        assertEquals(-40, Rng.approach(-30, -40, 25));
        // Rounds down: 12² is 144 and 13² is 169.
        assertEquals(12, Rng.sqrt(150));
    }
}
