/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Bytes written at one end and read at the other, in the order written; numbers big-endian, var-ints 7 bits a byte. */
public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    private void ensure(int more) {
        if (writerIndex + more > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + more));
    }

    private ByteBuffer write(int size) {
        ensure(size);
        ByteBuffer buffer = ByteBuffer.wrap(bytes, writerIndex, size);
        writerIndex += size;
        return buffer;
    }

    private ByteBuffer read(int size) {
        if (readerIndex + size > writerIndex) throw new IndexOutOfBoundsException("Reading past the written bytes");
        ByteBuffer buffer = ByteBuffer.wrap(bytes, readerIndex, size);
        readerIndex += size;
        return buffer;
    }

    private void writeByte(int value) { write(1).put((byte) value); }
    private byte readByte() { return read(1).get(); }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte next = readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeDouble(double value) { write(8).putDouble(value); return this; }
    public double readDouble() { return read(8).getDouble(); }
    public FriendlyByteBuf writeFloat(float value) { write(4).putFloat(value); return this; }
    public float readFloat() { return read(4).getFloat(); }
}
