/*
 * Carries a released magazine's position, velocity, orientation and spin from client to server.
 * The client calls send, the codec serialises the record with write and rebuilds it with read, and
 * the registered handler runs on the server, handing the values to MagazineDropHandler for the
 * sending player.
 */
package com.brarira.taczeject.network;

import com.brarira.taczeject.TaczEject;
import com.brarira.taczeject.server.MagazineDropHandler;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client → server: a magazine was released at the given pose; the server handles
 * the drop via {@link MagazineDropHandler}.
 */
public record MagazineReleasePayload(Vec3 pos, Vec3 velocity, Quaternionf rotation, Vector3f spin)
        implements CustomPacketPayload {

    public static final Type<MagazineReleasePayload> TYPE =
            new Type<>(TaczEject.id("magazine_release"));

    public static final StreamCodec<FriendlyByteBuf, MagazineReleasePayload> CODEC =
            StreamCodec.ofMember(MagazineReleasePayload::write, MagazineReleasePayload::read);

    /**
     * Fields are read in the order write emits them: position as three doubles, then velocity,
     * rotation (x, y, z, w) and spin as floats, 64 bytes in all; reordering either method breaks
     * the other.
     */
    private static MagazineReleasePayload read(FriendlyByteBuf buf) {
        return new MagazineReleasePayload(
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()),
                new Quaternionf(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()),
                new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()));
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeDouble(pos.x).writeDouble(pos.y).writeDouble(pos.z);
        // Velocity is narrowed to float on the wire, so the server gets it at float precision
        // while position keeps double precision.
        buf.writeFloat((float) velocity.x).writeFloat((float) velocity.y).writeFloat((float) velocity.z);
        buf.writeFloat(rotation.x).writeFloat(rotation.y).writeFloat(rotation.z).writeFloat(rotation.w);
        buf.writeFloat(spin.x).writeFloat(spin.y).writeFloat(spin.z);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version "1"; optional() lets a connection proceed when the other side has not
        // registered this payload.
        event.registrar("1").optional()
                .playToServer(TYPE, CODEC, (payload, context) -> handle(payload, context));
    }

    private static void handle(MagazineReleasePayload payload, IPayloadContext context) {
        // Payload handlers run off the main thread, so the drop is queued onto the server thread;
        // a sender that is not a ServerPlayer is ignored.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer sp) {
                MagazineDropHandler.onClientRelease(sp, payload.pos, payload.velocity,
                        payload.rotation, payload.spin);
            }
        });
    }

    public static void send(Vec3 pos, Vec3 velocity, Quaternionf rotation, Vector3f spin) {
        PacketDistributor.sendToServer(new MagazineReleasePayload(pos, velocity, rotation, spin));
    }
}
