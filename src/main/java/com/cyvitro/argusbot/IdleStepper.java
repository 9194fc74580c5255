/*
 * Moves the player around while idle, alternating between standing and walking. It stands until
 * idleMoveIntervalTicks ticks have passed, picks a random point within idleRadius of an anchor,
 * and walks there by turning and holding forward. A walk ends on arrival within half a block,
 * after 100 ticks, or when there is no ground just ahead. The anchor is fixed on the first tick:
 * the home if one is set, otherwise the player's block at that moment.
 */
package com.cyvitro.argusbot;

import com.cyvitro.argusbot.config.ArgusBotConfig;
import com.cyvitro.argusbot.task.farm.FarmStateMachine;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/**
 * Idle movement: every {@code idleMoveIntervalTicks} a short walk to a random spot within
 * {@code idleRadius} of home (of where it started when no home is set), then standing still.
 */
public final class IdleStepper {
    private static final int WALK_TIMEOUT_TICKS = 100;
    private static final double ARRIVED = 0.5;
    /** How far ahead the ground is checked before each step. */
    private static final double LOOKAHEAD = 0.6;

    private final ArgusBotConfig config;
    /**
     * Set once and kept, so a home saved later is not used by this instance.
     */
    private BlockPos anchor;
    private boolean walking;
    /**
     * One counter serves both phases and is reset at each switch between them.
     */
    private int ticks;
    private double targetX;
    private double targetZ;

    public IdleStepper(ArgusBotConfig config) {
        this.config = config;
    }

    public void tick(Minecraft mc) {
        if (anchor == null) {
            anchor = config.hasHome ? new BlockPos(config.homeX, config.homeY, config.homeZ) : mc.player.blockPosition();
        }
        ticks++;
        if (!walking) {
            // With the default 1200, the first walk is chosen on the 1200th tick.
            if (ticks < config.idleMoveIntervalTicks) return;
            RandomSource rng = mc.player.getRandom();
            double angle = rng.nextFloat() * Math.PI * 2;
            // The distance is uniform in the radius, so targets bunch towards the anchor. Example:
            // anchor (0, 64, 0), angle 0, radius 5 and a draw of 0.5 give the target (3.0, 0.5).
            double distance = rng.nextFloat() * config.idleRadius;
            targetX = anchor.getX() + 0.5 + Math.cos(angle) * distance;
            targetZ = anchor.getZ() + 0.5 + Math.sin(angle) * distance;
            walking = true;
            ticks = 0;
            DebugLogger.log("IDLE walk to " + String.format("%.1f, %.1f", targetX, targetZ));
            // Returning here means the first step is taken on the next tick.
            return;
        }
        double dx = targetX - mc.player.getX();
        double dz = targetZ - mc.player.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        // The arrival test comes first, so the division by length only runs when length is at
        // least 0.5. The lookahead point sits 0.6 blocks along the walking direction, which stops
        // the walk at an edge.
        if (length < ARRIVED || ticks > WALK_TIMEOUT_TICKS || !FarmStateMachine.hasGroundAt(mc,
                mc.player.getX() + dx / length * LOOKAHEAD, mc.player.getY(), mc.player.getZ() + dz / length * LOOKAHEAD)) {
            // Forward must be released here; otherwise the player keeps walking.
            mc.options.keyUp.setDown(false);
            walking = false;
            ticks = 0;
            DebugLogger.log("IDLE standing at " + mc.player.blockPosition().toShortString());
            return;
        }
        // Yaw 0 faces +Z, so 90 degrees is subtracted from atan2. A target straight along +Z gives
        // atan2(1, 0) = 90 degrees, which becomes yaw 0.
        mc.player.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        mc.options.keyUp.setDown(true);
    }
}
