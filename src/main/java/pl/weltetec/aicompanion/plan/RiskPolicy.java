/*
 * Three risk levels, each with a retreat health fraction and a maximum drop. parse matches text to
 * a level regardless of case and falls back on blank or unknown input.
 */
package pl.weltetec.aicompanion.plan;

import java.util.Locale;

public enum RiskPolicy {
    CAUTIOUS(0.6f, 2),
    NORMAL(0.4f, 3),
    BOLD(0.25f, 4);

    public final float retreatHealth;  // fraction of max health at which to disengage
    public final int maxDrop;          // maximum drop distance

    RiskPolicy(float retreatHealth, int maxDrop) {
        this.retreatHealth = retreatHealth;
        this.maxDrop = maxDrop;
    }

    public static RiskPolicy parse(String s, RiskPolicy fallback) {
        if (s == null || s.isBlank()) return fallback;
        try {
            return RiskPolicy.valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
