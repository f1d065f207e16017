package pl.weltetec.aicompanion.entity.task;

import net.minecraft.core.BlockPos;

import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.plan.PlanStep;
import pl.weltetec.aicompanion.task.Task;

/**
 * Builds the concrete {@link Task} for each {@link PlanStep}.
 * Add one case here per new {@link pl.weltetec.aicompanion.plan.Goal}.
 */
public final class TaskFactory {

    private TaskFactory() {
    }

    /** The task for a step; {@code null} for goals without a task. */
    public static Task<CompanionEntity> create(CompanionBrain brain, PlanStep step) {
        // This switch expression has no default, so adding a Goal constant without a case here
        // fails to compile.
        return switch (step.goal()) {
            case FOLLOW_PLAYER -> new ModeTask(brain, step, CompanionBrain.Mode.FOLLOW);
            case STAY -> new ModeTask(brain, step, CompanionBrain.Mode.STAY);
            case DEFEND_OWNER -> new ModeTask(brain, step, CompanionBrain.Mode.DEFEND);
            // This is the only goal mapped to a ModeTask with a null mode.
            case WAIT_FOR_INSTRUCTIONS -> new ModeTask(brain, step, null);
            case GUARD -> new GuardTask(brain, step);
            case MINE_RESOURCE -> new MineResourceTask(brain, step);
            case COLLECT_ITEMS -> new CollectItemsTask(brain, step);
            case RETURN_TO_OWNER -> new ReturnToOwnerTask(brain, step);
            case MOVE_TO -> new MoveToTask(brain, step);
            case ATTACK_TARGET -> new AttackTargetTask(brain, step);
            case EXPLORE -> new ExploreTask(brain, step);
            case CAST_SKILL -> new CastSkillTask(brain, step);
            // Callers must handle the null result for RESTOCK.
            case RESTOCK -> null;
        };
    }

    /** The non-terminal background task for the current mode. */
    public static Task<CompanionEntity> background(CompanionBrain brain, CompanionBrain.Mode mode,
                                                    BlockPos stayPos) {
        // Must cover every Mode, for the same compile-time reason as in create.
        return switch (mode) {
            // DEFEND uses the same background task as FOLLOW.
            case FOLLOW, DEFEND -> new FollowOwnerTask(brain);
            // With no stay position, the anchor is wherever the companion stands when this task is
            // built.
            case STAY -> new StayTask(brain, stayPos != null ? stayPos : brain.entity().blockPosition());
        };
    }
}
