// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** 36 slots; 0-8 are the hotbar. */
public class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    private int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    /**
     * 36 here; Minecraft also counts armour and offhand slots.
     */
    public int getContainerSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEmpty()) return i;
        }
        return -1;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    /** Fills matching stacks, then free slots; what fits leaves {@code stack}. True when all of it fitted. */
    public boolean add(ItemStack stack) {
        for (ItemStack held : items) {
            if (stack.isEmpty()) break;
            if (held.is(stack.getItem()) && held.getCount() < held.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                held.grow(moved);
                stack.shrink(moved);
            }
        }
        while (!stack.isEmpty() && getFreeSlot() >= 0) {
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            ItemStack part = stack.copy();
            part.setCount(moved);
            items[getFreeSlot()] = part;
            stack.shrink(moved);
        }
        return stack.isEmpty();
    }
}
