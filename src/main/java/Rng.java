import java.util.Random;

/**
 * Fixed-point math and random numbers: vectors are int[2] in 14-bit fixed point (1.0 = 16384),
 * angles run 0..4095 for a full turn, and sin and cos are in 12-bit fixed point. Angles grow from
 * the x axis toward the y axis, so angle(y, x) and (cos, sin) undo each other.
 */
final class Rng {
    private static final Random random = new Random();
    /**
     * sin of 0..1024 (a quarter turn) in 12-bit fixed point, computed once by its Taylor series.
     */
    private static final int[] quarterSine = new int[1025];

    static {
        // pi in 30-bit fixed point
        final long pi = 3373259426L;
        for (int a = 0; a <= 1024; a++) {
            long x = pi * a / 2048;
            long x2 = x * x >> 30;
            long term = x;
            long sum = x;
            for (int k = 1; k <= 8; k++) {
                term = -(term * x2 >> 30) / ((2 * k) * (2 * k + 1));
                sum += term;
            }
            quarterSine[a] = (int) ((sum + (1L << 17)) >> 18);
        }
    }

    static int sin(int angle) {
        angle &= 4095;
        if (angle <= 1024) {
            return quarterSine[angle];
        }
        if (angle <= 2048) {
            return quarterSine[2048 - angle];
        }
        if (angle <= 3072) {
            return -quarterSine[angle - 2048];
        }
        return -quarterSine[4096 - angle];
    }

    static int cos(int angle) {
        return sin(angle + 1024);
    }

    /**
     * Direction of the vector (x, y), atan2-like, in 0..4095; 0 for the zero vector.
     */
    static int angle(int x, int y) {
        long ax = Math.abs((long) x);
        long ay = Math.abs((long) y);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // The angle within the first octant, 0..512, whose tangent is nearest min / max.
        long min = ay < ax ? ay : ax;
        long max = ay < ax ? ax : ay;
        int low = 0;
        int high = 512;
        while (low < high) {
            int mid = (low + high + 1) >> 1;
            if (min * quarterSine[1024 - mid] >= max * quarterSine[mid]) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        if (low < 512 && min * quarterSine[1024 - low] - max * quarterSine[low]
                > max * quarterSine[low + 1] - min * quarterSine[1024 - low - 1]) {
            low++;
        }
        int a = ay <= ax ? low : 1024 - low;
        if (x < 0) {
            a = 2048 - a;
        }
        if (y < 0) {
            a = 4096 - a;
        }
        return a & 4095;
    }

    /**
     * Turns vector in place by angle steps, keeping its length: 2048 reverses it, 0 leaves it.
     */
    static void rotate(int[] vector, int angle) {
        long length = length(vector);
        angle += angle(vector[0], vector[1]);
        vector[0] = (int) (length * cos(angle) + 2048 >> 12);
        vector[1] = (int) (length * sin(angle) + 2048 >> 12);
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Largest int whose square is at most value; 0 for value 0 or less.
     */
    static int sqrt(int value) {
        return (int) sqrt((long) value);
    }

    /**
     * Largest long whose square is at most value; 0 for value 0 or less.
     */
    static long sqrt(long value) {
        if (value <= 0) {
            return 0;
        }
        long root = 0;
        long bit = 1L << 62;
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * Length of vector, rounded to the nearest unit.
     */
    static int length(int[] vector) {
        long square = (long) vector[0] * vector[0] + (long) vector[1] * vector[1];
        long root = sqrt(square);
        return (int) (square - root * root > root ? root + 1 : root);
    }

    /**
     * Scales vector in place to length 16384, keeping its direction; the zero vector stays.
     */
    static void normalize(int[] vector) {
        setLength(vector, 16384);
    }

    static void setLength(int[] vector, int length) {
        long current = length(vector);
        if (current == 0) {
            return;
        }
        vector[0] = (int) (vector[0] * (long) length / current);
        vector[1] = (int) (vector[1] * (long) length / current);
    }

    /**
     * Multiplies each component by factor in 14-bit fixed point.
     */
    static void scale(int[] vector, int factor) {
        vector[0] = (int) ((long) vector[0] * factor >> 14);
        vector[1] = (int) ((long) vector[1] * factor >> 14);
    }

    /**
     * Divides each component by divisor in 14-bit fixed point.
     */
    static void divide(int[] vector, int divisor) {
        vector[0] = (int) (((long) vector[0] << 14) / divisor);
        vector[1] = (int) (((long) vector[1] << 14) / divisor);
    }

    /**
     * Turns vector in place a quarter turn, from the x axis toward the y axis (angle + 1024).
     */
    static void perpendicular(int[] vector) {
        int x = vector[0];
        vector[0] = -vector[1];
        vector[1] = x;
    }

    static void add(int[] vector, int[] other) {
        vector[0] += other[0];
        vector[1] += other[1];
    }

    static void subtract(int[] vector, int[] other) {
        vector[0] -= other[0];
        vector[1] -= other[1];
    }

    static void set(int[] vector, int x, int y) {
        vector[0] = x;
        vector[1] = y;
    }

    static void set(int[] vector, int[] other) {
        vector[0] = other[0];
        vector[1] = other[1];
    }

    static int[] copy(int[] vector) {
        return new int[] {vector[0], vector[1]};
    }

    static int[] vector(int x, int y) {
        return new int[] {x, y};
    }

    /**
     * Moves value toward target by at most step and returns it.
     */
    static int approach(int value, int target, int step) {
        if (value < target) {
            return value + step < target ? value + step : target;
        }
        return value - step > target ? value - step : target;
    }

    static int nextInt() {
        return random.nextInt();
    }

    /**
     * A random int from 0 to bound - 1.
     */
    static int random(int bound) {
        return random.nextInt(bound);
    }

    /**
     * A random int from low to high - 1.
     */
    static int randomRange(int low, int high) {
        return low + random.nextInt(high - low);
    }
}
