/*
 * Tests the companion's lifecycle: summoning and its cooldown, recall within and across
 * dimensions, dismissal, claiming by right-click, sharing commands with another player, and
 * survival of a server restart. The last and told helpers are reused by other test classes.
 * Together they check a reply without caring about its exact position: last marks how many
 * messages came before a command, and told with that index searches only later messages. A line
 * prefixed with "Name: " runs as that player. Later unprefixed lines run as the player last named,
 * which is what the replies checked in the two-player tests show.
 */
package pl.weltetec.aicompanion.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;

import pl.weltetec.aicompanion.TestServer;
import pl.weltetec.aicompanion.entity.CompanionEntity;

/** Summon and recall, dismiss, claim, share, save and load. */
class SummonTest {

    /**
     * The count of messages so far, used as the from index for told.
     */
    static int last(TestServer s, String player) {
        return s.messages(player).size();
    }

    /** Asserts the player was told the text in a message at index from or later. */
    static void told(TestServer s, String player, int from, String text) {
        var m = s.messages(player);
        // Math.min keeps subList valid when from is past the end. For example, from = 12 with 10
        // messages searches the empty range and fails.
        assertTrue(m.subList(Math.min(from, m.size()), m.size()).stream().anyMatch(x -> x.contains(text)), "\"" + text + "\" in " + m);
    }

    /**
     * Checks every text anywhere in Player's whole message history, from index 0.
     */
    static void told(TestServer s, String... texts) {
        for (String t : texts) told(s, "Player", 0, t);
    }

    @Test
    void summonCreatesTeleportsRefusesOnCooldownAndRecallsAcrossDimensions() {
        try (TestServer s = TestServer.start("Player")) {
            // At a height of 100 no safe spot is found and nothing is summoned.
            s.type("/tp 0 100 0");
            s.type("/companion summon");
            told(s, "No safe spot nearby to summon your companion.");
            s.type("/tp 0 64 0");
            s.type("/companion summon");
            var c = s.companion("Player");
            assertTrue(c.distanceTo(s.player("Player")) < 4);
            assertEquals("Mędrzec", c.getCustomName().getString());
            told(s, "Mędrzec joins you for the first time.", "[Mędrzec] ");
            int n = last(s, "Player");
            // An immediate second summon is refused, and the reply is checked only after n.
            s.type("/companion summon");
            told(s, "Player", n, "Summon is on cooldown");

            s.type("/companion stay");
            s.type("/tp 20 64 0");
            s.tick(200);
            // STAY kept it behind while the owner moved 20 blocks away.
            assertTrue(c.distanceTo(s.player("Player")) > 15, "stayed behind");
            s.type("/companion summon");
            told(s, "Mędrzec has been summoned.");
            // Within one dimension the existing entity is moved, not replaced.
            assertSame(c, s.companion("Player"), "the same entity is moved");
            assertTrue(c.distanceTo(s.player("Player")) < 4);

            s.type("/tp 0 64 0 minecraft:the_nether");
            s.tick(200);
            s.type("/companion summon");
            // The companion is looked up again because the Nether holds a new entity.
            CompanionEntity r = s.companion("Player");
            assertEquals(c.getUUID(), r.getUUID());
            assertEquals("minecraft:the_nether", r.level().dimension().location().toString());
            assertTrue(r.distanceTo(s.player("Player")) < 4);
            // The new entity has the old UUID, and the overworld one is removed.
            assertTrue(c.isRemoved(), "the overworld copy is gone");
        }
    }

    @Test
    void dismissThenSummonBringsBackTheSameCompanion() {
        // With recall_across_dimensions false, a summon from another dimension is refused (checked
        // at the end).
        try (TestServer s = TestServer.withConfig("[llm]\nprovider = \"NONE\"\n[companion]\nrecall_across_dimensions = false\n", "Player")) {
            s.type("/companion summon");
            CompanionEntity c = s.companion("Player");
            s.type("/give iron_ingot 5");
            // The ingots end up with the companion, as the later give returns all 5 of them.
            s.type("/use");
            s.type("/companion memory mark home");
            s.type("/companion dismiss");
            told(s, "Your companion has been dismissed.");
            assertTrue(c.isRemoved());
            assertNull(s.companion("Player"));
            int n = last(s, "Player");
            // A second dismiss finds no companion, and the check runs only on replies after n.
            s.type("/companion dismiss");
            told(s, "Player", n, "You have no companion here");

            s.type("/companion summon");
            CompanionEntity r = s.companion("Player");
            told(s, "Mędrzec has been summoned.");
            // The same UUID comes back with its memory and inventory, as the checks after show and
            // give confirm.
            assertEquals(c.getUUID(), r.getUUID());
            s.type("/companion memory show");
            s.type("/companion give");
            told(s, "- home: minecraft:overworld 0 64 0", "Returned 5 items to you.");

            s.type("/tp 0 64 0 minecraft:the_nether");
            s.tick(200);
            s.type("/companion summon");
            told(s, "Your companion is in another dimension (minecraft:overworld).");
            // The refused summon leaves the same entity in the overworld.
            assertSame(r, s.companion("Player"));
        }
    }

