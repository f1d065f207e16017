/*
 * Holds one plan step, with "" and 0 meaning unused, and round-trips it through JSON using the
 * same snake_case names the decision validator reads. toJson writes goal and risk_policy plus only
 * the fields that are set. fromJson reads them back leniently: an unknown goal becomes
 * WAIT_FOR_INSTRUCTIONS, an unknown risk becomes NORMAL, and a bad number becomes 0. describe
 * builds a short one-line summary.
 */
package pl.weltetec.aicompanion.plan;

import com.google.gson.JsonObject;

/** One validated plan step. All fields have concrete values after validation. */
public record PlanStep(Goal goal,
                       String resource,   // canonical resource key, "" if unused
                       int quantity,      // 0 if unused
                       int radius,        // 0 if unused
                       boolean returnToOwner,
                       RiskPolicy risk,
                       String target,     // entity id, nearest_hostile or owner, "" if unused
                       String skill,      // "" if unused
                       String location,   // key into the known-locations set, "" if unused
                       int durationSeconds // 0 if unused
) {
    /**
     * simple uses NORMAL risk, not the CAUTIOUS default from PlanLimits.defaults().
     */
    public static PlanStep simple(Goal goal) {
        return new PlanStep(goal, "", 0, 0, false, RiskPolicy.NORMAL, "", "", "", 0);
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("goal", goal.name());
        if (!resource.isEmpty()) o.addProperty("resource", resource);
        if (quantity > 0) o.addProperty("quantity", quantity);
        if (radius > 0) o.addProperty("radius", radius);
        if (returnToOwner) o.addProperty("return_to_owner", true);
        // risk_policy is always written, so fromJson never needs its fallback for steps written
        // here.
        o.addProperty("risk_policy", risk.name());
        if (!target.isEmpty()) o.addProperty("target", target);
        if (!skill.isEmpty()) o.addProperty("skill", skill);
        if (!location.isEmpty()) o.addProperty("location", location);
        if (durationSeconds > 0) o.addProperty("duration_seconds", durationSeconds);
        return o;
    }

    public static PlanStep fromJson(JsonObject o) {
        // Values are taken as stored, without the validator's clamping or allow-list checks.
        return new PlanStep(
                Goal.parse(str(o, "goal")).orElse(Goal.WAIT_FOR_INSTRUCTIONS),
                str(o, "resource"),
                num(o, "quantity"),
                num(o, "radius"),
                o.has("return_to_owner") && o.get("return_to_owner").getAsBoolean(),
                RiskPolicy.parse(str(o, "risk_policy"), RiskPolicy.NORMAL),
                str(o, "target"),
                str(o, "skill"),
                str(o, "location"),
                num(o, "duration_seconds"));
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    private static int num(JsonObject o, String k) {
        // Text that is not an integer gives 0 instead of failing the whole step.
        try {
            return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Compact human-readable form. */
    public String describe() {
        // Leaves out radius, risk and duration. A sample result is "MINE_RESOURCE
        // minecraft:iron_ore x8 +return".
        StringBuilder sb = new StringBuilder(goal.name());
        if (!resource.isEmpty()) sb.append(' ').append(resource);
        if (quantity > 0) sb.append(" x").append(quantity);
        if (!target.isEmpty()) sb.append(" target=").append(target);
        if (!skill.isEmpty()) sb.append(" skill=").append(skill);
        if (!location.isEmpty()) sb.append(" @").append(location);
        if (returnToOwner) sb.append(" +return");
        return sb.toString();
    }
}
