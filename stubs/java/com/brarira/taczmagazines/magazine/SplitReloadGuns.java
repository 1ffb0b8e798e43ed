// Stand-in for the TaCZ Magazines mod (not the real mod): split-reload gun ids and the spare-magazine check.
package com.brarira.taczmagazines.magazine;

import com.brarira.taczmagazines.item.MagazineItem;
import com.tacz.guns.api.item.IGun;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class SplitReloadGuns {
    private static final Set<ResourceLocation> SPLIT = new HashSet<>();

    private SplitReloadGuns() {
    }

    public static synchronized void register(ResourceLocation gunId) {
        SPLIT.add(gunId);
    }

    public static synchronized void clear() {
        SPLIT.clear();
    }

    public static synchronized boolean isSplitReload(ItemStack gun) {
        return gun.getItem() instanceof IGun iGun && SPLIT.contains(iGun.getGunId(gun));
    }

    // True when the entity is a player carrying a magazine of the gun's family with ammo in it.
    public static boolean hasUsableMagazine(LivingEntity entity, ItemStack gun) {
        if (!(gun.getItem() instanceof IGun iGun) || !(entity instanceof Player player)) return false;
        MagazineFamily family = MagazineFamilySystem.getFamilyForGun(iGun.getGunId(gun));
        if (family == null) return false;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.getItem() instanceof MagazineItem mag && family.accepts(mag) && mag.getAmmoCount(stack) > 0) {
                return true;
            }
        }
        return false;
    }
}
