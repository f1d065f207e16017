// Stand-in for the host game's player Inventory: 36 slots (0-8 the hotbar) and the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SIZE = 36;
    private final SimpleContainer items = new SimpleContainer(SIZE);
    public int selected;

    /** Moves as much of the stack as fits (the stack shrinks by that much); true when all of it fit. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        ItemStack rest = items.addItem(stack.copy());
        stack.shrink(stack.getCount() - rest.getCount());
        return stack.isEmpty();
    }

    public ItemStack getSelected() { return items.getItem(selected); }
    public int getContainerSize() { return SIZE; }
    public ItemStack getItem(int slot) { return items.getItem(slot); }
    public void setItem(int slot, ItemStack stack) { items.setItem(slot, stack); }

    /** Empties every slot and returns what was there. */
    public ItemStack removeItemNoUpdate(int slot) { return items.removeItemNoUpdate(slot); }

    public ListTag save(HolderLookup.Provider registries) { return items.createTag(registries); }

    public void load(ListTag list, HolderLookup.Provider registries) { items.fromTag(list, registries); }
}
