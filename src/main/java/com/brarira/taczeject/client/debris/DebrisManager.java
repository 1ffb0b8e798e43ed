/*
 * Keeps every loose part in one shared static list and simulates and draws each one. The two spawn
 * methods size a body shape from the model's scaled half-extents and append a new rigid body; when
 * the configured cap is reached, an existing part is evicted first. Each tick() call advances a
 * counter and runs actions that have come due. It then ages, culls and steps every body, and plays
 * impact sounds. render() interpolates each body between its previous and current pose and draws
 * its model relative to the camera. clear() drops all parts and pending actions, and tick() calls
 * it whenever there is no level.
 */
package com.brarira.taczeject.client.debris;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brarira.taczeject.EjectConfig;
import com.brarira.taczeject.client.model.DebrisModels;
import com.brarira.taczeject.physics.BodyShape;
import com.brarira.taczeject.physics.Material;
import com.brarira.taczeject.physics.RigidBody;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * All loose parts flying around the world, each simulated as a rigid body on the client tick and drawn
 * with its detached model.
 */
public final class DebrisManager {

    /**
     * One live part. age counts the tick() calls since it was added, and the part is removed once
     * age exceeds lifetime. casing selects the impact sound and makes the part the first candidate
     * for eviction.
     */
    public static final class Debris {
        final RigidBody body;
        final DebrisModels.Resolved model;
        final int lifetime;
        final boolean casing;
        int age;

        Debris(RigidBody body, DebrisModels.Resolved model, int lifetime, boolean casing) {
            this.body = body;
            this.model = model;
            this.lifetime = lifetime;
            this.casing = casing;
        }
    }

    /**
     * Kept in spawn order, and both removal paths preserve that order, so index 0 is always the
     * oldest part; evictOne relies on this.
     */
    private static final List<Debris> DEBRIS = new ArrayList<>();
    /**
     * Actions scheduled with a delay of zero or less; they are drained on the next tick, before
     * the timed ones.
     */
    private static final ArrayDeque<Runnable> DELAYED_NOW = new ArrayDeque<>();
    private record Delayed(int dueTick, Runnable action) {}
    /**
     * Timed actions, each stored with the absolute clientTick on which it comes due.
     */
    private static final List<Delayed> DELAYED = new ArrayList<>();
    /**
     * A scratch quaternion reused by render for every part; it holds only the current part's
     * interpolated rotation.
     */
    private static final Quaternionf TMP_ROT = new Quaternionf();

    /**
     * Incremented on every tick() call, including calls made while there is no level.
     */
    private static int clientTick;

    private DebrisManager() {}

    /** Run {@code action} after {@code delayTicks} client ticks (0 = the next tick). */
    public static void schedule(int delayTicks, Runnable action) {
        // Example: at clientTick 100, schedule(3, a) stores due tick 103, and a runs on the third
        // following tick. Delays of 0 and 1 both run on the next tick.
        if (delayTicks <= 0) DELAYED_NOW.add(action);
        else DELAYED.add(new Delayed(clientTick + delayTicks, action));
    }

    /**
     * Pending actions are discarded without being run.
     */
    public static void clear() {
        DEBRIS.clear();
        DELAYED.clear();
        DELAYED_NOW.clear();
    }

    public static int count() {
        return DEBRIS.size();
    }

    // ---- spawning --------------------------------------------------------------------------------------

    /**
     * A spent shell. {@code hull} selects the hull material instead of the casing one.
     */
    public static void spawnCasing(DebrisModels.Resolved model, Vec3 center, Vec3 velocity,
                                   Quaternionf rotation, Vector3f spin, boolean hull) {
        // The last argument to fitted is true for casings and false for magazines; that is the
        // only difference between the two shapes.
        Vector3f h = model.worldHalf();
        BodyShape shape = BodyShape.fitted(h.x, h.y, h.z, true);
        add(shape, hull ? Material.HULL : Material.CASING, model, center, velocity, rotation, spin,
                EjectConfig.CASING_LIFETIME.get(), true);
    }

    public static void spawnMagazine(DebrisModels.Resolved model, Vec3 center, Vec3 velocity,
                                     Quaternionf rotation, Vector3f spin) {
        Vector3f h = model.worldHalf();
        BodyShape shape = BodyShape.fitted(h.x, h.y, h.z, false);
        add(shape, Material.MAGAZINE, model, center, velocity, rotation, spin,
                EjectConfig.MAGAZINE_LIFETIME.get(), false);
    }

    private static void add(BodyShape shape, Material material, DebrisModels.Resolved model, Vec3 center,
                            Vec3 velocity, Quaternionf rotation, Vector3f spin, int lifetime, boolean casing) {
        // A cap of zero or less spawns nothing. Otherwise parts are evicted until the list is
        // below the cap, so after the add there are at most max parts; with a cap of 3 and 3 live
        // parts, exactly one is evicted.
        int max = EjectConfig.MAX_DEBRIS.get();
        if (max <= 0) return;
        while (DEBRIS.size() >= max) evictOne();

        RigidBody body = new RigidBody(shape, material);
        // Pose is set first, then linear and angular velocity are copied from the arguments.
        body.setRest(center.x, center.y, center.z, rotation);
        body.vel.set(velocity.x, velocity.y, velocity.z);
        body.angVel.set(spin);
        DEBRIS.add(new Debris(body, model, lifetime, casing));
    }

