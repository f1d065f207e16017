// Stand-in for the host game's ParticleOptions (only the members the mod calls).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
