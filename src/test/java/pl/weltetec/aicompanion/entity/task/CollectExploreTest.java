/*
 * Items, a wolf and ore are placed straight into the overworld, orders are sent through chat with
 * the LLM off, and the tests wait on the owner's messages. Collecting must take only stacks nobody
 * else threw and only what fits. Exploring must wander, report the ores it saw and store that
 * report in memory.
 */
package pl.weltetec.aicompanion.entity.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import pl.weltetec.aicompanion.TestServer;

/** COLLECT_ITEMS, item pickup rules and EXPLORE, each ordered in chat and parsed by the rule-based parser. */
class CollectExploreTest {

    /**
     * The stack always lands at y 64, whatever x and z are given.
     */
    static ItemEntity drop(ServerLevel l, double x, double z, ItemStack stack) {
        ItemEntity e = new ItemEntity(l, x, 64, z, stack);
        l.addFreshEntity(e);
        return e;
    }

    @Test
    void collectsTheItemsAroundButNotThoseAnotherPlayerThrew() {
        try (TestServer s = TestServer.start("Player", "Other")) {
            ServerLevel l = s.server.overworld();
            s.type("/companion summon");
            var c = s.companion("Player");
            ItemEntity iron = drop(l, 6.5, 3.5, new ItemStack(Items.RAW_IRON, 2));
            ItemEntity coal = drop(l, -6.5, -4.5, new ItemStack(Items.COAL, 1));
            // This stack is marked as thrown by Other, so the companion must leave it, and the
            // count of 3 expected below is 2 raw iron plus 1 coal.
            ItemEntity others = drop(l, 0.5, 9.5, new ItemStack(Items.DIAMOND, 1));
            others.setThrower(s.player("Other"));
            s.type("@ai zbierz przedmioty");
            s.tickUntil("collection done", 1500, () -> s.told("Player", "picked up 3 items"));
            assertFalse(iron.isAlive() || coal.isAlive());
            assertEquals(2, c.countItems(i -> i.is(Items.RAW_IRON)));
            assertEquals(1, c.countItems(i -> i.is(Items.COAL)));
            assertTrue(others.isAlive());
            assertEquals(0, c.countItems(i -> i.is(Items.DIAMOND)));
        }
    }

    @Test
    void picksUpOnlyWhileCollectingAndOnlyWhatFits() {
        try (TestServer s = TestServer.start("Player")) {
            ServerLevel l = s.server.overworld();
            s.type("/companion summon");
            var c = s.companion("Player");
            s.type("/companion stay");
            // Moving the owner away keeps the player from picking up the raw iron dropped at the
            // companion's feet.
            s.type("/tp 8 64 8"); // players pick up what they touch
            ItemEntity iron = drop(l, c.getX(), c.getZ(), new ItemStack(Items.RAW_IRON, 3));
            s.tick(40);
            // Forty ticks with no collect order must leave the stack on the ground.
            assertTrue(iron.isAlive(), "an idle companion leaves items lying");
            s.type("@ai zbierz przedmioty");
            s.tickUntil("picked up", 200, () -> s.told("Player", "picked up 3 items"));
            assertEquals(3, c.countItems(i -> i.is(Items.RAW_IRON)));

            // Filling all 27 slots with full coal stacks leaves no room for the raw gold.
            for (int i = 0; i < 27; i++) c.getInventory().setItem(i, new ItemStack(Items.COAL, 64));
            ItemEntity gold = drop(l, c.getX(), c.getZ(), new ItemStack(Items.RAW_GOLD, 1));
            s.type("@ai zbierz przedmioty");
            s.tickUntil("full", 200, () -> s.told("Player", "inventory full after picking up 0 items"));
            // The extra second shows that the full companion does not take the gold later either.
            s.tick(20);
            assertTrue(gold.isAlive(), "no room, so the item stays");
        }
    }

    @Test
    void exploresReportsWhatItSawAndRemembersIt() {
        try (TestServer s = TestServer.start("Player")) {
            ServerLevel l = s.server.overworld();
            s.type("/companion summon");
            var c = s.companion("Player");
            var start = c.position();
            // emerald ore is not generated: lay a grid so some lies within 12 blocks wherever it ends up
            for (int x = -24; x <= 24; x += 8) for (int z = -24; z <= 24; z += 8) MiningTest.set(l, x, 63, z, Blocks.EMERALD_ORE);
            s.type("/summon minecraft:wolf 3 64 3");
            // With AI off, the wolf stays put and can appear in the report's nearby list.
            l.getEntitiesOfClass(Wolf.class, c.getBoundingBox().inflate(8)).forEach(w -> w.setNoAi(true));
            s.type("@ai explore");
            // A one-element array lets the lambda below keep the largest distance reached.
            double[] far = {0};
            s.tickUntil("report", 1500, () -> {
                far[0] = Math.max(far[0], c.position().distanceTo(start));
                return s.told("Player", "biome minecraft:plains; visible ores nearby: {");
            });
            // The companion must have moved more than 2 blocks from where it started.
            assertTrue(far[0] > 2, "wandered " + far[0]);
            assertTrue(s.told("Player", "Emerald Ore="), s.messages("Player").toString());
            s.type("/companion memory show");
            // The remembered report must start with the explored position and the biome and end
            // with the list of nearby entities.
            assertTrue(s.messages("Player").stream().anyMatch(m -> m.startsWith("- explored around -1, 64, 0: biome minecraft:plains; visible ores nearby: {")
                    && m.contains("Emerald Ore=") && m.endsWith("; nearby: owner, minecraft:wolf")), s.messages("Player").toString());
        }
    }
}
