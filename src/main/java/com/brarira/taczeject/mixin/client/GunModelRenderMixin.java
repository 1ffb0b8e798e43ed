/*
 * Brackets TACZ's BedrockGunModel render with ReloadCapture's start and end hooks, so that the
 * BedrockPartMixin calls made in between are known to belong to that model.
 */
package com.brarira.taczeject.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczeject.client.ReloadCapture;
import com.tacz.guns.client.model.BedrockGunModel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BedrockGunModel.class, remap = false)
public abstract class GunModelRenderMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void taczeject$renderStart(PoseStack stack, ItemDisplayContext ctx, RenderType type,
                                       int light, int overlay, CallbackInfo ci) {
        ReloadCapture.onGunRenderStart((BedrockGunModel) (Object) this, ctx);
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void taczeject$renderEnd(PoseStack stack, ItemDisplayContext ctx, RenderType type,
                                     int light, int overlay, CallbackInfo ci) {
        ReloadCapture.onGunRenderEnd((BedrockGunModel) (Object) this);
    }
}
