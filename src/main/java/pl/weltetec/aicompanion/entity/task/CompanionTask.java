/*
 * Base for companion tasks: it holds the brain and reads level, owner and personality through it
 * on each call. It also derives the default timeout from the step duration and the config maximum.
 */
package pl.weltetec.aicompanion.entity.task;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.config.AiCompanionConfig;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.plan.PlanStep;
import pl.weltetec.aicompanion.task.Task;

/** Shared base: access to the brain, its level, owner and personality. */
public abstract class CompanionTask extends Task<CompanionEntity> {
    protected final CompanionBrain brain;

    protected CompanionTask(CompanionBrain brain, PlanStep step) {
        super(step);
        this.brain = brain;
    }

    protected ServerLevel level() {
        return brain.level();
    }

    protected ServerPlayer owner() {
        return brain.owner();
    }

    protected boolean polish() {
        return brain.personality().polish();
    }

    /** Per-step duration wins, capped by the global maximum task length. */
    @Override
    public long timeoutTicks() {
        int s = step.durationSeconds() > 0 ? step.durationSeconds() : AiCompanionConfig.MAX_TASK_SECONDS.get();
        // Duration 30 with a maximum of 120 gives 600 ticks. Duration 300 is capped to 2400, and
        // duration 0 uses the full maximum.
        return Math.min(s, AiCompanionConfig.MAX_TASK_SECONDS.get()) * 20L;
    }
}
