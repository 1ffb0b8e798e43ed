/*
 * Simulates one rigid body against block collision boxes, one tick at a time. tick fills a
 * per-thread Scratch with nearby boxes through a World (a live Level via LevelWorld, or another
 * implementation), runs 2 to 10 sub-steps, damps velocities, clamps speed, then runs settle. Each
 * sub-step applies gravity, probes the shape points with a speed-scaled margin, solves normal and
 * friction impulses, integrates the pose, and probes again at zero margin to push out leftover
 * overlap. The scratch arrays carry data between these calls, so gather must run before
 * findContacts, and findContacts before prepareContacts and solveContact. A sleeping body skips
 * all of this except a support probe on every tenth sleeping tick.
 */
package com.brarira.taczeject.physics;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A six-degree-of-freedom rigid body colliding with the world's block shapes.
 *
 * <p>The integrator is sub-stepped and contacts are resolved with sequential
 * impulses: each contact point is solved independently and the accumulated
 * normal impulses are clamped so they can never pull the body into the
 * world. Several relaxation iterations run over all contacts per sub-step.</p>
 *
 * <p>Contact strategy: every shape point is tested against the nearby world
 * boxes. A point inside a box is resolved to the shallowest face of that box
 * whose pushed-out position is not inside another box; the contact normal is
 * that axis-aligned face normal.</p>
 *
 * <p>Contact points are stored as shape points rotated by {@code rot}, i.e.
 * world-space offsets from {@code pos}.</p>
 */
public final class RigidBody {

    /** Downward acceleration per tick. */
    public static final double GRAVITY = 0.045;
    /** Safety clamp on linear speed. */
    private static final double MAX_SPEED = 1.6;
    /** Minimum extra probe distance for contact detection. */
    private static final double CONTACT_MARGIN = 0.006;
    /** Sequential-impulse relaxation passes per sub-step. */
    private static final int ITERATIONS = 8;
    /** Residual penetration tolerated as "flush" rather than correcting. */
    private static final double PEN_SLOP = 0.0015;
    /** Approach speed along the normal above which restitution applies. */
    private static final double BOUNCE_THRESHOLD = 0.07;

    /** Cap on candidate boxes per step, so a dense area can't stall a tick. */
    private static final int MAX_COLLIDERS = 192;
    /**
     * Caps the contacts found by one probe: findContacts stops scanning shape points once it
     * reaches this count, and the Scratch contact arrays are sized by it.
     */
    private static final int MAX_CONTACTS = 64;

    // === state ===
    public final Vector3d pos = new Vector3d();
    /**
     * Pose from the start of the current tick, copied before any movement; setRest and falling
     * asleep make it equal to the current pose.
     */
    public final Vector3d prevPos = new Vector3d();
    /**
     * Linear velocity in blocks per tick; impulses are added to it directly, so the body behaves
     * as unit mass.
     */
    public final Vector3d vel = new Vector3d();
    /**
     * Maps shape-local points and axes into world space; it is renormalized after every sub-step
     * integration.
     */
    public final Quaternionf rot = new Quaternionf();
    public final Quaternionf prevRot = new Quaternionf();
    /** Rad/tick, world frame. */
    public final Vector3f angVel = new Vector3f();

    private BodyShape shape;
    private final Material material;
    /**
     * While set, tick only runs the periodic support probe and leaves the pose and velocities
     * untouched.
     */
    private boolean sleeping;
    /**
     * Recomputed every tick: set by a loaded contact on a +y face, or by a post-move correction
     * pushing up.
     */
    private boolean grounded;
    /**
     * Sampled once per tick at the block containing pos; every sub-step uses it for gravity, and
     * tick uses it for damping.
     */
    private boolean inFluid;
    /**
     * Dwell toward sleep: settle increments it on still, grounded ticks and decays it by one on
     * slow-but-not-still ticks.
     */
    private int restTicks;
    /** Tip-over nudges applied so far. */
    private int nudges;
    /** Ticks remaining in which the settle nudge is exempt from the sleep test. */
    private int tipTicks;
    /** Ticks since the last sleep probe (sleeping bodies are re-collected at a low rate). */
    private int sleepCheck;
    /** Approach speed of the strongest bouncing contact this tick. */
    private float impact;

    /**
     * A new body starts awake at the origin with identity orientation and zero velocities.
     */
    public RigidBody(BodyShape shape, Material material) {
        this.shape = shape;
        this.material = material;
    }

