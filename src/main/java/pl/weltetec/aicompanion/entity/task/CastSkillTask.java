package pl.weltetec.aicompanion.entity.task;

import pl.weltetec.aicompanion.AiCompanionMod;
import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.plan.PlanStep;
import pl.weltetec.aicompanion.skill.SkillResult;
import pl.weltetec.aicompanion.task.TickResult;

/**
 * Casts the step's skill once through the mod's skill registry and finishes with its result.
 */
public final class CastSkillTask extends CompanionTask {
    public CastSkillTask(CompanionBrain brain, PlanStep step) {
        super(brain, step);
    }

    @Override
    public long timeoutTicks() {
        // 100 ticks is 5 seconds.
        return 100;
    }

    @Override
    public boolean pausable() {
        return false;
    }

    @Override
    public void start(CompanionEntity c) {
        // Nothing to prepare: the skill is cast in tick().
    }

    @Override
    public TickResult tick(CompanionEntity c) {
        // An empty step target is passed to the skill registry as the literal "target".
        String target = step.target().isEmpty() ? "target" : step.target();
        // tick never returns CONTINUE, so the task ends on its first tick with this one cast's
        // result.
        SkillResult r =
                AiCompanionMod.skills().cast(brain, step.skill(), target, true);
        return r.success()
                ? TickResult.success(r.message())
                : TickResult.fail(step.skill() + ": " + r.status() + " (" + r.message() + ")");
    }
}
