/*
 * Scans one reload clip's keyframes to decide whether the magazine is pulled or hidden and when,
 * whether a round or casing bone is dumped, and when some other part first swings open. analyze
 * drives it: timing reads the translation and scale channels of the rig's magazine chain or its
 * additional magazine, while the dump scan and openTime read all channels. value, travel, hideTime
 * and startsHidden sample keys for them. Clips showing none of the three signs map to the shared
 * NONE. Times at or below 0.02 s are treated as the clip start throughout.
 */
package com.brarira.taczeject.client.anim;

import com.tacz.guns.api.client.animation.AnimationChannelContent;
import com.tacz.guns.api.client.animation.ObjectAnimation;
import com.tacz.guns.api.client.animation.ObjectAnimationChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.joml.Vector3f;

/**
 * What one reload animation does to the magazine, dumped rounds and rotating parts, computed once per clip from its
 * keyframes. All times are clip-local seconds.
 */
public final class ReloadProfile {
    /**
     * Compared with translation lengths and scale components as they are stored in the clip's
     * keys.
     */
    private static final float MAG_TRAVEL = 0.375f;   // translation that counts as the mag moving away
    private static final float DUMP_TRAVEL = 0.25f;   // translation that counts as a round being dumped
    private static final float HIDDEN_SCALE = 0.05f;  // scale below which a part counts as hidden
    /**
     * Compared with the quaternion angle computed in openTime.
     */
    private static final float OPEN_ANGLE = (float) Math.toRadians(30);

    /**
     * Shared result for clips whose channels cannot be read or show none of the three signs; its
     * -1 times mean no dump and no opening.
     */
    public static final ReloadProfile NONE = new ReloadProfile(false, false, 0, 0, 0, false, null, -1, -1);

    public final boolean detachable;      // the mag moves at least MAG_TRAVEL away or is scaled to hidden
    public final boolean extraMag;        // timing comes from the model's additional magazine node
    public final float leaveS, releaseS, peakS;  // time the mag leaves; time it is far out; time of its farthest point
    public final boolean startsAway;      // mag is already away at the start of the clip
    @Nullable
    public final String dumpBone;         // dump bone (see GunRig.isDumpBone) that moves first, or null
    public final float dumpS;             // its first DUMP_TRAVEL crossing, or -1
    public final float openS;             // first rotation of a non-mag bone by OPEN_ANGLE, or -1

    private ReloadProfile(boolean detachable, boolean extraMag, float leaveS, float releaseS, float peakS,
                          boolean startsAway, @Nullable String dumpBone, float dumpS, float openS) {
        this.detachable = detachable;
        this.extraMag = extraMag;
        this.leaveS = leaveS;
        this.releaseS = releaseS;
        this.peakS = peakS;
        this.startsAway = startsAway;
        this.dumpBone = dumpBone;
        this.dumpS = dumpS;
        this.openS = openS;
    }

    /**
     * Result for one set of magazine bones; NONE stands for a magazine that never leaves.
     */
    private record Timing(boolean detachable, float leave, float release, float peak, boolean startsAway) {
        static final Timing NONE = new Timing(false, 0, 0, 0, false);
    }

