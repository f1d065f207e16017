package pl.weltetec.aicompanion.llm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Optional;

/**
 * Finds the first JSON object in a model reply, which may wrap it in prose or a code fence.
 * Braces inside JSON strings do not count; a candidate that does not parse is skipped.
 */
public final class JsonExtractor {

    private JsonExtractor() {}

    public static Optional<JsonObject> firstObject(String text) {
        if (text == null) return Optional.empty();
        for (int start = text.indexOf('{'); start >= 0; start = text.indexOf('{', start + 1)) {
            int end = matchingBrace(text, start);
            if (end < 0) continue;
            try {
                JsonElement el = JsonParser.parseString(text.substring(start, end + 1));
                if (el.isJsonObject()) return Optional.of(el.getAsJsonObject());
            } catch (RuntimeException e) {
                // Not valid JSON: try the next opening brace.
            }
        }
        return Optional.empty();
    }

    /** Index of the brace that closes the one at {@code start}, or -1. */
    private static int matchingBrace(String s, int start) {
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }
}
