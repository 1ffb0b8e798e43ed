/*
 * Hooks TACZ's BedrockPart so that each time translateAndRotateAndScale finishes, the part and its
 * PoseStack are passed to ReloadCapture.
 */
package com.brarira.taczeject.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczeject.client.ReloadCapture;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BedrockPart.class, remap = false)
public abstract class BedrockPartMixin {

    @Inject(method = "translateAndRotateAndScale", at = @At("TAIL"))
    private void taczeject$onPosed(PoseStack stack, CallbackInfo ci) {
        // At TAIL the stack is in whatever state the method leaves it; the double cast reaches the
        // target instance.
        ReloadCapture.onPartPosed((BedrockPart) (Object) this, stack);
    }
}
