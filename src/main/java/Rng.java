import javax.microedition.lcdui.Graphics;

/**
 * Fixed-point math and random numbers: vectors are int[2] in 14-bit fixed point (1.0 = 16384),
 * angles run 0..4095 for a full turn, and sin and cos are in 12-bit fixed point.
 */
final class Rng {

    static int abs(int value) {
        // gap: absolute value of value (used for clip sizes, dash lengths, spin tests).
        return 0;
    }

    static void add(int[] values1, int[] values2) {
        // gap: add vector values2 to values1 in place, component by component (launchBall adds the
        // side-spin vector to ball.spin).
    }

    static int angle(int value1, int value2) {
        // gap: direction of vector (x=value2, y=value1), atan2-like, in 4096 steps per turn, 0..4095;
        // buildRankTable sorts by it, setAngle is its inverse.
        return 0;
    }

    static int approach(int value1, int value2, int value3) {
        // gap: move value value1 toward target value2 by at most value3 and return it; returns value2
        // once within value3 (scroll easing, step 25).
        return 0;
    }

    static int[] copy(int[] values) {
        // gap: return a new int[2] holding values's two components (values unchanged; drawStripedLine
        // indexes the result).
        return new int[2];
    }

    static int cos(int value) {
        // gap: cosine of angle value (4096 steps/turn, any int, wrapped) in Q12: 4096 = 1.0 (drawHand:
        // cos*120>>12 pixels).
        return 0;
    }

    static void divide(int[] values, int value) {
        // gap: Q14 divide in place: each component = (v << 14) / value via long; after scale(v,163840)
        // it clamps v to length 163840.
    }

    static int length(int[] values) {
        // gap: Euclidean length of Q14 vector values, in Q14 (e.g. len/114688 = 7 px); must not
        // overflow (long math).
        return 0;
    }

    static int nextInt() {
        // gap: next raw pseudo-random int from the shared generator, any sign (callers use & 3 and %
        // 40).
        return 0;
    }

    static void normalize(int[] values) {
        // gap: scale values in place to unit length 16384 (Q14), keeping its direction (aim vector,
        // segment direction, dash direction).
    }

    static void perpendicular(int[] values) {
        // gap: rotate values in place by a quarter turn (segment normal from its direction; side-spin
        // vector from the aim).
    }

    static int random(int value) {
        // gap: pseudo-random int in [0, value) (random(2) < 1 is a coin flip; random(25 - offsetX)).
        return 0;
    }

    static int randomRange(int value1, int value2) {
        // gap: pseudo-random int in [value1, value2), upper bound exclusive (randomRange(0,
        // array.length) is used as an index).
        return 0;
    }

    static void scale(int[] values, int value) {
        // gap: Q14 multiply in place: each component = v * value >> 14 via long (spin scaled by power,
        // clamp by 163840).
    }

    static void set(int[] values, int value1, int value2) {
        // gap: store value1, value2 as values[0], values[1] (vectors are int[2], x then y, Q14).
    }

    static void set(int[] values1, int[] values2) {
        // gap: copy values2[0], values2[1] into values1 (values1 keeps its own array).
    }

    static void setAngle(int[] values, int value) {
        // gap: set values to the Q14 unit vector (length 16384) at angle value (4096 steps/turn), so
        // angle(values[1], values[0]) gives value back.
    }

    static void setLength(int[] values, int value) {
        // gap: rescale values in place to length value (Q14), keeping its direction (dash length along
        // a unit vector).
    }

    static int sin(int value) {
        // gap: sine of angle value (4096 steps/turn, any int, wrapped) in Q12: 4096 = 1.0 (2048 = half
        // turn, used for the jump shadow).
        return 0;
    }

    static int sqrt(int value) {
        // gap: integer square root of value (plain ints: sqrt(dx*dx + dy*dy) in pixels for ball
        // trails).
        return 0;
    }

    static void subtract(int[] values1, int[] values2) {
        // gap: subtract vector values2 from values1 in place, component by component (segment
        // direction = end - previous point).
    }

    static int[] vector(int value1, int value2) {
        // gap: return a new int[2] {value1, value2} (Q14 x, y); callers index and modify it.
        return new int[2];
    }
}
