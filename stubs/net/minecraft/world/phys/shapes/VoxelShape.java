// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/** A collision shape: nothing, or one box in block-local coordinates. */
public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(null);
    public static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    private final AABB box;

    private VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() {
        return box == null;
    }

    public AABB bounds() {
        if (box == null) throw new UnsupportedOperationException("No bounds for empty shape.");
        return box;
    }
}
