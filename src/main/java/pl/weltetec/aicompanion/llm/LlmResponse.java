package pl.weltetec.aicompanion.llm;

/** Best-effort normalized result. Token counts are 0 when a provider omits them. */
public record LlmResponse(
        String text,
        String model,
        long latencyMs,
        int promptTokens,
        int outputTokens,
        String finishReason) {
}
