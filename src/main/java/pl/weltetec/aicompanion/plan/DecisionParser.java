/*
 * Turns a model's text reply into an AgentDecision or a list of errors. parse takes the object
 * JsonExtractor.firstObject finds and hands it to validate. validate reads the type, the say text,
 * PLAN steps, the INSPECT call, memory notes and the emotion, in that order, gathering errors and
 * warnings as it goes. Each PLAN step goes through validateStep, which resolves the goal, clamps
 * numbers against the Context's PlanLimits and checks goal-specific fields against the Context's
 * catalog and sets. Any error makes the whole result Invalid, and warnings are returned only with
 * an Ok result.
 */
package pl.weltetec.aicompanion.plan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import pl.weltetec.aicompanion.llm.JsonExtractor;

/**
 * Strict parser + validator for the LLM decision envelope. Accepts either a
 * full plan or one of the conversational types (CLARIFY / CHAT / INSPECT / REFUSE).
 * Trust nothing: unknown enum values are rejected, resources are canonicalised against
 * the allow-list, skills against the context's skill set, and every step is clamped to limits.
 */
public final class DecisionParser {

    /**
     * Everything a reply is checked against. Skills and locations are compared after the step
     * value is lowercased, while inspect tools are matched exactly as written.
     */
    public record Context(PlanLimits limits, ResourceCatalog resources,
                          Set<String> skills, Set<String> knownLocations, Set<String> inspectTools) {}

    /**
     * Exactly one of the two records below, so callers can switch over the result exhaustively.
     */
    public sealed interface Result permits Ok, Invalid {}
    public record Ok(AgentDecision decision, List<String> warnings) implements Result {}
    public record Invalid(List<String> errors) implements Result {}

    /**
     * A memory note whose uppercased kind is outside this set is dropped with a warning, without
     * failing the decision.
     */
    private static final Set<String> MEMORY_KINDS = Set.of("PREFERENCE", "PLAYER_STATED", "PROMISE", "NOTE");
    /**
     * An emotion outside this set becomes the empty string and is never an error.
     */
    private static final Set<String> EMOTIONS = Set.of("CALM", "EXCITED", "CONCERNED", "CURIOUS", "FRUSTRATED", "SATISFIED");

    private DecisionParser() {}

    public static Result parse(String response, Context ctx) {
        Optional<JsonObject> obj = JsonExtractor.firstObject(response);
        // When no object is found, the result is Invalid with this single error.
        if (obj.isEmpty()) return new Invalid(List.of("response does not contain a JSON object"));
        return validate(obj.get(), ctx);
    }

    /**
     * Only an unknown type stops validation early. Every other problem is collected, so one
     * Invalid result can list them all.
     */
    public static Result validate(JsonObject root, Context ctx) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        PlanLimits lim = ctx.limits();

        // A missing or non-primitive type reads as "", which valueOf rejects, so the result is
        // Invalid.
        String typeRaw = str(root, "type").toUpperCase(Locale.ROOT);
        AgentDecision.Type type;
        try {
            type = AgentDecision.Type.valueOf(typeRaw);
        } catch (IllegalArgumentException e) {
            return new Invalid(List.of("field 'type' must be one of PLAN, CLARIFY, CHAT, INSPECT, REFUSE (got '" + typeRaw + "')"));
        }

        // say is cleaned and capped for every type, but it is required only for CLARIFY, CHAT and
        // REFUSE. PLAN and INSPECT may carry an empty say.
        String say = sanitizeSay(str(root, "say"), lim.maxSayChars());
        if ((type == AgentDecision.Type.CLARIFY || type == AgentDecision.Type.CHAT || type == AgentDecision.Type.REFUSE)
                && say.isEmpty()) {
            errors.add("field 'say' is required for type " + type);
        }

        List<PlanStep> steps = new ArrayList<>();
        if (type == AgentDecision.Type.PLAN) {
            // A steps value that is not an array counts as missing.
            JsonArray arr = root.has("steps") && root.get("steps").isJsonArray() ? root.getAsJsonArray("steps") : null;
            if (arr == null || arr.isEmpty()) {
                errors.add("type PLAN requires a non-empty 'steps' array");
            } else if (arr.size() > lim.maxSteps()) {
                errors.add("too many steps: " + arr.size() + " (max " + lim.maxSteps() + ")");
            } else {
                for (int i = 0; i < arr.size(); i++) {
                    // A non-object entry is reported, and the loop continues so later steps are
                    // still checked.
                    if (!arr.get(i).isJsonObject()) { errors.add("step " + i + " is not an object"); continue; }
                    // A failing step records errors and is left out. Because any error makes the
                    // result Invalid, an Ok plan holds every step it was sent.
                    validateStep(arr.get(i).getAsJsonObject(), i, ctx, errors, warnings).ifPresent(steps::add);
                }
            }
        }

