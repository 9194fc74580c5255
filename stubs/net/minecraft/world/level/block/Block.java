// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A block kind: collision (a full cube or nothing), hardness (negative: unbreakable), the tool
 * kind and tier it needs for drops, what it drops, and for crops an age property and what a ripe
 * one drops besides.
 */
public class Block {
    private final Identifier id;
    private final boolean collides;
    private final float hardness;
    private final TagKey<Item> tool;
    private final int tier;
    private final String drop;
    private final IntegerProperty age;
    private final String ripeDrop;
    private final BlockState defaultState;

    Block(String name, boolean collides, float hardness, TagKey<Item> tool, int tier, String drop,
          IntegerProperty age, String ripeDrop) {
        this.id = Identifier.withDefaultNamespace(name);
        this.collides = collides;
        this.hardness = hardness;
        this.tool = tool;
        this.tier = tier;
        this.drop = drop;
        this.age = age;
        this.ripeDrop = ripeDrop;
        this.defaultState = new BlockState(this, 0);
    }

    public Identifier id() {
        return id;
    }

    public String getDescriptionId() {
        return "block.minecraft." + id.getPath();
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean collides() {
        return collides;
    }

    public float hardness() {
        return hardness;
    }

    public TagKey<Item> tool() {
        return tool;
    }

    public int tier() {
        return tier;
    }

    public IntegerProperty ageProperty() {
        return age;
    }

    /** What breaking the block gives with the tool in hand. */
    public List<ItemStack> getDrops(BlockState state, ItemStack tool) {
        List<ItemStack> drops = new ArrayList<>();
        if (drop == null || !tool.isCorrectToolForDrops(state)) return drops;
        drops.add(new ItemStack(Items.named(drop)));
        if (ripeDrop != null && state.getValue(age) == age.max()) drops.add(new ItemStack(Items.named(ripeDrop)));
        return drops;
    }
}
