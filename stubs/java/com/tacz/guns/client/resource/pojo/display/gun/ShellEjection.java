// Stand-in for TaCZ (not the real mod): how a gun throws out its spent shells.
package com.tacz.guns.client.resource.pojo.display.gun;

import org.joml.Vector3f;

public class ShellEjection {
    private final Vector3f initialVelocity;
    private final Vector3f randomVelocity;
    private final Vector3f angularVelocity;
    private final float livingTime;

    /**
     * @param initialVelocity base velocity, blocks per second, in the gun file's axes (x and y point opposite to the
     *                        shell bone's render axes)
     * @param randomVelocity  per axis, up to this much is added to the initial velocity
     * @param angularVelocity spin, degrees per second, same axes as the velocity
     * @param livingTime      seconds a shell stays drawn
     */
    public ShellEjection(Vector3f initialVelocity, Vector3f randomVelocity, Vector3f angularVelocity, float livingTime) {
        this.initialVelocity = initialVelocity;
        this.randomVelocity = randomVelocity;
        this.angularVelocity = angularVelocity;
        this.livingTime = livingTime;
    }

    public Vector3f getInitialVelocity() {
        return initialVelocity;
    }

    public Vector3f getRandomVelocity() {
        return randomVelocity;
    }

    public Vector3f getAngularVelocity() {
        return angularVelocity;
    }

    public float getLivingTime() {
        return livingTime;
    }
}
