/* Stand-in for Minecraft, which cannot be had here: only what WWPG calls, written from its callers. */
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Tags as files: a type byte, a name and the payload, in the binary layout of the saved format (uncompressed). */
public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(temporary); DataOutputStream data = new DataOutputStream(out)) {
            data.writeByte(Tag.TAG_COMPOUND);
            data.writeUTF("");
            writePayload(tag, data);
        }
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
    }

    public static CompoundTag read(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file); DataInputStream data = new DataInputStream(in)) {
            if (data.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag: " + file);
            data.readUTF();
            return (CompoundTag) readPayload(Tag.TAG_COMPOUND, data);
        }
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case CompoundTag compound -> {
                for (String key : compound.getAllKeys()) {
                    Tag value = compound.get(key);
                    out.writeByte(value.getId());
                    out.writeUTF(key);
                    writePayload(value, out);
                }
                out.writeByte(Tag.TAG_END);
            }
            case ListTag list -> {
                out.writeByte(list.getElementType());
                out.writeInt(list.size());
                for (Tag element : list) writePayload(element, out);
            }
            case StringTag string -> out.writeUTF(string.value());
            case IntArrayTag array -> {
                int[] values = array.getAsIntArray();
                out.writeInt(values.length);
                for (int value : values) out.writeInt(value);
            }
            case NumericTag number -> {
                switch (number.getId()) {
                    case Tag.TAG_BYTE -> out.writeByte(number.getAsByte());
                    case Tag.TAG_SHORT -> out.writeShort(number.getAsShort());
                    case Tag.TAG_INT -> out.writeInt(number.getAsInt());
                    case Tag.TAG_LONG -> out.writeLong(number.getAsLong());
                    case Tag.TAG_FLOAT -> out.writeFloat(number.getAsFloat());
                    default -> out.writeDouble(number.getAsDouble());
                }
            }
            // Byte and long array tags, which the game writes, have no stub class, so any other
            // Tag type stops the write here.
            default -> throw new IOException("Cannot write tag " + tag.getClass().getName());
        }
    }

    /**
     * No size or depth accounting here: the game's reader throws past 512 levels of nesting, while
     * this recursion runs until the stack overflows.
     */
    private static Tag readPayload(byte type, DataInput in) throws IOException {
        return switch (type) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (byte next = in.readByte(); next != Tag.TAG_END; next = in.readByte()) {
                    String key = in.readUTF();
                    compound.put(key, readPayload(next, in));
                }
                yield compound;
            }
            case Tag.TAG_LIST -> {
                byte elements = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(elements, in));
                yield list;
            }
            case Tag.TAG_STRING -> StringTag.valueOf(in.readUTF());
            case Tag.TAG_INT_ARRAY -> {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = in.readInt();
                yield new IntArrayTag(values);
            }
            case Tag.TAG_BYTE -> new NumericTag(type, in.readByte());
            case Tag.TAG_SHORT -> new NumericTag(type, in.readShort());
            case Tag.TAG_INT -> new NumericTag(type, in.readInt());
            case Tag.TAG_LONG -> new NumericTag(type, in.readLong());
            case Tag.TAG_FLOAT -> new NumericTag(type, in.readFloat());
            case Tag.TAG_DOUBLE -> new NumericTag(type, in.readDouble());
            // Byte arrays and long arrays fail here, and so does any type besides these, though
            // the game's reader accepts both array kinds.
            default -> throw new IOException("Unknown tag type " + type);
        };
    }
}
