package com.cyvitro.argusbot;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/** Reach checks shared by the miners. */
public final class MiningGuard {
    private MiningGuard() {}

    /** Distance from the player's eyes to the centre of the block. */
    public static double eyeDistanceTo(Minecraft mc, BlockPos pos) {
        // Horizontal offsets are taken from the player's feet position, the vertical one from the
        // eyes.
        double dx = pos.getX() + 0.5 - mc.player.getX();
        double dy = pos.getY() + 0.5 - mc.player.getEyeY();
        double dz = pos.getZ() + 0.5 - mc.player.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** True when the block is within the player's block reach; logs the caller's tag when it is not. */
    public static boolean inReach(Minecraft mc, BlockPos pos, String tag) {
        double distance = eyeDistanceTo(mc, pos);
        // Uses the player's current block interaction range, so changes to that range move the
        // limit.
        if (distance <= mc.player.blockInteractionRange()) return true;
        DebugLogger.log("MINE-GUARD " + tag + " out of reach " + pos.toShortString()
            + " dist=" + String.format("%.2f", distance));
        return false;
    }
}
