/*
 * Checks two helpers directly, outside any job: IntervalStats keeps only as many samples as its
 * capacity until it is reset, and MiningGuard.inReach compares the distance from the eyes to the
 * block's centre against the reach.
 */
package com.cyvitro.argusbot;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** Rules the miners rest on that no job test sees: the cadence summary (only logged) and the reach limit. */
class MiningRulesTest {
    @Test
    void intervalStatsSummarisesUpToCapacityAndStartsAfreshAfterReset() {
        // With capacity 3, the fourth sample (100) is dropped, so the summary is min 4, max 10 and
        // mean (10+4+7)/3 = 7.0.
        IntervalStats gaps = new IntervalStats("mine-gap", 3);
        gaps.record(10);
        gaps.record(4);
        assertFalse(gaps.full());
        gaps.record(7);
        assertTrue(gaps.full());
        gaps.record(100);
        assertEquals("mine-gap n=3 min=4 max=10 mean=7.0", gaps.summary());
        // After reset the count starts again from zero, and new samples are accepted up to
        // capacity once more.
        gaps.reset();
        assertFalse(gaps.full());
        assertEquals("mine-gap n=0", gaps.summary());
        gaps.record(50);
        assertEquals("mine-gap n=1 min=50 max=50 mean=50.0", gaps.summary());
    }

    @Test
    void inReachMeasuresFromTheEyesToTheBlockCentreAgainstTheBlockReach() {
        Minecraft mc = TestWorld.fresh(); // eyes at (0.5, 65.62, 0.5), reach 4.5
        // Block centres sit at x+0.5, y+0.5, z+0.5: here dz is 4 and dy is 0.12, so the distance
        // barely passes 4.0.
        assertTrue(MiningGuard.inReach(mc, new BlockPos(0, 65, 4), "test")); // 4.0
        assertTrue(MiningGuard.inReach(mc, new BlockPos(0, 61, 0), "test")); // 4.12 straight down
        assertFalse(MiningGuard.inReach(mc, new BlockPos(0, 65, 5), "test")); // 5.0
        assertFalse(MiningGuard.inReach(mc, new BlockPos(3, 62, 2), "test")); // 4.78
    }
}
