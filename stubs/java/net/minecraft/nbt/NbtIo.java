// Stand-in for the host game's NbtIo (only the members the mod calls); uses its own binary format.
package net.minecraft.nbt;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Map;
import javax.annotation.Nullable;

public final class NbtIo {
    private NbtIo() {}

    /** Writes the tag to a temporary file first, then moves it over the target. */
    public static void write(CompoundTag tag, Path file) {
        try {
            Path dir = file.toAbsolutePath().getParent();
            if (dir != null) Files.createDirectories(dir);
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
                writePayload(out, tag);
            }
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // I/O failures come out as UncheckedIOException; the game's write declares IOException
            // instead.
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }

    /** The tag stored in file, or null when the file does not exist. */
    @Nullable
    public static CompoundTag read(Path file) {
        if (!Files.isRegularFile(file)) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            // No root type byte or root name comes before the payload, unlike the game's NBT
            // files.
            return (CompoundTag) readPayload(in, Tag.TAG_COMPOUND);
        } catch (IOException | RuntimeException e) {
            // Malformed data that raises a runtime exception is wrapped the same way as an I/O
            // failure. The game's read throws a checked IOException instead.
            throw new UncheckedIOException("Cannot read " + file, e instanceof IOException io ? io : new IOException(e));
        }
    }

    private static void writePayload(DataOutputStream out, Tag tag) throws IOException {
        switch (tag) {
            case NumericTag n -> {
                switch (n.id()) {
                    case Tag.TAG_BYTE -> out.writeByte(n.value().byteValue());
                    case Tag.TAG_INT -> out.writeInt(n.value().intValue());
                    case Tag.TAG_LONG -> out.writeLong(n.value().longValue());
                    case Tag.TAG_FLOAT -> out.writeFloat(n.value().floatValue());
                    default -> out.writeDouble(n.value().doubleValue());
                }
            }
            case StringTag s -> {
                byte[] b = s.value().getBytes(StandardCharsets.UTF_8);
                out.writeInt(b.length);
                out.write(b);
            }
            case IntArrayTag a -> {
                out.writeInt(a.data.length);
                for (int v : a.data) out.writeInt(v);
            }
            case ListTag l -> {
                out.writeByte(l.elementType());
                out.writeInt(l.size());
                for (Tag t : l) writePayload(out, t);
            }
            case CompoundTag c -> {
                for (Map.Entry<String, Tag> e : c.tags.entrySet()) {
                    out.writeByte(e.getValue().getId());
                    out.writeUTF(e.getKey());
                    writePayload(out, e.getValue());
                }
                out.writeByte(0);
            }
            default -> throw new IOException("Unsupported tag " + tag.getClass());
        }
    }

    private static Tag readPayload(DataInputStream in, byte id) throws IOException {
        return switch (id) {
            case Tag.TAG_BYTE -> new NumericTag(id, in.readByte());
            case Tag.TAG_INT -> new NumericTag(id, in.readInt());
            case Tag.TAG_LONG -> new NumericTag(id, in.readLong());
            case Tag.TAG_FLOAT -> new NumericTag(id, in.readFloat());
            case Tag.TAG_DOUBLE -> new NumericTag(id, in.readDouble());
            case Tag.TAG_STRING -> {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                yield new StringTag(new String(b, StandardCharsets.UTF_8));
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] d = new int[in.readInt()];
                for (int i = 0; i < d.length; i++) d[i] = in.readInt();
                yield new IntArrayTag(d);
            }
            case Tag.TAG_LIST -> {
                byte type = in.readByte();
                ListTag l = new ListTag();
                for (int i = in.readInt(); i > 0; i--) l.add(readPayload(in, type));
                yield l;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                for (byte t = in.readByte(); t != 0; t = in.readByte()) {
                    String key = in.readUTF();
                    c.tags.put(key, readPayload(in, t));
                }
                yield c;
            }
            default -> throw new IOException("Unknown tag type " + id);
        };
    }
}
