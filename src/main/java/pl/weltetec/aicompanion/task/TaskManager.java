package pl.weltetec.aicompanion.task;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

/**
 * Owns the autonomous-task queue of one companion.
 *
 * <p>Only one foreground task executes at a time; the rest wait in a queue, and a
 * failing step cancels everything queued. A single background task runs whenever
 * nothing foreground is active and yields to combat. Recoverable problems funnel into
 * {@link Task#recover}, and retry loops are bounded by {@link Task#maxAttempts()}.
 *
 * @param <C> execution context shared with {@link Task#tick(Object)}
 */
public final class TaskManager<C> {

    /** Hooks for player-facing reporting; all callbacks are no-op defaults. */
    public interface Listener<C> {
        default void onStarted(Task<C> task) {
        }

        default void onCompleted(Task<C> task, String summary) {
        }

        default void onFailed(Task<C> task, String reason, int cancelledFollowUps) {
        }

        default void onCancelled(Task<C> task, String reason) {
        }

        default void onProblem(Task<C> task, String reason, int attempt) {
        }

        default void onMilestone(Task<C> task, int percentDone) {
        }
    }

    public record TaskRecord(String id, String description, TaskState state, String outcome,
                             long started, long ended) {
    }

    private final int maxQueue;
    private final int historySize;
    private final Deque<Task<C>> queue = new ArrayDeque<>();
    private final Deque<TaskRecord> history = new ArrayDeque<>();
    private Task<C> current;
    private Task<C> background;
    private Listener<C> listener = new Listener<>() {
    };

    public TaskManager(int maxQueue, int historySize) {
        // Clamped to at least 1, so a plan always keeps its first step and history keeps its
        // latest record.
        this.maxQueue = Math.max(1, maxQueue);
        this.historySize = Math.max(1, historySize);
    }

    public void setListener(Listener<C> listener) {
        this.listener = listener;
    }

    public Optional<Task<C>> current() {
        return Optional.ofNullable(current);
    }

    public Optional<Task<C>> background() {
        return Optional.ofNullable(background);
    }

    public List<Task<C>> queued() {
        return List.copyOf(queue);
    }

    public List<TaskRecord> history() {
        return List.copyOf(history);
    }

    public boolean isBusy() {
        // Background work alone does not count as busy.
        return current != null || !queue.isEmpty();
    }

    // --- submission --------------------------------------------------------

    /** Sets the background task. Pass null to clear. Starts it if nothing else runs. */
    public void setBackground(C ctx, Task<C> task) {
        // The old background task is stopped but gets no history record.
        if (background != null) {
            safeStop(ctx, background);
        }
        background = task;
        if (task != null && current == null) {
            // No tick time is known here, so startedAt becomes -1.
            startBackground(ctx, task, -1);
        }
    }

    /**
     * Cancels whatever foreground work exists first, then queues the plan, up to the
     * queue limit.
     */
    public void submitPlan(C ctx, List<? extends Task<C>> tasks, String reason) {
        cancelForeground(ctx, reason);
        int n = 0;
        for (Task<C> t : tasks) {
            // Tasks past maxQueue are dropped without history records, e.g. with maxQueue 5 a plan
            // of 8 tasks keeps only the first five.
            if (n++ >= maxQueue) break;
            queue.addLast(t);
        }
    }

    public void cancelForeground(C ctx, String reason) {
        if (current != null) {
            Task<C> t = current;
            current = null;
            safeStop(ctx, t);
            // No tick time is known here, so the record's end time is -1.
            finish(t, TaskState.CANCELLED, reason, -1);
            // Only the running task triggers onCancelled. Queued tasks get a history record only.
            listener.onCancelled(t, reason);
            // The background task was held while the running task ran, so it resumes as after a
            // failure.
            if (background != null) {
                startBackground(ctx, background, -1);
            }
        }
        while (!queue.isEmpty()) {
            Task<C> t = queue.pollFirst();
            finish(t, TaskState.CANCELLED, reason, -1);
        }
    }

    // --- ticking -----------------------------------------------------------

    /** Advances the manager one server tick. {@code combatActive} pauses pausable work. */
    public void tick(C ctx, long now, boolean combatActive) {
        // A newly started step is also ticked in this same server tick.
        if (current == null && !queue.isEmpty()) {
            startNext(ctx, now);
        }
        if (current == null) {
            tickBackground(ctx, now, combatActive);
            return;
        }

        Task<C> t = current;
        // Pausing comes before the abort and timeout checks, so a task cannot time out during
        // combat. startedAt keeps aging, though, so the paused time counts against the timeout
        // once the task resumes.
        if (combatActive && t.pausable()) {
            if (t.state() == TaskState.EXECUTING) t.setState(TaskState.PAUSED);
            return;
        }
        if (t.state() == TaskState.PAUSED) t.setState(TaskState.EXECUTING);

        try {
            Optional<String> abort = t.checkAbort(ctx);
            if (abort.isPresent()) {
                fail(ctx, t, abort.get(), now);
                return;
            }
            // A timeout of 0 or less disables the check. The message assumes 20 ticks per second,
            // e.g. 600 ticks reads as 30s.
            if (t.timeoutTicks() > 0 && now - t.startedAt() > t.timeoutTicks()) {
                fail(ctx, t, "timeout after " + (t.timeoutTicks() / 20) + "s", now);
                return;
            }
            TickResult r = t.tick(ctx);
            switch (r) {
                case TickResult.Continue c -> reportMilestone(t);
                case TickResult.Success s -> {
                    current = null;
                    safeStop(ctx, t);
                    finish(t, TaskState.COMPLETED, s.summary(), now);
                    listener.onCompleted(t, s.summary());
                    // the background task resumes once the queue drains
                    if (queue.isEmpty() && background != null) {
                        startBackground(ctx, background, now);
                    }
                }
                case TickResult.Fail f -> fail(ctx, t, f.reason(), now);
                case TickResult.Problem p -> {
                    // Attempts count over the whole life of the task, not just consecutive
                    // problems.
                    t.setState(TaskState.RECOVERING);
                    t.incrementAttempts();
                    // onProblem fires before the give-up check, so the final problem is reported
                    // as well.
                    listener.onProblem(t, p.reason(), t.attempts());
                    if (t.attempts() > t.maxAttempts()) {
                        fail(ctx, t, p.reason() + " (gave up after " + t.maxAttempts() + " attempts)", now);
                    } else if (t.recover(ctx, p.reason())) {
                        t.setState(TaskState.EXECUTING);
                    } else {
                        fail(ctx, t, p.reason() + " (recovery impossible)", now);
                    }
                }
            }
        } catch (RuntimeException e) {
            // Any exception from the task, including an illegal state transition, ends the task as
            // failed instead of leaving the tick.
            fail(ctx, t, "internal error: " + e.getClass().getSimpleName(), now);
        }
    }

