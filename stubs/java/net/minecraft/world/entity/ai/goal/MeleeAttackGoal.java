// Stand-in for the host game's MeleeAttackGoal: chases the mob's target and hits it when in reach.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.pathfinder.Path;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private Path path;
    private int ticksUntilNextPathRecalculation, ticksUntilNextAttack;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The host game's goal repeats this check at most once every 20 ticks; here a path is
        // searched on every call.
        LivingEntity t = mob.getTarget();
        if (t == null || !t.isAlive()) return false;
        path = mob.getNavigation().createPath(t.blockPosition(), 0);
        return path != null || canPerformAttack(t);
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity t = mob.getTarget();
        if (t == null || !t.isAlive() || !t.canBeSeenAsEnemy()) return false;
        return followingTargetEvenIfNotSeen || !mob.getNavigation().isDone() || canPerformAttack(t);
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(path, speedModifier);
        ticksUntilNextPathRecalculation = 0;
        ticksUntilNextAttack = 0;
    }

    @Override
    public void stop() {
        LivingEntity t = mob.getTarget();
        if (t != null && !t.canBeSeenAsEnemy()) mob.setTarget(null);
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        LivingEntity t = mob.getTarget();
        if (t == null) return;
        mob.getLookControl().setLookAt(t, 30.0F, 30.0F);
        ticksUntilNextPathRecalculation = Math.max(ticksUntilNextPathRecalculation - 1, 0);
        // The host game also waits for the target to move about a block or for a 5% roll; here
        // only the countdown gates repathing.
        if ((followingTargetEvenIfNotSeen || mob.hasLineOfSight(t)) && ticksUntilNextPathRecalculation <= 0) {
            double d = mob.distanceToSqr(t);
            ticksUntilNextPathRecalculation = 4 + mob.getRandom().nextInt(7) + (d > 1024 ? 10 : d > 256 ? 5 : 0);
            if (!mob.getNavigation().moveTo(t, speedModifier)) ticksUntilNextPathRecalculation += 15;
        }
        if (mob.getNavigation().isDone() && !canPerformAttack(t)) {
            mob.getMoveControl().setWantedPosition(t.getX(), t.getY(), t.getZ(), speedModifier);
        }
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        if (ticksUntilNextAttack <= 0 && canPerformAttack(t) && mob.hasLineOfSight(t)) {
            ticksUntilNextAttack = 20;
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(t);
        }
    }

    /** Within reach: twice the mob's width plus the target's width, squared distance. */
    protected boolean canPerformAttack(LivingEntity t) {
        double reach = mob.getBbWidth() * 2.0F * mob.getBbWidth() * 2.0F + t.getBbWidth();
        return mob.distanceToSqr(t) <= reach;
    }
}
