// Stand-in for the host game's GoalSelector: runs goals by priority; a goal holding a flag blocks lower-priority goals that need it.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();
    /**
     * Flags can't be disabled here; the host game's selector lets a mob switch flags off, stopping
     * and blocking goals that claim them.
     */
    private final Map<Goal.Flag, Entry> locks = new EnumMap<>(Goal.Flag.class);

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(e -> e.priority));
    }

    public void tick() {
        for (Entry e : goals) {
            if (e.running && !e.goal.canContinueToUse()) stop(e);
        }
        for (Entry e : goals) {
            if (e.running || !canTakeFlags(e) || !e.goal.canUse()) continue;
            for (Goal.Flag f : e.goal.getFlags()) {
                Entry holder = locks.get(f);
                if (holder != null) stop(holder);
                locks.put(f, e);
            }
            e.running = true;
            e.goal.start();
        }
        for (Entry e : goals) {
            if (e.running) e.goal.tick();
        }
    }

    private boolean canTakeFlags(Entry e) {
        for (Goal.Flag f : e.goal.getFlags()) {
            Entry holder = locks.get(f);
            if (holder != null && (holder.priority <= e.priority || !holder.goal.isInterruptable())) return false;
        }
        return true;
    }

    private void stop(Entry e) {
        e.running = false;
        e.goal.stop();
        locks.values().removeIf(h -> h == e);
    }

}
