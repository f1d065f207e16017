/*
 * Maps an agent's inspect call, by tool name, to a query of the companion and its surroundings and
 * returns short text for the agent. run dispatches; the public inventory and nearby-entity helpers
 * group entries into counted lists, and findResource resolves a name through the resource catalog
 * before scanning blocks around the companion. Runtime exceptions and unknown tool names come back
 * as "error:" strings instead of propagating, so one bad call never aborts the agent's turn.
 */
package pl.weltetec.aicompanion.agent;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;

import pl.weltetec.aicompanion.entity.CompanionEntity;

/**
 * Fixed, read-only inspection tools the agent can call: status, inventory, nearby entities,
 * saved locations and block scan. Tools never mutate the world.
 */
public final class InspectTools {
    /** Block scan radius used by the find_resource tool. */
    public static final int FIND_RADIUS = 16;

    private InspectTools() {
    }

    /** Runs one inspection tool and returns a short plain-text result. Failures become observations. */
    public static String run(CompanionBrain brain, pl.weltetec.aicompanion.plan.AgentDecision.InspectCall call) {
        try {
            return switch (call.tool()) {
                // Newlines become spaces so the multi-line status block fits in a single
                // observation line.
                case "get_status" -> brain.observe().toPromptBlock().replace('\n', ' ');
                case "get_inventory_summary" -> {
                    // At most 27 item groups are listed; any beyond that collapse into a trailing
                    // "...".
                    var summary = inventorySummary(brain.entity(), 27);
                    yield summary.isEmpty() ? "inventory empty"
                            : String.join(", ", summary) + "; free slots " + brain.entity().freeSlots();
                }
                case "get_nearby_entities" -> {
                    // Horizontal radius 24 (vertical 8, see nearbyEntities) and at most 16 groups.
                    var nearby = nearbyEntities(brain, 24.0, 16);
                    yield nearby.isEmpty() ? "no notable entities within 24 blocks" : String.join(", ", nearby);
                }
                case "get_known_locations" -> {
                    var locs = brain.memory().locations();
                    if (locs.isEmpty()) yield "no saved locations";
                    var sb = new StringBuilder();
                    // Each location becomes "name=dimension x y z; ", with the trailing separator
                    // kept.
                    locs.values().forEach(l -> sb.append(l.name()).append('=').append(l.dimension()).append(' ')
                            .append(l.x()).append(' ').append(l.y()).append(' ').append(l.z()).append("; "));
                    yield sb.toString();
                }
                // A missing argument becomes an empty string.
                case "find_resource" -> findResource(brain, call.args().getOrDefault("resource", ""));
                default -> "error: unknown tool";
            };
        } catch (RuntimeException e) {
            // Only the exception's simple class name is reported, not its message.
            return "error: tool failed (" + e.getClass().getSimpleName() + ")";
        }
    }

    /** Counts whitelisted blocks of the given kind within {@link #FIND_RADIUS} — read-only world inspection. */
    private static String findResource(CompanionBrain brain, String raw) {
        var key = pl.weltetec.aicompanion.AiCompanionMod.resourceCatalog().canonicalize(raw);
        // An empty result means the raw name is not in the whitelist, so no scan happens.
        if (key.isEmpty()) return "error: '" + raw + "' is not an allowed resource";
        var scanner = new pl.weltetec.aicompanion.world.BlockScanner(brain.level(), brain.entity().blockPosition(),
                FIND_RADIUS, pl.weltetec.aicompanion.world.BlockRules.resourcePredicate(key.get()),
                64);
        var found = scanner.runAll();
        if (found.isEmpty()) {
            return "no " + key.get() + " within " + FIND_RADIUS + " blocks (loaded chunks only"
                    + (scanner.skippedUnloadedSections() > 0 ? ", some sections not loaded" : "") + ")";
        }
        // The first result is reported as the nearest.
        var nearest = found.get(0);
        var here = brain.entity().blockPosition();
        // When 64 or more blocks come back, the count is marked with "+"; distance is the rounded
        // straight-line length, e.g. an offset of (3, 4, 0) gives 5.
        return found.size() + (found.size() >= 64 ? "+" : "")
                + " blocks of " + key.get() + " within " + FIND_RADIUS + " blocks; nearest "
                + Math.round(Math.sqrt(nearest.distSqr(here))) + " blocks away at y=" + nearest.getY();
    }

    /** Compact "Nx item" summary of the whole inventory, grouped by item id. */
    public static List<String> inventorySummary(CompanionEntity c, int max) {
        // Insertion order keeps items in first-seen slot order, and stacks of the same item are
        // summed, e.g. two stacks of 64 cobblestone give "128x minecraft:cobblestone".
        java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        for (int i = 0; i < c.getInventory().getContainerSize(); i++) {
            var s = c.getInventory().getItem(i);
            if (!s.isEmpty()) {
                counts.merge(BuiltInRegistries.ITEM.getKey(s.getItem()).toString(), s.getCount(), Integer::sum);
            }
        }
        var out = new java.util.ArrayList<String>();
        for (var e : counts.entrySet()) {
            // With more distinct items than max, the list holds max entries plus "...", so max + 1
            // elements.
            if (out.size() >= max) {
                out.add("...");
                break;
            }
            out.add(e.getValue() + "x " + e.getKey());
        }
        return out;
    }

    /** Counted "Nx type" list of living entities around the companion, including the owner. */
    public static List<String> nearbyEntities(CompanionBrain brain, double radius, int max) {
        var c = brain.entity();
        java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        for (var e : brain.level().getEntitiesOfClass(LivingEntity.class,
                c.getBoundingBox().inflate(radius, 8, radius), e -> e != c && e.isAlive())) {
            // Players are labeled "owner" or "player" without names; other entities use their type
            // id, with " (hostile)" for enemies.
            String label = (e instanceof net.minecraft.world.entity.player.Player p)
                    ? (c.isOwnedBy(p) ? "owner" : "player")
                    : BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())
                            + (e instanceof net.minecraft.world.entity.monster.Enemy ? " (hostile)" : "");
            counts.merge(label, 1, Integer::sum);
        }
        var out = new java.util.ArrayList<String>();
        // Unlike inventorySummary, groups past max are dropped without a marker, and a single
        // entity is shown without a count.
        counts.forEach((k, v) -> { if (out.size() < max) out.add(v > 1 ? v + "x " + k : k); });
        return out;
    }
}
