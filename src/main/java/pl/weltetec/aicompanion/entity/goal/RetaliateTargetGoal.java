/*
 * Answers hits on the companion itself. canUse fires when the last hurt-by timestamp differs from
 * the one recorded by the last start. start targets that attacker and stores the timestamp, so the
 * same hit is answered once.
 */
package pl.weltetec.aicompanion.entity.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

import pl.weltetec.aicompanion.entity.CombatRules;
import pl.weltetec.aicompanion.entity.CompanionEntity;

/** Fights back whatever last hurt the companion, if {@link CombatRules} allows targeting it
 * and the companion isn't retreating. */
public final class RetaliateTargetGoal extends TargetGoal {
    private final CompanionEntity companion;
    /**
     * Starts at 0 and is updated only in start.
     */
    private int lastHurtTimestamp;

    public RetaliateTargetGoal(CompanionEntity companion) {
        // With mustSee true, the attacker has to stay visible for the goal to keep it.
        super(companion, true);
        this.companion = companion;
        setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        LivingEntity attacker = this.companion.getLastHurtByMob();
        if (attacker == null || this.companion.getLastHurtByMobTimestamp() == this.lastHurtTimestamp) {
            return false;
        }
        if (companion.brain() != null && companion.brain().isRetreating()) return false;
        return CombatRules.mayTarget(companion, attacker) && canAttack(attacker, TargetingConditions.DEFAULT);
    }

    @Override
    public void start() {
        // Reads the attacker again instead of caching it from canUse, since both calls see the
        // same last hurt-by mob.
        this.companion.setTarget(this.companion.getLastHurtByMob());
        this.lastHurtTimestamp = this.companion.getLastHurtByMobTimestamp();
        companion.equipBestWeapon();
        super.start();
    }
}
