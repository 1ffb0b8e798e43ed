// Stand-in for Minecraft's render code (not the real game): records the vertices given to it.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public class BufferBuilder implements VertexConsumer {
    public final List<Vector3f> positions = new ArrayList<>();
    public int light;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        positions.add(new Vector3f(x, y, z));
        return this;
    }

    @Override
    public VertexConsumer setColor(float r, float g, float b, float a) { return this; }

    @Override
    public VertexConsumer setUv(float u, float v) { return this; }

    @Override
    public VertexConsumer setOverlay(int overlay) { return this; }

    @Override
    public VertexConsumer setLight(int light) {
        this.light = light;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) { return this; }
}
