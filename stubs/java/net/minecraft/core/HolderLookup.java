// Stand-in for the host game's HolderLookup (only the members the mod calls).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
