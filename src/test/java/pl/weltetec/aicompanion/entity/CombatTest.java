/*
 * Tests the companion's combat through a TestServer: leaving a still hostile alone while
 * following, fighting in DEFEND mode with a sword and skills, defending its owner, and which
 * attackers it hits back. It also covers retreating at low health. Mobs come from chat /summon
 * commands and are fetched with spawn. Most are given setNoAi so that only the companion's choices
 * change their health. Results are read from entity health, effects and the current target, and
 * mana is read from the status line.
 */
package pl.weltetec.aicompanion.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.Items;

import pl.weltetec.aicompanion.TestServer;

/** Proactive engagement, defending the owner, retaliation and its limits, retreat, combat skills. */
class CombatTest {

    static <T extends Entity> T spawn(TestServer s, String cmd, Class<T> type) {
        s.type(cmd);
        // Takes the last live entity of the type in the overworld's iteration order, which the
        // tests rely on being the one just summoned. It throws if none is found.
        return s.server.overworld().getAllEntities().stream().filter(type::isInstance).map(type::cast)
                .filter(Entity::isAlive).reduce((a, b) -> b).orElseThrow();
    }

    static int mana(TestServer s) {
        s.type("/companion status");
        // The newest status line starting with "HP " is used, so earlier status replies are
        // ignored.
        String line = s.messages("Player").stream().filter(m -> m.startsWith("HP ")).reduce((a, b) -> b).orElseThrow();
        // The regex keeps the digits between "mana " and the next "/". For example, "... mana
        // 40/100" gives 40.
        return Integer.parseInt(line.replaceAll(".*mana (\\d+)/.*", "$1"));
    }

    @Test
    void defenderWithASwordKillsAHuskUsingSkills() {
        try (TestServer s = TestServer.start("Player")) {
            s.type("/companion summon");
            CompanionEntity c = s.companion("Player");
            s.type("/give minecraft:iron_sword");
            s.type("/use");
            assertTrue(c.getMainHandItem().is(Items.IRON_SWORD));
            Husk husk = spawn(s, "/summon minecraft:husk ~7 ~ ~", Husk.class);
            // With no AI the husk neither moves nor attacks, so any change in its health comes
            // from the companion.
            husk.setNoAi(true);
            // Following, it leaves a harmless hostile alone.
            s.tick(100);
            // After 100 ticks in follow mode it has not engaged the husk.
            assertNull(c.getTarget());
            assertEquals(20f, husk.getHealth());

            // In the fight it heals its badly hurt owner first, then strikes with lightning (30 + 30 mana).
            s.player("Player").setHealth(7);
            s.type("/companion defend");
            s.tickUntil("the husk dies", 400, () -> !husk.isAlive());
            assertTrue(c.getMainHandItem().getDamageValue() > 0, "hit with the sword");
            // 7 + 6: the heal restored 6 health to the owner.
            assertEquals(13f, s.player("Player").getHealth());
            assertTrue(mana(s) <= 50, "healing and a lightning strike were cast");
        }
    }

    @Test
    void defendsItsOwnerWhenAHuskHitsThePlayer() {
        try (TestServer s = TestServer.start("Player")) {
            var p = s.player("Player");
            s.type("/companion summon");
            CompanionEntity c = s.companion("Player");
            Husk husk = spawn(s, "/summon minecraft:husk ~5 ~ ~", Husk.class);
            // This husk keeps its AI and attacks the player on its own.
            s.tickUntil("the husk hits the player", 300, () -> p.getHealth() < 20);
            // Two more ticks give the companion time to pick the attacker as its target.
            s.tick(2);
            assertSame(husk, c.getTarget());
            // Either of two built-in reply lines is accepted.
            assertTrue(s.told("Player", "Husk cię atakuje") || s.told("Player", "Zostaw mojego towarzysza, Husk"), s.messages("Player").toString());
            // The owner was just hit by a mob: in its next combat second the companion shields its owner.
            s.tickUntil("the owner is shielded", 20, () -> p.hasEffect(MobEffects.ABSORPTION) && p.hasEffect(MobEffects.DAMAGE_RESISTANCE));
            s.tickUntil("the husk dies", 600, () -> !husk.isAlive());
        }
    }

