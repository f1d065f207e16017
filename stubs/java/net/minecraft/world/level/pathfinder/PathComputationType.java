// Stand-in for the host game's PathComputationType (only the members the mod calls).
package net.minecraft.world.level.pathfinder;

public enum PathComputationType { LAND, WATER, AIR }
