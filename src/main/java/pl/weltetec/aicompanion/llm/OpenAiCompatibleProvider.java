/*
 * Sends a chat request to an OpenAI-style /chat/completions endpoint and converts the first choice
 * of the reply into an LlmResponse. complete adds an optional bearer header and posts the body
 * from buildBody through the inherited postJson. It rejects the reply if it has an error field,
 * lacks a non-empty choices array, has null or missing message content, or has blank text. Usage
 * counts, the finish reason and the model name are optional in the reply. When they are absent
 * they fall back to 0, an empty string and the configured model.
 */
package pl.weltetec.aicompanion.llm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * {@code POST {baseUrl}/chat/completions}. The API key is optional; the
 * Authorization header is sent only when a key is configured.
 */
public final class OpenAiCompatibleProvider extends HttpJsonProvider {

    public OpenAiCompatibleProvider(LlmConfig config) {
        super(config);
    }

    @Override
    public String name() {
        return "openai-compatible";
    }

    @Override
    public LlmResponse complete(LlmRequest request) throws LlmException {
        long start = System.nanoTime();
        String url = trimSlash(config.baseUrl()) + "/chat/completions";

        Map<String, String> headers = new HashMap<>();
        String key = config.resolveApiKey();
        // An empty key means no Authorization header is sent at all.
        if (!key.isEmpty()) {
            headers.put("Authorization", "Bearer " + key);
        }

        JsonObject json = postJson(url, buildBody(request), headers);

        if (json.has("error")) {
            JsonElement err = json.get("error");
            // error may be an object with a message or some other JSON value; in the latter case
            // its raw JSON text is used, so "error": "quota" yields the text with its quotes
            // included.
            String message = err.isJsonObject() && err.getAsJsonObject().has("message")
                    ? err.getAsJsonObject().get("message").getAsString()
                    : err.toString();
            throw new LlmException(LlmException.Kind.HTTP_ERROR, abbreviate(message, 200));
        }
        if (!json.has("choices") || !json.get("choices").isJsonArray()
                || json.getAsJsonArray("choices").isEmpty()) {
            throw new LlmException(LlmException.Kind.BAD_RESPONSE, "no choices");
        }

        // Only the first choice is read; any further choices are ignored.
        JsonObject choice = json.getAsJsonArray("choices").get(0).getAsJsonObject();
        JsonObject message = choice.has("message") ? choice.getAsJsonObject("message") : null;
        // A JSON null content counts as missing, so getAsString is never called on a null element.
        if (message == null || !message.has("content") || message.get("content").isJsonNull()) {
            throw new LlmException(LlmException.Kind.BAD_RESPONSE, "missing message content");
        }
        String text = message.get("content").getAsString();
        if (text.isBlank()) {
            throw new LlmException(LlmException.Kind.BAD_RESPONSE, "empty response");
        }

        int in = 0;
        int out = 0;
        // usage is read only when it is an object; either counter that is missing stays 0.
        if (json.has("usage") && json.get("usage").isJsonObject()) {
            JsonObject usage = json.getAsJsonObject("usage");
            in = usage.has("prompt_tokens") ? usage.get("prompt_tokens").getAsInt() : 0;
            out = usage.has("completion_tokens") ? usage.get("completion_tokens").getAsInt() : 0;
        }
        // A JSON null finish_reason is treated like an absent one and becomes an empty string.
        String reason = choice.has("finish_reason") && !choice.get("finish_reason").isJsonNull()
                ? choice.get("finish_reason").getAsString() : "";
        // A model name reported by the server takes precedence over the configured one.
        String model = json.has("model") ? json.get("model").getAsString() : config.model();

        // Latency in milliseconds since the nanoTime start, including body building, the HTTP call
        // and parsing.
        long latency = (System.nanoTime() - start) / 1_000_000L;
        return new LlmResponse(text, model, latency, in, out, reason);
    }

    JsonObject buildBody(LlmRequest request) {
        JsonObject body = new JsonObject();
        body.addProperty("model", config.model());

        JsonArray msgs = new JsonArray();
        if (request.systemPrompt() != null && !request.systemPrompt().isBlank()) {
            msgs.add(msg("system", request.systemPrompt()));
        }
        for (LlmRequest.Message m : request.messages()) {
            // Any role other than USER maps to assistant; a null or blank system prompt is omitted
            // entirely.
            msgs.add(msg(m.role() == LlmRequest.Role.USER ? "user" : "assistant", m.text()));
        }
        body.add("messages", msgs);

        // The output budget goes into max_tokens and temperature sits at the top level, unlike the
        // Ollama body, which nests them under options.
        body.addProperty("max_tokens", outputTokens(request));
        body.addProperty("temperature", config.temperature());
        // response_format is added only when the request expects JSON and the configuration allows
        // JSON mode; request.jsonSchema() is not read in this body.
        if (request.expectJson() && config.jsonMode()) {
            // Plain json_object mode, not the strict json_schema variant.
            JsonObject rf = new JsonObject();
            rf.addProperty("type", "json_object");
            body.add("response_format", rf);
        }
        return body;
    }

    private static JsonObject msg(String role, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("role", role);
        o.addProperty("content", content);
        return o;
    }
}
