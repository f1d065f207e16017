/*
 * Background STAY behaviour that keeps the companion near an anchor block. Navigation is stopped
 * on start and on stop. tick checks the position once every 20 ticks and walks back when the
 * companion has drifted more than two blocks.
 */
package pl.weltetec.aicompanion.entity.task;

import net.minecraft.core.BlockPos;

import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.plan.Goal;
import pl.weltetec.aicompanion.plan.PlanStep;
import pl.weltetec.aicompanion.task.TickResult;

/**
 * The background task implementing {@code STAY}: hold position near the anchor.
 */
public final class StayTask extends CompanionTask {

    private final BlockPos anchor;
    /**
     * Countdown that starts at 0, so the first tick checks the position at once.
     */
    private int checkIn;

    public StayTask(CompanionBrain brain, BlockPos anchor) {
        super(brain, PlanStep.simple(Goal.STAY));
        this.anchor = anchor;
    }

    @Override
    public boolean isBackground() {
        return true;
    }

    @Override
    public long timeoutTicks() {
        return 0;
    }

    @Override
    public void start(CompanionEntity c) {
        c.getNavigation().stop();
    }

    @Override
    public TickResult tick(CompanionEntity c) {
        // A null anchor skips every check, leaving the task idle. The factory always passes a
        // block, falling back to the companion's own position.
        if (anchor != null && --checkIn <= 0) {
            checkIn = 20;
            // Squared block distance above 4 means more than 2 blocks away. For example, 2 off on
            // x and 1 on z gives 5, which triggers a return.
            if (c.blockPosition().distSqr(anchor) > 4.0) {
                // Adds 0.5 on x and z to aim at the centre of the anchor block.
                c.getNavigation().moveTo(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5, 1.0);
                setProgress("returning to post");
            } else {
                setProgress("holding position");
            }
        }
        return TickResult.CONTINUE;
    }

    @Override
    public void stop(CompanionEntity c) {
        c.getNavigation().stop();
    }
}
