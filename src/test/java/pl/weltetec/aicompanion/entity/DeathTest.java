/*
 * The companion is killed by a husk, and the test checks the death notice, that the coal and the
 * helmet it was given lie on the ground, and that a new summon restores the same entity at full
 * health with an empty inventory and its marked memory intact.
 */
package pl.weltetec.aicompanion.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.Items;

import pl.weltetec.aicompanion.TestServer;

/** The companion dies, drops what it carries, the owner is told; a summon brings it back whole with its memory. */
class DeathTest {

    @Test
    void diesDropsItsThingsAndComesBackWithItsMemory() {
        try (TestServer s = TestServer.start("Player")) {
            s.type("/companion summon");
            CompanionEntity c = s.companion("Player");
            s.type("/give minecraft:coal 16");
            // The stack just given is expected to pass to the companion, since the drops checked
            // below include 16 coal.
            s.type("/use");
            s.type("/give minecraft:iron_helmet");
            s.type("/use");
            s.type("/companion memory mark base");
            Husk husk = CombatTest.spawn(s, "/summon minecraft:husk ~2 ~ ~", Husk.class);
            husk.setNoAi(true);

            // 200 damage is far above the 40 health a fresh companion has, so this one hit kills
            // it.
            c.hurt(c.level().damageSources().mobAttack(husk), 200);
            assertTrue(s.told("Player", "Mędrzec has fallen: Mędrzec was killed by Husk"), s.messages("Player").toString());
            assertFalse(c.isAlive());
            var drops = s.server.overworld().getAllEntities().stream().filter(e -> e instanceof ItemEntity)
                    .map(e -> ((ItemEntity) e).getItem()).toList();
            assertTrue(drops.stream().anyMatch(i -> i.is(Items.COAL) && i.getCount() == 16), drops.toString());
            assertTrue(drops.stream().anyMatch(i -> i.is(Items.IRON_HELMET)), drops.toString());
            // Waits past the 20 ticks a vanilla living entity lingers after death before the next
            // summon.
            s.tick(25);

            s.type("/companion summon");
            CompanionEntity back = s.companion("Player");
            assertTrue(s.told("Player", "Mędrzec has been summoned."));
            // An equal UUID shows that the summon restores the dead companion rather than creating
            // a new one.
            assertEquals(c.getUUID(), back.getUUID());
            assertEquals(40f, back.getHealth());
            // All 27 storage slots are free, so nothing that dropped on death came back with it.
            assertEquals(27, back.freeSlots());
            s.type("/companion memory show");
            // The mark made before death must still be listed.
            assertTrue(s.messages("Player").stream().anyMatch(m -> m.contains("base")), s.messages("Player").toString());
        }
    }
}
