// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.withDefaultNamespace("overworld"));

    public abstract BlockState getBlockState(BlockPos pos);

    public abstract boolean isLoaded(BlockPos pos);

    /**
     * Always the overworld here.
     */
    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }
}
