package pl.weltetec.aicompanion.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.monster.Husk;

import pl.weltetec.aicompanion.TestServer;

/** With the spell mod loaded, arcane_bolt is bridged to its magic missile; the owner in the line of fire gets the built-in bolt. */
class IronsSpellsTest {

    static String last(TestServer s) {
        List<String> m = s.messages("Player");
        return m.get(m.size() - 1);
    }

    @Test
    void arcaneBoltIsCastThroughTheBridgedSpell() {
        try (TestServer s = TestServer.start("Player")) {
            s.type("/companion summon");
            s.type("/companion debug");
            assertTrue(s.told("Player", "adapters [irons_spellbooks: bridged [arcane_bolt->irons_spellbooks:magic_missile]]"));
            var c = s.companion("Player");
            s.type("/companion stay");
            s.type(String.format(java.util.Locale.ROOT, "/tp %f %f %f", c.getX() - 8, c.getY(), c.getZ()));
            s.type(String.format(java.util.Locale.ROOT, "/summon minecraft:husk %f %f %f", c.getX() + 6, c.getY(), c.getZ()));
            Husk husk = (Husk) s.server.overworld().getAllEntities().stream().filter(e -> e instanceof Husk).findFirst().orElseThrow();
            husk.setNoAi(true);

            s.type("/companion skill arcane_bolt");
            assertEquals("arcane_bolt: cast irons_spellbooks:magic_missile (Iron's Spells, level 3)", last(s));
            assertEquals(15f, husk.getHealth());

            // The owner steps between the companion and the husk: the built-in bolt is used instead.
            s.tick(41);
            s.type(String.format(java.util.Locale.ROOT, "/tp %f %f %f", c.getX() + 3, c.getY(), c.getZ()));
            s.type("/companion skill arcane_bolt");
            assertEquals("arcane_bolt: hit Husk", last(s));
            assertEquals(9f, husk.getHealth());
            assertEquals(20f, s.player("Player").getHealth());
        }
    }
}
