package com.cyvitro.argusbot.task;

import com.cyvitro.argusbot.DebugLogger;
import com.cyvitro.argusbot.task.farm.CropRegistry;
import com.cyvitro.argusbot.task.farm.FarmStateMachine;
import com.cyvitro.argusbot.task.farm.PathNavigator;
import com.cyvitro.argusbot.task.farm.ToolPreference;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Queued task that walks the player back to a saved "home" position and then ends.
 *
 * <p>It follows a path from {@link PathNavigator#findPathToBlock}, uses the farm machine's ground
 * check to avoid walking off ledges, and finishes within a small radius of home rather than
 * demanding the exact block.
 */
public final class HomeTask implements Task
{
    /**
     * 600 ticks is about 30 seconds at 20 ticks per second.
     */
    private static final int MAX_TICKS = 600;
    /**
     * Jump only for rises above 0.6 of a block. Smaller steps such as a half slab are walked.
     */
    private static final double HOME_JUMP_RISE = 0.6;

    private final BlockPos home;
    // Slot to reselect when the task ends. -1 means "don't restore".
    private final int restoreSlot;
    private List<BlockPos> path;
    private int pathIndex;

    private int ticks;
    /**
     * Null until the first tick, so that first tick never counts as stuck.
     */
    private BlockPos lastPlayerBlock;
    private int stuckTicks;
    // Ticks spent breaking a crop that blocks the path.
    private int clearTicks;

    public HomeTask(BlockPos home, int restoreSlot)
    {
        this.home = home;
        this.restoreSlot = restoreSlot;
    }

    @Override
    public String name()
    {
        return "HOME";
    }

    @Override
    public void onStart(Minecraft mc)
    {
        DebugLogger.log("HOME returning to " + home.toShortString());
    }

    @Override
    public boolean tick(Minecraft mc)
    {
        // Returning false ends the task, and the queue then calls onFinish.
        if (mc == null || mc.player == null || mc.level == null)
        {
            return false;
        }

        this.ticks++;
        if (this.ticks > MAX_TICKS)
        {
            DebugLogger.log("HOME gave up after " + MAX_TICKS + " ticks");
            // onFinish runs finish again after this. Both calls only release keys and reselect the
            // slot.
            finish(mc);
            return false;
        }

        // Finish as soon as we are within a small radius of home.
        BlockPos playerPos = mc.player.blockPosition();
        // Arrival box is 5 by 5 blocks around home and one block up or down.
        if (Math.abs(home.getX() - playerPos.getX()) <= 2
            && Math.abs(home.getZ() - playerPos.getZ()) <= 2
            && Math.abs(home.getY() - playerPos.getY()) <= 1)
        {
            DebugLogger.log("HOME arrived at " + home.toShortString());
            finish(mc);
            return false;
        }

        // Give up if the player hasn't left the same block for a while.
        if (playerPos.equals(lastPlayerBlock))
        {
            // Ticks spent breaking a crop also count here, since the player stands still while
            // doing so.
            stuckTicks++;
        }
        else
        {
            stuckTicks = 0;
        }
        lastPlayerBlock = playerPos;
        // 40 ticks is about two seconds without changing block.
        if (stuckTicks > 40)
        {
            DebugLogger.log("HOME stuck at " + playerPos.toShortString() + "; giving up");
            finish(mc);
            return false;
        }

        // Re-plan if we don't have a route yet or we ran out of nodes.
        if (path == null || pathIndex >= path.size())
        {
            path = PathNavigator.findPathToBlock(mc, home, 4000);
            pathIndex = 0;
            // A null or empty route ends the task at once.
            if (path == null || path.isEmpty())
            {
                DebugLogger.log("HOME no path from " + playerPos.toShortString()
                    + " to " + home.toShortString() + " startWalkable=" + FarmStateMachine.isPathWalkable(mc, playerPos)
                    + " goalBlock=" + FarmStateMachine.describeBlock(mc, home) + " goalAbove=" + FarmStateMachine.describeBlock(mc, home.above()) + " goalBelow=" + FarmStateMachine.describeBlock(mc, home.below())
                    + " around=" + FarmStateMachine.describeNeighbourhood(mc, home));
                finish(mc);
                return false;
            }
        }

        // The re-plan above guarantees pathIndex is inside the path.
        BlockPos next = path.get(pathIndex);

        // A harvestable crop on the next node is broken before walking on.
        if (!clearCrop(mc, next))
        {
            // Keep the task alive but skip walking while the crop is being broken.
            return true;
        }

        double nx = next.getX() + 0.5 - mc.player.getX();
        double nz = next.getZ() + 0.5 - mc.player.getZ();
        // A node counts as reached within 0.6 of its centre on both axes and at the same block Y.
        // This tick still steers at the reached node, and the next node is used from the following
        // tick.
        if (Math.abs(nx) < 0.6 && Math.abs(nz) < 0.6 && next.getY() == playerPos.getY())
        {
            pathIndex++;
        }

        faceToward(mc, next);
        walk(mc, next, nx, nz);
        return true;
    }

    private static void faceToward(Minecraft mc, BlockPos next)
    {
        double dx = next.getX() + 0.5 - mc.player.getX();
        double dz = next.getZ() + 0.5 - mc.player.getZ();
        // Skip turning when standing on the node centre, where the direction is undefined.
        if (dx * dx + dz * dz < 1.0E-6)
        {
            return;
        }
        // Converts atan2 into Minecraft yaw. A node straight along +Z gives 90 - 90 = 0.
        mc.player.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
    }

    private static void walk(Minecraft mc, BlockPos next, double dx, double dz)
    {
        if (mc.options == null)
        {
            return;
        }
        // Jump is released every tick and pressed again only below, so each press lasts one tick.
        mc.options.keyJump.setDown(false);

        // 0.04 is 0.2 squared, so forward is released within 0.2 blocks of the node centre.
        if (dx * dx + dz * dz < 0.04)
        {
            mc.options.keyUp.setDown(false);
        }
        else
        {
            // Don't walk forward off a ledge: check for ground a little ahead along the move.
            if (!FarmStateMachine.hasGroundAt(mc,
                mc.player.getX() + dx * 1.2, mc.player.getY(), mc.player.getZ() + dz * 1.2))
            {
                // With no ground ahead, every movement key is released and the jump check below is
                // skipped this tick.
                mc.options.keyUp.setDown(false);
                mc.options.keySprint.setDown(false);
                mc.options.keyDown.setDown(false);
                mc.options.keyLeft.setDown(false);
                mc.options.keyRight.setDown(false);
                return;
            }

            mc.options.keyUp.setDown(true);
            mc.options.keySprint.setDown(true);
        }
        mc.options.keyDown.setDown(false);
        mc.options.keyLeft.setDown(false);
        mc.options.keyRight.setDown(false);

        double from = mc.player.getY();
        // Top surface of the block under the node. The rise is this minus the feet height.
        double to = next.below().getY() + PathNavigator.topHeight(mc, next.below());
        // Walk-up steps need no jump, and requiring onGround keeps the press from repeating
        // mid-air.
        if (to - from > HOME_JUMP_RISE
            && !PathNavigator.isWalkUpStep(mc, next.below())
            && mc.player.onGround())
        {
            DebugLogger.log("MOVEEVENT jump-press state=HOME_RETURN"
                + " node=" + next.toShortString()
                + " playerPos=" + mc.player.blockPosition().toShortString()
                + " feetY=" + String.format("%.2f", from)
                + " nodeY=" + next.getY()
                + " rise=" + String.format("%.3f", to - from)
                + " onGround=" + mc.player.onGround()
                + " walkUpStepNextBelow=" + PathNavigator.isWalkUpStep(mc, next.below()));
            mc.options.keyJump.setDown(true);
        }
    }

    /** Returns {@code true} once the blocking crop is gone and the path may continue. */
    private boolean clearCrop(Minecraft mc, BlockPos pos)
    {
        if (mc == null || mc.player == null || mc.level == null) return true;
        if (!PathNavigator.isHarvestableAt(mc, pos)) { clearTicks = 0; return true; }

        int axe = CropRegistry.findToolSlot(mc.player, ToolPreference.AXE);
        // A negative slot leaves the current selection unchanged.
        if (axe >= 0 && mc.player.getInventory().getSelectedSlot() != axe)
        {
            mc.player.getInventory().setSelectedSlot(axe);
        }

        faceToward(mc, pos);
        releaseKeys(mc);
        // Start and continue are both sent every tick while the crop stands.
        if (mc.gameMode != null)
        {
            mc.gameMode.startDestroyBlock(pos, Direction.UP);
            mc.gameMode.continueDestroyBlock(pos, Direction.UP);
        }

        // Over 40 ticks, the null path forces a re-plan on the next tick. False still keeps the
        // task running.
        if (++clearTicks > 40)
        {
            // Still standing after two seconds: drop the path so it is planned again.
            DebugLogger.log("HOME could not clear " + pos.toShortString() + "; routing around");
            if (mc.gameMode != null) mc.gameMode.stopDestroyBlock();
            path = null;
            clearTicks = 0;
            return false;
        }
        return false;
    }

    private void finish(Minecraft mc)
    {
        releaseKeys(mc);
        // Hand back the slot that was selected before the task started.
        if (restoreSlot >= 0 && mc.player != null)
        {
            mc.player.getInventory().setSelectedSlot(restoreSlot);
        }
    }

    /** Releases all movement keys, so we never leave a key stuck. */
    private static void releaseKeys(Minecraft mc)
    {
        if (mc == null || mc.options == null) return;
        mc.options.keyUp.setDown(false);
        mc.options.keySprint.setDown(false);
        mc.options.keyDown.setDown(false);
        mc.options.keyLeft.setDown(false);
        mc.options.keyRight.setDown(false);
        mc.options.keyJump.setDown(false);
    }

    @Override
    public void onFinish(Minecraft mc, boolean completed)
    {
        if (mc != null && mc.gameMode != null)
        {
            // Stops any block break still in progress, so it does not carry over into the next
            // task.
            mc.gameMode.stopDestroyBlock();
        }
        finish(mc);
    }
}
