// Stand-in for the host's list of online players.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() { return List.copyOf(players); }

    @Nullable
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Logs a player in at the overworld spawn; the UUID is derived from the name, so it is stable across runs. */
    public ServerPlayer placeNewPlayer(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        player.setPermissionLevel(op ? 4 : 0);
        player.moveTo(0.5, 64, 0.5, 0, 0);
        add(player);
        level.addFreshEntity(player);
        System.out.println(name + " joined the game");
        return player;
    }

    /** Adds an already created player (e.g. a game test's mock player) to the list. */
    public void add(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    public void broadcastSystemMessage(Component message) {
        for (ServerPlayer p : players) p.sendSystemMessage(message);
    }
}
