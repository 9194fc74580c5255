// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.tags;

import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> PICKAXES = new TagKey<>("pickaxes");
    public static final TagKey<Item> AXES = new TagKey<>("axes");

    private ItemTags() {}
}
