package pl.weltetec.aicompanion.plan;

import java.util.List;
import java.util.Map;

/**
 * A parsed, validated response of the brain: a message, an optional plan, an optional
 * inspection request for the info gatherer, and optional memory writes.
 */
public record AgentDecision(Type type, String say, List<PlanStep> steps,
                            InspectCall inspect, List<MemoryNote> remember, String emotion) {

    /**
     * The parser fills steps only for PLAN and inspect only for INSPECT; other types get an empty
     * list and null.
     */
    public enum Type { PLAN, CLARIFY, CHAT, INSPECT, REFUSE }

    /**
     * Args hold at most four entries, each value at most 64 chars, when built by the parser.
     */
    public record InspectCall(String tool, Map<String, String> args) {}

    public record MemoryNote(String kind, String text) {}
}
