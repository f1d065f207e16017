/*
 * Tests the companion's movement modes through chat commands: following around obstacles and
 * teleporting when far, holding a STAY post, RETURN with its cancel and teleport cases, and mode
 * changes asked in plain words. Each test summons through summoned(), then types commands and
 * waits with tickUntil on a predicate over positions or messages. The EN config and the summoned
 * and dist helpers are also used by other test classes. Checks run against the owner "Player", and
 * task state is read from the companion's brain().
 */
package pl.weltetec.aicompanion.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.weltetec.aicompanion.command.SummonTest.last;
import static pl.weltetec.aicompanion.command.SummonTest.told;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;

import pl.weltetec.aicompanion.TestServer;
import pl.weltetec.aicompanion.entity.CompanionEntity;

/** Modes, stop, return, mode steps, follow, stay. */
class ModeTest {
    /**
     * Provider NONE, the trickster personality and 60 dialogue lines per minute. SummonTest reuses
     * this config for its restart test.
     */
    static final String EN = "[llm]\nprovider = \"NONE\"\n[companion]\ndefault_personality = \"trickster\"\n[dialogue]\nmax_lines_per_minute = 60\n";

    /**
     * The returned server is open, and callers close it with try-with-resources.
     */
    static TestServer summoned() {
        TestServer s = TestServer.withConfig(EN, "Player");
        s.type("/companion summon");
        return s;
    }

    static double dist(TestServer s) {
        return s.companion("Player").distanceTo(s.player("Player"));
    }

    @Test
    void followWalksAroundAWallAndTeleportsWhenFar() {
        try (TestServer s = summoned()) {
            // The loops build a stone wall at x = 8, 9 blocks wide (z from -4 to 4) and 3 high (y
            // from 64 to 66), between the companion and the owner at x = 15.
            for (int z = -4; z <= 4; z++) for (int y = 64; y <= 66; y++) s.type("/setblock 8 " + y + " " + z + " stone");
            s.type("/tp 15 64 0");
            CompanionEntity c = s.companion("Player");
            // A one-element array lets the lambda record the largest |z| reached.
            double[] widest = {0};
            s.tickUntil("walked back around the wall", 600, () -> {
                widest[0] = Math.max(widest[0], Math.abs(c.getZ()));
                // Done once it is within 4 blocks of the owner and past the wall at x > 9.
                return dist(s) <= 4 && c.getX() > 9;
            });
            // The wall ends at z = ±4, so a widest |z| above 4.5 means it walked round an end.
            assertTrue(widest[0] > 4.5, "went around the wall, not through it: " + widest[0]);
            s.type("/tp 70 64 0");
            // Only 3 ticks are allowed to close a gap of about 55 blocks, which passes only if it
            // teleports.
            s.tickUntil("teleported next to the owner", 3, () -> dist(s) <= 4);

            s.type("/companion defend");
            told(s, "Mode set to DEFEND.");
            s.type("/tp 80 64 0");
            s.tickUntil("defend mode follows too", 300, () -> dist(s) <= 4);
        }
    }

    @Test
    void stayHoldsThePostAndWalksBackToIt() {
        try (TestServer s = summoned()) {
            CompanionEntity c = s.companion("Player");
            s.type("/companion stay");
            told(s, "Mode set to STAY.");
            // The post is the block it stood on when STAY was set.
            BlockPos post = c.blockPosition();
            s.type("/tp 60 64 0");
            s.tick(100);
            // distSqr of at most 4 means it stayed within 2 blocks while the owner was 60 blocks
            // away.
            assertTrue(c.blockPosition().distSqr(post) <= 4, "held its post");
            // It is moved 6 blocks along x, so it must walk back by itself.
            c.teleportTo(post.getX() + 6.5, post.getY(), post.getZ() + 0.5); // pushed off its post
            s.tickUntil("back at its post", 200, () -> c.blockPosition().distSqr(post) <= 4);
            s.type("/companion follow");
            told(s, "Mode set to FOLLOW.");
            s.tickUntil("follows again", 300, () -> dist(s) <= 4);
        }
    }

    @Test
    void returnWalksBackAndReportsAndStopCancelsIt() {
        try (TestServer s = summoned()) {
            CompanionEntity c = s.companion("Player");
            s.type("/companion stay");
            s.type("/tp 25 64 0");
            s.type("/companion return");
            s.tick(10);
            // The return is stopped after 10 ticks, before it can reach the owner 25 blocks away.
            s.type("/companion stop");
            s.type("/companion status");
            told(s, "Task queued: RETURN_TO_OWNER", "Your companion stopped its work.", "Task: none");
            assertEquals("CANCELLED", c.brain().tasks().history().get(0).state().name());

            s.type("/tp 20 64 10");
            s.type("/companion return");
            // The report must carry the "[Jinx] " speaker prefix and the words "back with you".
            s.tickUntil("reported back", 600, () -> s.told("Player", "[Jinx] ") && s.told("Player", "back with you"));
            assertTrue(dist(s) <= 4);

            // Walled in where it cannot walk: the return teleports it inside.
            for (int x = 27; x <= 33; x++) for (int z = -3; z <= 3; z++) for (int y = 64; y <= 66; y++) {
                // Only the ring's edge is filled: x = 27 or 33, or z = ±3. For example, 30 64 3 is
                // wall and 30 64 0 is open, which leaves a 5×5 pocket round the owner.
                if (Math.abs(x - 30) == 3 || Math.abs(z) == 3) s.type("/setblock " + x + " " + y + " " + z + " stone");
            }
            s.type("/tp 30.5 64 0.5");
            s.type("/companion return");
            // Within 3 blocks of 30.5, 0.5 means it is inside the ring.
            s.tickUntil("teleported inside the walls", 600, () -> Math.abs(c.getX() - 30.5) < 3 && Math.abs(c.getZ() - 0.5) < 3);
            s.tick(2);
            // After two more ticks the count is taken, so "Task: none" must come from the status
            // below and not from an earlier reply.
            int n = last(s, "Player");
            s.type("/companion status");
            told(s, "Player", n, "Task: none");

            s.type("/tp 0 64 0 minecraft:the_nether");
            s.type("/companion return");
            s.tick(5);
            // The owner is in the Nether while the companion stays in the overworld, so the return
            // is refused.
            told(s, "owner is in another dimension");
        }
    }

    @Test
    void modeStepsFromAskedOrders() {
        try (TestServer s = summoned()) {
            // Each pair is an ask and the mode expected after it. "stop", asked after "follow me",
            // leaves the mode at FOLLOW.
            String[][] asks = {{"stay here", "STAY"}, {"protect me", "DEFEND"}, {"follow me", "FOLLOW"}, {"stop", "FOLLOW"}};
            for (String[] a : asks) {
                s.type("/companion ask " + a[0]);
                s.tick(5);
                assertEquals(a[1], s.companion("Player").brain().mode().name(), a[0]);
            }
            s.type("/companion debug");
            // The debug history shows "stop" becoming WAIT_FOR_INSTRUCTIONS, which completes
            // without changing the mode.
            told(s, "STAY -> COMPLETED mode STAY", "DEFEND_OWNER -> COMPLETED mode DEFEND",
                    "FOLLOW_PLAYER -> COMPLETED mode FOLLOW", "WAIT_FOR_INSTRUCTIONS -> COMPLETED waiting for instructions");
        }
    }
}
