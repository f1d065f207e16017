// Stand-in for the host game's Holder (only the members the mod calls).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(k -> k == key).orElse(false);
    }

    static <T> Holder<T> direct(T value) {
        return of(null, value);
    }

    static <T> Holder<T> of(ResourceKey<T> key, T value) {
        return new Holder<>() {
            public T value() { return value; }
            public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
            public String toString() { return "Holder[" + (key != null ? key.location() : value) + "]"; }
        };
    }
}
