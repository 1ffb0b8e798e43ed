// Stand-in for TaCZ (not the real mod): holds a gun's animation prototypes and the clips running on numbered tracks.
package com.tacz.guns.api.client.animation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

public class AnimationController {
    private final Map<String, ObjectAnimation> prototypes = new HashMap<>();
    private final Map<Integer, ObjectAnimationRunner> tracks = new TreeMap<>();

    public AnimationController() {
    }

    public AnimationController(Collection<ObjectAnimation> animations) {
        for (ObjectAnimation a : animations) {
            addPrototype(a);
        }
    }

    /** Host set-up: adds (or replaces) a prototype under its name. */
    public AnimationController addPrototype(ObjectAnimation animation) {
        prototypes.put(animation.name, animation);
        return this;
    }

    /** The runner on the track, or null when the track is empty. */
    @Nullable
    public ObjectAnimationRunner getAnimation(int track) {
        return tracks.get(track);
    }

    /** Host set-up: starts the named prototype from the beginning on the track; null if there is no such prototype. */
    @Nullable
    public ObjectAnimationRunner runAnimation(int track, String name) {
        ObjectAnimation prototype = prototypes.get(name);
        if (prototype == null) {
            tracks.remove(track);
            return null;
        }
        ObjectAnimationRunner runner = new ObjectAnimationRunner(prototype);
        runner.run();
        tracks.put(track, runner);
        return runner;
    }

    public void removeAnimation(int track) {
        tracks.remove(track);
    }

    /** Advances every running clip by {@code deltaNs}. */
    public void update(long deltaNs) {
        for (ObjectAnimationRunner r : tracks.values()) {
            r.update(deltaNs);
        }
    }

    /** The occupied tracks, in track order. */
    public Map<Integer, ObjectAnimationRunner> getTracks() {
        return Collections.unmodifiableMap(tracks);
    }
}
