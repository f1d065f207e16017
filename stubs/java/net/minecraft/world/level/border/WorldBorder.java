// Stand-in for the host game's WorldBorder (only the members the mod calls).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private final double centerX = 0;
    private final double centerZ = 0;
    private final double size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ());
    }

    public boolean isWithinBounds(double x, double z) {
        double h = size / 2;
        return x + 1 > centerX - h && x < centerX + h && z + 1 > centerZ - h && z < centerZ + h;
    }
}
