package pl.weltetec.aicompanion.entity.task;

import net.minecraft.core.BlockPos;

import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.plan.PlanStep;
import pl.weltetec.aicompanion.task.TickResult;

/**
 * Stands at a post for the step's duration, walking back whenever the companion drifts away
 * from it.
 */
public final class GuardTask extends CompanionTask {
    private BlockPos post;
    private long ticks;

    public GuardTask(CompanionBrain brain, PlanStep step) {
        super(brain, step);
    }

    @Override
    public long timeoutTicks() {
        return 0; // bounded by its own step duration
    }

    @Override
    public void start(CompanionEntity c) {
        // The post is set only on the first start, so a restarted task returns to the same post.
        if (this.post == null) {
            this.post = c.blockPosition();
        }
    }

    @Override
    public TickResult tick(CompanionEntity c) {
        ticks++;
        // Lasts at least 1 s: 0 gives 20 ticks.
        long total = Math.max(1, step.durationSeconds()) * 20L;
        if (ticks >= total) {
            return TickResult.success("guarded for " + step.durationSeconds() + "s");
        }
        // Drifted off post (e.g. chased something): walk back, once per second.
        if (ticks % 20 == 0 && c.blockPosition().distSqr(post) > 9) {
            c.getNavigation().moveTo(post.getX() + 0.5, post.getY(), post.getZ() + 0.5, 1.0);
        }
        setProgress((total - ticks) / 20 + "s left");
        return TickResult.CONTINUE;
    }

    @Override
    public double progressFraction() {
        return -1;
    }
}
