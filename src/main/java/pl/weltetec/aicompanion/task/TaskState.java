package pl.weltetec.aicompanion.task;

import java.util.EnumSet;
import java.util.Set;

/**
 * Lifecycle of a single autonomous task. Legal transitions are enforced when a task's
 * state changes, so tasks can never skip states (e.g. jump from {@code IDLE} to
 * {@code COMPLETED} without ever executing).
 */
public enum TaskState {
    IDLE,
    PLANNING,
    EXECUTING,
    PAUSED,
    RECOVERING,
    COMPLETED,
    FAILED,
    CANCELLED;

    public boolean isTerminal() {
        return this == COMPLETED || this == FAILED || this == CANCELLED;
    }

    public Set<TaskState> allowedNext() {
        return switch (this) {
            // IDLE can fail or be cancelled directly, but it must pass through EXECUTING before it
            // can reach COMPLETED.
            case IDLE -> EnumSet.of(PLANNING, EXECUTING, CANCELLED, FAILED);
            case PLANNING -> EnumSet.of(EXECUTING, FAILED, CANCELLED);
            case EXECUTING -> EnumSet.of(PAUSED, RECOVERING, COMPLETED, FAILED, CANCELLED);
            case PAUSED -> EnumSet.of(EXECUTING, CANCELLED, FAILED);
            case RECOVERING -> EnumSet.of(EXECUTING, FAILED, CANCELLED);
            // Terminal states allow no move, so setState throws on any change once a task has
            // ended.
            case COMPLETED, FAILED, CANCELLED -> EnumSet.noneOf(TaskState.class);
        };
    }

    public boolean canTransitionTo(TaskState next) {
        return allowedNext().contains(next);
    }
}
