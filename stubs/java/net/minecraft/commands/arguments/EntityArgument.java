// Stand-in for the host's entity argument; only the single-player form (an online player's name).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {}

    public static EntityArgument player() { return new EntityArgument(); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        String playerName = ctx.getArgument(name, String.class);
        ServerPlayer p = ctx.getSource().getServer().getPlayerList().getPlayerByName(playerName);
        if (p == null) throw new CommandSyntaxException("No player was found: " + playerName);
        return p;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        // Reads one bare word as a player name, whereas the game's argument also accepts selectors
        // such as @p and UUIDs.
        return reader.readWord();
    }
}
