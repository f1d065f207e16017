/*
 * Defines the immutable character record that the rest of the package reads: text fields, a Values
 * record of ten 0.0-1.0 axes, enum choices for speech, combat and exploration, and pools of lines
 * per situation. PersonalityOverrides changes a profile only through the with* copies. Each copy
 * rebuilds the whole record with one component swapped and passes every other component, including
 * the lines map and lists, as the same reference. Values exposes its axes by string name through
 * KEYS, get and with.
 */
package pl.weltetec.aicompanion.personality;

import java.util.List;
import java.util.Map;

/**
 * The character a companion has. Pure data: an immutable snapshot of one profile; runtime adjustments live in
 * {@link PersonalityOverrides} and are applied without touching the original record.
 *
 * <p>Field sets are versioned with {@code schema_version}; {@code PersonalityMigrator} upgrades older profile
 * JSON to the current schema.</p>
 */
public record PersonalityProfile(
        int schemaVersion,
        String id,
        String source,
        String displayName,
        String description,
        String language,
        List<String> traits,
        String communicationStyle,
        List<String> vocabulary,
        Values values,
        String attitudeOwner,
        String attitudeStrangers,
        CombatBehavior combatBehavior,
        ExplorationBehavior explorationBehavior,
        SpeechLevel speechLevel,
        Map<LineCategory, List<String>> lines,
        List<String> forbiddenTopics,
        String customInstructions,
        CharacterVoiceProfile voice) {

    /** Current schema version of the profile format. */
    public static final int CURRENT_SCHEMA = 2;

    /** How talkative the companion is with routine lines. */
    public enum SpeechLevel {
        /**
         * No routine lines at all: routineChance returns 0.0 for this level.
         */
        SILENT,
        /**
         * Base routine chance 0.35, before the initiative factor of 0.6 to 1.4.
         */
        RESERVED,
        /**
         * Base routine chance 0.75, which is unchanged at initiative 0.5.
         */
        NORMAL,
        /**
         * Base 1.0, so any initiative of 0.5 or more keeps the chance at the 1.0 cap.
         */
        CHATTY
    }

    /**
     * Override text is upper-cased and matched against these names, so "balanced" is accepted and
     * stored as BALANCED. Renaming a constant makes stored overrides with the old name drop out on
     * load.
     */
    public enum CombatBehavior { DEFENSIVE, BALANCED, AGGRESSIVE }
    /**
     * Printed by name in the prompt block. No override key exists for it.
     */
    public enum ExplorationBehavior { CAREFUL, CURIOUS, BOLD }

    /** All normalised 0.0-1.0 personality axes. */
    public record Values(
            double formality, double humor, double sarcasm, double curiosity,
            double friendliness, double assertiveness, double emotionalExpressiveness,
            double initiative, double riskTolerance, double verbosity) {

        /**
         * Listed in component order. Each string must equal a case in get and a test in with,
         * because PersonalityOverrides accepts exactly these names as tone keys.
         */
        public static final List<String> KEYS = List.of(
                "formality", "humor", "sarcasm", "curiosity", "friendliness",
                "assertiveness", "emotional_expressiveness", "initiative", "risk_tolerance", "verbosity");

        public double get(String key) {
            return switch (key) {
                case "formality" -> formality;
                case "humor" -> humor;
                case "sarcasm" -> sarcasm;
                case "curiosity" -> curiosity;
                case "friendliness" -> friendliness;
                case "assertiveness" -> assertiveness;
                case "emotional_expressiveness" -> emotionalExpressiveness;
                case "initiative" -> initiative;
                case "risk_tolerance" -> riskTolerance;
                case "verbosity" -> verbosity;
                // Unlike with, an unknown name is an error here.
                default -> throw new IllegalArgumentException(key);
            };
        }

        /**
         * Only the axis named by key takes v. An unknown key matches no test and returns a copy
         * equal to this one without any error.
         */
        public Values with(String key, double v) {
            return new Values(
                    key.equals("formality") ? v : formality,
                    key.equals("humor") ? v : humor,
                    key.equals("sarcasm") ? v : sarcasm,
                    key.equals("curiosity") ? v : curiosity,
                    key.equals("friendliness") ? v : friendliness,
                    key.equals("assertiveness") ? v : assertiveness,
                    key.equals("emotional_expressiveness") ? v : emotionalExpressiveness,
                    key.equals("initiative") ? v : initiative,
                    key.equals("risk_tolerance") ? v : riskTolerance,
                    key.equals("verbosity") ? v : verbosity);
        }
    }

    /** The situations in which a companion may speak a line from its pools. */
    public enum LineCategory {
        GREETING, FAREWELL, COMBAT, MINING, DISCOVERY, FAILURE, IDLE, EASTER_EGG, ACKNOWLEDGE, SUCCESS
    }

    public List<String> linesFor(LineCategory category) {
        // A category missing from the map yields an empty list rather than null, so callers must
        // handle an empty pool.
        return lines.getOrDefault(category, List.of());
    }

    /** Returns a copy with the display name replaced; used by runtime overrides. */
    public PersonalityProfile withDisplayName(String name) {
        // Every other component is passed through unchanged, so the copy shares its lists, lines
        // map and voice with the original.
        return new PersonalityProfile(schemaVersion, id, source, name, description, language, traits,
                communicationStyle, vocabulary, values, attitudeOwner, attitudeStrangers, combatBehavior,
                explorationBehavior, speechLevel, lines, forbiddenTopics, customInstructions, voice);
    }

    public PersonalityProfile withLanguage(String language) {
        return new PersonalityProfile(schemaVersion, id, source, displayName, description, language, traits,
                communicationStyle, vocabulary, values, attitudeOwner, attitudeStrangers, combatBehavior,
                explorationBehavior, speechLevel, lines, forbiddenTopics, customInstructions, voice);
    }

    /**
     * PersonalityOverrides.apply calls this last, after the enum and text replacements, with the
     * accumulated axes.
     */
    public PersonalityProfile withValues(Values v) {
        return new PersonalityProfile(schemaVersion, id, source, displayName, description, language, traits,
                communicationStyle, vocabulary, v, attitudeOwner, attitudeStrangers, combatBehavior,
                explorationBehavior, speechLevel, lines, forbiddenTopics, customInstructions, voice);
    }

    public PersonalityProfile withSpeechLevel(SpeechLevel s) {
        return new PersonalityProfile(schemaVersion, id, source, displayName, description, language, traits,
                communicationStyle, vocabulary, values, attitudeOwner, attitudeStrangers, combatBehavior,
                explorationBehavior, s, lines, forbiddenTopics, customInstructions, voice);
    }

    public PersonalityProfile withCombatBehavior(CombatBehavior c) {
        return new PersonalityProfile(schemaVersion, id, source, displayName, description, language, traits,
                communicationStyle, vocabulary, values, attitudeOwner, attitudeStrangers, c, explorationBehavior,
                speechLevel, lines, forbiddenTopics, customInstructions, voice);
    }
}
