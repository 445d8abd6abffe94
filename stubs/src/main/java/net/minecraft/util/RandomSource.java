// Stand-in for Minecraft's RandomSource: a seedable random number source (java.util.Random underneath).
package net.minecraft.util;

import java.util.Random;

/**
 * Only these draws exist here; Minecraft's RandomSource also offers setSeed, fork and ranged
 * helpers.
 */
public interface RandomSource {
    int nextInt();

    int nextInt(int bound);

    long nextLong();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    boolean nextBoolean();

    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            public int nextInt() {
                return random.nextInt();
            }

            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            public long nextLong() {
                return random.nextLong();
            }

            public float nextFloat() {
                return random.nextFloat();
            }

            public double nextDouble() {
                return random.nextDouble();
            }

            public double nextGaussian() {
                return random.nextGaussian();
            }

            public boolean nextBoolean() {
                return random.nextBoolean();
            }
        };
    }
}
