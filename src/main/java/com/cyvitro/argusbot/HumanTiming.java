package com.cyvitro.argusbot;

import net.minecraft.util.RandomSource;

/**
 * Human-rhythm timing jitter for the ambient systems. Every randomised delay
 * takes a {@link RandomSource}; passing {@code null} yields the deterministic
 * minimum.
 *
 * <p>Why a triangular average rather than uniform {@code base + rng.nextInt(spread)}:
 * summing two uniform samples and halving gives a symmetric triangular
 * distribution centred on {@code base}, with most mass near the middle and
 * the extremes at the bounds, and stays well-defined when {@code spread = 0}.
 */
public final class HumanTiming {
    /** Reaction base: typical "saw the thing, started reacting" delay in ticks. */
    public static final int REACTION_MIN_TICKS = 4;
    /** Normal reaction spread added to {@link #REACTION_MIN_TICKS}. */
    public static final int REACTION_COMMON_SPREAD = 8;
    /** Occasional slower reaction - matches {@link #REACTION_TAIL_PERCENT}. */
    public static final int REACTION_TAIL_MIN = 14;
    public static final int REACTION_TAIL_SPREAD = 18;
    /** Percent of reactions that add the slower tail on top of the common case. */
    public static final int REACTION_TAIL_PERCENT = 6;

    /** Distraction (glance-here-then-back) length - min ticks. */
    public static final int DISTRACTION_MIN_TICKS = 3;
    /** Distraction length spread. */
    public static final int DISTRACTION_SPREAD = 11;

    private HumanTiming() {}

    // So per-system "should I skip this one?" checks read naturally at the call
    // site (`if (HumanTiming.skipped(rng, pct)) return;`) - same percent-gate
    // as distracted().
    public static boolean skipped(RandomSource rng, int percent) {
        return distracted(rng, percent);
    }

    /** Symmetric triangular delay centred on {@code base} with half-width ~{@code spread/2}. */
    public static int triangular(RandomSource rng, int base, int spread) {
        if (rng == null || spread <= 0) return Math.max(0, base);
        int n = spread + 1;
        int half = spread / 2;
        int sample = rng.nextInt(n) + rng.nextInt(n);
        return Math.max(0, base - half + sample / 2);
    }

    /** Human reaction delay in ticks (common 4-11, plus a 6% tail of 14-31 more). */
    public static int reaction(RandomSource rng) {
        if (rng == null) return REACTION_MIN_TICKS;
        int delay = REACTION_MIN_TICKS + rng.nextInt(REACTION_COMMON_SPREAD);
        if (rng.nextInt(100) < REACTION_TAIL_PERCENT) {
            delay += REACTION_TAIL_MIN + rng.nextInt(REACTION_TAIL_SPREAD);
        }
        return delay;
    }

    /** True with the given percent chance (always at 100 or more, never at 0 or without a source). */
    public static boolean distracted(RandomSource rng, int percent) {
        return rng != null && percent > 0 && (percent >= 100 || rng.nextInt(100) < percent);
    }

    /** Short glance-away length while staying in the same action. */
    public static int distraction(RandomSource rng) {
        if (rng == null) return DISTRACTION_MIN_TICKS;
        return DISTRACTION_MIN_TICKS + rng.nextInt(DISTRACTION_SPREAD);
    }

    /**
     * Strictly-after pause: returns a delay in {@code [base, base + spread)}
     * - never shorter than {@code base} (floored at 0). For "wait at least X,
     * plus jitter" intervals.
     *
     * <p>Distinct from {@link #triangular}, whose symmetric distribution can
     * sample down to {@code base - spread/2}.
     */
    public static int atLeast(RandomSource rng, int base, int spread) {
        if (rng == null || spread <= 0) return Math.max(0, base);
        return Math.max(0, base + rng.nextInt(spread));
    }

}