        AgentDecision.InspectCall inspect = null;
        if (type == AgentDecision.Type.INSPECT) {
            JsonObject in = root.has("inspect") && root.get("inspect").isJsonObject()
                    ? root.getAsJsonObject("inspect") : null;
            // Without an inspect object the tool reads as empty. Tools are compared without case
            // folding.
            String tool = in == null ? "" : str(in, "tool");
            if (!ctx.inspectTools().contains(tool)) {
                errors.add("inspect.tool must be one of " + ctx.inspectTools());
            } else {
                Map<String, String> args = new LinkedHashMap<>();
                if (in.has("args") && in.get("args").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : in.getAsJsonObject("args").entrySet()) {
                        // At most four args are kept, and each value is cut to 64 characters.
                        // Object, array and null values are skipped and do not count toward the
                        // four.
                        if (args.size() >= 4) break;
                        if (e.getValue().isJsonPrimitive())
                            args.put(e.getKey(), truncate(e.getValue().getAsString(), 64));
                    }
                }
                inspect = new AgentDecision.InspectCall(tool, args);
            }
        }

        List<AgentDecision.MemoryNote> notes = new ArrayList<>();
        if (root.has("remember") && root.get("remember").isJsonArray()) {
            for (JsonElement el : root.getAsJsonArray("remember")) {
                // Notes beyond the first three usable ones are ignored silently. Invalid notes do
                // not take a slot, but each one adds a warning.
                if (notes.size() >= 3) break;
                if (!el.isJsonObject()) continue;
                String kind = str(el.getAsJsonObject(), "kind").toUpperCase(Locale.ROOT);
                // Note text gets the same cleanup as say, capped at 160 characters. A note whose
                // text cleans to empty is dropped even when its kind is valid.
                String t = sanitizeSay(str(el.getAsJsonObject(), "text"), 160);
                if (MEMORY_KINDS.contains(kind) && !t.isEmpty()) notes.add(new AgentDecision.MemoryNote(kind, t));
                else warnings.add("ignored memory note with kind '" + kind + "'");
            }
        }

        String emotion = str(root, "emotion").toUpperCase(Locale.ROOT);
        if (!EMOTIONS.contains(emotion)) emotion = "";

        // Errors are checked only now, so every section has been read first. An Invalid result
        // carries no warnings.
        if (!errors.isEmpty()) return new Invalid(errors);
        // inspect stays null for every type except INSPECT, and steps stay empty for every type
        // except PLAN.
        return new Ok(new AgentDecision(type, say, List.copyOf(steps), inspect, List.copyOf(notes), emotion),
                warnings);
    }

    /**
     * Returns empty after recording an error when the step cannot be used. Otherwise it returns a
     * step whose unused fields are "" or 0.
     */
    private static Optional<PlanStep> validateStep(JsonObject s, int i, Context ctx,
                                                   List<String> errors, List<String> warnings) {
        PlanLimits lim = ctx.limits();
        String p = "step " + i + ": ";

        // Goal.parse accepts aliases such as MINE or FOLLOW, so the raw text need not match an
        // enum name exactly.
        Optional<Goal> goalOpt = Goal.parse(str(s, "goal"));
        if (goalOpt.isEmpty()) {
            errors.add(p + "unknown goal '" + str(s, "goal") + "'");
            return Optional.empty();
        }
        Goal goal = goalOpt.get();
        if (!goal.implemented) {
            errors.add(p + "goal " + goal + " is not supported yet");
            return Optional.empty();
        }

        // A missing or unknown risk policy falls back to the limits' default without any warning.
        RiskPolicy risk = RiskPolicy.parse(str(s, "risk_policy"), lim.defaultRisk());
        boolean ret = bool(s, "return_to_owner");
        // radius and duration are clamped for every goal. A value above the max gives a warning,
        // and a negative one is raised to 0 silently. With the defaults, radius 100 becomes 48
        // with a warning, and -5 becomes 0.
        int radius = clamp(intOr(s, "radius", 0), 0, lim.maxRadius(), p + "radius", warnings);
        int duration = clamp(intOr(s, "duration_seconds", 0), 0, lim.maxDurationSeconds(),
                p + "duration_seconds", warnings);

        String resource = "", target = "", skill = "", location = "";
        int quantity = 0;

        switch (goal) {
            case MINE_RESOURCE -> {
                Optional<String> res = ctx.resources().canonicalize(str(s, "resource"));
                if (res.isEmpty()) {
                    errors.add(p + "resource '" + str(s, "resource") + "' is not on the allowed list "
                            + ctx.resources().available().keySet());
                    return Optional.empty();
                }
                resource = res.get();
                // A missing or non-numeric quantity uses defaultQuantity. 2.6 rounds to 3 in
                // intOr. Zero or a negative value is an error, while a value that is too large is
                // clamped: 100 becomes 64 with the defaults.
                int q = intOr(s, "quantity", lim.defaultQuantity());
                if (q <= 0) { errors.add(p + "quantity must be positive"); return Optional.empty(); }
                quantity = clamp(q, 1, lim.maxQuantity(), p + "quantity", warnings);
                // A radius of 0 here, whether given or omitted, means defaultRadius, which is 24
                // with the defaults.
                if (radius == 0) radius = lim.defaultRadius();
            }
            case COLLECT_ITEMS, EXPLORE -> {
                // Collect and explore default to a radius of 16, or to maxRadius if that is
                // smaller.
                if (radius == 0) radius = Math.min(16, lim.maxRadius());
            }
            case ATTACK_TARGET -> {
                target = str(s, "target").toLowerCase(Locale.ROOT);
                // An empty target means the nearest hostile. Any target containing "player" is
                // refused below.
                if (target.isEmpty()) target = "nearest_hostile";
                if (target.equals("minecraft:player") || target.contains("player")) {
                    errors.add(p + "attacking players is never allowed");
                    return Optional.empty();
                }
                // Every other target must match the key pattern of ResourceCatalog.isValidKey,
                // meaning a lowercase namespace:path, optionally with a leading '#'.
                if (!target.equals("nearest_hostile") && !ResourceCatalog.isValidKey(target)) {
                    errors.add(p + "target must be an entity id like minecraft:zombie or 'nearest_hostile'");
                    return Optional.empty();
                }
            }
            case CAST_SKILL -> {
                skill = str(s, "skill").toLowerCase(Locale.ROOT);
                // Skill names are lowercased before the lookup.
                if (!ctx.skills().contains(skill)) {
                    errors.add(p + "unknown skill '" + skill + "', available: " + ctx.skills());
                    return Optional.empty();
                }
                target = str(s, "target").toLowerCase(Locale.ROOT);
                // Any target containing "player" is refused. Other values, including an empty one,
                // pass without further checks.
                if (target.contains("player") && !target.equals("owner")) {
                    errors.add(p + "skills cannot target other players");
                    return Optional.empty();
                }
            }
            case MOVE_TO -> {
                location = str(s, "location").toLowerCase(Locale.ROOT);
                // Locations are lowercased and must be present in the known set.
                if (!ctx.knownLocations().contains(location)) {
                    errors.add(p + "unknown location '" + location + "', known: " + ctx.knownLocations());
                    return Optional.empty();
                }
            }
            case GUARD -> {
                // GUARD with no duration defaults to 120 seconds, capped by maxDurationSeconds.
                if (duration == 0) duration = Math.min(120, lim.maxDurationSeconds());
            }
            default -> { /* other goals take no extra params */ }
        }

        return Optional.of(new PlanStep(goal, resource, quantity, radius, ret, risk,
                target, skill, location, duration));
    }

    /**
     * Overflow past max is reported as a warning, while values below min are raised quietly.
     * clamp(70, 1, 64, ...) returns 64 with a warning, and clamp(-3, 0, 48, ...) returns 0.
     */
    private static int clamp(int v, int min, int max, String field, List<String> warnings) {
        if (v > max) { warnings.add(field + " clamped from " + v + " to " + max); return max; }
        return Math.max(v, min);
    }

    /** Strip formatting codes and control chars, collapse whitespace, hard-cap length. */
    public static String sanitizeSay(String s, int max) {
        if (s == null) return "";
        // Removes each '§' together with the character after it, and control characters except
        // newline. It then collapses every whitespace run, newlines included, to one space.
        String clean = s.replaceAll("§.", "").replaceAll("[\\p{Cntrl}&&[^\n]]", "")
                .replaceAll("\\s+", " ").strip();
        return truncate(clean, max);
    }

    private static String truncate(String s, int max) {
        if (s.length() <= max) return s;
        // The result, ellipsis included, fits in max characters. The cut falls at the last space
        // before index max-1 if that space lies past half of max, otherwise it is a hard cut. With
        // max 10, "hello world again" has its space at 5, which is not past 5, so the result is
        // "hello wor…".
        int cut = s.lastIndexOf(' ', max - 1);
        return (cut > max / 2 ? s.substring(0, cut) : s.substring(0, max - 1)) + "…";
    }

    private static String str(JsonObject o, String k) {
        var e = o.get(k);
        // Missing, null, object and array values read as empty. Primitives are trimmed.
        return e != null && e.isJsonPrimitive() ? e.getAsString().trim() : "";
    }

    private static boolean bool(JsonObject o, String k) {
        var e = o.get(k);
        // Accepts JSON true or the string "true" in any case. Anything else is false.
        if (e == null || !e.isJsonPrimitive()) return false;
        return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean()
                : "true".equalsIgnoreCase(e.getAsString());
    }

    private static int intOr(JsonObject o, String k, int def) {
        var e = o.get(k);
        if (e == null || !e.isJsonPrimitive()) return def;
        // Parsing goes through double, so 12, "12" and 12.6 give 12, 12 and 13. Text that does not
        // parse gives def.
        try { return (int) Math.round(Double.parseDouble(e.getAsString())); }
        catch (NumberFormatException ex) { return def; }
    }
}