    // --- internals ---------------------------------------------------------

    private void startNext(C ctx, long now) {
        Task<C> t = queue.pollFirst();
        // foreground preempts background work
        if (background != null) {
            safeStop(ctx, background);
        }
        Optional<String> blocked;
        try {
            blocked = t.checkStart(ctx);
        } catch (RuntimeException e) {
            blocked = Optional.of("internal error: " + e.getClass().getSimpleName());
        }
        if (blocked.isPresent()) {
            // entering the failure path drops queued follow-ups
            current = t;
            fail(ctx, t, blocked.get(), now);
            return;
        }
        current = t;
        t.setState(TaskState.EXECUTING);
        t.markStarted(now);
        try {
            t.start(ctx);
        } catch (RuntimeException e) {
            fail(ctx, t, "internal error: " + e.getClass().getSimpleName(), now);
            return;
        }
        listener.onStarted(t);
    }

    private void tickBackground(C ctx, long now, boolean combatActive) {
        if (background == null || combatActive) {
            return;
        }
        // Only a fresh background task is started here. After that it is ticked on every tick with
        // no foreground work and no combat.
        if (background.state() == TaskState.IDLE) {
            startBackground(ctx, background, now);
        }
        try {
            // The result is ignored, so a background task never completes or fails through the
            // manager.
            background.tick(ctx);
        } catch (RuntimeException e) {
            // background work must never wedge the tick loop
        }
    }

    private void startBackground(C ctx, Task<C> task, long now) {
        // A task already EXECUTING keeps its startedAt, but start is still called on every resume,
        // so background tasks must tolerate repeated starts.
        if (task.state() != TaskState.EXECUTING) {
            // an idle task enters EXECUTING before it starts
            if (task.state() == TaskState.IDLE) {
                task.setState(TaskState.EXECUTING);
            }
            task.markStarted(now);
        }
        task.start(ctx);
    }

    private void fail(C ctx, Task<C> t, String reason, long now) {
        current = null;
        safeStop(ctx, t);
        finish(t, TaskState.FAILED, reason, now);
        // a failed step means a plan prerequisite broke: drop the remaining queue
        int dropped = queue.size();
        while (!queue.isEmpty()) {
            finish(queue.pollFirst(), TaskState.CANCELLED, "previous step failed", now);
        }
        listener.onFailed(t, reason, dropped);
        // The queue is empty at this point, so background work resumes right away.
        if (background != null) {
            startBackground(ctx, background, now);
        }
    }

    private void finish(Task<C> t, TaskState state, String outcome, long now) {
        if (t.state() != state) {
            // an idle task passes through EXECUTING when it cannot reach the end state directly
            if (!t.state().canTransitionTo(state) && t.state() == TaskState.IDLE) {
                t.setState(TaskState.EXECUTING);
            }
            t.setState(state);
        }
        t.setOutcome(outcome);
        // History is newest-first, and the oldest records are dropped beyond historySize.
        history.addFirst(new TaskRecord(t.id(), t.describe(), state, outcome, t.startedAt(), now));
        while (history.size() > historySize) {
            history.pollLast();
        }
    }

    private void reportMilestone(Task<C> t) {
        double f = t.progressFraction();
        if (f < 0) return;
        // Rounds down to quarters, e.g. f = 0.6 gives floor(2.4) = 2, so 50. f = 1.0 gives 100,
        // which is never reported.
        int pct = (int) Math.floor(f * 4) * 25; // 25/50/75%
        // Only a rise is reported, and a jump from 0.1 to 0.8 reports just 75, skipping 25 and 50.
        if (pct > t.lastMilestone() && pct > 0 && pct < 100) {
            t.setLastMilestone(pct);
            listener.onMilestone(t, pct);
        }
    }

    private void safeStop(C ctx, Task<C> t) {
        try {
            t.stop(ctx);
        } catch (RuntimeException e) {
            // releasing resources must not mask the lifecycle outcome
        }
    }

    /** Reloads history, keeping at most {@code historySize} records. */
    public void restoreHistory(List<TaskRecord> records) {
        history.clear();
        for (TaskRecord r : records) {
            // Records keep the given order, so they must be newest-first to match live history.
            // Any past historySize are dropped.
            if (history.size() >= historySize) break;
            history.addLast(r);
        }
    }
}
