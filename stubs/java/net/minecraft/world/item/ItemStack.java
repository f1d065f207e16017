// Stand-in for the host game's ItemStack (only the members the mod calls).
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

/** A count of one item plus the damage it has taken. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);
    @Nullable private final Item item;
    private int count;
    private int damage;

    public ItemStack(@Nullable ItemLike item) { this(item, 1); }

    public ItemStack(@Nullable ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    public int getMaxStackSize() { return getItem().getMaxStackSize(); }

    /**
     * Only the item, count and damage are carried over here; the game copies every data component.
     */
    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack s = new ItemStack(item, n);
        s.damage = damage;
        return s;
    }

    /** Takes up to n items off this stack into a new one. */
    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack out = copyWithCount(k);
        shrink(k);
        return out;
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return BuiltInRegistries.ITEM.isInTag(tag, getItem()); }

    public float getDestroySpeed(BlockState state) { return getItem().getDestroySpeed(this, state); }

    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }

    public boolean isDamageableItem() { return !isEmpty() && item.getMaxDamage() > 0; }

    public int getMaxDamage() { return getItem().getMaxDamage(); }

    public int getDamageValue() { return damage; }

    /** Wears the item; when no uses are left it breaks (the stack shrinks by one). */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // The entity and slot are ignored here, so creative players wear items too, unlike the
        // game.
        if (!isDamageableItem() || amount <= 0) return;
        damage += amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            damage = 0;
        }
    }

    public Component getHoverName() { return Component.translatable(getItem().getDescriptionId()); }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag t = new CompoundTag();
        t.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(getItem())));
        t.putInt("count", getCount());
        if (damage > 0) t.putInt("Damage", damage);
        return t;
    }

    /** The stack saved by {@link #save}, or EMPTY for an unknown id. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return EMPTY;
        ItemStack s = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        s.damage = tag.contains("Damage") ? tag.getInt("Damage") : 0;
        return s;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        // Compares only item and damage here, where the game compares all components.
        return a.getItem() == b.getItem() && a.damage == b.damage;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
