/*
 * Turns a provider-agnostic LlmRequest into a Gemini generateContent JSON body, posts it through
 * the inherited postJson, and reduces the reply to an LlmResponse. complete starts its timer
 * before building the body and stops it once postJson returns, so the reported latency covers
 * serialization and the network round-trip but not parsing. buildBody and parse are
 * package-private and read nothing but config and their arguments, so either can be run on its own
 * without a network call. Failures come out as LlmException kinds, which lets LlmService handle
 * blocked or malformed replies differently from outages.
 */
package pl.weltetec.aicompanion.llm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Google Gemini via the Generative Language API {@code generateContent} endpoint. Implements
 * {@code systemInstruction}, role-tagged {@code contents}, {@code generationConfig}
 * ({@code maxOutputTokens}/{@code temperature}/{@code responseMimeType}/{@code responseJsonSchema}),
 * optional {@code thinkingConfig}, and defensive parsing of blocked / empty / thought-only responses.
 */
public final class GeminiProvider extends HttpJsonProvider {

    public GeminiProvider(LlmConfig config) {
        super(config);
    }

    @Override
    public String name() {
        return "gemini";
    }

    @Override
    public LlmResponse complete(LlmRequest request) throws LlmException {
        long start = System.nanoTime();
        JsonObject body = buildBody(request);

        Map<String, String> headers = new HashMap<>();
        // The key is read from the environment on every call; when it resolves to empty, no auth
        // header is sent at all rather than an empty one.
        String key = config.resolveApiKey();
        if (!key.isEmpty()) {
            headers.put("x-goog-api-key", key);
        }

        // trimSlash prevents a doubled slash: a base of ".../v1beta/" and model "m" give
        // ".../v1beta/models/m:generateContent".
        String url = trimSlash(config.baseUrl()) + "/models/" + config.model() + ":generateContent";
        JsonObject resp = postJson(url, body, headers);
        // The nanosecond difference is truncated to whole milliseconds, so 1,999,999 ns reports as
        // 1 ms.
        return parse(resp, (System.nanoTime() - start) / 1_000_000L);
    }

    JsonObject buildBody(LlmRequest request) {
        JsonObject body = new JsonObject();
        // A null or blank system prompt omits systemInstruction entirely instead of sending an
        // empty part.
        if (request.systemPrompt() != null && !request.systemPrompt().isBlank()) {
            body.add("systemInstruction", partsOf(request.systemPrompt()));
        }
        JsonArray contents = new JsonArray();
        for (LlmRequest.Message m : request.messages()) {
            JsonObject c = partsOf(m.text());
            // Every role other than USER becomes "model", Gemini's name for assistant turns;
            // messages keep their list order.
            c.addProperty("role", m.role() == LlmRequest.Role.USER ? "user" : "model");
            contents.add(c);
        }
        body.add("contents", contents);

        JsonObject gen = new JsonObject();
        // The per-request limit is capped by config: a request for 2000 with a config of 1024
        // sends 1024, and a request of 0 also sends 1024.
        gen.addProperty("maxOutputTokens", outputTokens(request));
        gen.addProperty("temperature", config.temperature());
        // JSON output needs both the request and config to ask for it; a schema is only attached
        // alongside the JSON mime type, never on its own.
        if (request.expectJson() && config.jsonMode()) {
            gen.addProperty("responseMimeType", "application/json");
            if (request.jsonSchema() != null) {
                gen.add("responseJsonSchema", request.jsonSchema());
            }
        }
        // thinkingConfig is added only for a non-blank level, so configs with an empty
        // thinkingLevel send no thinking block.
        if (config.thinkingLevel() != null && !config.thinkingLevel().isBlank()) {
            JsonObject thinking = new JsonObject();
            thinking.addProperty("thinkingLevel", config.thinkingLevel());
            gen.add("thinkingConfig", thinking);
        }
        body.add("generationConfig", gen);
        return body;
    }

    /**
     * Builds the {"parts":[{"text":...}]} shape shared by systemInstruction and each contents
     * entry; callers add a role afterwards where needed.
     */
    private static JsonObject partsOf(String text) {
        JsonObject o = new JsonObject();
        JsonArray parts = new JsonArray();
        JsonObject p = new JsonObject();
        p.addProperty("text", text);
        parts.add(p);
        o.add("parts", parts);
        return o;
    }

    LlmResponse parse(JsonObject resp, long latencyMs) throws LlmException {
        // Prompt-level blocking is checked before candidates, so it takes precedence over any
        // candidate content; BLOCKED is not a backend failure, so the breaker is left untouched.
        if (resp.has("promptFeedback") && resp.getAsJsonObject("promptFeedback").has("blockReason")) {
            throw new LlmException(LlmException.Kind.BLOCKED,
                    "prompt blocked: " + resp.getAsJsonObject("promptFeedback").get("blockReason").getAsString());
        }
        JsonArray candidates = resp.has("candidates") && resp.get("candidates").isJsonArray()
                ? resp.getAsJsonArray("candidates") : null;
        if (candidates == null || candidates.isEmpty()) {
            throw new LlmException(LlmException.Kind.BAD_RESPONSE, "no candidates in response");
        }
        // Only the first candidate is read; any others are ignored.
        JsonObject cand = candidates.get(0).getAsJsonObject();
        // A missing finishReason becomes "", which is passed through unchanged to LlmResponse.
        String finish = cand.has("finishReason") ? cand.get("finishReason").getAsString() : "";

        StringBuilder text = new StringBuilder();
        if (cand.has("content") && cand.getAsJsonObject("content").has("parts")) {
            for (JsonElement el : cand.getAsJsonObject("content").getAsJsonArray("parts")) {
                JsonObject part = el.getAsJsonObject();
                // Parts flagged thought:true are skipped so reasoning text never reaches the
                // caller; the remaining text parts are joined with no separator, e.g. "Hel" and
                // "lo" give "Hello".
                boolean thought = part.has("thought") && part.get("thought").getAsBoolean();
                if (!thought && part.has("text")) {
                    text.append(part.get("text").getAsString());
                }
            }
        }
        // A thought-only reply also lands here. Safety-related finish reasons map to BLOCKED;
        // anything else, such as MAX_TOKENS, gives BAD_RESPONSE "empty response
        // (finishReason=MAX_TOKENS)".
        if (text.isEmpty()) {
            if ("SAFETY".equals(finish) || "PROHIBITED_CONTENT".equals(finish) || "BLOCKLIST".equals(finish)) {
                throw new LlmException(LlmException.Kind.BLOCKED, "response blocked: " + finish);
            }
            throw new LlmException(LlmException.Kind.BAD_RESPONSE, "empty response (finishReason=" + finish + ")");
        }

        int in = 0;
        int out = 0;
        // Missing usage data leaves both counts at 0, as LlmResponse documents.
        if (resp.has("usageMetadata")) {
            JsonObject u = resp.getAsJsonObject("usageMetadata");
            in = u.has("promptTokenCount") ? u.get("promptTokenCount").getAsInt() : 0;
            out = u.has("candidatesTokenCount") ? u.get("candidatesTokenCount").getAsInt() : 0;
        }
        // The version the server reports is preferred over the configured model name.
        String model = resp.has("modelVersion") ? resp.get("modelVersion").getAsString() : config.model();
        return new LlmResponse(text.toString(), model, latencyMs, in, out, finish);
    }
}
