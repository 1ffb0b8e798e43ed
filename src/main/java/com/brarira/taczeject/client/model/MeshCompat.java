/*
 * Builds debris renderers for gun models from an optional mesh-loading mod whose classes are
 * reached only through reflection. meshOf is the single gate: it checks the model's class-name
 * prefix and reads the mesh field, which is cached per class in FIELDS. The first time it sees a
 * mesh, it also resolves the polygon-mesh field and two methods into static fields that build and
 * the render lambda later use. build walks the part tree with collect, pairing each named part's
 * mesh list with its rest pose and growing a shared bounds array, then wraps both lists in a
 * DebrisModel. Any reflective failure goes through disable, which sets broken so every later call
 * bails out.
 */
package com.brarira.taczeject.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brarira.taczeject.TaczEject;
import com.brarira.taczeject.client.anim.GunRig;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders TaCZ Mesh Loader models on dropped parts.
 *
 * <p>Mesh Loader is reached only by reflection, by class, field and method name.
 * Model classes are recognised by their package, and the field lookup walks the
 * class hierarchy, cached per model class.
 *
 * <p>Any reflection failure permanently disables the support; {@link #build}
 * then returns null.
 */
public final class MeshCompat {

    private static final String PACKAGE = "com.example.taczmeshloader.";

    /**
     * Maps each concrete model class to its resolved polyMeshModel field; if findField throws
     * inside computeIfAbsent nothing is stored, and the exception reaches the catch in meshOf.
     */
    private static final Map<Class<?>, Field> FIELDS = new ConcurrentHashMap<>();

    /**
     * Volatile so that a failure seen on one thread stops later calls on others; this class only
     * ever sets it to true.
     */
    private static volatile boolean broken;

    // PolyMesh members, resolved from the first polygon mesh encountered
    @Nullable private static Field meshMap;
    @Nullable private static Method expandBounds;
    @Nullable private static Method compile;

    private MeshCompat() {
    }

    /**
     * Whether this model is a mesh-loader model holding a mesh, and the support is still enabled.
     */
    public static boolean isMeshModel(Object model) {
        // On the first true result this also resolves the polygon-mesh members, so a later build
        // can rely on them being set.
        return meshOf(model) != null;
    }

    /**
     * Reflect the mesh out of a mesh model, or null if it is not one.
     */
    @Nullable
    private static Object meshOf(Object model) {
        // The cheap class-name check runs before any reflection, so unrelated models never touch
        // FIELDS.
        if (broken || !model.getClass().getName().startsWith(PACKAGE)) {
            return null;
        }

        try {
            Field f = FIELDS.computeIfAbsent(model.getClass(), c -> findField(c, "polyMeshModel"));
            Object mesh = f.get(model);

            // compile is assigned last of the three, so it is non-null only once every lookup
            // below has succeeded, and it serves as the already-resolved flag.
            if (mesh != null && compile == null) {
                meshMap = findField(mesh.getClass(), "meshMap");
                // Loads PolyMesh through the mesh's own class loader without initialising it, so
                // the methods come from the same class the mesh instance was made from.
                Class<?> poly = Class.forName(PACKAGE + "core.PolyMesh", false,
                        mesh.getClass().getClassLoader());
                expandBounds = poly.getMethod("expandBounds", Matrix4f.class, float[].class);
                compile = poly.getMethod("compileConsumerDoubleSided",
                        PoseStack.Pose.class, VertexConsumer.class, int.class, int.class,
                        float.class, float.class, float.class, float.class);
            }

            return mesh;
        } catch (ReflectiveOperationException | RuntimeException e) {
            disable(e);
            return null;
        }
    }

    /** getDeclaredField does not see superclass fields, so walk the hierarchy. */
    private static Field findField(Class<?> c, String name) {
        // Starts at the concrete class and stops at the first declaration found, so a subclass
        // field of the same name hides one further up.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Unchecked so it passes out of computeIfAbsent; meshOf catches it as a RuntimeException
        // and disables support.
        throw new IllegalStateException("no " + name + " field in " + c.getName());
    }

    private static void disable(Exception e) {
        broken = true;
        TaczEject.LOGGER.warn("TaCZ Mesh Loader support disabled: {}", e.toString());
    }

    /**
     * Prepare a mesh model's debris renderer, or null when it cannot be done.
     *
     * <p>The meshes of every part under {@code roots} are collected into a flat list together
     * with each part's rest transform from {@link GunRig}. Bounds are computed from the same
     * rest-posed geometry that is drawn. Parts matching {@code skip}, and their children, are
     * left out.
     */
    @Nullable
    public static DebrisModel build(Object model, List<BedrockPart> roots, Predicate<BedrockPart> skip) {
        Object mesh = meshOf(model);
        if (mesh == null) return null;

        List<List<?>> meshes = new ArrayList<>();
        List<Matrix4f> poses = new ArrayList<>();
        // The min corner is in slots 0 to 2 and the max corner in slots 3 to 5, seeded inverted so
        // any expandBounds call overwrites them; if nothing expands them, bounds[0] stays above
        // bounds[3].
        float[] bounds = {
                Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY
        };

        try {
            Map<?, ?> map = (Map<?, ?>) meshMap.get(mesh);
            for (BedrockPart root : roots) {
                collect(root, map, skip, meshes, poses, bounds);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            disable(e);
            return null;
        }

        // Returns null when no named part had meshes or when the bounds were never grown.
        if (meshes.isEmpty() || bounds[0] > bounds[3]) return null;

        // Mesh coordinates are in sixteenths of a block; for example, a min x of -8 and a max x of
        // 8 become -0.5 and 0.5.
        Vector3f min = new Vector3f(bounds[0], bounds[1], bounds[2]).div(16);
        Vector3f max = new Vector3f(bounds[3], bounds[4], bounds[5]).div(16);

        return DebrisModel.ofMesh((poseStack, consumer, light, overlay) -> {
            // Checked once per draw, so a failure disables all later frames of every debris model
            // built here.
            if (broken) return;

            // collect filled meshes and poses in step, so index i pairs a part's mesh list with
            // that part's pose.
            for (int i = 0; i < meshes.size(); i++) {
                poseStack.pushPose();

                Matrix4f pose = poses.get(i);
                // Both the position matrix and the normal matrix are multiplied by the part pose;
                // the normal uses the pose's upper-left 3x3.
                poseStack.last().pose().mul(pose);
                poseStack.last().normal().mul(new Matrix3f(pose));

                try {
                    for (Object m : meshes.get(i)) {
                        compile.invoke(m, poseStack.last(), consumer, light, overlay,
                                1f, 1f, 1f, 1f);
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    disable(e);
                }

                // Runs even after a failed invoke, which keeps pushPose and popPose balanced.
                poseStack.popPose();
            }
        }, min, max);
    }

    private static void collect(BedrockPart part, Map<?, ?> map, Predicate<BedrockPart> skip,
                                List<List<?>> meshes, List<Matrix4f> poses, float[] bounds)
            throws ReflectiveOperationException {
        // Returning before the recursion prunes the whole subtree of a skipped part.
        if (skip.test(part)) return;

        // Parts are matched to meshes by name; an unnamed part, a missing key, a non-list value or
        // an empty list adds nothing, but the part's children are still visited.
        if (part.name != null && map.get(part.name) instanceof List<?> list && !list.isEmpty()) {
            Matrix4f pose = GunRig.restFromRoot(part);
            for (Object m : list) {
                expandBounds.invoke(m, pose, bounds);
            }
            meshes.add(list);
            poses.add(pose);
        }

        for (BedrockPart child : part.children) {
            collect(child, map, skip, meshes, poses, bounds);
        }
    }
}
