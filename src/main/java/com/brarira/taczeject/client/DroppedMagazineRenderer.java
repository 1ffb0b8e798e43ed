/*
 * Draws dropped magazine entities. It places the magazine at the rigid body's position and
 * rotation, each interpolated between the previous and current tick. When a magazine model
 * resolves for the entity's gun, it draws that model with the model's scale and texture. Otherwise
 * it draws the magazine item stack at a fixed size. resolve is package-visible because ClientSetup
 * reuses it to fit the entity's collision shape.
 */
package com.brarira.taczeject.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczeject.EjectConfig;
import com.brarira.taczeject.client.model.DebrisModels;
import com.brarira.taczeject.compat.TaczMagazinesCompat;
import com.brarira.taczeject.entity.DroppedMagazineEntity;
import com.brarira.taczeject.physics.RigidBody;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/** Renders the entity body at its simulated transform, interpolated between ticks. */
public class DroppedMagazineRenderer extends EntityRenderer<DroppedMagazineEntity> {
    /**
     * This scratch quaternion is overwritten by the slerp on every render call rather than
     * allocating a new one each frame.
     */
    private final Quaternionf rot = new Quaternionf();

    public DroppedMagazineRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.12f;
        this.shadowStrength = 0.5f;
    }

    /** The magazine model for this entity's gun, or null if none is available. */
    @Nullable
    static DebrisModels.Resolved resolve(DroppedMagazineEntity entity) {
        ItemStack mag = entity.getMagazine();
        // A magazine with at least one round selects the loaded model variant, and an empty one
        // selects the unloaded variant.
        boolean loaded = TaczMagazinesCompat.getAmmoCount(mag) > 0;
        return DebrisModels.magazine(entity.getGun(), loaded, EjectConfig.MAGAZINE_SCALE.get().floatValue());
    }

    @Override
    public void render(DroppedMagazineEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        RigidBody body = entity.body();
        // Draw the body at its interpolated transform, relative to the entity's
        // interpolated position that the pose stack is already translated to.
        double ex = Mth.lerp(partialTick, entity.xo, entity.getX());
        double ey = Mth.lerp(partialTick, entity.yo, entity.getY());
        double ez = Mth.lerp(partialTick, entity.zo, entity.getZ());
        double bx = Mth.lerp(partialTick, body.prevPos.x, body.pos.x);
        double by = Mth.lerp(partialTick, body.prevPos.y, body.pos.y);
        double bz = Mth.lerp(partialTick, body.prevPos.z, body.pos.z);
        // Interpolates from prevRot to rot by partialTick and writes the result into the scratch
        // quaternion.
        body.prevRot.slerp(body.rot, partialTick, rot);

        poseStack.pushPose();
        poseStack.translate(bx - ex, by - ey, bz - ez);
        poseStack.mulPose(rot);
        DebrisModels.Resolved model = resolve(entity);
        if (model != null) {
            float s = model.scale();
            poseStack.scale(s, s, s);
            model.model().render(poseStack,
                    buffer.getBuffer(RenderType.entityCutoutNoCull(model.texture())),
                    packedLight, OverlayTexture.NO_OVERLAY);
        } else {
            // With no magazine model, the item stack is drawn at 60% size in the FIXED display
            // context.
            poseStack.scale(0.6f, 0.6f, 0.6f);
            Minecraft.getInstance().getItemRenderer().renderStatic(entity.getMagazine(),
                    ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY,
                    poseStack, buffer, entity.level(), entity.getId());
        }
        poseStack.popPose();

        // Calls the base renderer after the pose is popped, so its drawing uses the entity's own
        // transform and not the body's.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(DroppedMagazineEntity entity) {
        // Both drawing paths above choose their own textures; this value is only what the base
        // class asks for.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
