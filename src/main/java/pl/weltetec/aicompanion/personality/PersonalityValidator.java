/*
 * Checks a fully merged personality JSON object field by field and builds a PersonalityProfile
 * from it only when no check failed. validate gathers every problem into one error list instead of
 * stopping at the first one. Its small readers (str, num, stringList, enumOf, readValues) return
 * defaults or empty values on bad input, so the later checks still run. Warnings, such as unknown
 * keys or unknown line categories, never block a profile, and Result.ok() is true exactly when a
 * profile was built.
 */
package pl.weltetec.aicompanion.personality;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Validates a resolved personality JSON object and, when it is acceptable, builds
 * a {@link PersonalityProfile}. Custom profiles are untrusted: every value is
 * range-checked, text is length-limited and rejected if it contains formatting
 * codes, and an unusable profile yields errors with no profile attached.
 */
public final class PersonalityValidator {

    /**
     * Ids are a lowercase letter or digit followed by 1 to 31 more lowercase letters, digits,
     * underscores or hyphens, giving 2 to 32 characters: "a" fails and "ab" passes.
     * PersonalityRegistry applies the same pattern before resolving inheritance.
     */
    public static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9_-]{1,31}");
    /**
     * Two or three lowercase letters, optionally followed by a hyphen and two uppercase letters:
     * "en" and "pl-PL" match, while "pl_pl" and "PL" do not.
     */
    private static final Pattern LANG = Pattern.compile("[a-z]{2,3}(-[A-Z]{2})?");

    /**
     * Every schema-v2 key the validator understands. Anything outside this set is
     * a typo or a stale field: it is accepted but reported as a warning rather
     * than silently dropped.
     */
    private static final Set<String> KNOWN_KEYS = Set.of(
            "schema_version", "id", "extends", "display_name", "description",
            "language", "traits", "communication_style", "vocabulary", "values",
            "attitude_owner", "attitude_strangers", "combat_behavior",
            "exploration_behavior", "speech_level", "lines", "forbidden_topics",
            "custom_instructions", "voice", "_comment");

    /**
     * Limits for the lines object: each category may hold at most 20 entries, and each entry at
     * most 200 characters after stripping.
     */
    public static final int MAX_LINES_PER_CATEGORY = 20;
    public static final int MAX_LINE_CHARS = 200;
    public static final int MAX_INSTRUCTIONS_CHARS = 1200;

    /** Result of validation: a profile on success, or a list of errors; warnings either way. */
    public record Result(PersonalityProfile profile, List<String> errors, List<String> warnings) {
        public boolean ok() { return profile != null; }
    }

    private PersonalityValidator() {}

    public static Result validate(JsonObject o, String source) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        // Surface unknown top-level fields (likely typos) instead of dropping them silently.
        for (String k : o.keySet()) {
            if (!KNOWN_KEYS.contains(k)) {
                warnings.add("unknown field '" + k + "' ignored");
            }
        }

        int schema = PersonalityMigrator.versionOf(o);
        // Any schema other than CURRENT_SCHEMA is an error, so only objects already migrated to
        // the current schema can yield a profile.
        if (schema != PersonalityProfile.CURRENT_SCHEMA) {
            errors.add("unsupported schema_version " + schema + " (expected 2)");
        }

        String id = str(o, "id");
        if (!ID.matcher(id).matches()) {
            errors.add("id '" + id + "' must match " + ID.pattern());
        }

        String displayName = str(o, "display_name");
        if (displayName.isEmpty() || displayName.length() > 32) {
            errors.add("display_name must be 1-32 characters");
        }
        if (displayName.contains("§")) {
            errors.add("display_name must not contain formatting codes");
        }

        // An empty or missing language is replaced before the pattern check, so leaving it out
        // never produces an error.
        String language = str(o, "language");
        if (language.isEmpty()) {
            language = "pl-PL"; // missing language defaults to Polish
        }
        if (!LANG.matcher(language).matches()) {
            errors.add("language '" + language + "' must look like pl-PL or en");
        }

        PersonalityProfile.Values values = readValues(o, errors);

        // enumOf returns the default silently for an empty value. An unrecognised value records an
        // error and still returns the default, so validation can go on.
        PersonalityProfile.CombatBehavior combat = enumOf(PersonalityProfile.CombatBehavior.class,
                str(o, "combat_behavior"), PersonalityProfile.CombatBehavior.BALANCED,
                "combat_behavior", errors);
        PersonalityProfile.ExplorationBehavior explore = enumOf(PersonalityProfile.ExplorationBehavior.class,
                str(o, "exploration_behavior"), PersonalityProfile.ExplorationBehavior.CAREFUL,
                "exploration_behavior", errors);
        PersonalityProfile.SpeechLevel speech = enumOf(PersonalityProfile.SpeechLevel.class,
                str(o, "speech_level"), PersonalityProfile.SpeechLevel.NORMAL, "speech_level", errors);

        Map<PersonalityProfile.LineCategory, List<String>> lines =
                new EnumMap<>(PersonalityProfile.LineCategory.class);
        // Category keys are matched by their upper-cased form. An unknown category is only a
        // warning, but a lines value that is not an object is an error.
        if (o.has("lines")) {
            if (!o.get("lines").isJsonObject()) {
                errors.add("lines must be an object");
            } else {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("lines").entrySet()) {
                    PersonalityProfile.LineCategory cat;
                    try {
                        cat = PersonalityProfile.LineCategory.valueOf(
                                e.getKey().toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException ex) {
                        warnings.add("unknown line category '" + e.getKey() + "' ignored");
                        continue;
                    }
                    List<String> l = stringList(e.getValue(), "lines." + e.getKey(),
                            MAX_LINES_PER_CATEGORY, MAX_LINE_CHARS, errors);
                    // Keys that differ only in case map to the same category, and the later entry
                    // replaces the earlier one.
                    lines.put(cat, l);
                }
            }
        }

        String instructions = str(o, "custom_instructions");
        if (instructions.length() > MAX_INSTRUCTIONS_CHARS) {
            errors.add("custom_instructions longer than " + MAX_INSTRUCTIONS_CHARS + " characters");
        }

        CharacterVoiceProfile voice = CharacterVoiceProfile.DEFAULT;
        // A voice value that is missing or not an object leaves DEFAULT in place without any
        // error. A speed or pitch given as a non-numeric string comes back from num as NaN and
        // fails the range check; for example, speed "fast" is reported.
        if (o.has("voice") && o.get("voice").isJsonObject()) {
            JsonObject v = o.getAsJsonObject("voice");
            double speed = num(v, "speed", 1.0);
            double pitch = num(v, "pitch", 0.0);
            if (Double.isNaN(speed) || speed < 0.25 || speed > 4.0) {
                errors.add("voice.speed must be within 0.25-4.0");
            }
            if (Double.isNaN(pitch) || pitch < -20 || pitch > 20) {
                errors.add("voice.pitch must be within -20..20");
            }
            voice = new CharacterVoiceProfile(str(v, "voice_id"), speed, pitch, str(v, "style"));
        }

        // Per-field limits as (max entries, max characters): traits (12, 60), vocabulary (30, 40),
        // forbidden_topics (20, 80).
        List<String> traits = stringList(o.get("traits"), "traits", 12, 60, errors);
        List<String> vocab = stringList(o.get("vocabulary"), "vocabulary", 30, 40, errors);
        List<String> forbidden = stringList(o.get("forbidden_topics"), "forbidden_topics", 20, 80, errors);

        String description = str(o, "description");
        if (description.length() > 400) {
            errors.add("description longer than 400 characters");
        }

        // With any error, the result carries no profile but still returns the collected warnings.
        if (!errors.isEmpty()) {
            return new Result(null, errors, warnings);
        }

        // communication_style and the two attitude fields are silently truncated rather than
        // rejected; a 350-character style keeps its first 300 characters. The caller's source
        // string is stored next to the id.
        PersonalityProfile profile = new PersonalityProfile(
                schema, id, source, displayName, description, language, traits,
                limit(str(o, "communication_style"), 300), vocab, values,
                limit(str(o, "attitude_owner"), 200), limit(str(o, "attitude_strangers"), 200),
                combat, explore, speech, Map.copyOf(lines), forbidden, instructions, voice);
        return new Result(profile, errors, warnings);
    }

    /**
     * A missing or non-object values field counts as empty, so every key defaults to 0.5. An
     * out-of-range or NaN value records an error and falls back to 0.5. The array is filled in
     * KEYS order and passed by position to the ten-argument constructor, so the order of KEYS must
     * match it.
     */
    private static PersonalityProfile.Values readValues(JsonObject o, List<String> errors) {
        JsonObject v = o.has("values") && o.get("values").isJsonObject()
                ? o.getAsJsonObject("values") : new JsonObject();
        double[] out = new double[PersonalityProfile.Values.KEYS.size()];
        for (int i = 0; i < out.length; i++) {
            String key = PersonalityProfile.Values.KEYS.get(i);
            double d = num(v, key, 0.5);
            if (Double.isNaN(d) || d < 0.0 || d > 1.0) {
                errors.add("values." + key + " must be within 0.0-1.0 (got " + d + ")");
                d = 0.5;
            }
            out[i] = d;
        }
        return new PersonalityProfile.Values(out[0], out[1], out[2], out[3], out[4],
                out[5], out[6], out[7], out[8], out[9]);
    }

    private static <E extends Enum<E>> E enumOf(Class<E> cls, String raw, E def,
            String field, List<String> errors) {
        if (raw.isEmpty()) {
            return def;
        }
        try {
            return Enum.valueOf(cls, raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            errors.add(field + " '" + raw + "' is not one of " + List.of(cls.getEnumConstants()));
            return def;
        }
    }

    /**
     * An absent or JSON-null field gives an empty list with no error. Going over maxItems records
     * an error but the entries are still checked, so every problem is reported. Numbers and
     * booleans are primitives and are accepted as their text. Entries that are empty after
     * stripping are dropped without an error.
     */
    private static List<String> stringList(JsonElement el, String field,
            int maxItems, int maxChars, List<String> errors) {
        if (el == null || el.isJsonNull()) {
            return List.of();
        }
        if (!el.isJsonArray()) {
            errors.add(field + " must be an array of strings");
            return List.of();
        }
        JsonArray arr = el.getAsJsonArray();
        if (arr.size() > maxItems) {
            errors.add(field + " has " + arr.size() + " entries (max " + maxItems + ")");
        }
        List<String> out = new ArrayList<>();
        for (JsonElement e : arr) {
            if (!e.isJsonPrimitive()) {
                errors.add(field + " contains a non-string entry");
                continue;
            }
            String s = e.getAsString().strip();
            if (s.length() > maxChars) {
                errors.add(field + " entry longer than " + maxChars + " characters");
                continue;
            }
            if (s.contains("§")) {
                errors.add(field + " entry contains formatting codes");
                continue;
            }
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Objects, arrays and JSON null are not primitives, so they read as an empty string, the same
     * as a missing key.
     */
    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString().strip() : "";
    }

    /**
     * A missing or non-primitive value gives the default. A primitive that does not parse, such as
     * "abc" or true, gives NaN, so the caller's range check reports it instead of quietly using
     * the default.
     */
    private static double num(JsonObject o, String k, double def) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonPrimitive()) {
            return def;
        }
        try {
            return e.getAsDouble();
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    /**
     * Keeps the first n characters; shorter strings are returned unchanged.
     */
    private static String limit(String s, int n) {
        return s.length() <= n ? s : s.substring(0, n);
    }
}
