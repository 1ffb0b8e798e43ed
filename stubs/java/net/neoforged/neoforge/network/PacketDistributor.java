// Stand-in for NeoForge (not the real loader): sends payloads over an in-process loopback to the host's server side.
package net.neoforged.neoforge.network;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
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
    private static final AtomicLong SENT = new AtomicLong();
    private static final AtomicLong DROPPED = new AtomicLong();

    private PacketDistributor() {}

    /**
     * Host-facing: opens the loopback. Serverbound payloads are handed to their handler with
     * {@code serverPlayer} as the sender; enqueued work goes to {@code serverQueue}.
     */
    public static void setServerConnection(Player serverPlayer, Consumer<Runnable> serverQueue) {
        connection = new ServerConnection(Objects.requireNonNull(serverPlayer, "serverPlayer"),
                Objects.requireNonNull(serverQueue, "serverQueue"));
    }

    /** Host-facing: closes the loopback; later payloads are dropped. */
    public static void clearServerConnection() {
        connection = null;
    }

    /** Host-facing: payloads delivered to a handler. */
    public static long getSentCount() {
        return SENT.get();
    }

    /** Host-facing: payloads dropped (no connection or no serverbound registration). */
    public static long getDroppedCount() {
        return DROPPED.get();
    }

    /** Host-facing: zeroes both counters. */
    public static void resetCounters() {
        SENT.set(0);
        DROPPED.set(0);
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
            DROPPED.incrementAndGet();
            return;
        }
        deliver(registration, payload, conn);
        SENT.incrementAndGet();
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
