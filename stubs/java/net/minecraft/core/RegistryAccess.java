// Stand-in for the host game's RegistryAccess (only the members the mod calls).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
