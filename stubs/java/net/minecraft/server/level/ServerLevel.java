// Stand-in for the host game's ServerLevel (only the members the mod calls).
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataDir) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataDir);
    }

    public MinecraftServer getServer() { return server; }

    @Override public ServerLevel getLevel() { return this; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    /** Writes the dirty saved data of this level. */
    public void saveAll() { dataStorage.save(); }

    @Nullable
    public Entity getEntity(UUID id) {
        for (Entity e : getAllEntities()) if (!e.isRemoved() && e.getUUID().equals(id)) return e;
        return null;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }

    /** Keeps the chunk loaded without a player near it; true when the state changed. */
    public boolean setChunkForced(int x, int z, boolean forced) {
        long k = ChunkPos.asLong(x, z);
        return forced ? forcedChunks.add(k) : forcedChunks.remove(k);
    }

    /** Particles are drawn only by clients; returns how many players within 32 blocks would be sent them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        int n = 0;
        for (ServerPlayer p : players()) {
            double ox = p.getX() - x, oy = p.getY() - y, oz = p.getZ() - z;
            if (ox * ox + oy * oy + oz * oz < 32 * 32) n++;
        }
        return n;
    }
}
