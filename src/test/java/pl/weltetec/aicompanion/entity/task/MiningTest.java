package pl.weltetec.aicompanion.entity.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import pl.weltetec.aicompanion.TestServer;

/** `/companion mine` (with pickup while mining) end to end, and the refusals with the reason the code gives. */
class MiningTest {
    static final String CFG = "[llm]\nprovider = \"NONE\"\n[dialogue]\nmax_lines_per_minute = 60\n[limits]\n";
    static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", "ores"));

    /** The world's seeded ores around the spawn become stone, so only the blocks a test lays count. */
    static void clearOres(ServerLevel l) {
        for (int x = -24; x <= 24; x++) for (int z = -24; z <= 24; z++) for (int y = 40; y < 64; y++)
            if (l.getBlockState(new BlockPos(x, y, z)).is(ORES)) set(l, x, y, z, Blocks.STONE);
    }

    static void set(ServerLevel l, int x, int y, int z, Block b) {
        l.setBlock(new BlockPos(x, y, z), b.defaultBlockState(), 3);
    }

    static void box(ServerLevel l, int x0, int y0, int z0, int x1, int y1, int z1, Block b) {
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) set(l, x, y, z, b);
    }

    static boolean is(ServerLevel l, int x, int y, int z, Block b) {
        return l.getBlockState(new BlockPos(x, y, z)).is(b);
    }

    /**
     * Types the order and waits for the reason, in the failure line or in the task list of `memory show` (the line
     * itself may be held back by the dialogue gate's wall-clock cooldowns).
     */
    static void refused(TestServer s, String order, String reason) {
        s.type(order);
        s.tickUntil(reason, 800, () -> {
            s.launcher.handleLine("/companion memory show");
            return s.told("Player", reason);
        });
    }

    @Test
    void minesIronThroughStoneCollectsItAndComesBack() {
        try (TestServer s = TestServer.withConfig(CFG + "default_radius = 8\n", "Player")) {
            ServerLevel l = s.server.overworld();
            clearOres(l);
            s.type("/companion summon");
            var c = s.companion("Player");
            s.type("/give minecraft:iron_pickaxe");
            s.type("/use");
            // one ore lying in the open, two buried in the stone
            s.type("/setblock -5 64 2 minecraft:iron_ore");
            s.type("/setblock 5 62 0 minecraft:iron_ore");
            s.type("/setblock 6 61 1 minecraft:iron_ore");
            s.type("/companion mine iron 3");
            assertTrue(s.told("Player", "Task queued: MINE_RESOURCE #c:ores/iron x3 +return"), s.messages("Player").toString());
            s.tick(20);
            s.type("/companion status");
            assertTrue(s.told("Player", "MINE_RESOURCE #c:ores/iron x3 +return [EXECUTING]"), s.messages("Player").toString());

            s.tickUntil("mining done", 3000, () -> s.told("Player", "mined 3/3 #c:ores/iron, collected"));
            assertTrue(is(l, -5, 64, 2, Blocks.AIR) && is(l, 5, 62, 0, Blocks.AIR) && is(l, 6, 61, 1, Blocks.AIR));
            assertEquals(3, c.countItems(i -> i.is(Items.RAW_IRON)));
            // the tunnel's stone was dug on the way (its cobblestone picked up too)
            assertTrue(c.countItems(i -> !i.is(Items.RAW_IRON)) > 0, c.getInventory().toString());
            assertTrue(c.getMainHandItem().is(Items.IRON_PICKAXE) && c.getMainHandItem().getDamageValue() >= 3);
            assertTrue(c.distanceTo(s.player("Player")) <= 3.5, "back at the owner: " + c.position());
        }
    }

    @Test
    void refusesWithTheReasonAndLeavesTheBlocks() {
        String cfg = CFG + "default_radius = 12\n[mining]\nforbidden_blocks = [\"minecraft:bedrock\", \"minecraft:coal_ore\"]\n";
        try (TestServer s = TestServer.withConfig(cfg, "Player", "Other")) {
            ServerLevel l = s.server.overworld();
            clearOres(l);
            s.type("/companion summon");
            s.type("/companion mine obsidian");
            assertTrue(s.told("Player", "Resource 'obsidian' is not allowed."));
            refused(s, "/companion mine emerald 1", "no #c:ores/emerald within 12 blocks");

            set(l, 2, 63, 0, Blocks.DIAMOND_ORE);
            refused(s, "/companion mine diamond 1", "I need a suitable tool (pickaxe of the right tier) to mine Diamond Ore");
            assertTrue(is(l, 2, 63, 0, Blocks.DIAMOND_ORE));
            set(l, 2, 63, 0, Blocks.COAL_ORE); // forbidden by the config: never a target
            refused(s, "/companion mine coal 1", "no #c:ores/coal within 12 blocks");
            assertTrue(is(l, 2, 63, 0, Blocks.COAL_ORE));

            s.type("Other: /tp 20 64 20");
            s.type("Player: /give minecraft:iron_pickaxe");
            s.type("/use");
            set(l, 3, 63, 0, Blocks.IRON_ORE);
            set(l, 4, 63, 0, Blocks.LAVA);
            refused(s, "/companion mine iron 1", "the #c:ores/iron I found is next to lava; not digging into lava");
            assertTrue(is(l, 3, 63, 0, Blocks.IRON_ORE));

            // Lava gone, but the owner is offline: a player it is shared with gives the order.
            set(l, 4, 63, 0, Blocks.STONE);
            s.type("/companion share Other");
            ServerPlayer owner = s.player("Player");
            s.server.getPlayerList().remove(owner);
            s.type("Other: /companion ask mine iron 1");
            s.tick(60);
            assertTrue(is(l, 3, 63, 0, Blocks.IRON_ORE));
            s.server.getPlayerList().add(owner);
            s.type("Player: /companion memory show");
            assertTrue(s.told("Player", "MINE_RESOURCE #c:ores/iron x1 -> FAILED (the owner must be online (claims are checked as the owner))"),
                    s.messages("Player").toString());
            set(l, 3, 63, 0, Blocks.STONE);

            // Tunnel rules: a drop deeper than CAUTIOUS allows (a cave under the way), then a block not on dig_through.
            box(l, -10, 60, -4, -1, 62, 4, Blocks.AIR);
            set(l, -5, 59, 0, Blocks.IRON_ORE);
            refused(s, "/companion mine iron 1", "could not reach any #c:ores/iron: drop too deep for risk policy CAUTIOUS");
            assertTrue(is(l, -5, 59, 0, Blocks.IRON_ORE));
            box(l, -10, 59, -4, -1, 62, 4, Blocks.STONE);
            box(l, 1, 61, -1, 3, 63, 1, Blocks.OBSIDIAN);
            set(l, 2, 62, 0, Blocks.IRON_ORE);
            refused(s, "/companion mine iron 1", "could not reach any #c:ores/iron: cannot dig through Obsidian");
            assertTrue(is(l, 2, 62, 0, Blocks.IRON_ORE));
        }
    }
}
