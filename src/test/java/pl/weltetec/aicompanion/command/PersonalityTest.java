/*
 * Tests personality commands on a server with no config file, so the default personality applies
 * until it is set. An unknown name is refused and leaves the companion's name alone. Setting
 * trickster renames it and changes its offline reply. Overrides are range-checked per trait, and a
 * display_name override renames the entity. Reset drops every override, so the trait values and
 * name return to the trickster's own.
 */
package pl.weltetec.aicompanion.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.weltetec.aicompanion.command.SummonTest.last;
import static pl.weltetec.aicompanion.command.SummonTest.told;

import org.junit.jupiter.api.Test;

import pl.weltetec.aicompanion.TestServer;

/** Personality set, info, override and reset. */
class PersonalityTest {

    @Test
    void setInfoOverrideAndReset() {
        try (TestServer s = TestServer.start("Player")) {
            s.type("/companion summon");
            s.type("/companion personality set nobody");
            told(s, "unknown personality nobody");
            // The refused set leaves the default personality's name on the entity.
            assertEquals("Mędrzec", s.companion("Player").getCustomName().getString());
            s.type("/companion personality set trickster");
            s.type("/companion ask hello there");
            told(s, "Jinx now has the personality trickster.", "[Jinx] Offline I only understand simple commands");
            assertEquals("Jinx", s.companion("Player").getCustomName().getString());

            s.type("/companion personality override humor 0.2");
            // 7 is outside the allowed range, so humor keeps its override of 0.2.
            s.type("/companion personality override humor 7");
            s.type("/companion personality override display_name Pip");
            s.type("/companion personality info");
            // Humor 0.2 comes from the override, while formality 0.1 and sarcasm 0.8 still come
            // from trickster.
            told(s, "override set: {humor=0.2}", "humor must be within 0.0-1.0", "== Pip (trickster, schema 2, ",
                    "formality 0.1 humor 0.2 sarcasm 0.8");
            assertEquals("Pip", s.companion("Player").getCustomName().getString());
            // Entry order in the overrides map isn't checked, so both keys are matched with
            // contains.
            assertTrue(s.messages("Player").stream().anyMatch(m -> m.startsWith("Overrides: {") && m.contains("humor=0.2")
                    && m.contains("display_name=Pip")), s.messages("Player").toString());

            s.type("/companion personality reset");
            int n = last(s, "Player");
            s.type("/companion personality info");
            told(s, "overrides cleared");
            // After reset, humor is back to the trickster's own 1.0.
            told(s, "Player", n, "formality 0.1 humor 1.0");
            told(s, "Player", n, "Overrides: {}");
            assertEquals("Jinx", s.companion("Player").getCustomName().getString());
        }
    }
}
