// Stand-in for the host game's Wolf: a tamable animal that follows its owner and fights its owner's foes.
package net.minecraft.world.entity.animal;

import java.util.EnumSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathFinder;

public class Wolf extends TamableAnimal {
    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes().add(Attributes.MAX_HEALTH, 8.0).add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE, 4.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new FloatGoal(this));
        goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.0, true));
        goalSelector.addGoal(6, new FollowOwnerGoal(this));
        goalSelector.addGoal(10, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(10, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new DefendGoal(this));
    }

    /** Walks to the owner when farther than 10 blocks, until within 2; teleports next to the owner past 12 blocks. */
    private static final class FollowOwnerGoal extends Goal {
        private final Wolf wolf;
        private LivingEntity owner;
        private int repathIn;

        FollowOwnerGoal(Wolf wolf) {
            this.wolf = wolf;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // A wolf ordered to sit still follows here, unlike in the host game.
            owner = wolf.isTame() ? wolf.getOwner() : null;
            return owner != null && !(owner instanceof Player p && p.isSpectator()) && wolf.distanceToSqr(owner) > 100;
        }

        @Override
        public boolean canContinueToUse() {
            return owner.isAlive() && owner.level() == wolf.level() && wolf.distanceToSqr(owner) > 4;
        }

        @Override
        public void start() { repathIn = 0; }

        @Override
        public void stop() { wolf.getNavigation().stop(); }

        @Override
        public void tick() {
            wolf.getLookControl().setLookAt(owner, 10.0F, wolf.getMaxHeadXRot());
            if (--repathIn > 0) return;
            repathIn = 10;
            if (wolf.distanceToSqr(owner) > 144 && owner.onGround()) teleportNearOwner();
            else wolf.getNavigation().moveTo(owner, 1.0);
        }

        private void teleportNearOwner() {
            PathFinder finder = new PathFinder(wolf, false);
            BlockPos o = owner.blockPosition();
            for (int i = 0; i < 10; i++) {
                int dx = wolf.getRandom().nextInt(7) - 3, dz = wolf.getRandom().nextInt(7) - 3;
                BlockPos p = o.offset(dx, wolf.getRandom().nextInt(3) - 1, dz);
                // Offsets of (1, 1) pass here since 1 + 1 >= 2; the host game rejects any spot
                // with both offsets under 2.
                if (Math.abs(dx) + Math.abs(dz) >= 2 && finder.canStandAt(p)) {
                    wolf.getNavigation().stop();
                    wolf.teleportTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
                    return;
                }
            }
        }
    }

    /** Targets its own attacker, then whoever attacks the owner, then whatever the owner attacks. */
    private static final class DefendGoal extends TargetGoal {
        private final Wolf wolf;
        private LivingEntity candidate;
        private int ownHurt, ownerHurtBy, ownerHurt;

        DefendGoal(Wolf wolf) {
            super(wolf, false);
            this.wolf = wolf;
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            // Its own attacker comes first here; the host game's wolf ranks the owner's attacker
            // first, then the owner's target, then its own attacker.
            candidate = null;
            LivingEntity a = wolf.getLastHurtByMob();
            if (a != null && wolf.getLastHurtByMobTimestamp() != ownHurt && canAttack(a, TargetingConditions.DEFAULT)) {
                ownHurt = wolf.getLastHurtByMobTimestamp();
                candidate = a;
            }
            LivingEntity owner = wolf.isTame() ? wolf.getOwner() : null;
            if (candidate == null && owner != null) {
                // The host game's wolf also skips creepers, ghasts and tamed animals as
                // owner-driven targets; here any target the conditions allow is taken.
                LivingEntity by = owner.getLastHurtByMob(), hit = owner.getLastHurtMob();
                if (by != null && owner.getLastHurtByMobTimestamp() != ownerHurtBy && canAttack(by, TargetingConditions.DEFAULT)) {
                    ownerHurtBy = owner.getLastHurtByMobTimestamp();
                    candidate = by;
                } else if (hit != null && owner.getLastHurtMobTimestamp() != ownerHurt && canAttack(hit, TargetingConditions.DEFAULT)) {
                    ownerHurt = owner.getLastHurtMobTimestamp();
                    candidate = hit;
                }
            }
            return candidate != null;
        }

        @Override
        public void start() {
            wolf.setTarget(candidate);
            super.start();
        }
    }
}
