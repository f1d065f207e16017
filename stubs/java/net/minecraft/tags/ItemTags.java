// Stand-in for the host game's ItemTags (only the members the mod calls).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> AXES = TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("axes"));

    private ItemTags() {}
}
