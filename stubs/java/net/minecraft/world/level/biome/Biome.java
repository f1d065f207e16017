// Stand-in for the host game's Biome (only the members the mod calls).
package net.minecraft.world.level.biome;

public class Biome {
}