    @Test
    void rightClickClaimsAnUnownedCompanionOnce() {
        try (TestServer s = TestServer.start("Player", "Other")) {
            s.type("Other: /tp 0 64 -10");
            // A raw /summon gives an unowned companion, which the following /use claims.
            s.type("Player: /summon ai_companion:companion 2 64 0");
            s.type("/use");
            told(s, "Mędrzec is now your companion.");
            CompanionEntity c = s.companion("Player");
            assertEquals(s.player("Player").getUUID(), c.getOwnerUUID());
            assertTrue(c.isCustomNameVisible());

            s.type("Other: /tp 3 64 0");
            s.type("/use");
            // Other's click on Player's companion is refused.
            told(s, "Other", 0, "Mędrzec belongs to someone else.");
            s.type("Player: /companion stay");
            s.type("/tp 50 64 50");
            s.type("/summon ai_companion:companion 52 64 50");
            s.type("/use");
            // Player already owns a companion, so the second unowned one can't be claimed.
            told(s, "You cannot claim");
            // The claimed companion is still the one returned for Player.
            assertSame(c, s.companion("Player"));
        }
    }

    @Test
    void sharedPlayerMayAskUntilUnshared() {
        try (TestServer s = TestServer.start("Player", "Other")) {
            s.type("Other: /companion share Player");
            // Sharing fails while Other has no companion.
            told(s, "Other", 0, "You have no companion here");
            s.type("Player: /companion summon");
            int n = last(s, "Other");
            s.type("Other: /companion ask stay");
            // Before sharing, Other has no companion to ask.
            told(s, "Other", n, "You have no companion here");

            s.type("Player: /companion share Other");
            told(s, "Other may now command your companion.");
            s.type("Other: /companion ask stay");
            s.tick(5);
            // "> stay" is the echo of the order, which Other now sees.
            told(s, "Other", 0, "> stay");
            assertEquals("STAY", s.companion("Player").brain().mode().name());

            s.type("Player: /companion unshare Other");
            told(s, "Other may no longer command your companion.");
            n = last(s, "Other");
            s.type("Other: /companion ask follow");
            s.tick(5);
            told(s, "Other", n, "You have no companion here");
            // After unshare, Other's "follow" is refused and the mode stays STAY.
            assertEquals("STAY", s.companion("Player").brain().mode().name());
        }
    }

    @Test
    void theCompanionAndItsStateSurviveARestart() {
        // Declared outside the first try so the restarted server can open the same run directory
        // and look up the same UUID.
        Path dir;
        UUID id;
        try (TestServer s = TestServer.withConfig(ModeTest.EN, "Player")) {
            dir = s.runDir;
            s.type("/companion summon");
            id = s.companion("Player").getUUID();
            for (String line : new String[] {"/give iron_ingot 5", "/use", "/give iron_helmet", "/use", "/companion memory mark base",
                    "/companion personality override humor 0.3", "/companion skin orin", "/companion stay", "/companion ask explore"}) {
                s.type(line);
            }
            // The ticks let the explore task start before the server closes.
            s.tick(250);
        }
        try (TestServer s = TestServer.start(dir, "Player")) {
            // One tick runs before the companion is looked up in the restarted world.
            s.tick(1);
            CompanionEntity c = s.companion("Player");
            assertNotNull(c, "back in the world after the restart");
            assertEquals(id, c.getUUID());
            assertEquals("orin", c.getSkin());
            assertEquals(Items.IRON_HELMET, c.getItemBySlot(EquipmentSlot.HEAD).getItem());
            s.type("/companion status");
            s.type("/companion memory show");
            s.type("/companion personality info");
            // Mode, task, inventory, memory and the humor override all come back after the
            // restart.
            told(s, "== Jinx (trickster) ==", "mode STAY", "EXPLORE", "Inventory: 5x minecraft:iron_ingot",
                    "- base: minecraft:overworld 0 64 0", "humor 0.3");
            s.type("/tp 20 64 0");
            s.type("/companion summon");
            told(s, "Jinx has been summoned."); // the summon cooldown counts game time across restarts
            assertTrue(c.distanceTo(s.player("Player")) < 4);
        }
    }
}
