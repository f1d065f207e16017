// Stand-in for the host game's EntityDataSerializer (only the members the mod calls).
package net.minecraft.network.syncher;

/** The value type a synced data slot holds. */
public record EntityDataSerializer<T>(Class<T> type) {
}
