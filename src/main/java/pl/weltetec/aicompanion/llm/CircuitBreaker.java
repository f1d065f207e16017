package pl.weltetec.aicompanion.llm;

/**
 * Classic closed / open / half-open breaker, deliberately free of {@code System.currentTimeMillis}:
 * the caller supplies a clock, so tests can drive open → half-open → closed deterministically.
 *
 * <p>Deterministic-only failures (JSON contract, oversized output) are neutral — they must not
 * trip the breaker or block recovery. Only backend availability failures open it.</p>
 */
public final class CircuitBreaker {

    public enum State { CLOSED, OPEN, HALF_OPEN }

    private final int threshold;
    private final long openMs;
    private final java.util.function.LongSupplier clock;

    private State state = State.CLOSED;
    private int failures;
    private long openedAt;
    private boolean probeInFlight;

    public CircuitBreaker(int failureThreshold, long openMs, java.util.function.LongSupplier clock) {
        // A threshold of zero or less is raised to 1, so one failure still opens the breaker. A
        // negative openMs becomes 0, so an opened breaker turns half-open on the very next check.
        this.threshold = Math.max(1, failureThreshold);
        this.openMs = Math.max(0, openMs);
        this.clock = clock;
    }

    /** True if a request may proceed. In half-open only a single probe is admitted at a time. */
    public synchronized boolean tryAcquire() {
        // The move to half-open happens lazily, on the first acquire after openMs has passed.
        // Clearing probeInFlight here lets exactly one probe through.
        if (state == State.OPEN && clock.getAsLong() - openedAt >= openMs) {
            state = State.HALF_OPEN;
            probeInFlight = false;
        }
        return switch (state) {
            case CLOSED -> true;
            case OPEN -> false;
            case HALF_OPEN -> {
                if (probeInFlight) yield false;
                probeInFlight = true;
                yield true;
            }
        };
    }

    public synchronized void onSuccess() {
        failures = 0;
        state = State.CLOSED;
        probeInFlight = false;
    }

    /** Backend availability failure. */
    public synchronized void onFailure() {
        failures++;
        // In half-open, a single failure reopens the breaker and restarts the open period,
        // whatever the failure count is.
        if (state == State.HALF_OPEN || failures >= threshold) {
            state = State.OPEN;
            openedAt = clock.getAsLong();
            probeInFlight = false;
        }
    }

    /** Deterministic / non-backend outcome — neither counts toward opening nor resets a failure streak. */
    public synchronized void onNeutral() {
        // Frees the half-open probe slot, so the next request can probe instead of being refused
        // forever.
        probeInFlight = false;
    }

    public synchronized State state() {
        // Reports HALF_OPEN without changing state, so reading the state never uses up the probe
        // slot.
        if (state == State.OPEN && clock.getAsLong() - openedAt >= openMs) return State.HALF_OPEN;
        return state;
    }

    public synchronized void reset() {
        onSuccess();
    }
}
