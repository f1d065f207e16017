// Stand-in for the host game's ArmorItem (only the members the mod calls).
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final EquipmentSlot slot;
    private final int defense;

    public ArmorItem(EquipmentSlot slot, int defense, Properties properties) {
        super(properties);
        this.slot = slot;
        this.defense = defense;
    }

    public EquipmentSlot getEquipmentSlot() { return slot; }

    /** Armor points this piece adds. */
    public int getDefense() { return defense; }
}
