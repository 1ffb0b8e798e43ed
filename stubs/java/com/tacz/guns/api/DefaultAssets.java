// Stand-in for TaCZ (not the real mod): well-known asset ids.
package com.tacz.guns.api;

import net.minecraft.resources.ResourceLocation;

public final class DefaultAssets {
    /** Ammo id meaning "no ammo". */
    public static final ResourceLocation EMPTY_AMMO_ID = ResourceLocation.fromNamespaceAndPath("tacz", "empty");
    /** Gun id reported by a gun stack that has no gun id stored. */
    public static final ResourceLocation EMPTY_GUN_ID = ResourceLocation.fromNamespaceAndPath("tacz", "empty");

    private DefaultAssets() {
    }
}
