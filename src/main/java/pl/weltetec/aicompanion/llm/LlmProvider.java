package pl.weltetec.aicompanion.llm;

/**
 * A swappable backend. Implementations perform one HTTP round-trip per {@link #complete} call and
 * report failures as {@link LlmException}. Retries, limits, and the breaker live in {@link LlmService}, not here.
 */
public interface LlmProvider {

    /** Short, stable name for logs. */
    String name();

    /**
     * Failures should be thrown as LlmException. LlmService turns any RuntimeException into a
     * non-retried, breaker-neutral BAD_RESPONSE.
     */
    LlmResponse complete(LlmRequest request) throws LlmException;
}
