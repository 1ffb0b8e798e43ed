// Stand-in for TaCZ (not the real mod): gun numbers as changed by attachments; the magazine extension level is kept
// in the gun stack's tag.
package com.tacz.guns.util;

import com.tacz.guns.resource.pojo.data.gun.GunData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class AttachmentDataUtils {
    public static final String MAG_EXTEND_LEVEL_TAG = "MagExtendLevel";
    public static final int MAX_MAG_EXTEND_LEVEL = 3;

    private AttachmentDataUtils() {
    }

    /** The extended-magazine level (0 = standard, up to 3) fitted to the gun. */
    public static int getMagExtendLevel(ItemStack gun, GunData gunData) {
        CompoundTag tag = gun.getTag();
        if (tag == null || !tag.contains(MAG_EXTEND_LEVEL_TAG)) {
            return 0;
        }
        return Math.max(0, Math.min(MAX_MAG_EXTEND_LEVEL, tag.getInt(MAG_EXTEND_LEVEL_TAG)));
    }

    /** Magazine capacity with the fitted extension: the gun data's amount for that level, else the base amount. */
    public static int getAmmoCountWithAttachment(ItemStack gun, GunData gunData) {
        int level = getMagExtendLevel(gun, gunData);
        int[] extended = gunData.getExtendedMagAmmoAmount();
        if (level <= 0 || extended == null || extended.length == 0) {
            return gunData.getAmmoAmount();
        }
        return extended[Math.min(level, extended.length) - 1];
    }
}
