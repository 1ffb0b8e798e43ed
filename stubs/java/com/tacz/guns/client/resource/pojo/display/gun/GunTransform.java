// Stand-in for TaCZ (not the real mod): display transforms of a gun.
package com.tacz.guns.client.resource.pojo.display.gun;

public class GunTransform {
    private final ScaleTransform scale;

    public GunTransform(ScaleTransform scale) {
        this.scale = scale;
    }

    public ScaleTransform getScale() {
        return scale;
    }
}
