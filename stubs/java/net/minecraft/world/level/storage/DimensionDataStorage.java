// Stand-in for the host game's DimensionDataStorage (only the members the mod calls).
package net.minecraft.world.level.storage;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** SavedData by name: read from dir/<name>.dat on first use, written back by save() when dirty. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dir;
    /**
     * An empty lookup is passed to every load and save, where the game passes the server's
     * registries.
     */
    private final HolderLookup.Provider registries = RegistryAccess.EMPTY;

    public DimensionDataStorage(Path dir) {
        this.dir = dir;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null) {
            CompoundTag root = NbtIo.read(file(name));
            // The factory's data-fix type is ignored, so old data is not upgraded.
            d = root != null && root.contains("data")
                    ? factory.deserializer().apply(root.getCompound("data"), registries)
                    : factory.constructor().get();
            cache.put(name, d);
        }
        return (T) d;
    }

    /** Writes every dirty entry. */
    public synchronized void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            SavedData d = e.getValue();
            if (!d.isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", d.save(new CompoundTag(), registries));
            NbtIo.write(root, file(e.getKey()));
            d.setDirty(false);
        }
    }

    private Path file(String name) { return dir.resolve(name + ".dat"); }
}
