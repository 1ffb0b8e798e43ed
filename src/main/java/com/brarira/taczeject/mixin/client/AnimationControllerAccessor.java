/*
 * Mixin accessor on TACZ's AnimationController that returns its private prototypes map of
 * ObjectAnimation values keyed by string.
 */
package com.brarira.taczeject.mixin.client;

import com.tacz.guns.api.client.animation.AnimationController;
import com.tacz.guns.api.client.animation.ObjectAnimation;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes TACZ's animation prototype map.
 */
@Mixin(value = AnimationController.class, remap = false)
public interface AnimationControllerAccessor {
    /**
     * Mixin accessors return the field's own map, not a copy.
     */
    @Accessor("prototypes")
    Map<String, ObjectAnimation> taczeject$getPrototypes();
}
