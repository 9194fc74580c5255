package com.cyvitro.argusbot.task;

import com.cyvitro.argusbot.DebugLogger;
import com.cyvitro.argusbot.IdleStepper;
import com.cyvitro.argusbot.config.ArgusBotConfig;

import net.minecraft.client.Minecraft;

/**
 * Queued movement-only task that does no farming.
 *
 * <p>It delegates the actual movement to {@link IdleStepper}. It never completes on its own; it
 * runs until the queue stops it or the player is gone.
 */
public final class IdleTask implements Task
{
    private final IdleStepper stepper;
    private int ticks;
    /**
     * About one second at 20 ticks per second.
     */
    private static final int IDLE_SETTLE_TICKS = 20;

    public IdleTask()
    {
        // Config is read once, when the task is built.
        this.stepper = new IdleStepper(ArgusBotConfig.load());
    }

    @Override
    public String name()
    {
        return "Idle";
    }

    @Override
    public void onStart(Minecraft mc)
    {
        DebugLogger.log("IDLE started: movement only, no farming");
    }

    @Override
    public boolean tick(Minecraft mc)
    {
        if (mc == null || mc.player == null)
        {
            // Returning false ends the task, and the queue then calls onFinish.
            return false;
        }
        // Hold all movement keys released for a short while before stepping, so Idle never
        // inherits keys held by the previous task.
        if (this.ticks < IDLE_SETTLE_TICKS)
        {
            this.ticks++;
            release(mc);
            return true;
        }
        this.stepper.tick(mc);
        return true;
    }

    private static void release(Minecraft mc)
    {
        if (mc == null || mc.options == null) return;
        mc.options.keyUp.setDown(false);
        mc.options.keySprint.setDown(false);
        mc.options.keyDown.setDown(false);
        mc.options.keyLeft.setDown(false);
        mc.options.keyRight.setDown(false);
        mc.options.keyJump.setDown(false);
    }

    @Override
    public void onFinish(Minecraft mc, boolean completed)
    {
        release(mc);
    }
}
