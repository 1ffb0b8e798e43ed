// Stand-in for Minecraft (not the real game): draws an item as a flat 16x16 pixel card (two faces) at the pose.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay,
                             PoseStack poseStack, MultiBufferSource buffer, Level level, int seed) {
        if (stack.isEmpty()) return;
        // Every non-empty stack gets the same flat quad pair on the block atlas; the game draws
        // the item's baked model for the display context.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        PoseStack.Pose pose = poseStack.last();
        float[][] corners = {{-0.5f, -0.5f}, {0.5f, -0.5f}, {0.5f, 0.5f}, {-0.5f, 0.5f}};
        for (int face = 0; face < 2; face++) {
            for (int i = 0; i < 4; i++) {
                float[] c = corners[face == 0 ? i : 3 - i];
                vc.addVertex(pose, c[0], c[1], 0f).setColor(1f, 1f, 1f, 1f).setUv(c[0] + 0.5f, c[1] + 0.5f)
                        .setOverlay(overlay).setLight(light).setNormal(pose, 0f, 0f, face == 0 ? 1f : -1f);
            }
        }
    }
}
