// Stand-in for NeoForge (not the real loader): environment facts; the host sets dist before constructing mods.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Physical side; host-settable, defaults to the client distribution. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
