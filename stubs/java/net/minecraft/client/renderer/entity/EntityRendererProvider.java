// Stand-in for Minecraft (not the real game): makes an entity renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        public ItemRenderer getItemRenderer() { return net.minecraft.client.Minecraft.getInstance().getItemRenderer(); }
    }
}
