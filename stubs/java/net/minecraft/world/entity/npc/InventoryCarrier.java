// Stand-in for the host game's InventoryCarrier: a mob with an item container, saved under "Inventory".
package net.minecraft.world.entity.npc;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public interface InventoryCarrier {
    SimpleContainer getInventory();

    /** Moves as much of the item entity's stack as fits into the carrier's inventory; removes the entity once empty. */
    static void pickUpItem(Mob mob, InventoryCarrier carrier, ItemEntity itemEntity) {
        ItemStack stack = itemEntity.getItem();
        if (stack.isEmpty() || !carrier.getInventory().canAddItem(stack)) return;
        ItemStack rest = carrier.getInventory().addItem(stack.copy());
        if (rest.isEmpty()) {
            itemEntity.setItem(ItemStack.EMPTY);
            itemEntity.discard();
        } else {
            itemEntity.setItem(rest);
        }
    }

    default void writeInventoryToTag(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Inventory", getInventory().createTag(registries));
    }

    default void readInventoryFromTag(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("Inventory")) getInventory().fromTag(tag.getList("Inventory", Tag.TAG_COMPOUND), registries);
    }
}
