package pl.weltetec.aicompanion.skill;

import java.util.Optional;

/**
 * A gameplay skill. Execution is always server-side. Only built-in skills live here;
 * reuse of another mod's skills goes through an optional {@code SkillCompatibilityAdapter}.
 */
public interface CompanionSkill {
    enum TargetType {
        SELF,
        OWNER,
        HOSTILE,
        OWNER_OR_SELF
    }

    String id();

    /** The mod that provides this skill, for conflict reporting. */
    default String source() {
        // Adapter skills should override this so replacement log lines name the right mod.
        return "ai_companion";
    }

    TargetType targetType();

    /** Hidden skills are castable only once unlocked and are never listed among the
     *  generally shown skills. */
    default boolean hidden() {
        return false;
    }

    float manaCost();

    /**
     * In game ticks, 20 per second. For example, 600 is 30 s.
     */
    int cooldownTicks();

    /** Max casting range in blocks. */
    double range();

    /** Returns a non-empty failure when the specific target is not valid. */
    default Optional<SkillResult> validate(SkillContext ctx) {
        return Optional.empty();
    }

    /**
     * Runs only after validate returned empty and mana was deducted. A non-success result refunds
     * the mana.
     */
    SkillResult execute(SkillContext ctx);
}
