// Stand-in for the TaCZ Magazines mod (not the real mod): maps gun ids to magazine families.
package com.brarira.taczmagazines.magazine;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public final class MagazineFamilySystem {
    private static final Map<ResourceLocation, MagazineFamily> BY_GUN = new HashMap<>();

    private MagazineFamilySystem() {
    }

    public static synchronized void register(MagazineFamily family, ResourceLocation... gunIds) {
        for (ResourceLocation gunId : gunIds) {
            BY_GUN.put(gunId, family);
        }
    }

    @Nullable
    public static synchronized MagazineFamily getFamilyForGun(ResourceLocation gunId) {
        return BY_GUN.get(gunId);
    }

    public static synchronized void clear() {
        BY_GUN.clear();
    }
}
