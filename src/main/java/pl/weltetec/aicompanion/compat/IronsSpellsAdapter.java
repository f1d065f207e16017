package pl.weltetec.aicompanion.compat;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import pl.weltetec.aicompanion.AiCompanionMod;
import pl.weltetec.aicompanion.config.AiCompanionConfig;
import pl.weltetec.aicompanion.skill.CompanionSkill;
import pl.weltetec.aicompanion.skill.SkillCompatibilityAdapter;
import pl.weltetec.aicompanion.skill.SkillContext;
import pl.weltetec.aicompanion.skill.SkillResult;

/**
 * Adapter over Iron's Spells 'n' Spellbooks. Each configured companion skill is bridged to an
 * Iron's spell and keeps the built-in skill as its fallback:
 * - unmet cast preconditions -> the fallback runs, nothing is logged;
 * - an exception from Iron's -> one WARN log, and that instance uses the fallback from then on.
 */
final class IronsSpellsAdapter implements SkillCompatibilityAdapter {

    /**
     * These lists are never cleared, so each createSkills call appends to the earlier entries.
     */
    private final List<String> bridged = new ArrayList<>();
    private final List<String> skipped = new ArrayList<>();

    @Override
    public String modId() {
        return "irons_spellbooks";
    }

    /**
     * Parses irons_spell_map (skill=spell entries) and wraps each valid INSTANT spell. Invalid entries are recorded as skipped.
     */
    @Override
    public List<CompanionSkill> createSkills() {
        List<CompanionSkill> out = new ArrayList<>();
        for (String entry : AiCompanionConfig.IRONS_SPELL_MAP.get()) {
            // The limit of 2 keeps everything after the first '=' as the spell id.
            String[] kv = entry.split("=", 2);
            String skillId = kv[0].trim();
            ResourceLocation spellId = ResourceLocation.tryParse(kv[1].trim());
            Optional<CompanionSkill> base = AiCompanionMod.skills().get(skillId);
            if (base.isEmpty() || spellId == null) {
                skipped.add(entry + " (unknown skill or spell id)");
                continue;
            }
            AbstractSpell spell = SpellRegistry.REGISTRY.get(spellId);
            if (spell == null || !spell.getSpellResource().equals(spellId)) {
                // The registry lookup must return exactly the requested spell
                skipped.add(entry + " (spell not registered)");
                continue;
            }
            if (!spell.isEnabled()) {
                skipped.add(entry + " (spell disabled in Iron's config)");
                continue;
            }
            if (spell.getCastType() != CastType.INSTANT) {
                // Only instant casts are supported
                skipped.add(entry + " (cast type " + spell.getCastType() + ", only INSTANT supported)");
                continue;
            }
            out.add(new IronsSkill(base.get(), spell));
            bridged.add(skillId + "->" + spellId);
        }
        AiCompanionMod.LOGGER.info("Iron's Spells bridge: {} bridged {}, skipped {}", out.size(), bridged, skipped);
        return out;
    }

    @Override
    public String status() {
        return "bridged " + bridged + (skipped.isEmpty() ? "" : ", skipped " + skipped);
    }

    /** Skill executed through an Iron's spell, with the built-in skill as fallback. */
    private static final class IronsSkill implements CompanionSkill {
        private final CompanionSkill fallback;
        private final AbstractSpell spell;
        /** Set to true after an exception in Iron's - from then on, this instance always falls back to the built-in skill. */
        private volatile boolean broken;

        IronsSkill(CompanionSkill fallback, AbstractSpell spell) {
            this.fallback = fallback;
            this.spell = spell;
        }

        /**
         * Id, targeting, mana, cooldown, range and validation all come from the built-in skill, so
         * callers see the same values whether the spell or the fallback runs.
         */
        @Override
        public String id() {
            return fallback.id();
        }

        @Override
        public String source() {
            // This stays the same after the instance is marked broken.
            return "irons_spellbooks";
        }

        @Override
        public TargetType targetType() {
            return fallback.targetType();
        }

        @Override
        public float manaCost() {
            return fallback.manaCost();
        }

        @Override
        public int cooldownTicks() {
            return fallback.cooldownTicks();
        }

        @Override
        public double range() {
            return fallback.range();
        }

        @Override
        public Optional<SkillResult> validate(SkillContext ctx) {
            return fallback.validate(ctx);
        }

        @Override
        public SkillResult execute(SkillContext ctx) {
            // Owner safety: if the owner stands in the line of fire, use the built-in skill instead.
            if (this.broken || ownerInLineOfFire(ctx)) {
                return this.fallback.execute(ctx);
            }
            // Configured spell level, clamped to the spell's supported range.
            int level = Math.max(this.spell.getMinLevel(),
                    Math.min(this.spell.getMaxLevel(), AiCompanionConfig.IRONS_SPELL_LEVEL.get()));
            try {
                // Face the target so the spell is aimed at it.
                if (ctx.target() != ctx.caster()) {
                    ctx.caster().lookAt(EntityAnchorArgument.Anchor.EYES, ctx.target().getEyePosition());
                }
                MagicData md = MagicData.getPlayerMagicData(ctx.caster());
                // A failed precondition does not set broken, so the next call tries Iron's again.
                if (!this.spell.checkPreCastConditions(ctx.level(), level, ctx.caster(), md)) {
                    // Preconditions not met - no log, just the fallback.
                    return this.fallback.execute(ctx);
                }
                // Only INSTANT spells are bridged, so the cast is completed in the same call, not
                // cancelled.
                this.spell.onCast(ctx.level(), level, ctx.caster(), CastSource.MOB, md);
                this.spell.onServerCastComplete(ctx.level(), level, ctx.caster(), md, false);
                return SkillResult.ok(id(), "cast " + this.spell.getSpellId() + " (Iron's Spells, level " + level + ")");
            } catch (Throwable t) {
                this.broken = true;
                AiCompanionMod.LOGGER.warn(
                        "Iron's spell {} failed for the companion; using the built-in {} from now on",
                        this.spell.getSpellId(), id(), t);
                return this.fallback.execute(ctx);
            }
        }

        /** True if the owner's body is within ~1.5 blocks of the segment caster->target. */
        private static boolean ownerInLineOfFire(SkillContext ctx) {
            ServerPlayer owner = ctx.owner();
            // With no owner, no target, or the owner in another level, the check reports no owner
            // in the way.
            if (owner == null || ctx.target() == null || owner.level() != ctx.level()) {
                return false;
            }
            Vec3 a = ctx.caster().getEyePosition();
            Vec3 b = ctx.target().getBoundingBox().getCenter();
            Vec3 ab = b.subtract(a);
            double len2 = ab.lengthSqr();
            // The caster's eye and the target centre coincide here, and len2 would be a near-zero
            // divisor below.
            if (len2 < 1.0e-6) {
                return false;
            }
            Vec3 o = owner.getBoundingBox().getCenter();
            // Clamping t to 0..1 measures against the segment, not the infinite line. For
            // a=(0,0,0), b=(10,0,0), o=(5,1,0): t=0.5, distance 1, so true. For o=(-3,0,0): t=0,
            // distance 3, so false.
            double t = Math.max(0.0, Math.min(1.0, o.subtract(a).dot(ab) / len2));
            return a.add(ab.scale(t)).distanceTo(o) < 1.5;
        }
    }
}
