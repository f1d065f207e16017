/*
 * Picks a target for the companion from the owner's recent fights: first the mob that last hurt
 * the owner, then the mob the owner last hurt. canUse stores the chosen entity in candidate and
 * records the matching owner timestamp, so an event already acted on does not fire again. start
 * then applies candidate, equips a weapon and tells the brain when the target is the owner's
 * attacker.
 */
package pl.weltetec.aicompanion.entity.goal;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

import pl.weltetec.aicompanion.config.AiCompanionConfig;
import pl.weltetec.aicompanion.entity.CombatRules;
import pl.weltetec.aicompanion.entity.CompanionEntity;

/**
 * Targets whatever last hurt the owner, or whatever the owner last hurt, while the owner is
 * nearby in the same level. Disabled by config and while the companion is retreating.
 */
public final class DefendOwnerTargetGoal extends TargetGoal {
    private final CompanionEntity companion;
    private LivingEntity candidate;
    /**
     * Owner's hurt timestamps at the last accepted trigger; each branch compares and stores only
     * its own field.
     */
    private int ownerHurtByTimestamp;
    private int ownerHurtTimestamp;

    public DefendOwnerTargetGoal(CompanionEntity companion) {
        // With mustSee false, the target does not have to stay visible for the goal to keep it.
        super(companion, false);
        this.companion = companion;
        setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (!AiCompanionConfig.AUTO_DEFEND.get()) return false;
        if (companion.brain() != null && companion.brain().isRetreating()) return false;
        ServerPlayer owner = companion.getOwnerPlayer();
        // 24 * 24 = 576 is the squared distance, so the owner must be within 24 blocks.
        if (owner == null || owner.level() != companion.level() || owner.distanceToSqr(companion) > 24 * 24) return false;

        // Who is attacking my owner?
        LivingEntity hurtBy = owner.getLastHurtByMob();
        // The owner's attacker only has to pass mayTarget, while the owner's victim below must
        // pass mayAutoTarget.
        if (hurtBy != null
                && owner.getLastHurtByMobTimestamp() != this.ownerHurtByTimestamp
                && CombatRules.mayTarget(companion, hurtBy)
                && canAttack(hurtBy, TargetingConditions.DEFAULT)) {
            this.candidate = hurtBy;
            // Stored only on success, so a failed check leaves the event free to trigger on a
            // later call.
            this.ownerHurtByTimestamp = owner.getLastHurtByMobTimestamp();
            return true;
        }
        // What is my owner attacking? Only targets the auto-target policy allows.
        LivingEntity hurt = owner.getLastHurtMob();
        if (hurt != null
                && owner.getLastHurtMobTimestamp() != this.ownerHurtTimestamp
                && CombatRules.mayAutoTarget(companion, hurt)
                && canAttack(hurt, TargetingConditions.DEFAULT)) {
            this.candidate = hurt;
            this.ownerHurtTimestamp = owner.getLastHurtMobTimestamp();
            return true;
        }
        return false;
    }

    @Override
    public void start() {
        this.companion.setTarget(this.candidate);
        companion.equipBestWeapon();
        // A reference check against the owner's current attacker, so the brain hears about it only
        // when candidate came from the attacker branch.
        if (companion.brain() != null && candidate == companion.getOwnerPlayer().getLastHurtByMob()) {
            companion.brain().onOwnerAttacked(candidate);
        }
        super.start();
    }
}
