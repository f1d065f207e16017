// Stand-in for the host game's Path: the block positions to walk through, in order.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int next;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public boolean isDone() { return next >= nodes.size(); }
    public BlockPos getNextNodePos() { return nodes.get(next); }
    public void advance() { next++; }
    public int getNextNodeIndex() { return next; }
    public int getNodeCount() { return nodes.size(); }
    public BlockPos getEndNode() { return nodes.get(nodes.size() - 1); }
    public BlockPos getTarget() { return target; }
    /** Whether the last node is within the requested accuracy of the target (else it is the closest reachable node). */
    public boolean canReach() { return reached; }

    @Override
    public String toString() {
        return "Path[" + nodes.size() + " nodes to " + target.toShortString() + (reached ? "" : ", partial") + "]";
    }
}
