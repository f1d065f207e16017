/*
 * Orders given through /companion ask are checked by reading the newest task record from
 * /companion debug. Without a target, the attack and the lightning cast each fail with their own
 * reason. With a frozen husk nearby, lightning hits it and attacking kills it, and a guard order
 * kills a husk that appears later and ends after its fixed time.
 */
package pl.weltetec.aicompanion.entity.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.monster.Husk;

import pl.weltetec.aicompanion.TestServer;

/** ATTACK_TARGET, CAST_SKILL and GUARD steps, asked for in plain words (rule-based planner). */
class CombatStepsTest {

    static Husk husk(TestServer s, String at) {
        s.type("/summon minecraft:husk " + at);
        // reduce keeps the last living husk in iteration order, taken here as the one just
        // summoned.
        Husk h = (Husk) s.server.overworld().getAllEntities().stream().filter(e -> e instanceof Husk && e.isAlive())
                .reduce((a, b) -> b).orElseThrow();
        h.setNoAi(true);
        return h;
    }

    /** The newest task record, as /companion debug lists it (newest first). */
    static String lastTask(TestServer s) {
        // Only messages after this count are searched, so records from earlier debug output are
        // ignored.
        int from = s.messages("Player").size();
        s.type("/companion debug");
        return s.messages("Player").stream().skip(from).filter(m -> m.startsWith("  task-")).findFirst().orElse("");
    }

    static void assertLastTask(TestServer s, String outcome) {
        String last = lastTask(s);
        assertTrue(last.endsWith(outcome), last);
    }

    @Test
    void attackCastAndGuardStepsFromPlainWords() {
        try (TestServer s = TestServer.start("Player")) {
            s.type("/companion summon");
            s.type("/companion ask attack!");
            s.tick(2);
            assertLastTask(s, "FAILED no valid target 'nearest_hostile' within 16 blocks");
            s.type("/companion ask strike it with lightning");
            s.tick(2);
            assertLastTask(s, "FAILED lightning_strike: INVALID_TARGET (no valid target)");

            Husk first = husk(s, "~6 ~ ~");
            s.type("/companion ask strike it with lightning");
            s.tick(2);
            // With one husk 6 blocks away, "it" now resolves to that husk.
            assertLastTask(s, "COMPLETED struck Husk");
            // The lightning takes the husk from 20 health to 10.
            assertEquals(10f, first.getHealth());
            s.type("/companion ask attack the husk");
            s.tickUntil("the husk is defeated", 400, () -> !first.isAlive());
            s.tick(2);
            assertLastTask(s, "COMPLETED defeated Husk");

            s.type("/companion ask guard this spot");
            Husk second = husk(s, "~9 ~ ~3");
            s.tickUntil("the guard engages the husk", 600, () -> !second.isAlive());
            // 2400 ticks is 120 seconds at 20 ticks a second, matching the guard time reported
            // below.
            s.tick(2400);
            assertLastTask(s, "COMPLETED guarded for 120s");
        }
    }
}
