// Stand-in for the host game's PalettedContainer (only the members the mod calls).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** 16x16x16 values stored as indices into a palette; one value needs no index array. */
public class PalettedContainer<T> {
    private final List<T> palette = new ArrayList<>();
    private short[] data;

    public PalettedContainer(T initial) {
        palette.add(initial);
    }

    private static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    public T get(int x, int y, int z) {
        return palette.get(data == null ? 0 : data[index(x, y, z)]);
    }

    public T set(int x, int y, int z, T value) {
        int id = palette.indexOf(value);
        if (id < 0) {
            id = palette.size();
            palette.add(value);
        }
        if (data == null) {
            if (id == 0) return value;
            data = new short[4096];
        }
        int i = index(x, y, z);
        T old = palette.get(data[i]);
        data[i] = (short) id;
        return old;
    }

    /** False only when no palette entry matches (the palette may still hold values no longer present). */
    public boolean maybeHas(Predicate<T> predicate) {
        for (T t : palette) if (predicate.test(t)) return true;
        return false;
    }
}
