/*
 * Bridges to an optional magazine mod so that guns can drop their real stored magazine. resolve
 * runs once under a lock and fills the Constructor and Method fields. available is set only after
 * every lookup succeeds, and each public method checks isLoaded first, so none of those fields is
 * used while it is false. Capability calls wrap the gun stack in a fresh GunMagazineCapability
 * each time. Family and split-reload checks are static invocations with a null receiver, and the
 * MagazineItem methods are invoked on the stack's item instance. Failures inside calls become
 * false, zero, EMPTY or a debug log.
 */
package com.brarira.taczeject.compat;

import com.brarira.taczeject.TaczEject;
import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.pojo.data.gun.FeedType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * Real magazine drops through TaCZ Magazines, reached entirely by reflection so
 * the mod is not a dependency.
 *
 * <p>Every call fails soft: when the mod is missing, its API is not recognised
 * or a reflective call throws, the methods return their empty result.
 */
public final class TaczMagazinesCompat {

    /**
     * Checked against the loaded mod list before any class lookup, so none of the mod's classes is
     * loaded when it is absent.
     */
    public static final String MOD_ID = "taczmagazines";

    /**
     * Prefix for every class name that resolve looks up.
     */
    private static final String PKG = "com.brarira.taczmagazines.";

    /**
     * resolved is set before the work starts, so an unrecognised API is logged once and never
     * retried, and available stays false.
     */
    private static boolean resolved;
    private static boolean available;

    // GunMagazineCapability(ItemStack)
    private static Constructor<?> capCtor;
    private static Method capHas;
    private static Method capGet;
    private static Method capClear;

    // MagazineFamilySystem / SplitReloadGuns
    private static Method familyForGun;
    private static Method splitReload;
    private static Method hasUsableMagazine;

    // MagazineItem
    private static Method magSetAmmoCount;
    private static Method magSetAmmoId;
    private static Method magGetAmmoCount;
    private static Class<?> magazineItemClass;

    private TaczMagazinesCompat() {
    }

    /**
     * Cheap after the first call, because resolve returns at once when resolved is set.
     */
    public static boolean isLoaded() {
        resolve();
        return available;
    }

    /**
     * Resolve the classes once, tolerating their absence.
     */
    private static synchronized void resolve() {
        if (resolved) return;
        resolved = true;
        if (!ModList.get().isLoaded(MOD_ID)) return;

        try {
            // Class.forName with one argument uses this class's loader and initialises the class
            // it finds.
            Class<?> cap = Class.forName(PKG + "capability.GunMagazineCapability");
            capCtor = cap.getConstructor(ItemStack.class);
            capHas = cap.getMethod("hasMagazine");
            capGet = cap.getMethod("getStoredMagazine");
            capClear = cap.getMethod("clearMagazine");

            familyForGun = Class.forName(PKG + "magazine.MagazineFamilySystem")
                    .getMethod("getFamilyForGun", ResourceLocation.class);

            Class<?> split = Class.forName(PKG + "magazine.SplitReloadGuns");
            splitReload = split.getMethod("isSplitReload", ItemStack.class);
            hasUsableMagazine = split.getMethod("hasUsableMagazine",
                    LivingEntity.class, ItemStack.class);

            magazineItemClass = Class.forName(PKG + "item.MagazineItem");
            magSetAmmoCount = magazineItemClass.getMethod("setAmmoCount", ItemStack.class, int.class);
            magSetAmmoId = magazineItemClass.getMethod("setAmmoId", ItemStack.class, ResourceLocation.class);
            magGetAmmoCount = magazineItemClass.getMethod("getAmmoCount", ItemStack.class);

            // Reached only when every lookup above succeeded; a partial resolution can leave some
            // fields set while available stays false.
            available = true;
        } catch (ReflectiveOperationException | LinkageError e) {
            // installed, but with an API we do not recognise: carry on without real magazine drops
            TaczEject.LOGGER.warn(
                    "TaCZ Magazines is installed but its API was not recognised; real magazine drops are disabled", e);
        }
    }

