// Stand-in for the host game's Husk: a hostile melee mob that hunts the nearest player and strikes back at attackers.
package net.minecraft.world.entity.monster;

import java.util.Comparator;
import java.util.EnumSet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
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

public class Husk extends PathfinderMob implements Enemy {
    public Husk(EntityType<? extends Husk> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes().add(Attributes.MAX_HEALTH, 20.0).add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 2.0).add(Attributes.FOLLOW_RANGE, 35.0);
    }

    @Override
    protected void registerGoals() {
        // Husks float here; the host game's zombies, husks included, have no float goal and sink
        // in water.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Only players are hunted here; the host game's husk also targets villagers, iron golems
        // and baby turtles.
        targetSelector.addGoal(2, new NearestPlayerTargetGoal(this));
    }

    /** Targets whoever last hurt the husk, once per hit. */
    private static final class HurtByTargetGoal extends TargetGoal {
        private int answeredTimestamp;

        HurtByTargetGoal(Husk husk) {
            super(husk, true);
            setFlags(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            LivingEntity attacker = mob.getLastHurtByMob();
            return attacker != null && mob.getLastHurtByMobTimestamp() != answeredTimestamp
                    && canAttack(attacker, TargetingConditions.DEFAULT);
        }

        @Override
        public void start() {
            // Nearby husks are not alerted here, unlike the host game, where they join in on the
            // attacker.
            mob.setTarget(mob.getLastHurtByMob());
            answeredTimestamp = mob.getLastHurtByMobTimestamp();
            super.start();
        }
    }

    /** Looks for the nearest visible player within follow range about twice a second. */
    private static final class NearestPlayerTargetGoal extends TargetGoal {
        private Player candidate;

        NearestPlayerTargetGoal(Husk husk) {
            super(husk, true);
            setFlags(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            if (mob.getRandom().nextInt(10) != 0) return false;
            double r = getFollowDistance();
            candidate = mob.level().getEntitiesOfClass(Player.class, mob.getBoundingBox().inflate(r, 4.0, r),
                            p -> canAttack(p, TargetingConditions.DEFAULT))
                    .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
            return candidate != null;
        }

        @Override
        public void start() {
            mob.setTarget(candidate);
            super.start();
        }
    }
}
