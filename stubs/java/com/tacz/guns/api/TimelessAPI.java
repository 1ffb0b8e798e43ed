// Stand-in for TaCZ (not the real mod): static look-ups of gun and ammo data, backed by maps the host fills.
package com.tacz.guns.api;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientAmmoIndex;
import com.tacz.guns.client.resource.index.ClientGunIndex;
import com.tacz.guns.resource.index.CommonGunIndex;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class TimelessAPI {
    private static final Map<ResourceLocation, CommonGunIndex> COMMON_GUNS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, ClientGunIndex> CLIENT_GUNS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, GunDisplayInstance> DISPLAYS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, ClientAmmoIndex> CLIENT_AMMO = new ConcurrentHashMap<>();

    private TimelessAPI() {
    }

    public static Optional<ClientGunIndex> getClientGunIndex(@Nullable ResourceLocation gunId) {
        return gunId == null ? Optional.empty() : Optional.ofNullable(CLIENT_GUNS.get(gunId));
    }

    public static Optional<CommonGunIndex> getCommonGunIndex(@Nullable ResourceLocation gunId) {
        return gunId == null ? Optional.empty() : Optional.ofNullable(COMMON_GUNS.get(gunId));
    }

    /** The display of the gun in the stack, found through the stack's gun id. */
    public static Optional<GunDisplayInstance> getGunDisplay(ItemStack stack) {
        if (stack == null || !(stack.getItem() instanceof IGun gun)) {
            return Optional.empty();
        }
        ResourceLocation gunId = gun.getGunId(stack);
        return gunId == null ? Optional.empty() : Optional.ofNullable(DISPLAYS.get(gunId));
    }

    public static Optional<ClientAmmoIndex> getClientAmmoIndex(@Nullable ResourceLocation ammoId) {
        return ammoId == null ? Optional.empty() : Optional.ofNullable(CLIENT_AMMO.get(ammoId));
    }

    /** Host set-up: registers (or, for null arguments, removes) the parts of a gun. */
    public static void registerGun(ResourceLocation gunId, @Nullable CommonGunIndex common,
            @Nullable ClientGunIndex client, @Nullable GunDisplayInstance display) {
        put(COMMON_GUNS, gunId, common);
        put(CLIENT_GUNS, gunId, client);
        put(DISPLAYS, gunId, display);
    }

    /** Host set-up: registers (or, for null, removes) an ammo's client index. */
    public static void registerAmmo(ResourceLocation ammoId, @Nullable ClientAmmoIndex client) {
        put(CLIENT_AMMO, ammoId, client);
    }

    public static void clear() {
        COMMON_GUNS.clear();
        CLIENT_GUNS.clear();
        DISPLAYS.clear();
        CLIENT_AMMO.clear();
    }

    private static <T> void put(Map<ResourceLocation, T> map, ResourceLocation id, @Nullable T value) {
        if (value == null) {
            map.remove(id);
        } else {
            map.put(id, value);
        }
    }
}
