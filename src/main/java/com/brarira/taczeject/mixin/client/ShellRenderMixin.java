/*
 * Makes two injections into TACZ's ShellRender. One cancels shell spawning under the same two
 * config flags used for ExternalShellRenderer. The other forwards each render call's pose stack
 * and display context to ShellEjectCapture before TACZ draws anything.
 */
package com.brarira.taczeject.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brarira.taczeject.EjectConfig;
import com.brarira.taczeject.client.ShellEjectCapture;
import com.tacz.guns.client.model.functional.ShellRender;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the pose at which TACZ renders its shell to ShellEjectCapture, and
 * optionally suppresses TACZ's own ejected shells.
 */
@Mixin(value = ShellRender.class, remap = false)
public abstract class ShellRenderMixin {

    /**
     * Suppress TACZ's own ejected shell at spawn time when casings are enabled
     * and TACZ shells are set to be hidden.
     */
    @Inject(method = "addShell", at = @At("HEAD"), cancellable = true)
    private void taczeject$hideShell(Vector3f velocity, CallbackInfo ci) {
        // Both values are read on every call, so changing either config value applies to the next
        // shell spawned.
        if (EjectConfig.CASINGS_ENABLED.get() && EjectConfig.HIDE_TACZ_SHELLS.get()) {
            ci.cancel();
        }
    }

    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraft/world/item/ItemDisplayContext;IILnet/minecraft/client/renderer/MultiBufferSource;)V",
            at = @At("HEAD"))
    private void taczeject$capture(PoseStack stack, VertexConsumer vc, ItemDisplayContext ctx,
                                   int light, int overlay, MultiBufferSource buffers, CallbackInfo ci) {
        // At HEAD, render has not yet touched the stack, so ShellEjectCapture receives the pose
        // exactly as the caller supplied it.
        ShellEjectCapture.onShellRender((ShellRender) (Object) this, stack, ctx);
    }
}