    static ReloadProfile analyze(GunRig rig, ObjectAnimation animation) {
        Map<String, List<ObjectAnimationChannel>> channels;
        // Any runtime failure while reading channels is treated as a clip with nothing to detect.
        try {
            channels = animation.getChannels();
        } catch (RuntimeException e) {
            return NONE;
        }
        if (channels == null || channels.isEmpty()) {
            return NONE;
        }
        // Only bones in magChain are examined, so a rig without a magazine node gets Timing.NONE
        // here.
        Timing main = timing(channels, rig.magChain);
        boolean extraMag = false;
        // The additional magazine replaces the main result only if it moves out during the clip
        // instead of starting away; main leave 0.8 s against extra leave 0.5 s picks the extra.
        if (rig.extraMagNode != null && rig.extraMagNode.name != null) {
            Timing extra = timing(channels, Set.of(rig.extraMagNode.name));
            // prefer the additional magazine when it leaves first, or when the main mag doesn't leave at all
            if (extra.detachable
                    && !extra.startsAway
                    && (!main.detachable || main.startsAway || extra.leave < main.leave)) {
                main = extra;
                extraMag = true;
            }
        }

        // earliest dump bone to move DUMP_TRAVEL; bones already displaced at the start are skipped
        String dumpBone = null;
        float dumpS = -1;
        // Skipped unless the rig found revolver-like bones.
        if (rig.dumpsOnReload) {
            for (var e : channels.entrySet()) {
                if (e.getKey() == null || !GunRig.isDumpBone(e.getKey())) {
                    continue;
                }
                for (var c : e.getValue()) {
                    if (c.type != ObjectAnimationChannel.ChannelType.TRANSLATION || !valid(c.content)) {
                        continue;
                    }
                    float[] kt = c.content.keyframeTimeS;
                    // A channel already displaced at a start key is ignored. Only key times are
                    // sampled, so a crossing between keys is reported at the next key past
                    // DUMP_TRAVEL. The earliest crossing over all bones wins, and a tie keeps the
                    // bone seen first.
                    if (kt[0] <= 0.02f && length(value(c.content, kt[0])) >= DUMP_TRAVEL) {
                        continue;
                    }
                    for (float t : kt) {
                        if (length(value(c.content, t)) >= DUMP_TRAVEL) {
                            if (dumpS < 0 || t < dumpS) {
                                dumpS = t;
                                dumpBone = e.getKey();
                            }
                            break;
                        }
                    }
                }
            }
        }

        // door detection only runs for models without a shell bone
        float openS = rig.hasShellBone ? -1 : openTime(rig, channels);
        // NONE is returned when the magazine stays, no dump bone crossed and nothing opened.
        if (!main.detachable && dumpBone == null && openS < 0) {
            return NONE;
        }
        return new ReloadProfile(main.detachable, extraMag, main.leave, main.release, main.peak, main.startsAway,
                dumpBone, dumpS, openS);
    }

    /**
     * Collects every valid translation and scale channel of the given bones; other channel types
     * are ignored.
     */
    private static Timing timing(Map<String, List<ObjectAnimationChannel>> channels, Set<String> bones) {
        List<AnimationChannelContent> moves = new ArrayList<>();
        List<AnimationChannelContent> scales = new ArrayList<>();
        for (String bone : bones) {
            List<ObjectAnimationChannel> list = channels.get(bone);
            if (list == null) {
                continue;
            }
            for (var c : list) {
                if (!valid(c.content)) {
                    continue;
                }
                if (c.type == ObjectAnimationChannel.ChannelType.TRANSLATION) {
                    moves.add(c.content);
                } else if (c.type == ObjectAnimationChannel.ChannelType.SCALE) {
                    scales.add(c.content);
                }
            }
        }
        if (moves.isEmpty() && scales.isEmpty()) {
            return Timing.NONE;
        }
        float hide = hideTime(scales);

        boolean startsHidden = startsHidden(scales);
        // Travel is sampled only at the union of all translation key times, which the TreeSet
        // sorts and deduplicates.
        TreeSet<Float> times = new TreeSet<>();
        for (var c : moves) {
            for (float t : c.keyframeTimeS) {
                times.add(t);
            }
        }
        // d0 decides whether the magazine starts away; maxD and maxT record the first key with the
        // largest travel.
        float maxD = 0, maxT = 0, d0 = moves.isEmpty() ? 0 : travel(moves, 0);
        float[] d = new float[times.size()], ts = new float[times.size()];
        int i = 0;
        for (float t : times) {
            float v = travel(moves, t);
            d[i] = v;
            ts[i++] = t;
            if (v > maxD) {
                maxD = v;
                maxT = t;
            }
        }
        // A magazine that neither hides, nor reaches MAG_TRAVEL, nor starts hidden counts as
        // fixed.
        if (hide < 0 && maxD < MAG_TRAVEL && !startsHidden) {
            return Timing.NONE;
        }
        // first key after the start where the mag is MAG_TRAVEL away
        float out = -1;
        // Keys at or before 0.02 s are skipped, so a magazine that is already out at the start
        // does not count as leaving.
        for (int k = 0; k < i; k++) {
            if (ts[k] > 0.02f && d[k] >= MAG_TRAVEL) {
                out = ts[k];
                break;
            }
        }
        // Displacement at the start only counts when there is no hide time.
        boolean startsAway = startsHidden || (hide < 0 && d0 >= MAG_TRAVEL);

        // Example: travel 0, 0.5 and 1.0 at keys 0, 0.5 and 1.0 s gives maxD 1.0 at 1.0, threshold
        // max(0.375, 0.6) = 0.6, release 1.0 and peak 1.0; out is 0.5, so leave is 0.5.
        float release, peak;
        if (startsAway) {
            release = peak = 0;
        } else if (hide >= 0) {
            // hidden by scale: release and peak both sit at the hide time
            release = peak = hide;
        } else {
            // first key reaching the larger of MAG_TRAVEL and 60% of the maximum travel
            float threshold = Math.max(MAG_TRAVEL, 0.6f * maxD);
            release = maxT;
            for (int k = 0; k < i; k++) {
                if (d[k] >= threshold) {
                    release = ts[k];
                    break;
                }
            }
            // peak never comes before release.
            peak = Math.max(release, maxT);
        }
        // With no far-out key, as with a pure scale hide, leave equals release.
        float leave = out >= 0 ? Math.min(out, release) : release;
        return new Timing(true, leave, release, peak, startsAway);
    }

