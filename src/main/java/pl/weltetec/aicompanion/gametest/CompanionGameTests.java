/*
 * In-world NeoForge game tests for the companion, covering save/load, following, mining and its
 * refusals, combat, skills, non-blocking chat handling and dismiss/summon identity. Each test
 * builds a mock owner and a companion inside the arena template through the helpers, with the
 * companion bonded and registered in the server's CompanionIndex. A test then either asserts
 * immediately and calls succeed, or polls a condition with succeedWhen until its timeout. Block
 * positions given to the helpers are relative to the test structure.
 */
package pl.weltetec.aicompanion.gametest;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import pl.weltetec.aicompanion.AiCompanionMod;
import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.command.CompanionService;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.entity.task.TaskFactory;
import pl.weltetec.aicompanion.memory.CompanionMemory;
import pl.weltetec.aicompanion.plan.Goal;
import pl.weltetec.aicompanion.plan.PlanStep;
import pl.weltetec.aicompanion.plan.RiskPolicy;
import pl.weltetec.aicompanion.registry.ModRegistries;
import pl.weltetec.aicompanion.skill.SkillResult;
import pl.weltetec.aicompanion.storage.CompanionIndex;
import pl.weltetec.aicompanion.task.TaskManager;
import pl.weltetec.aicompanion.task.TaskState;

/**
 * In-world behaviour tests.
 */
@GameTestHolder("ai_companion")
@PrefixGameTestTemplate(false)
public final class CompanionGameTests {

    /** Structure template used by every test. */
    private static final String ARENA = "arena";

    private CompanionGameTests() {}

