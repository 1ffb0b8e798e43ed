// Stand-in for TaCZ (not the real mod): plays one ObjectAnimation; the host advances its time explicitly.
package com.tacz.guns.api.client.animation;

import org.joml.Quaternionf;

public class ObjectAnimationRunner {
    private final ObjectAnimation animation;
    private long progressNs;
    private boolean running;

    public ObjectAnimationRunner(ObjectAnimation animation) {
        this.animation = animation;
    }

    public ObjectAnimation getAnimation() {
        return animation;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPausing() {
        return false;
    }

    /** Time played so far, in nanoseconds. */
    public long getProgressNs() {
        return progressNs;
    }

    public long getEndNs() {
        return (long) (animation.getMaxEndTimeS() * 1_000_000_000.0);
    }

    public void run() {
        running = true;
    }

    /** Advances a running clip; at its end it stops and holds the end time. */
    public void update(long deltaNs) {
        if (!running || deltaNs <= 0) {
            return;
        }
        long end = getEndNs();
        progressNs += deltaNs;
        if (progressNs >= end) {
            progressNs = end;
            running = false;
        }
    }

    /** The channel's value at the current progress: 3 floats for translation and scale, 4 (x, y, z, w) for rotation. */
    public float[] sample(ObjectAnimationChannel channel) {
        return sample(channel, progressNs / 1_000_000_000f);
    }

    /** The channel's value at clip time {@code timeS}, or null when the channel has no usable keys. */
    public static float[] sample(ObjectAnimationChannel channel, float timeS) {
        AnimationChannelContent c = channel.content;
        if (c == null || c.keyframeTimeS == null || c.values == null || c.keyframeTimeS.length == 0
                || c.values.length < c.keyframeTimeS.length) {
            return null;
        }
        int width = channel.type == ObjectAnimationChannel.ChannelType.ROTATION ? 4 : 3;
        float[] times = c.keyframeTimeS;
        int last = times.length - 1;
        if (timeS <= times[0]) {
            return part(c.values[0], width, timeS >= times[0]);
        }
        if (timeS >= times[last]) {
            return part(c.values[last], width, true);
        }
        int from = 0;
        while (from < last && times[from + 1] <= timeS) {
            from++;
        }
        int to = from + 1;
        float span = times[to] - times[from];
        float alpha = span <= 1e-6f ? 1 : (timeS - times[from]) / span;
        float[] a = part(c.values[from], width, true);
        float[] b = part(c.values[to], width, false);
        if (width == 4) {
            Quaternionf qa = new Quaternionf(a[0], a[1], a[2], a[3]);
            Quaternionf qb = new Quaternionf(b[0], b[1], b[2], b[3]);
            qa.slerp(qb, alpha).normalize();
            return new float[]{qa.x, qa.y, qa.z, qa.w};
        }
        float[] r = new float[3];
        for (int i = 0; i < 3; i++) {
            r[i] = a[i] * (1 - alpha) + b[i] * alpha;
        }
        return r;
    }

    /** The arriving (first) or leaving (second) half of a key; a key with one value serves for both. */
    private static float[] part(float[] v, int width, boolean leaving) {
        float[] r = new float[width];
        if (width == 4) {
            r[3] = 1;
        }
        int off = leaving && v.length >= width * 2 ? width : 0;
        for (int i = 0; i < width; i++) {
            if (off + i < v.length) {
                r[i] = v[off + i];
            }
        }
        return r;
    }
}
