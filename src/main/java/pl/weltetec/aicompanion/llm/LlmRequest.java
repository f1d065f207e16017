package pl.weltetec.aicompanion.llm;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * A provider-agnostic request. The {@link #systemPrompt} is sent as the provider's native
 * system field, and a single-turn question arrives as one {@link Role#USER} message.
 */
public record LlmRequest(
        String purpose,
        String systemPrompt,
        List<Message> messages,
        boolean expectJson,
        JsonObject jsonSchema,
        int maxOutputTokens) {

    public enum Role { USER, ASSISTANT }

    public record Message(Role role, String text) {
    }

    /** Single-turn request: the whole prompt is one user message. */
    public static LlmRequest of(String purpose, String system, String user, boolean expectJson, JsonObject schema) {
        // A maxOutputTokens of 0 means the configured output cap applies.
        return new LlmRequest(purpose, system, List.of(new Message(Role.USER, user)), expectJson, schema, 0);
    }

    /** Total characters across system prompt and all messages, for prompt-limit enforcement. */
    public int totalChars() {
        // A null system prompt counts as 0. Messages and their texts must be non-null. Lengths are
        // UTF-16 chars, not bytes or tokens.
        int n = systemPrompt == null ? 0 : systemPrompt.length();
        for (Message m : messages) n += m.text().length();
        return n;
    }
}