    /**
     * Creates a mock server player. It is then moved to the bottom centre of the
     * structure-relative block (x, 3, z), converted to absolute coordinates because teleportTo
     * takes world positions.
     */
    private static ServerPlayer owner(GameTestHelper h, int x, int z) {
        ServerPlayer p = h.makeMockServerPlayerInLevel();
        Vec3 pos = Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(x, 3, z)));
        p.teleportTo(h.getLevel(), pos.x, pos.y, pos.z, 0, 0);
        return p;
    }

    /** Spawns a companion bonded to the owner and activated in the index. */
    private static CompanionEntity companion(GameTestHelper h, ServerPlayer owner, int x, int z) {
        // h.spawn takes a structure-relative position. The companion is bonded to the owner's UUID
        // and activated in the server-wide index with the current game time.
        CompanionEntity c = h.spawn(ModRegistries.COMPANION.get(), new BlockPos(x, 3, z));
        c.setOwnerUUID(owner.getUUID());
        CompanionIndex.get(h.getLevel().getServer()).activate(c, owner.getUUID(), h.getLevel().getGameTime());
        // Every test companion starts as "sage", the baseline the save test changes away from.
        c.brain().setPersonality("sage");
        return c;
    }

    /**
     * Builds a MINE_RESOURCE step for the given block id or tag and quantity, using the cautious
     * risk policy and fixed values for the remaining arguments.
     */
    private static PlanStep mine(String resource, int qty) {
        return new PlanStep(Goal.MINE_RESOURCE, resource, qty, 12, false, RiskPolicy.CAUTIOUS, "", "", "", 120);
    }

    /**
     * Owner, personality, overrides, memory, inventory, skin and the current task must survive a
     * save/load round trip.
     */
    @GameTest(template = ARENA, timeoutTicks = 100)
    public static void entityStateSurvivesSaveAndLoad(GameTestHelper h) {
        ServerPlayer o = owner(h, 2, 2);
        CompanionEntity c = companion(h, o, 4, 4);
        var b = c.brain();
        // Changing away from the helper's "sage" proves the restored personality came from the
        // saved tag, not from a default.
        b.setPersonality("trickster");
        b.overrides().set("humor", "0.2");
        b.memory().addFact(CompanionMemory.Fact.Source.OBSERVED,
                "diamonds at y -58", 1L);
        b.memory().setLocation(new CompanionMemory.Location(
                "baza", "minecraft:overworld", 1, 2, 3, true, ""));
        c.getInventory().addItem(new ItemStack(Items.IRON_PICKAXE));
        c.setSkin("wise_one");
        // Submitting a plan gives the companion a current task, whose step must then appear in the
        // saved tag.
        b.tasks().submitPlan(c, List.of(
                TaskFactory.create(b, mine("#c:ores/iron", 3))), "test");

        CompoundTag tag = new CompoundTag();
        // saveWithoutId writes the entity data without its type id. load on a fresh entity of the
        // same type reads it back; this copy is never added to the level here.
        c.saveWithoutId(tag);

        CompanionEntity copy = ModRegistries.COMPANION.get().create(h.getLevel());
        copy.load(tag);
        var cb = copy.brain();
        h.assertTrue(copy.getUUID().equals(c.getUUID()), "UUID must be stable");
        h.assertTrue(o.getUUID().equals(copy.getOwnerUUID()), "owner restored");
        h.assertTrue(cb.personalityId().equals("trickster"), "personality restored");
        h.assertTrue("0.2".equals(cb.overrides().asMap().get("humor")), "overrides restored");
        h.assertTrue(cb.memory().location("baza").isPresent(), "memory restored");
        h.assertTrue(copy.countItems(s -> s.is(Items.IRON_PICKAXE)) == 1, "inventory restored");
        h.assertTrue("wise_one".equals(copy.getSkin()), "skin restored");
        // Also inspects the raw tag: the mod's data sits in an "AiCompanion" compound and the
        // current step is stored as text containing the goal name.
        h.assertTrue(tag.getCompound("AiCompanion").getString("CurrentStep").contains("MINE_RESOURCE"),
                "current task persisted");
        copy.discard();
        h.succeed();
    }

    /** In FOLLOW mode the companion must close in on its owner. */
    @GameTest(template = ARENA, timeoutTicks = 300)
    public static void followsOwner(GameTestHelper h) {
        ServerPlayer o = owner(h, 2, 2);
        // Starts 11 blocks apart on each axis, about 15.6 blocks diagonally, and passes once the
        // distance falls below 6.5.
        CompanionEntity c = companion(h, o, 13, 13);
        c.brain().setMode(CompanionBrain.Mode.FOLLOW);
        h.succeedWhen(() -> h.assertTrue(c.distanceTo(o) < 6.5,
                "companion is " + c.distanceTo(o) + " blocks away"));
    }

    /** Mining an exposed ore with a suitable tool collects its drop. */
    @GameTest(template = ARENA, timeoutTicks = 600)
    public static void minesExposedOreWithTool(GameTestHelper h) {
        ServerPlayer o = owner(h, 1, 1);
        h.setBlock(new BlockPos(10, 2, 10), Blocks.IRON_ORE);
        CompanionEntity c = companion(h, o, 3, 3);
        c.getInventory().addItem(new ItemStack(Items.STONE_PICKAXE));
        c.brain().setMode(CompanionBrain.Mode.STAY);
        c.brain().tasks().submitPlan(c,
                List.of(TaskFactory.create(c.brain(), mine("minecraft:iron_ore", 1))), "test");
        // Both conditions must hold together, so breaking the ore without picking up its raw iron
        // keeps the poll running.
        h.succeedWhen(() -> {
            h.assertBlockPresent(Blocks.AIR, new BlockPos(10, 2, 10));
            h.assertTrue(c.countItems(s -> s.is(Items.RAW_IRON)) >= 1, "raw iron not collected yet");
        });
    }

    /** Tunneling to an ore that is not exposed yet. */
    @GameTest(template = ARENA, timeoutTicks = 1200)
    public static void tunnelsToBuriedOre(GameTestHelper h) {
        ServerPlayer o = owner(h, 1, 1);
        h.setBlock(new BlockPos(9, 1, 9), Blocks.COAL_ORE);
        CompanionEntity c = companion(h, o, 3, 3);
        c.getInventory().addItem(new ItemStack(Items.IRON_PICKAXE));
        c.brain().setMode(CompanionBrain.Mode.STAY);
        c.brain().tasks().submitPlan(c,
                List.of(TaskFactory.create(c.brain(), mine("minecraft:coal_ore", 1))), "test");
        // The failure message carries the current task's state and progress plus the outcome of
        // the first history record, which helps diagnose a timeout.
        h.succeedWhen(() -> h.assertTrue(c.countItems(s -> s.is(Items.COAL)) >= 1,
                "coal not mined yet; task "
                        + c.brain().tasks().current().map(t -> t.state() + " " + t.progress()).orElse("none")
                        + " last "
                        + c.brain().tasks().history().stream().findFirst()
                        .map(TaskManager.TaskRecord::outcome).orElse("")));
    }

    /** Ore next to lava is refused and left in place. */
    @GameTest(template = ARENA, timeoutTicks = 300)
    public static void refusesOreNextToLava(GameTestHelper h) {
        ServerPlayer o = owner(h, 1, 1);
        h.setBlock(new BlockPos(8, 2, 8), Blocks.GOLD_ORE);
        // Lava sits directly beside the ore on the x axis.
        h.setBlock(new BlockPos(9, 2, 8), Blocks.LAVA);
        CompanionEntity c = companion(h, o, 3, 3);
        c.getInventory().addItem(new ItemStack(Items.IRON_PICKAXE));
        c.brain().setMode(CompanionBrain.Mode.STAY);
        c.brain().tasks().submitPlan(c,
                List.of(TaskFactory.create(c.brain(), mine("minecraft:gold_ore", 1))), "test");
        // Polls until the first history record is FAILED. The outcome must mention lava and the
        // ore must still stand, so the refusal has to come before any block is broken.
        h.succeedWhen(() -> {
            Optional<TaskManager.TaskRecord> last = c.brain().tasks().history().stream().findFirst();
            h.assertTrue(last.isPresent()
                    && last.get().state() == TaskState.FAILED,
                    "task not failed yet");
            // Reached only after the previous assertion passed, so last is known to be present
            // here.
            h.assertTrue(last.get().outcome().contains("lava"), "unexpected outcome: " + last.get().outcome());
            h.assertBlockPresent(Blocks.GOLD_ORE, new BlockPos(8, 2, 8));
        });
    }

    /** Without a pickaxe the mining task fails and the ore stays. */
    @GameTest(template = ARENA, timeoutTicks = 200)
    public static void refusesWithoutTool(GameTestHelper h) {
        ServerPlayer o = owner(h, 1, 1);
        h.setBlock(new BlockPos(6, 2, 6), Blocks.DIAMOND_ORE);
        CompanionEntity c = companion(h, o, 3, 3);
        // empty inventory: no pickaxe at all
        c.brain().setMode(CompanionBrain.Mode.STAY);
        c.brain().tasks().submitPlan(c,
                List.of(TaskFactory.create(c.brain(), mine("minecraft:diamond_ore", 1))), "test");
        // Same pattern as the lava test: the task must fail with an outcome mentioning the tool,
        // and the diamond ore must remain.
        h.succeedWhen(() -> {
            Optional<TaskManager.TaskRecord> last = c.brain().tasks().history().stream().findFirst();
            h.assertTrue(last.isPresent()
                    && last.get().state() == TaskState.FAILED,
                    "task not failed yet");
            h.assertTrue(last.get().outcome().contains("tool"), "unexpected outcome: " + last.get().outcome());
            h.assertBlockPresent(Blocks.DIAMOND_ORE, new BlockPos(6, 2, 6));
        });
    }

    /** In DEFEND mode the companion must kill a nearby hostile with the weapon it holds. */
    @GameTest(template = ARENA, timeoutTicks = 600)
    public static void defendsAndKillsHostile(GameTestHelper h) {
        ServerPlayer o = owner(h, 1, 1);
        CompanionEntity c = companion(h, o, 4, 4);
        // The sword in the main hand is the weapon the DEFEND behaviour is expected to use.
        c.setItemSlot(EquipmentSlot.MAINHAND,
                new ItemStack(Items.DIAMOND_SWORD));
        c.brain().setMode(CompanionBrain.Mode.DEFEND);
        // The husk spawns five blocks away on each axis; the test passes only once it is dead.
        Husk husk = h.spawn(EntityType.HUSK, new BlockPos(9, 3, 9));
        h.succeedWhen(() -> h.assertTrue(!husk.isAlive(),
                "husk still alive (" + husk.getHealth() + " hp)"));
    }

    /** Skills respect cooldown, mana, permission and targeting. */
    @GameTest(template = ARENA, timeoutTicks = 100)
    public static void skillsRespectCooldownManaAndTargets(GameTestHelper h) {
        ServerPlayer o = owner(h, 2, 2);
        CompanionEntity c = companion(h, o, 4, 4);
        Husk husk = h.spawn(EntityType.HUSK, new BlockPos(9, 3, 4));
        // Without AI the husk stays put, so only the skill changes its health.
        husk.setNoAi(true);
        // Health is recorded before the cast, so damage is detected as a drop from this value.
        float before = husk.getHealth();

        // Nearest-hostile targeting
        SkillResult bolt =
                AiCompanionMod.skills().cast(c.brain(), "arcane_bolt", "nearest_hostile", true);
        h.assertTrue(bolt.success(), "arcane bolt failed: " + bolt);
        h.assertTrue(husk.getHealth() < before, "husk not damaged");

        // Cooldown: immediate recast refuses
        SkillResult again = AiCompanionMod.skills()
                .cast(c.brain(), "arcane_bolt", "nearest_hostile", true);
        // Recasting immediately must report ON_COOLDOWN rather than succeed.
        h.assertTrue(again.status() == SkillResult.Status.ON_COOLDOWN,
                "second cast must be on cooldown: " + again);

        // Healing the owner raises its health
        o.setHealth(8f);
        SkillResult heal =
                AiCompanionMod.skills().cast(c.brain(), "healing", "owner", true);
        // The owner's health was set to 8 just above, so any successful heal must lift it past 8.
        h.assertTrue(heal.success() && o.getHealth() > 8f, "healing failed: " + heal);

        // Buff without mana refuses cleanly
        c.brain().mana().set(0f);
        SkillResult shield =
                AiCompanionMod.skills().cast(c.brain(), "shield", "owner", true);
        // Mana was set to zero just above, so the shield cast must report NO_RESOURCES.
        h.assertTrue(shield.status() == SkillResult.Status.NO_RESOURCES,
                "shield must need mana");

        // A hidden skill is not permitted
        SkillResult hidden =
                AiCompanionMod.skills().cast(c.brain(), "starlight", "self", true);
        // The hidden skill must report NOT_PERMITTED even on a self-target.
        h.assertTrue(hidden.status() == SkillResult.Status.NOT_PERMITTED,
                "hidden skill must be locked");
        h.succeed();
    }

    /**
     * An unreachable LLM must not block the server thread, and the stay command must still
     * take effect.
     */
    @GameTest(template = ARENA, timeoutTicks = 400)
    public static void unreachableLlmFallsBackWithoutBlocking(GameTestHelper h) {
        ServerPlayer o = owner(h, 2, 2);
        CompanionEntity c = companion(h, o, 6, 6);
        c.brain().setMode(CompanionBrain.Mode.FOLLOW);

        // Measures the wall-clock time of the call with nanoTime, converted to milliseconds by
        // dividing by 1,000,000.
        long start = System.nanoTime();
        // A Polish "stay here" command. The test expects the mode to reach STAY even with no
        // reachable language model.
        c.brain().onPlayerMessage(o, "zostań tutaj");
        // Budget: 100 ms.
        long ms = (System.nanoTime() - start) / 1_000_000L;
        h.assertTrue(ms < 100, "onPlayerMessage blocked the server thread for " + ms + "ms");
        // The stay command must still switch the mode.
        h.succeedWhen(() -> h.assertTrue(c.brain().mode()
                == CompanionBrain.Mode.STAY, "still " + c.brain().mode()));
    }

    /**
     * Dismissing and re-summoning must keep the companion's UUID and memory, and the index must
     * point at the new incarnation.
     */
    @GameTest(template = ARENA, timeoutTicks = 100)
    public static void dismissAndSummonKeepIdentity(GameTestHelper h) {
        ServerPlayer o = owner(h, 3, 3);
        // Summoning through the service must return a Summoned result that carries the new entity.
        var r = CompanionService.summon(o);
        h.assertTrue(r instanceof CompanionService.Summoned,
                "summon refused: " + r);
        CompanionEntity first = ((CompanionService.Summoned) r).companion();
        // A promise is stored before dismissal so the re-summoned entity can be checked for it.
        first.brain().memory().addPromise("przyniosę żelazo");
        UUID id = first.getUUID();

        h.assertTrue(CompanionService.dismiss(o), "dismiss failed");
        // Dismissal must remove the old entity from the world, not just unbind it.
        h.assertTrue(first.isRemoved(), "dismissed companion must leave the world");

        // Skip the summon cooldown
        CompanionIndex.get(h.getLevel().getServer())
                .entry(o.getUUID()).ifPresent(e -> e.lastSummonTick = -1_000_000L);
        // Possible only because the index entry's last-summon tick was pushed far into the past
        // just above.
        var r2 = CompanionService.summon(o);
        h.assertTrue(r2 instanceof CompanionService.Summoned,
                "re-summon refused: " + r2);
        CompanionEntity second = ((CompanionService.Summoned) r2).companion();
        h.assertTrue(second.getUUID().equals(id), "UUID must stay stable across dismiss/summon");
        h.assertTrue(second.brain().memory().promises().contains("przyniosę żelazo"),
                "memory must survive dismissal");
        // Compares by reference: the index lookup must return the new entity object, not the
        // dismissed one.
        h.assertTrue(CompanionService.findLoaded(
                        h.getLevel().getServer(), o.getUUID()) == second,
                "index must point at new incarnation");
        // The re-summoned entity is discarded at the end of the test.
        second.discard();
        h.succeed();
    }
}