    /**
     * Returns the earliest time any eligible bone's rotation first turns OPEN_ANGLE away from its
     * own first key, or -1.
     */
    private static float openTime(GunRig rig, Map<String, List<ObjectAnimationChannel>> channels) {
        float open = -1;
        for (var e : channels.entrySet()) {
            String bone = e.getKey();
            if (bone == null || rig.magChain.contains(bone)) {
                continue;
            }
            String n = bone.toLowerCase(Locale.ROOT);
            // A null rootName excludes nothing extra, since equals(null) is false.
            if (n.contains("hand") || n.contains("camera") || n.contains("root") || n.contains("pos")
                    || n.contains("view") || n.contains("inspect") || n.equals(rig.rootName)) {
                continue;
            }
            for (var c : e.getValue()) {
                // Only the first four floats of each key are read as a quaternion; a channel whose
                // first key is shorter is skipped, and a later short key ends its scan.
                if (c.type != ObjectAnimationChannel.ChannelType.ROTATION || !valid(c.content)
                        || c.content.values[0].length < 4) {
                    continue;
                }
                float[] kt = c.content.keyframeTimeS;
                float[] q0 = c.content.values[0];
                for (int k = 1; k < kt.length; k++) {
                    float[] q = c.content.values[k];
                    if (q.length < 4) {
                        break;
                    }
                    // angle between the first and the current quaternion
                    float dot = Math.abs(q0[0] * q[0] + q0[1] * q[1] + q0[2] * q[2] + q0[3] * q[3]);
                    // The absolute dot treats q and -q as the same rotation, and the clamp keeps
                    // acos defined when rounding pushes dot past 1; dot = cos 15° ≈ 0.966 gives
                    // 30°, exactly OPEN_ANGLE.
                    float angle = 2f * (float) Math.acos(Math.min(1f, dot));
                    // Keys at or before 0.02 s never count, and each channel stops at its first
                    // qualifying key.
                    if (angle >= OPEN_ANGLE && kt[k] > 0.02f) {
                        if (open < 0 || kt[k] < open) {
                            open = kt[k];
                        }
                        break;
                    }
                }
            }
        }
        return open;
    }

