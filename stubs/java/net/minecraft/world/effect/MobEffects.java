// Stand-in for the host game's MobEffects (only the members the mod calls), registered in BuiltInRegistries.MOB_EFFECT.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class MobEffects {
    /** Marks the entity as glowing (seen through walls by clients); no effect on the server. */
    public static final Holder<MobEffect> GLOWING = register("glowing", new MobEffect(false));
    /** Extra hit points of 4 per level that are lost before health. */
    public static final Holder<MobEffect> ABSORPTION = register("absorption", new MobEffect(true) {
        @Override
        public void onEffectStarted(LivingEntity e, int amp) {
            e.setAbsorptionAmount(Math.max(e.getAbsorptionAmount(), 4 * (amp + 1)));
        }

        @Override
        public void onEffectRemoved(LivingEntity e, int amp) {
            e.setAbsorptionAmount(Math.max(0, e.getAbsorptionAmount() - 4 * (amp + 1)));
        }
    });
    /** Cuts incoming damage by 20% per level (applied in LivingEntity.hurt). */
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance", new MobEffect(true));
    /** Heals 1 every 50 ticks, twice as often per extra level. */
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new MobEffect(true) {
        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amp) {
            int interval = 50 >> amp;
            return interval <= 0 || duration % interval == 0;
        }

        @Override
        public void applyEffectTick(LivingEntity e, int amp) {
            if (e.getHealth() < e.getMaxHealth()) e.heal(1.0F);
        }
    });

    private MobEffects() {}

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(
                BuiltInRegistries.MOB_EFFECT.register(ResourceLocation.withDefaultNamespace(name), effect));
    }
}
