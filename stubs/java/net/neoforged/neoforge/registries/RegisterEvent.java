// Stand-in for NeoForge (not the real loader): mod-bus event the host posts once per registry to fill deferred registers.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Map<String, Object> registered = new LinkedHashMap<>();

    /** Host-facing: an event for one registry, e.g. {@code new RegisterEvent(Registries.ENTITY_TYPE)}. */
    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = Objects.requireNonNull(registryKey, "registryKey");
    }

    boolean isFor(ResourceKey<?> key) {
        return key == registryKey || key.location().toString().equals(registryKey.location().toString());
    }

    void record(ResourceLocation id, Object value) {
        String key = id.toString();
        if (registered.containsKey(key)) {
            throw new IllegalStateException("Duplicate registration " + key + " in " + registryKey.location());
        }
        registered.put(key, value);
    }
}
