// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.world.item.Item;

public final class DataComponentType<T> {
    private final Function<Item, T> read;

    public DataComponentType(Function<Item, T> read) {
        this.read = read;
    }

    public T get(Item item) {
        return read.apply(item);
    }
}
