// Stand-in for TaCZ (not the real mod): whether a shader shadow pass is being drawn; false unless the host says so.
package com.tacz.guns.compat.iris;

public final class IrisCompat {
    private static volatile boolean renderShadow;

    private IrisCompat() {
    }

    public static boolean isRenderShadow() {
        return renderShadow;
    }

    /** Host set-up. */
    public static void setRenderShadow(boolean value) {
        renderShadow = value;
    }
}
