/*
 * Caps and fallbacks for plan validation. defaults() allows 4 steps, a quantity of 8 up to 64, and
 * a radius of 24 up to 48.
 */
package pl.weltetec.aicompanion.plan;

public record PlanLimits(int maxSteps, int maxQuantity, int defaultQuantity,
                         int maxRadius, int defaultRadius, int maxDurationSeconds,
                         int maxSayChars, RiskPolicy defaultRisk) {

    public static PlanLimits defaults() {
        return new PlanLimits(4, 64, 8, 48, 24, 600, 280, RiskPolicy.CAUTIOUS);
    }
}
