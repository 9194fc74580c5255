package com.cyvitro.argusbot.mixin;

import com.cyvitro.argusbot.ArgusBotClient;
import com.cyvitro.argusbot.DebugLogger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Optional Punchy compatibility guard for survival mining.
 *
 * <p>This targets {@code punchy.config.PunchyConfig} by string with {@code remap = false}, so Mixin resolves it only
 * when Punchy exists at runtime; {@code require = 0} makes a missing target non-fatal.</p>
 *
 * <p>Only {@code isModEnabled} is intercepted: while survival mining in first person it reports {@code false}, so the
 * vanilla first-person swing is used. The override happens at read time and never changes Punchy's config.</p>
 */
@Pseudo
@Mixin(targets = "punchy.config.PunchyConfig", remap = false)
public abstract class PunchyConfigMixin {
    /**
     * At the normal 20 ticks per second this limits the trace to about one line per second.
     */
    private static final int ARGUSBOT_TRACE_INTERVAL_TICKS = 20;

    private static LocalPlayer argusbot$tracePlayer;
    /**
     * Sentinel for nothing logged yet; it is checked before subtracting because tickCount minus
     * MIN_VALUE would overflow.
     */
    private static int argusbot$lastTraceTick = Integer.MIN_VALUE;

    @Inject(
        method = "isModEnabled",
        at = @At("RETURN"),
        cancellable = true,
        remap = false,
        require = 0
    )
    private static void argusbot$useVanillaFirstPersonSwing(CallbackInfoReturnable<Boolean> cir) {
        // Only a true result from Punchy is overridden; when it already reports disabled there is
        // nothing to change.
        if (!Boolean.TRUE.equals(cir.getReturnValue()) || !ArgusBotClient.isSurvivalMining()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Third-person views and a missing player keep Punchy's own answer.
        if (minecraft.player == null || !minecraft.options.getCameraType().isFirstPerson()) {
            return;
        }

        LocalPlayer player = minecraft.player;
        cir.setReturnValue(false);
        argusbot$traceSuppression(player);
    }

    // Logs the suppression at most once per trace interval for the same player.
    private static void argusbot$traceSuppression(LocalPlayer player) {
        if (!DebugLogger.isEnabled()) return;
        if (argusbot$tracePlayer == player
                && argusbot$lastTraceTick != Integer.MIN_VALUE
                && player.tickCount - argusbot$lastTraceTick < ARGUSBOT_TRACE_INTERVAL_TICKS) {
            return;
        }
        // A different player instance restarts the interval.
        argusbot$tracePlayer = player;
        argusbot$lastTraceTick = player.tickCount;
        DebugLogger.log("MINE firstPersonRenderer punchyEnabled=false reason=survival_mining tick=" + player.tickCount);
    }
}
