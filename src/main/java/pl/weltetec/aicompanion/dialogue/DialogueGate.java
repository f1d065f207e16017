package pl.weltetec.aicompanion.dialogue;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.DoubleSupplier;

import pl.weltetec.aicompanion.personality.PersonalityContext;
import pl.weltetec.aicompanion.personality.PersonalityProfile;

/**
 * Arbitration state: priorities, per-type cooldowns, the rolling utterance
 * rate limit, initiative rolls for routine chatter, and repetition suppression.
 * Pure logic (no Minecraft, no wall clock) so it is unit-testable headlessly.
 */
public final class DialogueGate {

    /**
     * maxLinesPerMinute counts a rolling 60 s window. criticalReserve is extra headroom for
     * CRITICAL and DIRECT. duplicateWindowMs bounds duplicate suppression.
     */
    public record Limits(int maxLinesPerMinute, int criticalReserve, long duplicateWindowMs, boolean idleChatter) {
        public static Limits defaults() {
            return new Limits(6, 3, 60_000, true);
        }
    }

    private final Limits limits;
    /**
     * Expected to return values in [0,1); the initiative roll passes when the value is at most
     * routineChance.
     */
    private final DoubleSupplier random;
    private final Map<DialogueEventType, Long> lastByType = new EnumMap<>(DialogueEventType.class);
    private final Deque<Long> recent = new ArrayDeque<>();
    private final Deque<Map.Entry<String, Long>> recentTexts = new ArrayDeque<>();

    public DialogueGate(Limits limits, DoubleSupplier random) {
        this.limits = limits;
        this.random = random;
    }

    /** Returns empty if the event may be spoken now, otherwise the suppression reason. */
    public Optional<String> check(DialogueEventType type, PersonalityContext ctx, long nowMs) {
        PersonalityProfile.SpeechLevel level = ctx.profile().speechLevel();
        DialogueEventType.Priority prio = type.priority;

        // Deterministic refusals come before the roll, so a suppressed event draws no random value
        // unless it reaches the roll.
        if (level == PersonalityProfile.SpeechLevel.SILENT && !type.silentAllowed) {
            return Optional.of("silent personality");
        }
        if (prio == DialogueEventType.Priority.IDLE) {
            if (!limits.idleChatter()) return Optional.of("idle chatter disabled");
            if (level == PersonalityProfile.SpeechLevel.SILENT || level == PersonalityProfile.SpeechLevel.RESERVED) {
                return Optional.of("speech level " + level);
            }
        }
        if ((prio == DialogueEventType.Priority.ROUTINE || prio == DialogueEventType.Priority.IDLE)
            && random.getAsDouble() > ctx.routineChance()) {
            return Optional.of("initiative roll");
        }

        Long last = lastByType.get(type);
        // The 1000L literal keeps the multiplication in long arithmetic.
        if (last != null && nowMs - last < type.cooldownSeconds * 1000L) {
            return Optional.of("event cooldown");
        }
        prune(nowMs);
        // CRITICAL and DIRECT get an extra reserve so a prose flood can't lock
        // out safety events or the answer to a player question
        int cap = limits.maxLinesPerMinute()
            + (prio == DialogueEventType.Priority.CRITICAL ? limits.criticalReserve() : 0);
        // With defaults 6/3: IMPORTANT, ROUTINE and IDLE are refused at 6 lines in the last
        // minute, CRITICAL at 9.
        if (prio != DialogueEventType.Priority.DIRECT && recent.size() >= cap) {
            return Optional.of("rate limit");
        }
        // DIRECT's cap is 6 + 0 + 3 = 9, the same headroom as CRITICAL.
        if (prio == DialogueEventType.Priority.DIRECT && recent.size() >= cap + limits.criticalReserve()) {
            return Optional.of("rate limit");
        }
        return Optional.empty();
    }

    /** Records an utterance against the rate limit and its event-type cooldown. */
    public void record(DialogueEventType type, String text, long nowMs) {
        reserve(type, nowMs);
        recordText(text, nowMs);
    }

    /** Reserves the rate-limit/type-cooldown slot before the line exists (LLM path). */
    public void reserve(DialogueEventType type, long nowMs) {
        // The slot stays counted for 60 s even if the LLM line is later dropped.
        lastByType.put(type, nowMs);
        recent.addLast(nowMs);
    }

    /** Records the final text once it is known, for duplicate suppression; keeps the last 20. */
    public void recordText(String text, long nowMs) {
        // Lowercased and stripped of non-word chars, so "Hello, world!" and "hello world" both
        // become "helloworld". At most 20 entries are kept regardless of the time window.
        recentTexts.addLast(Map.entry(text.toLowerCase().replaceAll("\\W+", ""), nowMs));
        while (recentTexts.size() > 20) recentTexts.pollFirst();
    }

    /** True if the (normalized) text matches something said inside the duplicate window. */
    public boolean isDuplicate(String text, long nowMs) {
        // Prune first so entries older than the duplicate window never match.
        prune(nowMs);
        String norm = text.toLowerCase().replaceAll("\\W+", "");
        for (Map.Entry<String, Long> e : recentTexts) {
            if (e.getKey().equals(norm)) return true;
        }
        return false;
    }

    private void prune(long now) {
        while (!recent.isEmpty() && now - recent.peekFirst() >= 60_000L) recent.pollFirst();
        while (!recentTexts.isEmpty() && now - recentTexts.peekFirst().getValue() >= limits.duplicateWindowMs()) {
            recentTexts.pollFirst();
        }
    }
}
