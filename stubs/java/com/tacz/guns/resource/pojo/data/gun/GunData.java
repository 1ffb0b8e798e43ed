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

    /** Magazine capacity at extension levels 1, 2, 3...; null, as the host's guns have no extended magazines. */
    @Nullable
    public int[] getExtendedMagAmmoAmount() {
        return null;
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
