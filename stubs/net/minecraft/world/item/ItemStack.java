// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    private int damage;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public int getMaxStackSize() {
        return item.maxStackSize;
    }

    public int getMaxDamage() {
        return item.maxDamage;
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int damage) {
        this.damage = damage;
    }

    public boolean isBroken() {
        return item.maxDamage > 0 && damage >= item.maxDamage - 1;
    }

    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && item.is(tag);
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    /** True when the block needs no tool, or this is a tool of the block's kind and at least its tier. */
    public boolean isCorrectToolForDrops(BlockState state) {
        TagKey<Item> needed = state.getBlock().tool();
        return needed == null || (is(needed) && item.tier >= state.getBlock().tier());
    }

    /** How fast this stack mines the block: the tool's speed on its own kind of block, else 1. */
    public float getDestroySpeed(BlockState state) {
        TagKey<Item> needed = state.getBlock().tool();
        return needed != null && is(needed) ? item.speed : 1.0F;
    }

    public <T> T get(DataComponentType<T> type) {
        return isEmpty() ? null : type.get(item);
    }

    public Component getHoverName() {
        // Built from the id path here; Minecraft gives the translated or custom name.
        return Component.literal(getItem().id().getPath().replace('_', ' '));
    }

    public ItemStack copy() {
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        return copy;
    }
}
