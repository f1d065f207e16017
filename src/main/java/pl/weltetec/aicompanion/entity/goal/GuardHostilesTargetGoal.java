/*
 * Scans for targets every few calls while the brain has proactive combat on and is not retreating,
 * caching the nearest match in candidate for start to apply. canUse does all the searching, and
 * scanCooldown keeps the entity query from running on every call.
 */
package pl.weltetec.aicompanion.entity.goal;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;

import pl.weltetec.aicompanion.config.AiCompanionConfig;
import pl.weltetec.aicompanion.entity.CombatRules;
import pl.weltetec.aicompanion.entity.CompanionEntity;

/**
 * Proactive hostile engagement: periodically scans around the companion and picks the
 * nearest visible entity it may auto-target.
 */
public final class GuardHostilesTargetGoal extends TargetGoal {
    private final CompanionEntity companion;
    private LivingEntity candidate;
    private int scanCooldown;

    public GuardHostilesTargetGoal(CompanionEntity companion) {
        // With mustSee true, the target has to stay visible for the goal to keep it.
        super(companion, true);
        this.companion = companion;
        setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        // From 0 the first call scans at once. After the reset to 5, the next four calls return
        // false (4, 3, 2, 1) and the fifth scans again.
        if (--scanCooldown > 0 || companion.brain() == null) return false;
        scanCooldown = 5;
        if (!companion.brain().isProactiveCombat() || companion.brain().isRetreating()) return false;
        int r = AiCompanionConfig.HOSTILE_SCAN_RADIUS.get();
        // Grows r blocks on each horizontal side but only 4 vertically. For example, r = 16
        // searches about 32 blocks across and 8 blocks up and down beyond the hitbox.
        AABB box = companion.getBoundingBox().inflate(r, 4, r);
        this.candidate = companion.level().getEntitiesOfClass(LivingEntity.class, box,
                        e -> CombatRules.mayAutoTarget(companion, e) && companion.hasLineOfSight(e))
                .stream()
                .min(Comparator.comparingDouble(companion::distanceToSqr))
                .orElse(null);
        // canAttack runs only on the single nearest entity, not on every match.
        return this.candidate != null && canAttack(this.candidate, TargetingConditions.DEFAULT);
    }

    @Override
    public void start() {
        this.companion.setTarget(this.candidate);
        companion.equipBestWeapon();
        super.start();
    }
}
