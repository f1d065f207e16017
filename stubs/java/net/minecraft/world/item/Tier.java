// Stand-in for the host game's Tier (only the members the mod calls).
package net.minecraft.world.item;

public interface Tier {
    int getUses();

    float getSpeed();

    float getAttackDamageBonus();

    /** Mining level: 0 wood/gold, 1 stone, 2 iron, 3 diamond, 4 netherite. */
    int getLevel();
}
