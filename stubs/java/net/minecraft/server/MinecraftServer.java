// Stand-in for the host's dedicated server: three levels, a player list, commands and the tick.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer extends BlockableEventLoop<Runnable> {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private final Path runDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private volatile boolean running = true;
    private boolean stopped;
    private int tickCount;

    public MinecraftServer(Path runDir) {
        this.runDir = runDir;
        Path world = runDir.resolve("world");
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, world.resolve("data")));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, world.resolve("DIM-1").resolve("data")));
        levels.put(Level.END, new ServerLevel(this, Level.END, world.resolve("DIM1").resolve("data")));
    }

    public Path getRunDir() { return runDir; }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }
    public PlayerList getPlayerList() { return playerList; }
    public CommandDispatcher<CommandSourceStack> getCommandDispatcher() { return dispatcher; }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }

    /** One server tick on the calling thread: queued tasks, every level, then ServerTickEvent.Post. */
    public void tickServer() {
        setRunningThread(Thread.currentThread());
        runAllTasks();
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        runAllTasks();
    }

    /** Runs a command line (without the slash) as the player; errors go back to the player. */
    public int runCommand(ServerPlayer player, String command) {
        CommandSourceStack source = new CommandSourceStack(player);
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Command '{}' failed", command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
        return 0;
    }

    /** Asks the running loop to end; the launcher then stops the server. */
    public void halt(boolean waitForShutdown) {
        running = false;
    }

    /** Posts ServerStoppingEvent, saves and unloads the levels' entities, then writes their saved data; runs once. */
    public void stopServer() {
        running = false;
        if (stopped) return;
        stopped = true;
        setRunningThread(Thread.currentThread());
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        // Entities are unloaded in every level first, since unloading may update saved data (of the overworld).
        for (ServerLevel level : levels.values()) level.saveAndUnloadEntities();
        for (ServerLevel level : levels.values()) level.saveAll();
    }
}
