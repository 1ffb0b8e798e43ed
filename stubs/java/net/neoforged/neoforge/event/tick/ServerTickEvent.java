// Stand-in for NeoForge (not the real loader): server tick events posted by the host on the game bus.
package net.neoforged.neoforge.event.tick;

import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event {
    protected ServerTickEvent() {}

    /** Posted after each server tick. */
    public static class Post extends ServerTickEvent {
        public Post() {}
    }
}
