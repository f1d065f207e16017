// Stand-in for the host game's DiggerItem (only the members the mod calls).
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Pickaxes, axes, shovels and hoes: fast on the blocks of their mineable tag, tier-gated drops. */
public class DiggerItem extends TieredItem {
    private static final TagKey<Block> NEEDS_STONE = tag("needs_stone_tool");
    private static final TagKey<Block> NEEDS_IRON = tag("needs_iron_tool");
    private static final TagKey<Block> NEEDS_DIAMOND = tag("needs_diamond_tool");
    private final TagKey<Block> blocks;

    public DiggerItem(Tier tier, TagKey<Block> blocks, Properties properties) {
        super(tier, properties);
        this.blocks = blocks;
    }

    @Override public float getDestroySpeed(ItemStack stack, BlockState state) {
        return state.is(blocks) ? getTier().getSpeed() : 1f;
    }

    @Override public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        int needed = state.is(NEEDS_DIAMOND) ? 3 : state.is(NEEDS_IRON) ? 2 : state.is(NEEDS_STONE) ? 1 : 0;
        return state.is(blocks) && getTier().getLevel() >= needed;
    }

    private static TagKey<Block> tag(String path) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(path));
    }
}
