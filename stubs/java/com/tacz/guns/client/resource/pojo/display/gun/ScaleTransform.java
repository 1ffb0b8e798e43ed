// Stand-in for TaCZ (not the real mod): display scales of a gun.
package com.tacz.guns.client.resource.pojo.display.gun;

import javax.annotation.Nullable;

import org.joml.Vector3f;

public class ScaleTransform {
    @Nullable
    private final Vector3f thirdPerson;

    public ScaleTransform(@Nullable Vector3f thirdPerson) {
        this.thirdPerson = thirdPerson;
    }

    @Nullable
    public Vector3f getThirdPerson() {
        return thirdPerson;
    }
}
