// Stand-in for TaCZ (not the real mod): a plain gun item keeping its gun id and ammo count in the stack's tag.
package com.tacz.guns.item;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.item.IGun;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ModernKineticGunItem extends Item implements IGun {
    public static final String GUN_ID_TAG = "GunId";
    public static final String AMMO_COUNT_TAG = "GunCurrentAmmoCount";

    /**
     * Takes the item's id, where the game's Item constructor takes Item.Properties and the id
     * comes from the registry.
     */
    public ModernKineticGunItem(ResourceLocation id) {
        super(id);
    }

    @Override
    public ResourceLocation getGunId(ItemStack gun) {
        CompoundTag tag = gun.getTag();
        if (tag == null || !tag.contains(GUN_ID_TAG)) {
            return DefaultAssets.EMPTY_GUN_ID;
        }
        return ResourceLocation.parse(tag.getString(GUN_ID_TAG));
    }

    @Override
    public void setGunId(ItemStack gun, @Nullable ResourceLocation gunId) {
        if (gunId == null) {
            CompoundTag tag = gun.getTag();
            if (tag != null) {
                tag.remove(GUN_ID_TAG);
            }
            return;
        }
        gun.getOrCreateTag().putString(GUN_ID_TAG, gunId.toString());
    }

    @Override
    public int getCurrentAmmoCount(ItemStack gun) {
        CompoundTag tag = gun.getTag();
        if (tag == null || !tag.contains(AMMO_COUNT_TAG)) {
            return 0;
        }
        return tag.getInt(AMMO_COUNT_TAG);
    }

    @Override
    public void setCurrentAmmoCount(ItemStack gun, int ammoCount) {
        gun.getOrCreateTag().putInt(AMMO_COUNT_TAG, Math.max(0, ammoCount));
    }
}
