// Stand-in for the host game's BlockHitResult (only the members the mod calls).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult extends HitResult {
    private final Type type;
    private final BlockPos blockPos;

    /** type is BLOCK for a hit block at blockPos, MISS when the ray reached its end (blockPos: the end's block). */
    public BlockHitResult(Type type, Vec3 location, BlockPos blockPos) {
        super(location);
        this.type = type;
        this.blockPos = blockPos;
    }

    @Override
    public Type getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}
