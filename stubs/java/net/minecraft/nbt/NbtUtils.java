// Stand-in for the host game's NbtUtils (only the members the mod calls).
package net.minecraft.nbt;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public final class NbtUtils {
    private NbtUtils() {}

    public static Tag writeBlockPos(BlockPos pos) {
        return new IntArrayTag(new int[] {pos.getX(), pos.getY(), pos.getZ()});
    }

    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        return tag.tags.get(key) instanceof IntArrayTag a && a.data.length == 3
                ? Optional.of(new BlockPos(a.data[0], a.data[1], a.data[2])) : Optional.empty();
    }

    public static IntArrayTag createUUID(UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.data.length != 4)
            throw new IllegalArgumentException("Expected a 4-int array for a UUID, got " + tag);
        int[] d = a.data;
        return new UUID((long) d[0] << 32 | d[1] & 0xFFFFFFFFL, (long) d[2] << 32 | d[3] & 0xFFFFFFFFL);
    }
}
