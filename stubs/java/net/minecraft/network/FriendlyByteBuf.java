// Stand-in for Minecraft (not the real game): a growable big-endian byte buffer.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Only doubles and floats can be written and read here; the game's buffer wraps a Netty ByteBuf
 * with many more types.
 */
public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writeIndex;
    private int readIndex;

    private ByteBuffer at(int index, int size) {
        if (index + size > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, index + size));
        return ByteBuffer.wrap(data, index, size);
    }

    public FriendlyByteBuf writeDouble(double v) {
        at(writeIndex, 8).putDouble(v);
        writeIndex += 8;
        return this;
    }

    public FriendlyByteBuf writeFloat(float v) {
        at(writeIndex, 4).putFloat(v);
        writeIndex += 4;
        return this;
    }

    private void need(int n) {
        if (readIndex + n > writeIndex) throw new IndexOutOfBoundsException("read past the written bytes");
    }

    public double readDouble() {
        need(8);
        double v = ByteBuffer.wrap(data, readIndex, 8).getDouble();
        readIndex += 8;
        return v;
    }

    public float readFloat() {
        need(4);
        float v = ByteBuffer.wrap(data, readIndex, 4).getFloat();
        readIndex += 4;
        return v;
    }

    public int readableBytes() { return writeIndex - readIndex; }
}
