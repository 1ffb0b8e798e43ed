// Stand-in for TaCZ (not the real mod): a bone of a bedrock model, with its cubes and child bones.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.joml.Quaternionf;

/**
 * The pivot (x, y, z) is in pixels (1/16 block) relative to the parent; rotations are in radians; offsets are in
 * blocks, added before the pivot; scales multiply after the rotation. Animation writes the offsets, the
 * additional rotation and the scales; {@link #resetPose} puts them back to rest.
 */
public class BedrockPart {
    @Nullable
    public final String name;
    public final List<BedrockCube> cubes = new ArrayList<>();
    public final List<BedrockPart> children = new ArrayList<>();
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float offsetX, offsetY, offsetZ;
    public float xScale = 1, yScale = 1, zScale = 1;
    /** Applied after the Z, Y, X rotations; animation rotations go here. */
    public final Quaternionf additionalQuaternion = new Quaternionf();
    public boolean visible = true;
    /** Drawn at full brightness, ignoring the light it is given. */
    public boolean illuminated;
    @Nullable
    private BedrockPart parent;

    public BedrockPart(@Nullable String name) {
        this.name = name;
    }

    /** Host set-up: pivot in pixels, relative to the parent. */
    public BedrockPart setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public float getInitRotX() {
        return 0;
    }

    public float getInitRotY() {
        return 0;
    }

    public float getInitRotZ() {
        return 0;
    }

    /** Host set-up: adds a child bone and makes this its parent. */
    public BedrockPart addChild(BedrockPart child) {
        if (child.parent != null) {
            child.parent.children.remove(child);
        }
        child.parent = this;
        children.add(child);
        return this;
    }

    /** Host set-up. */
    public BedrockPart addCube(BedrockCube cube) {
        cubes.add(cube);
        return this;
    }

    @Nullable
    public BedrockPart getParent() {
        return parent;
    }

    /** Puts rotation, offsets, additional rotation and scale back to the rest pose. */
    public void resetPose() {
        xRot = yRot = zRot = 0;
        offsetX = offsetY = offsetZ = 0;
        xScale = yScale = zScale = 1;
        additionalQuaternion.identity();
    }

    /** Moves the stack into this part's space: offset, pivot, Z/Y/X rotation, additional rotation, scale. */
    public void translateAndRotateAndScale(PoseStack poseStack) {
        if (offsetX != 0 || offsetY != 0 || offsetZ != 0) {
            poseStack.translate(offsetX, offsetY, offsetZ);
        }
        poseStack.translate(x / 16f, y / 16f, z / 16f);
        if (zRot != 0) {
            poseStack.mulPose(new Quaternionf().rotationZ(zRot));
        }
        if (yRot != 0) {
            poseStack.mulPose(new Quaternionf().rotationY(yRot));
        }
        if (xRot != 0) {
            poseStack.mulPose(new Quaternionf().rotationX(xRot));
        }
        if (additionalQuaternion.x != 0 || additionalQuaternion.y != 0 || additionalQuaternion.z != 0
                || additionalQuaternion.w != 1) {
            poseStack.mulPose(new Quaternionf(additionalQuaternion));
        }
        if (xScale != 1 || yScale != 1 || zScale != 1) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }

    /**
     * Emits this part's own cubes (24 vertices each) under the given pose, which should already be this part's
     * pose. Children are not drawn here, as each has a pose of its own: callers walk the tree (see
     * {@link BedrockModel#renderPart}).
     */
    public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
            float red, float green, float blue, float alpha) {
        for (BedrockCube cube : cubes) {
            cube.compile(pose, consumer, light, overlay, red, green, blue, alpha);
        }
    }
}
