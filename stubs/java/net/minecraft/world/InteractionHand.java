// Stand-in for the host game's InteractionHand (only the members the mod calls).
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
