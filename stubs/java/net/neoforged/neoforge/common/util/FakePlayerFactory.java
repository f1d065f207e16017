// Stand-in for the loader's FakePlayerFactory: one fake player per level and profile.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private record Key(ServerLevel level, UUID id) {}

    private static final Map<Key, FakePlayer> PLAYERS = new ConcurrentHashMap<>();

    private FakePlayerFactory() {}

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        // Keys on the UUID only; NeoForge keys on the whole profile.
        return PLAYERS.computeIfAbsent(new Key(level, profile.getId()), k -> new FakePlayer(level, profile));
    }
}
