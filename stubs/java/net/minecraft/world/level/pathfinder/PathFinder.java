// Stand-in for the host game's path finder: A* over the block positions a mob can stand in, within a range.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class PathFinder {
    private static final int MAX_VISITS = 4000;
    private static final int MAX_DROP = 3;
    private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private final Mob mob;
    private final Level level;
    private final int bodyHeight;
    private final boolean canFloat;
    private final Map<Long, PathType> typeCache = new HashMap<>();

    private static final class Node {
        final BlockPos pos;
        final double h;
        double g;
        Node parent;
        boolean closed;

        Node(BlockPos pos, double g, double h, Node parent) {
            this.pos = pos;
            this.g = g;
            this.h = h;
            this.parent = parent;
        }

        double f() { return g + h; }
    }

    public PathFinder(Mob mob, boolean canFloat) {
        this.mob = mob;
        this.level = mob.level();
        this.bodyHeight = Math.max(1, (int) Math.ceil(mob.getBbHeight()));
        this.canFloat = canFloat;
    }

    /**
     * A path from the mob to within accuracy blocks of target, searching positions within range of the mob.
     * When the target cannot be reached the path ends at the reachable position closest to it; null if that is where the mob stands.
     */
    @Nullable
    public Path findPath(BlockPos target, int accuracy, float range) {
        BlockPos start = startPos();
        Node first = new Node(start, 0, dist(start, target), null);
        Map<Long, Node> nodes = new HashMap<>();
        nodes.put(start.asLong(), first);
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(Node::f));
        open.add(first);
        Node best = first;
        boolean reached = false;
        double acc2 = (double) accuracy * accuracy, range2 = (double) range * range;
        for (int visits = 0; !open.isEmpty() && visits < MAX_VISITS; visits++) {
            Node n = open.poll();
            if (n.closed) continue;
            n.closed = true;
            if (n.pos.distSqr(target) <= acc2) {
                best = n;
                reached = true;
                break;
            }
            if (n.h < best.h) best = n;
            for (int[] d : DIRS) {
                BlockPos next = neighbour(n.pos, d[0], d[1]);
                if (next == null || next.distSqr(start) > range2) continue;
                double g = n.g + dist(n.pos, next) + Math.max(0, mob.getPathfindingMalus(getPathType(next)));
                Node m = nodes.get(next.asLong());
                if (m == null) {
                    m = new Node(next, g, dist(next, target), n);
                    nodes.put(next.asLong(), m);
                    open.add(m);
                } else if (!m.closed && g < m.g) {
                    m.g = g;
                    m.parent = n;
                    open.add(m);
                }
            }
        }
        if (!reached && best == first) return null;
        List<BlockPos> list = new ArrayList<>();
        for (Node n = best; n != null; n = n.parent) list.add(n.pos);
        Collections.reverse(list);
        return new Path(list, target, reached);
    }

    /** Where the mob stands: its block, or the first standable block below it while it is in the air. */
    private BlockPos startPos() {
        BlockPos p = mob.blockPosition();
        for (int i = 0; i < 4 && !mob.onGround(); i++) {
            if (canStandAt(p)) return p;
            p = p.below();
        }
        return canStandAt(p) ? p : mob.blockPosition();
    }

    /** The position reached by one step in direction (dx, dz): level, one up, or a drop of up to three. */
    @Nullable
    private BlockPos neighbour(BlockPos from, int dx, int dz) {
        if (dx != 0 && dz != 0 && (!isOpen(from.offset(dx, 0, 0)) || !isOpen(from.offset(0, 0, dz)))) return null;
        BlockPos q = from.offset(dx, 0, dz);
        if (canStandAt(q)) return q;
        if (!isOpen(q)) {
            BlockPos up = q.above();
            boolean headroom = isPassable(from.above(bodyHeight));
            return dx != 0 && dz != 0 || !headroom || !canStandAt(up) ? null : up;
        }
        if (dx != 0 && dz != 0) return null;
        for (int i = 1; i <= MAX_DROP; i++) {
            BlockPos down = q.offset(0, -i, 0);
            if (canStandAt(down)) return down;
            if (!isPassable(down)) return null;
        }
        return null;
    }

    /** The body fits at pos, there is ground (or, for a swimmer, water) under the feet, and the spot is not forbidden. */
    public boolean canStandAt(BlockPos pos) {
        if (!isOpen(pos)) return false;
        PathType type = getPathType(pos);
        if (mob.getPathfindingMalus(type) < 0) return false;
        if (type == PathType.WATER) return canFloat;
        return !level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty();
    }

    private boolean isOpen(BlockPos pos) {
        for (int i = 0; i < bodyHeight; i++) if (!isPassable(pos.above(i))) return false;
        return true;
    }

    private boolean isPassable(BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** What standing at pos means for the mob: fluid, hazards in the body's blocks or under the feet, or hazards next to it. */
    public PathType getPathType(BlockPos pos) {
        return typeCache.computeIfAbsent(pos.asLong(), k -> computeType(pos));
    }

    private PathType computeType(BlockPos pos) {
        PathType worst = PathType.WALKABLE;
        for (int i = 0; i < bodyHeight; i++) {
            PathType t = ownType(pos.above(i));
            if (t != PathType.WALKABLE && (worst == PathType.WALKABLE || t != PathType.WATER)) worst = t;
        }
        if (worst != PathType.WALKABLE) return worst;
        BlockState below = level.getBlockState(pos.below());
        if (below.is(Blocks.MAGMA_BLOCK) || below.is(Blocks.CAMPFIRE) || below.is(Blocks.SOUL_CAMPFIRE)) return PathType.DAMAGE_FIRE;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                PathType t = ownType(pos.offset(dx, 0, dz));
                if (t == PathType.LAVA || t == PathType.DAMAGE_FIRE) return PathType.DANGER_FIRE;
                if (t == PathType.DAMAGE_OTHER) return PathType.DANGER_OTHER;
            }
        return PathType.WALKABLE;
    }

    private PathType ownType(BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        FluidState fluid = st.getFluidState();
        if (!fluid.isEmpty()) return fluid.is(FluidTags.LAVA) ? PathType.LAVA : PathType.WATER;
        if (st.is(Blocks.FIRE) || st.is(Blocks.SOUL_FIRE) || st.is(Blocks.CAMPFIRE) || st.is(Blocks.SOUL_CAMPFIRE)) return PathType.DAMAGE_FIRE;
        if (st.is(Blocks.CACTUS) || st.is(Blocks.SWEET_BERRY_BUSH) || st.is(Blocks.WITHER_ROSE)) return PathType.DAMAGE_OTHER;
        if (st.is(Blocks.POWDER_SNOW)) return PathType.POWDER_SNOW;
        return PathType.WALKABLE;
    }

    private static double dist(BlockPos a, BlockPos b) {
        return Math.sqrt(a.distSqr(b));
    }
}
