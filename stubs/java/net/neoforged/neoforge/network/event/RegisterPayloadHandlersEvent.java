// Stand-in for NeoForge (not the real loader): mod-bus event where mods register their payload types.
package net.neoforged.neoforge.network.event;

import java.util.Objects;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    public RegisterPayloadHandlersEvent() {}

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(Objects.requireNonNull(version, "version"), false);
    }
}
