// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.item;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.food.FoodProperties;

public class Item {
    private final Identifier id;
    public final FoodProperties food;
    final int maxStackSize;
    final int maxDamage;
    final TagKey<Item> tool;
    final int tier;
    final float speed;
    final float attackDamage;
    /** Name of the block this item places when used on a block's top face, or null. */
    final String places;

    public Item(String name, Properties properties) {
        this.id = Identifier.withDefaultNamespace(name);
        this.food = properties.food;
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.tool = properties.tool;
        this.tier = properties.tier;
        this.speed = properties.speed;
        this.attackDamage = properties.attackDamage;
        this.places = properties.places;
    }

    public Identifier id() {
        return id;
    }

    public String getDescriptionId() {
        return "item.minecraft." + id.getPath();
    }

    public String placesBlock() {
        return places;
    }

    public float attackDamage() {
        return attackDamage;
    }

    /**
     * An item holds at most one tag here; Minecraft tags come from data, and an item may be in
     * many.
     */
    boolean is(TagKey<Item> tag) {
        return tag.equals(tool);
    }

    public static class Properties {
        private FoodProperties food;
        private int maxStackSize = 64;
        private int maxDamage;
        private TagKey<Item> tool;
        private int tier;
        private float speed = 1.0F;
        private float attackDamage = 1.0F;
        private String places;

        public Properties food(FoodProperties food) {
            this.food = food;
            return this;
        }

        /** A tool of the tag and tier (1 wood, 2 stone, 3 iron, 4 diamond) with its mining speed and durability. */
        public Properties tool(TagKey<Item> tag, int tier, float speed, int durability, float attackDamage) {
            this.tool = tag;
            this.tier = tier;
            this.speed = speed;
            this.maxDamage = durability;
            this.attackDamage = attackDamage;
            return this;
        }

        public Properties places(String blockName) {
            this.places = blockName;
            return this;
        }
    }
}
