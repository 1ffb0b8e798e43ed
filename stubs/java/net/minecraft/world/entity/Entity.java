// Stand-in for Minecraft (not the real game): an entity with position, rotation, motion and synced data.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public double xo, yo, zo;
    private double x, y, z;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    public boolean noPhysics;
    protected final SynchedEntityData entityData;
    /**
     * Fixed seed, so every entity draws the same sequence; the game creates each entity's random
     * source unseeded.
     */
    protected final RandomSource random = RandomSource.create(7L);
    private final EntityType<?> type;
    private final Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private boolean removed;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    /**
     * Only saves the previous position and rotation and counts the tick; in the game the level
     * does those itself before calling tick.
     */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
    }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public SynchedEntityData getEntityData() { return entityData; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Moves to a position and sets the previous position there too, so nothing is interpolated. */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        setRot(yRot, xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public float getViewYRot(float partialTick) { return partialTick == 1f ? yRot : yRotO + (yRot - yRotO) * partialTick; }

    public float getViewXRot(float partialTick) { return partialTick == 1f ? xRot : xRotO + (xRot - xRotO) * partialTick; }

    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public float getEyeHeight() { return type.height() * 0.85f; }

    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }

    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick + getEyeHeight(),
                zo + (z - zo) * partialTick);
    }

    public AABB getBoundingBox() {
        double w = type.width() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + type.height(), z + w);
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }

    public void setDeltaMovement(double dx, double dy, double dz) { setDeltaMovement(new Vec3(dx, dy, dz)); }

    public double distanceToSqr(Vec3 v) { return v.distanceToSqr(x, y, z); }

    public RandomSource getRandom() { return random; }

    public boolean isCrouching() { return false; }

    public boolean isRemoved() { return removed; }

    public void discard() { removed = true; }

    /** The client moves towards a position sent by the server; plain entities jump there. */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    public void lerpMotion(double x, double y, double z) { setDeltaMovement(x, y, z); }

    public void playerTouch(Player player) {}

    public boolean hurt(DamageSource source, float amount) { return false; }

    public boolean isPickable() { return false; }

    public boolean isPushable() { return false; }

    public boolean isAttackable() { return true; }

    public ItemStack getPickResult() { return ItemStack.EMPTY; }

    /**
     * The game scales the bounding box size, not the tracking range, by 64 and the entity view
     * scale.
     */
    public boolean shouldRenderAtSqrDistance(double distance) {
        double d = 64.0 * type.clientTrackingRange() / 4.0;
        return distance < d * d;
    }

    /** Saves position, rotation, id and the subclass's data. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // The game saves position and rotation as lists under Pos and Rotation, and the UUID as an
        // int array.
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putString("UUID", uuid.toString());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        moveTo(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getFloat("Yaw"), tag.getFloat("Pitch"));
        if (tag.contains("UUID")) uuid = UUID.fromString(tag.getString("UUID"));
        readAdditionalSaveData(tag);
    }
}
