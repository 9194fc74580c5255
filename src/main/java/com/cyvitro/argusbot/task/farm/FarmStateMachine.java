/*
 * Runs farming as a per-tick state machine: tick dispatches on the current state to find, walk,
 * breakCrop or replant, and each of them moves on through enter, which also resets the tick
 * counter the timeouts read. The scan box stays fixed at origin, which start captures or the first
 * tick fills in, while nearness is measured from the player's current block. Positions that could
 * not be pathed to, walked to or broken go into a set that find skips until start clears it. stop
 * lets go of the movement keys and any block being destroyed, and isPathWalkable gives
 * PathNavigator its cell test.
 */
package com.cyvitro.argusbot.task.farm;

import com.cyvitro.argusbot.DebugLogger;
import com.cyvitro.argusbot.MiningGuard;
import com.cyvitro.argusbot.config.ArgusBotConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The farm loop: find the nearest ripe crop around where farming started, walk to it, break it,
 * replant its seed on the soil, and again, until nothing ripe is left in range. A full inventory
 * sends the server's sell command when Auto Sell is on, and stops the loop otherwise.
 */
public final class FarmStateMachine {
    /**
     * The scan box is 17 blocks wide and long (-8 to 8) and 5 high (-2 to 2), so each find checks
     * 17*5*17 = 1445 positions.
     */
    private static final int SCAN_RADIUS = 8;
    private static final int SCAN_HEIGHT = 2;
    /** Eye distance from which a crop is broken without walking closer. */
    private static final double BREAK_REACH = 3.0;
    /**
     * Cap on A* expansions handed to PathNavigator; a goal not reached within it counts as having
     * no path.
     */
    private static final int PATH_NODES = 2000;
    /**
     * WALK gives up after 200 ticks (ten seconds at 20 ticks a second) and BREAK after 20; both
     * compare against stateTicks, which enter resets.
     */
    private static final int WALK_TIMEOUT_TICKS = 200;
    private static final int BREAK_TIMEOUT_TICKS = 20;
    /** Ticks to give the server's sell command before looking at the inventory again. */
    private static final int SELL_WAIT_TICKS = 100;
    /**
     * Sent without a slash; the log line adds one only for display.
     */
    private static final String SELL_COMMAND = "sell all";
    /**
     * Inventory indices 0 to 8 are the hotbar; replant uses this bound to tell a hotbar slot from
     * a main-inventory one.
     */
    private static final int HOTBAR_SIZE = 9;

    /**
     * DONE is terminal: tick returns false from then on, and only start leaves it.
     */
    private enum State { FIND, WALK, BREAK, REPLANT, SELLING, DONE }

    private final ArgusBotConfig config;
    /**
     * Filled when no path is found, the walk runs out or breaking times out, and cleared only by
     * start, so a crop skipped once stays skipped for the rest of the run.
     */
    private final Set<BlockPos> unreachable = new HashSet<>();
    /**
     * Counts from 1 on the first tick after enter, because tick increments it before dispatching.
     */
    private State state = State.FIND;
    private int stateTicks;
    /**
     * Centre of the scan box, fixed for the run so the area does not drift as the player walks;
     * null until start or the first tick sets it.
     */
    private BlockPos origin;
    private BlockPos target;
    /**
     * Looked up in find while the crop still stands, because after breaking the cell is air and
     * its seed could no longer be found from the block.
     */
    private CropRegistry.Crop crop;
    /**
     * Cells from PathNavigator with the start left out; pathIndex is the next one to reach.
     */
    private List<BlockPos> path;
    private int pathIndex;
    /**
     * Kept across runs, because start does not reset it.
     */
    private int harvested;
    /**
     * Tells the two ways into DONE apart: true for nothing ripe, false for a full inventory with
     * Auto Sell off.
     */
    private boolean exhausted;

    public FarmStateMachine(ArgusBotConfig config) {
        this.config = config;
    }

    /**
     * Resets the state and the skip set and takes origin from the player's block; with no player,
     * origin stays null until tick fills it.
     */
    public void start(Minecraft mc) {
        state = State.FIND;
        stateTicks = 0;
        exhausted = false;
        unreachable.clear();
        origin = mc != null && mc.player != null ? mc.player.blockPosition() : null;
        DebugLogger.log("FARM start at " + (origin == null ? "?" : origin.toShortString())
            + " sprint=" + config.sprintWhileHarvesting + " autoSell=" + config.autoSell);
    }

