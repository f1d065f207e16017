package pl.weltetec.aicompanion.entity.task;

import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.plan.PlanStep;
import pl.weltetec.aicompanion.task.TickResult;

/**
 * Spot pickup: turns on item collection, scoops up what's in range each tick and walks to the
 * nearest remaining item (repath every 10 ticks). Reports how many items were picked up.
 */
public final class CollectItemsTask extends CompanionTask {
    private int picked; // accumulated from collectNearbyItems() each tick
    private int emptyScans;
    private int repath;

    public CollectItemsTask(CompanionBrain brain, PlanStep step) {
        super(brain, step);
    }

    @Override
    public long timeoutTicks() {
        // The duration defaults to 60 s and is capped at 120 s. For example, 30 gives 600 ticks
        // and 300 gives 2400.
        return 20L * Math.min(120, step.durationSeconds() > 0 ? step.durationSeconds() : 60);
    }

    @Override
    public void start(CompanionEntity c) {
        c.setCollectingItems(true);
    }

    @Override
    public TickResult tick(CompanionEntity c) {
        // Checked before picking up, so a full inventory ends the task even with items still in
        // range.
        if (c.freeSlots() == 0) {
            return TickResult.success("inventory full after picking up " + picked + " items");
        }
        // Pickup runs every tick. Only the scan and repath below are throttled.
        picked += c.collectNearbyItems();
        // repath starts at 0, so the first tick scans immediately. After that it scans every 10
        // ticks.
        if (--repath > 0) return TickResult.CONTINUE;
        repath = 10;

        // Skip items thrown by players other than the owner.
        int r = Math.max(4, step.radius());
        List<ItemEntity> items = level().getEntitiesOfClass(ItemEntity.class,
                new AABB(c.blockPosition()).inflate(r),
                ie -> ie.isAlive() && !ie.getItem().isEmpty() && !thrownByOtherPlayer(c, ie));
        if (items.isEmpty()) {
            // Nothing in radius for a few checks → job done.
            if (++emptyScans > 3) {
                return TickResult.success("picked up " + picked + " items");
            }
            return TickResult.CONTINUE;
        }
        emptyScans = 0;
        ItemEntity nearest = items.stream()
                .min(Comparator.comparingDouble(c::distanceToSqr)).get();
        c.getNavigation().moveTo(nearest, 1.1); // walk onto it so it gets collected
        setProgress(picked + " picked, " + items.size() + " left");
        return TickResult.CONTINUE;
    }

    /** True for an item thrown by a player who doesn't own the companion. */
    private static boolean thrownByOtherPlayer(CompanionEntity c, ItemEntity ie) {
        Entity thrower = ie.getOwner();
        // Items with no thrower, or thrown by a non-player, are kept.
        return thrower instanceof Player p && !c.isOwnedBy(p);
    }

    @Override
    public void stop(CompanionEntity c) {
        // Collection is switched off here, so it does not outlive the task.
        c.setCollectingItems(false);
        c.getNavigation().stop();
    }
}
