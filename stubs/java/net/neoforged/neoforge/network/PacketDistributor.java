// Stand-in for NeoForge (not the real loader): sends payloads over an in-process loopback to the host's server side.
package net.neoforged.neoforge.network;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    /** The server end of the loopback: the sending client's server-side player and the server work queue. */
    private record ServerConnection(Player serverPlayer, Consumer<Runnable> serverQueue) implements IPayloadContext {
        @Override
        public void enqueueWork(Runnable task) {
            serverQueue.accept(Objects.requireNonNull(task, "task"));
        }

        @Override
        public Player player() {
            return serverPlayer;
        }
    }

    private static volatile ServerConnection connection;

    private PacketDistributor() {}

    /**
     * Host-facing: opens the loopback. Serverbound payloads are handed to their handler with
     * {@code serverPlayer} as the sender; enqueued work goes to {@code serverQueue}.
     */
    public static void setServerConnection(Player serverPlayer, Consumer<Runnable> serverQueue) {
        connection = new ServerConnection(Objects.requireNonNull(serverPlayer, "serverPlayer"),
                Objects.requireNonNull(serverQueue, "serverQueue"));
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(payload);
        for (CustomPacketPayload p : payloads) deliver(p);
    }

    private static void deliver(CustomPacketPayload payload) {
        Objects.requireNonNull(payload, "payload");
        ServerConnection conn = connection;
        NetworkRegistry.Registration<?> registration =
                NetworkRegistry.find(NetworkRegistry.Direction.SERVERBOUND, payload.type().id().toString());
        if (conn == null || registration == null) {
            return;
        }
        deliver(registration, payload, conn);
    }

    private static <T extends CustomPacketPayload> void deliver(NetworkRegistry.Registration<T> registration,
            CustomPacketPayload payload, ServerConnection conn) {
        T decoded;
        try {
            // Round-trips through the wire format so the handler sees what a real connection would carry.
            @SuppressWarnings("unchecked")
            T typed = (T) payload;
            FriendlyByteBuf buf = new FriendlyByteBuf();
            registration.codec().encode(buf, typed);
            decoded = registration.codec().decode(buf);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Failed to encode/decode payload " + registration.id(), e);
        }
        registration.handler().handle(decoded, conn);
    }
}
