// Stand-in for TaCZ (not the real mod): an item that is a gun, with its id and ammo count kept in the stack.
package com.tacz.guns.api.item;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IGun {
    /** The gun id stored in the stack. */
    ResourceLocation getGunId(ItemStack gun);

    /** Host set-up: stores the gun id in the stack. */
    void setGunId(ItemStack gun, @Nullable ResourceLocation gunId);

    /** Rounds currently loaded. */
    int getCurrentAmmoCount(ItemStack gun);

    void setCurrentAmmoCount(ItemStack gun, int ammoCount);
}
