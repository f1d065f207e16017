// Stand-in for the host game's PathNavigation: plans paths and steers the mob's move control along them.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;

public abstract class PathNavigation {
    /** Ticks without reaching the next node after which the path is given up. */
    private static final int STUCK_TICKS = 100;
    protected final Mob mob;
    protected final Level level;
    @Nullable protected Path path;
    protected double speedModifier;
    private int ticksOnNode;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    protected abstract PathFinder createPathFinder();

    /** A path to within accuracy blocks of pos, searched within the mob's follow range. */
    @Nullable
    public Path createPath(BlockPos pos, int accuracy) {
        // Each call searches anew; the host game returns the current path when asked again for the
        // same target.
        return createPathFinder().findPath(pos, accuracy, (float) mob.getAttributeValue(Attributes.FOLLOW_RANGE));
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)), 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity.blockPosition(), 1), speed);
    }

    public boolean moveTo(@Nullable Path newPath, double speed) {
        if (newPath == null || newPath.getNodeCount() == 0) {
            path = null;
            return false;
        }
        path = newPath;
        speedModifier = speed;
        ticksOnNode = 0;
        skipReachedNodes();
        return true;
    }

    public boolean isDone() { return path == null || path.isDone(); }

    public void stop() { path = null; }

    @Nullable public Path getPath() { return path; }

    /** The block the mob walks to next, or null when idle. */
    @Nullable
    public BlockPos getNextNodePos() { return isDone() ? null : path.getNextNodePos(); }

    public void tick() {
        if (isDone()) return;
        int before = path.getNextNodeIndex();
        skipReachedNodes();
        if (path.getNextNodeIndex() != before) ticksOnNode = 0;
        else if (++ticksOnNode > STUCK_TICKS) {
            stop();
            return;
        }
        if (isDone()) return;
        BlockPos n = path.getNextNodePos();
        mob.getMoveControl().setWantedPosition(n.getX() + 0.5, n.getY(), n.getZ() + 0.5, speedModifier);
    }

    private void skipReachedNodes() {
        double w = mob.getBbWidth();
        double near = w > 0.75 ? w / 2 : 0.75 - w / 2;
        while (!path.isDone()) {
            BlockPos n = path.getNextNodePos();
            if (Math.abs(mob.getX() - (n.getX() + 0.5)) < near && Math.abs(mob.getZ() - (n.getZ() + 0.5)) < near
                    && Math.abs(mob.getY() - n.getY()) < 1.0) {
                path.advance();
            } else {
                break;
            }
        }
    }
}
