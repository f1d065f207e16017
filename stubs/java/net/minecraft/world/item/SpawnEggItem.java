// Stand-in for the host game's SpawnEggItem (only the members the mod calls).
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    @Nullable private final EntityType<? extends Mob> defaultType;

    public SpawnEggItem(@Nullable EntityType<? extends Mob> defaultType, int backgroundColor, int highlightColor,
                        Properties properties) {
        super(properties);
        this.defaultType = defaultType;
    }

    /** The entity the egg spawns. */
    @Nullable public EntityType<?> getType(ItemStack stack) { return defaultType; }
}
