// Stand-in for Minecraft (not the real game): a render type by name and texture.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private final String name;

    /**
     * Only a name is held here; the game's render types also carry shader, texture and render
     * state.
     */
    private RenderType(String name) { this.name = name; }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return CACHE.computeIfAbsent("entity_cutout_no_cull[" + texture + "]", RenderType::new);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return CACHE.computeIfAbsent("entity_cutout[" + texture + "]", RenderType::new);
    }

    @Override
    public String toString() { return name; }
}
