/*
 * Cancels ExternalShellRenderer.addShell before its body runs when both config flags call for it,
 * so that TACZ external shell is never added.
 */
package com.brarira.taczeject.mixin.client;

import com.brarira.taczeject.EjectConfig;
import com.tacz.guns.client.renderer.external.ExternalShellRenderer;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops TACZ's own external ejected shells from being added when casings are
 * enabled and TACZ shells are set to be hidden.
 */
@Mixin(value = ExternalShellRenderer.class, remap = false)
public abstract class ExternalShellRendererMixin {

    @Inject(method = "addShell", at = @At("HEAD"), cancellable = true)
    private void taczeject$hideShell(int gunId, Vector3f direction, CallbackInfo ci) {
        // Both flags must be true; with casings disabled, addShell runs normally even if
        // HIDE_TACZ_SHELLS is set.
        if (EjectConfig.CASINGS_ENABLED.get() && EjectConfig.HIDE_TACZ_SHELLS.get()) {
            ci.cancel();
        }
    }
}
