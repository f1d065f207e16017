// Stand-in for the host game's FallingBlock (only the members the mod calls).
package net.minecraft.world.level.block;

/** A block that drops down while the block below it has no collision (sand, gravel). */
public class FallingBlock extends Block {
    public FallingBlock(Properties properties) {
        super(properties);
    }
}
