package pl.weltetec.aicompanion.entity.task;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.agent.InspectTools;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.memory.CompanionMemory;
import pl.weltetec.aicompanion.plan.PlanStep;
import pl.weltetec.aicompanion.task.TickResult;
import pl.weltetec.aicompanion.world.BlockScanner;

/**
 * Wanders within the step's radius around the start point, then reports what the companion
 * can see (biome, nearby ores, mobs) and stores it as an OBSERVED fact. Bounded by its own
 * duration.
 */
public final class ExploreTask extends CompanionTask {
    /**
     * Common "c:ores" block tag.
     */
    private static final TagKey<Block> ORES =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", "ores"));
    private BlockPos origin;
    private long ticks;
    private int nextMove;

    public ExploreTask(CompanionBrain brain, PlanStep step) {
        super(brain, step);
    }

    @Override
    public long timeoutTicks() {
        // tick() ends the task itself once its duration has passed.
        return 0; // bounded internally by its own duration
    }

    @Override
    public void start(CompanionEntity c) {
        this.origin = c.blockPosition();
    }

    @Override
    public TickResult tick(CompanionEntity c) {
        ticks++;
        // Lasts at least 10 s: 0 gives 200 ticks and 30 gives 600.
        long total = Math.max(10, step.durationSeconds()) * 20L;
        if (ticks >= total) {
            return TickResult.success(report(c));
        }
        // Pick a new waypoint every few seconds or when idle, kept within radius of the origin.
        if (--nextMove <= 0 || c.getNavigation().isDone()) {
            nextMove = 100;
            // At least 4 blocks; waypoints are both searched and kept within this radius.
            int radius = Math.max(4, step.radius());
            Vec3 p = DefaultRandomPos
                    .getPosTowards(c, radius, 4,
                            Vec3.atBottomCenterOf(origin),
                            Math.PI / 2);
            // Waypoints farther from the origin than the radius are dropped, compared as squared
            // distances. No move is made that round.
            if (p != null && origin.distSqr(BlockPos.containing(p)) <= (double) radius * radius) {
                c.getNavigation().moveTo(p.x, p.y, p.z, 1.0);
            }
        }
        // Integer division: 590 ticks left shows "29s left".
        setProgress((total - ticks) / 20 + "s left");
        return TickResult.CONTINUE;
    }

    private String report(CompanionEntity c) {
        BlockScanner s = new BlockScanner(level(), c.blockPosition(), 12,
                st -> st.is(ORES), 128);
        Map<String, Integer> ores = new LinkedHashMap<>();
        for (BlockPos p : s.runAll()) {
            // Ore blocks are counted per display name. LinkedHashMap keeps the first-seen order in
            // the report.
            ores.merge(level().getBlockState(p).getBlock().getName().getString(), 1, Integer::sum);
        }
        List<String> mobs = InspectTools.nearbyEntities(brain, 24, 6);
        StringBuilder sb = new StringBuilder("biome ").append(brain.biomeName());
        if (!ores.isEmpty()) sb.append("; visible ores nearby: ").append(ores);
        if (!mobs.isEmpty()) sb.append("; nearby: ").append(String.join(", ", mobs));
        String r = sb.toString();
        // Stored with the current game time as an observed fact, and returned unchanged as the
        // task result.
        brain.memory().addFact(CompanionMemory.Fact.Source.OBSERVED,
                "explored around " + origin.toShortString() + ": " + r, level().getGameTime());
        return r;
    }

    @Override
    public void stop(CompanionEntity c) {
        c.getNavigation().stop();
    }
}
