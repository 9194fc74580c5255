package com.cyvitro.argusbot.task;

import net.minecraft.client.Minecraft;

/**
 * One phase of play, run by a {@link TaskQueue}.
 */
public interface Task
{
    /** Short label for the HUD ({@code "Farm"}, {@code "HOME"}, ...). */
    String name();

    /** Called once when the task takes the stage, before its first {@link #tick}. */
    void onStart(Minecraft mc);

    /**
     * Advances one game tick.
     *
     * @return {@code true} while the task is still working; {@code false} when it is finished and
     *         the queue should move to the next task.
     */
    boolean tick(Minecraft mc);

    /**
     * Called when the task stops, whether it completed or was abandoned.
     */
    void onFinish(Minecraft mc, boolean completed);

    /** Detail line for the HUD; empty when there is nothing worth showing. */
    default String statusLine()
    {
        // Tasks without a detail line inherit an empty string, never null.
        return "";
    }

    /**
     * Detailed internal-state line for debugging. Empty when the task has nothing worth adding.
     */
    default String debugLine()
    {
        // Same empty default as statusLine.
        return "";
    }
}
