// Stand-in for the host game's InteractionResult (only the members the mod calls).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL
}
