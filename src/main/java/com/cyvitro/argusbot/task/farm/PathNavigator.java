package com.cyvitro.argusbot.task.farm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A* over standable cells (feet and head free, a solid floor), moving one block sideways a step
 * and at most one block up or down.
 */
public final class PathNavigator {
    /** Highest rise the player walks up without jumping. */
    private static final double STEP_HEIGHT = 0.6;
    /**
     * Four sides and no diagonals, which keeps the Manhattan estimate exact for flat ground.
     */
    private static final Direction[] SIDES = { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };

    private PathNavigator() {}

    private record Node(BlockPos pos, int cost, int estimate) {}

    /**
     * The cells to walk from the player's block to {@code goal}, the goal last and the start left
     * out; null when the goal is not standable or not reached within {@code maxNodes} expansions.
     */
    public static List<BlockPos> findPathToBlock(Minecraft mc, BlockPos goal, int maxNodes) {
        // The goal cell must be standable itself; a crop has no collision and stands on soil, so a
        // crop cell passes.
        if (mc == null || mc.player == null || mc.level == null || !FarmStateMachine.isPathWalkable(mc, goal)) {
            return null;
        }
        BlockPos start = mc.player.blockPosition();
        // Ordered by steps taken plus estimated steps left.
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingInt(n -> n.cost() + n.estimate()));
        Map<BlockPos, Integer> bestCost = new HashMap<>();
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        open.add(new Node(start, 0, estimate(start, goal)));
        bestCost.put(start, 0);
        int expanded = 0;
        while (!open.isEmpty() && expanded < maxNodes) {
            Node node = open.poll();
            // A cheaper route found later leaves the older queue entry behind; it is skipped here.
            if (node.cost() > bestCost.get(node.pos())) continue;
            if (node.pos().equals(goal)) {
                LinkedList<BlockPos> path = new LinkedList<>();
                // Walks cameFrom back to the start. If the player already stands on the goal, the
                // list is empty.
                for (BlockPos at = goal; !at.equals(start); at = cameFrom.get(at)) path.addFirst(at);
                return path;
            }
            expanded++;
            for (BlockPos next : neighbours(mc, node.pos())) {
                // Every step costs 1, including steps up and down.
                int cost = node.cost() + 1;
                Integer known = bestCost.get(next);
                // Only a strictly cheaper route replaces a known one.
                if (known != null && known <= cost) continue;
                bestCost.put(next, cost);
                cameFrom.put(next, node.pos());
                open.add(new Node(next, cost, estimate(next, goal)));
            }
        }
        return null;
    }

    /** Horizontal steps left; a step changes height by at most one, so this never overestimates. */
    private static int estimate(BlockPos from, BlockPos to) {
        return Math.abs(from.getX() - to.getX()) + Math.abs(from.getZ() - to.getZ());
    }

    private static List<BlockPos> neighbours(Minecraft mc, BlockPos pos) {
        List<BlockPos> out = new ArrayList<>(4);
        for (Direction side : SIDES) {
            BlockPos level = pos.relative(side);
            if (FarmStateMachine.isPathWalkable(mc, level)) {
                out.add(level);
            } else if (FarmStateMachine.isPathWalkable(mc, level.above()) && isOpen(mc, pos.above().above())) {
                // A step up needs room over the head to jump.
                out.add(level.above());
            } else if (FarmStateMachine.isPathWalkable(mc, level.below()) && isOpen(mc, level.above())) {
                // A step down needs the whole body to fit over the lower cell first.
                out.add(level.below());
            }
        }
        return out;
    }

    private static boolean isOpen(Minecraft mc, BlockPos pos) {
        return topHeight(mc, pos) == 0.0;
    }

    /** A ripe crop stands at the position. */
    public static boolean isHarvestableAt(Minecraft mc, BlockPos pos) {
        BlockState state = mc.level.getBlockState(pos);
        CropRegistry.Crop crop = CropRegistry.of(state);
        return crop != null && crop.isRipe(state);
    }

    /** Top of the block's collision shape within its cell; 0 when it has none. */
    public static double topHeight(Minecraft mc, BlockPos pos) {
        VoxelShape shape = mc.level.getBlockState(pos).getCollisionShape(mc.level, pos);
        // A shape taller than its cell, such as a fence's, gives more than 1.0.
        return shape.isEmpty() ? 0.0 : shape.bounds().maxY;
    }

    /** A block low enough to walk up onto without jumping. */
    public static boolean isWalkUpStep(Minecraft mc, BlockPos pos) {
        double top = topHeight(mc, pos);
        // A slab top of 0.5 passes; a full block at 1.0 does not.
        return top > 0.0 && top <= STEP_HEIGHT;
    }
}
