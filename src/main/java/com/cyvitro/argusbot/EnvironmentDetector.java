package com.cyvitro.argusbot;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Classifies the current world as Skyblock (islands floating in void) vs. a
 * Survival world. Strategy: sample points around and below the player and
 * count how many have no collision floor; a high void ratio means Skyblock.
 *
 * The verdict is cached per chunk and level; moving into another chunk,
 * changing level, or calling {@link #invalidate} forces a re-sample.
 */
public final class EnvironmentDetector {
    private static final int SAMPLE_RADIUS = 16;
    private static final int SAMPLE_DEPTH = 12;
    private static final double VOID_RATIO_FOR_SKYBLOCK = 0.80;

    public enum Environment { SKYBLOCK, SURVIVAL, UNKNOWN }

    public enum Override {
        AUTO,
        FORCE_SKYBLOCK,
        FORCE_SURVIVAL;
        public Override next() {
            return switch (this) {
                case AUTO -> FORCE_SKYBLOCK;
                case FORCE_SKYBLOCK -> FORCE_SURVIVAL;
                case FORCE_SURVIVAL -> AUTO;
            };
        }
        public String label() {
            return switch (this) {
                case AUTO -> "AUTO";
                case FORCE_SKYBLOCK -> "SKYBLOCK";
                case FORCE_SURVIVAL -> "SURVIVAL";
            };
        }
    }

    private static Environment cached = Environment.UNKNOWN;
    private static long cachedAtChunk = Long.MIN_VALUE;
    private static Object cachedLevel;

    private EnvironmentDetector() {}

    /**
     * Returns the effective environment. When the override forces a mode the
     * detector is skipped entirely. In AUTO mode the cached verdict survives
     * only while the player stays inside the same 16-block chunk; crossing that
     * boundary (or being handed a new level) forces a re-sample.
     */
    public static Environment resolve(Minecraft mc, Override override) {
        if (override == Override.FORCE_SKYBLOCK) return Environment.SKYBLOCK;
        if (override == Override.FORCE_SURVIVAL) return Environment.SURVIVAL;
        return detect(mc);
    }

    /** Drops the cached verdict so the next {@link #resolve} re-samples. */
    public static void invalidate() {
        cached = Environment.UNKNOWN;
        cachedAtChunk = Long.MIN_VALUE;
        cachedLevel = null;
    }

    private static Environment detect(Minecraft mc) {
        if (mc == null || mc.player == null || mc.level == null) return Environment.UNKNOWN;
        BlockPos feet = mc.player.blockPosition();
        long bucket = ((long) (feet.getX() >> 4) << 32) ^ ((feet.getZ() >> 4) & 0xFFFFFFFFL);
        if (cached != Environment.UNKNOWN && mc.level == cachedLevel && bucket == cachedAtChunk) {
            return cached;
        }
        int total = 0;
        int voidCount = 0;
        // Sample a grid (step 4) at two radii, each at two depths below the
        // player; only loaded positions count.
        for (int r : new int[] { SAMPLE_RADIUS / 2, SAMPLE_RADIUS }) {
            for (int dx = -r; dx <= r; dx += 4) {
                for (int dz = -r; dz <= r; dz += 4) {
                    for (int dy : new int[]{-SAMPLE_DEPTH, -2}) {
                        BlockPos p = feet.offset(dx, dy, dz);
                        if (!mc.level.isLoaded(p)) continue;
                        if (!hasFloor(mc, p)) voidCount++;
                        total++;
                    }
                }
            }
        }
        if (total == 0) {
            // Nothing loaded to sample: stay UNKNOWN rather than guessing.
            cached = Environment.UNKNOWN;
            cachedAtChunk = bucket;
            cachedLevel = mc.level;
            return cached;
        }
        double ratio = (double) voidCount / total;
        cached = ratio >= VOID_RATIO_FOR_SKYBLOCK ? Environment.SKYBLOCK : Environment.SURVIVAL;
        cachedAtChunk = bucket;
        cachedLevel = mc.level;
        DebugLogger.log("[Env] " + cached + " voidRatio=" + String.format("%.2f", ratio)
            + " samples=" + total + " radius=" + SAMPLE_RADIUS);
        return cached;
    }

    private static boolean hasFloor(Minecraft mc, BlockPos pos) {
        // A position counts as floor only with a non-empty collision shape;
        // air and fluids count as void.
        BlockState st = mc.level.getBlockState(pos);
        VoxelShape shape = st.getCollisionShape(mc.level, pos);
        return !shape.isEmpty();
    }

}
