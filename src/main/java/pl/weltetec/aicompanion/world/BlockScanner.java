/*
 * Finds block positions that match a predicate within a sphere around a centre, spreading the work
 * over repeated step calls. The constructor lists every 16³ section in the bounding box, clipped
 * to build height, and sorts them nearest first. step walks that list against a cost budget,
 * skipping sections in unloaded chunks and sections that are all air or whose palette cannot hold
 * a match. The scan finishes when the sections run out or the result limit is reached, and results
 * returns a copy sorted by distance.
 */
package pl.weltetec.aicompanion.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Skaner bloków rozłożony na ticki.
 * Iteruj wg sekcji z szybkim odrzutem (maybeHas), ogranicz budżetem bloków/tick i liczbą wyników.
 * Niezaładowane chunki ({@code getChunkNow} == null) są pomijane i liczone.
 */
public final class BlockScanner {

    private final ServerLevel level;
    private final BlockPos center;
    private final int radius;
    private final int minY;
    private final int maxY;
    private final Predicate<BlockState> match;
    private final int maxResults;

    /**
     * Each entry holds section coordinates {sx, sy, sz}.
     */
    private final List<int[]> sections = new ArrayList<>();
    private int sectionIndex;
    /**
     * Unloaded sections are counted but never revisited.
     */
    private int skippedUnloaded;
    private final List<BlockPos> found = new ArrayList<>();
    private boolean done;

    public BlockScanner(ServerLevel level, BlockPos center, int radius,
                        Predicate<BlockState> match, int maxResults) {
        this.level = level;
        this.center = center.immutable();
        this.radius = radius;
        this.match = match;
        this.maxResults = maxResults;
        // Example: with radius 8 and centre y 70, the vertical range is 62..77, narrowed further
        // by the world's build limits.
        this.minY = Math.max(level.getMinBuildHeight(), center.getY() - radius);
        this.maxY = Math.min(level.getMaxBuildHeight() - 1, center.getY() + radius);

        int sx0 = SectionPos.blockToSectionCoord(center.getX() - radius);
        int sx1 = SectionPos.blockToSectionCoord(center.getX() + radius);
        int sz0 = SectionPos.blockToSectionCoord(center.getZ() - radius);
        int sz1 = SectionPos.blockToSectionCoord(center.getZ() + radius);
        int sy0 = SectionPos.blockToSectionCoord(minY);
        int sy1 = SectionPos.blockToSectionCoord(maxY);
        // Example: with radius 8 around x 0, the block range -8..8 covers sections -1 and 0,
        // giving two per axis.
        for (int sx = sx0; sx <= sx1; sx++)
            for (int sz = sz0; sz <= sz1; sz++)
                for (int sy = sy0; sy <= sy1; sy++) sections.add(new int[]{sx, sy, sz});
        // od środka na zewnątrz
        int cx = SectionPos.blockToSectionCoord(center.getX());
        int cy = SectionPos.blockToSectionCoord(center.getY());
        int cz = SectionPos.blockToSectionCoord(center.getZ());
        // Sorts by squared distance in section units from the centre's section; List.sort is
        // stable, so ties keep insertion order.
        sections.sort(Comparator.comparingInt(s ->
                (s[0] - cx) * (s[0] - cx) + (s[1] - cy) * (s[1] - cy) + (s[2] - cz) * (s[2] - cz)));
    }

    /** Wykonaj trochę pracy. @return true gdy skan zakończony (wszystkie sekcje lub limit wyników). */
    public boolean step(int blockBudget) {
        if (done) return true;
        int spent = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Uses long so that squaring a large radius cannot overflow.
        long r2 = (long) radius * radius;
        // The budget and result limit are checked only between sections, so one call can overshoot
        // by a whole section, and found can exceed maxResults.
        while (sectionIndex < sections.size() && spent < blockBudget && found.size() < maxResults) {
            int[] s = sections.get(sectionIndex++);
            LevelChunk chunk = level.getChunkSource().getChunkNow(s[0], s[2]);
            if (chunk == null) {
                skippedUnloaded++;
                // Nominal costs are 16 for an unloaded chunk, 64 for reading a section and 4096
                // for a full block sweep.
                spent += 16;
                continue;
            }
            int idx = chunk.getSectionIndexFromSectionY(s[1]);
            // Section indices outside the chunk's range are skipped without charging the budget.
            if (idx < 0 || idx >= chunk.getSectionsCount()) continue;
            LevelChunkSection section = chunk.getSection(idx);
            spent += 64;
            // maybeHas tests the palette, so a section with no matching palette entry is skipped
            // without reading any blocks.
            if (section.hasOnlyAir() || !section.getStates().maybeHas(match)) continue;
            int bx = SectionPos.sectionToBlockCoord(s[0]);
            int by = SectionPos.sectionToBlockCoord(s[1]);
            int bz = SectionPos.sectionToBlockCoord(s[2]);
            for (int y = 0; y < 16; y++) {
                int wy = by + y;
                // Section layers outside minY..maxY are skipped, which matters for sections at the
                // top and bottom of the range.
                if (wy < minY || wy > maxY) continue;
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState st = section.getBlockState(x, y, z);
                        if (match.test(st)) {
                            p.set(bx + x, wy, bz + z);
                            // The section box is larger than the sphere, so each match is checked
                            // against the radius.
                            if (p.distSqr(center) <= r2) found.add(p.immutable());
                        }
                    }
                }
            }
            spent += 16 * 16 * 16;
        }
        // Once set, done makes every later step call return at once.
        if (sectionIndex >= sections.size() || found.size() >= maxResults) done = true;
        return done;
    }

    /** Cały skan naraz. */
    public List<BlockPos> runAll() {
        // A budget of about a million per call keeps each pass large; the loop runs until step
        // reports completion.
        while (!step(1 << 20)) {}
        return results();
    }

    public boolean isDone() {
        return done;
    }

    public List<BlockPos> results() {
        List<BlockPos> sorted = new ArrayList<>(found);
        // Section order is only roughly by distance, so the results are sorted per block.
        sorted.sort(Comparator.comparingDouble(b -> b.distSqr(center)));
        return sorted;
    }

    public int skippedUnloadedSections() {
        return skippedUnloaded;
    }
}
