// Stand-in for the host game's SynchedEntityData (only the members the mod calls).
package net.minecraft.network.syncher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Values of an entity's defined data slots; a slot must be defined through the Builder before use. */
public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Map<Integer, Object> values;

    private SynchedEntityData(Map<Integer, Object> values) {
        this.values = values;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        // Ids come from one counter shared by every class, and owner is ignored; the game numbers
        // ids separately along each entity class hierarchy.
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        Object v = values.get(accessor.id());
        if (v == null) throw new IllegalStateException("Data slot " + accessor.id() + " was not defined");
        return accessor.serializer().type().cast(v);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!values.containsKey(accessor.id())) throw new IllegalStateException("Data slot " + accessor.id() + " was not defined");
        values.put(accessor.id(), accessor.serializer().type().cast(value));
    }

    public static class Builder {
        private final Map<Integer, Object> values = new ConcurrentHashMap<>();

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.putIfAbsent(accessor.id(), accessor.serializer().type().cast(value)) != null)
                throw new IllegalStateException("Data slot " + accessor.id() + " defined twice");
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(values);
        }
    }
}
