/*
 * Drives a companion's pathfinding toward a block and reports a status each tick. start resets all
 * per-goal state. tick measures the distance from the entity to the goal's bottom centre and
 * returns ARRIVED within reach. It returns STUCK after more than stuckTicks ticks without a
 * 0.5-block improvement, and it replans every 20 ticks or whenever navigation is idle. Three
 * failed path searches in a row give NO_PATH. After stop clears the goal, tick returns NO_PATH.
 */
package pl.weltetec.aicompanion.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import pl.weltetec.aicompanion.entity.CompanionEntity;

/** Wrapper nawigacji do bloku: start → tick → ARRIVED/NO_PATH/STUCK. */
public final class Navigator {

    public enum Status {
        MOVING, ARRIVED, NO_PATH, STUCK
    }

    private final int stuckTicks;
    private BlockPos goal;
    private double reach;
    private double speed;
    private int repathIn;
    private double bestDist = Double.MAX_VALUE;
    private int sinceProgress;
    private int noPathCount;

    public Navigator(int stuckTicks) {
        this.stuckTicks = stuckTicks;
    }

    public void start(BlockPos goal, double reach, double speed) {
        this.goal = goal.immutable();
        this.reach = reach;
        this.speed = speed;
        this.repathIn = 0;
        this.bestDist = Double.MAX_VALUE;
        this.sinceProgress = 0;
        this.noPathCount = 0;
    }

    public BlockPos goal() {
        return goal;
    }

    public Status tick(CompanionEntity c) {
        if (goal == null) return Status.NO_PATH;
        Vec3 center = Vec3.atBottomCenterOf(goal);
        double d = c.position().distanceTo(center);
        if (d <= reach) {
            c.getNavigation().stop();
            return Status.ARRIVED;
        }
        // Example: with the best distance at 5.0, a new distance of 4.6 does not count as
        // progress, but 4.4 does.
        if (d < bestDist - 0.5) { // postęp tylko wyraźnie poprawia dystans (anty-oscylacja)
            bestDist = d;
            sinceProgress = 0;
        } else if (++sinceProgress > stuckTicks) {
            c.getNavigation().stop();
            return Status.STUCK;
        }
        // repathIn starts at 0, so the first tick plans a path at once.
        if (--repathIn <= 0 || c.getNavigation().isDone()) {
            repathIn = 20;
            // Path accuracy is floor(reach) - 1, never below 0; a reach of 3.5 gives 2.
            Path path = c.getNavigation().createPath(goal, Math.max(0, (int) Math.floor(reach) - 1));
            if (path == null) {
                // A failed search only counts toward the limit; tick keeps returning MOVING until
                // the third failure in a row.
                if (++noPathCount >= 3) return Status.NO_PATH;
            } else {
                noPathCount = 0;
                c.getNavigation().moveTo(path, speed);
            }
        }
        return Status.MOVING;
    }

    public void stop(CompanionEntity c) {
        goal = null;
        c.getNavigation().stop();
    }
}
