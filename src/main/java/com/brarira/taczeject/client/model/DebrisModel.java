/*
 * Holds a detached model in one of two forms: Bedrock parts, each with its rest transform baked
 * into fixed matrices, or a Drawer callback. Either form comes with an axis-aligned box in block
 * units. build() walks part trees once, accumulating rest transforms on a PoseStack, recording
 * each part that has cubes, and growing the box from every cube corner. render() shifts by -center
 * so the box centre sits at the origin, then draws each part with its baked matrices multiplied
 * onto the caller's current pose.
 */
package com.brarira.taczeject.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockCubePerFace;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A detached model for debris, built from Bedrock parts or from a custom drawer.
 */
public final class DebrisModel {

    /**
     * pose and normal are copies taken during collection, so later pushes and pops do not change
     * them.
     */
    private record Entry(BedrockPart part, Matrix4f pose, Matrix3f normal) {}

    /**
     * Draws a mesh that isn't made of Bedrock cubes.
     */
    @FunctionalInterface
    public interface Drawer {
        void draw(PoseStack poseStack, VertexConsumer consumer, int light, int overlay);
    }

    private final List<Entry> entries;
    @Nullable
    private final Drawer drawer;
    public final Vector3f center;
    public final Vector3f half;

    private DebrisModel(List<Entry> entries, @Nullable Drawer drawer, Vector3f min, Vector3f max) {
        this.entries = entries;
        this.drawer = drawer;
        this.center = new Vector3f(min).add(max).mul(0.5f);
        this.half = new Vector3f(max).sub(min).mul(0.5f);
    }

    /**
     * build returns an empty model when no part with cubes was collected.
     */
    public boolean isEmpty() {
        return entries.isEmpty() && drawer == null;
    }

    public static DebrisModel ofMesh(Drawer drawer, Vector3f min, Vector3f max) {
        return new DebrisModel(List.of(), drawer, min, max);
    }

    /**
     * Build a model from the given roots, keeping only the parts {@code skip} lets through.
     *
     * @param includeAncestors also apply the rest transforms of each root's ancestors.
     */
    public static DebrisModel build(List<BedrockPart> roots, boolean includeAncestors, Predicate<BedrockPart> skip) {
        List<Entry> entries = new ArrayList<>();
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        for (BedrockPart root : roots) {
            PoseStack ps = new PoseStack();
            if (includeAncestors) {
                List<BedrockPart> chain = new ArrayList<>();
                // Inserting at index 0 orders the chain from the outermost ancestor inward, so
                // transforms compose top-down. The root's own rest transform is applied later, in
                // collect.
                for (BedrockPart p = root.getParent(); p != null; p = p.getParent()) chain.add(0, p);
                for (BedrockPart p : chain) applyRest(ps, p);
            }
            collect(root, ps, skip, entries, min, max);
        }
        // min.x > max.x means no corner was recorded, for example when every cube is of an
        // unhandled type. The fallback box spans 0 to 0.05, giving a center and half of 0.025.
        if (entries.isEmpty() || min.x > max.x) return new DebrisModel(List.of(), null, new Vector3f(), new Vector3f(0.05f));
        return new DebrisModel(entries, null, min, max);
    }

    private static void collect(BedrockPart part, PoseStack ps, Predicate<BedrockPart> skip,
                                List<Entry> out, Vector3f min, Vector3f max) {
        // Returning before the child loop drops the part's whole subtree.
        if (skip.test(part)) return;
        ps.pushPose();
        applyRest(ps, part);

        if (!part.cubes.isEmpty()) {
            // Copied because ps.last() keeps changing as children push and pop.
            Matrix4f pose = new Matrix4f(ps.last().pose());
            out.add(new Entry(part, pose, new Matrix3f(ps.last().normal())));

            Vector3f v = new Vector3f();
            // Cubes of other types are left out of the bounds, but the entry was already added, so
            // compile still draws them.
            for (Object cubeObj : part.cubes) {
                float x0, y0, z0, x1, y1, z1;
                if (cubeObj instanceof BedrockCubeBox b) {
                    x0 = b.minX; y0 = b.minY; z0 = b.minZ; x1 = b.maxX; y1 = b.maxY; z1 = b.maxZ;
                } else if (cubeObj instanceof BedrockCubePerFace b) {
                    x0 = b.minX; y0 = b.minY; z0 = b.minZ; x1 = b.maxX; y1 = b.maxY; z1 = b.maxZ;
                } else {
                    continue;
                }
                // The bits of i choose min or max on each axis; for example, i = 5 (binary 101)
                // gives (x1, y0, z1). Dividing by 16 turns pixel units into blocks, so 8 becomes
                // 0.5.
                for (int i = 0; i < 8; i++) {
                    v.set((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1).div(16f);
                    pose.transformPosition(v);
                    min.min(v);
                    max.max(v);
                }
            }
        }

        for (BedrockPart child : part.children) collect(child, ps, skip, out, min, max);
        ps.popPose();
    }

    /** A node's rest transform. */
    private static void applyRest(PoseStack ps, BedrockPart p) {
        // Translates by the pivot divided by 16, then rotates about Z, then Y, then X, skipping
        // zero angles.
        ps.translate(p.x / 16f, p.y / 16f, p.z / 16f);
        if (p.getInitRotZ() != 0) ps.mulPose(Axis.ZP.rotation(p.getInitRotZ()));
        if (p.getInitRotY() != 0) ps.mulPose(Axis.YP.rotation(p.getInitRotY()));
        if (p.getInitRotX() != 0) ps.mulPose(Axis.XP.rotation(p.getInitRotX()));
    }

    /**
     * Shared scratch matrices into which render saves the caller's pose before overwriting it.
     */
    private static final Matrix4f BASE_POSE = new Matrix4f();
    private static final Matrix3f BASE_NORMAL = new Matrix3f();

    /** Draw the model, centred on its origin. */
    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        poseStack.pushPose();
        poseStack.translate(-center.x, -center.y, -center.z);

        // The last pose is overwritten for each entry and then restored, so the caller's stack
        // ends unchanged apart from the push and pop, and the drawer sees only the centring shift.
        PoseStack.Pose base = poseStack.last();
        Matrix4f basePose = BASE_POSE.set(base.pose());
        Matrix3f baseNormal = BASE_NORMAL.set(base.normal());
        for (Entry e : entries) {
            base.pose().set(basePose).mul(e.pose);
            base.normal().set(baseNormal).mul(e.normal);
            // Parts flagged illuminated ignore the sampled light and draw at full brightness.
            int l = e.part.illuminated ? LightTexture.FULL_BRIGHT : light;
            e.part.compile(base, consumer, l, overlay, 1, 1, 1, 1);
        }
        base.pose().set(basePose);
        base.normal().set(baseNormal);

        if (drawer != null) drawer.draw(poseStack, consumer, light, overlay);

        poseStack.popPose();
    }
}
