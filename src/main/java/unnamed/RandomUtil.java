/*
 * Draws random ints from a time-seeded generator; for example, randomRange(1, 3) yields 1 or 2.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil
{
    public static Random rand = new Random(System.currentTimeMillis());
    public static int randomRange(int min, int max){return min + Math.abs(rand.nextInt() % (max - min));}
}
