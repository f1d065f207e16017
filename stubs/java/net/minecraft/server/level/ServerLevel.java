// Stand-in for the host game's ServerLevel (only the members the mod calls).
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    /** The level's own save next to its data folder: game and day time, and the entities (players excepted). */
    private final Path levelFile;
    /** Entities read from the save, added on the first tick (once the server has started and players joined). */
    @Nullable private ListTag savedEntities;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataDir) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataDir);
        this.levelFile = dataDir.resolveSibling("level.dat");
        CompoundTag saved = NbtIo.read(levelFile);
        if (saved != null) {
            restoreTime(saved.getLong("Time"), saved.getLong("DayTime"));
            savedEntities = saved.getList("Entities", Tag.TAG_COMPOUND);
        }
    }

    public MinecraftServer getServer() { return server; }

    @Override public ServerLevel getLevel() { return this; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    /** Writes the dirty saved data of this level. */
    public void saveAll() { dataStorage.save(); }

    /**
     * Saves the game and day time and the entities (players and lightning excepted) to the level file, and unloads
     * those entities (removal reason UNLOADED_TO_CHUNK).
     */
    public void saveAndUnloadEntities() {
        ListTag list = new ListTag();
        for (Entity e : getAllEntities()) {
            if (e.isRemoved() || e instanceof Player || e instanceof LightningBolt) continue;
            CompoundTag tag = e.saveWithoutId(new CompoundTag());
            tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString());
            list.add(tag);
            e.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        }
        CompoundTag root = new CompoundTag();
        root.putLong("Time", getGameTime());
        root.putLong("DayTime", getDayTime());
        root.put("Entities", list);
        NbtIo.write(root, levelFile);
    }

    /** Adds the saved entities back (each posts EntityJoinLevelEvent), then runs the tick. */
    @Override
    public void tick() {
        if (savedEntities != null) {
            ListTag list = savedEntities;
            savedEntities = null;
            for (Tag t : list) {
                CompoundTag tag = (CompoundTag) t;
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.tryParse(tag.getString("id")));
                Entity e = type == null ? null : type.create(this);
                if (e == null) continue;
                e.load(tag);
                addFreshEntity(e);
            }
        }
        super.tick();
    }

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
