/*
 * Runs one test server against a StubWebPanel on a local port, with the shared secret kept in a
 * temp file that the test rewrites between bridge cycles. Twelve changes are queued on the panel
 * before the first cycle; waitFor then ticks the server and sleeps until the panel shows the
 * expected effect, after which the panel's snapshot, its acknowledgements and the companion's live
 * state are compared. companion picks one owner's entry from a snapshot, and the finally block
 * stops the panel and deletes the secret file even when an assertion fails.
 */
package pl.weltetec.aicompanion.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import pl.weltetec.aicompanion.TestServer;
import pl.weltetec.aicompanion.agent.CompanionBrain;
import standin.StubWebPanel;

/**
 * The web bridge through one server start (the bridge's first cycle is 20 s of wall-clock time after start, then every
 * poll_seconds = 5): cycle 1 runs with a wrong secret in web.secret_file, cycle 2 with the right one (snapshot, every
 * change kind, the failures, an unloaded companion), cycle 3 applies reset_overrides and pushes the changed state.
 */
class WebBridgeTest {

    @Test
    void panelSeesCompanionsAndItsChangesTakeEffect() throws Exception {
        // The panel's real port is read back with panel.port() when the config url is built.
        StubWebPanel panel = StubWebPanel.start(0, "s3cret");
        Path secret = Files.createTempFile("web-secret", ".txt");
        Files.writeString(secret, "wrong\n");
        // The url carries surrounding spaces and a trailing slash and secret_env is empty, so the
        // test depends on the bridge still reaching the panel and taking the secret from
        // secret_file.
        String toml = "[llm]\nprovider = \"NONE\"\n[web]\nenabled = true\nurl = \" http://127.0.0.1:" + panel.port()
                + "/ \"\nsecret_env = \"\"\nsecret_file = \"" + secret + "\"\npoll_seconds = 5\n";
        try (TestServer s = TestServer.withConfig(toml, "Player", "Other")) {
            // Other's companion is summoned then dismissed, so the snapshot lists it as DISMISSED
            // and not loaded, and its change stays pending.
            s.type("Other: /companion summon");
            s.type("Other: /companion dismiss");
            s.type("Player: /companion summon");
            // Gives the memory something for memory_clear to wipe, checked through promptSummary
            // below.
            s.type("/companion memory mark home");
            var c = s.companion("Player");
            String me = s.player("Player").getUUID().toString(), other = s.player("Other").getUUID().toString();
            // In order, ids 1 to 12: the first five are valid; then an unknown personality, humor
            // 2 outside 0.0-1.0, an unknown skin, the mode sit, the kind Skin whose case differs,
            // a bad owner, and a change for Other's unloaded companion.
            for (String ch : List.of(
                    "{'kind':'personality','value':'trickster'}", "{'kind':'override','key':'display_name','value':' Bob '}",
                    "{'kind':'skin','value':'orin'}", "{'kind':'mode','value':'stay'}", "{'kind':'memory_clear'}",
                    "{'kind':'personality','value':'nobody'}", "{'kind':'override','key':'humor','value':'2'}",
                    "{'kind':'skin','value':'pink'}", "{'kind':'mode','value':'sit'}", "{'kind':'Skin','value':'alex'}",
                    "{'owner':'not-a-uuid','kind':'skin','value':'alex'}", "{'owner':'" + other + "','kind':'skin','value':'alex'}")) {
                JsonObject o = JsonParser.parseString(ch).getAsJsonObject();
                // Changes written without an owner are addressed to Player.
                if (!o.has("owner")) o.addProperty("owner", me);
                panel.addChange(o);
            }

            // Cycle 1, wrong secret: the panel answers 401, nothing is pushed or applied, and /companion debug says why.
            waitFor(s, "a cycle rejected by the panel", 30, () -> {
                // Each poll runs /companion debug again and looks for the status line naming the
                // 401 among Player's messages.
                s.launcher.handleLine("/companion debug");
                return s.told("Player", "Web: starting (IOException: HTTP 401 for /");
            });
            assertNull(panel.snapshot());
            // All twelve changes are still waiting after the rejected cycle.
            assertEquals(12, panel.pending().size());
            assertEquals("Mędrzec", c.getCustomName().getString());

            // Cycle 2: the snapshot shows the state before the changes, then they are applied and acknowledged.
            Files.writeString(secret, "s3cret");
            // Eleven, because the twelfth belongs to an unloaded companion and is left on the
            // panel.
            waitFor(s, "11 acknowledgements", 10, () -> panel.acks().size() == 11);
            JsonObject snap = panel.snapshot();
            assertEquals(6, snap.getAsJsonArray("personalities").size());
            assertEquals(5, snap.getAsJsonArray("skins").size());
            JsonObject p0 = companion(snap, me), o0 = companion(snap, other);
            // An unloaded companion's entry holds only owner, status, dim, loaded and name.
            assertEquals("{\"owner\":\"" + other + "\",\"status\":\"DISMISSED\",\"dim\":\"minecraft:overworld\",\"loaded\":false,\"name\":\"Mędrzec\"}", o0.toString());
            assertEquals("ACTIVE", p0.get("status").getAsString());
            assertTrue(p0.get("loaded").getAsBoolean());
            assertEquals("Mędrzec", p0.get("name").getAsString());
            assertEquals("sage", p0.get("personality").getAsString());
            assertEquals("default", p0.get("skin").getAsString());
            assertEquals("FOLLOW", p0.get("mode").getAsString());
            assertEquals("calm", p0.get("mood").getAsString());
            assertEquals(Math.round(c.getHealth()), p0.get("health").getAsInt());
            assertEquals("", p0.get("task").getAsString());
            JsonObject line = p0.getAsJsonArray("lines").get(0).getAsJsonObject();
            assertEquals("Mędrzec", line.get("who").getAsString());
            assertTrue(s.told("Player", line.get("text").getAsString()), line.toString());

            // Each ack is flattened to id, status and, on failure, the reason.
            List<String> acks = panel.acks().stream().map(a -> a.get("id") + " " + a.get("status").getAsString()
                    + (a.has("reason") ? " " + a.get("reason").getAsString() : "")).toList();
            assertEquals(List.of("1 done", "2 done", "3 done", "4 done", "5 done", "6 failed unknown personality",
                    "7 failed humor must be within 0.0-1.0", "8 failed unknown skin", "9 failed unknown mode",
                    "10 failed unknown change kind", "11 failed bad owner"), acks);
            assertEquals(12, panel.pending().getFirst().get("id").getAsLong()); // Other's companion is not loaded
            assertEquals("Bob", c.getCustomName().getString());
            assertEquals("trickster", c.brain().personalityId());
            assertEquals("orin", c.getSkin());
            assertEquals(CompanionBrain.Mode.STAY, c.brain().mode());
            // memory_clear removed the mark set before the changes; the summary doubles as the
            // failure message.
            assertTrue(c.brain().memory().promptSummary(3000).isBlank(), c.brain().memory().promptSummary(3000));

            // Cycle 3: the pushed state now carries the changes; reset_overrides brings the profile's name back.
            panel.addChange(JsonParser.parseString("{'id':40,'owner':'" + me + "','kind':'reset_overrides'}").getAsJsonObject());
            waitFor(s, "the reset acknowledged", 10, () -> panel.acks().size() == 12);
            // Pushed before this cycle's change is applied, so it still shows the Bob override;
            // the live name below shows the reset.
            JsonObject p1 = companion(panel.snapshot(), me);
            assertEquals("Bob", p1.get("name").getAsString());
            assertEquals("{\"display_name\":\"Bob\"}", p1.get("overrides").toString());
            assertEquals("orin", p1.get("skin").getAsString());
            assertEquals("STAY", p1.get("mode").getAsString());
            assertEquals(0, p1.getAsJsonArray("lines").size());
            assertEquals("{\"id\":40,\"status\":\"done\"}", panel.acks().getLast().toString());
            // With the override gone the name comes from the trickster personality set in cycle 2.
            assertEquals("Jinx", c.getCustomName().getString());
            assertFalse(panel.pending().isEmpty());
        } finally {
            panel.stop();
            Files.deleteIfExists(secret);
        }
    }

    /**
     * Fails with the whole snapshot in the message when the owner has no entry.
     */
    private static JsonObject companion(JsonObject snap, String owner) {
        for (var e : snap.getAsJsonArray("companions")) {
            if (e.getAsJsonObject().get("owner").getAsString().equals(owner)) return e.getAsJsonObject();
        }
        throw new AssertionError("no companion of " + owner + " in " + snap);
    }

    /** The bridge runs on wall-clock time: tick at the game's 20 ticks a second until the condition holds. */
    private static void waitFor(TestServer s, String what, int seconds, BooleanSupplier cond) throws InterruptedException {
        // Checks before each step and runs at most seconds * 20 steps of one tick and 50 ms, e.g.
        // 30 s allows 600 steps; the condition is checked once more for the final assert.
        for (int i = 0; i < seconds * 20 && !cond.getAsBoolean(); i++) {
            s.tick(1);
            Thread.sleep(50);
        }
        assertTrue(cond.getAsBoolean(), what + " within " + seconds + " s");
    }
}
