// Stand-in for TaCZ (not the real mod): whether a shader shadow pass is being drawn; the host draws none.
package com.tacz.guns.compat.iris;

public final class IrisCompat {
    private IrisCompat() {
    }

    public static boolean isRenderShadow() {
        return false;
    }
}
