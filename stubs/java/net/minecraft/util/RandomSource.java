// Stand-in for the host game's RandomSource (only the members the mod calls).
package net.minecraft.util;

import java.util.Random;

/**
 * A final class wrapping java.util.Random, whereas the game's RandomSource is an interface.
 */
public final class RandomSource {
    private final Random random;

    private RandomSource(Random random) {
        this.random = random;
    }

    public static RandomSource create(long seed) {
        return new RandomSource(new Random(seed));
    }

    public static RandomSource create() {
        return new RandomSource(new Random());
    }

    public int nextInt(int bound) { return random.nextInt(bound); }
    public double nextDouble() { return random.nextDouble(); }
    public float nextFloat() { return random.nextFloat(); }
    public boolean nextBoolean() { return random.nextBoolean(); }
}
