// Stand-in for the host game's BlockEntity (only the members the mod calls).
package net.minecraft.world.level.block.entity;

/** Extra data a block keeps at its position (chests, spawners...); the level holds one per such block. */
public class BlockEntity {
}
