package pl.weltetec.aicompanion;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import pl.weltetec.aicompanion.command.CompanionService;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import standin.Launcher;

/**
 * The stand-in dedicated server with the mod, started in-process and ticked by the test. Lines are typed as on the
 * launcher's console: "/command", "NAME: text" or chat.
 */
public final class TestServer implements AutoCloseable {
    public final Path runDir;
    public final Launcher launcher;
    public final MinecraftServer server;

    private TestServer(Path runDir, List<String> players) {
        this.runDir = runDir;
        this.launcher = Launcher.start(runDir, players, false);
        this.server = launcher.server();
    }

    /** Starts in a new run folder with the LLM off (rule-based only); the first player is an operator. */
    public static TestServer start(String... players) {
        return withConfig("[llm]\nprovider = \"NONE\"\n", players);
    }

    /** Starts in a new run folder whose config file holds these TOML lines; the rest keep their defaults. */
    public static TestServer withConfig(String toml, String... players) {
        try {
            Path dir = Files.createTempDirectory("ai-companion-run");
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/ai_companion-common.toml"), toml);
            return start(dir, players);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts in the given run folder (its config file, if any, is used). */
    public static TestServer start(Path runDir, String... players) {
        return new TestServer(runDir, List.of(players));
    }

    public ServerPlayer player(String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    /** Runs a console line, then one tick so that queued work starts. */
    public void type(String line) {
        launcher.handleLine(line);
        tick(1);
    }

    public void tick(int n) {
        launcher.tick(n);
    }

    /** Ticks until the condition holds; fails the test after maxTicks. */
    public void tickUntil(String what, int maxTicks, BooleanSupplier condition) {
        for (int i = 0; i < maxTicks; i++) {
            if (condition.getAsBoolean()) return;
            tick(1);
        }
        assertTrue(condition.getAsBoolean(), what + " within " + maxTicks + " ticks");
    }

    /** Every message the player has received so far, one string each. */
    public List<String> messages(String player) {
        return List.copyOf(player(player).receivedMessages);
    }

    /** True once some message to the player contains the text. */
    public boolean told(String player, String text) {
        return player(player).receivedMessages.stream().anyMatch(m -> m.contains(text));
    }

    public CompanionEntity companion(String owner) {
        return CompanionService.findLoaded(server, player(owner).getUUID());
    }

    @Override
    public void close() {
        launcher.stop();
    }
}
