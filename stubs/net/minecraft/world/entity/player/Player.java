// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** Ticks for a full attack charge. */
    private static final float ATTACK_DELAY = 10.0F;

    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    protected int attackStrengthTicker = 100;

    protected Player(Level level) {
        super(EntityType.PLAYER, level, 20.0F);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    @Override
    public ItemStack getMainHandItem() {
        return inventory.getSelectedItem();
    }

    public float getAttackStrengthScale(float partialTick) {
        // A fixed ten-tick charge here; Minecraft derives it from attack speed.
        return Math.min(1.0F, (attackStrengthTicker + partialTick) / ATTACK_DELAY);
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    public double blockInteractionRange() {
        // Fixed here; Minecraft reads it from an attribute.
        return 4.5;
    }
}
