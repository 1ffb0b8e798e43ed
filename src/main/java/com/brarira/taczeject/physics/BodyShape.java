/*
 * Describes a rigid body as convex support points plus half-extents, from which the constructor
 * derives a bounding radius, a diagonal inverse inertia and the order of axes by size. The box and
 * cylinder factories build the point clouds, fitted picks between them from the extents, and all
 * of them go through the private constructor.
 */
package com.brarira.taczeject.physics;

/** Rigid-body shape: convex support vertices + axis-aligned half-extents. */
public final class BodyShape {
    public final float hx, hy, hz;
    /** bounding-sphere radius of the half-extents */
    public final float radius;
    final float[] points;
    final int pointCount;
    final float invIx, invIy, invIz;
    final int minAxis, midAxis, maxAxis;

    private BodyShape(float hx, float hy, float hz, float[] points, float inertiaScale) {
        // Half-extents below 0.004 are raised to it, keeping the radius and the inertia
        // denominators nonzero.
        this.hx = Math.max(hx, 0.004F);
        this.hy = Math.max(hy, 0.004F);
        this.hz = Math.max(hz, 0.004F);
        this.points = points;
        this.pointCount = points.length / 3;
        // Length of the half-extent vector, e.g. (0.03, 0.04, 0.12) gives 0.13.
        this.radius = (float) Math.sqrt(this.hx * this.hx + this.hy * this.hy + this.hz * this.hz);
        float fx = 2 * this.hx, fy = 2 * this.hy, fz = 2 * this.hz;
        // 12 comes from a box's inertia m(a² + b²)/12 with m = 1; e.g. a cube with half-extent
        // 0.05 gets invIx = 12 / (0.02 × 1.6) = 375.
        // inverse inertia of a unit-mass box, scaled by inertiaScale
        this.invIx = 12.0F / ((fy * fy + fz * fz) * inertiaScale);
        this.invIy = 12.0F / ((fx * fx + fz * fz) * inertiaScale);
        this.invIz = 12.0F / ((fx * fx + fy * fy) * inertiaScale);
        float[] ext = {this.hx, this.hy, this.hz};
        // min keeps the first strictly smallest axis and max the last largest, so equal extents
        // give min 0, max 2, mid 1; (0.1, 0.02, 0.3) gives min 1, max 2, mid 0.
        int min = 0, max = 0;
        for (int i = 1; i < 3; i++) {
            if (ext[i] < ext[min]) min = i;
            if (ext[i] >= ext[max]) max = i;
        }
        // Keeps the two indices distinct so 3 - min - max names the remaining axis.
        if (min == max) max = (min + 2) % 3;
        this.minAxis = min;
        this.maxAxis = max;
        this.midAxis = 3 - min - max;
    }

    float invInertia(int axis) {
        return axis == 0 ? invIx : axis == 1 ? invIy : invIz;
    }

    public float halfExtent(int axis) {
        return axis == 0 ? hx : axis == 1 ? hy : hz;
    }

    /** Rectangular prism: eight corners plus four mid-points around the longest axis. */
    public static BodyShape box(float hx, float hy, float hz) {
        float[] ext = {hx, hy, hz};
        int longest = hx >= hy && hx >= hz ? 0 : hy >= hz ? 1 : 2;
        // Twelve points of three coordinates; the four mid-points lie on the centre plane across
        // the longest axis, ties favouring x, then y.
        float[] pts = new float[36];
        int n = 0;
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sy = -1; sy <= 1; sy += 2)
                for (int sz = -1; sz <= 1; sz += 2) {
                    pts[n++] = sx * hx; pts[n++] = sy * hy; pts[n++] = sz * hz;
                }
        int a = (longest + 1) % 3, b = (longest + 2) % 3;
        for (int sa = -1; sa <= 1; sa += 2)
            for (int sb = -1; sb <= 1; sb += 2) {
                float[] p = new float[3];
                p[longest] = 0;
                p[a] = sa * ext[a];
                p[b] = sb * ext[b];
                pts[n++] = p[0]; pts[n++] = p[1]; pts[n++] = p[2];
            }
        return new BodyShape(hx, hy, hz, pts, 1.6F);
    }

    /** Slightly faceted cylinder aligned with {@code axis}. */
    public static BodyShape cylinder(int axis, float radius, float halfLength) {
        int segments = 8;
        // Two rings of eight points, one at each end cap.
        float[] pts = new float[segments * 2 * 3];
        int n = 0;
        int u = (axis + 1) % 3, v = (axis + 2) % 3;
        for (int end = -1; end <= 1; end += 2)
            for (int i = 0; i < segments; i++) {
                // offset by half a segment so no vertex lies on the u/v axes
                double ang = 2 * Math.PI * i / segments + Math.PI / segments;
                float[] p = new float[3];
                p[axis] = end * halfLength;
                p[u] = (float) (Math.cos(ang) * radius);
                p[v] = (float) (Math.sin(ang) * radius);
                pts[n++] = p[0]; pts[n++] = p[1]; pts[n++] = p[2];
            }
        float[] ext = new float[3];
        ext[axis] = halfLength;
        ext[u] = radius;
        ext[v] = radius;
        return new BodyShape(ext[0], ext[1], ext[2], pts, 1.4F);
    }

    /** Long box with a near-square cross-section → cylinder approximation, else a box. */
    public static BodyShape fitted(float hx, float hy, float hz, boolean preferCylinder) {
        if (preferCylinder) {
            float[] ext = {hx, hy, hz};
            int longest = hx >= hy && hx >= hz ? 0 : hy >= hz ? 1 : 2;
            float a = ext[(longest + 1) % 3], b = ext[(longest + 2) % 3];
            // A floor of 1e-4 avoids dividing by a zero side.
            float ratio = Math.max(a, b) / Math.max(Math.min(a, b), 1e-4F);
            // A cylinder is chosen only if the length exceeds 1.4 times the wider cross side and
            // the wider side is under 1.35 times the narrower; e.g. (0.2, 0.05, 0.045) gives ratio
            // 1.11 and 0.2 > 0.07, so cylinder(0, 0.0475, 0.2).
            if (ext[longest] > Math.max(a, b) * 1.4F && ratio < 1.35F)
                return cylinder(longest, (a + b) * 0.5F, ext[longest]);
        }
        return box(hx, hy, hz);
    }
}
