// Stand-in for the host game's DefaultRandomPos: random standable spots toward or away from a point.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    private static final int TRIES = 10;

    /** A spot up to xz blocks away (y up or down) within maxAngle radians of the direction to target. */
    @Nullable
    public static Vec3 getPosTowards(PathfinderMob mob, int xz, int y, Vec3 target, double maxAngle) {
        return pick(mob, xz, y, target.subtract(mob.position()), maxAngle);
    }

    /** A spot up to xz blocks away (y up or down) on the side facing away from the given point. */
    @Nullable
    public static Vec3 getPosAway(PathfinderMob mob, int xz, int y, Vec3 awayFrom) {
        return pick(mob, xz, y, mob.position().subtract(awayFrom), Math.PI / 2);
    }

    @Nullable
    private static Vec3 pick(PathfinderMob mob, int xz, int y, Vec3 dir, double maxAngle) {
        RandomSource r = mob.getRandom();
        PathFinder finder = new PathFinder(mob, false);
        double base = Math.atan2(dir.z, dir.x);
        for (int i = 0; i < TRIES; i++) {
            double a = base + (r.nextDouble() * 2 - 1) * maxAngle;
            double d = Math.sqrt(r.nextDouble()) * xz;
            int bx = (int) Math.floor(mob.getX() + Math.cos(a) * d);
            int bz = (int) Math.floor(mob.getZ() + Math.sin(a) * d);
            int by = mob.getBlockY() + r.nextInt(2 * y + 1) - y;
            for (int dy = 0; dy <= 2 * y; dy++) {
                BlockPos p = new BlockPos(bx, by + ((dy & 1) == 0 ? dy / 2 : -(dy + 1) / 2), bz);
                if (finder.canStandAt(p)) return Vec3.atBottomCenterOf(p);
            }
        }
        return null;
    }
}
