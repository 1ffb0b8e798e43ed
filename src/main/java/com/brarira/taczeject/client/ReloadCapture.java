/*
 * Tracks a gun reload so that a magazine or a spray of spent casings can be launched as debris.
 * onReload picks what to launch. For other shooters it schedules a timed, approximated drop; for
 * the local player it stores a single static Active state. Three render hooks bracket each gun
 * model pass: the start hook reads the running reload animation into a profile and a progress
 * time, the part hook records world-space samples of the tracked part, and the end hook decides
 * when the part has detached and launches it. tick runs once per tick, resets the pass tracking,
 * falls back to the timer when no first-person frames arrive, and drops the capture when the gun
 * or the reload goes away.
 */
package com.brarira.taczeject.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczeject.EjectConfig;
import com.brarira.taczeject.SpawnMath;
import com.brarira.taczeject.client.anim.GunRig;
import com.brarira.taczeject.client.anim.ReloadProfile;
import com.brarira.taczeject.client.debris.DebrisManager;
import com.brarira.taczeject.client.model.DebrisModels;
import com.brarira.taczeject.client.model.MeshCompat;
import com.brarira.taczeject.compat.TaczMagazinesCompat;
import com.brarira.taczeject.mixin.client.AnimationControllerAccessor;
import com.brarira.taczeject.network.MagazineReleasePayload;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.animation.AnimationController;
import com.tacz.guns.api.client.animation.ObjectAnimation;
import com.tacz.guns.api.client.animation.ObjectAnimationRunner;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientGunIndex;
import com.tacz.guns.compat.iris.IrisCompat;
import com.tacz.guns.resource.pojo.data.gun.FeedType;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.util.AttachmentDataUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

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
 * Follows the local player's reload in first person: while the gun hand is drawn,
 * the magazine (or the part that dumps casings) is sampled each frame in world
 * space, and the debris is launched from the last good sample with the measured
 * velocity and spin. Other shooters and unreadable reloads fall back to an
 * approximated drop on a timer.
 */
public final class ReloadCapture {
    /** A velocity baseline is taken from within this much time of the launch sample. */
    private static final long VELOCITY_WINDOW_NS = 60_000_000L;
    /** Samples older than this are dropped from the window. */
    private static final long MAX_SAMPLE_AGE_NS = 300_000_000L;
    /** Cap on the measured throw speed, in blocks per tick. */
    private static final float MAX_SPEED = 0.2f;
    /** Scale applied to the measured throw, relative to the player's own motion. */
    private static final double THROW_SCALE = 0.5;
    /** Cap on the launch spin. */
    private static final float MAX_SPIN = 0.5f;

    /** Scaled distance from the seated pose at which the magazine counts as pulled out. */
    private static final float LEAVE_DISTANCE = 0.375f;

    /** Optional diagnostic sink; null in normal play. */
    @Nullable
    public static Consumer<String> trace;

    /**
     * What this capture launches: a real magazine through the server (for a gun
     * {@link TaczMagazinesCompat} manages), a cosmetic debris magazine, or a
     * spray of cosmetic casings.
     */
    private enum Kind {COSMETIC, REAL, DUMP}

    /** One sampled pose of a tracked part, in world space. */
    private record Sample(long ns, Vec3 pos, Quaternionf rot, float scale, boolean onScreen) {
    }

    /**
     * State of the one reload being followed. Its final fields are fixed by onReload; the rest are
     * rewritten by the render hooks and read by tick.
     */
    private static final class Active {
        final Kind kind;
        final LocalPlayer player;
        final GunDisplayInstance display;
        final BedrockGunModel model;
        final GunRig rig;
        final ResourceLocation gunId;
        /**
         * A copy of the gun stack made at reload start. Magazine and casing models are resolved
         * from it, not from whatever stack is held later.
         */
        final ItemStack snapshot;
        /**
         * True when the gun held no rounds at reload start. The launched magazine is drawn loaded
         * only when this is false.
         */
        final boolean empty;
        /**
         * Number of casings to spawn for DUMP: the spent rounds, capped at 12. It is 0 for the
         * other kinds.
         */
        final int casings;
        /**
         * tick measures elapsed time from here for fallbackS, the 0.3 s grace period and the 8 s
         * hard limit.
         */
        final long startNs = System.nanoTime();
        /** Seconds into the reload at which the approximated fallback launches. */
        final float fallbackS;
        /**
         * Whether the timer fallback spawns anything at all. When this is false, REAL still sends
         * an approximated release.
         */
        final boolean fallbackDrops;
        /**
         * Mesh models sample the magazine node in the frame marked by the extra magazine node; see
         * onPartPosed.
         */
        final boolean mesh;

        /**
         * Set when the extra magazine node is posed on a mesh gun. It is cleared at each pass
         * start and after the next magazine sample is recorded.
         */
        boolean extraPending;
        /**
         * Samples ordered oldest first. record trims them by age but always keeps at least two.
         */
        final ArrayDeque<Sample> samples = new ArrayDeque<>();
        /** Latest sample of the magazine body. */
        @Nullable
        Sample body;
        /** Largest magazine scale seen — the detach detector's reference. */
        float refScale;
        /**
         * Start time of the last tracked first-person pass. tick treats a gap of more than 150 ms
         * as no longer watching.
         */
        long lastFrameNs;
        /** Whether a reload runner has been seen. */
        boolean sawReloadAnim;
        /**
         * Last time updateRunner found a running or paused reload animation. A gap of more than
         * 300 ms after one was seen ends the capture.
         */
        long lastReloadAnimNs;
        /** The runner's move set, classified by the {@link GunRig}. */
        @Nullable
        ReloadProfile profile;
        /**
         * Runner progress in seconds. It is compared with the profile's leaveS, releaseS, peakS
         * and dumpS.
         */
        float progressS;
        /** Live node of the profile's dump bone. */
        @Nullable
        BedrockPart dumpPart;
        /**
         * Name of the reload animation currently running, or null when none is found. The hide
         * window applies only while this equals hideAnim.
         */
        @Nullable
        String runnerName;
        /** While the named runner is inside the hide window, the magazine node
         *  is drawn scaled to near zero. */
        @Nullable
        String hideAnim;
        /**
         * The hide window bounds, in seconds of runner progress, both inclusive.
         */
        float hideFromS;
        float hideToS;

