package pl.weltetec.aicompanion.task;

/** What a {@link Task#tick} call reports back to the {@link TaskManager}. */
public sealed interface TickResult {

    /** Keep working. */
    record Continue() implements TickResult {
    }

    /** Step complete; carries a short player-facing summary. */
    record Success(String summary) implements TickResult {
    }

    /** Unrecoverable: the manager cancels remaining work and reports the reason. */
    record Fail(String reason) implements TickResult {
    }

    /**
     * Recoverable problem (path blocked, no materials, target lost, stuck): the manager
     * moves the task to {@code RECOVERING} and calls {@link Task#recover}; the retry
     * budget bounds the loop.
     */
    record Problem(String reason) implements TickResult {
    }

    /**
     * One shared instance serves every tick, because Continue has no fields.
     */
    TickResult CONTINUE = new Continue();

    static TickResult success(String summary) {
        return new Success(summary);
    }

    static TickResult fail(String reason) {
        return new Fail(reason);
    }

    /**
     * Each problem uses up one attempt of the task's maxAttempts budget.
     */
    static TickResult problem(String reason) {
        return new Problem(reason);
    }
}
