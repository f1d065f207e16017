// Stand-in for the host game's FluidState (only the members the mod calls).
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return fluid == Fluids.EMPTY; }

    public boolean is(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.isInTag(tag, fluid); }
}
