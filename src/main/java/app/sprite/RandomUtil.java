/*
 * Random ints from one shared Random: a negative draw r is mapped to -(r + 1), which makes any int
 * non-negative without overflow at Integer.MIN_VALUE, and is then reduced modulo the requested
 * size.
 */
package app.sprite;

import java.util.Random;

public class RandomUtil {

    static Random random = new Random();

    public static int nextNonNegative() {
        int r = random.nextInt();
        if (r < 0) {
            return -(r + 1);
        }
        return r;
    }

    public static int nextIndex(int length) {
        int r = random.nextInt();
        if (r < 0) {
            r = -(r + 1);
        }
        return r % length;
    }

    public static int nextInRange(int min, int max) {
        int r = random.nextInt();
        if (r < 0) {
            r = -(r + 1);
        }
        return min + (r % (max - min));
    }
}
