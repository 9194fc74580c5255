package com.cyvitro.argusbot.task;

import com.cyvitro.argusbot.config.ArgusBotConfig;
import com.cyvitro.argusbot.task.farm.FarmStateMachine;

import net.minecraft.client.Minecraft;

/** Adapter that runs the {@link FarmStateMachine} as a queue {@link Task}. */
public final class FarmTask implements Task
{
    private final FarmStateMachine machine;

    public FarmTask()
    {
        // Config is read once here, so later config changes do not reach this machine.
        this.machine = new FarmStateMachine(ArgusBotConfig.load());
    }

    /** {@code true} if the farm loop ran out of work on its own. */
    public boolean finishedOnItsOwn()
    {
        return this.machine.isExhausted();
    }

    @Override
    public String name()
    {
        return "Farm";
    }

    @Override
    public void onStart(Minecraft mc)
    {
        this.machine.start(mc);
    }

    @Override
    public boolean tick(Minecraft mc)
    {
        // A false return makes the queue end this task.
        return this.machine.tick(mc);
    }

    @Override
    public void onFinish(Minecraft mc, boolean completed)
    {
        // The machine is stopped whether the task completed or was cleared.
        this.machine.stop(mc);
    }

    @Override
    public String statusLine()
    {
        return this.machine.statusLine();
    }

    @Override
    public String debugLine()
    {
        return this.machine.debugLine();
    }
}
