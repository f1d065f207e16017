// Stand-in for the host game's IntArrayTag (only the members the mod calls).
package net.minecraft.nbt;

import java.util.Arrays;

public final class IntArrayTag implements Tag {
    final int[] data;

    public IntArrayTag(int[] data) {
        // Copies the array; the game's IntArrayTag keeps the array it is given.
        this.data = data.clone();
    }

    public byte getId() { return TAG_INT_ARRAY; }
    public Tag copy() { return new IntArrayTag(data); }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return "[I;" + Arrays.toString(data).replaceAll("[\\[\\]]", "") + "]";
    }
}
