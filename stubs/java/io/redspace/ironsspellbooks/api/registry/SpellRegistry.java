// Stand-in for the spell add-on's spell registry, holding one instant spell: magic_missile.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The bolt here deals its damage at once to whatever the eye-line segment meets first, while the
 * add-on's magic missile launches a projectile entity that hits later.
 */
public final class SpellRegistry {
    public static final Registry<AbstractSpell> REGISTRY =
            new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "spells")));
    public static final AbstractSpell MAGIC_MISSILE =
            REGISTRY.register(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "magic_missile"), new MagicMissile());

    private SpellRegistry() {}

    /** Hits the first living entity on the caster's line of sight (up to 32 blocks) for 2 + level damage. */
    private static final class MagicMissile extends AbstractSpell {
        private static final double RANGE = 32;

        MagicMissile() {
            super(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "magic_missile"), CastType.INSTANT, 1, 10);
        }

        @Override
        public void onCast(Level level, int spellLevel, LivingEntity caster, CastSource source, MagicData magic) {
            super.onCast(level, spellLevel, caster, source, magic);
            Vec3 from = caster.getEyePosition();
            Vec3 dir = caster.getLookAngle();
            Vec3 to = from.add(dir.scale(RANGE));
            LivingEntity hit = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(RANGE),
                    e -> e != caster && e.isAlive())) {
                double t = rayHit(e.getBoundingBox().inflate(0.3), from, to);
                if (t >= 0 && t < best) {
                    best = t;
                    hit = e;
                }
            }
            if (hit != null) hit.hurt(level.damageSources().indirectMagic(caster, caster), 2 + spellLevel);
        }

        /** Fraction (0..1) of the segment where it enters the box, or -1 when it misses. */
        private static double rayHit(AABB box, Vec3 a, Vec3 b) {
            double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
            double[] p = {a.x, a.y, a.z}, d = {b.x - a.x, b.y - a.y, b.z - a.z};
            double tMin = 0, tMax = 1;
            for (int i = 0; i < 3; i++) {
                if (Math.abs(d[i]) < 1e-9) {
                    if (p[i] < lo[i] || p[i] > hi[i]) return -1;
                    continue;
                }
                double t1 = (lo[i] - p[i]) / d[i], t2 = (hi[i] - p[i]) / d[i];
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                if (tMin > tMax) return -1;
            }
            return tMin;
        }
    }
}