    /** Advances one tick; false once the loop has ended. */
    public boolean tick(Minecraft mc) {
        // A missing client, player or level returns false without changing state, so a later tick
        // that has a world carries on.
        if (mc == null || mc.player == null || mc.level == null || state == State.DONE) return false;
        if (origin == null) origin = mc.player.blockPosition();
        stateTicks++;
        switch (state) {
            case FIND -> find(mc);
            case WALK -> walk(mc);
            case BREAK -> breakCrop(mc);
            case REPLANT -> replant(mc);
            // SELLING only waits: after 100 ticks FIND checks for free slots again and sends the
            // command again if the inventory is still full.
            case SELLING -> {
                if (stateTicks >= SELL_WAIT_TICKS) enter(State.FIND);
            }
            case DONE -> { }
        }
        return state != State.DONE;
    }

    /**
     * Releases every movement key and any block break in progress; state is left as it is.
     */
    public void stop(Minecraft mc) {
        release(mc);
        if (mc != null && mc.gameMode != null) mc.gameMode.stopDestroyBlock();
        DebugLogger.log("FARM stop harvested=" + harvested + " exhausted=" + exhausted);
    }

    /** True once the loop ended because nothing ripe was left. */
    public boolean isExhausted() {
        return exhausted;
    }

    /**
     * Every state change goes through here so the WALK, BREAK and SELLING timeouts count from the
     * change.
     */
    private void enter(State next) {
        state = next;
        stateTicks = 0;
    }

    private void find(Minecraft mc) {
        // A negative free slot means no empty slot, and this is checked before scanning so no
        // harvest starts on a full inventory.
        if (mc.player.getInventory().getFreeSlot() < 0) {
            if (config.autoSell) {
                mc.player.connection.sendCommand(SELL_COMMAND);
                DebugLogger.log("FARM inventory full, sent /" + SELL_COMMAND);
                enter(State.SELLING);
            } else {
                DebugLogger.log("FARM inventory full, stopping");
                enter(State.DONE);
            }
            return;
        }
        // After a failed path the target joins unreachable and find runs again next tick, so the
        // next-nearest crop is tried.
        target = nearestRipe(mc);
        if (target == null) {
            DebugLogger.log("FARM nothing ripe in range, harvested=" + harvested);
            exhausted = true;
            enter(State.DONE);
            return;
        }
        crop = CropRegistry.of(mc.level.getBlockState(target));
        // A crop already within reach is broken from where the player stands, with no pathfinding.
        if (MiningGuard.eyeDistanceTo(mc, target) <= BREAK_REACH) {
            enter(State.BREAK);
            return;
        }
        // The path ends on the crop's own cell, which isPathWalkable accepts because the crop has
        // no collision and the soil under it does.
        path = PathNavigator.findPathToBlock(mc, target, PATH_NODES);
        if (path == null) {
            DebugLogger.log("FARM no path to " + target.toShortString() + " " + describeNeighbourhood(mc, target));
            unreachable.add(target);
            return;
        }
        pathIndex = 0;
        enter(State.WALK);
    }

