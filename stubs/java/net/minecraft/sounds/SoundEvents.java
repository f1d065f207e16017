// Stand-in for the host game's SoundEvents (only the members the mod calls).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Creates each sound without registering it, unlike the game, which enters its sounds into the
 * sound registry.
 */
public final class SoundEvents {
    public static final Holder<SoundEvent> ARMOR_EQUIP_GENERIC = holder("item.armor.equip_generic");
    public static final SoundEvent ITEM_PICKUP = event("entity.item.pickup");
    public static final SoundEvent EVOKER_CAST_SPELL = event("entity.evoker.cast_spell");
    public static final SoundEvent ENDERMAN_TELEPORT = event("entity.enderman.teleport");

    private SoundEvents() {}

    private static SoundEvent event(String name) {
        return new SoundEvent(ResourceLocation.withDefaultNamespace(name));
    }

    private static Holder<SoundEvent> holder(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Holder.of(ResourceKey.create(Registries.SOUND_EVENT, id), new SoundEvent(id));
    }
}
