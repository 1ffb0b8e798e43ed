/*
 * Entity for a magazine ejected during a reload; its synced data carries the magazine stack and a
 * one-item copy of the gun. Both sides tick the same RigidBody and set the entity position from
 * it, lowered by HALF_HEIGHT, and lerpTo applies the server position only when the two drift
 * apart. The body is seeded in one of three ways, each of which sets bodyReady: create on the
 * server, initBodyFromSyncedState on a client's first tick, or readAdditionalSaveData on load. The
 * server also syncs the rest orientation when the body sleeps and counts down the pickup delay and
 * age. It discards the entity on despawn, on an empty magazine or after the body falls out of the
 * world.
 */
package com.brarira.taczeject.entity;

import com.brarira.taczeject.EjectConfig;
import com.brarira.taczeject.physics.BodyShape;
import com.brarira.taczeject.physics.Material;
import com.brarira.taczeject.physics.RigidBody;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A magazine that has been dropped from a reloading gun.
 *
 * <p>It moves as a rigid body simulated against the level on both sides, the
 * server's position only correcting the client when they drift far apart.
 * Touching players pick up the stored magazine stack.
 */
public class DroppedMagazineEntity extends Entity {

    /**
     * Distance from the body's centre down to the entity's position.
     */
    public static final double HALF_HEIGHT = 0.1;

    // collision box used until the client knows the exact shape
    private static final BodyShape SERVER_SHAPE = BodyShape.box(0.05f, 0.15f, 0.09f);

