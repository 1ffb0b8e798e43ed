// Stand-in for NeoForge (not the real loader): holds the game event bus (the real neoforged bus library).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** Game event bus; the host posts game events (ticks, rendering, logout) here. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {}
}
