// Stand-in for Minecraft's math code (not the real game): rotations about the unit axes.
package com.mojang.math;

import org.joml.Quaternionf;

public interface Axis {
    Axis XP = a -> new Quaternionf().rotationX(a);
    Axis YP = a -> new Quaternionf().rotationY(a);
    Axis ZP = a -> new Quaternionf().rotationZ(a);

    Quaternionf rotation(float radians);
}
