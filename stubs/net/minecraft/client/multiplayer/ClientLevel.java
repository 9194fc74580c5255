// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** The level: a map from position to block state (air where unset) and a list of entities. */
public class ClientLevel extends Level {
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        return true;
    }

    @Override
    public boolean isLoaded(BlockPos pos) {
        // Every column counts as loaded; only the height range is checked.
        return pos.getY() >= MIN_Y && pos.getY() < MAX_Y;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    /** Entities other than {@code except}, not removed, whose box meets {@code box} and which pass the test. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && test.test(e)) found.add(e);
        }
        return found;
    }
}
