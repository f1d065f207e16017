// Stand-in for the loader's FakePlayer: a server player with no connection, for code acting as a player.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile);
    }

    /** Fake players never move by themselves and receive nothing from the world. */
    @Override
    public void tick() {}
}
