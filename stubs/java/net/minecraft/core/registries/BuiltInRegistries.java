// Stand-in for the host game's BuiltInRegistries (only the members the mod calls).
package net.minecraft.core.registries;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<Fluid> FLUID = new Registry<>(Registries.FLUID);
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>(Registries.MOB_EFFECT);
    public static final Registry<Attribute> ATTRIBUTE = new Registry<>(Registries.ATTRIBUTE);

    // Classes whose static init fills the registries; loaded on the first registry lookup.
    private static final List<String> FILLERS = List.of(
            "net.minecraft.world.level.material.Fluids", "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.item.Items", "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.effect.MobEffects", "net.minecraft.world.entity.ai.attributes.Attributes");
    private static volatile boolean filled;

    static {
        bootstrap();
    }

    private BuiltInRegistries() {}

    /** Loads the filler classes once; skipped while one of them is still in its static init on this thread. */
    public static void bootstrap() {
        if (filled) return;
        boolean inFillerInit = StackWalker.getInstance().walk(s -> s.anyMatch(
                f -> f.getMethodName().equals("<clinit>") && FILLERS.contains(f.getClassName())));
        if (inFillerInit) return;
        filled = true;
        ClassLoader loader = BuiltInRegistries.class.getClassLoader();
        for (String name : FILLERS) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException ignored) {
                // that part of the stand-in is absent
            }
        }
    }
}