    /** Make room: prefer a sleeping casing, then any sleeping part, else the oldest. */
    private static void evictOne() {
        // Scans oldest first. The first sleeping casing wins at once; otherwise the oldest
        // sleeping part is kept; if nothing is asleep, index 0 goes. Example: [awake magazine,
        // sleeping magazine, sleeping casing] evicts index 2.
        int victim = -1;
        for (int i = 0; i < DEBRIS.size(); i++) {
            Debris d = DEBRIS.get(i);
            if (d.body.isSleeping() && d.casing) { victim = i; break; }
            if (victim < 0 && d.body.isSleeping()) victim = i;
        }
        DEBRIS.remove(victim < 0 ? 0 : victim);
    }

    // ---- tick & render ---------------------------------------------------------------------------------

    public static void tick() {
        clientTick++;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a level, everything is dropped, including actions that have not run yet.
        if (level == null) {
            clear();
            return;
        }

        // Only the actions queued before this tick run now; one they schedule waits for the next tick.
        for (int n = DELAYED_NOW.size(); n > 0; n--) DELAYED_NOW.poll().run();
        if (!DELAYED.isEmpty()) {
            // Due actions are collected first and run only after removeIf finishes, so an action
            // that calls schedule does not add to DELAYED while it is being iterated.
            List<Runnable> run = new ArrayList<>();
            DELAYED.removeIf(d -> {
                if (d.dueTick() <= clientTick) {
                    run.add(d.action());
                    return true;
                }
                return false;
            });
            run.forEach(Runnable::run);
        }
        if (DEBRIS.isEmpty()) return;

        boolean sounds = EjectConfig.IMPACT_SOUNDS.get();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // Parts are kept up to twice the render distance but drawn only within it. For example, 64
        // gives 128, compared squared as 16384.
        double far = EjectConfig.RENDER_DISTANCE.get() * 2.0;
        double farSq = far * far;

        Iterator<Debris> it = DEBRIS.iterator();
        while (it.hasNext()) {
            Debris d = it.next();
            RigidBody b = d.body;

            // Age out, drop parts that fell out of the world, and free anything beyond twice the render distance.
            if (++d.age > d.lifetime || b.pos.y < level.getMinBuildHeight() - 32
                    || b.pos.distanceSquared(cam.x, cam.y, cam.z) > farSq) {
                it.remove();
                continue;
            }

            // Drop parts in chunks that aren't loaded.
            if (!level.isLoaded(BlockPos.containing(b.pos.x, b.pos.y, b.pos.z))) {
                it.remove();
                continue;
            }

            // Only parts that survive culling are stepped. A sound plays only when the last impact
            // strength exceeds 0.08.
            b.tick(level);
            if (sounds && b.lastImpact() > 0.08f) playImpact(level, b, d.casing);
        }
    }

    private static void playImpact(ClientLevel level, RigidBody b, boolean casing) {
        // Example: an impact of 0.2 gives a strength of 0.5, so a casing plays at volume 0.125.
        // Casing pitch ranges from 1.6 to 1.9; other parts range from 0.9 to 1.2.
        float strength = Mth.clamp(b.lastImpact() / 0.4f, 0.1f, 1.0f);
        float pitch = (casing ? 1.6f : 0.9f) + level.random.nextFloat() * 0.3f;
        level.playLocalSound(b.pos.x, b.pos.y, b.pos.z,
                casing ? SoundEvents.CHAIN_STEP : SoundEvents.NETHERITE_BLOCK_STEP,
                SoundSource.PLAYERS, (casing ? 0.25f : 0.45f) * strength, pitch, false);
    }

    /**
     * For outside callers. It always uses the non-casing sound and honours the sound setting, but
     * skips the 0.08 threshold that tick applies.
     */
    public static void playImpact(ClientLevel level, RigidBody b) {
        if (EjectConfig.IMPACT_SOUNDS.get()) playImpact(level, b, false);
    }

    /** Draws all debris within render distance, skipping parts whose bounding sphere is outside the frustum. */
    public static void render(PoseStack poseStack, MultiBufferSource.BufferSource buffers, Vec3 cam,
                              @Nullable Frustum frustum, float partialTick) {
        if (DEBRIS.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        double max = EjectConfig.RENDER_DISTANCE.get();
        double maxSq = max * max;
        BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();

        for (Debris d : DEBRIS) {
            RigidBody b = d.body;
            // partialTick blends from prevPos (at 0) to pos (at 1); the same factor blends the
            // rotation below.
            double x = Mth.lerp(partialTick, b.prevPos.x, b.pos.x);
            double y = Mth.lerp(partialTick, b.prevPos.y, b.pos.y);
            double z = Mth.lerp(partialTick, b.prevPos.z, b.pos.z);

            double dx = x - cam.x, dy = y - cam.y, dz = z - cam.z;
            if (dx * dx + dy * dy + dz * dz > maxSq) continue;

            if (frustum != null) {
                // The radius is the length of the model-space half-extent times the draw scale,
                // plus 0.125 of padding. Example: a half-extent of length 0.3 at scale 0.5 gives
                // 0.275. The box built from it encloses that sphere.
                double r = d.model.model().half.length() * d.model.scale() + 0.125;
                if (!frustum.isVisible(new AABB(x - r, y - r, z - r, x + r, y + r, z + r))) continue;
            }

            // Light is sampled at the interpolated position, not at the last ticked one.
            lightPos.set(x, y, z);
            int light = LevelRenderer.getLightColor(level, lightPos);

            poseStack.pushPose();
            // The translation is the offset from cam, so the stack is expected to be
            // camera-relative. The rotation and scale follow it, so they act about the part's
            // centre, which DebrisModel.render places at the origin.
            poseStack.translate(dx, dy, dz);
            b.prevRot.slerp(b.rot, partialTick, TMP_ROT);
            poseStack.mulPose(TMP_ROT);
            float s = d.model.scale();
            poseStack.scale(s, s, s);

            VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(d.model.texture()));
            d.model.model().render(poseStack, consumer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
    }
}
