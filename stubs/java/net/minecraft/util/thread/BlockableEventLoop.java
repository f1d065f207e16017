// Stand-in for the host game's BlockableEventLoop (only the members the mod calls).
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A task queue run by the thread that ticks; tasks given on that thread run at once. */
public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlockableEventLoop.class);
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private volatile Thread runningThread;

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) run(task);
        else pending.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == runningThread;
    }

    protected void setRunningThread(Thread thread) {
        runningThread = thread;
    }

    /** Runs the queued tasks, including the ones they queue meanwhile. */
    protected void runAllTasks() {
        for (Runnable task; (task = pending.poll()) != null; ) run(task);
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOGGER.error("Task failed", e);
        }
    }
}
