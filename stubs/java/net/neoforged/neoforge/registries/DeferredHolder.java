// Stand-in for NeoForge (not the real loader): a named handle that is bound when its registry's RegisterEvent fires.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private volatile T value;

    protected DeferredHolder(ResourceLocation id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    /** Returns the registered object; throws IllegalStateException before registration. */
    @Override
    public T get() {
        T v = value;
        if (v == null) {
            throw new IllegalStateException("Trying to access unbound value: " + id);
        }
        return v;
    }

    public ResourceLocation getId() {
        return id;
    }

    /** Host-facing: whether the value has been registered. */
    public boolean isBound() {
        return value != null;
    }

    void bind(T newValue) {
        if (value != null) throw new IllegalStateException("Holder " + id + " is already bound");
        value = Objects.requireNonNull(newValue, () -> "Supplier for " + id + " returned null");
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + id + (value != null ? "" : ", unbound") + "}";
    }
}
