package pl.weltetec.aicompanion.entity;


import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

import pl.weltetec.aicompanion.config.AiCompanionConfig;

/**
 * The combat safety rules: target acquisition checks go through {@link #mayTarget}.
 */
public final class CombatRules {

    private CombatRules() {}

    /**
     * May this companion target this entity?
     *
     * <p>Never a player, another companion, anything owned, allied or summoned,
     * or anything on the protection list. Auto-aggro additionally requires the
     * target to be a monster, see {@link #mayAutoTarget}.
     */
    public static boolean mayTarget(CompanionEntity self, LivingEntity target) {
        if (target == null || !target.isAlive() || target == self) return false;
        // Never a player.
        if (target instanceof Player) return false;
        // Never another companion.
        if (target instanceof CompanionEntity) return false;
        // Never any tamed/owned creature.
        if (target instanceof OwnableEntity o && o.getOwnerUUID() != null) return false;
        // Never an ally of the companion.
        if (self.isAlliedTo(target)) return false;
        // Never summons.
        if (target.getPersistentData().getBoolean("ai_companion_summon")) return false;
        // Never anything type-tagged as protected.
        if (isProtectedType(target.getType())) return false;
        return true;
    }

    /** Auto-aggro: only monsters that also pass {@link #mayTarget}. */
    public static boolean mayAutoTarget(CompanionEntity self, LivingEntity target) {
        // The monster check comes first. Every other refusal still applies through mayTarget.
        if (!(target instanceof Enemy)) return false;
        return mayTarget(self, target);
    }

    public static boolean isProtectedType(EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // The config list is scanned on every call. Entries are either "#namespace:path"
        // entity-type tags or exact registry ids.
        for (String entry : AiCompanionConfig.NEVER_ATTACK.get()) {
            if (entry.startsWith("#")) {
                ResourceLocation tag = ResourceLocation.tryParse(entry.substring(1));
                // An entry after "#" that fails to parse is ignored, not treated as a match.
                if (tag != null && type.is(TagKey.create(Registries.ENTITY_TYPE, tag))) return true;
            } else if (entry.equals(id.toString())) {
                return true;
            }
        }
        return false;
    }
}
