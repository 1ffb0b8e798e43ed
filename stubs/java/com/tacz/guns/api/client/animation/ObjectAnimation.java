// Stand-in for TaCZ (not the real mod): a named animation clip, its channels grouped by bone name.
package com.tacz.guns.api.client.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ObjectAnimation {
    public final String name;
    private final Map<String, List<ObjectAnimationChannel>> channels = new LinkedHashMap<>();

    public ObjectAnimation(String name) {
        this.name = name;
    }

    /** Host set-up: adds a channel under its bone's name. */
    public ObjectAnimation addChannel(ObjectAnimationChannel channel) {
        channels.computeIfAbsent(channel.node, n -> new ArrayList<>()).add(channel);
        return this;
    }

    /** Channels keyed by bone name. */
    public Map<String, List<ObjectAnimationChannel>> getChannels() {
        return channels;
    }

    /** Length of the clip: the latest key time of any channel, in seconds. */
    public float getMaxEndTimeS() {
        float end = 0;
        for (List<ObjectAnimationChannel> list : channels.values()) {
            for (ObjectAnimationChannel c : list) {
                end = Math.max(end, c.getEndTimeS());
            }
        }
        return end;
    }
}