        /** Set once the launch has happened. */
        boolean done;

        /**
         * mesh is computed once from the model, so a capture keeps one sampling mode for its whole
         * life.
         */
        Active(Kind kind, LocalPlayer player, GunDisplayInstance display, BedrockGunModel model, GunRig rig, ResourceLocation gunId,
               ItemStack snapshot, boolean empty, int casings, float fallbackS, boolean fallbackDrops) {
            this.kind = kind;
            this.player = player;
            this.display = display;
            this.model = model;
            this.rig = rig;
            this.gunId = gunId;
            this.snapshot = snapshot;
            this.empty = empty;
            this.casings = casings;
            this.fallbackS = fallbackS;
            this.fallbackDrops = fallbackDrops;
            this.mesh = MeshCompat.isMeshModel(model);
        }
    }

    /**
     * The single tracked reload. Each local onReload replaces it, and tick or clear set it to
     * null.
     */
    @Nullable
    private static Active active;
    /** The tracked model while its first-person pass is being drawn. */
    @Nullable
    private static BedrockGunModel drawing;
    /** Nesting depth of gun model passes. */
    private static int depth;
    /** Set once a nested pass has ended inside the outer one. */
    private static boolean innerDone;

    private ReloadCapture() {
    }

    /**
     * innerDone is left as is here, because the next outermost pass start resets it.
     */
    public static void clear() {
        active = null;
        drawing = null;
        depth = 0;
    }

    /** Starts tracking a local reload, or schedules an approximated drop for other shooters. */
    public static void onReload(LivingEntity shooter, ItemStack gun) {
        // Only reloads in the client's own level, with a gun item, are handled.
        var mc = Minecraft.getInstance();
        if (mc.level == null || shooter.level() != mc.level
                || !(gun.getItem() instanceof IGun iGun)) {
            return;
        }
        // Compares squared distances. For example, a configured distance of 32 gives a limit of
        // 1024.
        if (shooter.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition())
                > sq(EjectConfig.RENDER_DISTANCE.get())) {
            return;
        }
        GunDisplayInstance display = TimelessAPI.getGunDisplay(gun).orElse(null);
        if (display == null || display.getGunModel() == null) {
            return;
        }
        BedrockGunModel model = display.getGunModel();
        GunRig rig = GunRig.of(model);
        ResourceLocation gunId = iGun.getGunId(gun);
        // A gun without client index data produces nothing.
        GunData data = TimelessAPI.getClientGunIndex(gunId).map(ClientGunIndex::getGunData).orElse(null);
        if (data == null) {
            return;
        }

        int ammo = iGun.getCurrentAmmoCount(gun);
        boolean empty = ammo <= 0;
        boolean local = shooter == mc.player;

        Kind kind;
        int casings = 0;
        // Capacity includes attachments, falling back to the base ammo amount when that lookup
        // throws.
        int capacity = capacity(gun, data);
        boolean breakAction = isBreakAction(rig, display, data, capacity);
        // Guns that dump on reload, and inferred break-actions, spray casings instead of dropping
        // a magazine.
        if (rig.dumpsOnReload || breakAction) {
            if (!EjectConfig.CASINGS_ENABLED.get()) {
                return;
            }
            // Spent rounds, capped at 12. Capacity 2 with 0 left gives 2; capacity 30 with 25 left
            // gives 5; a full gun gives 0 and returns.
            casings = Math.min(12, Math.max(0, capacity - ammo));
            if (casings == 0) {
                return;
            }
            kind = Kind.DUMP;
        } else {
            // Non-magazine feeds that are not dumpers drop nothing.
            if (data.getReloadData().getType() != FeedType.MAGAZINE) {
                return;
            }
            // Real magazines are released by the local client sending a payload, so other
            // shooters' real magazines are skipped entirely here.
            if (TaczMagazinesCompat.managesGun(gun)
                    && EjectConfig.REAL_MAGAZINE_DROP.get() != EjectConfig.DropPolicy.NONE) {
                if (!local) {
                    return;
                }
                kind = Kind.REAL;
            } else {
                // The cosmetic policy may allow drops only for empty or only for non-empty
                // reloads.
                EjectConfig.DropPolicy policy = EjectConfig.COSMETIC_MAGAZINE_DROP.get();
                if (policy == EjectConfig.DropPolicy.NONE || !policy.allows(empty)) {
                    return;
                }
                kind = Kind.COSMETIC;
            }
        }

        // A profile read from the animation prototypes. It sets the timer fallback for frames that
        // never arrive and for other shooters.
        ReloadProfile fallback = fallbackProfile(display, rig, empty);
        boolean fallbackDrops;
        float fallbackS;
        if (kind == Kind.DUMP) {
            fallbackDrops = true;
            // Without a readable profile, casings fall 0.8 s in.
            fallbackS = fallback == null ? 0.8f : dumpTime(fallback, 0.8f);
        } else if (fallback != null) {
            fallbackDrops = fallback.detachable;
            fallbackS = fallback.leaveS;
        } else {
            /* No readable reload animation: drop after the configured delay
               if the rig has a magazine node. */
            fallbackDrops = rig.magNode != null;
            // The config delay is in ticks, so 10 ticks becomes 0.5 s.
            fallbackS = EjectConfig.MAGAZINE_DROP_DELAY.get() / 20f;
        }
        trace("reload " + gunId + " kind=" + kind + " empty=" + empty
                + " casings=" + casings
                + " fallbackS=" + fallbackS + " fallbackDrops=" + fallbackDrops
                + " dumpsOnReload=" + rig.dumpsOnReload
                + " magNode=" + (rig.magNode == null ? null : rig.magNode.name)
                + " chain=" + rig.magChain + " shellBone=" + rig.hasShellBone
                + " breakAction=" + breakAction);

