// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            public int nextInt(int bound) { return random.nextInt(bound); }
            public float nextFloat() { return random.nextFloat(); }
            public boolean nextBoolean() { return random.nextBoolean(); }
        };
    }

    int nextInt(int bound);

    float nextFloat();

    boolean nextBoolean();
}
