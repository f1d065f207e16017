// Stand-in for the host game's ParticleTypes (only the members the mod calls).
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = type("end_rod");
    public static final SimpleParticleType ENCHANTED_HIT = type("enchanted_hit");
    public static final SimpleParticleType ENCHANT = type("enchant");
    public static final SimpleParticleType HEART = type("heart");
    public static final SimpleParticleType PORTAL = type("portal");
    public static final SimpleParticleType WITCH = type("witch");

    private ParticleTypes() {}

    /**
     * These types are put in no registry here, unlike the game, which registers each particle type
     * under its name.
     */
    private static SimpleParticleType type(String name) {
        return new SimpleParticleType(ResourceLocation.withDefaultNamespace(name));
    }
}
