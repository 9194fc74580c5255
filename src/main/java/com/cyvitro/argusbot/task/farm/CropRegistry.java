package com.cyvitro.argusbot.task.farm;

import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** The crops the farm works: when each is ripe and which item replants it. */
public final class CropRegistry {
    /**
     * Inventory indices 0-8 are the hotbar.
     */
    private static final int HOTBAR_SIZE = 9;

    /** A crop block, its age property, the age at which it is ripe, and its seed. */
    public record Crop(Block block, IntegerProperty age, int ripeAge, Item seed) {
        /**
         * Ripe at ripeAge or above; each ripeAge below is the top value of its age property, so
         * only a fully grown crop counts.
         */
        public boolean isRipe(BlockState state) {
            return state.getValue(age) >= ripeAge;
        }
    }

    /**
     * of returns the first entry whose block matches, so a block listed twice uses its earlier
     * entry.
     */
    private static final List<Crop> CROPS = List.of(
        new Crop(Blocks.WHEAT, BlockStateProperties.AGE_7, 7, Items.WHEAT_SEEDS),
        new Crop(Blocks.CARROTS, BlockStateProperties.AGE_7, 7, Items.CARROT),
        new Crop(Blocks.POTATOES, BlockStateProperties.AGE_7, 7, Items.POTATO),
        new Crop(Blocks.BEETROOTS, BlockStateProperties.AGE_3, 3, Items.BEETROOT_SEEDS),
        new Crop(Blocks.NETHER_WART, BlockStateProperties.AGE_3, 3, Items.NETHER_WART));

    private CropRegistry() {}

    /** The crop growing in this state, or null. */
    public static Crop of(BlockState state) {
        for (Crop crop : CROPS) {
            if (state.is(crop.block())) return crop;
        }
        return null;
    }

    /** The hotbar slot holding a tool of the preferred kind, or -1. */
    public static int findToolSlot(Player player, ToolPreference preference) {
        Inventory inventory = player.getInventory();
        // Only the hotbar is searched, lowest slot first; a matching tool elsewhere in the
        // inventory still gives -1.
        for (int i = 0; i < HOTBAR_SIZE; i++) {
            if (inventory.getItem(i).is(preference.tag)) return i;
        }
        return -1;
    }
}