    public BodyShape shape() { return shape; }

    public void setShape(BodyShape shape) {
        this.shape = shape;
        // Wakes the body so the new points are collided again on the next tick.
        wake();
    }

    public boolean isSleeping() { return sleeping; }
    public boolean isGrounded() { return grounded; }

    /** Approach speed of the strongest bounce from the last tick (0 if nothing struck). */
    public float lastImpact() { return impact; }

    /**
     * Clears only the dwell and probe counters; nudges and tipTicks are kept, so tip-over nudges
     * already spent are not regained.
     */
    public void wake() {
        sleeping = false;
        restTicks = 0;
        sleepCheck = 0;
    }

    /** Places the body at rest with the given position and orientation. */
    public void setRest(double x, double y, double z, Quaternionf orientation) {
        // Writes only the pose and zeroes both velocities; the sleeping flag is not changed, so a
        // sleeping body stays asleep here until woken or its support probe fails.
        pos.set(x, y, z);
        prevPos.set(pos);
        rot.set(orientation);
        prevRot.set(rot);
        vel.zero();
        angVel.zero();
    }

    /**
     * Advances one tick against a vanilla level by wrapping it in a
     * {@link World}; see {@link #tick(World)}.
     */
    public void tick(Level level) {
        // Allocates a new wrapper on every call.
        tick(new LevelWorld(level));
    }

    /**
     * Advances one tick against any {@link World}: collide,
     * integrate gravity, resolve with sequential impulses, then try to
     * sleep.
     */
    public void tick(World level) {
        Scratch s = Scratch.get();
        // Snapshots are taken before the sleep early return, so a sleeping body's previous pose
        // keeps matching its current one.
        prevPos.set(pos);
        prevRot.set(rot);
        // Reset here so lastImpact reports bounces from this tick only.
        impact = 0f;

        if (sleeping) {
            // A sleeping body re-checks its support at a low rate so a
            // block broken beneath it wakes it instead of levitating.
            if (++sleepCheck >= 10) {
                sleepCheck = 0;
                // A reach of 0.1 covers the 0.03 drop that hasSupport tests below each point.
                gather(level, s, 0.1);
                if (!hasSupport(s)) wake();
            }
            if (sleeping) return;
        }

        inFluid = level.isFluid((int) Math.floor(pos.x),
            (int) Math.floor(pos.y),
            (int) Math.floor(pos.z));

        // Gather obstacles within the body's radius plus this tick's travel.
        double speed = vel.length() + angVel.length() * shape.radius;
        // Speed is an upper bound on any point's travel per tick: linear speed plus rim speed. For
        // example, a speed of 0.2 plus an angular speed of 0.5 on radius 0.4 gives 0.4, so gather
        // reaches 0.5 beyond the radius.
        gather(level, s, speed + 0.1);

        // Sub-step count scales with speed.
        int steps = Math.max(2, Math.min(10, (int) Math.ceil(speed / 0.03)));
        // Example: speed 0.1 gives ceil(3.33) = 4 steps with dt 0.25; a body at rest takes 2; 0.3
        // or faster takes 10. Because steps times dt is 1, gravity per tick does not depend on the
        // step count.
        double dt = 1.0 / steps;
        // Cleared before the sub-steps so it reflects only this tick's contacts.
        grounded = false;
        for (int i = 0; i < steps; i++) {
            substep(s, dt);
        }

        // Damping: gentle in air, strong in fluid.
        double drag = inFluid ? 0.78 : 0.99;
        // Example: in air, 0.5 drops to 0.495 per tick; in fluid it drops to 0.39.
        vel.mul(drag);
        angVel.mul(inFluid ? 0.8f : 0.985f);
        // While a tip-over plays out, the ground spin drag and near-rest damping are skipped so
        // the tumble is not killed.
        if (tipTicks > 0) {
            // Settle nudge in flight: let it actually roll over.
            tipTicks--;
        } else if (grounded) {
            angVel.mul(material.groundSpinDrag());
            // When almost at rest, slow down further.
            double v = vel.length();
            float w = angVel.length();
            // Below 0.015 blocks/tick and 0.1 rad/tick, both velocities lose a further 40% each
            // tick, which drives the body toward the sleep thresholds in settle.
            if (v < 0.015 && w < 0.1f) {
                vel.mul(0.6);
                angVel.mul(0.6f);
            }
        }
        double sp = vel.length();
        // Scales, not clips, each component: a speed of 2.0 is multiplied by 0.8, keeping the
        // direction.
        if (sp > MAX_SPEED) vel.mul(MAX_SPEED / sp);

        // Runs after damping, so the sleep test sees this tick's final velocities.
        settle();
    }