    /**
     * Magazine stack handed to a touching player; an empty value makes the server discard the
     * entity.
     */
    private static final EntityDataAccessor<ItemStack> DATA_MAGAZINE =
            SynchedEntityData.defineId(DroppedMagazineEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Gun stack held in synced and saved data; in this class only getGun and the save code read
     * it.
     */
    private static final EntityDataAccessor<ItemStack> DATA_GUN =
            SynchedEntityData.defineId(DroppedMagazineEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Initial orientation at spawn, and the settled orientation once the server body sleeps;
     * clients seed their body from it and snap to it when corrected while resting.
     */
    private static final EntityDataAccessor<Quaternionf> DATA_ROT =
            SynchedEntityData.defineId(DroppedMagazineEntity.class, EntityDataSerializers.QUATERNION);
    /**
     * Initial angular velocity; it is zeroed when the server body settles.
     */
    private static final EntityDataAccessor<Vector3f> DATA_SPIN =
            SynchedEntityData.defineId(DroppedMagazineEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * True while the server body is asleep; lerpTo uses it to choose between the synced rotation
     * and the local one.
     */
    private static final EntityDataAccessor<Boolean> DATA_REST =
            SynchedEntityData.defineId(DroppedMagazineEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Client-side hook giving the exact collision shape of this magazine. Null keeps the
     * box and asks again next tick.
     */
    public static Function<DroppedMagazineEntity, BodyShape> clientShape = e -> null;

    /**
     * Client-side hook run when the body registers an impact.
     */
    public static Consumer<DroppedMagazineEntity> clientImpact = e -> {
    };

    /**
     * Starts with the box shape on both sides; only the client replaces it, through clientShape.
     */
    private final RigidBody body = new RigidBody(SERVER_SHAPE, Material.MAGAZINE);

    /**
     * Until the body is seeded, lerpTo and lerpMotion write straight to the entity instead of the
     * body.
     */
    private boolean bodyReady;

    /**
     * Whether the client has switched from the box to the exact shape.
     */
    private boolean clientShapeSet;

    /**
     * Server age counter, drives {@link EjectConfig#DESPAWN_TICKS}.
     */
    private int age;

    /**
     * Ticks until a player may pick it up.
     */
    private int pickupDelay;

    /**
     * Whether the rest orientation has been pushed to the entity data yet, so settling does
     * not re-transmit it every tick.
     */
    private boolean restSynced;

    /**
     * Entities made through the registered type start here with an unplaced body and bodyReady
     * false; only create, the first client tick or loading seeds the body.
     */
    public DroppedMagazineEntity(EntityType<? extends DroppedMagazineEntity> type, Level level) {
        super(type, level);
        // collision is resolved by the rigid body
        this.noPhysics = true;
    }

    /**
     * Server-side factory: center is where the body's centre goes, velocity and spin become the
     * body's linear and angular velocity, and rotation is both synced and applied to the body.
     */
    public static DroppedMagazineEntity create(Level level, ItemStack magazine, ItemStack gun,
                                               Vec3 center, Vec3 velocity, Quaternionf rotation, Vector3f spin) {
        DroppedMagazineEntity e = new DroppedMagazineEntity(ModEntities.DROPPED_MAGAZINE.get(), level);
        // setMagazine stores a copy, so later changes to the caller's stack do not reach the
        // entity.
        e.setMagazine(magazine);

        // clients get a single-item copy of the gun
        var gunCopy = gun.copy();
        gunCopy.setCount(1);
        e.entityData.set(DATA_GUN, gunCopy);
        // Copies are stored so the entity data does not share the caller's mutable rotation and
        // spin objects.
        e.entityData.set(DATA_ROT, new Quaternionf(rotation));
        e.entityData.set(DATA_SPIN, new Vector3f(spin));

        // the entity position is the foot centre, the body sits at the centre
        e.setPos(center.x, center.y - HALF_HEIGHT, center.z);
        e.setDeltaMovement(velocity);
        // The body sits exactly at center and only the entity position is offset, so a center y of
        // 64.3 gives an entity y of 64.2.
        e.body.setRest(center.x, center.y, center.z, rotation);
        e.body.vel.set(velocity.x, velocity.y, velocity.z);
        e.body.angVel.set(spin);
        e.bodyReady = true;

        // Read from the config once at creation; after a reload from save, the stored value is
        // used instead.
        e.pickupDelay = EjectConfig.PICKUP_DELAY.get();
        return e;
    }

    /**
     * Defaults a client sees before the server's values arrive: empty stacks, identity rotation,
     * zero spin, not resting.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_MAGAZINE, ItemStack.EMPTY);
        builder.define(DATA_GUN, ItemStack.EMPTY);
        builder.define(DATA_ROT, new Quaternionf());
        builder.define(DATA_SPIN, new Vector3f());
        builder.define(DATA_REST, false);
    }

    public ItemStack getMagazine() {
        return entityData.get(DATA_MAGAZINE);
    }

    public void setMagazine(ItemStack stack) {
        entityData.set(DATA_MAGAZINE, stack.copy());
    }

    public ItemStack getGun() {
        return entityData.get(DATA_GUN);
    }

    public RigidBody body() {
        return body;
    }

    /**
     * Age in ticks, counted on the server.
     */
    public int getAge() {
        return age;
    }

    // ---- simulation ------------------------------------------------------

    @Override
    public void tick() {
        super.tick();

        if (!bodyReady) {
            // seed the body from the synced position, motion, rotation and spin
            initBodyFromSyncedState();
        }

        // client side: switch to the exact shape once it is available
        if (level().isClientSide && !clientShapeSet) {
            // clientShape returns null by default, so without a registered hook the client keeps
            // the box and retries every tick.
            BodyShape exact = clientShape.apply(this);
            if (exact != null) {
                body.setShape(exact);
                clientShapeSet = true;
            }
        }

        // Sampled before body.tick, so a change from sleeping to awake during this tick can be
        // detected below.
        boolean wasSleeping = body.isSleeping();
        body.tick(level());
        // the entity position is the body's centre lowered by half its height
        setPos(body.pos.x, body.pos.y - HALF_HEIGHT, body.pos.z);

        if (level().isClientSide) {
            // Impacts above 0.08 fire the client hook; the client returns here, so rest syncing,
            // age, the pickup delay and despawning happen only on the server.
            if (body.lastImpact() > 0.08f) clientImpact.accept(this);
            return;
        }

        // restSynced makes this branch run once per settling rather than on every sleeping tick.
        if (body.isSleeping() && !restSynced) {
            // settled: push the orientation out to clients and zero the spin
            entityData.set(DATA_ROT, new Quaternionf(body.rot));
            entityData.set(DATA_SPIN, new Vector3f());
            entityData.set(DATA_REST, true);
            restSynced = true;
        } else if (!body.isSleeping() && wasSleeping) {
            // woken again
            entityData.set(DATA_REST, false);
            restSynced = false;
        }

        // fell out of the world
        if (body.pos.y < level().getMinBuildHeight() - 32) {
            discard();
            return;
        }

        // The delay counts down to zero and stops there; playerTouch refuses pickup while it is
        // positive.
        if (pickupDelay > 0) pickupDelay--;
        // age is incremented before the comparison, so a despawn setting of 100 discards on the
        // 100th server tick; a magazine emptied by pickup is also removed.
        if (++age >= EjectConfig.DESPAWN_TICKS.get() || getMagazine().isEmpty()) {
            discard();
        }
    }

    /**
     * Used where create never ran; the synced position is the foot, so HALF_HEIGHT is added back,
     * and an entity y of 64.0 puts the body centre at 64.1.
     */
    private void initBodyFromSyncedState() {
        bodyReady = true;

        Vec3 v = getDeltaMovement();
        body.setRest(getX(), getY() + HALF_HEIGHT, getZ(), entityData.get(DATA_ROT));
        body.vel.set(v.x, v.y, v.z);
        body.angVel.set(entityData.get(DATA_SPIN));
    }

    /**
     * For example, a body centre at y 65.1 is a foot at 65.0; a server y of 63.0 gives dy 2.0, and
     * 4.0 exceeds 2.25, so the body is reset there. While resting, the synced settled rotation is
     * used; otherwise the body keeps its own.
     */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // the body is simulated locally, so the server's position only resets it
        // when the two are more than 1.5 blocks apart
        if (!bodyReady) {
            // Before the body exists the position is taken directly, so initBodyFromSyncedState
            // seeds the body from it.
            setPos(x, y, z);
            return;
        }

        double dx = body.pos.x - x;
        double dy = body.pos.y - HALF_HEIGHT - y;
        double dz = body.pos.z - z;
        if (dx * dx + dy * dy + dz * dz > 1.5 * 1.5) {
            body.setRest(x, y + HALF_HEIGHT, z,
                    entityData.get(DATA_REST) ? entityData.get(DATA_ROT) : body.rot);
            body.wake();
            setPos(x, y, z);
        }
    }

    @Override
    public void lerpMotion(double x, double y, double z) {
        // Once the body runs locally, server velocity updates are ignored; before that, they are
        // stored for initBodyFromSyncedState to read.
        if (!bodyReady) {
            setDeltaMovement(x, y, z);
        }
    }

    // ---- interaction -----------------------------------------------------

    @Override
    public void playerTouch(Player player) {
        // Pickup is decided only on the server, and never while the delay is running.
        if (level().isClientSide || isRemoved() || pickupDelay > 0) return;

        // count is captured before add because the inventory may shrink the stack it is given; the
        // difference is what the player took.
        ItemStack stack = getMagazine().copy();
        int count = stack.getCount();

        // add also reports true for a partial insert, so only an emptied stack discards the entity.
        if (player.getInventory().add(stack) && stack.isEmpty()) {
            player.take(this, count);
            discard();
        } else if (stack.getCount() != count) {
            // partially taken: keep the leftover
            player.take(this, count - stack.getCount());
            // Stores the leftover as a fresh copy; if nothing was taken, neither branch runs and
            // the entity is unchanged.
            setMagazine(stack);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // a dropped magazine ignores all damage
        return false;
    }

    @Override
    public boolean isPickable() {
        // This override and the two after it keep the magazine from being targeted, pushed or
        // attacked.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public ItemStack getPickResult() {
        // Returns a copy so the caller cannot change the synced magazine stack.
        return getMagazine().copy();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The distance passed in is squared, so the limit is squared too; a setting of 64 allows
        // up to 4096.
        double max = EjectConfig.RENDER_DISTANCE.get();
        return distance < max * max;
    }

    // ---- persistence -----------------------------------------------------

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing key leaves the current value, which is the empty default on a fresh entity.
        if (tag.contains("Magazine")) {
            entityData.set(DATA_MAGAZINE,
                    ItemStack.parseOptional(registryAccess(), tag.getCompound("Magazine")));
        }
        if (tag.contains("Gun")) {
            entityData.set(DATA_GUN,
                    ItemStack.parseOptional(registryAccess(), tag.getCompound("Gun")));
        }
        // Absent keys read as 0, so a tag without Age or PickupDelay restarts both at zero.
        this.age = tag.getInt("Age");
        this.pickupDelay = tag.getShort("PickupDelay");

        // restore the saved rotation; without RotW it falls back to identity
        Quaternionf q = new Quaternionf(tag.getFloat("RotX"), tag.getFloat("RotY"),
                tag.getFloat("RotZ"), tag.contains("RotW") ? tag.getFloat("RotW") : 1f).normalize();
        // With every rotation key missing the values are (0, 0, 0, 1); normalize restores unit
        // length for any stored value.
        entityData.set(DATA_ROT, q);
        // The body is placed from the entity's current position plus HALF_HEIGHT and woken, so it
        // is simulated again after loading.
        body.setRest(getX(), getY() + HALF_HEIGHT, getZ(), q);
        body.wake();
        bodyReady = true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        ItemStack mag = getMagazine();
        // Empty stacks are not written, and on load the missing key leaves the empty default.
        if (!mag.isEmpty()) {
            tag.put("Magazine", mag.save(registryAccess()));
        }
        ItemStack gun = getGun();
        if (!gun.isEmpty()) {
            tag.put("Gun", gun.save(registryAccess()));
        }
        tag.putInt("Age", age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        // The rotation is saved from the live body rather than DATA_ROT, which is refreshed only
        // at spawn and when the body comes to rest.
        tag.putFloat("RotX", body.rot.x);
        tag.putFloat("RotY", body.rot.y);
        tag.putFloat("RotZ", body.rot.z);
        tag.putFloat("RotW", body.rot.w);
    }
}
