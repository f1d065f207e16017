package pl.weltetec.aicompanion.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CompanionMemoryTest {

    @Test
    void secretsAreKeptOutOfMemory() {
        var m = new CompanionMemory(CompanionMemory.Limits.defaults());
        for (String secret : new String[] {"password: hunter2", "moje hasło to abc123", "api_key=xyz",
                "my key sk-abcdefghijklmnopqrstuv", "Bearer abc.def.ghi123", "AKIAABCDEFGHIJKLMNOP",
                "token 9f8a7b6c5d4e3f2a1b0c9d8e7f6a5b4c"}) {
            assertFalse(m.addFact(CompanionMemory.Fact.Source.PLAYER_STATED, secret, 1), secret);
            assertFalse(m.addPromise(secret), secret);
        }
        m.addTurn("owner", "my password is hunter2", 1);
        assertEquals("[removed: looked like a secret]", m.conversation().get(0).text());
    }

    @Test
    void ownMemoryTextIsKept() {
        var m = new CompanionMemory(CompanionMemory.Limits.defaults());
        assertTrue(m.addFact(CompanionMemory.Fact.Source.OBSERVED,
                "the owner performed the secret handshake; hidden skill starlight unlocked", 1));
        assertTrue(m.addFact(CompanionMemory.Fact.Source.OBSERVED,
                "explored around 10, 64, -20: biome minecraft:plains; visible ores nearby: {Iron Ore=3}", 2));
        assertTrue(m.addPromise("bring 8 iron to the base before night"));
        assertTrue(m.setLocation(new CompanionMemory.Location("base", "minecraft:overworld", 1, 64, 2, true,
                "home with the chests")));
    }
}
