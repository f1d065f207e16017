package pl.weltetec.aicompanion.easter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Husk;

import pl.weltetec.aicompanion.TestServer;

/** Easter eggs fire once with a line and a fact; the secret handshake unlocks starlight. */
class EasterEggsTest {
    // Iskra (scout) is chatty, so her routine lines always pass the initiative roll.
    static final String CFG = "[llm]\nprovider = \"NONE\"\n[companion]\ndefault_personality = \"scout\"\nsummon_cooldown_seconds = 0\n";

    static String last(TestServer s) {
        List<String> m = s.messages("Player");
        return m.get(m.size() - 1);
    }

    static String memory(TestServer s) {
        int from = s.messages("Player").size();
        s.type("/companion memory show");
        return String.join("\n", s.messages("Player").subList(from, s.messages("Player").size()));
    }

    /** The owner goes somewhere, the companion is called there and has a second to look around. */
    static void visit(TestServer s, String dimension) {
        s.type("/tp 0 64 0 " + dimension);
        s.type("/companion summon");
        s.tick(21);
    }

    @Test
    void dimensionsAndDiamondHoeFireOnceEach() {
        try (TestServer s = TestServer.withConfig(CFG, "Player")) {
            s.type("/companion summon");
            s.tick(21);
            assertFalse(memory(s).contains("first visit"));
            visit(s, "minecraft:the_nether");
            assertTrue(s.told("Player", "[Iskra]") && s.told("Player", "first visit to the Nether"), s.messages("Player").toString());
            visit(s, "minecraft:the_end");
            String mem = memory(s);
            assertTrue(mem.contains("first visit to the Nether") && mem.contains("first visit to the End")
                    && mem.contains("personal goal reached"), mem);
            // The personal goal fires with the End; its line comes within the egg line's 300 s cooldown and is held back.
            assertTrue(s.told("Player", "first visit to the End"));
            assertFalse(s.messages("Player").stream().anyMatch(m -> m.startsWith("[Iskra]") && m.contains("personal goal")));
            s.type("/companion debug");
            assertTrue(s.told("Player", "Dialogue last suppression: EASTER_EGG: event cooldown"), s.messages("Player").toString());

            visit(s, "minecraft:overworld");
            s.type("/give minecraft:diamond_hoe");
            s.tick(21);
            assertTrue(memory(s).contains("holding a diamond hoe"));

            // Each egg fires once per companion: after forgetting, a second visit adds nothing.
            s.type("/companion memory clear");
            visit(s, "minecraft:the_nether");
            s.tick(21);
            assertFalse(memory(s).contains("first visit"));
        }
    }

    @Test
    void secretHandshakeUnlocksStarlight() {
        try (TestServer s = TestServer.withConfig(CFG, "Player")) {
            s.type("/companion summon");
            s.type("/summon minecraft:husk ~8 ~ ~");
            Husk husk = (Husk) s.server.overworld().getAllEntities().stream().filter(e -> e instanceof Husk).findFirst().orElseThrow();
            husk.setNoAi(true);
            s.type("/companion skill starlight");
            assertEquals("starlight: NOT_PERMITTED - not unlocked", last(s));
            for (int i = 0; i < 3; i++) { s.type("/sneak"); s.type("/sneak"); }
            s.tick(40);
            // The two-second window starts at the first press: three presses, a pause, then three more are not enough.
            for (int i = 0; i < 3; i++) { s.type("/sneak"); s.type("/sneak"); }
            s.type("/companion skill starlight");
            assertEquals("starlight: NOT_PERMITTED - not unlocked", last(s));
            s.type("/sneak");
            s.type("/companion skill starlight");
            assertEquals("starlight: revealed 1 hostile mobs", last(s));
            assertTrue(husk.hasEffect(MobEffects.GLOWING));
            assertTrue(memory(s).contains("hidden skill starlight unlocked"));
        }
    }
}
