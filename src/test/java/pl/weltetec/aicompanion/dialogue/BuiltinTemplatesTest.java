/*
 * Checks the built-in dialogue templates against every event type the main code emits, in both
 * "pl-PL" and "en". EMITTED lists each type with the fact sets its emitters use, including sparse
 * ones such as an empty task or a map with only "block". The test renders each fact set through a
 * bare profile, so no personality lines take part. It also feeds twenty fixed random values so
 * every line of a pool is drawn. A line fails if it is the fallback made from the type name, is
 * blank, or still holds markup or template characters.
 */
package pl.weltetec.aicompanion.dialogue;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import pl.weltetec.aicompanion.personality.CharacterVoiceProfile;
import pl.weltetec.aicompanion.personality.PersonalityProfile;

/**
 * EMITTED is the only data source; a type missing from it goes untested.
 */
class BuiltinTemplatesTest {

    /** Every type the main code emits, with each fact set its emitters put. */
    private static final Map<DialogueEventType, List<Map<String, String>>> EMITTED = Map.ofEntries(
            e(DialogueEventType.SUMMONED, Map.of("owner", "Alex", "name", "Sage", "first_time", "true"), Map.of("owner", "Alex")),
            e(DialogueEventType.DISMISSED, Map.of("owner", "Alex")),
            e(DialogueEventType.INSTRUCTION_UNDERSTOOD, Map.of("task", "MINE iron x3"), Map.of("task", "")),
            e(DialogueEventType.TASK_STARTED, Map.of("task_id", "task-1", "task", "MINE iron", "risk_level", "SAFE")),
            e(DialogueEventType.TASK_COMPLETED, Map.of("task_id", "task-1", "task", "MINE iron", "result", "mined 3/3")),
            e(DialogueEventType.TASK_FAILED, Map.of("task_id", "task-1", "task", "MINE iron", "reason", "no path")),
            e(DialogueEventType.TASK_MILESTONE, Map.of("task", "MINE iron", "percent", "50", "progress", "2/4"),
                    Map.of("task", "MINE iron", "percent", "25", "progress", "")),
            e(DialogueEventType.RESOURCE_DISCOVERED, discovery()),
            e(DialogueEventType.RARE_DISCOVERY, discovery()),
            e(DialogueEventType.RESOURCE_COLLECTED, Map.of("resource", "iron", "quantity", "3", "items", "3x raw iron")),
            e(DialogueEventType.INVENTORY_NEARLY_FULL, Map.of("mined", "12")),
            e(DialogueEventType.TOOL_DAMAGED, Map.of("tool", "Iron Pickaxe", "durability", "12"), Map.of("block", "Iron Ore")),
            e(DialogueEventType.TOOL_MISSING, Map.of("block", "Iron Ore")),
            e(DialogueEventType.DANGEROUS_TERRAIN, Map.of("hazard", "lava", "y", "-40"), Map.of("hazard", "fire")),
            e(DialogueEventType.HOSTILE_DETECTED, Map.of("mob", "Zombie", "distance", "7")),
            e(DialogueEventType.OWNER_ATTACKED, Map.of("mob", "Zombie")),
            e(DialogueEventType.COMPANION_DAMAGED, Map.of("damage", "4", "health", "16", "source", "Zombie")),
            e(DialogueEventType.LOW_HEALTH_RETREAT, Map.of("health", "5")),
            e(DialogueEventType.SKILL_USED, Map.of("skill", "heal", "result", "healed 4")),
            e(DialogueEventType.SKILL_UNAVAILABLE, Map.of("skill", "heal", "reason", "cooldown", "detail", "ready in 3 s")),
            e(DialogueEventType.RETURNING_TO_OWNER, Map.of("distance", "20")),
            e(DialogueEventType.RETURNED_TO_OWNER, Map.of()),
            e(DialogueEventType.EASTER_EGG, Map.of("egg", "nether", "fact", "first visit to the Nether")),
            e(DialogueEventType.BACKEND_UNAVAILABLE, Map.of("state", "OPEN")),
            e(DialogueEventType.OWNER_RECONNECTED, Map.of("owner", "Alex", "events", "2")),
            e(DialogueEventType.IDLE, Map.of("biome", "plains", "time", "day")));

    @SafeVarargs
    private static Map.Entry<DialogueEventType, List<Map<String, String>>> e(DialogueEventType t, Map<String, String>... facts) {
        // Each varargs map becomes one variant of that type's facts.
        return Map.entry(t, List.of(facts));
    }

    /**
     * Shared by RESOURCE_DISCOVERED and RARE_DISCOVERY, which get the same facts.
     */
    private static Map<String, String> discovery() {
        return Map.of("resource", "iron", "block", "Iron Ore", "quantity", "5", "distance", "9", "task_id", "task-1",
                "risk_level", "SAFE");
    }

    /** A profile without personality lines, so the template table alone is rendered. */
    private static PersonalityProfile bare(String language) {
        // All ten trait values are 0.5.
        var v = new PersonalityProfile.Values(0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5);
        // Only the language argument changes between runs, and the other text fields and lists are
        // left empty.
        return new PersonalityProfile(2, "t", "test", "T", "", language, List.of(), "", List.of(), v, "", "",
                PersonalityProfile.CombatBehavior.BALANCED, PersonalityProfile.ExplorationBehavior.CAREFUL,
                PersonalityProfile.SpeechLevel.NORMAL, Map.of(), List.of(), "", CharacterVoiceProfile.DEFAULT);
    }

    @Test
    void everyEmittedEventRendersInBothLanguages() {
        DialogueTemplates templates = DialogueTemplates.loadBuiltin();
        for (String lang : List.of("pl-PL", "en")) {
            PersonalityProfile p = bare(lang);
            EMITTED.forEach((type, variants) -> {
                for (Map<String, String> facts : variants) {
                    // k/20 picks every line of a pool of up to 20 entries.
                    for (int k = 0; k < 20; k++) {
                        // r runs 0.0, 0.05, … 0.95, and the supplier below returns that same r on
                        // every call within one render.
                        double r = k / 20.0;
                        String line = templates.render(new DialogueEvent(type, facts), p, () -> r);
                        String where = lang + " " + type + " " + facts + ": " + line;
                        // A missing template renders the type name in lower case with spaces, for
                        // example TASK_COMPLETED gives "task completed".
                        assertNotEquals(type.name().toLowerCase().replace('_', ' '), line, "no template for " + where);
                        // The pattern rejects any line containing {, }, [, ], *, _, `, # or >. A
                        // line still holding "{task}", for example, fails.
                        assertFalse(line.isBlank() || line.matches(".*[{}\\[\\]*_`#>].*"), where);
                    }
                }
            });
        }
    }
}