    /**
     * A channel whose first key comes after 0.02 s is judged by that key's first triple; a first
     * key at the start is judged by its post triple when it has six floats. One small channel is
     * enough for the whole set.
     */
    private static boolean startsHidden(List<AnimationChannelContent> scales) {
        for (var c : scales) {
            if (c.keyframeTimeS[0] > 0.02f) {
                if (maxAbs(c.values[0], 0) < HIDDEN_SCALE) {
                    return true;
                }
            } else if (maxAbs(c.values[0], c.values[0].length >= 6 ? 3 : 0) < HIDDEN_SCALE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires one value array per key time, because callers index values by key position.
     */
    private static boolean valid(@Nullable AnimationChannelContent c) {
        return c != null && c.keyframeTimeS != null && c.values != null
                && c.keyframeTimeS.length > 0 && c.values.length == c.keyframeTimeS.length;
    }

    /** Earliest key after the start where a previously visible part becomes small, or -1. */
    private static float hideTime(List<AnimationChannelContent> scales) {
        // Example: scale 0 at 0 s, 1 at 0.3 s and 0 at 0.8 s gives 0.8, since the part is not
        // visible until after the 0.3 s key.
        float hide = -1;
        for (var c : scales) {
            boolean visible = true;
            for (int k = 0; k < c.keyframeTimeS.length; k++) {
                float[] v = c.values[k];
                boolean small = maxAbs(v, 0) < HIDDEN_SCALE;
                // For six-float keys the pre and post triples are tested separately, so a key that
                // is small on either side counts.
                boolean smallAfter = v.length >= 6 ? maxAbs(v, 3) < HIDDEN_SCALE : small;
                float t = c.keyframeTimeS[k];
                if ((small || smallAfter) && visible && t > 0.02f) {
                    if (hide < 0 || t < hide) {
                        hide = t;
                    }
                    break;
                }
                // Visibility for the next key follows this key's post value, so a part shrunk at
                // the start is only caught after it has grown back.
                visible = !smallAfter;
            }
        }
        return hide;
    }

    private static float maxAbs(float[] v, int from) {
        float m = 0;
        // Reads up to three floats from the offset; an array with none there gives 0, which the
        // callers treat as hidden.
        for (int j = from; j < Math.min(from + 3, v.length); j++) {
            m = Math.max(m, Math.abs(v[j]));
        }
        return m;
    }

    /** Length of the summed translation of all channels at time t, with Y negated. */
    private static float travel(List<AnimationChannelContent> moves, float t) {
        // Sums the channels of all bones in the set before taking the length, so motion split
        // across nested chain bones adds up.
        Vector3f sum = new Vector3f();
        for (var c : moves) {
            float[] v = value(c, t);
            sum.add(v[0], -v[1], v[2]);
        }
        return sum.length();
    }

    private static float length(float[] v) {
        // Callers pass the three-float result of value.
        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /** Linearly interpolated channel value at clip-local time t. */
    static float[] value(AnimationChannelContent c, float t) {
        // times must be ascending for the binary search. from is the exact key or the key before
        // t, clamped to 0; to is the next key. For times [0, 1] and t = 0.25: idx -2, from 0, to
        // 1, alpha 0.25.
        float[] times = c.keyframeTimeS;
        int idx = Arrays.binarySearch(times, t);
        int from = idx >= 0 ? idx : Math.max(0, -idx - 2);
        int to = Math.min(times.length - 1, from + 1);
        float alpha;
        // Before the first key alpha is 0 and after the last one from equals to, so values hold
        // constant outside the key range.
        if (t <= times[0]) {
            alpha = 0;
        } else if (t >= times[times.length - 1]) {
            alpha = 1;
        } else {
            // The 1e-6 floor avoids division by zero when two keys share a time.
            alpha = (t - times[from]) / Math.max(1e-6f, times[to] - times[from]);
        }
        float[] a = c.values[from], b = c.values[to];
        // 6-float keys hold [pre|post]: the start key contributes its post value, the end key its pre value
        int off = a.length >= 6 ? 3 : 0;
        float[] r = new float[3];
        for (int i = 0; i < 3; i++) {
            // Components missing from a short key read as 0.
            float va = i + off < a.length ? a[i + off] : 0;
            float vb = i < b.length ? b[i] : 0;
            // At an exact key time alpha is 0, so the result is that key's post value.
            r[i] = from == to ? va : va * (1 - alpha) + vb * alpha;
        }
        return r;
    }
}
