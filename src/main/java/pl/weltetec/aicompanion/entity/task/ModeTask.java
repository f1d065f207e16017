package pl.weltetec.aicompanion.entity.task;

import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.plan.PlanStep;
import pl.weltetec.aicompanion.task.TickResult;

/**
 * Task that switches the brain's mode and finishes on its first tick; without a mode it
 * just reports that it is waiting.
 */
public final class ModeTask extends CompanionTask {

    private final CompanionBrain.Mode mode;

    public ModeTask(CompanionBrain brain, PlanStep step, CompanionBrain.Mode mode) {
        super(brain, step);
        this.mode = mode;
    }

    @Override public long timeoutTicks() { return 100; }

    @Override public void start(CompanionEntity c) {}

    @Override
    public TickResult tick(CompanionEntity c) {
        // With no mode, the task succeeds at once and only reports waiting, in Polish when
        // polish() is set.
        if (mode == null) {
            return TickResult.success(polish() ? "czekam na polecenia" : "waiting for instructions");
        }
        brain.setMode(mode);
        return TickResult.success("mode " + mode);
    }

    /**
     * Not pausable, since tick always finishes the task on its first call.
     */
    @Override public boolean pausable() { return false; }
}
