package pl.weltetec.aicompanion.task;

import java.util.Optional;

import pl.weltetec.aicompanion.plan.PlanStep;

/**
 * One unit of companion work with a recoverable lifecycle. Subclasses implement
 * {@link #start}/{@link #tick}; the {@link TaskManager} owns state transitions,
 * timeouts and retries.
 *
 * @param <C> execution context
 */
public abstract class Task<C> {

    /**
     * One counter is shared by all Task subclasses. nextId() is synchronized so ids stay unique
     * even if tasks are built on several threads.
     */
    private static long nextId = 1;
    private final String id;
    protected final PlanStep step;

    private TaskState state = TaskState.IDLE;
    /**
     * Stays -1 until the manager starts the task, so history records of tasks cancelled in the
     * queue show -1.
     */
    private long startedAt = -1;
    private int attempts;
    private String progress = "";
    private String outcome = "";
    /**
     * The highest milestone already reported (0, 25, 50 or 75), so each milestone is reported at
     * most once.
     */
    private int lastMilestone;

    protected Task(PlanStep step) {
        this(nextId(), step);
    }

    protected Task(String id, PlanStep step) {
        this.id = id;
        this.step = step;
    }

    private static synchronized String nextId() {
        return "task-" + (nextId++);
    }

    public final String id() {
        return id;
    }

    public final PlanStep step() {
        return step;
    }

    public final TaskState state() {
        return state;
    }

    /** State is mutated only by the manager so that transitions stay legal. */
    final void setState(TaskState next) {
        // Setting the current state again is a no-op, not an error.
        if (state == next) return;
        // Throws for any move not listed in TaskState.allowedNext, including any move out of a
        // terminal state.
        if (!state.canTransitionTo(next)) {
            throw new IllegalStateException("illegal task transition " + state + " -> " + next + " for " + id);
        }
        state = next;
    }

    public final int attempts() {
        return attempts;
    }

    final void incrementAttempts() {
        attempts++;
    }

    final void markStarted(long now) {
        startedAt = now;
    }

    public final long startedAt() {
        return startedAt;
    }

    public final String progress() {
        return progress;
    }

    protected final void setProgress(String progress) {
        this.progress = progress;
    }

    /** Short result line recorded when the task ends. */
    public final String outcome() {
        return outcome;
    }

    final void setOutcome(String outcome) {
        this.outcome = outcome;
    }

    /** Optional progress signal in [0,1] for milestone reporting; negative when unknown. */
    public double progressFraction() {
        // This default opts out of milestone reporting.
        return -1.0;
    }

    /** Last reported milestone percentage. */
    int lastMilestone() {
        return lastMilestone;
    }

    void setLastMilestone(int lastMilestone) {
        this.lastMilestone = lastMilestone;
    }

    /** Time budget for this task in ticks; exceeding it fails the task with a reason. */
    public abstract long timeoutTicks();

    /** Recovery attempts allowed before the task gives up for good. Default 3. */
    public int maxAttempts() {
        // The manager fails the task on the problem that pushes attempts past this value, so 3
        // allows three recoveries and the fourth problem ends it.
        return 3;
    }

    /** Checked once immediately before {@link #start}; a present reason fails the task before it starts. */
    public Optional<String> checkStart(C ctx) {
        return Optional.empty();
    }

    /** Initial setup: pin goals, set targets. Called once, after pre-conditions pass. */
    public abstract void start(C ctx);

    /** Advances the task by one tick. */
    public abstract TickResult tick(C ctx);

    /** Checked before every {@link #tick}; a present reason fails the task without ticking. */
    public Optional<String> checkAbort(C ctx) {
        return Optional.empty();
    }

    /**
     * Repair a recoverable problem: re-target, invalidate a stale path, re-path, move a
     * bit, equip an alternative. Return true to retry; false to give up immediately.
     */
    public boolean recover(C ctx, String reason) {
        // This default always retries, which leaves maxAttempts as the only bound on the loop.
        return true;
    }

    /** Release goals/targets/pins. Called when the task ends. */
    public void stop(C ctx) {
    }

    /** Whether combat preempts this task (see {@link TaskManager}). */
    public boolean pausable() {
        return true;
    }

    /** Background tasks yield to real work and are restored after it. */
    public boolean isBackground() {
        return false;
    }

    /** Short description for HUD/history. */
    public String describe() {
        return step.describe();
    }
}
