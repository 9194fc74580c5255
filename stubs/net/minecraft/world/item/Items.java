// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.food.FoodProperties;

public final class Items {
    private static final Map<String, Item> BY_NAME = new HashMap<>();

    public static final Item AIR = named("air");
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item.Properties().tool(ItemTags.PICKAXES, 3, 6, 250, 4));
    public static final Item IRON_SWORD = register("iron_sword", new Item.Properties().tool(null, 0, 1, 250, 6));
    public static final Item BREAD = register("bread", new Item.Properties().food(new FoodProperties(5, 6.0F, false)));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new Item.Properties().places("wheat"));
    public static final Item WHEAT = named("wheat");
    public static final Item CARROT = register("carrot", new Item.Properties().places("carrots").food(new FoodProperties(3, 3.6F, false)));
    public static final Item POTATO = register("potato", new Item.Properties().places("potatoes").food(new FoodProperties(1, 0.6F, false)));
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds", new Item.Properties().places("beetroots"));
    public static final Item NETHER_WART = register("nether_wart", new Item.Properties().places("nether_wart"));
    public static final Item COBBLESTONE = named("cobblestone");

    private Items() {}

    private static Item register(String name, Item.Properties properties) {
        Item item = new Item(name, properties);
        BY_NAME.put(name, item);
        return item;
    }

    /** The item of that name; a plain one is made the first time a name is asked for. */
    public static Item named(String name) {
        Item item = BY_NAME.get(name);
        return item != null ? item : register(name, new Item.Properties());
    }
}
