// Stand-in for the host game's Position (only the members the mod calls).
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
