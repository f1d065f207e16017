package pl.weltetec.aicompanion.llm;

/**
 * Typed failure; {@link #getMessage()} is a short, human-readable description built by the throwing site.
 */
public class LlmException extends Exception {

    /**
     * retryable decides whether LlmService retries after backoff; isBackendFailure decides whether
     * the breaker counts the failure. The two differ: HTTP_ERROR counts toward the breaker but is
     * never retried.
     */
    public enum Kind {
        DISABLED(false),        // NONE provider / disabled
        CIRCUIT_OPEN(false),    // breaker is open
        RATE_LIMITED(false),    // local rate limit or full request queue
        CANCELLED(false),       // caller cancelled (task gone / disconnect)
        TIMEOUT(true),          // backend timed out
        UNAVAILABLE(true),      // connect refused / backend down
        HTTP_ERROR(false),      // non-retriable 4xx (bad model, auth, bad request) or invalid URL
        SERVER_ERROR(true),     // 5xx or backend 429
        BAD_RESPONSE(false),    // malformed JSON / missing fields
        BLOCKED(false),         // prompt or response blocked by safety filter
        TOO_LARGE(false);       // prompt or response over a configured limit

        public final boolean retryable;

        Kind(boolean retryable) {
            this.retryable = retryable;
        }
    }

    private final Kind kind;

    public LlmException(Kind kind, String safeMessage) {
        super(safeMessage);
        this.kind = kind;
    }

    public LlmException(Kind kind, String safeMessage, Throwable cause) {
        super(safeMessage, cause);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    /** True only for backend-availability failures that should trip the circuit breaker. */
    public boolean isBackendFailure() {
        return switch (kind) {
            // A backend 429 arrives as SERVER_ERROR, so it is both retried and counted. A local
            // RATE_LIMITED is neither.
            case TIMEOUT, UNAVAILABLE, HTTP_ERROR, SERVER_ERROR -> true;
            default -> false; // deterministic contract failures must not open the breaker
        };
    }
}
