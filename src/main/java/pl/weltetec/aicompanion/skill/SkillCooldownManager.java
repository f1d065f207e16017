/*
 * Enforces two limits that the registry checks before each cast: a per-skill game tick at which
 * the skill becomes ready, and a sliding window of cast ticks capped at a number of casts per 1200
 * ticks. Callers pass in every time. snapshot and restore convert between absolute and remaining
 * ticks, so saved cooldowns work from any game time.
 */
package pl.weltetec.aicompanion.skill;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/** Active cooldown tracker: per-skill and global rate limit, saveable. */
public final class SkillCooldownManager {
    private final Map<String, Long> readyAt = new HashMap<>();
    private final Deque<Long> recentCasts = new ArrayDeque<>();
    private final int maxCastsPerMinute;

    public SkillCooldownManager(int maxCastsPerMinute) {
        // Clamps the limit to at least 1, because with a limit of 0 the size check would block
        // every cast.
        this.maxCastsPerMinute = Math.max(1, maxCastsPerMinute);
    }

    public boolean isReady(String skill, long now) {
        // A skill with no entry counts as ready from tick 0.
        return now >= readyAt.getOrDefault(skill, 0L);
    }

    public long remainingTicks(String skill, long now) {
        return Math.max(0, readyAt.getOrDefault(skill, 0L) - now);
    }

    public boolean globalLimitReached(long now) {
        prune(now);
        return recentCasts.size() >= maxCastsPerMinute;
    }

    public void recordCast(String skill, long cooldownTicks, long now) {
        // A negative cooldown is clamped to 0, so the skill is ready again at once.
        readyAt.put(skill, now + Math.max(0, cooldownTicks));
        prune(now);
        recentCasts.addLast(now);
    }

    private void prune(long now) {
        // Drops casts 1200 or more ticks old: a cast at tick 100 leaves the window at tick 1300.
        while (!recentCasts.isEmpty() && now - recentCasts.peekFirst() >= 1200L) {
            recentCasts.pollFirst();
        }
    }

    /** Remaining ticks per skill still on cooldown. */
    public Map<String, Long> snapshot(long now) {
        Map<String, Long> out = new HashMap<>();
        readyAt.forEach((k, v) -> {
            // Expired entries are left out, so only skills still cooling down are saved.
            if (v > now) out.put(k, v - now);
        });
        return out;
    }

    public void restore(Map<String, Long> remaining, long now) {
        // Clears first, so any skill absent from the saved map becomes ready.
        readyAt.clear();
        remaining.forEach((k, v) -> readyAt.put(k, now + Math.max(0, v)));
    }
}
