/*
 * Static terrain checks that keep a mob out of harm. isHazard lists damaging or slowing blocks,
 * and isSafeStandPos uses it to judge footing, headroom and fluids. findSafeSpotNear searches a
 * box of offsets with isSafeStandPos. The remaining methods test neighbouring fluids, falling
 * blocks directly above, and how far the ground drops below a position.
 */
package pl.weltetec.aicompanion.world;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;

/**
 * Bezpieczeństwo i orientacja w terenie: oceń stan, znajdź bezpieczne miejsce, unikaj zagrożeń.
 */
public final class WorldSafety {

    private WorldSafety() {
    }

    public static boolean isHazard(BlockState s) {
        // The final fluid-tag test also catches lava fluid in states that are not the lava block
        // itself.
        return s.is(Blocks.LAVA) || s.is(Blocks.FIRE) || s.is(Blocks.SOUL_FIRE)
                || s.is(Blocks.MAGMA_BLOCK) || s.is(Blocks.CAMPFIRE) || s.is(Blocks.SOUL_CAMPFIRE)
                || s.is(Blocks.POWDER_SNOW) || s.is(Blocks.SWEET_BERRY_BUSH)
                || s.is(Blocks.CACTUS) || s.is(Blocks.WITHER_ROSE) || s.getFluidState().is(FluidTags.LAVA);
    }

    /** Bezpieczne miejsce do stania: stałe oparcie (nie liście), dwa wolne bloki bez kolizji, bez płynu/hazardu. */
    public static boolean isSafeStandPos(ServerLevel level, BlockPos feet) {
        // Unloaded positions are rejected before any block state is read.
        if (!level.isLoaded(feet)) return false;
        BlockState below = level.getBlockState(feet.below());
        BlockState at = level.getBlockState(feet);
        BlockState head = level.getBlockState(feet.above());
        if (isHazard(below) || isHazard(at) || isHazard(head)) return false;
        // The block below must have a sturdy top face; leaves are then excluded even where they
        // pass this test.
        if (!below.isFaceSturdy(level, feet.below(), Direction.UP)) return false;
        if (below.is(BlockTags.LEAVES)) return false;
        if (!at.isPathfindable(PathComputationType.LAND) || !head.isPathfindable(PathComputationType.LAND)) return false;
        // Feet and head cells must both have empty collision shapes, on top of being pathfindable.
        if (!at.getCollisionShape(level, feet).isEmpty() || !head.getCollisionShape(level, feet.above()).isEmpty()) return false;
        return at.getFluidState().isEmpty() && head.getFluidState().isEmpty();
    }

    /** Najbliższe bezpieczne miejsce z przesunięciem w X lub Z co najmniej minDist, najwyżej maxDist (dy -2..2). */
    public static Optional<BlockPos> findSafeSpotNear(ServerLevel level, BlockPos around, int minDist, int maxDist) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Checks (2*maxDist+1)² columns with five heights each; the closest by squared 3D distance
        // wins, and on ties the first one found is kept.
        for (int dx = -maxDist; dx <= maxDist; dx++) {
            for (int dz = -maxDist; dz <= maxDist; dz++) {
                // Skips the central square; with minDist 2, a candidate must lie at least 2 blocks
                // away on X or Z.
                if (Math.abs(dx) < minDist && Math.abs(dz) < minDist) continue;
                for (int dy = -2; dy <= 2; dy++) {
                    BlockPos p = around.offset(dx, dy, dz);
                    // Positions outside the world border are never offered.
                    if (!level.getWorldBorder().isWithinBounds(p)) continue;
                    if (!isSafeStandPos(level, p)) continue;
                    double d = p.distSqr(around);
                    if (d < bestD) {
                        bestD = d;
                        best = p;
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /** Czy któryś z sąsiadów bloku zawiera płyn. */
    public static boolean exposesFluid(ServerLevel level, BlockPos pos) {
        // Checks all six faces, including above and below.
        for (Direction d : Direction.values()) {
            if (!level.getFluidState(pos.relative(d)).isEmpty()) return true;
        }
        return false;
    }

    public static boolean exposesLava(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (level.getFluidState(pos.relative(d)).is(FluidTags.LAVA)) return true;
        }
        return false;
    }

    /** Czy bezpośrednio nad blokiem leży blok spadający (piasek, żwir itp.). */
    public static boolean hasFallingBlockAbove(ServerLevel level, BlockPos pos) {
        // Looks only one block up, not at a column of falling blocks.
        return level.getBlockState(pos.above()).getBlock() instanceof FallingBlock;
    }

    /** Ile kratek bez kolizji pod stopami (max cap; jeśli hazard poniżej -> traktuj jak wysoko). */
    public static int dropBelow(ServerLevel level, BlockPos feet, int cap) {
        // Example: with feet at y 64, air at 63 and 62 and stone at 61, the result is 2. A hazard
        // such as lava in an open cell returns cap straight away, and the count also stops at cap
        // or at the lowest build height.
        int n = 0;
        BlockPos.MutableBlockPos p = feet.below().mutable();
        while (n < cap && p.getY() > level.getMinBuildHeight()
                && level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
            if (isHazard(level.getBlockState(p))) return cap;
            n++;
            p.move(Direction.DOWN);
        }
        return n;
    }
}
