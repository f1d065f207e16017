// Stand-in for the host game's DifficultyInstance (only the members the mod calls).
package net.minecraft.world;

/** The local difficulty handed to spawn finalisation; nothing in the stand-in reads it. */
public class DifficultyInstance {
}
