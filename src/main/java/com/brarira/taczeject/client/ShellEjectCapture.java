/*
 * Turns the local player's shell ejections into casing debris, driven by hooks the caller invokes.
 * onPopShell builds a Request whose velocity and spin come from the display's ejection settings
 * and queues it in PENDING. onShellRender then spawns it from the matching shell render's pose, or
 * tick() spawns it from SpawnMath estimates once it is overdue. onLocalFire opens a bolt Cycle,
 * tickCycle watches isBolting to spawn its casing, and a later onPopShell for the same display
 * closes it. The tick counter, PENDING, cycle, SILENT and the last-pop stamps are static state
 * shared by all these hooks, and undoHandFov has no effect until setWorldProjection has been
 * called.
 */
package com.brarira.taczeject.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczeject.EjectConfig;
import com.brarira.taczeject.SpawnMath;
import com.brarira.taczeject.client.debris.DebrisManager;
import com.brarira.taczeject.client.model.DebrisModels;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.functional.ShellRender;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientGunIndex;
import com.tacz.guns.client.resource.pojo.display.gun.ShellEjection;
import com.tacz.guns.compat.iris.IrisCompat;
import com.tacz.guns.resource.pojo.data.gun.Bolt;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Turns TACZ shell ejections into casing debris.
 *
 * <p>A shell pop is queued as a {@link Request} and spawned from the pose of the matching shell
 * render on the next frame; if no render picks it up within {@link #FALLBACK_TICKS} client ticks,
 * it is spawned from a position estimate instead.
 *
 * <p>Manual-action guns that keep their casings through a reload are tracked with a bolt
 * {@link Cycle}: the casing is spawned once the bolt has cycled ({@code isBolting} true -> false),
 * or part way through the bolt for displays already known not to pop a shell themselves.
 */
public final class ShellEjectCapture {
    /** Client ticks a pending request waits for its shell render before the estimate spawn. */
    private static final int FALLBACK_TICKS = 2;
    /** Client ticks after the bolt ends before a cycle is resolved. */
    private static final int CYCLE_GRACE = 3;
    /** Fraction of the bolt time at which a silent display's casing is spawned. */
    private static final float SILENT_EJECT_AT = 0.45F;

    /** A shell pop waiting for its shell render to supply the spawn pose. */
    private static final class Request {
        /**
         * Matched by identity in onShellRender; onPopShell only queues requests with a non-null
         * target.
         */
        final ShellRender target;
        final DebrisModels.Resolved model;
        final boolean hull;
        /**
         * The ejection velocity in the shell bone's local space, with x and y negated;
         * spawnFromPose takes its direction and length from it.
         */
        final Vector3f localVelocity;
        /**
         * The ejection angular velocity with x and y negated, converted from degrees to radians
         * and divided by 20.
         */
        final Vector3f localSpin;
        /**
         * Compared with tick in tick() to decide when the estimate spawn takes over.
         */
        final int createdTick;

        Request(@Nullable ShellRender target, DebrisModels.Resolved model, boolean hull,
                Vector3f localVelocity, Vector3f localSpin, int createdTick) {
            this.target = target;
            this.model = model;
            this.hull = hull;
            this.localVelocity = localVelocity;
            this.localSpin = localSpin;
            this.createdTick = createdTick;
        }
    }

    /** The bolt cycle of the local player's last manual-action shot. */
    private static final class Cycle {
        final GunDisplayInstance display;
        final ResourceLocation gunId;
        final int firedTick;
        final int defaultTicks;
        /**
         * -1 means the bolt has not been seen; boltEnd is only set after boltStart.
         */
        int boltStart = -1;
        int boltEnd = -1;
        /**
         * Set by onFirstPersonDraw; only a watched cycle that ends without a pop marks its display
         * as silent.
         */
        boolean watched;
        /**
         * Keeps the cycle alive after its casing spawns, so a late pop for the same display
         * returns early instead of spawning a second casing.
         */
        boolean spawned;

        Cycle(GunDisplayInstance display, ResourceLocation gunId, int firedTick, int defaultTicks) {
            this.display = display;
            this.gunId = gunId;
            this.firedTick = firedTick;
            this.defaultTicks = defaultTicks;
        }
    }

    /** Displays whose bolt cycle was drawn in first person without TACZ popping a shell. */
    private static final Map<GunDisplayInstance, Boolean> SILENT = new WeakHashMap<>();
    /**
     * At most one cycle exists; each onLocalFire replaces or drops it.
     */
    @Nullable
    private static Cycle cycle;
    /**
     * onLocalFire reads this pair to skip a cycle when a pop came on the same or previous tick;
     * Integer.MIN_VALUE never passes that check.
     */
    @Nullable
    private static GunDisplayInstance lastPopDisplay;
    private static int lastPopTick = Integer.MIN_VALUE;
    private static final List<Request> PENDING = new ArrayList<>();
    /**
     * Advanced only by tick(); every stored tick stamp is compared against it.
     */
    private static int tick;
    /** The world projection, used to undo the hand FOV on first-person poses. */
    @Nullable
    private static Matrix4f worldProjection;

    private ShellEjectCapture() {
    }

    /**
     * Copies the values into one reused matrix, so later changes to the caller's matrix do not
     * reach undoHandFov.
     */
    public static void setWorldProjection(Matrix4f projection) {
        if (worldProjection == null) {
            worldProjection = new Matrix4f();
        }
        worldProjection.set(projection);
    }

    /**
     * The tick counter and stored projection are kept, so later stamps still compare correctly.
     */
    public static void clear() {
        PENDING.clear();
        SILENT.clear();
        cycle = null;
        lastPopDisplay = null;
        lastPopTick = Integer.MIN_VALUE;
    }

    /** Called when TACZ pops the shell at {@code index} for {@code display}. */
    public static void onPopShell(GunDisplayInstance display, int index) {
        // Recorded before any early return, so onLocalFire sees the pop even with casings
        // disabled.
        lastPopDisplay = display;
        lastPopTick = tick;
        Cycle c = cycle;
        // A pop for the cycle's display ends that cycle and clears the display's silent mark; if
        // the cycle already spawned a casing, the pop adds nothing.
        if (c != null && c.display == display) {
            cycle = null;
            SILENT.remove(display);
            if (c.spawned) {
                // The cycle already spawned this shot's casing.
                return;
            }
        }
        if (!EjectConfig.CASINGS_ENABLED.get()) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        ItemStack gun = player.getMainHandItem();
        ResourceLocation ammoId = ammoId(gun);
        DebrisModels.Resolved model = DebrisModels.casing(display, ammoId, EjectConfig.CASING_SCALE.get().floatValue());
        if (model == null) {
            return;
        }
        ShellEjection ejection = display.getShellEjection();
        BedrockGunModel gunModel = display.getGunModel();
        // Null when the display has no gun model or ejection data, or the model has no shell
        // render at index.
        ShellRender target = (gunModel != null && ejection != null) ? gunModel.getShellRender(index) : null;
        if (target == null) {
            // With no pose to use, nothing spawns when keepsCasings is true (gun not an IGun, no
            // gun data, or dumpsCasingsOnReload true); otherwise one casing spawns from the
            // estimate.
            if (keepsCasings(display, gun)) {
                return;
            }
            spawnApproximate(player, model, isHull(ammoId), 1f);
            return;
        }
        RandomSource random = player.getRandom();
        Vector3f iv = ejection.getInitialVelocity();
        Vector3f rv = ejection.getRandomVelocity();
        // Each axis is initial plus a random fraction of the random range, e.g. iv.x 1, rv.x 0.5,
        // roll 0.4 gives -(1 + 0.2) = -1.2; z keeps its sign.
        Vector3f velocity = new Vector3f(-(iv.x() + random.nextFloat() * rv.x()),
                -(iv.y() + random.nextFloat() * rv.y()),
                iv.z() + random.nextFloat() * rv.z());
        Vector3f w = ejection.getAngularVelocity();
        // Example: 360 on an axis becomes 2π / 20 ≈ 0.314.
        Vector3f spin = new Vector3f(-w.x(), -w.y(), w.z()).mul(Mth.DEG_TO_RAD / 20f);
        // Stamped with the current tick; taken by onShellRender, or by tick() two ticks later.
        PENDING.add(new Request(target, model, isHull(ammoId), velocity, spin, tick));
    }

    /** Render hook: spawns pending requests for {@code render} from its current pose. */
    public static void onShellRender(ShellRender render, PoseStack poseStack, ItemDisplayContext context) {
        // Skipped unless ShellRender.isSelf is set, and during the Iris shadow pass, so a shadow
        // render cannot consume a request.
        if (PENDING.isEmpty() || !ShellRender.isSelf || IrisCompat.isRenderShadow()) {
            return;
        }
        boolean firstPerson = context.firstPerson();
        Iterator<Request> it = PENDING.iterator();
        while (it.hasNext()) {
            Request r = it.next();
            // Identity match; several requests for one render all spawn from the same pose.
            if (r.target != render) {
                continue;
            }
            it.remove();
            spawnFromPose(r, poseStack, firstPerson);
        }
    }

    /**
     * Once per client tick: advance the tick counter, drive the bolt cycle and spawn overdue
     * requests from the position estimate.
     */
    public static void tick() {
        // Incremented first: a request made at tick 10 is skipped at 11 (difference 1) and falls
        // back at 12.
        tick++;
        LocalPlayer player = Minecraft.getInstance().player;
        Cycle c = cycle;
        if (c != null) {
            // The cycle runs before the pending requests; tickCycle may spawn or drop it.
            tickCycle(c, player);
        }
        if (PENDING.isEmpty()) {
            return;
        }
        Iterator<Request> it = PENDING.iterator();
        while (it.hasNext()) {
            Request r = it.next();
            if (tick - r.createdTick < FALLBACK_TICKS) {
                continue;
            }
            it.remove();
            // Without a player the overdue request is removed without spawning.
            if (player != null) {
                spawnApproximate(player, r.model, r.hull, 1f);
            }
        }
    }

    /** The local player's main hand just fired {@code gun}. */
    public static void onLocalFire(ItemStack gun) {
        // Every shot drops the previous cycle, whether or not it resolved.
        cycle = null;
        if (gun.getItem() instanceof IGun iGun) {
            ResourceLocation gunId = iGun.getGunId(gun);
            GunData data = TimelessAPI.getClientGunIndex(gunId).map(ClientGunIndex::getGunData).orElse(null);
            if (data == null || data.getBolt() != Bolt.MANUAL_ACTION) {
                return;
            }
            GunDisplayInstance display = TimelessAPI.getGunDisplay(gun).orElse(null);
            // Only guns that keep their casings through a reload need a bolt cycle.
            if (display != null && !ReloadCapture.dumpsCasingsOnReload(display, gun, data)) {
                // A shell was popped for this display on this or the previous tick.
                if (lastPopDisplay == display && lastPopTick >= tick - 1) {
                    return;
                }
                float boltS = data.getBoltActionTime();
                // Example: 0.8 s gives round(16) = 16 ticks; 0.02 s rounds to 0 and becomes 1;
                // zero or negative uses 20.
                int defaultTicks = boltS > 0 ? Math.max(1, Math.round(boltS * 20f)) : 20;
                cycle = new Cycle(display, gunId, tick, defaultTicks);
            }
        }
    }

    /** Marks the current cycle as watched when its gun model is drawn in first person. */
    public static void onFirstPersonDraw(BedrockGunModel model) {
        Cycle c = cycle;
        // Identity match against the cycle display's model.
        if (c != null && c.display.getGunModel() == model) {
            c.watched = true;
        }
    }

    private static void tickCycle(Cycle c, @Nullable LocalPlayer player) {
        // A missing player reads as an empty stack, so the cycle is dropped, as it is when the
        // held gun's id changes.
        ItemStack gun = player == null ? ItemStack.EMPTY : player.getMainHandItem();
        if (!(gun.getItem() instanceof IGun iGun) || !Objects.equals(iGun.getGunId(gun), c.gunId)) {
            cycle = null;
            return;
        }
        boolean bolting;
        try {
            // Any RuntimeException while reading the bolting flag drops the cycle.
            bolting = IClientPlayerGunOperator.fromLocalPlayer(player).getDataHolder().isBolting;
        } catch (RuntimeException e) {
            cycle = null;
            return;
        }
        // Only the first rising and first falling edge of isBolting are recorded.
        if (bolting && c.boltStart < 0) {
            c.boltStart = tick;
        }
        if (!bolting && c.boltStart >= 0 && c.boltEnd < 0) {
            c.boltEnd = tick;
        }
        // After its spawn the cycle lingers until CYCLE_GRACE ticks past bolt end so late pops
        // stay absorbed.
        if (c.spawned) {
            if (c.boltEnd >= 0 && tick - c.boltEnd >= CYCLE_GRACE) {
                cycle = null;
            }
            return;
        }
        if (c.boltStart < 0) {
            // Example: with 16 default ticks the cycle expires once more than 116 ticks pass after
            // the shot with no bolting seen.
            if (tick - c.firedTick > c.defaultTicks + 100) {
                cycle = null; // the bolt never ran
            }
            return;
        }
        if (SILENT.containsKey(c.display)) {
            // Known silent display: spawn part way through the bolt.
            if (tick - c.boltStart < Math.max(1, Math.round(c.defaultTicks * SILENT_EJECT_AT))) {
                return;
            }
            spawnForCycle(c, player, gun);
            return;
        }
        // Waits CYCLE_GRACE ticks after the bolt ends, giving a late pop time to close the cycle
        // first.
        if (c.boltEnd < 0 || tick - c.boltEnd < CYCLE_GRACE) {
            return;
        }
        // The bolt finished without a shell pop.
        if (c.watched) {
            SILENT.put(c.display, Boolean.TRUE);
        }
        spawnForCycle(c, player, gun);
        // Cleared directly because the grace period has already passed.
        cycle = null;
    }

    /** Spawn a cycle's casing from the position estimate. */
    private static void spawnForCycle(Cycle c, LocalPlayer player, ItemStack gun) {
        // Set before the config check, so with casings disabled the cycle still counts as
        // resolved.
        c.spawned = true;
        if (!EjectConfig.CASINGS_ENABLED.get()) {
            return;
        }
        ResourceLocation ammoId = ammoId(gun);
        DebrisModels.Resolved model = DebrisModels.casing(c.display, ammoId, EjectConfig.CASING_SCALE.get().floatValue());
        if (model != null) {
            spawnApproximate(player, model, isHull(ammoId), 1f);
        }
    }

    private static boolean keepsCasings(GunDisplayInstance display, ItemStack gun) {
        if (gun.getItem() instanceof IGun iGun) {
            GunData data = TimelessAPI.getClientGunIndex(iGun.getGunId(gun)).map(ClientGunIndex::getGunData).orElse(null);
            return data == null || ReloadCapture.dumpsCasingsOnReload(display, gun, data);
        }
        return true; // unknown gun: never manufacture a casing we cannot justify
    }

    /**
     * Spawn the casing at the pose {@code poseStack} places the shell render at, converted to
     * world space; falls back to the position estimate when the pose is unusable.
     */
    private static void spawnFromPose(Request r, PoseStack poseStack, boolean firstPerson) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }
        Camera camera = mc.gameRenderer.getMainCamera();
        // Model-view times the current pose maps bone space to view space.
        Matrix4f toView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(poseStack.last().pose());
        // The model center, shifted down 1.5 on y, is the point taken into view space.
        Vector3f view = toView.transformPosition(new Vector3f(r.model.model().center).add(0f, -1.5f, 0f));
        if (firstPerson) {
            undoHandFov(view);
        }
        // Falls back when x is NaN or infinite or the point is over 4 blocks from the camera (16
        // is 4 squared), using the timer's partial tick.
        if (!Float.isFinite(view.x) || view.lengthSquared() > 16f) {
            // Pose is invalid or too far from the camera.
            spawnApproximate(player, r.model, r.hull, mc.getTimer().getGameTimeDeltaPartialTick(true));
            return;
        }
        Quaternionf viewToWorld = viewToWorld(camera);
        Vector3f world = viewToWorld.transform(new Vector3f(view));
        Vec3 cam = camera.getPosition();
        // View-space offsets rotated to world axes are added to the camera position.
        Vec3 center = new Vec3(cam.x + world.x, cam.y + world.y, cam.z + world.z);

        Quaternionf boneRot = toView.getNormalizedRotation(new Quaternionf());
        // The bone's rotation in view space composed with the camera rotation gives the casing's
        // world rotation.
        Quaternionf rotation = new Quaternionf(viewToWorld).mul(boneRot).normalize();

        Vector3f dir = toView.transformDirection(new Vector3f(r.localVelocity));
        Vec3 velocity;
        if (dir.lengthSquared() > 1e-8f) {
            // Speed is length times scale over 40, clamped: length 4 at scale 1 gives 0.1, length
            // 8 gives 0.2 clamped to 0.11.
            float speed = Mth.clamp(r.localVelocity.length() * r.model.scale() / 40f, 0.035f, 0.11f);
            viewToWorld.transform(dir.normalize()).mul(speed);
            // A small upward 0.015 is added after the clamp.
            velocity = new Vec3(dir.x, dir.y + 0.015F, dir.z);
        } else {
            // A near-zero direction cannot be normalized, so the estimated velocity is used
            // instead.
            velocity = SpawnMath.casingVelocity(player, player.getRandom());
        }
        // The shooter's own motion is added in both branches.
        velocity = velocity.add(SpawnMath.motion(player));
        // Spin goes from bone space to view space, then to world space.
        Vector3f spin = boneRot.transform(new Vector3f(r.localSpin));
        viewToWorld.transform(spin);
        clampSpin(spin, player.getRandom());
        DebrisManager.spawnCasing(r.model, center, velocity, rotation, spin, r.hull);
    }

    /** Rescale a view-space point from the hand projection to the world projection. */
    public static void undoHandFov(Vector3f view) {
        // Leaves the point unchanged when no projection was stored or its x scale is zero, which
        // would divide by zero.
        if (worldProjection == null || worldProjection.m00() == 0f) {
            return;
        }
        // Ratio of the two projections' x scales, e.g. 1.5 / 1.2 = 1.25; only x and y are
        // rescaled.
        float k = RenderSystem.getProjectionMatrix().m00() / worldProjection.m00();
        view.x *= k;
        view.y *= k;
    }

    /** Rotation from camera view space to world space. */
    public static Quaternionf viewToWorld(Camera camera) {
        // Yaw of 180 minus the camera yaw about Y, then negated pitch about X, both converted to
        // radians.
        return new Quaternionf()
                .rotationY((180f - camera.getYRot()) * Mth.DEG_TO_RAD)
                .rotateX(-camera.getXRot() * Mth.DEG_TO_RAD);
    }

    /** Spawn a casing from the shooter's estimated ejection position and velocity. */
    public static void spawnApproximate(LivingEntity shooter, DebrisModels.Resolved model, boolean hull, float partialTick) {
        RandomSource random = shooter.getRandom();
        float yaw = shooter.getViewYRot(partialTick);
        Vec3 pos = SpawnMath.casingPosition(shooter, partialTick);
        Vec3 vel = SpawnMath.casingVelocity(shooter, random);
        // Adds a random pitch of up to ±0.3 radians.
        Quaternionf rot = SpawnMath.modelFacing(yaw).rotateX((random.nextFloat() - 0.5F) * 0.6F);
        Vector3f spin = SpawnMath.tumble(yaw, random, 0.6f)
                .add(0f, (random.nextFloat() - 0.5F) * 0.8F, 0f);
        DebrisManager.spawnCasing(model, pos, vel, rot, spin, hull);
    }

    private static void clampSpin(Vector3f spin, RandomSource random) {
        // Jitters each axis by up to ±0.15, then caps the length at 1.2; a length of 1.5 is scaled
        // by 0.8.
        spin.add((random.nextFloat() - 0.5F) * 0.3F, (random.nextFloat() - 0.5F) * 0.3F, (random.nextFloat() - 0.5F) * 0.3F);
        float len = spin.length();
        if (len > 1.2F) {
            spin.mul(1.2F / len);
        }
    }

    @Nullable
    public static ResourceLocation ammoId(ItemStack gun) {
        if (gun.getItem() instanceof IGun iGun) {
            // Null for non-gun items or when the client has no index for the gun id.
            return TimelessAPI.getClientGunIndex(iGun.getGunId(gun))
                    .map(i -> i.getGunData().getAmmoId()).orElse(null);
        }
        return null;
    }

    /** Whether the ammo id looks like a shotgun shell. */
    public static boolean isHull(@Nullable ResourceLocation ammoId) {
        if (ammoId == null) {
            return false;
        }
        String p = ammoId.getPath().toLowerCase(Locale.ROOT);
        // Case-insensitive substring test, e.g. a path containing "12g" or "buckshot" counts as a
        // hull; "9mm" does not.
        return p.contains("12g") || p.contains("gauge") || p.contains("shotgun")
                || p.contains("410") || p.contains("buckshot");
    }

}
