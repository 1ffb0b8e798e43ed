/*
 * Takes the magazine out of a reloading gun on the server and spawns it, with the rounds it still
 * held, as a dropped entity. A server-side reload event queues one delayed drop per shooter, and
 * each server tick advances a shared counter and fires the drops that are due. A due drop checks
 * again that the gun is still held, is in a feeding stage and passes the drop policy, then moves
 * the ammo into the magazine and empties the gun. The spawn pose is a fresh client pose stored in
 * RELEASES if there is one. Otherwise a player's magazine waits in AWAITING until onClientRelease
 * or the deadline, and any other shooter gets an approximated pose at once. The pending drops,
 * deadlines and pose ages are all measured against serverTick.
 */
package com.brarira.taczeject.server;

import com.brarira.taczeject.EjectConfig;
import com.brarira.taczeject.SpawnMath;
import com.brarira.taczeject.compat.TaczMagazinesCompat;
import com.brarira.taczeject.entity.DroppedMagazineEntity;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.item.IGun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The "real magazine" mode. When a reload reaches its feeding stage, the magazine stored in
 * the gun is taken out together with its remaining rounds and spawned as a
 * {@link DroppedMagazineEntity}.
 *
 * <p>The spawn pose is supplied by the shooter's client when possible. A player's magazine
 * waits up to {@link #AWAIT_TICKS} for that pose; other shooters, and players whose pose never
 * arrives, get a pose approximated on the server.
 */
public final class MagazineDropHandler {

    /**
     * All members are static, so the class is never instantiated.
     */
    private MagazineDropHandler() {
    }

    /** A reload whose magazine drop is waiting for the configured delay. */
    private record Pending(LivingEntity shooter, ItemStack gun, long dueTick) {
    }

    /** A removed magazine waiting for the shooter's client pose until the deadline. */
    private record Awaiting(LivingEntity shooter, ServerLevel level, ItemStack magazine,
                            ItemStack gun, long deadline) {
    }

    /**
     * The pose a magazine is spawned with: position, velocity, orientation, spin and the
     * server tick it was recorded at.
     */
    private record Release(Vec3 pos, Vec3 velocity, Quaternionf rotation, Vector3f spin,
                           long tick) {
    }

    /** Reloads whose drop is still delayed. */
    private static final List<Pending> PENDING = new ArrayList<>();
    /** Removed magazines waiting for a client pose, matched by shooter. */
    private static final List<Awaiting> AWAITING = new ArrayList<>();
    /** Poses that arrived before the reload fired. Holds at most one per online player. */
    private static final Map<UUID, Release> RELEASES = new HashMap<>();
    /**
     * Counts post-phase server ticks from zero and is the only clock for due ticks, deadlines and
     * pose age.
     */
    private static long serverTick = 0;

    /** How many ticks a stored client pose stays usable. */
    private static final int RELEASE_TTL = 60;
    /** Upper bound for the length of a client-supplied velocity. */
    private static final double MAX_SPEED = 0.6;
    /** Upper bound for the length of a client-supplied spin. */
    private static final float MAX_SPIN = 1f;
    /**
     * How long to hold a player's magazine for their client pose before spawning it from an
     * approximated pose.
     */
    private static final int AWAIT_TICKS = 100;

    @SubscribeEvent
    public static void onReload(GunReloadEvent event) {
        // Client-side reload events are ignored, because the gun stack and the entities changed
        // here are the server's.
        if (event.getLogicalSide() != LogicalSide.SERVER) {
            return;
        }
        LivingEntity shooter = event.getEntity();
        ItemStack gun = event.getGunItemStack();
        if (shooter == null || !(shooter.level() instanceof ServerLevel)) {
            return;
        }

        if (EjectConfig.REAL_MAGAZINE_DROP.get() == EjectConfig.DropPolicy.NONE) {
            return;
        }

        // Only guns whose magazine is handled by the compat layer, and that hold a magazine right
        // now, are queued.
        if (!TaczMagazinesCompat.managesGun(gun) || !TaczMagazinesCompat.hasMagazine(gun)) {
            return;
        }

        // One pending drop per shooter.
        PENDING.removeIf(p -> p.shooter == shooter);
        // Clamping to at least one means a configured delay of 0 at tick 50 gives dueTick 51, so
        // the drop fires on the next tick at the earliest.
        PENDING.add(new Pending(shooter, gun,
                serverTick + Math.max(1, EjectConfig.REAL_DROP_DELAY.get())));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The counter is incremented first, so everything below compares against the current tick.
        serverTick++;
        if (!PENDING.isEmpty()) {
            List<Pending> due = new ArrayList<>();
            Iterator<Pending> it = PENDING.iterator();

            while (it.hasNext()) {
                Pending p = it.next();
                // An entry stays only while it is not yet due and its shooter still exists.
                // Entries for removed shooters are taken out here and then skipped below.
                if (p.dueTick > serverTick && !p.shooter.isRemoved()) {
                    continue;
                }
                it.remove();
                due.add(p);
            }

            // drop runs only after the iteration over PENDING has finished.
            for (Pending p : due) {
                if (!p.shooter.isRemoved()) {
                    drop(p.shooter, p.gun);
                }
            }
        }

        if (!AWAITING.isEmpty()) {
            // Past the deadline or the shooter is gone: spawn from an approximated pose.
            List<Awaiting> late = new ArrayList<>();
            // A shooter that was removed is still handled here, because its magazine is already
            // out of the gun and would otherwise be lost.
            AWAITING.removeIf((Awaiting a) -> {
                if (a.deadline > serverTick && !a.shooter.isRemoved()) {
                    return false;
                }
                late.add(a);
                return true;
            });
            for (Awaiting a : late) {
                spawnApproximate(a);
            }
        }

        if (!RELEASES.isEmpty()) {
            // A pose from a reload that never went anywhere is dead weight.
            RELEASES.values().removeIf(r -> serverTick - r.tick > RELEASE_TTL);
        }
    }

    /**
     * Receives the spawn pose chosen by a player's client. Non-finite values, poses far from
     * the player's eyes and zero rotations are rejected; velocity and spin are clamped.
     */
    public static void onClientRelease(ServerPlayer player, Vec3 pos, Vec3 velocity,
                                       Quaternionf rotation, Vector3f spin) {
        // A NaN or infinite component makes the squared length non-finite, so one check covers all
        // components of each vector.
        if (!Double.isFinite(pos.x) || !Double.isFinite(pos.y) || !Double.isFinite(pos.z)
                || !Double.isFinite(velocity.lengthSqr())
                || !Float.isFinite(rotation.lengthSquared())
                || !Float.isFinite(spin.lengthSquared())) {
            return;
        }

        if (pos.distanceToSqr(player.getEyePosition()) > 16.0) {
            return; // more than 4 blocks from the player's eyes
        }

        // A zero quaternion is not a rotation.
        if (rotation.lengthSquared() < 1.0e-6f) {
            return;
        }
        // The quaternion is normalized on a new instance, which leaves the argument passed in
        // unchanged.
        rotation = new Quaternionf(rotation).normalize();

        double speed = velocity.length();
        if (speed > MAX_SPEED) {
            // Scaling keeps the direction and caps the length. For example, a speed of 1.2 is
            // multiplied by 0.5 and becomes 0.6.
            velocity = velocity.scale(MAX_SPEED / speed);
        }

        float spinLength = spin.length();
        if (spinLength > MAX_SPIN) {
            // Spin is capped the same way on a new vector.
            spin = new Vector3f(spin).mul(MAX_SPIN / spinLength);
        }

        Release release = new Release(pos, velocity, rotation, spin, serverTick);

        // If the server was the one waiting, it throws now using the pose the player just
        // supplied. Otherwise this is a live player ahead of the reload: stash it.
        Iterator<Awaiting> it = AWAITING.iterator();
        // Shooters are matched by reference, and only the first waiting magazine of this
        // player uses the pose.
        while (it.hasNext()) {
            Awaiting a = it.next();
            if (a.shooter == player) {
                it.remove();
                spawn(a.level, a.magazine, a.gun, release);
                return;
            }
        }

        // put replaces any earlier pose from the same player, so each player has at most one.
        RELEASES.put(player.getUUID(), release);
    }

    private static void drop(LivingEntity shooter, ItemStack gun) {
        // The stack is compared by identity, so switching to another item or replacing the stack
        // during the delay cancels the drop.
        if (shooter.getMainHandItem() != gun) {
            return;
        }

        // Only during the feeding stage of a reload.
        ReloadState.StateType state = IGunOperator.fromLivingEntity(shooter).getSynReloadState().getStateType();

        if (state != ReloadState.StateType.EMPTY_RELOAD_FEEDING && state != ReloadState.StateType.TACTICAL_RELOAD_FEEDING) {
            return;
        }

        // These are checked again because the gun may have changed during the delay since the
        // reload was queued.
        if (!(gun.getItem() instanceof IGun iGun) || !TaczMagazinesCompat.hasMagazine(gun)) {
            return;
        }

        int ammo = iGun.getCurrentAmmoCount(gun);
        EjectConfig.DropPolicy policy = EjectConfig.REAL_MAGAZINE_DROP.get();
        // The policy decides from whether the gun is empty, meaning an ammo count of zero or
        // below.
        if (!policy.allows(ammo <= 0)) {
            return;
        }

        // A magazine with rounds left is only dropped when a replacement is available.
        if (ammo > 0 && !TaczMagazinesCompat.hasReplacementMagazine(shooter, gun)) {
            return;
        }

        ItemStack magazine = TaczMagazinesCompat.getStoredMagazine(gun);
        // An empty stored stack leaves nothing to drop, and the gun is left untouched.
        if (magazine.isEmpty()) {
            return;
        }

        // If the gun index lookup finds nothing, the ammo id stays null and is written as is.
        ResourceLocation ammoId = TimelessAPI.getCommonGunIndex(iGun.getGunId(gun))
                .map(i -> i.getGunData().getAmmoId())
                .orElse(null);
        // The magazine records the ammo before it is cleared from the gun, so the rounds are never
        // held by both.
        TaczMagazinesCompat.writeAmmo(magazine, ammo, ammoId);
        TaczMagazinesCompat.clearMagazine(gun);
        if (ammo > 0) {
            // The remaining rounds leave with the magazine.
            iGun.setCurrentAmmoCount(gun, 0);
        }

        ServerLevel level = (ServerLevel) shooter.level();
        // The pose is removed even when it is stale, so an old pose cannot be reused. A pose from
        // tick 200 used at tick 261 is 61 ticks old, so the code falls through.
        Release release = RELEASES.remove(shooter.getUUID());
        if (release != null && serverTick - release.tick <= RELEASE_TTL) {
            spawn(level, magazine, gun, release);
            return;
        }

        // Only players have a client that can send a pose, so only they wait. A copy of the gun is
        // kept for the later spawn.
        if (shooter instanceof ServerPlayer) {
            // Give the player's client time to send its pose.
            AWAITING.add(new Awaiting(shooter, level, magazine, gun.copy(),
                    serverTick + AWAIT_TICKS));
            return;
        }

        // Other shooters have no client pose; spawn from an approximated one right away.
        spawnApproximate(new Awaiting(shooter, level, magazine, gun.copy(), serverTick));
    }

    /** Last-resort spawn when the shooter never supplied a pose. */
    private static void spawnApproximate(Awaiting a) {
        // The pose is computed from the shooter's current state, and its tick is stamped with the
        // current server tick.
        LivingEntity shooter = a.shooter;
        float yaw = shooter.getYRot();
        spawn(a.level, a.magazine, a.gun, new Release(
                SpawnMath.magazinePosition(shooter, 1f),
                SpawnMath.magazineVelocity(shooter, shooter.getRandom()),
                SpawnMath.modelFacing(yaw),
                SpawnMath.tumble(yaw, shooter.getRandom(), 0.12f),
                serverTick));
    }

    private static void spawn(ServerLevel level, ItemStack magazine, ItemStack gun, Release r) {
        // The gun stack and the pose are handed to the entity factory, and the new entity is
        // added to the level.
        DroppedMagazineEntity entity = DroppedMagazineEntity.create(
                level, magazine, gun, r.pos, r.velocity, r.rotation, r.spin);
        level.addFreshEntity(entity);
    }
}
