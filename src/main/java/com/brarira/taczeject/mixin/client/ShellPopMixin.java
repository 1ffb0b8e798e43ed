/*
 * Tells ShellEjectCapture when TACZ pops the shell at an index for a gun display.
 */
package com.brarira.taczeject.mixin.client;

import com.brarira.taczeject.client.ShellEjectCapture;
import com.tacz.guns.client.resource.GunDisplayInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GunDisplayInstance.class, remap = false)
public abstract class ShellPopMixin {

    @Inject(method = "popShell", at = @At("HEAD"))
    private void taczeject$onPop(int index, CallbackInfo ci) {
        ShellEjectCapture.onPopShell((GunDisplayInstance) (Object) this, index);
    }
}
