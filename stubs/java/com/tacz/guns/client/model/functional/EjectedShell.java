// Stand-in for TaCZ (not the real mod): one flying shell, its path computed from its velocity and age.
package com.tacz.guns.client.model.functional;

import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class EjectedShell {
    /** Blocks per second squared, pulling along -y of the space the shell is drawn in. */
    public static final float GRAVITY = 9.8f;

    /** Blocks per second, in the space the shell is drawn in. */
    public final Vector3f velocity;
    public final long spawnNs;

    public EjectedShell(Vector3f velocity, long spawnNs) {
        this.velocity = new Vector3f(velocity);
        this.spawnNs = spawnNs;
    }

    public float ageS(long nowNs) {
        return Math.max(0, (nowNs - spawnNs) / 1_000_000_000f);
    }

    /** Position after {@code ageS} seconds, in blocks from the spawn point. */
    public Vector3f positionAt(float ageS) {
        return new Vector3f(velocity).mul(ageS).add(0, -0.5f * GRAVITY * ageS * ageS, 0);
    }

    /**
     * Moves the stack to the shell's place and turn. {@code angularVelocity} is in degrees per second in the gun
     * file's axes, so x and y are negated like the ejection velocity.
     */
    public void applyPose(PoseStack poseStack, float ageS, @Nullable Vector3f angularVelocity) {
        Vector3f p = positionAt(ageS);
        poseStack.translate(p.x, p.y, p.z);
        if (angularVelocity != null) {
            float k = (float) Math.toRadians(ageS);
            poseStack.mulPose(new Quaternionf().rotateXYZ(-angularVelocity.x() * k, -angularVelocity.y() * k,
                    angularVelocity.z() * k));
        }
    }
}
