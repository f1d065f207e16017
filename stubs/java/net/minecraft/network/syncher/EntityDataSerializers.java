// Stand-in for the host game's EntityDataSerializers (only the members the mod calls).
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>(String.class);

    private EntityDataSerializers() {}
}
