package pl.weltetec.aicompanion.skill;

import java.util.List;

/**
 * Optional bridge to ANOTHER MOD's skills. Each adapter is isolated: if it fails,
 * only a log line and a status entry are produced and the built-in skills keep working.
 */
public interface SkillCompatibilityAdapter {
    /** Mod id this adapter targets; used for status reporting. */
    String modId();

    /** Convert the foreign mod's skills into own {@link CompanionSkill}s. */
    List<CompanionSkill> createSkills();

    /** Short human-readable status line. */
    String status();
}
