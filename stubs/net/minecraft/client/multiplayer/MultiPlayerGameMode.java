// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The player's actions on the world: mining (a block breaks once the ticks of mining add up to
 * its hardness, and its drops go into the inventory), attacks, placing from the hand and slot swaps.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private BlockPos destroying;
    private float progress;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        BlockState state = minecraft.level.getBlockState(pos);
        destroying = state.isAir() ? null : pos;
        progress = 0.0F;
        if (destroying != null && state.getDestroyProgress(minecraft.player, minecraft.level, pos) >= 1.0F) {
            destroy(pos, state);
        }
        return !state.isAir();
    }

    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (!pos.equals(destroying)) return startDestroyBlock(pos, face);
        BlockState state = minecraft.level.getBlockState(pos);
        progress += state.getDestroyProgress(minecraft.player, minecraft.level, pos);
        if (progress >= 1.0F) destroy(pos, state);
        return true;
    }

    public void stopDestroyBlock() {
        destroying = null;
        progress = 0.0F;
    }

    private void destroy(BlockPos pos, BlockState state) {
        ItemStack tool = minecraft.player.getMainHandItem();
        // Drops go straight into the inventory; in the game the client adds nothing, and the
        // server spawns them as item entities.
        for (ItemStack drop : state.getBlock().getDrops(state, tool)) minecraft.player.getInventory().add(drop);
        if (tool.getMaxDamage() > 0) tool.setDamageValue(tool.getDamageValue() + 1);
        minecraft.level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        stopDestroyBlock();
    }

    /** Hits with the held item: its damage scaled by the attack charge, half again for a falling hit. */
    public void attack(Player player, Entity target) {
        if (target instanceof LivingEntity living) {
            float scale = player.getAttackStrengthScale(0.5F);
            float damage = player.getMainHandItem().getItem().attackDamage() * (0.2F + scale * scale * 0.8F);
            if (scale > 0.9F && player.fallDistance > 0 && !player.onGround() && !player.isSprinting()) damage *= 1.5F;
            living.setHealth(living.getHealth() - damage);
        }
        player.resetAttackStrengthTicker();
    }

    /** Places the block the held item plants (seeds) on the top face of the hit block. */
    public void useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        ItemStack held = player.getMainHandItem();
        String places = held.getItem().placesBlock();
        BlockPos target = hit.getBlockPos().above();
        // Returns nothing and only plants on a top face; in the game the held item decides what a
        // use does, on any face.
        if (places == null || hit.getDirection() != Direction.UP || !minecraft.level.getBlockState(target).isAir()
            || minecraft.level.getBlockState(hit.getBlockPos()).isAir()) {
            return;
        }
        minecraft.level.setBlockAndUpdate(target, Blocks.named(places).defaultBlockState());
        held.shrink(1);
    }

    /** SWAP exchanges the menu slot's item with hotbar slot {@code button}. */
    public void handleContainerInput(int containerId, int slotNum, int button, ContainerInput input, Player player) {
        // Every other input is ignored, where the game handles each kind of click.
        if (input != ContainerInput.SWAP || containerId != player.containerMenu.containerId) return;
        Slot slot = player.containerMenu.slots.get(slotNum);
        if (slot.container == null) return;
        Inventory inventory = player.getInventory();
        ItemStack moved = inventory.getItem(slot.getContainerSlot());
        inventory.setItem(slot.getContainerSlot(), inventory.getItem(button));
        inventory.setItem(button, moved);
    }
}
