/*
 * Picks the living entity a companion skill acts on, from the skill's target type and a free-text
 * spec. Self, owner and owner-or-self skills resolve at once. Other skills look for a hostile that
 * CombatRules permits: first the companion's current target, then the nearest hostile within the
 * skill's range, then the nearest entity of a named type within that range.
 */
package pl.weltetec.aicompanion.skill;

import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.entity.CombatRules;
import pl.weltetec.aicompanion.entity.CompanionEntity;

/** Resolves a skill's target spec against the world. */
public final class SkillTargeting {

    private SkillTargeting() {
    }

    public static Optional<LivingEntity> resolve(CompanionBrain brain, CompanionSkill skill, String spec) {
        CompanionEntity c = brain.entity();
        String s = spec == null ? "" : spec.trim().toLowerCase(Locale.ROOT);
        ServerPlayer owner = brain.owner();

        switch (skill.targetType()) {
            case SELF -> {
                return Optional.of(c);
            }
            case OWNER -> {
                // The owner counts only when in the same level as the companion; otherwise no
                // target is returned.
                return owner != null && owner.level() == c.level() ? Optional.of(owner) : Optional.empty();
            }
            case OWNER_OR_SELF -> {
                if (s.equals("self") || s.equals("me_companion")) return Optional.of(c);
                if (owner != null && owner.level() == c.level()) return Optional.of(owner);
                // With no owner in this level, falls back to the companion itself, so this case
                // never returns empty.
                return Optional.of(c);
            }
            default -> { /* targeted combat skill — resolve a hostile below */ }
        }

        if (s.isEmpty() || s.equals("target")) {
            LivingEntity t = c.getTarget();
            if (t != null && CombatRules.mayTarget(c, t)) return Optional.of(t);
            // An empty spec or "target" with no permitted current target falls through to the
            // nearest-hostile search.
            s = "nearest_hostile";
        }
        if (s.equals("nearest_hostile")) {
            LivingEntity t = brain.nearestHostile(skill.range());
            return t != null && CombatRules.mayTarget(c, t) ? Optional.of(t) : Optional.empty();
        }
        // a specific entity type, e.g. "minecraft:zombie" — still nearest-first
        ResourceLocation id = ResourceLocation.tryParse(s);
        // A spec that does not parse as a resource location yields no target.
        if (id == null) return Optional.empty();
        return c.level().getEntitiesOfClass(LivingEntity.class, c.getBoundingBox().inflate(skill.range()),
                        e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).equals(id)
                                && CombatRules.mayTarget(c, e))
                .stream().min(Comparator.comparingDouble(c::distanceToSqr));
    }
}
