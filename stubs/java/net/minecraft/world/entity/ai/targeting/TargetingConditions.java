// Stand-in for the host game's TargetingConditions: who may be chosen as a combat target.
package net.minecraft.world.entity.ai.targeting;

import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;

public class TargetingConditions {
    public static final TargetingConditions DEFAULT = new TargetingConditions();

    /** A living, attackable target that is not the attacker nor its ally, and that the attacker may attack. */
    public boolean test(@Nullable LivingEntity attacker, LivingEntity target) {
        if (attacker == target || !target.canBeSeenAsEnemy()) return false;
        return attacker == null || (!attacker.isAlliedTo(target) && attacker.canAttack(target));
    }
}
