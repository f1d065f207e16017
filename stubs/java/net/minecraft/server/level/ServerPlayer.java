// Stand-in for the host game's ServerPlayer: a player on the server, with game mode, permission level and chat.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    /** Plain text of every system message this player received, oldest first. */
    public final List<String> receivedMessages = new CopyOnWriteArrayList<>();
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    @Override
    protected boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || isSpectator() || isCreative() && !source.getMsgId().equals("outOfWorld");
    }

    /** Prints "[to NAME] text" on the console and records the text. */
    @Override
    public void sendSystemMessage(Component message) {
        String text = message.getString();
        receivedMessages.add(text);
        System.out.println("[to " + getGameProfile().getName() + "] " + text);
    }

    /** Moves the player, changing level when the target level differs. */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        if (target != level()) {
            serverLevel().removeEntityNoEvent(this);
            setLevel(target);
            target.addEntityNoEvent(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }
}
