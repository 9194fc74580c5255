package com.cyvitro.argusbot;

/** Collects up to {@code capacity} tick intervals and summarises them for the debug log. */
public final class IntervalStats {
    private final String name;
    private final int capacity;
    private int count;
    private int min;
    private int max;
    private long sum;

    public IntervalStats(String name, int capacity) {
        this.name = name;
        this.capacity = capacity;
    }

    public void record(int ticks) {
        // Once full, further intervals are dropped, not rolled over.
        if (count >= capacity) return;
        // The first record after a reset sets min and max afresh, so reset need not clear them.
        min = count == 0 ? ticks : Math.min(min, ticks);
        max = count == 0 ? ticks : Math.max(max, ticks);
        sum += ticks;
        count++;
    }

    public boolean full() {
        return count >= capacity;
    }

    /** One line: the count, min, max and mean of the recorded intervals, in ticks. */
    public String summary() {
        if (count == 0) return name + " n=0";
        return name + " n=" + count + " min=" + min + " max=" + max
            + " mean=" + String.format(java.util.Locale.ROOT, "%.1f", (double) sum / count);
    }

    public void reset() {
        count = 0;
        sum = 0;
    }
}