    @Test
    void hitsBackButNeverAtPlayersPetsOrProtectedMobs() {
        // never_attack lists wolves, and the second player gives a player attacker.
        try (TestServer s = TestServer.withConfig("[llm]\nprovider = \"NONE\"\n[combat]\nnever_attack = [\"minecraft:wolf\"]\n", "Player", "Other")) {
            s.type("/companion summon");
            CompanionEntity c = s.companion("Player");
            var hits = c.level().damageSources();
            // A hit from another player leaves it without a target.
            c.hurt(hits.playerAttack(s.player("Other")), 2);
            s.tick(5);
            assertNull(c.getTarget());
            // 38 within 1 shows the 2 damage did land, from the 40 it is later set back to.
            assertEquals(38f, c.getHealth(), 1f);

            Wolf pet = spawn(s, "/summon minecraft:wolf ~3 ~ ~", Wolf.class);
            pet.tame(s.player("Player"));
            // The tamed pet's hit is refused (hurt returns false) and is not recorded as the last
            // attacker.
            assertTrue(!c.hurt(hits.mobAttack(pet), 4) && c.getLastHurtByMob() != pet, "the owner's pet does no harm");
            Wolf stray = spawn(s, "/summon minecraft:wolf ~3 ~ ~2", Wolf.class);
            // The stray's hit lands, but wolves are on the never_attack list.
            c.hurt(hits.mobAttack(stray), 4);
            s.tick(5);
            assertNull(c.getTarget(), "wolves are on the never_attack list");

            Husk husk = spawn(s, "/summon minecraft:husk ~3 ~ ~-2", Husk.class);
            husk.setNoAi(true);
            c.hurt(hits.mobAttack(husk), 2);
            s.tick(2);
            // A husk's hit makes the husk its target within two ticks.
            assertSame(husk, c.getTarget());
        }
    }

    @Test
    void retreatsAtLowHealthWithEscapeOrHealing() {
        try (TestServer s = TestServer.start("Player")) {
            s.type("/companion summon");
            CompanionEntity c = s.companion("Player");
            s.type("/companion stay");
            // The owner is 12 blocks off while the companion holds its post.
            s.type("/tp ~12 ~ ~");
            Husk husk = spawn(s, "/summon minecraft:husk ~-10 ~ ~", Husk.class);
            husk.setNoAi(true);
            c.hurt(c.level().damageSources().mobAttack(husk), 30);
            s.tick(2);
            assertTrue(c.getHealth() < 14.4f);
            assertTrue(s.told("Player", "HP, wycofuję się!") || s.told("Player", "HP), odwrót!"), s.messages("Player").toString());
            // Escaping put it within 4.5 blocks of the owner with regeneration.
            assertTrue(c.distanceTo(s.player("Player")) < 4.5 && c.hasEffect(MobEffects.REGENERATION), "escaped to the owner");
            s.tick(40);
            assertNull(c.getTarget(), "no fighting back while retreating");
            s.type("/companion debug");
            assertTrue(s.told("Player", "retreat true"));

            // Healed past the threshold, it fights again; the next retreat finds the escape on cooldown and heals itself.
            c.setHealth(40);
            // 101 ticks pass before the second hit.
            s.tick(101);
            c.hurt(c.level().damageSources().mobAttack(husk), 40);
            float hurt = c.getHealth();
            s.tick(2);
            // Exactly 6 more health within two ticks: with the escape on cooldown, it healed
            // itself instead.
            assertEquals(hurt + 6, c.getHealth(), 0.01f);
        }
    }
}