    // === sub-step: integrate, then sequential-impulse relaxation ===

    private void substep(Scratch s, double dt) {
        // Gravity (reduced in fluid).
        vel.y -= GRAVITY * (inFluid ? 0.18 : 1.0) * dt;

        // Probe margin grows with the step's travel so an approaching
        // contact is seen before it penetrates.
        double reach = (vel.length() + angVel.length() * shape.radius) * dt;
        // Example: a reach of 0.02 gives a margin of 0.03; slow bodies fall back to the 0.006
        // floor.
        int n = findContacts(s, Math.max(CONTACT_MARGIN, reach * 1.5));
        if (n > 0) {
            prepareContacts(s, n, dt);
            // No impulses are carried between sub-steps. Each pass lets every contact react to
            // impulses applied by the others earlier in the same pass.
            for (int iter = 0; iter < ITERATIONS; iter++) {
                for (int c = 0; c < n; c++) {
                    solveContact(s, c);
                }
            }
        }

        // Integrate (semi-implicit: velocities already projected above).
        pos.fma(dt, vel);
        float hdt = (float) (0.5 * dt);
        // q += 0.5 * (w * q)
        float wx = angVel.x * hdt, wy = angVel.y * hdt, wz = angVel.z * hdt;
        float qx = rot.x, qy = rot.y, qz = rot.z, qw = rot.w;
        // First-order update q += ½·dt·(ω,0)·q with the world-frame ω on the left; normalize
        // restores the unit length the additive step loses.
        rot.set(qx + (wx * qw + wy * qz - wz * qy),
            qy + (wy * qw + wz * qx - wx * qz),
            qz + (wz * qw + wx * qy - wy * qx),
            qw - (wx * qx + wy * qy + wz * qz))
            .normalize();

        // Position correction from a second, post-move probe, which sees
        // exactly what overlap remains after moving.
        n = findContacts(s, 0);
        // With a zero margin, only points strictly inside a box are reported, so every depth here
        // is positive.
        if (n > 0) {
            correctPenetration(s, n);
        }
    }

    // === collision gathering ===

    /** Gathers colliders within {@code shape.radius + reach} of the body into {@code s.boxes}. */
    private void gather(World level, Scratch s, double reach) {
        // Each gather replaces the whole box list rather than appending to it.
        s.boxCount = 0;
        double r = shape.radius + reach;
        // Both corners are floored and the range is inclusive: pos.x 5.5 with r 0.7 scans blocks 4
        // through 6.
        level.collect(
            (int) Math.floor(pos.x - r), (int) Math.floor(pos.y - r), (int) Math.floor(pos.z - r),
            (int) Math.floor(pos.x + r), (int) Math.floor(pos.y + r), (int) Math.floor(pos.z + r), s);
    }

    /** Block-collision provider for {@link RigidBody}; see {@link LevelWorld} for live levels. */
    public interface World {
        /**
         * Implementations add world-space boxes through scratch.addBox for every block in the
         * inclusive range.
         */
        void collect(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Scratch scratch);

        /**
         * Takes block coordinates; tick passes the floored body position.
         */
        boolean isFluid(int x, int y, int z);
    }

