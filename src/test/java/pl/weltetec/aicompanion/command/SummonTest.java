package pl.weltetec.aicompanion.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pl.weltetec.aicompanion.TestServer;

class SummonTest {

    @Test
    void summonCreatesTheCompanionNextToThePlayer() {
        try (TestServer s = TestServer.start("Player")) {
            s.type("/companion summon");
            var c = s.companion("Player");
            assertNotNull(c);
            assertTrue(c.distanceTo(s.player("Player")) < 4);
            assertEquals("Mędrzec", c.getCustomName().getString());
            assertTrue(s.told("Player", "Mędrzec"), s.messages("Player").toString());
        }
    }
}
