// Stand-in for the host game's LevelChunk (only the members the mod calls).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16 column of sections from the level's minimum to maximum build height. */
public class LevelChunk {
    private final ChunkPos pos;
    private final int minSection;
    private final LevelChunkSection[] sections;

    public LevelChunk(Level level, ChunkPos pos) {
        this.pos = pos;
        this.minSection = level.getMinBuildHeight() >> 4;
        this.sections = new LevelChunkSection[(level.getMaxBuildHeight() - level.getMinBuildHeight()) >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return pos; }

    public int getSectionsCount() { return sections.length; }

    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - minSection; }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    public BlockState getBlockState(BlockPos p) {
        int i = getSectionIndexFromSectionY(p.getY() >> 4);
        return sections[i].getBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15);
    }

    /** Returns the previous state; the caller checks that y is inside the build height. */
    public BlockState setBlockState(BlockPos p, BlockState state) {
        int i = getSectionIndexFromSectionY(p.getY() >> 4);
        return sections[i].setBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15, state);
    }
}
