/*
 * Record capturing the companion's state at one moment and rendering it as a fixed-layout text
 * block for prompts; get_status in InspectTools flattens that block onto one line. Each call
 * rebuilds the text from the stored fields.
 */
package pl.weltetec.aicompanion.agent;

import java.util.List;

/** Immutable snapshot of the companion's world state. */
public record Observation(
        long gameTime,
        String dimension,
        String biome,
        int x, int y, int z,
        float health, float maxHealth,
        float mana, float maxMana,
        String ownerName, boolean ownerOnline, double ownerDistance, float ownerHealth,
        String timeOfDay, String weather,
        String currentTask, String taskState,
        String mainHand,
        List<String> inventory,
        int freeSlots,
        List<String> nearbyEntities,
        List<String> skills
) {
    /** Compact, predictable text block describing the current state, used in prompts. */
    public String toPromptBlock() {
        // Builds seven lines in a fixed order, each ending with a newline.
        var sb = new StringBuilder();
        sb.append("Position: ").append(dimension).append(' ').append(x).append(' ').append(y).append(' ').append(z)
                .append(", biome ").append(biome).append(", ").append(timeOfDay).append(", ").append(weather).append('\n');
        sb.append("You: health ").append(round(health)).append('/').append(round(maxHealth))
                .append(", mana ").append(round(mana)).append('/').append(round(maxMana))
                .append(", holding ").append(mainHand).append('\n');
        // An offline owner shows neither distance nor health.
        sb.append("Owner ").append(ownerName).append(ownerOnline
                ? ": online, " + round((float) ownerDistance) + " blocks away, health " + round(ownerHealth)
                : ": offline").append('\n');
        // An empty task string is shown as "none", and the task state appears only alongside a
        // task.
        sb.append("Current task: ").append(currentTask.isEmpty() ? "none" : currentTask + " (" + taskState + ")").append('\n');
        sb.append("Inventory (").append(freeSlots).append(" free slots): ")
                .append(inventory.isEmpty() ? "empty" : String.join(", ", inventory)).append('\n');
        sb.append("Nearby: ").append(nearbyEntities.isEmpty() ? "nothing notable" : String.join(", ", nearbyEntities)).append('\n');
        // No fallback here, so an empty skill list renders as "Skills: " with nothing after it.
        sb.append("Skills: ").append(String.join(", ", skills)).append('\n');
        return sb.toString();
    }

    /**
     * Math.round on a float rounds halves up, e.g. 19.5 gives "20" and 7.4 gives "7".
     */
    private static String round(float f) {
        return String.valueOf(Math.round(f));
    }
}
