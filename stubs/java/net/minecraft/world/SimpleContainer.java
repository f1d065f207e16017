// Stand-in for the host game's SimpleContainer (only the members the mod calls).
package net.minecraft.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return items.length; }

    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }

    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack == null ? ItemStack.EMPTY : stack; }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = items[slot];
        items[slot] = ItemStack.EMPTY;
        return s;
    }

    public void clearContent() { java.util.Arrays.fill(items, ItemStack.EMPTY); }

    /** True if at least one item of the stack fits (a free slot or a matching stack with room). */
    public boolean canAddItem(ItemStack stack) {
        for (ItemStack s : items) {
            if (s.isEmpty()) return true;
            if (ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) return true;
        }
        return false;
    }

    /** Adds a copy of the stack, filling matching stacks first; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (ItemStack s : items) {
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, rest)) {
                int move = Math.min(rest.getCount(), s.getMaxStackSize() - s.getCount());
                if (move > 0) { s.grow(move); rest.shrink(move); }
                if (rest.isEmpty()) return ItemStack.EMPTY;
            }
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEmpty()) {
                items[i] = rest.split(Math.min(rest.getCount(), rest.getMaxStackSize()));
                if (rest.isEmpty()) return ItemStack.EMPTY;
            }
        }
        return rest;
    }

    /** Saves the non-empty slots as a list of compounds with a "Slot" byte. */
    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEmpty()) continue;
            CompoundTag t = items[i].save(registries);
            t.putInt("Slot", i);
            list.add(t);
        }
        return list;
    }

    public void fromTag(ListTag list, HolderLookup.Provider registries) {
        clearContent();
        for (Tag t : list) {
            if (!(t instanceof CompoundTag c)) continue;
            int slot = c.getInt("Slot");
            if (slot >= 0 && slot < items.length) items[slot] = ItemStack.parseOptional(registries, c);
        }
    }
}
