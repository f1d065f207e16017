// Stand-in for the host game's TargetGoal: base of goals that pick the mob's target and keep it while valid.
package net.minecraft.world.entity.ai.goal.target;

import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    private int unseenTicks;

    /**
     * No mustReach option exists here; the host game's TargetGoal can also demand a reachable path
     * to each candidate.
     */
    public TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity t = mob.getTarget();
        if (t == null || !t.isAlive() || !mob.canAttack(t) || mob.isAlliedTo(t)) return false;
        double range = getFollowDistance();
        if (mob.distanceToSqr(t) > range * range) return false;
        if (mustSee) {
            if (mob.hasLineOfSight(t)) unseenTicks = 0;
            else if (++unseenTicks > 60) return false;
        }
        return true;
    }

    @Override
    public void start() { unseenTicks = 0; }

    @Override
    public void stop() { mob.setTarget(null); }

    protected double getFollowDistance() { return mob.getAttributeValue(Attributes.FOLLOW_RANGE); }

    /** The conditions hold, the target is within follow range and, when required, in sight. */
    protected boolean canAttack(@Nullable LivingEntity target, TargetingConditions conditions) {
        if (target == null || !conditions.test(mob, target)) return false;
        double range = getFollowDistance();
        if (mob.distanceToSqr(target) > range * range) return false;
        return !mustSee || mob.hasLineOfSight(target);
    }
}
