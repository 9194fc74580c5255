// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    public static final IntegerProperty AGE_3 = new IntegerProperty("age", 0, 3);
    public static final IntegerProperty AGE_7 = new IntegerProperty("age", 0, 7);

    private BlockStateProperties() {}
}
