/*
 * Preset values: casings are the bounciest (restitution 0.42) and slipperiest (friction 0.32),
 * while magazines bounce least and grip most.
 */
package com.brarira.taczeject.physics;

/**
 * Per-body physical character: restitution, friction, drag on spin about the
 * contact normal, and whether bounces play a sound.
 */
public record Material(float restitution, float friction, float groundSpinDrag, boolean bounceSound) {
    public static final Material MAGAZINE = new Material(0.22F, 0.62F, 0.80F, true);
    public static final Material CASING = new Material(0.42F, 0.32F, 0.94F, true);
    public static final Material HULL = new Material(0.30F, 0.45F, 0.92F, true);
}
