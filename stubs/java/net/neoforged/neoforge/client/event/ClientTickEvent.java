// Stand-in for NeoForge (not the real loader): client tick events posted by the host on the game bus.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {}

    /** Posted after each client tick. */
    public static class Post extends ClientTickEvent {
        public Post() {}
    }
}
