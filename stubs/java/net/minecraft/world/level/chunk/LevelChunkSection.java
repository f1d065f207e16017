// Stand-in for the host game's LevelChunkSection (only the members the mod calls).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16-high slice of a chunk. */
public class LevelChunkSection {
    private final PalettedContainer<BlockState> states = new PalettedContainer<>(Blocks.AIR.defaultBlockState());
    private int nonAir;

    public PalettedContainer<BlockState> getStates() { return states; }

    public boolean hasOnlyAir() { return nonAir == 0; }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    /** Local coordinates 0..15; returns the previous state. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.set(x, y, z, state);
        if (old.isAir() != state.isAir()) nonAir += state.isAir() ? -1 : 1;
        return old;
    }
}
