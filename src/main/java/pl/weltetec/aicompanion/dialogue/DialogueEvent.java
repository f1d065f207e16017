package pl.weltetec.aicompanion.dialogue;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A normalized, structured dialogue event. Facts are short already-whitelisted
 * strings (resource ids, tool/dimension names, counts rendered by the caller) so
 * that both the template renderer and the LLM can only speak about data that was
 * deliberately allowed in. Cap at 16 facts of 120 chars each.
 */
public record DialogueEvent(DialogueEventType type, Map<String, String> facts) {

    public static Builder of(DialogueEventType type) {
        return new Builder(type);
    }

    /**
     * A missing fact reads as an empty string, never null, so templates can substitute it without
     * a null check.
     */
    public String fact(String key) {
        return facts.getOrDefault(key, "");
    }

    /** Compact JSON view for the LLM: {"event":"RESOURCE_DISCOVERED","resource":"minecraft:iron_ore",...}. */
    public JsonObject toJson(String personalityId, String language) {
        JsonObject o = new JsonObject();
        o.addProperty("event", type.name());
        // Facts are written first, so a fact keyed "personality_id" or "language" is overwritten
        // by the later properties, and a fact keyed "event" replaces the type name.
        facts.forEach(o::addProperty);
        o.addProperty("personality_id", personalityId);
        o.addProperty("language", language);
        return o;
    }

    public static final class Builder {
        private final DialogueEventType type;
        private final Map<String, String> facts = new LinkedHashMap<>();

        Builder(DialogueEventType type) {
            this.type = type;
        }

        public Builder put(String k, Object v) {
            // Null values are skipped. Once 16 facts are stored, every later put is ignored, even
            // one that would replace an existing key. A 150-char value keeps only its first 120
            // chars.
            if (v != null && facts.size() < 16) {
                String s = String.valueOf(v);
                facts.put(k, s.length() > 120 ? s.substring(0, 120) : s);
            }
            return this;
        }

        public DialogueEvent build() {
            // LinkedHashMap keeps insertion order, so the JSON fields follow the order of the put
            // calls.
            return new DialogueEvent(type, Collections.unmodifiableMap(facts));
        }
    }
}
