// Stand-in for the host game's Fluids (only the members the mod calls).
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    // Fields first, registration after: the registry's class init may come back here.
    public static final Fluid EMPTY = new Fluid();
    public static final Fluid WATER = new Fluid();
    public static final Fluid LAVA = new Fluid();

    static {
        BuiltInRegistries.FLUID.register(ResourceLocation.withDefaultNamespace("empty"), EMPTY);
        BuiltInRegistries.FLUID.register(ResourceLocation.withDefaultNamespace("water"), WATER);
        BuiltInRegistries.FLUID.register(ResourceLocation.withDefaultNamespace("lava"), LAVA);
        BuiltInRegistries.FLUID.bindTag(FluidTags.LAVA, LAVA);
    }

    private Fluids() {
    }
}
