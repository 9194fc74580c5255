// Stand-in for Minecraft (not the game): only what ArgusBot calls, plain behaviour, for build, tests and example.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

/**
 * The local player, a point with a 1.8-block body. Each tick it moves a fixed step along its yaw
 * from the held movement keys, never into a solid cell; it jumps, falls with gravity where there
 * is no floor, eats the held food while use is held, and picks up items it touches.
 */
public class LocalPlayer extends Player {
    private static final double WALK_STEP = 0.2;
    private static final double SPRINT_STEP = 0.28;
    private static final int EAT_TICKS = 32;

    public final ClientPacketListener connection = new ClientPacketListener();
    private double yVelocity;
    private boolean usingItem;
    private int useTicks;

    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    public boolean isUsingItem() {
        return usingItem;
    }

    public void tick() {
        tickCount++;
        attackStrengthTicker++;
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        Options options = Minecraft.getInstance().options;
        move(options);
        eat(options);
        // Picks items up on the client; in the game the server does the pickup.
        for (Entity e : ((ClientLevel) level()).getEntities(this, getBoundingBox().inflate(1.0), e -> e instanceof ItemEntity)) {
            if (getInventory().add(((ItemEntity) e).getItem())) e.discard();
        }
    }

    private void move(Options keys) {
        int forward = (keys.keyUp.isDown() ? 1 : 0) - (keys.keyDown.isDown() ? 1 : 0);
        int left = (keys.keyLeft.isDown() ? 1 : 0) - (keys.keyRight.isDown() ? 1 : 0);
        sprinting = keys.keySprint.isDown() && forward > 0 && getFoodData().getFoodLevel() > 6;
        if (forward != 0 || left != 0) {
            double step = (sprinting ? SPRINT_STEP : WALK_STEP) / Math.sqrt(forward * forward + left * left);
            double yaw = Math.toRadians(getYRot());
            double dx = (-Math.sin(yaw) * forward + Math.cos(yaw) * left) * step;
            double dz = (Math.cos(yaw) * forward + Math.sin(yaw) * left) * step;
            if (bodyFits(getX() + dx, getY(), getZ())) setPos(getX() + dx, getY(), getZ());
            if (bodyFits(getX(), getY(), getZ() + dz)) setPos(getX(), getY(), getZ() + dz);
        }
        if (onGround && keys.keyJump.isDown()) {
            yVelocity = 0.42;
            onGround = false;
        } else if (onGround && !solid(getX(), getY() - 1, getZ())) {
            onGround = false;
        }
        if (onGround) return;
        double y = getY() + yVelocity;
        if (yVelocity > 0 && solid(getX(), y + 1.8, getZ())) {
            y = getY();
            yVelocity = 0;
        } else if (yVelocity < 0) {
            fallDistance -= (float) yVelocity;
            if (solid(getX(), y, getZ())) {
                y = Math.floor(y) + 1;
                onGround = true;
                fallDistance = 0;
            }
        }
        setPos(getX(), y, getZ());
        // Fall speed is capped at 0.9 a tick; the game sets no such cap.
        yVelocity = onGround ? 0 : Math.max(-0.9, (yVelocity - 0.08) * 0.98);
    }

    private boolean bodyFits(double x, double y, double z) {
        for (int cy = (int) Math.floor(y); cy <= (int) Math.floor(y + 1.79); cy++) {
            if (solid(x, cy, z)) return false;
        }
        return true;
    }

    private boolean solid(double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        return !level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty();
    }

    private void eat(Options keys) {
        ItemStack held = getMainHandItem();
        FoodProperties food = held.get(DataComponents.FOOD);
        if (!keys.keyUse.isDown() || food == null || (getFoodData().getFoodLevel() >= 20 && !food.canAlwaysEat())) {
            usingItem = false;
            useTicks = 0;
            return;
        }
        usingItem = true;
        if (++useTicks >= EAT_TICKS) {
            getFoodData().eat(food.nutrition(), food.saturation());
            held.shrink(1);
            usingItem = false;
            useTicks = 0;
        }
    }
}
