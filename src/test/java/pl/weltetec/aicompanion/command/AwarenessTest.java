/*
 * Takes one companion through mana use and regeneration, a hostile, lava and idle time, waiting
 * for each reaction with tickUntil. saw() accepts either of the two lines that can report an
 * event. The husk is discarded once it has been reported, and the lava is replaced with air once
 * the burn has been reported, before the idle wait starts.
 */
package pl.weltetec.aicompanion.command;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.weltetec.aicompanion.command.SummonTest.last;
import static pl.weltetec.aicompanion.command.SummonTest.told;

import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.monster.Husk;

import pl.weltetec.aicompanion.TestServer;
import pl.weltetec.aicompanion.entity.CompanionEntity;

/** Situation awareness: mana regeneration, hostiles, lava, idle chatter (the easter eggs are in easter.EasterEggsTest). */
class AwarenessTest {
    /**
     * A 60 s idle interval is 1200 ticks at 20 ticks per second, which fits inside the 1300-tick
     * wait for chatter.
     */
    static final String CHATTY = ModeTest.EN + "idle_interval_seconds = 60\n";

    static boolean saw(TestServer s, String a, String b) {
        return s.told("Player", a) || s.told("Player", b);
    }

    @Test
    void manaHostilesLavaAndIdleChatter() {
        try (TestServer s = TestServer.withConfig(CHATTY, "Player")) {
            s.type("/companion summon");
            CompanionEntity c = s.companion("Player");
            s.type("/companion skill shield");
            s.type("/companion status");
            // The shield leaves 75 of 100 mana; after 100 ticks status must show 80, so 5 mana
            // were regained.
            told(s, "mana 75/100");
            s.tick(100);
            int n = last(s, "Player");
            s.type("/companion status");
            told(s, "Player", n, "mana 80/100");

            s.type("/summon husk 9 64 0");
            s.tickUntil("the husk is reported", 80, () -> saw(s, "Husk nearby", "Heads up: Husk"));
            s.server.overworld().getEntitiesOfClass(Husk.class, c.getBoundingBox().inflate(30)).forEach(Husk::discard);

            s.type("/companion stay");
            // The lava is placed in the companion's column at y 64 while it stays, so the
            // companion is burned.
            s.type("/setblock " + c.getBlockX() + " 64 " + c.getBlockZ() + " lava");
            s.tickUntil("lava is called out", 40, () -> saw(s, "Watch out, lava!", "Danger: lava!"));
            s.tickUntil("the burn is reported", 60, () -> saw(s, "Ouch! lava hit me", "damage from lava"));
            assertTrue(c.getHealth() < c.getMaxHealth());
            s.type("/setblock " + c.getBlockX() + " 64 " + c.getBlockZ() + " air");
            s.tickUntil("idle chatter", 1300, () -> saw(s, "Quiet.", "suits me."));
        }
    }
}
