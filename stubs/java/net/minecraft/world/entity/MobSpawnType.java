// Stand-in for the host game's MobSpawnType (only the members the mod calls).
package net.minecraft.world.entity;

public enum MobSpawnType { NATURAL, COMMAND, MOB_SUMMONED, SPAWN_EGG }
