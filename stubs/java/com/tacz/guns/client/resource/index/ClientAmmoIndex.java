// Stand-in for TaCZ (not the real mod): an ammo's client resources.
package com.tacz.guns.client.resource.index;

import com.tacz.guns.client.model.BedrockAmmoModel;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class ClientAmmoIndex {
    @Nullable
    private final BedrockAmmoModel shellModel;
    @Nullable
    private final ResourceLocation shellTextureLocation;

    /**
     * Given directly; TaCZ builds this index from the ammo's display file.
     */
    public ClientAmmoIndex(@Nullable BedrockAmmoModel shellModel, @Nullable ResourceLocation shellTextureLocation) {
        this.shellModel = shellModel;
        this.shellTextureLocation = shellTextureLocation;
    }

    @Nullable
    public BedrockAmmoModel getShellModel() {
        return shellModel;
    }

    @Nullable
    public ResourceLocation getShellTextureLocation() {
        return shellTextureLocation;
    }
}
