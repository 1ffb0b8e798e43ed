// Stand-in for Minecraft (not the real game): an item kind, registered by id when created.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class Item {
    private static final Map<ResourceLocation, Item> BY_ID = new HashMap<>();
    private final ResourceLocation id;

    public Item(ResourceLocation id) {
        this.id = id;
        BY_ID.put(id, this);
    }

    @Nullable
    public static Item byId(ResourceLocation id) { return BY_ID.get(id); }

    public ResourceLocation getId() { return id; }

    @Override
    public String toString() { return id.toString(); }
}
