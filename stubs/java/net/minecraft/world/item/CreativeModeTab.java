// Stand-in for the host game's CreativeModeTab (only the members the mod calls).
package net.minecraft.world.item;

public class CreativeModeTab {
}
