package pl.weltetec.aicompanion.entity.task;

import net.minecraft.server.level.ServerPlayer;

import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.config.AiCompanionConfig;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.plan.Goal;
import pl.weltetec.aicompanion.plan.PlanStep;
import pl.weltetec.aicompanion.task.TickResult;

/**
 * The task version of follow: starts moving beyond the follow start distance, stops within the
 * stop distance, and teleports to the owner only past the teleport distance.
 */
public final class FollowOwnerTask extends CompanionTask {
    private int repathIn;

    public FollowOwnerTask(CompanionBrain brain) {
        super(brain, PlanStep.simple(Goal.FOLLOW_PLAYER));
    }

    @Override
    public boolean isBackground() {
        return true;
    }

    @Override
    public long timeoutTicks() {
        // Never times out. It runs until replaced or stopped.
        return 0; // follows forever while active
    }

    @Override
    public void start(CompanionEntity c) {
        // Starting at 0 makes the first moving tick path at once.
        this.repathIn = 0;
    }

    @Override
    public TickResult tick(CompanionEntity c) {
        ServerPlayer owner = owner();
        // Spectators count as unfollowable. Returning CONTINUE keeps the job alive until the owner
        // is back.
        if (owner == null || owner.level() != c.level() || owner.isSpectator()) {
            // Can't follow someone who isn't here — hold still instead of failing the job.
            c.getNavigation().stop();
            setProgress(owner == null ? "owner offline" : "owner elsewhere");
            return TickResult.CONTINUE;
        }
        double d = c.distanceTo(owner);
        double start = AiCompanionConfig.FOLLOW_START_DISTANCE.get();
        // Stop stays at least 0.5 below start. For example, start 6 and stop 7 give a stop
        // distance of 5.5, so the companion does not toggle every tick.
        double stop = Math.min(start - 0.5, AiCompanionConfig.FOLLOW_STOP_DISTANCE.get());
        int tp = AiCompanionConfig.TELEPORT_DISTANCE.get();

        // A teleport distance of 0 or less disables teleporting. A failed teleport falls through
        // to walking.
        if (tp > 0 && d > tp && brain.tryTeleportToOwner(false)) {
            setProgress("caught up");
            return TickResult.CONTINUE;
        }
        if (d <= stop) {
            c.getNavigation().stop();
            c.getLookControl().setLookAt(owner, 10, c.getMaxHeadXRot());
            setProgress("near owner");
        } else if (d > start || !c.getNavigation().isDone()) {
            if (--repathIn <= 0) {
                repathIn = 10;
                // Speeds up when more than 12 blocks away.
                double speed = d > 12 ? 1.25 : 1.0; // catch up when far
                c.getNavigation().moveTo(owner, speed);
            }
            setProgress("following");
        }
        return TickResult.CONTINUE;
    }

    @Override
    public void stop(CompanionEntity c) {
        c.getNavigation().stop();
    }
}
