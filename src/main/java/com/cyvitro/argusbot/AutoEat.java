package com.cyvitro.argusbot;

import com.cyvitro.argusbot.config.ArgusBotConfig;
import com.cyvitro.argusbot.task.FightTask;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;

/**
 * Eats food from the hotbar when hunger reaches the configured level: selects the food, holds use
 * until the bite is done, then hands back the slot that was selected before.
 */
public final class AutoEat {
    private static final int HOTBAR_SIZE = 9;
    /** Ticks to wait for eating to begin before giving up. */
    private static final int START_TIMEOUT_TICKS = 10;

    private static boolean eating;
    private static boolean began;
    private static int waited;
    private static int previousSlot = -1;

    private AutoEat() {}

    /**
     * Runs once a client tick; while a fight runs, eating starts only when the fight says it is
     * safe, and goes on while the fight waits in its eating break.
     */
    public static void tick(Minecraft mc, ArgusBotConfig config, FightTask fight) {
        if (mc.player == null || mc.options == null) return;
        // While eating only the bite is watched: it has begun once the item is in use, ends when
        // use stops after that, and is given up on the 11th tick without use.
        if (eating) {
            if (mc.player.isUsingItem()) {
                began = true;
            } else if (began || ++waited > START_TIMEOUT_TICKS) {
                stop(mc);
            }
            return;
        }
        int food = mc.player.getFoodData().getFoodLevel();
        // A fight that broke off to eat waits for a full bar, so its break keeps the eating going.
        boolean hungry = food <= config.eatBelowHunger || (fight != null && fight.isStarving());
        if (!hungry || (fight != null && !fight.canEatNow(mc))) return;
        int slot = foodSlot(mc);
        if (slot < 0) return;
        // Kept so stop can hand back the slot the player had.
        previousSlot = mc.player.getInventory().getSelectedSlot();
        mc.player.getInventory().setSelectedSlot(slot);
        mc.options.keyUse.setDown(true);
        if (fight == null) {
            // The task waits while eating outside a fight, so the player stands.
            for (KeyMapping key : new KeyMapping[] {mc.options.keyUp, mc.options.keyDown, mc.options.keyLeft,
                    mc.options.keyRight, mc.options.keyJump, mc.options.keySprint}) key.setDown(false);
        }
        eating = true;
        began = false;
        waited = 0;
        DebugLogger.log("EAT food=" + food + " slot=" + slot);
    }

    private static int foodSlot(Minecraft mc) {
        // Only hotbar slots 0 to 8 are searched, and the first item with a food component is
        // taken.
        for (int i = 0; i < HOTBAR_SIZE; i++) {
            if (mc.player.getInventory().getItem(i).get(DataComponents.FOOD) != null) return i;
        }
        return -1;
    }

    public static boolean isEating() {
        return eating;
    }

    /** Lets go of use and restores the slot; nothing happens when not eating. */
    public static void stop(Minecraft mc) {
        if (!eating) return;
        eating = false;
        // The null checks let stop run without a game or player; the slot is restored only when
        // one was saved.
        if (mc != null && mc.options != null) mc.options.keyUse.setDown(false);
        if (mc != null && mc.player != null && previousSlot >= 0) mc.player.getInventory().setSelectedSlot(previousSlot);
        previousSlot = -1;
        DebugLogger.log("EAT done food=" + (mc != null && mc.player != null ? mc.player.getFoodData().getFoodLevel() : -1));
    }
}
