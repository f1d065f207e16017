package pl.weltetec.aicompanion.compat;

import pl.weltetec.aicompanion.skill.SkillCompatibilityAdapter;

/**
 * Iron's Spells bridge entry point. The IronsSpellsAdapter class is only loaded when adapter() runs.
 */
public final class IronsSpellsCompat {

    /**
     * Not instantiable; only the static factory is used.
     */
    private IronsSpellsCompat() {
    }

    /** Creates the Iron's Spells adapter. */
    public static SkillCompatibilityAdapter adapter() {
        // Iron's classes are needed only once this runs.
        return new IronsSpellsAdapter();
    }
}
