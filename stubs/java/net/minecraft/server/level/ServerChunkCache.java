// Stand-in for the host game's ServerChunkCache (only the members the mod calls).
package net.minecraft.server.level;

import javax.annotation.Nullable;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk if it is loaded (near a player or forced), else null; never loads one. */
    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return level.hasChunk(x, z) ? level.getChunk(x, z) : null;
    }
}
