// Stand-in for TaCZ (not the real mod): one animated property of one bone.
package com.tacz.guns.api.client.animation;

public class ObjectAnimationChannel {
    public enum ChannelType {
        TRANSLATION,
        ROTATION,
        SCALE
    }

    /** Name of the bone this channel moves. */
    public final String node;
    public final ChannelType type;
    public AnimationChannelContent content;

    public ObjectAnimationChannel(ChannelType type, String node, AnimationChannelContent content) {
        this.type = type;
        this.node = node;
        this.content = content;
    }

    /** Time of the last key, in seconds, or 0 without keys. */
    public float getEndTimeS() {
        if (content == null || content.keyframeTimeS == null || content.keyframeTimeS.length == 0) {
            return 0;
        }
        return content.keyframeTimeS[content.keyframeTimeS.length - 1];
    }
}
