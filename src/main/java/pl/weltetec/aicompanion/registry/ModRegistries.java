/*
 * Declares the entity and item deferred registers under the "ai_companion" namespace, the
 * companion entity type and its spawn egg. register must be called once with the mod event bus
 * during setup so that both registers fill and the attribute and creative tab listeners run.
 */
package pl.weltetec.aicompanion.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import pl.weltetec.aicompanion.entity.CompanionEntity;

/**
 * Registers the companion entity, its spawn egg, its attributes and its creative tab entry.
 */
public final class ModRegistries {

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "ai_companion");

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("ai_companion");

    /**
     * Built lazily when the register fires. It is 0.6 wide and 1.8 tall with eye height 1.62, and
     * clients track it within 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CompanionEntity>> COMPANION =
            ENTITIES.register("companion", () -> EntityType.Builder
                    .of(CompanionEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .eyeHeight(1.62F)
                    .clientTrackingRange(10)
                    .build("ai_companion:companion"));

    /**
     * Takes the holder rather than the resolved type, so the egg can be built before the entity
     * type exists. The two hex values are the egg's base and spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> COMPANION_SPAWN_EGG =
            ITEMS.register("companion_spawn_egg", () -> new DeferredSpawnEggItem(
                    COMPANION, 0x2B3A67, 0xE6C35C, new Item.Properties()));

    private ModRegistries() {
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(ModRegistries::onAttributes);
        modBus.addListener(ModRegistries::onCreativeTab);
    }

    private static void onAttributes(EntityAttributeCreationEvent event) {
        // COMPANION.get() is valid here because entity registration finishes before attribute
        // creation fires.
        event.put(COMPANION.get(), CompanionEntity.createAttributes().build());
    }

    private static void onCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once for each tab, so the egg is added only while the spawn egg tab is
        // built.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(COMPANION_SPAWN_EGG);
        }
    }
}
