// Stand-in for the host game's SoundSource (only the members the mod calls).
package net.minecraft.sounds;

public enum SoundSource {
    NEUTRAL, BLOCKS
}
