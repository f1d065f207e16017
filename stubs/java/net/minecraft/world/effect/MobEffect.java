// Stand-in for the host game's MobEffect: what an effect does when it starts, ticks and ends.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private final boolean beneficial;

    public MobEffect(boolean beneficial) {
        this.beneficial = beneficial;
    }

    public boolean isBeneficial() { return beneficial; }

    /** Whether applyEffectTick runs this tick, given the remaining duration. */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

    public void applyEffectTick(LivingEntity entity, int amplifier) {}

    public void onEffectStarted(LivingEntity entity, int amplifier) {}

    public void onEffectRemoved(LivingEntity entity, int amplifier) {}
}
