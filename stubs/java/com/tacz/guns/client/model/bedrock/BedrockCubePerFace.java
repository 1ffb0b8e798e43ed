// Stand-in for TaCZ (not the real mod): a cube with its own texture rectangle per face.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class BedrockCubePerFace implements BedrockCube {
    public final float minX, minY, minZ;
    public final float maxX, maxY, maxZ;
    private final float[][] uv;

    /**
     * @param x      cube origin relative to the part's pivot, in pixels
     * @param dx     cube size, in pixels
     * @param faceUv per face (order DOWN, UP, NORTH, SOUTH, WEST, EAST), {u0, v0, u1, v1} in texture space (0..1);
     *               null entries draw with zero texture coordinates
     */
    public BedrockCubePerFace(float x, float y, float z, float dx, float dy, float dz, float inflate, float[][] faceUv) {
        this.minX = x - inflate;
        this.minY = y - inflate;
        this.minZ = z - inflate;
        this.maxX = x + dx + inflate;
        this.maxY = y + dy + inflate;
        this.maxZ = z + dz + inflate;
        this.uv = new float[6][];
        for (int i = 0; i < 6 && faceUv != null && i < faceUv.length; i++) {
            this.uv[i] = faceUv[i] == null ? null : faceUv[i].clone();
        }
    }

    @Override
    public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
            float red, float green, float blue, float alpha) {
        BedrockCube.emitBox(pose, consumer, light, overlay, red, green, blue, alpha,
                minX, minY, minZ, maxX, maxY, maxZ, uv);
    }
}
