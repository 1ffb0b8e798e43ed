/*
 * Computes where ejected casings and magazines appear and how they first move, relative to an
 * entity's eyes, yaw and recent movement. The position helpers use the partial-tick view rotation
 * and eye position, so a spawn matches the rendered camera. The velocity helpers use the tick yaw
 * and the entity's last-tick displacement from motion(). forward and right give horizontal unit
 * vectors that the other helpers scale and add.
 */
package com.brarira.taczeject;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Spawn positions, velocities and rotations for ejected debris.
 */
public final class SpawnMath {
    private SpawnMath() {}

    /** Horizontal direction an entity faces at the given yaw. */
    public static Vec3 forward(float yawDeg) {
        float rad = yawDeg * Mth.DEG_TO_RAD;
        // This follows Minecraft's yaw convention: yaw 0 gives (0,0,1), facing +Z, and yaw 90
        // gives (-1,0,0).
        return new Vec3(-Mth.sin(rad), 0, Mth.cos(rad));
    }

    /** Horizontal direction to the right of an entity at the given yaw. */
    public static Vec3 right(float yawDeg) {
        float rad = yawDeg * Mth.DEG_TO_RAD;
        // This is forward rotated a quarter turn: yaw 0 gives (-1,0,0), and yaw 90 gives (0,0,-1).
        return new Vec3(-Mth.cos(rad), 0, -Mth.sin(rad));
    }

    /** Model rotation turning a model to the given yaw, flipped about Z. */
    public static Quaternionf modelFacing(float yawDeg) {
        return new Quaternionf().rotateY(Mth.PI - yawDeg * Mth.DEG_TO_RAD).rotateZ(Mth.PI);
    }

    // Origins use the interpolated view rotation so a spawn never jumps when the
    // camera moved since the last tick.

    /** Reload origin: just below the eyes, off to the gun's side. */
    public static Vec3 magazinePosition(Entity e, float partialTick) {
        float yaw = e.getViewYRot(partialTick);
        Vec3 eye = e.getEyePosition(partialTick);
        // A crouching entity's eyes already sit lower, so the drop below the eyes is smaller: 0.45
        // instead of 0.55 blocks.
        double sink = e.isCrouching() ? 0.45 : 0.55;
        return eye.add(0, -sink, 0)
                .add(forward(yaw).scale(0.35))
                .add(right(yaw).scale(0.18));
    }

    /** The entity's movement over the past tick. */
    public static Vec3 motion(Entity e) {
        Vec3 m = new Vec3(e.getX() - e.xo, e.getY() - e.yo, e.getZ() - e.zo);
        // A squared length above 4 means more than 2 blocks moved in one tick; such a jump is
        // treated as no motion, so it does not fling the debris.
        return m.lengthSqr() > 4 ? Vec3.ZERO : m; // teleports are not motion
    }

    /**
     * Inherits the entity's motion, with falling speed capped at -0.1 so a fast fall does not slam
     * the magazine down. It adds a 0.02 push forward, sideways jitter within ±0.01 on x and z, and
     * a fixed extra -0.04 downward.
     */
    public static Vec3 magazineVelocity(Entity e, RandomSource r) {
        Vec3 motion = motion(e);
        float yaw = e.getYRot();
        return new Vec3(motion.x, Math.max(motion.y, -0.1), motion.z)
                .add(forward(yaw).scale(0.02))
                .add((r.nextDouble() - 0.5) * 0.02, -0.04, (r.nextDouble() - 0.5) * 0.02);
    }

    /** Random initial angular velocity, mostly about the right axis, in either direction. */
    public static Vector3f tumble(float yawDeg, RandomSource r, float strength) {
        Vec3 right = right(yawDeg);
        // The flip magnitude lies in [0.4, 1.0) times strength and takes a random sign, so the
        // spin about the right axis is never weaker than 40%.
        float flip = (r.nextFloat() * 0.6f + 0.4f) * strength * (r.nextBoolean() ? 1 : -1);
        return new Vector3f((float) right.x * flip, (r.nextFloat() - 0.5f) * strength * 0.5f, (float) right.z * flip)
                .add((r.nextFloat() - 0.5f) * strength * 0.4f, 0, (r.nextFloat() - 0.5f) * strength * 0.4f);
    }

    /** Casing origin: below the eyes, ahead along the view and off to the right. */
    public static Vec3 casingPosition(Entity e, float partialTick) {
        float yaw = e.getViewYRot(partialTick);
        float pitch = e.getViewXRot(partialTick);
        Vec3 look = Vec3.directionFromRotation(pitch, yaw);
        Vec3 eye = e.getEyePosition(partialTick);
        double sink = e.isCrouching() ? 0.28 : 0.35;
        return eye.add(0, -sink, 0)
                .add(look.scale(0.45))
                .add(right(yaw).scale(0.28));
    }

    /** Casing ejection: inherited motion plus a kick to the right and up. */
    public static Vec3 casingVelocity(Entity e, RandomSource r) {
        float yaw = e.getYRot();
        Vec3 right = right(yaw);
        Vec3 fwd = forward(yaw);
        // The right and up kicks each fall in [0.05, 0.075). The forward term spans [-0.012,
        // 0.008), so casings tend to drift slightly backward.
        return motion(e)
                .add(right.scale(0.05 + r.nextDouble() * 0.025))
                .add(0, 0.05 + r.nextDouble() * 0.025, 0)
                .add(fwd.scale((r.nextDouble() - 0.6) * 0.02));
    }
}
