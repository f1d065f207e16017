package pl.weltetec.aicompanion.entity.goal;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

import pl.weltetec.aicompanion.entity.CompanionEntity;

/** Backs off toward the owner while the brain is retreating, or away from the last attacker
 * when the owner isn't reachable. */
public final class RetreatGoal extends Goal {
    private final CompanionEntity companion;
    private int repathIn;

    public RetreatGoal(CompanionEntity companion) {
        this.companion = companion;
        // Claims MOVE and TARGET, so goals in the same selector that use either flag cannot run
        // alongside it.
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        return companion.brain() != null && companion.brain().isRetreating();
    }

    @Override
    public void start() {
        // Drop the aggro immediately, pathfind on the next tick.
        companion.setTarget(null);
        // Starting at 0 makes the first tick's decrement go negative and path at once.
        repathIn = 0;
    }

    @Override
    public void tick() {
        if (--repathIn > 0) return;
        repathIn = 20;
        ServerPlayer owner = companion.getOwnerPlayer();
        // 9 is a squared distance: the companion walks to an owner more than 3 blocks away.
        if (owner != null && owner.level() == companion.level() && owner.distanceToSqr(companion) > 9) {
            companion.getNavigation().moveTo(owner, 1.3);
            return;
        }
        // Owner absent or already close: step away from the threat.
        LivingEntity threat = companion.getLastHurtByMob();
        if (threat != null) {
            // Looks up to 12 blocks horizontally and 5 vertically away from the threat. It may
            // return null, and then this round does not move.
            Vec3 away = DefaultRandomPos.getPosAway(companion, 12, 5, threat.position());
            if (away != null) {
                companion.getNavigation().moveTo(away.x, away.y, away.z, 1.3);
            }
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticking every tick keeps the repath countdown in real ticks: 20 equals one second.
        return true;
    }
}
