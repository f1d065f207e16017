// Stand-in for the loader's deferred holder: a key now, the registered value once registration ran.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T>, Holder<R> {
    private final ResourceKey<R> key;
    private volatile T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    /**
     * Only DeferredRegister's listener sets the value here; NeoForge's holder reads it from the
     * registry itself.
     */
    void bind(T value) { this.value = value; }

    public ResourceLocation getId() { return key.location(); }

    @Override
    public T get() {
        T v = value;
        if (v == null) throw new IllegalStateException("Registry entry not present yet: " + key.location());
        return v;
    }

    @Override
    public R value() { return get(); }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    @Override
    public boolean is(ResourceKey<R> other) { return key == other; }

    @Override
    public String toString() { return "DeferredHolder{" + key.location() + "}"; }
}
