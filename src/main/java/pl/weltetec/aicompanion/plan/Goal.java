/*
 * Names the goals a plan step may request and turns loose text into one of them. parse uppercases
 * the text, turns '-' and ' ' into '_', maps a few short aliases to full names, and returns empty
 * for anything unknown. The implemented flag tells the validator whether a goal may be used.
 */
package pl.weltetec.aicompanion.plan;

import java.util.Locale;
import java.util.Optional;

/** High-level goals the LLM may request. */
public enum Goal {
    FOLLOW_PLAYER(true),
    STAY(true),
    GUARD(true),
    MINE_RESOURCE(true),
    COLLECT_ITEMS(true),
    RETURN_TO_OWNER(true),
    MOVE_TO(true),
    ATTACK_TARGET(true),
    DEFEND_OWNER(true),
    EXPLORE(true),
    CAST_SKILL(true),
    WAIT_FOR_INSTRUCTIONS(true),
    RESTOCK(false); // known but not executable yet - the validator rejects it readably

    public final boolean implemented;

    Goal(boolean implemented) { this.implemented = implemented; }

    public static Optional<Goal> parse(String s) {
        if (s == null) return Optional.empty();
        // Example: " follow-owner " becomes FOLLOW_OWNER, and then the alias check turns it into
        // FOLLOW_PLAYER.
        String k = s.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if (k.equals("FOLLOW") || k.equals("FOLLOW_OWNER")) k = "FOLLOW_PLAYER";
        if (k.equals("MINE")) k = "MINE_RESOURCE";
        if (k.equals("RETURN")) k = "RETURN_TO_OWNER";
        if (k.equals("ATTACK")) k = "ATTACK_TARGET";
        if (k.equals("USE_SKILL")) k = "CAST_SKILL";
        if (k.equals("WAIT")) k = "WAIT_FOR_INSTRUCTIONS";
        try {
            return Optional.of(Goal.valueOf(k));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
