// Stand-in for TaCZ (not the real mod): the keyframes of one animation channel.
package com.tacz.guns.api.client.animation;

/**
 * Key times in seconds, ascending, and one value array per key. Translation and scale keys hold 3 floats (x, y, z),
 * or 6 floats (value arriving at the key, then value leaving it). Rotation keys hold a quaternion (x, y, z, w), or 8
 * floats (arriving, then leaving). Translations are in blocks, added to the bone's offset; scales multiply the bone.
 */
public class AnimationChannelContent {
    public float[] keyframeTimeS;
    public float[][] values;

    public AnimationChannelContent() {
    }

    public AnimationChannelContent(float[] keyframeTimeS, float[][] values) {
        this.keyframeTimeS = keyframeTimeS;
        this.values = values;
    }
}