    /** Adapts a vanilla {@link Level} to {@link World}. */
    private record LevelWorld(Level level) implements World {
        @Override
        public void collect(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Scratch s) {
            // Reuses the scratch cursor instead of allocating a BlockPos per scanned block.
            BlockPos.MutableBlockPos m = s.mpos();
            // The x, z, y order decides which blocks are kept when the collider cap is reached.
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    for (int y = minY; y <= maxY; y++) {
                        m.set(x, y, z);
                        BlockState state = level.getBlockState(m);
                        if (state.isAir()) continue;
                        VoxelShape vs = state.getCollisionShape(level, m);
                        if (vs.isEmpty()) continue;
                        // Identity comparison with the shared full-cube shape adds one unit box
                        // and skips toAabbs.
                        if (vs == Shapes.block()) {
                            s.addBox(x, y, z, x + 1, y + 1, z + 1);
                        } else {
                            // Collision boxes are block-local, so each is offset by the block
                            // coordinates.
                            for (AABB b : vs.toAabbs()) {
                                s.addBox(b.minX + x, b.minY + y, b.minZ + z,
                                    b.maxX + x, b.maxY + y, b.maxZ + z);
                            }
                        }
                        // Checked after a whole block, so a block's boxes are never split by the
                        // cap; only addBox's array bound can drop some.
                        if (s.boxCount >= MAX_COLLIDERS) return;
                    }
                }
            }
        }

        @Override
        public boolean isFluid(int x, int y, int z) {
            // Any non-empty fluid state counts, regardless of fluid type or level.
            return !level.getFluidState(new BlockPos(x, y, z)).isEmpty();
        }
    }

    /**
     * Whether anything collidable sits just under any of the body's shape
     * points — the wake probe for sleeping bodies.
     */
    private boolean hasSupport(Scratch s) {
        Vector3f p = s.tmpF;
        for (int i = 0; i < shape.pointCount; i++) {
            p.set(shape.points[i * 3], shape.points[i * 3 + 1], shape.points[i * 3 + 2]);
            rot.transform(p);
            // Tests 0.03 below each point against every box (skip -1); a point resting exactly on
            // a top face lands inside the block below it.
            double wx = pos.x + p.x, wy = pos.y + p.y - 0.03, wz = pos.z + p.z;
            if (s.inside(wx, wy, wz, -1) >= 0) return true;
        }
        return false;
    }

    /**
     * Returns the contact count and fills contacts and contactFace. A point within the margin but
     * outside its box gets a negative depth, which prepareContacts treats as a gap still to close.
     */
    private int findContacts(Scratch s, double margin) {
        int n = 0;
        Vector3f p = s.tmpF;
        double[] b = s.boxes;
        // Shape point order decides which points keep a contact when MAX_CONTACTS is reached.
        for (int i = 0; i < shape.pointCount && n < MAX_CONTACTS; i++) {
            p.set(shape.points[i * 3], shape.points[i * 3 + 1], shape.points[i * 3 + 2]);
            rot.transform(p);
            double wx = pos.x + p.x, wy = pos.y + p.y, wz = pos.z + p.z;
            for (int k = 0; k < s.boxCount; k++) {
                int o = k * 6;
                if (wx <= b[o] - margin || wx >= b[o + 3] + margin
                    || wy <= b[o + 1] - margin || wy >= b[o + 4] + margin
                    || wz <= b[o + 2] - margin || wz >= b[o + 5] + margin) continue;

                // Resolve the contact normal: the shallowest face that
                // isn't blocked by a neighbouring box.
                // Face penetrations: +x, -x, +y, -y, +z, -z.
                double[] pen = s.pen;
                // Each entry is the distance out through that face. Example: box x 0..1 with wx
                // 0.9 gives pen[0] 0.1 and pen[1] 0.9, so +x wins unless blocked. Outside the box
                // on one side, that entry is negative.
                pen[0] = b[o + 3] - wx;
                pen[1] = wx - b[o];
                pen[2] = b[o + 4] - wy;
                pen[3] = wy - b[o + 1];
                pen[4] = b[o + 5] - wz;
                pen[5] = wz - b[o + 2];
                int best = -1;
                double bestPen = Double.MAX_VALUE;
                // Tracks the shallowest face, ignoring whether it is blocked, for the boxed-in
                // case.
                int fallback = 0;
                for (int f = 0; f < 6; f++) {
                    if (pen[f] < pen[fallback]) fallback = f;
                    if (pen[f] >= bestPen) continue;
                    // Never prefer a face whose pushed-out position would
                    // re-collide with another box: that's a seam between
                    // boxes, not a surface, and choosing it gives a wrong
                    // normal that snaps velocity sideways.
                    if (faceBlocked(s, k, f, wx, wy, wz)) continue;
                    best = f;
                    bestPen = pen[f];
                }
                if (best < 0) { best = fallback; bestPen = pen[fallback]; } // boxed in: escape anyway

                // Stores the rotated offset from pos, which serves as the lever arm, not the world
                // position; depth is narrowed to float.
                int c = n * 4;
                s.contacts[c] = p.x;
                s.contacts[c + 1] = p.y;
                s.contacts[c + 2] = p.z;
                s.contacts[c + 3] = (float) bestPen;
                s.contactFace[n] = best;
                n++;
                break; // one contact per shape point: the host box
            }
        }
        return n;
    }

    /** Whether pushing point {@code (wx,wy,wz)} out through {@code face} would land inside another box. */
    private static boolean faceBlocked(Scratch s, int self, int face, double wx, double wy, double wz) {
        double[] b = s.boxes;
        int o = self * 6;
        // Placing the test point 0.002 past the face makes a shared face count: with full blocks
        // at y 0..1 and 1..2, pushing a point out through the lower block's top lands at 1.002,
        // inside the upper block, so +y is blocked.
        double e = 0.002;
        double px = wx, py = wy, pz = wz;
        switch (face) {
            case 0 -> px = b[o + 3] + e;
            case 1 -> px = b[o] - e;
            case 2 -> py = b[o + 4] + e;
            case 3 -> py = b[o + 1] - e;
            case 4 -> pz = b[o + 5] + e;
            default -> pz = b[o + 2] - e;
        }
        // Skips the host box, which would otherwise always contain nothing here but is excluded
        // explicitly.
        return s.inside(px, py, pz, self) >= 0;
    }

    // === contact resolution (sequential impulses) ===

    private void prepareContacts(Scratch s, int n, double dt) {
        for (int c = 0; c < n; c++) {
            int o = c * 4;
            float rx = s.contacts[o], ry = s.contacts[o + 1], rz = s.contacts[o + 2];
            double depth = s.contacts[o + 3];
            int face = s.contactFace[c];
            // vn is negative while the point moves into the face.
            double vn = normalVelocity(rx, ry, rz, NX[face], NY[face], NZ[face]);
            // A point still short of the face (negative depth) may close
            // the gap within this step; penetrating points target zero
            // normal velocity. Positional correction is left to
            // correctPenetration.
            double target = depth < 0 ? depth / dt : 0;
            // Restitution only for points that reach the face this step,
            // gated so resting micro-bounces can't exist.
            boolean hits = depth >= 0 || vn * dt < depth;
            // Example: vn -0.2 with restitution 0.3 gives target 0.06 and impact 0.2. vn -0.05 is
            // below the threshold, so the contact does not bounce.
            if (hits && -vn > BOUNCE_THRESHOLD) {
                target = Math.max(target, -vn * material.restitution());
                impact = Math.max(impact, (float) -vn);
            }
            // Accumulators restart at zero on every sub-step.
            s.target[c] = target;
            s.accN[c] = 0;
            s.accT[c * 3] = s.accT[c * 3 + 1] = s.accT[c * 3 + 2] = 0;
        }
    }

    /** {@code (v + ω × r) · n} for a contact point with lever {@code r}. */
    private double normalVelocity(float rx, float ry, float rz, float nx, float ny, float nz) {
        // Velocity of the contact point: v + ω × r.
        double vx = vel.x + (angVel.y * rz - angVel.z * ry);
        double vy = vel.y + (angVel.z * rx - angVel.x * rz);
        double vz = vel.z + (angVel.x * ry - angVel.y * rx);
        return vx * nx + vy * ny + vz * nz;
    }

    private void solveContact(Scratch s, int c) {
        int o = c * 4;
        float rx = s.contacts[o], ry = s.contacts[o + 1], rz = s.contacts[o + 2];
        int face = s.contactFace[c];
        float nx = NX[face], ny = NY[face], nz = NZ[face];

        // --- normal (biased, non-negative accumulation) ---
        double vn = normalVelocity(rx, ry, rz, nx, ny, nz);
        // Effective-mass denominator: 1 for the unit linear mass plus the rotational share.
        double k = 1 + angularTerm(s, rx, ry, rz, nx, ny, nz);
        double old = s.accN[c];
        // Example: target 0, vn -0.2 and k 2 give acc 0.1, so an impulse of 0.1 is applied. A
        // later pass that overshoots can lower acc, but never below zero.
        double acc = Math.max(old + (s.target[c] - vn) / k, 0);
        s.accN[c] = acc;
        double j = acc - old;
        if (j != 0) applyImpulse(s, rx, ry, rz, nx * j, ny * j, nz * j);
        // A contact carrying no normal load gets no friction.
        if (acc <= 0) return;
        // Only the +y face has ny above 0.5.
        if (ny > 0.5f) grounded = true;

        // --- friction (tangent, clamped by the cone via accT magnitude) ---
        double vx = vel.x + (angVel.y * rz - angVel.z * ry);
        double vy = vel.y + (angVel.z * rx - angVel.x * rz);
        double vz = vel.z + (angVel.x * ry - angVel.y * rx);
        vn = vx * nx + vy * ny + vz * nz;
        // Tangential slip is the point velocity minus its normal component.
        double tx = vx - vn * nx, ty = vy - vn * ny, tz = vz - vn * nz;
        double vt = Math.sqrt(tx * tx + ty * ty + tz * tz);

        int t = c * 3;
        double ox = s.accT[t], oy = s.accT[t + 1], oz = s.accT[t + 2];
        double ax = ox, ay = oy, az = oz;
        // With no slip, the accumulated friction is still re-clamped below against the current
        // normal load.
        if (vt > 1e-9) {
            float dx = (float) (-tx / vt), dy = (float) (-ty / vt), dz = (float) (-tz / vt);
            double kt = 1 + angularTerm(s, rx, ry, rz, dx, dy, dz);
            // Impulse that would stop the slip along the opposing direction.
            double m = vt / kt;
            ax += dx * m;
            ay += dy * m;
            az += dz * m;
        }
        // Coulomb cone: friction 0.5 with acc 0.1 limits the total tangential impulse to 0.05; a
        // larger one is scaled down, keeping its direction.
        double limit = material.friction() * acc;
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len > limit) {
            double f = limit / len;
            ax *= f;
            ay *= f;
            az *= f;
        }
        s.accT[t] = ax;
        s.accT[t + 1] = ay;
        s.accT[t + 2] = az;
        // Only the change in the accumulated impulse is applied.
        if (ax != ox || ay != oy || az != oz) {
            applyImpulse(s, rx, ry, rz, ax - ox, ay - oy, az - oz);
        }
    }

    /** {@code (I^-1 (r × d)) × r · d} — the angular part of a unit impulse's effective mass. */
    private double angularTerm(Scratch s, float rx, float ry, float rz, float dx, float dy, float dz) {
        // r × d, which is then carried through the inverse inertia and crossed with r again.
        Vector3f t = s.tmpF2.set(ry * dz - rz * dy, rz * dx - rx * dz, rx * dy - ry * dx);
        applyInvInertia(t);
        float cx = t.y * rz - t.z * ry;
        float cy = t.z * rx - t.x * rz;
        float cz = t.x * ry - t.y * rx;
        return dx * cx + dy * cy + dz * cz;
    }

    /**
     * Unit mass: vel takes j directly and angVel takes I⁻¹(r × j). tmpF2 is shared with
     * angularTerm, whose result is already consumed by then.
     */
    private void applyImpulse(Scratch s, float rx, float ry, float rz, double jx, double jy, double jz) {
        vel.add(jx, jy, jz);
        Vector3f t = s.tmpF2.set((float) (ry * jz - rz * jy),
            (float) (rz * jx - rx * jz),
            (float) (rx * jy - ry * jx));
        applyInvInertia(t);
        angVel.add(t);
    }

    /** {@code v := R · I^-1 · R^-1 · v} (diagonal body-frame inertia tensor). */
    private void applyInvInertia(Vector3f v) {
        // Moves to the body frame, scales by the diagonal inverse inertia, then rotates back.
        rot.transformInverse(v);
        v.mul(shape.invIx, shape.invIy, shape.invIz);
        rot.transform(v);
    }

    /**
     * Removes residual overlap found by the post-move probe: per face, the
     * deepest penetration beyond the slop is partly pushed out along that
     * face's normal.
     */
    private void correctPenetration(Scratch s, int n) {
        double[] maxPen = s.facePen;
        for (int f = 0; f < 6; f++) maxPen[f] = 0;
        // Taking the per-face maximum means many points on one face push once rather than adding
        // up.
        for (int c = 0; c < n; c++) {
            double pen = s.contacts[c * 4 + 3];
            int f = s.contactFace[c];
            if (pen > maxPen[f]) maxPen[f] = pen;
        }
        for (int f = 0; f < 6; f++) {
            double pen = maxPen[f] - PEN_SLOP;
            if (pen <= 0) continue;
            // Example: depth 0.0115 gives 0.01 past slop and a push of 0.0085; depth 0.5 would
            // give 0.42 and is capped at 0.25.
            double push = Math.min(pen * 0.85, 0.25); // stability correction, not teleporting
            pos.add(NX[f] * push, NY[f] * push, NZ[f] * push);
            // Face 2 is +y, so an upward push counts as ground contact.
            if (f == 2) grounded = true;
        }
    }

    /**
     * Sleep and settle logic. A grounded, nearly still body resting on a
     * face that isn't its thinnest axis gets a tip-over nudge (up to four
     * times) so it rolls onto a flatter face; the sleep test is held off
     * while the nudge plays out. Otherwise a body that stays truly still
     * for a short dwell falls asleep.
     */
    private void settle() {
        if (!grounded || tipTicks > 0) {
            restTicks = 0; // tip-over in progress: the body must be seen
            return;        // rotating, not judged as resting
        }

        double v2 = vel.lengthSquared();
        float w2 = angVel.lengthSquared();
        if (v2 > 0.0009 || w2 > 0.006) { // faster than 0.03 blocks/tick or ~0.077 rad/tick
            restTicks = 0;
            return;
        }

        // Pick the body-local axis currently most aligned with world up.
        Vector3f axis = new Vector3f();
        // The absolute y component lets an upside-down axis count as up.
        int up = 0;
        float bestDot = -1f;
        for (int i = 0; i < 3; i++) {
            axis.set(i == 0 ? 1f : 0f, i == 1 ? 1f : 0f, i == 2 ? 1f : 0f);
            rot.transform(axis);
            float d = Math.abs(axis.y);
            if (d > bestDot) {
                bestDot = d;
                up = i;
            }
        }
        float upExtent = shape.halfExtent(up);
        float minExtent = shape.halfExtent(shape.minAxis);
        // Because x > 1.3x fails for equal non-negative extents, this branch also guarantees up
        // differs from minAxis, so tipLocal falls in 0..2.
        if (nudges < 4 && upExtent > minExtent * 1.3f) {
            // Spin the body about its third local axis (projected onto the
            // horizontal plane) so it tumbles over onto a flatter face.
            int tipLocal = 3 - up - shape.minAxis; // third local axis
            axis.set(tipLocal == 0 ? 1f : 0f, tipLocal == 1 ? 1f : 0f, tipLocal == 2 ? 1f : 0f);
            rot.transform(axis);
            axis.y = 0f;
            // Fallback when the third axis is vertical and has no horizontal projection.
            if (axis.lengthSquared() < 0.0001f) axis.set(1, 0, 0);
            axis.normalize();
            // Rise of the centre when pivoting over the edge, and the
            // inertia about that edge; each repeated nudge is stronger.
            double u = upExtent, h = minExtent;
            // Example: u 0.5 and h 0.1 give rise √0.26 − 0.5 ≈ 0.0099.
            double rise = Math.sqrt(u * u + h * h) - u;
            // Parallel-axis term with unit mass: the body's own inertia plus the squared distance
            // to the edge.
            double inertia = 1.0 / shape.invInertia(tipLocal) + u * u + h * h;
            // 2 × GRAVITY makes ½Iω² equal GRAVITY × rise; the factor then grows 1.25, 1.5, 1.75
            // and 2.0 over the four nudges.
            float w = (float) (Math.sqrt(2 * GRAVITY * rise / inertia) * (1.25 + 0.25 * nudges));
            // Deterministic lean direction from the nudge count and the
            // body's position, so repeated nudges alternate sides.
            float sign = ((nudges + (int) Math.floor(pos.x * 7 + pos.z * 13)) & 1) == 0 ? 1f : -1f;
            angVel.set(axis).mul(sign * w);
            // Launch velocity matching the rotation about the pivot edge,
            // never pushing the body downward.
            Vector3f side = new Vector3f(angVel).cross(0f, 1f, 0f);
            // Horizontal direction perpendicular to the spin, scaled to length h, giving the pivot
            // edge's offset from the centre.
            if (side.lengthSquared() > 1e-9f) side.normalize((float) h);
            // Lever from the pivot edge up to the centre: back across by h and up by u.
            Vector3f arm = new Vector3f(-side.x, (float) u, -side.z);
            Vector3f v = new Vector3f(angVel).cross(arm);
            vel.set(v.x, Math.max(0f, v.y), v.z);
            tipTicks = 15; // ~0.75 s of visible tumble before the sleep test may apply
            // Only ever increases; neither wake nor setRest resets it.
            nudges++;
            restTicks = 0;
            return;
        }

        // Rest means *truly* at rest (near-zero velocity), then asleep
        // after a short dwell; otherwise the dwell slowly decays.
        if (v2 < 0.00012 && w2 < 0.0008) {
            // Sleep starts when the count passes 8, below roughly 0.011 blocks/tick and 0.028
            // rad/tick. Zeroing the velocities and syncing the previous pose freezes the body
            // exactly.
            if (++restTicks > 8) {
                sleeping = true;
                vel.zero();
                angVel.zero();
                prevPos.set(pos);
                prevRot.set(rot);
            }
        } else {
            // Slow-but-not-still ticks erode the dwell one step at a time instead of resetting it.
            restTicks = Math.max(0, restTicks - 1);
        }
    }

    // === scratch (per-thread, allocation-free after warm-up) ===

    public static final class Scratch {
        /**
         * Each thread gets its own instance; bodies ticked on the same thread reuse it one after
         * another.
         */
        private static final ThreadLocal<Scratch> LOCAL = ThreadLocal.withInitial(Scratch::new);
        /**
         * Reused mutable cursor for the block scan. Lazily created, so
         * worlds that never scan a level never construct one.
         */
        private BlockPos.MutableBlockPos mutablePos;

        BlockPos.MutableBlockPos mpos() {
            if (mutablePos == null) mutablePos = new BlockPos.MutableBlockPos();
            return mutablePos;
        }

        // AABBs as min/max corners; room beyond MAX_COLLIDERS for the last
        // block's extra boxes.
        final double[] boxes = new double[1248];
        /**
         * Number of valid boxes; gather resets it.
         */
        int boxCount;

        // Contacts: point (3) + penetration, normal face, accumulators.
        final float[] contacts = new float[MAX_CONTACTS * 4];
        /**
         * Face index (0..5) per contact, aligned with NX, NY and NZ.
         */
        final int[] contactFace = new int[MAX_CONTACTS];
        /**
         * Target normal velocity per contact, set by prepareContacts.
         */
        final double[] target = new double[MAX_CONTACTS];
        /**
         * Accumulated normal impulse, never negative.
         */
        final double[] accN = new double[MAX_CONTACTS];
        /**
         * Accumulated friction impulse vector, three doubles per contact.
         */
        final double[] accT = new double[MAX_CONTACTS * 3];

        final double[] pen = new double[6];
        /** Per-face maximum penetration (post-move probe, {@link RigidBody#correctPenetration}). */
        final double[] facePen = new double[6];
        /**
         * tmpF serves the point transforms in findContacts and hasSupport; tmpF2 serves
         * angularTerm and applyImpulse.
         */
        final Vector3f tmpF = new Vector3f();
        final Vector3f tmpF2 = new Vector3f();

        static Scratch get() { return LOCAL.get(); }

        public void addBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            // The array holds 1248 / 6 = 208 boxes; beyond that, boxes are dropped silently.
            if ((boxCount + 1) * 6 > boxes.length) return;
            int o = boxCount * 6;
            boxes[o] = minX;
            boxes[o + 1] = minY;
            boxes[o + 2] = minZ;
            boxes[o + 3] = maxX;
            boxes[o + 4] = maxY;
            boxes[o + 5] = maxZ;
            boxCount++;
        }

        /**
         * Strict inequalities make boundary points count as outside. Returns the first containing
         * box index other than skip, or -1.
         */
        int inside(double x, double y, double z, int skip) {
            for (int k = 0; k < boxCount; k++) {
                if (k == skip) continue;
                int o = k * 6;
                if (x > boxes[o] && x < boxes[o + 3]
                    && y > boxes[o + 1] && y < boxes[o + 4]
                    && z > boxes[o + 2] && z < boxes[o + 5]) return k;
            }
            return -1;
        }
    }

    // Face outward normals: +x, -x, +y, -y, +z, -z.
    private static final float[] NX = {1, -1, 0, 0, 0, 0};
    /**
     * Indexed in the same face order as pen and faceBlocked.
     */
    private static final float[] NY = {0, 0, 1, -1, 0, 0};
    private static final float[] NZ = {0, 0, 0, 0, 1, -1};
}
