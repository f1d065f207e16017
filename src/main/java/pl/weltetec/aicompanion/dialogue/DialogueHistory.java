package pl.weltetec.aicompanion.dialogue;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/** Rolling conversation memory, fed back into LLM context as a few recent lines. */
public final class DialogueHistory {

    public record Line(long timeMs, String speaker, String text) {}

    private final int capacity;
    private final Deque<Line> lines = new ArrayDeque<>();

    public DialogueHistory(int capacity) {
        // A capacity below 1 is raised to 1.
        this.capacity = Math.max(1, capacity);
    }

    public synchronized void add(long timeMs, String speaker, String text) {
        lines.addLast(new Line(timeMs, speaker, text));
        while (lines.size() > capacity) lines.pollFirst();
    }

    /** The newest {@code n} lines, oldest first. */
    public synchronized List<Line> recent(int n) {
        // Works on a snapshot so the returned sublist is detached from the deque and is
        // unmodifiable. An n at or above the size returns everything; n = 0 returns an empty list.
        List<Line> all = List.copyOf(lines);
        return all.subList(Math.max(0, all.size() - n), all.size());
    }

    public synchronized void clear() {
        lines.clear();
    }
}
