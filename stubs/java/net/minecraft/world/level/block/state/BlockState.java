// Stand-in for the host game's BlockState (only the members the mod calls).
package net.minecraft.world.level.block.state;

import java.util.Random;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The one state of a block (the stand-in's blocks have no properties), so states compare by identity. */
public final class BlockState {
    private final Block block;
    private final Block.Properties p;

    public BlockState(Block block, Block.Properties properties) {
        this.block = block;
        this.p = properties;
    }

    public Block getBlock() { return block; }

    public boolean is(Block b) { return block == b; }

    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.isInTag(tag, block); }

    public boolean isAir() { return p.air; }

    public boolean canBeReplaced() { return p.replaceable; }

    public boolean requiresCorrectToolForDrops() { return p.requiresTool; }

    /** Hardness; -1 for unbreakable blocks. */
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return p.hardness; }

    public boolean hasBlockEntity() { return p.blockEntity; }

    public FluidState getFluidState() { return p.fluid.defaultFluidState(); }

    /**
     * Only a full cube or nothing here, while the game gives each block its own shape, such as a
     * slab's half box.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return p.collision ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    /** Full cubes are sturdy on every face. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return p.collision; }

    /**
     * Decided from collision and water alone, while in the game each block can override this.
     */
    public boolean isPathfindable(PathComputationType type) {
        return switch (type) {
            case WATER -> p.fluid == Fluids.WATER;
            default -> !p.collision;
        };
    }

    public SoundType getSoundType(LevelReader level, BlockPos pos, @Nullable Entity entity) { return p.sound; }

    /** Experience dropped when broken, from the block's range; none without the correct tool. */
    public int getExpDrop(LevelAccessor level, BlockPos pos, @Nullable BlockEntity blockEntity,
                          @Nullable Entity breaker, ItemStack tool) {
        if (p.xpMax <= 0 || (p.requiresTool && !tool.isCorrectToolForDrops(this))) return 0;
        // Seeded from position and game time, so one block gives the same amount within a tick,
        // while the game draws from the level's random.
        Random r = new Random(pos.asLong() * 17 + level.getGameTime());
        return p.xpMin + r.nextInt(p.xpMax - p.xpMin + 1);
    }

    @Override public String toString() { return block.toString(); }
}
