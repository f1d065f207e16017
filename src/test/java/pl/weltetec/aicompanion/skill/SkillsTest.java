/*
 * Checks companion skills on a TestServer built from an inline TOML config: the companion is
 * summoned by command, skills are cast with /companion skill, and each result is read as the
 * newest message to Player through last, beside health, effects and entities found by all. The
 * first test's casts run in a fixed order, so each earlier success counts toward the per-minute
 * cap reached at its end; the second ticks past the summon lifetime and re-adds a copy saved
 * earlier.
 */
package pl.weltetec.aicompanion.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Husk;

import pl.weltetec.aicompanion.TestServer;

/** Skills cast by command, their gates, the summon's lifetime, the hidden skill. */
class SkillsTest {

    /**
     * Scans every overworld entity and keeps those of the given class.
     */
    static <T extends Entity> List<T> all(TestServer s, Class<T> type) {
        return s.server.overworld().getAllEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * With no messages yet, m.get(-1) throws IndexOutOfBoundsException.
     */
    static String last(TestServer s) {
        List<String> m = s.messages("Player");
        return m.get(m.size() - 1);
    }

    @Test
    void skillCommandsCastThroughTheGates() {
        // With the cap at 3, the successful lightning_strike, healing and emergency_escape casts
        // below use it up before shield.
        try (TestServer s = TestServer.withConfig("[llm]\nprovider = \"NONE\"\n[skills]\nmax_casts_per_minute = 3\n", "Player")) {
            var p = s.player("Player");
            s.type("/companion summon");
            var c = s.companion("Player");
            s.type("/companion skill arcane_bolt");
            assertEquals("arcane_bolt: INVALID_TARGET - no valid target", last(s));
            s.type("/companion skill fireball");
            assertEquals("fireball: NOT_PERMITTED - skill unknown or disabled", last(s));

            s.type("/summon minecraft:husk ~6 ~ ~");
            Husk husk = all(s, Husk.class).get(0);
            // Without AI the husk stays six blocks away and does not act between commands.
            husk.setNoAi(true);
            s.type("/companion skill lightning_strike");
            assertEquals("lightning_strike: struck Husk", last(s));
            // A husk starts at 20 health, so the strike took 10.
            assertEquals(10f, husk.getHealth());
            s.type("/companion skill lightning_strike");
            assertEquals("lightning_strike: ON_COOLDOWN - 10s left", last(s));

            s.type("/companion skill healing owner");
            assertEquals("healing: INVALID_TARGET - target is already healthy", last(s));
            p.hurt(p.level().damageSources().generic(), 10);
            s.type("/companion skill healing owner");
            assertEquals("healing: healed Player by 6", last(s));
            // 20 health, minus 10 damage, plus 6 healed gives 16.
            assertEquals(16f, p.getHealth());

            s.type("/companion skill summon_creature");
            assertEquals("summon_creature: NO_RESOURCES - needs 50 mana, has 40", last(s));
            // stay keeps the companion where it is while the owner teleports 12 blocks along x, so
            // only emergency_escape can bring it within 4.5 blocks.
            s.type("/companion stay");
            s.type("/tp ~12 ~ ~");
            s.type("/companion skill emergency_escape");
            assertEquals("emergency_escape: escaped to safety", last(s));
            assertTrue(c.distanceTo(p) <= 4.5, "next to the owner: " + c.distanceTo(p));
            assertTrue(c.hasEffect(MobEffects.REGENERATION));

            s.type("/companion skill shield");
            // The three earlier successes fill the cap of 3, so shield is refused and grants no
            // absorption.
            assertEquals("shield: RATE_LIMITED - too many casts this minute", last(s));
            assertFalse(p.hasEffect(MobEffects.ABSORPTION));
        }
    }

    @Test
    void summonedWolfServesTheOwnerUntilItsLifetimeEnds() {
        try (TestServer s = TestServer.withConfig("[llm]\nprovider = \"NONE\"\n[skills]\nsummon_lifetime_seconds = 5\n", "Player")) {
            s.type("/companion summon");
            s.type("/companion skill summon_creature");
            assertEquals("summon_creature: summoned Wolf for 5s", last(s));
            Wolf wolf = all(s, Wolf.class).get(0);
            assertTrue(wolf.isTame() && wolf.isOwnedBy(s.player("Player")));
            CompoundTag saved = wolf.saveWithoutId(new CompoundTag());
            // At 20 ticks a second, 90 ticks is 4.5 s, inside the 5 s lifetime; 20 more make 5.5
            // s, past it.
            s.tick(90);
            assertTrue(wolf.isAlive());
            s.tick(20);
            assertTrue(all(s, Wolf.class).isEmpty());
            // A saved copy coming back after its expiry (a chunk loading again) is turned away.
            Wolf copy = EntityType.WOLF.create(s.server.overworld());
            copy.load(saved);
            assertFalse(s.server.overworld().addFreshEntity(copy));
        }
    }
}
