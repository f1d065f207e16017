// Stand-in for the host game's VoxelShape (only the members the mod calls): a single box or nothing.
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;
import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(null);
    public static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
    private final @Nullable AABB bounds;

    /** A shape of one box in block-local coordinates (0..1); null gives an empty shape. */
    public VoxelShape(@Nullable AABB bounds) {
        this.bounds = bounds;
    }

    public boolean isEmpty() {
        return bounds == null;
    }

    public AABB bounds() {
        if (bounds == null) throw new UnsupportedOperationException("No bounds for an empty shape");
        return bounds;
    }
}
