/*
 * Maps a free-text command to a one-step plan by testing keyword groups in a fixed order, so the
 * first group that matches wins. The text is normalized by ResourceCatalog and padded with spaces,
 * and each keyword is a plain substring test. Mining reads a quantity and a catalog resource from
 * the text, while the other branches fill PlanStep with constants or PlanLimits defaults.
 */
package pl.weltetec.aicompanion.plan;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rule-based parser: interprets simple Polish and English commands by keyword matching.
 * Unknown input returns empty. Keeps no state.
 */
public final class RuleBasedIntentParser {

    /**
     * Matches a standalone number of one to three digits. In "mine 1000 iron" nothing matches,
     * because a word boundary must follow the third digit, so the default quantity stays.
     */
    private static final Pattern NUMBER = Pattern.compile("\\b(\\d{1,3})\\b");

    private final ResourceCatalog resources;
    private final PlanLimits limits;

    public RuleBasedIntentParser(ResourceCatalog resources, PlanLimits limits) {
        this.resources = resources;
        this.limits = limits;
    }

    public Optional<AgentDecision> parse(String text) {
        // The padding lets a keyword with a leading space, such as " stop" or " kop", match at the
        // very start of the text but not inside a longer word.
        String n = " " + ResourceCatalog.normalize(text) + " ";
        // Computed up front because the mining and collecting steps carry it, and it also selects
        // RETURN_TO_OWNER further down.
        boolean wantsReturn = has(n, "wroc", "wracaj", "return", "come back", "do mnie");

        // Stop / cancel
        if (has(n, " stop", "przestan", "anuluj", "cancel", "przerwij")) {
            return plan(PlanStep.simple(Goal.WAIT_FOR_INSTRUCTIONS));
        }

        // Mine / find / collect resource
        if (has(n, "wykop", " kop", "mine", "wydobad", "znajdz", "find", "zbierz", "dig")) {
            // Uses the raw text, not the normalized one. If no resource is found and no item
            // keyword matches, control falls through to the skill and movement checks.
            Optional<String> res = resources.matchInText(text);
            if (res.isPresent()) {
                int qty = limits.defaultQuantity();
                Matcher m = NUMBER.matcher(n);
                if (m.find()) {
                    // Clamps the number to the range 1 to maxQuantity, so "mine 0 iron" gives 1.
                    qty = Math.max(1, Math.min(limits.maxQuantity(),
                            Integer.parseInt(m.group(1))));
                }
                return plan(new PlanStep(Goal.MINE_RESOURCE, res.get(), qty,
                        limits.defaultRadius(), wantsReturn, limits.defaultRisk(),
                        "", "", "", 0));
            }
            if (has(n, "przedmiot", "itemy", "items", "loot", "drop")) {
                // Uses a fixed 16 where mining uses limits.defaultRadius().
                return plan(new PlanStep(Goal.COLLECT_ITEMS, "", 0,
                        16, wantsReturn, limits.defaultRisk(), "", "", "", 0));
            }
        }

        // Skills
        if (has(n, "blyskawic", "piorun", "lightning")) return skill("lightning_strike");
        if (has(n, "ulecz", "lecz", "heal")) return skill("healing");
        if (has(n, "tarcz", "oslon", "shield")) return skill("shield");
        if (has(n, "pocisk", "bolt", "arcane")) return skill("arcane_bolt");
        if (has(n, "uciekaj", "ewakuac", "escape", "flee")) return skill("emergency_escape");
        if (has(n, "przywolaj", "summon")) return skill("summon_creature");

        // Combat
        if (has(n, "zaatakuj", "atakuj", "zabij", "attack", "kill")) {
            return plan(new PlanStep(Goal.ATTACK_TARGET, "", 0, 0, false,
                    limits.defaultRisk(), "nearest_hostile", "", "", 0));
        }
        if (has(n, "bron mnie", "chron mnie", "defend", "protect")) {
            return plan(PlanStep.simple(Goal.DEFEND_OWNER));
        }

        // Movement / posture
        if (has(n, "pilnuj", "guard")) {
            return plan(new PlanStep(Goal.GUARD, "", 0, 0, false, limits.defaultRisk(),
                    "", "", "", 120));
        }
        if (has(n, "zostan", "czekaj tu", "stay", "stoj")) {
            return plan(PlanStep.simple(Goal.STAY));
        }
        // Checked after stay and before follow, so text holding both a return and a follow keyword
        // yields RETURN_TO_OWNER.
        if (wantsReturn) {
            return plan(PlanStep.simple(Goal.RETURN_TO_OWNER));
        }
        if (has(n, "chodz", "za mna", "follow", "idz za")) {
            return plan(PlanStep.simple(Goal.FOLLOW_PLAYER));
        }
        if (has(n, "rozejrzyj", "zbadaj", "explore", "eksploruj")) {
            return plan(new PlanStep(Goal.EXPLORE, "", 0, 16, true,
                    limits.defaultRisk(), "", "", "", 60));
        }

        return Optional.empty();
    }

    private static boolean has(String n, String... needles) {
        for (String s : needles) {
            if (n.contains(s)) return true;
        }
        return false;
    }

    /**
     * Wraps the step as the only element of a PLAN decision and leaves the other fields empty or
     * null.
     */
    private Optional<AgentDecision> plan(PlanStep step) {
        return Optional.of(new AgentDecision(AgentDecision.Type.PLAN, "",
                List.of(step), null, List.of(), ""));
    }

    private Optional<AgentDecision> skill(String id) {
        return plan(new PlanStep(Goal.CAST_SKILL, "", 0, 0, false,
                limits.defaultRisk(), "", id, "", 0));
    }
}
