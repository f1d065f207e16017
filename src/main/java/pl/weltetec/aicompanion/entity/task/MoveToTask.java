/*
 * Walks the companion to a named location taken from the brain's memory. checkStart resolves the
 * name, refuses a location in another dimension or more than 256 blocks away, and stores the block
 * in goal. start, tick and recover all read goal, so checkStart has to run first. tick drives the
 * Navigator, updates the progress text and maps the navigator status to success, problem or
 * continue. recover restarts the same goal with 3.5 in place of 2.5.
 */
package pl.weltetec.aicompanion.entity.task;

import java.util.Optional;

import net.minecraft.core.BlockPos;

import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.memory.CompanionMemory;
import pl.weltetec.aicompanion.plan.PlanStep;
import pl.weltetec.aicompanion.task.TickResult;
import pl.weltetec.aicompanion.world.Navigator;

/** MOVE_TO: navigate to a remembered location in the current dimension. */
public final class MoveToTask extends CompanionTask {

    /**
     * Compared against straight-line distance, not squared distance. For example, a goal 200
     * blocks east and 200 north is about 283 blocks away and is refused.
     */
    private static final int MAX_DISTANCE = 256;
    private final Navigator nav = new Navigator(120);
    private BlockPos goal;

    public MoveToTask(CompanionBrain brain, PlanStep step) {
        super(brain, step);
    }

    @Override
    public Optional<String> checkStart(CompanionEntity c) {
        Optional<CompanionMemory.Location> loc = brain.memory().location(step.location());
        if (loc.isEmpty()) return Optional.of("unknown location " + step.location());
        // Memory keeps the dimension as text, so the level's dimension key is turned into its
        // resource-location string before comparing.
        if (!loc.get().dimension().equals(level().dimension().location().toString()))
            return Optional.of("location " + step.location() + " is in another dimension");
        goal = new BlockPos(loc.get().x(), loc.get().y(), loc.get().z());
        // distSqr gives the squared distance, so its square root is taken before the limit check.
        if (Math.sqrt(goal.distSqr(c.blockPosition())) > MAX_DISTANCE)
            return Optional.of("location is farther than " + MAX_DISTANCE + " blocks");
        return Optional.empty();
    }

    @Override
    public void start(CompanionEntity c) {
        nav.start(goal, 2.5, 1.1);
    }

    @Override
    public TickResult tick(CompanionEntity c) {
        var s = nav.tick(c);
        // Shows the remaining straight-line distance rounded to a whole number. For example, a
        // squared distance of 50 is about 7.07 and reads "7 blocks left".
        setProgress(Math.round(Math.sqrt(goal.distSqr(c.blockPosition()))) + " blocks left");
        return switch (s) {
            case ARRIVED -> TickResult.success("arrived at " + step.location());
            // STUCK and NO_PATH are not told apart; both produce the same problem message.
            case STUCK, NO_PATH -> TickResult.problem("no path to " + step.location());
            default -> TickResult.CONTINUE;
        };
    }

    @Override
    public boolean recover(CompanionEntity c, String reason) {
        nav.start(goal, 3.5, 1.1);
        // Always accepts the recovery attempt after restarting navigation.
        return true;
    }

    @Override
    public void stop(CompanionEntity c) {
        nav.stop(c);
    }
}
