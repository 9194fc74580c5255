// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final int age;

    public BlockState(Block block, int age) {
        this.block = block;
        this.age = age;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return block.collides() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    /** Share of the block broken per tick of mining with the player's held item. */
    public float getDestroyProgress(Player player, Level level, BlockPos pos) {
        float hardness = block.hardness();
        if (hardness < 0) return 0.0F;
        if (hardness == 0) return 1.0F;
        boolean correct = player.getMainHandItem().isCorrectToolForDrops(this);
        // Unlike the game, which takes the player's speed with enchantments and effects and treats
        // blocks needing no tool as correct, only the held item is asked here.
        return player.getMainHandItem().getDestroySpeed(this) / hardness / (correct ? 30 : 100);
    }

    public Integer getValue(IntegerProperty property) {
        if (property != block.ageProperty()) throw new IllegalArgumentException("No property " + property + " on " + block.id());
        return age;
    }

    public BlockState setValue(IntegerProperty property, Integer value) {
        if (property != block.ageProperty() || value < property.min() || value > property.max()) {
            throw new IllegalArgumentException(property + "=" + value + " on " + block.id());
        }
        return new BlockState(block, value);
    }
}
