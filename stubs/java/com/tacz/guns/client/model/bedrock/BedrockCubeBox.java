// Stand-in for TaCZ (not the real mod): a cube textured with the usual box UV layout.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class BedrockCubeBox implements BedrockCube {
    public final float minX, minY, minZ;
    public final float maxX, maxY, maxZ;
    private final float[][] uv;

    /**
     * @param texU      left of the box's texture area, in texels
     * @param texV      top of the box's texture area, in texels
     * @param x         cube origin relative to the part's pivot, in pixels
     * @param dx        cube size, in pixels
     * @param inflate   grows the cube on every side, in pixels
     * @param mirror    mirrors the texture horizontally
     * @param texWidth  texture width, in texels
     * @param texHeight texture height, in texels
     */
    public BedrockCubeBox(float texU, float texV, float x, float y, float z, float dx, float dy, float dz,
            float inflate, boolean mirror, float texWidth, float texHeight) {
        this.minX = x - inflate;
        this.minY = y - inflate;
        this.minZ = z - inflate;
        this.maxX = x + dx + inflate;
        this.maxY = y + dy + inflate;
        this.maxZ = z + dz + inflate;
        float u = texU, v = texV;
        float[][] px = new float[6][];
        px[DOWN] = new float[]{u + dz + dx, v, u + dz + dx + dx, v + dz};
        px[UP] = new float[]{u + dz, v, u + dz + dx, v + dz};
        px[WEST] = new float[]{u, v + dz, u + dz, v + dz + dy};
        px[NORTH] = new float[]{u + dz, v + dz, u + dz + dx, v + dz + dy};
        px[EAST] = new float[]{u + dz + dx, v + dz, u + dz + dx + dz, v + dz + dy};
        px[SOUTH] = new float[]{u + dz + dx + dz, v + dz, u + dz + dx + dz + dx, v + dz + dy};
        if (mirror) {
            float[] w = px[WEST];
            px[WEST] = px[EAST];
            px[EAST] = w;
        }
        this.uv = new float[6][];
        for (int i = 0; i < 6; i++) {
            float[] p = px[i];
            float u0 = p[0] / texWidth, u1 = p[2] / texWidth;
            this.uv[i] = mirror
                    ? new float[]{u1, p[1] / texHeight, u0, p[3] / texHeight}
                    : new float[]{u0, p[1] / texHeight, u1, p[3] / texHeight};
        }
    }

    @Override
    public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
            float red, float green, float blue, float alpha) {
        BedrockCube.emitBox(pose, consumer, light, overlay, red, green, blue, alpha,
                minX, minY, minZ, maxX, maxY, maxZ, uv);
    }
}
