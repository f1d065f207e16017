// Stand-in for the host game's MobCategory (only the members the mod calls, plus CREATURE for the wolf).
package net.minecraft.world.entity;

public enum MobCategory { MONSTER, CREATURE, MISC }
