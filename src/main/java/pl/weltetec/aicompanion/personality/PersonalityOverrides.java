/*
 * Stores operator overrides as validated strings keyed by lowercase name and layers them onto a
 * PersonalityProfile. set checks a key and its value before storing them. load replays stored
 * pairs through set, so bad entries drop out one key at a time. apply turns the strings back into
 * enums and doubles. apply relies on set's checks and on the upper-cased enum names, so values
 * should enter the map only through set.
 */
package pl.weltetec.aicompanion.personality;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** The operator-set character adjustments applied on top of the active profile. Stored values are re-parsed
 *  from strings on load, so an invalid entry is dropped for that one key instead of breaking the companion. */
public final class PersonalityOverrides {
    public static final List<String> KEYS;
    static {
        // Four profile fields plus every Values axis, fourteen keys in all. A new non-axis key
        // also needs cases in set and apply, whose default branches treat any other key as a tone
        // axis.
        ArrayList<String> k = new ArrayList<>(List.of("display_name", "language", "speech_level", "combat_behavior"));
        k.addAll(PersonalityProfile.Values.KEYS);
        KEYS = List.copyOf(k);
    }

    private final Map<String, String> values = new LinkedHashMap<>();

    public Map<String, String> asMap() {
        // Map.copyOf gives an unmodifiable copy that does not keep the insertion order of values.
        return Map.copyOf(values);
    }

    /** Validates and stores an override. Returns an error message instead of accepting bad input. */
    public Optional<String> set(String key, String value) {
        String k = key.toLowerCase(Locale.ROOT);
        if (!KEYS.contains(k)) return Optional.of("unknown key '" + key + "', allowed: " + KEYS);
        String v = value.strip();
        switch (k) {
            case "display_name" -> {
                // The length is counted after strip, and the section sign is refused outright.
                if (v.isEmpty() || v.length() > 32 || v.contains("§"))
                    return Optional.of("display_name must be 1-32 plain characters");
            }
            case "language" -> {
                // Accepts "pl" or "pl-PL". An upper-case code such as "PL" or "PL-PL" is rejected.
                if (!v.matches("[a-z]{2,3}(-[A-Z]{2})?")) return Optional.of("language must look like pl-PL");
            }
            case "speech_level" -> {
                // The name is stored upper-cased so that valueOf in apply matches the constant.
                try { PersonalityProfile.SpeechLevel.valueOf(v.toUpperCase(Locale.ROOT)); v = v.toUpperCase(Locale.ROOT); }
                catch (IllegalArgumentException e) { return Optional.of("speech_level must be one of SILENT, RESERVED, NORMAL, CHATTY"); }
            }
            case "combat_behavior" -> {
                try { PersonalityProfile.CombatBehavior.valueOf(v.toUpperCase(Locale.ROOT)); v = v.toUpperCase(Locale.ROOT); }
                catch (IllegalArgumentException e) { return Optional.of("combat_behavior must be one of DEFENSIVE, BALANCED, AGGRESSIVE"); }
            }
            default -> {          // any tone axis
                try {
                    double d = Double.parseDouble(v);
                    // NaN fails every comparison, so it is tested explicitly, and "Infinity" is
                    // caught by d > 1. The stripped text is stored as typed, for example "0.50".
                    if (Double.isNaN(d) || d < 0 || d > 1) return Optional.of(k + " must be within 0.0-1.0");
                } catch (NumberFormatException e) {
                    return Optional.of(k + " must be a number within 0.0-1.0");
                }
            }
        }
        values.put(k, v);
        return Optional.empty();
    }

    public void clear() {
        values.clear();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public void load(Map<String, String> stored) {
        values.clear();
        // The error result of set is ignored here, so an invalid stored pair is skipped while the
        // others still load.
        stored.forEach(this::set);
    }

    /** Applies the overrides to a profile. */
    public PersonalityProfile apply(PersonalityProfile p) {
        PersonalityProfile out = p;
        PersonalityProfile.Values vals = p.values();
        for (var e : values.entrySet()) {
            switch (e.getKey()) {
                case "display_name" -> out = out.withDisplayName(e.getValue());
                case "language" -> out = out.withLanguage(e.getValue());
                case "speech_level" -> out = out.withSpeechLevel(PersonalityProfile.SpeechLevel.valueOf(e.getValue()));
                case "combat_behavior" -> out = out.withCombatBehavior(PersonalityProfile.CombatBehavior.valueOf(e.getValue()));
                // Tone axes accumulate in vals and are applied in one withValues call after the
                // loop, which runs even when no axis was overridden.
                default -> vals = vals.with(e.getKey(), Double.parseDouble(e.getValue()));
            }
        }
        return out.withValues(vals);
    }
}