    /**
     * Scans the box around origin but ranks by squared distance from the player's current block,
     * so each next target is the one nearest where the player now stands. Example: from the
     * origin, ripe crops at offsets (3,0,0) and (0,0,-2) give 9 and 4, so the second wins. On a
     * tie the first found stays, since only a strictly smaller distance replaces best.
     */
    private BlockPos nearestRipe(Minecraft mc) {
        BlockPos here = mc.player.blockPosition();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dx = -SCAN_RADIUS; dx <= SCAN_RADIUS; dx++) {
            for (int dy = -SCAN_HEIGHT; dy <= SCAN_HEIGHT; dy++) {
                for (int dz = -SCAN_RADIUS; dz <= SCAN_RADIUS; dz++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    if (unreachable.contains(pos) || !PathNavigator.isHarvestableAt(mc, pos)) continue;
                    double distance = pos.distSqr(here);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = pos;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Each tick first checks that the target is still a ripe crop and then whether it is already
     * in reach, before steering along the path.
     */
    private void walk(Minecraft mc) {
        if (!PathNavigator.isHarvestableAt(mc, target)) {
            release(mc);
            enter(State.FIND);
            return;
        }
        if (MiningGuard.eyeDistanceTo(mc, target) <= BREAK_REACH) {
            release(mc);
            enter(State.BREAK);
            return;
        }
        // Running off the end of the path without coming into reach, or spending more than 200
        // ticks walking, marks the target unreachable.
        if (pathIndex >= path.size() || stateTicks > WALK_TIMEOUT_TICKS) {
            DebugLogger.log("FARM could not reach " + target.toShortString());
            unreachable.add(target);
            release(mc);
            enter(State.FIND);
            return;
        }
        BlockPos next = path.get(pathIndex);
        // A node counts as reached within 0.4 blocks of its centre on x and z at its block height.
        // Example: node (5,64,3) with the player at (5.2,64,3.7) gives dx 0.3 and dz -0.2, so
        // pathIndex moves on.
        double dx = next.getX() + 0.5 - mc.player.getX();
        double dz = next.getZ() + 0.5 - mc.player.getZ();
        if (Math.abs(dx) < 0.4 && Math.abs(dz) < 0.4 && next.getY() == mc.player.blockPosition().getY()) {
            pathIndex++;
        }
        // Jump is held only on the ground and only when the node is above the player's block; that
        // is how the one-block steps up that PathNavigator allows get climbed.
        face(mc, next.getX() + 0.5, next.getY(), next.getZ() + 0.5);
        mc.options.keyUp.setDown(true);
        mc.options.keySprint.setDown(config.sprintWhileHarvesting);
        mc.options.keyJump.setDown(next.getY() > mc.player.blockPosition().getY() && mc.player.onGround());
    }

    /**
     * Hits the block every tick and checks afterwards, so BREAK is left only once the cell reads
     * as air, or after 20 ticks, when the target is marked unreachable.
     */
    private void breakCrop(Minecraft mc) {
        if (stateTicks > BREAK_TIMEOUT_TICKS) {
            DebugLogger.log("FARM could not break " + target.toShortString());
            mc.gameMode.stopDestroyBlock();
            unreachable.add(target);
            enter(State.FIND);
            return;
        }
        face(mc, target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);
        mc.gameMode.continueDestroyBlock(target, Direction.UP);
        mc.player.swing(InteractionHand.MAIN_HAND);
        if (mc.level.getBlockState(target).isAir()) {
            harvested++;
            DebugLogger.log("FARM harvested " + target.toShortString() + " total=" + harvested);
            enter(State.REPLANT);
        }
    }

    /**
     * The seed is used on the block below the harvested cell, aimed at the top centre of its upper
     * face.
     */
    private void replant(Minecraft mc) {
        BlockPos soil = target.below();
        int slot = slotOf(mc, crop.seed());
        if (slot >= HOTBAR_SIZE) {
            // Inventory slots 9-35 are menu slots 9-35: swap the seed into the selected hotbar slot.
            int selected = mc.player.getInventory().getSelectedSlot();
            mc.gameMode.handleContainerInput(mc.player.inventoryMenu.containerId, slot, selected,
                ContainerInput.SWAP, mc.player);
            // From here on the seed is taken to be in the selected slot.
            slot = selected;
        }
        // With no seed anywhere the harvest still counts and the soil stays bare.
        if (slot < 0) {
            DebugLogger.log("FARM no " + crop.seed().getDescriptionId() + " to replant " + target.toShortString());
        } else {
            // The previously held slot is not restored afterwards.
            mc.player.getInventory().setSelectedSlot(slot);
            face(mc, soil.getX() + 0.5, soil.getY() + 1.0, soil.getZ() + 0.5);
            mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(soil.getX() + 0.5, soil.getY() + 1.0, soil.getZ() + 0.5), Direction.UP, soil, false));
        }
        // REPLANT always lasts one tick, whatever happened.
        enter(State.FIND);
    }

    /** The first slot holding the item, hotbar first, or -1. */
    private static int slotOf(Minecraft mc, Item item) {
        // Index order puts the hotbar first because it holds 0 to 8; a result of 9 or more sends
        // replant into the swap.
        for (int i = 0; i < mc.player.getInventory().getContainerSize(); i++) {
            if (mc.player.getInventory().getItem(i).is(item)) return i;
        }
        return -1;
    }

    /**
     * atan2(dz, dx) minus 90 degrees turns a maths angle into the game's yaw, where 0 faces +z; a
     * target straight along +z gives 90 - 90 = 0. Pitch comes out negative when looking up. Yaw is
     * left alone when the target is almost straight above or below, where the angle is unstable.
     */
    private static void face(Minecraft mc, double x, double y, double z) {
        double dx = x - mc.player.getX();
        double dy = y - mc.player.getEyeY();
        double dz = z - mc.player.getZ();
        if (dx * dx + dz * dz > 1.0E-6) mc.player.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        mc.player.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    /**
     * Accepts a null client or options, so stop can call it in any state.
     */
    private static void release(Minecraft mc) {
        if (mc == null || mc.options == null) return;
        mc.options.keyUp.setDown(false);
        mc.options.keySprint.setDown(false);
        mc.options.keyDown.setDown(false);
        mc.options.keyLeft.setDown(false);
        mc.options.keyRight.setDown(false);
        mc.options.keyJump.setDown(false);
    }

    /**
     * DONE shows inventory full whenever exhausted is false, because the full inventory is the
     * only other way into DONE.
     */
    public String statusLine() {
        String where = target == null ? "" : " " + target.toShortString();
        return "harvested " + harvested + ", " + switch (state) {
            case FIND -> "looking for ripe crops";
            case WALK -> "walking to" + where;
            case BREAK -> "harvesting" + where;
            case REPLANT -> "replanting" + where;
            case SELLING -> "selling";
            case DONE -> exhausted ? "nothing ripe" : "inventory full";
        };
    }

    public String debugLine() {
        return "state=" + state + " ticks=" + stateTicks
            + " target=" + (target == null ? "none" : target.toShortString())
            + " node=" + pathIndex + "/" + (path == null ? 0 : path.size())
            + " unreachable=" + unreachable.size();
    }

    /** Ground to stand on at the point: a floor at most one block down, or a step up. */
    public static boolean hasGroundAt(Minecraft mc, double x, double y, double z) {
        // Checks the feet cell and the two below it, so with feet at y 64 a top surface in block
        // 64, 63 or 62 counts.
        BlockPos feet = BlockPos.containing(x, y, z);
        for (int dy = 0; dy >= -2; dy--) {
            if (PathNavigator.topHeight(mc, feet.offset(0, dy, 0)) > 0.0) return true;
        }
        return false;
    }

    /** Feet and head cells free of collision and fluid, over a solid floor. */
    public static boolean isPathWalkable(Minecraft mc, BlockPos pos) {
        // Example: a wheat cell has no collision and the farmland under it does, so it is walkable
        // when the cell above is open.
        return isPassable(mc, pos) && isPassable(mc, pos.above()) && PathNavigator.topHeight(mc, pos.below()) > 0.0;
    }

    /**
     * Water and lava are ruled out by block, because neither has a collision shape and both would
     * otherwise pass.
     */
    private static boolean isPassable(Minecraft mc, BlockPos pos) {
        BlockState state = mc.level.getBlockState(pos);
        return !state.is(Blocks.WATER) && !state.is(Blocks.LAVA) && PathNavigator.topHeight(mc, pos) == 0.0;
    }

    /**
     * Labels by collision rather than block type: a crop reads [open] and farmland reads [solid].
     */
    public static String describeBlock(Minecraft mc, BlockPos pos) {
        BlockState state = mc.level.getBlockState(pos);
        return state.getBlock().getDescriptionId() + (PathNavigator.topHeight(mc, pos) > 0.0 ? "[solid]" : "[open]");
    }

    /** The four blocks beside the position, for the log. */
    public static String describeNeighbourhood(Minecraft mc, BlockPos pos) {
        // trim drops the space left after the last side.
        StringBuilder out = new StringBuilder();
        for (Direction side : new Direction[] { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST }) {
            out.append(side.getName()).append('=').append(describeBlock(mc, pos.relative(side))).append(' ');
        }
        return out.toString().trim();
    }
}
