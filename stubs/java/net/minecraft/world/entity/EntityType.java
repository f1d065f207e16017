// Stand-in for the host game's EntityType: factory, size and category of a kind of entity, plus the built-in kinds.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.EventHooks;

public class EntityType<T extends Entity> {
    private static final Map<EntityType<?>, AttributeSupplier> ATTRIBUTES = new ConcurrentHashMap<>();

    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>of((type, level) -> null, MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F));
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt",
            Builder.<LightningBolt>of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Husk> HUSK = register("husk",
            Builder.<Husk>of(Husk::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));
    public static final EntityType<Wolf> WOLF = register("wolf",
            Builder.<Wolf>of(Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F).eyeHeight(0.68F));

    static {
        setDefaultAttributes(PLAYER, Player.createAttributes().build());
        setDefaultAttributes(HUSK, Husk.createAttributes().build());
        setDefaultAttributes(WOLF, Wolf.createAttributes().build());
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height, eyeHeight;

    private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, float eyeHeight) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    /** Default attributes of a living entity type (filled by the attribute creation event). */
    public static void setDefaultAttributes(EntityType<?> type, AttributeSupplier attributes) {
        ATTRIBUTES.put(type, attributes);
    }

    @Nullable
    static AttributeSupplier defaultAttributes(EntityType<?> type) {
        return ATTRIBUTES.get(type);
    }

    @Nullable
    public T create(Level level) {
        return factory.create(this, level);
    }

    /** Creates the entity at the bottom centre of pos, finalizes a mob's spawn and adds it to the level. */
    @Nullable
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType spawnType) {
        T e = create(level);
        if (e == null) return null;
        // The yaw comes from Math.random here, whereas the game draws it from the level's random
        // source.
        e.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, (float) (Math.random() * 360.0), 0);
        if (e instanceof Mob mob) {
            EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos), spawnType, null);
        }
        return level.addFreshEntity(e) ? e : null;
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public boolean is(TagKey<EntityType<?>> tag) { return BuiltInRegistries.ENTITY_TYPE.isInTag(tag, this); }

    public MobCategory getCategory() { return category; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getEyeHeight() { return eyeHeight; }

    public String toShortString() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "unregistered" : id.getPath();
    }

    @Override
    public String toString() { return "EntityType[" + getDescriptionId() + "]"; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F, height = 1.8F;
        private float eyeHeight = -1;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        /** Only matters to clients that track the entity; the stand-in has none. */
        public Builder<T> clientTrackingRange(int chunks) {
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, width, height, eyeHeight >= 0 ? eyeHeight : height * 0.85F);
        }
    }
}
