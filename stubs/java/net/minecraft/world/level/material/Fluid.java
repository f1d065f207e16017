// Stand-in for the host game's Fluid (only the members the mod calls).
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState state = new FluidState(this);

    public FluidState defaultFluidState() { return state; }
}
