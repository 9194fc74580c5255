package com.cyvitro.argusbot.task.farm;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvitro.argusbot.TestWorld;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A* over standable cells on the stand-in level: stone floor at y 63, player at (0, 64, 0). */
class PathNavigatorTest {
    /** Each cell one block sideways from the last, at most one up or down, ending on the goal. */
    private static void assertWalkable(Minecraft mc, List<BlockPos> path, BlockPos goal) {
        assertNotNull(path, "no path to " + goal);
        // The path leaves out the player's own cell, so the first step must be next to where the
        // player stands.
        BlockPos last = mc.player.blockPosition();
        for (BlockPos p : path) {
            // Exactly one block along x or z: no diagonal moves and no repeated cell.
            assertEquals(1, Math.abs(p.getX() - last.getX()) + Math.abs(p.getZ() - last.getZ()), last + " -> " + p);
            assertTrue(Math.abs(p.getY() - last.getY()) <= 1, last + " -> " + p);
            assertTrue(FarmStateMachine.isPathWalkable(mc, p), "not standable " + p);
            last = p;
        }
        assertEquals(goal, last);
    }

    @Test
    void noPathThroughAClosedWallUpTwoBlocksOrToAnUnstandableGoal() {
        Minecraft mc = TestWorld.fresh();
        // A two-high wall across x 3 cannot be climbed, since one step may rise only one block.
        TestWorld.fill(3, 64, -16, 3, 65, 16, Blocks.STONE);
        BlockPos beyond = new BlockPos(6, 64, 0);
        assertNull(PathNavigator.findPathToBlock(mc, beyond, 5000));

        // Clearing one column opens a gap at z 5, the only way past the wall.
        TestWorld.fill(3, 64, 5, 3, 65, 5, Blocks.AIR);
        List<BlockPos> path = PathNavigator.findPathToBlock(mc, beyond, 5000);
        assertWalkable(mc, path, beyond);
        assertTrue(path.contains(new BlockPos(3, 64, 5)), "goes through the gap: " + path);

        TestWorld.fill(-3, 64, 0, -3, 65, 0, Blocks.STONE);
        // The pillar top stands two blocks above the floor, so reaching it takes a two-block rise.
        assertNull(PathNavigator.findPathToBlock(mc, new BlockPos(-3, 66, 0), 5000), "two-block rise");
        assertNull(PathNavigator.findPathToBlock(mc, new BlockPos(-1, 63, 0), 5000), "goal inside the floor");
        assertNull(PathNavigator.findPathToBlock(mc, new BlockPos(-1, 65, 0), 5000), "goal in the air");
        assertNull(PathNavigator.findPathToBlock(mc, new BlockPos(-3, 65, 0), 5000), "goal inside the pillar");
    }

    @Test
    void climbsAOneBlockStepAndStepsDownALedge() {
        Minecraft mc = TestWorld.fresh();
        TestWorld.fill(3, 64, -1, 5, 64, 1, Blocks.STONE);
        BlockPos top = new BlockPos(4, 65, 0);
        List<BlockPos> up = PathNavigator.findPathToBlock(mc, top, 2000);
        assertWalkable(mc, up, top);

        // Start on the step so the next path has to drop off the ledge at x 5.
        mc.player.setPos(4.5, 65, 0.5);
        BlockPos below = new BlockPos(8, 64, 0);
        assertWalkable(mc, PathNavigator.findPathToBlock(mc, below, 2000), below);

        // A ceiling at y 66 with a hole above the step: the step top stays standable, but the
        // floor beside it has no room to jump.
        TestWorld.fill(-16, 66, -16, 16, 66, 16, Blocks.STONE);
        TestWorld.fill(3, 66, -1, 5, 66, 1, Blocks.AIR);
        mc.player.setPos(0.5, 64, 0.5);
        assertNull(PathNavigator.findPathToBlock(mc, top, 2000), "no head room to jump under a ceiling");
    }
}
