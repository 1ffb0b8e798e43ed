// Stand-in for TaCZ (not the real mod): a gun's common data.
package com.tacz.guns.resource.pojo.data.gun;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class GunData {
    private final ResourceLocation ammoId;
    private final int ammoAmount;
    private final Bolt bolt;
    private final float boltActionTime;
    private final ReloadData reloadData;
    /** Magazine capacity at extension levels 1, 2, 3...; null when the gun has no extended magazines. */
    @Nullable
    private int[] extendedMagAmmoAmount;

    /**
     * @param ammoId         the ammo the gun fires
     * @param ammoAmount     base magazine capacity
     * @param bolt           bolt type
     * @param boltActionTime seconds a manual bolt cycle takes
     * @param reloadData     reload settings
     */
    public GunData(ResourceLocation ammoId, int ammoAmount, Bolt bolt, float boltActionTime, ReloadData reloadData) {
        this.ammoId = ammoId;
        this.ammoAmount = ammoAmount;
        this.bolt = bolt;
        this.boltActionTime = boltActionTime;
        this.reloadData = reloadData;
    }

    /** Host set-up: capacities at extension levels 1, 2, 3... */
    public GunData setExtendedMagAmmoAmount(@Nullable int... amounts) {
        this.extendedMagAmmoAmount = amounts == null ? null : amounts.clone();
        return this;
    }

    @Nullable
    public int[] getExtendedMagAmmoAmount() {
        return extendedMagAmmoAmount;
    }

    public ResourceLocation getAmmoId() {
        return ammoId;
    }

    public int getAmmoAmount() {
        return ammoAmount;
    }

    public Bolt getBolt() {
        return bolt;
    }

    public float getBoltActionTime() {
        return boltActionTime;
    }

    public ReloadData getReloadData() {
        return reloadData;
    }
}
