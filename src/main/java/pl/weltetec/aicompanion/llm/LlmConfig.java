package pl.weltetec.aicompanion.llm;

/**
 * Immutable LLM backend configuration. Carries no secret material: {@link #apiKeyEnv} is the
 * <em>name</em> of an environment variable whose value is resolved at call time by {@link #resolveApiKey()}.
 * Diagnostics therefore only ever see the variable name or a boolean "set/unset" state.
 */
public record LlmConfig(
        ProviderType provider,
        String baseUrl,
        String model,
        String apiKeyEnv,
        int timeoutMs,
        int maxOutputTokens,
        double temperature,
        String thinkingLevel,
        int maxRetries,
        int maxRequestsPerMinute,
        int maxConcurrent,
        int circuitFailureThreshold,
        int circuitOpenMs,
        int maxPromptChars,
        int maxResponseChars,
        boolean jsonMode,
        boolean diagnosticLogging) {

    public enum ProviderType {
        NONE, OLLAMA, OPENAI_COMPATIBLE, GEMINI;

        public static ProviderType parse(String s) {
            try {
                // Matching is trimmed and case-insensitive. Unknown names and null (the NPE from
                // trim) both fall back to NONE.
                return ProviderType.valueOf(s.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (RuntimeException e) {
                return NONE;
            }
        }
    }

    /** Per-provider sensible defaults; callers override individual fields. */
    public static LlmConfig defaultsFor(ProviderType type) {
        return switch (type) {
            // Arguments are positional and must follow the record component order exactly. The
            // NONE values are placeholders; LlmService treats NONE as disabled and never calls a
            // backend.
            case NONE -> new LlmConfig(type, "", "", "", 1_000, 1, 0.0, "", 0, 0, 1, 1, 1_000, 1_000, 1_000, false, false);
            case OLLAMA -> new LlmConfig(type, "http://localhost:11434", "qwen2.5:7b-instruct", "",
                    30_000, 800, 0.4, "", 1, 20, 1, 3, 60_000, 12_000, 8_000, true, false);
            case OPENAI_COMPATIBLE -> new LlmConfig(type, "http://localhost:8317/v1", "gemini-3.8-flash", "OPENAI_API_KEY",
                    30_000, 800, 0.4, "", 1, 20, 1, 3, 60_000, 12_000, 8_000, true, false);
            case GEMINI -> new LlmConfig(type, "https://generativelanguage.googleapis.com/v1beta", "gemini-3.8-flash",
                    "GEMINI_API_KEY", 30_000, 1024, 0.4, "low", 1, 20, 1, 3, 60_000, 12_000, 8_000, true, false);
        };
    }

    /** Resolves the API key from the environment at call time. Never cached, never logged. */
    public String resolveApiKey() {
        if (apiKeyEnv == null || apiKeyEnv.isBlank()) return "";
        // The variable name and its value are both trimmed. An unset or blank name yields "",
        // which makes providers skip the auth header.
        String v = System.getenv(apiKeyEnv.trim());
        return v == null ? "" : v.trim();
    }

    /** Safe, secret-free description for diagnostics: env-var name and set/unset state only. */
    public String describe() {
        // resolveApiKey is called only to test for emptiness. The key value never enters the
        // returned string.
        String keyState = (apiKeyEnv == null || apiKeyEnv.isBlank())
                ? "no key"
                : (resolveApiKey().isEmpty() ? "env " + apiKeyEnv + " not set" : "env " + apiKeyEnv + " set");
        return provider + " " + model + " @ " + baseUrl + " (" + keyState + ", timeout " + timeoutMs + "ms)";
    }
}
