// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.core.component;

import net.minecraft.world.food.FoodProperties;

public final class DataComponents {
    public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>(item -> item.food);

    private DataComponents() {}
}
