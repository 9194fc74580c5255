package com.cyvitro.argusbot.task;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;

/**
 * Runs one {@link Task} at a time, advancing to the next when it finishes.
 *
 * <p>Only the current task gets a {@code tick}.
 */
public final class TaskQueue
{
    private final Deque<Task> queue = new ArrayDeque<>();
    private Task current;
    private Task lastFinished;

    public void enqueue(Task task)
    {
        // ArrayDeque rejects null, so enqueuing null throws NullPointerException.
        this.queue.addLast(task);
    }

    /** Drives the current task one tick, pulling the next from the queue as needed. */
    public void tick(Minecraft mc)
    {
        // The tick that starts a task does not advance it. Its first tick comes on the next call,
        // so there is always a one-tick gap between tasks.
        if (current == null)
        {
            Task next = queue.pollFirst();
            if (next == null)
            {
                return;
            }
            this.current = next;
            this.current.onStart(mc);
            return;
        }

        boolean stillRunning = this.current.tick(mc);
        if (!stillRunning)
        {
            // Only a task that ended by returning false from tick is reported as completed.
            this.current.onFinish(mc, true);
            this.lastFinished = this.current;
            this.current = null;
        }
    }

    /** Stops the current task and drops anything still queued. */
    public void clear(Minecraft mc)
    {
        if (this.current != null)
        {
            // A task stopped from outside is reported as not completed.
            this.current.onFinish(mc, false);
            // Stopping a running task also forgets the last finished one.
            this.lastFinished = null;
            this.current = null;
        }
        this.queue.clear();
    }

    /** Drops the current task and queue without running their hooks. */
    public void discard()
    {
        // No onFinish runs here, so nothing a task would release or restore there is undone.
        this.current = null;
        this.lastFinished = null;
        this.queue.clear();
    }

    /** The most recently completed task. */
    public Task lastFinished()
    {
        return this.lastFinished;
    }

    /**
     * {@code true} when the current task is of (or a subtype of) the given task type.
     */
    public boolean currentIs(Class<? extends Task> type)
    {
        // False between tasks, while current is null.
        return this.current != null && type.isInstance(this.current);
    }

    public boolean isIdle()
    {
        // True only when nothing is running and nothing is waiting.
        return this.current == null && this.queue.isEmpty();
    }

    public int pendingCount()
    {
        return this.queue.size();
    }

    public Task currentTask()
    {
        return this.current;
    }
}
