// Stand-in for the host game's SoundType (only the members the mod calls).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone", 1f, 1f);
    public static final SoundType WOOD = new SoundType("wood", 1f, 1f);
    public static final SoundType GRAVEL = new SoundType("gravel", 1f, 1f);
    public static final SoundType SAND = new SoundType("sand", 1f, 1f);
    public static final SoundType GRASS = new SoundType("grass", 1f, 1f);
    public static final SoundType GLASS = new SoundType("glass", 1f, 1f);
    public static final SoundType EMPTY = new SoundType("empty", 0f, 1f);

    private final float volume;
    private final float pitch;
    private final SoundEvent hitSound;

    /**
     * The game's constructor takes the sound events; this one derives only a hit sound from the
     * name.
     */
    public SoundType(String name, float volume, float pitch) {
        this.volume = volume;
        this.pitch = pitch;
        this.hitSound = new SoundEvent(ResourceLocation.withDefaultNamespace("block." + name + ".hit"));
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public SoundEvent getHitSound() { return hitSound; }
}
