/*
 * Sends one chat request to an Ollama server's /api/chat endpoint and turns the single
 * non-streamed reply into an LlmResponse. complete builds the body with buildBody and posts it
 * through the inherited postJson. It then checks the reply in a fixed order: an error field, a
 * missing message.content, then blank text. Only after those checks does it read the token counts
 * and the stop reason.
 */
package pl.weltetec.aicompanion.llm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Native Ollama {@code POST /api/chat}. Ollama puts sampling knobs under
 * {@code options} and JSON mode under a top-level {@code format}.
 */
public final class OllamaProvider extends HttpJsonProvider {

    public OllamaProvider(LlmConfig config) {
        super(config);
    }

    @Override
    public String name() {
        return "ollama";
    }

    @Override
    public LlmResponse complete(LlmRequest request) throws LlmException {
        long start = System.nanoTime();
        String url = trimSlash(config.baseUrl()) + "/api/chat";
        JsonObject body = buildBody(request);
        JsonObject json = postJson(url, body, Map.of());

        // The error field is checked first, so a reply carrying both an error and a message still
        // fails as HTTP_ERROR; its text goes through abbreviate with a limit of 200.
        if (json.has("error")) {
            throw new LlmException(LlmException.Kind.HTTP_ERROR,
                    "ollama: " + abbreviate(json.get("error").getAsString(), 200));
        }
        if (!json.has("message") || !json.getAsJsonObject("message").has("content")) {
            throw new LlmException(LlmException.Kind.BAD_RESPONSE, "missing message.content");
        }
        String text = json.getAsJsonObject("message").get("content").getAsString();
        if (text.isBlank()) {
            throw new LlmException(LlmException.Kind.BAD_RESPONSE, "empty response");
        }
        // Missing counters fall back to 0 and a missing done_reason to an empty string, so callers
        // cannot tell an absent count from a real zero.
        int in = json.has("prompt_eval_count") ? json.get("prompt_eval_count").getAsInt() : 0;
        int out = json.has("eval_count") ? json.get("eval_count").getAsInt() : 0;
        String reason = json.has("done_reason") ? json.get("done_reason").getAsString() : "";
        // Elapsed nanoseconds become whole milliseconds and cover body building, the HTTP call and
        // parsing; 1_250_400_000 ns gives 1250. The model reported is always the configured one.
        long latency = (System.nanoTime() - start) / 1_000_000L;
        return new LlmResponse(text, config.model(), latency, in, out, reason);
    }

    JsonObject buildBody(LlmRequest request) {
        JsonObject body = new JsonObject();
        body.addProperty("model", config.model());
        // stream is set to false so the server answers with one JSON object, which complete reads
        // as a whole.
        body.addProperty("stream", false);

        JsonArray msgs = new JsonArray();
        // A null or blank system prompt is left out; otherwise it goes first, ahead of the
        // conversation turns.
        if (request.systemPrompt() != null && !request.systemPrompt().isBlank()) {
            msgs.add(msg("system", request.systemPrompt()));
        }
        for (LlmRequest.Message m : request.messages()) {
            // Every role other than USER is sent as assistant.
            msgs.add(msg(m.role() == LlmRequest.Role.USER ? "user" : "assistant", m.text()));
        }
        body.add("messages", msgs);

        // A format key is sent only when the request expects JSON and the configuration enables
        // JSON mode; if either is off, the body has no format at all.
        if (request.expectJson() && config.jsonMode()) {
            // A schema object is a structured-output constraint; otherwise
            // the generic "format": "json" applies.
            if (request.jsonSchema() != null) {
                body.add("format", request.jsonSchema());
            } else {
                body.addProperty("format", "json");
            }
        }

        // Sampling settings are nested under options, and num_predict carries the output token
        // budget from outputTokens.
        JsonObject options = new JsonObject();
        options.addProperty("temperature", config.temperature());
        options.addProperty("num_predict", outputTokens(request));
        body.add("options", options);
        return body;
    }

    private static JsonObject msg(String role, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("role", role);
        o.addProperty("content", content);
        return o;
    }
}
