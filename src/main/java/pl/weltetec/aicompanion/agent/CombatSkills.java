/*
 * Picks combat skills in priority order each tick and stops at the first cast that succeeds: heal
 * a badly hurt nearby owner, shield an owner just hit, then strike the target. The personality's
 * combat behavior shifts this: aggressive skips the shield and may summon against tough targets,
 * while defensive holds offense when mana is below half. onRetreat tries an escape and falls back
 * to healing itself.
 */
package pl.weltetec.aicompanion.agent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import pl.weltetec.aicompanion.personality.PersonalityProfile;

/** Decides which skills the companion casts during combat. */
public final class CombatSkills {
    private CombatSkills() {
    }

    public static void tick(CompanionBrain brain, LivingEntity target) {
        ServerPlayer owner = brain.owner();
        var combat = brain.personality().profile().combatBehavior();
        // 256 is 16 blocks squared, and the owner must be in the same level.
        boolean ownerNear = owner != null && owner.level() == brain.level()
                && owner.distanceToSqr(brain.entity()) < 256;

        if (ownerNear && owner.getHealth() / owner.getMaxHealth() < 0.4f
                && brain.castSkill("healing", "owner").success()) return;

        // "Just hit" means within the last 40 ticks, e.g. tickCount 500 counts timestamp 470 but
        // not 460.
        if (ownerNear && owner.getLastHurtByMob() != null
                && owner.getLastHurtByMobTimestamp() > owner.tickCount - 40
                && combat != PersonalityProfile.CombatBehavior.AGGRESSIVE
                && brain.castSkill("shield", "owner").success()) return;

        if (combat == PersonalityProfile.CombatBehavior.DEFENSIVE
                && brain.mana().current() < brain.mana().max() * 0.5f) return;

        double dist = brain.entity().distanceTo(target);
        if (target.getMaxHealth() >= 20 && brain.castSkill("lightning_strike", "target").success()) return;
        if (dist > 4 && brain.castSkill("arcane_bolt", "target").success()) return;

        if (combat == PersonalityProfile.CombatBehavior.AGGRESSIVE && target.getMaxHealth() >= 30) {
            brain.castSkill("summon_creature", "self");
        }
    }

    public static void onRetreat(CompanionBrain brain) {
        if (!brain.castSkill("emergency_escape", "self").success()) {
            brain.castSkill("healing", "self");
        }
    }
}