        // Other shooters get no sampling, only a scheduled drop at the fallback time.
        if (!local) {
            if (!fallbackDrops) {
                return;
            }
            int n = casings;
            ItemStack snapshot = gun.copy();
            // The delay is converted back to ticks, so 0.8 s becomes 16 ticks. Negative values are
            // clamped to run immediately.
            DebrisManager.schedule(Math.max(0, Math.round(fallbackS * 20f)), () -> {
                // By the time the task runs, the shooter may have been removed, changed level or
                // swapped guns.
                if (shooter.isRemoved() || shooter.level() != Minecraft.getInstance().level) {
                    return;
                }
                if (!holds(shooter, gunId)) {
                    return;
                }
                if (kind == Kind.DUMP) {
                    dumpApproximate(shooter, snapshot, n);
                } else {
                    dropApproximate(shooter, snapshot, !empty);
                }
            });
            return;
        }
        // Local reloads start live tracking, replacing any previous capture.
        active = new Active(kind, mc.player, display, model, rig, gunId, gun.copy(), empty, casings, fallbackS, fallbackDrops);
    }

    /**
     * Profile of one of the gun's reload animation prototypes, preferring the
     * one that matches whether the magazine is empty.
     */
    @Nullable
    private static ReloadProfile fallbackProfile(GunDisplayInstance display, GunRig rig, boolean empty) {
        // The prototypes come through a mixin accessor on the controller. Any runtime failure
        // there yields no profile.
        Map<String, ObjectAnimation> prototypes;
        try {
            AnimationController controller = display.getAnimationStateMachine().getAnimationController();
            prototypes = ((AnimationControllerAccessor) controller).taczeject$getPrototypes();
        } catch (RuntimeException e) {
            return null;
        }
        if (prototypes == null || prototypes.isEmpty()) {
            return null;
        }
        // The name matching the empty state is tried first, and the other exact name second.
        String[] preferred = empty
                ? new String[]{"reload_empty", "reload_tactical"}
                : new String[]{"reload_tactical", "reload_empty"};
        for (String name : preferred) {
            ObjectAnimation a = prototypes.get(name);
            if (a != null) {
                return rig.profile(a);
            }
        }
        // Names are sorted so the choice does not depend on map order.
        List<String> names = new ArrayList<>(prototypes.keySet());
        names.sort(null);
        ReloadProfile any = null;
        for (String name : names) {
            if (name == null || !name.toLowerCase(Locale.ROOT).contains("reload")) {
                continue;
            }
            ReloadProfile p = rig.profile(prototypes.get(name));
            // A NONE profile is kept only as a last resort.
            if (p == ReloadProfile.NONE) {
                if (any == null) {
                    any = p;
                }
                continue;
            }
            // The first profile whose "empty" naming matches the reload state wins. Otherwise the
            // first real profile seen is returned.
            boolean wantEmpty = name.contains("empty");
            if (wantEmpty == empty) {
                return p;
            }
            if (any == null || any == ReloadProfile.NONE) {
                any = p;
            }
        }
        return any;
    }

    // --- render hooks ---

    /** Starts a model pass; only the outermost first-person pass of the
     *  tracked model is sampled. */
    public static void onGunRenderStart(BedrockGunModel model, ItemDisplayContext context) {
        // Shell ejection capture is told about every first-person pass, including nested ones.
        if (context.firstPerson()) {
            ShellEjectCapture.onFirstPersonDraw(model);
        }
        // Only the pass that raises the depth from 0 is examined. Nested passes just count.
        if (depth++ > 0) {
            return;
        }
        innerDone = false;
        Active a = active;
        // After the launch, passes are still followed while a hide window is set, so the magazine
        // can be hidden. Iris shadow passes are excluded.
        if (a == null || (a.done && a.hideAnim == null)
                || model != a.model || !context.firstPerson() || IrisCompat.isRenderShadow()) {
            drawing = null;
            return;
        }
        drawing = model;
        a.extraPending = false;
        a.lastFrameNs = System.nanoTime();
        // Reads the runner before any part is posed, so that onPartPosed sees this frame's
        // progress and profile.
        updateRunner(a);
    }

    /**
     * A part has just been posed: hides the released magazine while needed and
     * records samples of the tracked part.
     */
    public static void onPartPosed(BedrockPart part, PoseStack poseStack) {
        Active a = active;
        if (a == null || drawing == null || a.model != drawing) {
            return;
        }
        // Profiles flagged extraMag follow the rig's extra magazine node as the old magazine.
        BedrockPart oldMag = a.profile != null && a.profile.extraMag
                ? a.rig.extraMagNode : a.rig.magNode;
        boolean isMag = part == oldMag;

        if (isMag && a.hideAnim != null && a.hideAnim.equals(a.runnerName)
                && a.progressS >= a.hideFromS && a.progressS <= a.hideToS) {
            // A near-zero scale hides the part as drawn under this pose. Returning also skips
            // sampling it.
            poseStack.scale(0.0001f, 0.0001f, 0.0001f);
            return;
        }

        if (a.done) {
            return;
        }
        // On mesh guns, once a nested pass has ended, parts posed later in the outer pass are not
        // sampled.
        if (a.mesh && innerDone && depth == 1) {
            return;
        }
        /* On mesh guns the extra magazine node marks the frame in which the
           following magazine node is sampled. */
        boolean meshExtra = a.mesh && oldMag != null && oldMag == a.rig.extraMagNode;
        if (meshExtra && isMag) {
            a.extraPending = true;
            return;
        }
        // For mesh guns only the magazine node posed after the extra node counts; otherwise the
        // old magazine node itself is recorded.
        boolean recordMag = meshExtra ? part == a.rig.magNode && a.extraPending : isMag;
        if (a.kind == Kind.DUMP) {
            if (part == a.dumpPart) {
                // The dump part is sampled at its own origin, with no rest pose and no model
                // center.
                record(a, poseStack, null, null);
            }
        } else if (recordMag && a.rig.magNodeRestInv != null) {
            a.extraPending = false;
            // The magazine is sampled at its model's center, carried through the current pose
            // relative to its rest pose.
            record(a, poseStack, a.rig.magNodeRestInv, magCenter(a));
        } else if (part == a.rig.magBody && a.rig.magBodyRestInv != null) {
            // The body sample only replaces body. pulledOut and the startsAway release use it, and
            // it never enters the velocity window.
            Sample s = sample(poseStack, a.rig.magBodyRestInv, magCenter(a));
            if (s != null) {
                a.body = s;
            }
        }
    }

    /** Outermost-pass close: reads the sampled mag and fires. */
    public static void onGunRenderEnd(BedrockGunModel model) {
        // The depth goes down once per pass end. For example: outer start gives 1, inner start 2,
        // inner end 1 (setting innerDone), and outer end 0, which falls through. If tick already
        // reset the depth to 0, the end is handled as outermost.
        if (depth > 0 && --depth > 0) {
            if (depth == 1) {
                innerDone = true;
            }
            return;
        }
        Active a = active;
        if (a == null || drawing != model) {
            return;
        }
        drawing = null;
        // Without a profile there is nothing to time the launch against.
        if (a.done || a.profile == null) {
            return;
        }
        ReloadProfile p = a.profile;

        if (a.kind == Kind.DUMP) {
            if (p.dumpBone == null || a.dumpPart == null) {
                // Without a dump bone or node, casings fall at the dump time around the player.
                if (a.progressS >= dumpTime(p, a.fallbackS)) {
                    a.done = true;
                    dumpApproximate(a.player, a.snapshot, a.casings);
                }
                return;
            }
            // Casings wait for dumpS and at least one sample of the dump part.
            if (a.progressS < p.dumpS || a.samples.isEmpty()) {
                return;
            }
            a.done = true;
            dumpFromSamples(a);
            return;
        }

        if (!p.detachable) {
            return;
        }

        Sample last = a.samples.peekLast();
        /* The magazine shrinking below its full size means it has been detached. */
        boolean collapsed = last != null && a.refScale > 0
                && last.scale < a.refScale * 0.9f && a.progressS > 0.02f;
        /* Leaving the view past leaveS, or after being pulled out, also counts. */
        boolean outOfView = !p.startsAway && last != null && !last.onScreen
                && (a.progressS >= p.leaveS || pulledOut(a, last));
        // Any one of reaching releaseS, shrinking or leaving the view launches the magazine.
        if (a.progressS < p.releaseS && !collapsed && !outOfView) {
            return;
        }
        a.done = true;
        // For profiles where the magazine starts away from the gun, the body sample is launched
        // with the player's motion and a small downward push.
        if (p.startsAway) {
            Sample b = a.body;
            if (b == null) {
                releaseApproximate(a);
                return;
            }
            Vec3 vel = SpawnMath.motion(a.player).add(0, -0.04, 0);
            release(a, b.pos, vel, b.rot,
                    SpawnMath.tumble(a.player.getYRot(), a.player.getRandom(), 0.12f));
            return;
        }

        // Launches from the last visible full-size pose, with velocity and spin measured against
        // an earlier sample.
        Sample seated = lastVisible(a);
        if (seated == null) {
            releaseApproximate(a);
            return;
        }
        Vec3 vel = velocity(a, seated);
        Vector3f spin = spin(a, seated);
        release(a, seated.pos, vel, seated.rot, spin);

        /* Keep the magazine in the gun hidden until the animation reaches its peak. */
        if (p.peakS > a.progressS) {
            a.hideAnim = a.runnerName;
            // Starts just below the current progress, so the current frame already falls inside
            // the window.
            a.hideFromS = a.progressS - 0.001f;
            a.hideToS = p.peakS;
        }
    }

    // --- animation tracking ---

    /** Finds the running reload animation and updates the profile and progress from it. */
    private static void updateRunner(Active a) {
        // The controller lookup can throw; the previous profile and progress are then kept.
        AnimationController controller;
        ObjectAnimationRunner best = null;
        try {
            controller = a.display.getAnimationStateMachine().getAnimationController();
        } catch (RuntimeException e) {
            return;
        }
        // Tracks 0 to 31 are scanned. The first reload-named runner that is running or paused
        // wins.
        for (int track = 0; track < 32; track++) {
            ObjectAnimationRunner r = controller.getAnimation(track);
            if (r == null || r.getAnimation() == null) {
                continue;
            }
            var name = r.getAnimation().name;
            if (name == null || !name.toLowerCase(Locale.ROOT).contains("reload")) {
                continue;
            }
            if (r.isRunning() || r.isPausing()) {
                best = r;
                break;
            }
        }
        // Without a runner the hide window ends. The profile and progress keep their last values.
        if (best == null) {
            a.hideAnim = null;
            a.runnerName = null;
            return;
        }
        a.sawReloadAnim = true;
        a.lastReloadAnimNs = System.nanoTime();

        ReloadProfile p = a.rig.profile(best.getAnimation());
        // Profiles are compared by reference. A new profile discards samples, the reference scale
        // and the dump node taken under the old animation.
        if (p != a.profile) {
            trace("anim " + best.getAnimation().name
                    + " detachable=" + p.detachable + " extraMag=" + p.extraMag
                    + " leaveS=" + p.leaveS + " releaseS=" + p.releaseS
                    + " peakS=" + p.peakS + " startsAway=" + p.startsAway
                    + " dump=" + p.dumpBone + "@" + p.dumpS);
            a.profile = p;
            a.samples.clear();
            a.refScale = 0;
            a.dumpPart = p.dumpBone == null ? null : a.model.getNode(p.dumpBone);
        }
        a.runnerName = best.getAnimation().name;
        // Progress is in nanoseconds, so 450,000,000 ns becomes 0.45 s.
        a.progressS = best.getProgressNs() / 1_000_000_000f;
    }

    // --- per-frame ---

    public static void tick() {
        /* Reset pass tracking each tick so an unmatched pass cannot leave the
           depth stuck. */
        depth = 0;
        drawing = null;
        Active a = active;
        if (a == null) {
            return;
        }
        long now = System.nanoTime();
        // Wall-clock seconds since onReload, independent of the animation's own progress.
        float elapsed = (now - a.startNs) / 1_000_000_000f;
        LocalPlayer player = Minecraft.getInstance().player;
        // A new local player or a removed one abandons the capture.
        if (player != a.player || a.player.isRemoved()) {
            active = null;
            return;
        }

        // After launch, the capture stays only while hiding, and for 8 s at most.
        if (a.done) {
            if (a.hideAnim == null || elapsed > 8f) {
                active = null;
            }
            return;
        }
        // After a 0.3 s grace period, a reload state other than reloading counts as stopped, as
        // does swapping guns at any time. A REAL capture past the grace period still sends an
        // approximated release.
        if (!holds(player, a.gunId) || (elapsed > 0.3f && !isReloading(player))) {
            if (a.kind == Kind.REAL && elapsed > 0.3f) {
                releaseApproximate(a);
            }
            active = null;
            return;
        }

        /* Without recent first-person frames, fall back to the timer. */
        boolean watching = now - a.lastFrameNs < 150_000_000L;
        // Once fallbackS has passed without frames, the timer launch happens at most once, because
        // done is set first.
        if (!watching) {
            if (elapsed >= a.fallbackS) {
                a.done = true;
                if (!a.fallbackDrops) {
                    if (a.kind == Kind.REAL) {
                        releaseApproximate(a);
                    }
                    return;
                }
                if (a.kind == Kind.DUMP) {
                    dumpApproximate(player, a.snapshot, a.casings);
                } else {
                    releaseApproximate(a);
                }
            }
            return;
        }

        /* End when the reload animation has stopped or after a hard limit. */
        boolean animGone = a.sawReloadAnim && now - a.lastReloadAnimNs > 300_000_000L;
        // Cosmetic magazines are not launched at this point, but DUMP and REAL still fire an
        // approximation.
        if (animGone || elapsed > 8f) {
            a.done = true;
            if (a.kind == Kind.REAL) {
                releaseApproximate(a);
            } else if (a.kind == Kind.DUMP) {
                dumpApproximate(player, a.snapshot, a.casings);
            }
        }
    }

    /** Seconds into the reload at which casings are dumped: the dump bone's
     *  time, else the opening time, else {@code otherwise}. */
    private static float dumpTime(ReloadProfile p, float otherwise) {
        // For example, a profile with no dump bone and openS of 0.6 returns 0.6; with openS
        // negative it returns the default.
        if (p.dumpBone != null) {
            return p.dumpS;
        }
        return p.openS >= 0 ? p.openS : otherwise;
    }

    // --- release ---

    private static void release(Active a, Vec3 pos, Vec3 vel, Quaternionf rot, Vector3f spin) {
        // Checked first so the trace string is not built in normal play.
        if (trace != null) {
            trace("release " + a.kind + " at=" + a.progressS + " " + local(a.player, pos, vel) + " spin=" + spin.length());
        }
        // Real magazines are spawned by the server from the payload, so no local debris is made
        // for them.
        if (a.kind == Kind.REAL) {
            MagazineReleasePayload.send(pos, vel, rot, spin);
            return;
        }
        // The magazine is drawn loaded when the reload was not empty. A missing model spawns
        // nothing.
        DebrisModels.Resolved model = DebrisModels.magazine(
                a.snapshot, !a.empty, EjectConfig.MAGAZINE_SCALE.get().floatValue());
        if (model == null) {
            return;
        }
        DebrisManager.spawnMagazine(model, pos, vel, rot, spin);
    }

    /**
     * Sets done itself, so every path that calls it ends the launch phase.
     */
    private static void releaseApproximate(Active a) {
        a.done = true;
        trace("approximate");
        var p = a.player;
        float yaw = p.getYRot();
        // Position, velocity and facing come from SpawnMath using the player's current yaw,
        // ignoring any samples.
        release(a, SpawnMath.magazinePosition(p, 1.0f),
                SpawnMath.magazineVelocity(p, p.getRandom()),
                SpawnMath.modelFacing(yaw),
                SpawnMath.tumble(yaw, p.getRandom(), 0.12f));
    }

    /**
     * Used for other shooters' magazines, which are never sampled.
     */
    private static void dropApproximate(LivingEntity shooter, ItemStack gun, boolean loaded) {
        DebrisModels.Resolved model = DebrisModels.magazine(
                gun, loaded, EjectConfig.MAGAZINE_SCALE.get().floatValue());
        if (model == null) {
            return;
        }
        float yaw = shooter.getYRot();
        DebrisManager.spawnMagazine(model,
                SpawnMath.magazinePosition(shooter, 1.0f),
                SpawnMath.magazineVelocity(shooter, shooter.getRandom()),
                SpawnMath.modelFacing(yaw),
                SpawnMath.tumble(yaw, shooter.getRandom(), 0.12f));
    }

    /** Spawns the casings around the last sample of the dump part. */
    private static void dumpFromSamples(Active a) {
        DebrisModels.Resolved model = casingModel(a.snapshot);
        if (model == null) {
            return;
        }
        Sample s = a.samples.peekLast();
        if (s == null) {
            return;
        }
        // The casings share the dump part's measured velocity as a base.
        Vec3 base = velocity(a, s);
        if (trace != null) {
            trace("dump " + a.casings + " at=" + a.progressS + " " + local(a.player, s.pos, base));
        }
        RandomSource random = a.player.getRandom();
        boolean hull = ShellEjectCapture.isHull(ShellEjectCapture.ammoId(a.snapshot));
        // Each casing gets a position jitter of up to 0.03 per axis, 70% of the base velocity, up
        // to 0.02 sideways, and an extra drop of 0.02 to 0.05. Spin is up to 0.25 per axis.
        for (int i = 0; i < a.casings; i++) {
            Vec3 pos = s.pos.add(
                    (random.nextDouble() - 0.5) * 0.06,
                    (random.nextDouble() - 0.5) * 0.06,
                    (random.nextDouble() - 0.5) * 0.06);
            Vec3 vel = base
                    .scale(0.7)
                    .add(
                            (random.nextDouble() - 0.5) * 0.04,
                            -0.02 - random.nextDouble() * 0.03,
                            (random.nextDouble() - 0.5) * 0.04);
            // Tilted up to 0.4 rad about X and about Z from the sampled rotation.
            Quaternionf rot = new Quaternionf(s.rot)
                    .rotateX((random.nextFloat() - 0.5f) * 0.8f)
                    .rotateZ((random.nextFloat() - 0.5f) * 0.8f);
            Vector3f spin = new Vector3f(
                    random.nextFloat() - 0.5f, random.nextFloat() - 0.5f, random.nextFloat() - 0.5f)
                    .mul(MAX_SPIN);
            DebrisManager.spawnCasing(model, pos, vel, rot, spin, hull);
        }
    }

    /**
     * Used when there is no dump sample: the casings fall from just above the SpawnMath magazine
     * position.
     */
    private static void dumpApproximate(LivingEntity shooter, ItemStack gun, int count) {
        DebrisModels.Resolved model = casingModel(gun);
        trace("dumpApproximate " + count + " model=" + (model != null));
        if (model == null) {
            return;
        }
        RandomSource random = shooter.getRandom();
        float yaw = shooter.getViewYRot(1.0f);
        Vec3 base = SpawnMath.magazinePosition(shooter, 1.0f).add(0, 0.1, 0);
        boolean hull = ShellEjectCapture.isHull(ShellEjectCapture.ammoId(gun));
        Vec3 motion = SpawnMath.motion(shooter);
        // The jitter is up to 0.04 horizontally and 0.025 vertically. The velocity is the
        // shooter's motion plus up to 0.02 sideways and a drop of 0.03 to 0.06. Each casing is
        // turned a quarter turn about X, give or take 0.3 rad.
        for (int i = 0; i < count; i++) {
            Vec3 pos = base.add(
                    (random.nextDouble() - 0.5) * 0.08,
                    (random.nextDouble() - 0.5) * 0.05,
                    (random.nextDouble() - 0.5) * 0.08);
            Vec3 vel = motion.add(
                    (random.nextDouble() - 0.5) * 0.04,
                    -0.03 - random.nextDouble() * 0.03,
                    (random.nextDouble() - 0.5) * 0.04);
            Quaternionf rot = SpawnMath.modelFacing(yaw)
                    .rotateX(Mth.HALF_PI + (random.nextFloat() - 0.5f) * 0.6f);
            Vector3f spin = new Vector3f(
                    random.nextFloat() - 0.5f, random.nextFloat() - 0.5f, random.nextFloat() - 0.5f)
                    .mul(MAX_SPIN);
            DebrisManager.spawnCasing(model, pos, vel, rot, spin, hull);
        }
    }

    @Nullable
    private static DebrisModels.Resolved casingModel(ItemStack gun) {
        // A gun with no display has no casing model, and the callers then spawn nothing.
        GunDisplayInstance display = TimelessAPI.getGunDisplay(gun).orElse(null);
        if (display == null) {
            return null;
        }
        return DebrisModels.casing(display, ShellEjectCapture.ammoId(gun),
                EjectConfig.CASING_SCALE.get().floatValue());
    }

    @Nullable
    private static Vector3f magCenter(Active a) {
        // Resolved at scale 1.0 so that the center is in the model's own units.
        DebrisModels.Resolved m = DebrisModels.magazine(a.snapshot, !a.empty, 1.0f);
        return m == null ? null : m.model().center;
    }

    // --- sampling ---

    /**
     * Appends a sample of the current pose; {@code restInv} and {@code center}
     * are null for the dump part.
     */
    private static void record(Active a, PoseStack poseStack, @Nullable Matrix4f restInv, @Nullable Vector3f center) {
        // A magazine that cannot be resolved to a model leaves no sample.
        if (restInv != null && center == null) {
            /* No magazine model to locate. */
            return;
        }
        Sample s = sample(poseStack, restInv, center);
        if (s == null) {
            return;
        }
        a.samples.addLast(s);
        if (s.scale > a.refScale) {
            a.refScale = s.scale;
        }
        // For example, with samples at 0, 100, 200 and 350 ms, the one at 0 is dropped because it
        // is 350 ms old. At least two samples are always kept.
        while (a.samples.size() > 2 && s.ns - a.samples.peekFirst().ns > MAX_SAMPLE_AGE_NS) {
            a.samples.pollFirst();
        }
    }

    @Nullable
    private static Sample sample(PoseStack poseStack, @Nullable Matrix4f restInv, @Nullable Vector3f center) {
        var mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        // The model-view matrix times the current pose maps this part into view space.
        Matrix4f toView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(poseStack.last().pose());
        if (restInv != null) {
            toView.mul(restInv);
        }
        Vector3f view = toView.transformPosition(
                center == null ? new Vector3f() : new Vector3f(center));
        // Removes the first-person hand FOV distortion so that the point matches the world camera.
        ShellEjectCapture.undoHandFov(view);

        /* Discard broken or far-off points (more than 4 blocks from the camera). */
        if (!Float.isFinite(view.x) || !Float.isFinite(view.y) || !Float.isFinite(view.z)
                || view.lengthSquared() > 16f) {
            return null;
        }
        // The view-space point is rotated into a world offset from the camera, then added to the
        // camera position.
        Quaternionf viewToWorld = ShellEjectCapture.viewToWorld(camera);
        Vector3f world = viewToWorld.transform(view);
        Vec3 cam = camera.getPosition();
        // The cube root of the 3x3 determinant gives the uniform scale. A node hidden at 0.0001
        // per axis gives a determinant of 1e-12 and a scale of 1e-4, which the detach and
        // full-size checks treat as collapsed.
        float scale = (float) Math.cbrt(Math.abs(toView.determinant3x3()));
        boolean onScreen = inView(mc, view);
        /* A near-zero scale leaves no usable rotation in the matrix. */
        Quaternionf rot = scale > 0.001f
                ? new Quaternionf(viewToWorld).mul(toView.getNormalizedRotation(new Quaternionf())).normalize()
                : new Quaternionf(viewToWorld);
        return new Sample(System.nanoTime(),
                new Vec3(cam.x + world.x, cam.y + world.y, cam.z + world.z),
                rot, scale, onScreen);
    }

    /** Whether a view-space point lies inside the camera's view, with a small margin. */
    private static boolean inView(Minecraft mc, Vector3f view) {
        // View space looks along negative z, so points behind the camera, or within 0.05 of it,
        // count as off screen.
        if (view.z > -0.05f) {
            return false;
        }
        // Half the vertical FOV, widened by 5%. At 70 degrees, tan 35° ≈ 0.700 becomes ≈ 0.735; at
        // 16:9 the horizontal bound is ≈ 1.307. The height is kept at least 1 to avoid dividing by
        // zero.
        double tanV = Math.tan(Math.toRadians(mc.options.fov().get()) / 2) * 1.05;
        int h = Math.max(1, mc.getWindow().getHeight());
        double tanH = tanV * mc.getWindow().getWidth() / h;
        float depth = -view.z;
        return Math.abs(view.y) <= depth * tanV && Math.abs(view.x) <= depth * tanH;
    }

    /**
     * Whether the magazine has moved at least {@link #LEAVE_DISTANCE} (relative
     * to its scale) from the body sample taken at about the same time.
     */
    private static boolean pulledOut(Active a, Sample mag) {
        Sample seat = a.body;
        // The body sample must be within 50 ms of the magazine sample, and the magazine must not
        // be collapsed.
        if (seat == null || mag.scale < 0.001f || Math.abs(seat.ns - mag.ns) > 50_000_000L) {
            return false;
        }
        // For example, a distance of 0.3 at scale 0.8 gives 0.375, which just counts as pulled
        // out.
        return mag.pos.distanceTo(seat.pos) / mag.scale >= LEAVE_DISTANCE;
    }

    /**
     * The sample to release: the latest within 250 ms of the newest that was
     * both on screen and full size, else the latest full-size one.
     */
    @Nullable
    private static Sample lastVisible(Active a) {
        // Walks from the newest sample backwards, stopping once a sample is more than 250 ms older
        // than the newest.
        Sample newest = a.samples.peekLast();
        var it = a.samples.descendingIterator();
        while (it.hasNext()) {
            Sample s = it.next();
            if (newest != null && newest.ns - s.ns > 250_000_000L) {
                break;
            }
            if (s.onScreen && s.scale >= a.refScale * 0.9f) {
                return s;
            }
        }
        return lastFull(a);
    }

    @Nullable
    private static Sample lastFull(Active a) {
        // Full size means at least 90% of the largest scale seen.
        var it = a.samples.descendingIterator();
        while (it.hasNext()) {
            Sample s = it.next();
            if (s.scale >= a.refScale * 0.9f) {
                return s;
            }
        }
        return null;
    }

    /** The oldest full-size sample within {@code VELOCITY_WINDOW_NS} before
     *  {@code s}, else the latest full-size one before it; the baseline for
     *  velocity and spin. */
    @Nullable
    private static Sample before(Active a, Sample s) {
        Sample inWindow = null;
        Sample latest = null;
        // Samples run oldest first, so inWindow is the oldest full-size sample within 60 ms. For
        // example, with s at 100 ms and samples at 20, 50, 70 and 90 ms, it picks 50, while latest
        // would be 90.
        for (Sample o : a.samples) {
            if (o.ns >= s.ns) {
                break;
            }
            if (o.scale < a.refScale * 0.9f) {
                continue;
            }
            latest = o;
            if (inWindow == null && s.ns - o.ns <= VELOCITY_WINDOW_NS) {
                inWindow = o;
            }
        }
        return inWindow != null ? inWindow : latest;
    }

    /**
     * Measured velocity relative to the player's motion, scaled and capped at
     * {@link #MAX_SPEED}, plus the player's motion without its upward part.
     */
    private static Vec3 velocity(Active a, Sample s) {
        Sample o = before(a, s);
        Vec3 motion = SpawnMath.motion(a.player);
        // Upward motion is dropped, so a jump does not throw the magazine upward.
        Vec3 own = new Vec3(motion.x, Math.min(0, motion.y), motion.z);
        // Baselines less than 4 ms apart give noisy rates, so only the player's motion is used.
        if (o == null || s.ns - o.ns < 4_000_000L) {
            return own;
        }
        // Elapsed time in ticks, where 50 ms is 1 tick. For example, moving 0.3 blocks in 1 tick
        // while standing gives a throw of 0.15. Moving 0.6 gives 0.3, which is capped to 0.2.
        double dt = (s.ns - o.ns) / 1e9 * 20.0;
        Vec3 throwV = s.pos.subtract(o.pos).scale(1.0 / dt).subtract(own).scale(THROW_SCALE);
        double len = throwV.length();
        if (len > MAX_SPEED) {
            throwV = throwV.scale(MAX_SPEED / len);
        }
        return throwV.add(own);
    }

    /**
     * Rotation rate between the baseline and {@code s}, per tick, with a small
     * random kick and capped at {@link #MAX_SPIN}; a random tumble when there
     * is no usable baseline.
     */
    private static Vector3f spin(Active a, Sample s) {
        Sample o = before(a, s);
        RandomSource random = a.player.getRandom();
        if (o == null || s.ns - o.ns < 4_000_000L) {
            return SpawnMath.tumble(a.player.getYRot(), random, 0.12f);
        }
        // The rotation from the baseline to s, flipped to the short way round when w is negative.
        Quaternionf delta = new Quaternionf(s.rot).mul(new Quaternionf(o.rot).conjugate()).normalize();
        if (delta.w < 0) {
            delta.set(-delta.x, -delta.y, -delta.z, -delta.w);
        }
        // Angle and axis of the rotation. A tiny sine leaves the axis at zero to avoid dividing by
        // it.
        float angle = 2f * (float) Math.acos(Mth.clamp(delta.w, -1f, 1f));
        float sin = (float) Math.sqrt(Math.max(0f, 1f - delta.w * delta.w));
        Vector3f axis = sin < 1e-4f
                ? new Vector3f() : new Vector3f(delta.x / sin, delta.y / sin, delta.z / sin);
        // Turning 90 degrees in 50 ms gives about 1.57 rad per tick, which is capped to 0.5 after
        // a random kick of up to 0.03 per axis.
        float dt = (s.ns - o.ns) / 1e9f * 20f;
        Vector3f w = axis.mul(angle / dt);
        w.add((random.nextFloat() - 0.5f) * 0.06f,
                (random.nextFloat() - 0.5f) * 0.06f,
                (random.nextFloat() - 0.5f) * 0.06f);
        float len = w.length();
        if (len > MAX_SPIN) {
            w.mul(MAX_SPIN / len);
        }
        return w;
    }

    // --- queries ---

    /** Whether reloading this gun dumps casings: proven dumpers and inferred
     *  break-actions, and any gun without a model. */
    public static boolean dumpsCasingsOnReload(GunDisplayInstance display, ItemStack gun, GunData data) {
        // A gun without a model is treated as a dumper.
        BedrockGunModel model = display.getGunModel();
        if (model == null) {
            return true;
        }
        GunRig rig = GunRig.of(model);
        return rig.dumpsOnReload || isBreakAction(rig, display, data, capacity(gun, data));
    }

    /** Whether the gun shows no shells: no model, a dumper, or no shell bone. */
    public static boolean showsNoShells(GunDisplayInstance display) {
        BedrockGunModel model = display.getGunModel();
        // The rig is read twice, once for each flag.
        return model == null || GunRig.of(model).dumpsOnReload
                || !GunRig.of(model).hasShellBone;
    }

    /** A non-magazine gun of at most two rounds with no shell bone and no shell ejection. */
    private static boolean isBreakAction(GunRig rig, GunDisplayInstance display, GunData data, int capacity) {
        // Capacity includes attachments, so an attachment that raises capacity above 2 turns this
        // off.
        return !rig.hasShellBone
                && display.getShellEjection() == null
                && data.getReloadData().getType() != FeedType.MAGAZINE
                && capacity <= 2;
    }

    /**
     * Compares gun ids, not stacks, so an ammo change in the held stack still counts as the same
     * gun.
     */
    private static boolean holds(LivingEntity shooter, ResourceLocation gunId) {
        ItemStack held = shooter.getMainHandItem();
        return held.getItem() instanceof IGun g && gunId.equals(g.getGunId(held));
    }

    /**
     * A failed lookup counts as reloading, so the capture is not dropped on an error.
     */
    private static boolean isReloading(LivingEntity shooter) {
        try {
            return IGunOperator.fromLivingEntity(shooter).getSynReloadState().getStateType()
                    != ReloadState.StateType.NOT_RELOADING;
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Falls back to the base ammo amount from the gun data when the attachment lookup throws.
     */
    private static int capacity(ItemStack gun, GunData data) {
        try {
            return AttachmentDataUtils.getAmmoCountWithAttachment(gun, data);
        } catch (RuntimeException e) {
            return data.getAmmoAmount();
        }
    }

    private static void trace(String msg) {
        if (trace != null) {
            trace.accept(msg);
        }
    }

    /** Trace text: position relative to the eyes and velocity, along the view's
     *  right (r), up (u) and forward (f) axes. */
    private static String local(LivingEntity p, Vec3 pos, Vec3 vel) {
        // Right is forward crossed with world up, and up is right crossed with forward. Both
        // position and velocity are projected onto these axes.
        Vec3 f = p.getViewVector(1.0f);
        Vec3 r = f.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 u = r.cross(f);
        Vec3 d = pos.subtract(p.getEyePosition(1.0f));
        return String.format(Locale.ROOT, "pos(r=%.2f u=%.2f f=%.2f) vel(r=%.3f u=%.3f f=%.3f)",
                d.dot(r), d.dot(u), d.dot(f), vel.dot(r), vel.dot(u), vel.dot(f));
    }

    private static double sq(double v) {
        return v * v;
    }
}
