// Stand-in for NeoForge (not the real loader): per-mod container the host constructs and passes to the mod constructor.
package net.neoforged.fml;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final Map<ModConfig.Type, ModConfigSpec> configs = new EnumMap<>(ModConfig.Type.class);

    public ModContainer(String modId) {
        this.modId = Objects.requireNonNull(modId, "modId");
    }

    /** Registers a config spec; one spec per type, as a second one would share the default file name. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(spec, "spec");
        if (configs.containsKey(type)) {
            throw new IllegalStateException("Mod " + modId + " already registered a " + type + " config");
        }
        configs.put(type, spec);
    }

    /** Host-facing: the registered specs by type. */
    public Map<ModConfig.Type, ModConfigSpec> getConfigs() {
        return Collections.unmodifiableMap(configs);
    }
}
