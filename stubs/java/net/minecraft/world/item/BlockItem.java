// Stand-in for the host game's BlockItem (only the members the mod calls).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item form of a block; it shares the block's name. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    @Override public String getDescriptionId() { return block.getDescriptionId(); }
}
