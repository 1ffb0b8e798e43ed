// Stand-in for Minecraft (not the real game): encodes values into a buffer and decodes them back.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buf) { return decoder.decode(buf); }

            @Override
            public void encode(B buf, V value) { encoder.encode(value, buf); }
        };
    }

    interface StreamMemberEncoder<B, V> {
        void encode(V value, B buf);
    }

    interface StreamDecoder<B, V> {
        V decode(B buf);
    }
}
