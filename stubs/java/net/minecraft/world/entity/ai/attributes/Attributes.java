// Stand-in for the host game's Attributes (only the members the mod calls), registered in BuiltInRegistries.ATTRIBUTE.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = register("generic.max_health", 20, 1, 1024);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("generic.movement_speed", 0.7, 0, 1024);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("generic.attack_damage", 2, 0, 2048);
    public static final Holder<Attribute> ARMOR = register("generic.armor", 0, 0, 30);
    public static final Holder<Attribute> FOLLOW_RANGE = register("generic.follow_range", 32, 0, 2048);
    public static final Holder<Attribute> STEP_HEIGHT = register("generic.step_height", 0.6, 0, 10);
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = register("generic.safe_fall_distance", 3, -1024, 1024);

    private Attributes() {}

    private static Holder<Attribute> register(String name, double def, double min, double max) {
        // The game marks some attributes, such as max health, as synced to clients; this stub
        // keeps no such flag.
        Attribute a = new Attribute("attribute.name." + name, def, min, max);
        return BuiltInRegistries.ATTRIBUTE.wrapAsHolder(BuiltInRegistries.ATTRIBUTE.register(ResourceLocation.withDefaultNamespace(name), a));
    }
}
