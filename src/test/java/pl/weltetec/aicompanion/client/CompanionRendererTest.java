/*
 * Starts the launcher with its third argument true, summons a companion, and takes the renderer
 * registered for the companion entity type to check which texture it picks for each skin. Each
 * /companion skin line is followed by a tick before the texture is read. A skin set directly on
 * the entity that the renderer does not know maps to the default texture.
 */
package pl.weltetec.aicompanion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.renderer.entity.EntityRenderer;

import org.junit.jupiter.api.Test;

import pl.weltetec.aicompanion.command.CompanionService;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.registry.ModRegistries;
import standin.Launcher;

/** The renderer the client registers on the mod bus draws the companion with the texture of its skin. */
class CompanionRendererTest {

    @Test
    @SuppressWarnings("unchecked")
    void registeredRendererDrawsTheChosenSkin() throws Exception {
        // This is the same config that TestServer.withConfig writes; it is built by hand because
        // TestServer always passes false as the launcher's third argument.
        Path dir = Files.createTempDirectory("ai-companion-client");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/ai_companion-common.toml"), "[llm]\nprovider = \"NONE\"\n");
        Launcher l = Launcher.start(dir, List.of("Player"), true);
        try {
            var player = l.server().getPlayerList().getPlayerByName("Player");
            l.handleLine("/companion summon");
            // One tick lets the summon take effect before the entity is looked up.
            l.tick(1);
            CompanionEntity c = CompanionService.findLoaded(l.server(), player.getUUID());
            var renderer = (EntityRenderer<CompanionEntity>) Launcher.renderer(ModRegistries.COMPANION.get());
            assertEquals("ai_companion:textures/entity/companion/default.png", renderer.getTextureLocation(c).toString());
            // Each pair is a skin command and the texture expected after it. The "nope" row
            // expects alex's texture because the refused command leaves the previous skin in
            // place.
            for (String[] skin : new String[][] {
                    {"orin", "ai_companion:textures/entity/companion/orin.png"},
                    {"steve", "minecraft:textures/entity/player/wide/steve.png"},
                    {"alex", "minecraft:textures/entity/player/slim/alex.png"},
                    {"nope", "minecraft:textures/entity/player/slim/alex.png"}}) { // refused, unchanged
                l.handleLine("/companion skin " + skin[0]);
                l.tick(1);
                assertEquals(skin[1], renderer.getTextureLocation(c).toString(), skin[0]);
            }
            // The refused "nope" command must have told the player why.
            assertTrue(player.receivedMessages.stream().anyMatch(m -> m.contains("unknown skin")), player.receivedMessages.toString());
            // A key this client does not know (e.g. from a newer server) is drawn with the default skin.
            c.setSkin("nope");
            assertEquals("ai_companion:textures/entity/companion/default.png", renderer.getTextureLocation(c).toString());
        } finally {
            l.stop();
        }
    }
}
