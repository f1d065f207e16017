/*
 * Holds a float pool between 0 and max that starts full and regenerates a fixed amount each tick.
 * The registry consumes from it before each cast and refunds it when execution fails.
 */
package pl.weltetec.aicompanion.skill;

/** Mana/stamina-style resource with regeneration, saveable. */
public final class SkillResourceManager {
    private final float max;
    private final float regenPerTick;
    private float current;

    public SkillResourceManager(float max, float regenPerSecond) {
        this.max = Math.max(1f, max);
        // Converts the rate to per tick: 2 per second gives 0.1 per tick.
        this.regenPerTick = Math.max(0f, regenPerSecond) / 20f;
        this.current = this.max;
    }

    public float current() { return current; }

    public float max() { return max; }

    public boolean canAfford(float cost) {
        // The 1e-4 tolerance lets a pool of 29.99995, left short by float regeneration, still
        // afford a cost of 30.
        return current + 1e-4f >= cost;
    }

    /** Checks affordability and deducts in one call. */
    public boolean consume(float cost) {
        if (!canAfford(cost)) return false;
        // Clamps at 0 because the tolerance can let the cost exceed the pool slightly.
        current = Math.max(0f, current - cost);
        return true;
    }

    /** Refund when a skill could not actually be executed. */
    public void refund(float amount) {
        current = Math.min(max, current + Math.max(0f, amount));
    }

    public void tick() {
        current = Math.min(max, current + regenPerTick);
    }

    public void set(float value) {
        current = Math.max(0f, Math.min(max, value));
    }
}
