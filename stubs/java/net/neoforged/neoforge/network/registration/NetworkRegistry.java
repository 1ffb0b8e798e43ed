// Stand-in for NeoForge (not the real loader): static table of registered payloads used by the loopback PacketDistributor.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public enum Direction {
        SERVERBOUND
    }

    /** One registered payload type. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version,
            boolean optional, Direction direction) {
        public String id() {
            return type.id().toString();
        }
    }

    private static final Map<String, Registration<?>> REGISTRATIONS = new LinkedHashMap<>();

    private NetworkRegistry() {}

    static synchronized void register(Registration<?> registration) {
        String key = registration.direction() + " " + registration.id();
        if (REGISTRATIONS.containsKey(key)) {
            throw new IllegalStateException("Payload " + registration.id() + " is already registered for "
                    + registration.direction());
        }
        REGISTRATIONS.put(key, registration);
    }

    /** Host-facing: the registration for a payload id and direction, or null. */
    public static synchronized Registration<?> find(Direction direction, String payloadId) {
        return REGISTRATIONS.get(direction + " " + payloadId);
    }
}
