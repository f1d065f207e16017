// Stand-in for the host game's Registry (only the members the mod calls).
package net.minecraft.core;

import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * Registration is accepted at any time here, whereas the game freezes its registries after
     * startup and rejects later registrations.
     */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.location() + ": " + id);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    @Nullable
    public T get(ResourceLocation id) {
        BuiltInRegistries.bootstrap();
        return byId.get(id);
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    public boolean containsKey(ResourceLocation id) {
        return get(id) != null;
    }

    @Nullable
    public ResourceLocation getKey(T value) {
        BuiltInRegistries.bootstrap();
        return byValue.get(value);
    }

    public Collection<T> values() {
        BuiltInRegistries.bootstrap();
        return Collections.unmodifiableCollection(byId.values());
    }

    public Set<ResourceLocation> keySet() {
        BuiltInRegistries.bootstrap();
        return Collections.unmodifiableSet(byId.keySet());
    }

    /**
     * Tags are bound one value at a time by code here, whereas the game fills them from data-pack
     * tag files when it loads data.
     */
    public synchronized void bindTag(TagKey<T> tag, T value) {
        tags.computeIfAbsent(tag, t -> Collections.newSetFromMap(new IdentityHashMap<>())).add(value);
    }

    public boolean isInTag(TagKey<T> tag, T value) {
        BuiltInRegistries.bootstrap();
        Set<T> set = tags.get(tag);
        return set != null && set.contains(value);
    }

    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        BuiltInRegistries.bootstrap();
        Set<T> set = tags.get(tag);
        if (set == null) return Optional.empty();
        List<Holder<T>> holders = new ArrayList<>();
        for (T v : set) holders.add(wrapAsHolder(v));
        return Optional.of(new HolderSet.Named<>(tag, holders));
    }

    public Holder<T> wrapAsHolder(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? Holder.direct(value) : Holder.of(ResourceKey.create(key, id), value);
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
