/*
 * Drives the companion's location memory through chat commands on a TestServer: marking, listing,
 * forgetting and clearing entries, then asking it to walk to a marked place. The first test uses
 * ModeTest.summoned, a server whose provider is NONE, and SummonTest's told and last helpers. It
 * records the reply count with last before a command, so a later check looks only at replies that
 * came after it. The second test points an OLLAMA config at a StubLlmServer and polls with
 * waitFor, because those answers arrive from worker threads rather than within one typed command.
 */
package pl.weltetec.aicompanion.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.weltetec.aicompanion.command.ModeTest.summoned;
import static pl.weltetec.aicompanion.command.SummonTest.last;
import static pl.weltetec.aicompanion.command.SummonTest.told;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;

import pl.weltetec.aicompanion.TestServer;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import standin.StubLlmServer;

/** Memory show, clear, mark/forget, MOVE_TO a marked location. */
class MemoryTest {

    @Test
    void markShowForgetAndClear() {
        try (TestServer s = summoned()) {
            s.type("/tp 5 64 -7");
            s.type("/companion memory mark Base");
            // A 33-character name is refused, and the reply checked below is "invalid location
            // name".
            s.type("/companion memory mark " + "x".repeat(33));
            s.type("/companion ask stay");
            s.type("/companion memory show");
            // The place was marked as "Base" but is listed as "base", so names are stored in lower
            // case.
            told(s, "Location 'Base' saved at 5, 64, -7.", "invalid location name",
                    "- base: minecraft:overworld 5 64 -7 - marked by owner", "STAY -> COMPLETED (mode STAY)");
            // "BASE" is forgotten because lookup ignores case. The count taken next ensures the
            // "no such location" reply can only come from the second forget.
            s.type("/companion memory forget BASE");
            int n = last(s, "Player");
            s.type("/companion memory forget base");
            told(s, "forgotten");
            told(s, "Player", n, "no such location");
            s.type("/companion memory mark cave");
            s.type("/companion memory clear");
            told(s, "Your companion's memory has been cleared.");
            // The count is taken before show, so get(n) is the first line of show's reply, which
            // must be exactly "(empty)" after the clear.
            n = last(s, "Player");
            s.type("/companion memory show");
            assertEquals("(empty)", s.messages("Player").get(n));
        }
    }

    @Test
    void askedToGoToAMarkedPlaceItWalksThere() throws Exception {
        // The config below reads the stub's port back through stub.port().
        StubLlmServer stub = StubLlmServer.start(0, null);
        String toml = "[llm]\nprovider = \"OLLAMA\"\nbase_url = \"http://127.0.0.1:" + stub.port() + "\"\nmodel = \"stub\"\n"
                + "max_retries = 0\nplan_cooldown_ms = 0\n[companion]\ndefault_personality = \"trickster\"\n"
                + "[dialogue]\nllm_dialogue = false\nmax_lines_per_minute = 60\n";
        try (TestServer s = TestServer.withConfig(toml, "Player")) {
            s.type("/companion summon");
            CompanionEntity c = s.companion("Player");
            // The companion stays at spawn while the owner marks base at 20 64 12 and lair in the
            // Nether. Far is marked at 300 64 0 in the overworld, and the owner then returns to 0
            // 64 0 before asking.
            for (String line : new String[] {"/companion stay", "/tp 20 64 12", "/companion memory mark base",
                    "/tp 0 64 0 minecraft:the_nether", "/companion memory mark lair", "/tp 300 64 0 minecraft:overworld",
                    "/companion memory mark far", "/tp 0 64 0", "/companion ask go to base"}) {
                s.type(line);
            }
            waitFor(s, "arrived at base");
            // distSqr of at most 9 means it ended within 3 blocks of the marked block.
            assertTrue(c.blockPosition().distSqr(new BlockPos(20, 64, 12)) <= 9, c.blockPosition().toString());
            s.type("/companion ask go to lair");
            // Lair was marked in the Nether and the companion is in the overworld, so the trip is
            // refused.
            waitFor(s, "location lair is in another dimension");
            s.type("/companion ask go to far");
            // Far lies 300 blocks along x from the companion's post, past the 256-block limit in
            // the reply.
            waitFor(s, "location is farther than 256 blocks");
        } finally {
            // The stub is stopped in finally so it shuts down even when an assertion fails.
            stub.stop();
        }
    }

    /** Ticks, giving the model's worker threads time, until the player is told the text. */
    static void waitFor(TestServer s, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!s.told("Player", text)) {
            // After 15 seconds of wall-clock time the assertion fails and prints every message the
            // player got.
            assertTrue(System.currentTimeMillis() < end, "expected \"" + text + "\" in " + s.messages("Player"));
            s.tick(1);
            // The 1 ms sleep between ticks gives the worker threads a chance to post their reply.
            Thread.sleep(1);
        }
    }
}
