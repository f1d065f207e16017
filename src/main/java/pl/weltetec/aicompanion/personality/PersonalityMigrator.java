package pl.weltetec.aicompanion.personality;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/** Brings personality JSON from older {@code schema_version}s up to {@link PersonalityProfile#CURRENT_SCHEMA}.
 *  Runs on the raw {@link JsonObject}, so files written by older versions of the mod keep loading.
 *  Unknown fields are preserved. */
public final class PersonalityMigrator {

    /** v1 stored the tone axes as top-level fields instead of a {@code values} object. */
    private static final Map<String, String> V1_VALUE_RENAMES = Map.ofEntries(
            Map.entry("humour", "humor"), Map.entry("humor", "humor"),
            Map.entry("formality", "formality"), Map.entry("sarcasm", "sarcasm"),
            Map.entry("curiosity", "curiosity"), Map.entry("friendliness", "friendliness"),
            Map.entry("assertiveness", "assertiveness"), Map.entry("expressiveness", "emotional_expressiveness"),
            Map.entry("initiative", "initiative"), Map.entry("risk", "risk_tolerance"),
            Map.entry("verbosity", "verbosity"));

    /** v1 line pools lived at the profile root under their own field names. */
    private static final Map<String, String> V1_LINE_RENAMES = Map.of(
            "greetings", "greeting", "farewells", "farewell",
            "combat_callouts", "combat", "mining_reactions", "mining",
            "discovery_reactions", "discovery", "failure_reactions", "failure",
            "idle_lines", "idle", "easter_eggs", "easter_egg");

    private PersonalityMigrator() {}

    /** Version declared by the JSON, treating an absent {@code schema_version} as the legacy v1 format. */
    public static int versionOf(JsonObject o) {
        JsonElement v = o.get("schema_version");
        // A missing or non-primitive schema_version means v1. A primitive that does not parse as
        // an int, such as "two", yields -1.
        if (v == null || !v.isJsonPrimitive()) return 1;
        try {
            return v.getAsInt();
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Returns a migrated copy; the input is never mutated so callers can report the original on failure. */
    public static JsonObject migrate(JsonObject in, List<String> notes) {
        int v = versionOf(in);
        JsonObject o = in.deepCopy();

        // Only v1 is rewritten; any other version, including -1, comes back as an unchanged copy.
        if (v == 1) {
            // "name" was the v1 display-name field.
            if (o.has("name") && !o.has("display_name")) {
                o.add("display_name", o.remove("name"));
            }

            // An existing values object is reused, so entries already nested there are kept unless
            // a root field of the same name overwrites them.
            JsonObject values = o.has("values") && o.get("values").isJsonObject()
                    ? o.getAsJsonObject("values") : new JsonObject();
            // Identity entries such as humor -> humor still move a root-level number into values.
            for (var rename : V1_VALUE_RENAMES.entrySet()) {
                if (o.has(rename.getKey()) && o.get(rename.getKey()).isJsonPrimitive()) {
                    // Only primitives move; a root-level object or array with the same name stays
                    // at the root.
                    values.add(rename.getValue(), o.remove(rename.getKey()));
                }
            }
            o.add("values", values);

            JsonObject lines = o.has("lines") && o.get("lines").isJsonObject()
                    ? o.getAsJsonObject("lines") : new JsonObject();
            for (var rename : V1_LINE_RENAMES.entrySet()) {
                // Only arrays move; a non-array field of the same name stays at the root.
                if (o.has(rename.getKey()) && o.get(rename.getKey()).isJsonArray()) {
                    JsonArray arr = o.remove(rename.getKey()).getAsJsonArray();
                    lines.add(rename.getValue(), arr);
                }
            }
            o.add("lines", lines);

            o.addProperty("schema_version", PersonalityProfile.CURRENT_SCHEMA);
            notes.add("migrated schema 1 -> " + PersonalityProfile.CURRENT_SCHEMA);
        }
        return o;
    }
}