    /**
     * Whether this gun should do a real magazine drop instead of generic debris.
     */
    public static boolean managesGun(ItemStack gun) {
        // Non-gun items and an absent mod both answer false without any reflection.
        if (!isLoaded() || !(gun.getItem() instanceof IGun iGun)) return false;
        try {
            ResourceLocation gunId = iGun.getGunId(gun);

            // only magazine-fed guns
            boolean magFed = TimelessAPI.getCommonGunIndex(gunId)
                    .map(i -> i.getGunData().getReloadData().getType() == FeedType.MAGAZINE)
                    .orElse(false);
            // magFed is false both for other feed types and for gun ids that have no common index.
            if (!magFed) return false;

            // the gun needs a magazine family
            if (familyForGun.invoke(null, gunId) == null) return false;

            // split-reload guns are left out
            return !(boolean) splitReload.invoke(null, gun);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any reflective or runtime failure, including a null unboxed as a boolean, counts as
            // not managed.
            return false;
        }
    }

    /**
     * Whether a magazine is currently stored in the gun.
     */
    public static boolean hasMagazine(ItemStack gun) {
        if (!isLoaded()) return false;
        try {
            // A new capability wrapper is built around the gun stack for each query; any failure
            // reads as no magazine.
            return (boolean) capHas.invoke(capCtor.newInstance(gun));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /**
     * The magazine currently stored in the gun, empty when there is none.
     */
    public static ItemStack getStoredMagazine(ItemStack gun) {
        if (!isLoaded()) return ItemStack.EMPTY;
        try {
            // The invoke result is cast to ItemStack; any failure gives EMPTY.
            return (ItemStack) capGet.invoke(capCtor.newInstance(gun));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Removes the stored magazine through a fresh capability wrapper; failures are only logged at
     * debug level, so callers cannot tell whether the magazine was cleared.
     */
    public static void clearMagazine(ItemStack gun) {
        if (!isLoaded()) return;
        try {
            capClear.invoke(capCtor.newInstance(gun));
        } catch (ReflectiveOperationException | RuntimeException e) {
            TaczEject.LOGGER.debug("clearMagazine failed", e);
        }
    }

    /**
     * Whether the shooter has a usable magazine to reload this gun with.
     */
    public static boolean hasReplacementMagazine(LivingEntity shooter, ItemStack gun) {
        // Checked before the creative shortcut, so without the mod even creative players get
        // false.
        if (!isLoaded()) return false;

        // creative players always count as having one
        if (shooter instanceof Player p && p.getAbilities().instabuild) return true;

        try {
            return (boolean) hasUsableMagazine.invoke(null, shooter, gun);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Whether the stack's item is a TaCZ Magazines magazine item.
     */
    public static boolean isMagazineItem(ItemStack stack) {
        // isLoaded is evaluated first, so magazineItemClass is read only after resolution
        // succeeded.
        return isLoaded() && magazineItemClass.isInstance(stack.getItem());
    }

    /**
     * Stacks that are not magazine items are left untouched. A non-positive count and the empty
     * ammo id both normalise to count 0 with the empty id: writeAmmo(mag, 0, id) and
     * writeAmmo(mag, 30, EMPTY_AMMO_ID) store the same result. Otherwise the id is written before
     * the count.
     */
    public static void writeAmmo(ItemStack magazine, int ammo, ResourceLocation ammoId) {
        if (!isMagazineItem(magazine)) return;
        try {
            Object item = magazine.getItem();
            if (ammo <= 0 || DefaultAssets.EMPTY_AMMO_ID.equals(ammoId)) {
                magSetAmmoCount.invoke(item, magazine, 0);
                magSetAmmoId.invoke(item, magazine, DefaultAssets.EMPTY_AMMO_ID);
            } else {
                magSetAmmoId.invoke(item, magazine, ammoId);
                magSetAmmoCount.invoke(item, magazine, ammo);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            TaczEject.LOGGER.debug("writeAmmo failed", e);
        }
    }

    /**
     * Returns 0 for non-magazine stacks, when the mod is unavailable, or when the call fails, so a
     * 0 does not tell an empty magazine from an error.
     */
    public static int getAmmoCount(ItemStack magazine) {
        if (!isMagazineItem(magazine)) return 0;
        try {
            return (int) magGetAmmoCount.invoke(magazine.getItem(), magazine);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }
}
