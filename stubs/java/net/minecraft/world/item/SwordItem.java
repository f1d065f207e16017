// Stand-in for the host game's SwordItem (only the members the mod calls).
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    public SwordItem(Tier tier, Properties properties) {
        super(tier, properties);
    }
}
