/*
 * Runs an opt-in gameplay self-test on the server tick. registerIfEnabled hooks two listeners:
 * server start fills SCENARIOS, and each post-tick calls tick. After a start delay, tick advances
 * through the scenarios one at a time. For each one, next builds a fresh arena and runs its setup,
 * and every later tick polls its check until it returns null (pass) or the timeout is reached
 * (fail). finish records the line, cleanup dismisses entities and unforces chunks, and the next
 * scenario starts. Progress lives in shared static state (index, current, ctx, ticksInScenario,
 * RESULTS), and the fake owners are kept in FAKE_OWNERS so other code can look them up.
 */
package pl.weltetec.aicompanion.selftest;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import pl.weltetec.aicompanion.AiCompanionMod;
import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.command.CompanionService;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.registry.ModRegistries;
import pl.weltetec.aicompanion.skill.SkillResult;
import pl.weltetec.aicompanion.storage.CompanionIndex;
import pl.weltetec.aicompanion.task.TaskManager;
import pl.weltetec.aicompanion.task.TaskState;

/**
 * Opt-in gameplay self-test: enabled with -Dai_companion.selftest=true, the mod builds a
 * sequence of isolated mini-arenas in the overworld far out on the x/z axis, runs a scripted
 * scenario against a real companion with a fake owner, checks the outcome from server state
 * (inventory, block states, object identity, memory), logs PASS/FAIL and cleans up. With
 * -Dai_companion.selftest.exit=true the server is halted after the last scenario.
 *
 * <p>Arenas share one structure: a 16x16 stone floor enclosed by glass walls
 * (x/z 1000000..), with its chunks forced while the scenario runs.
 */
public final class SelfTest {
    /**
     * setup runs once against a fresh Ctx. check takes no argument and reads the static ctx
     * instead. It is polled every tick and returns null for a pass or a problem text, which
     * becomes the failure detail once timeoutTicks ticks have elapsed.
     */
    private record Scenario(String name, int timeoutTicks, Consumer<Ctx> setup, Supplier<String> check) {}

    /** One isolated arena: a 16x16 stone floor room with glass walls. */
    static final class Ctx {
        final ServerLevel level;
        final BlockPos origin;       // arena (0,0,0) block
        /**
         * Filled in by setup helpers. cleanup treats null as nothing to dismiss or discard, so
         * scenarios that never spawn anything leave these null.
         */
        ServerPlayer owner;
        CompanionEntity companion;
        Husk husk;
        /**
         * Free-form result text written during setup and read by the checks of the skill, LLM and
         * identity scenarios.
         */
        String note = "";

        Ctx(ServerLevel level, BlockPos origin) { this.level = level; this.origin = origin; }

        /**
         * Arena-relative to world coordinates, e.g. with origin (1000040, 230, 1000000), at(10, 2,
         * 10) is (1000050, 232, 1000010).
         */
        BlockPos at(int x, int y, int z) { return origin.offset(x, y, z); }

        /**
         * Flag 3 both notifies neighbours and sends the change to clients, unlike buildArena's
         * flag 2, so placed lava or ore gets normal block updates.
         */
        void set(int x, int y, int z, Block b) { level.setBlock(at(x, y, z), b.defaultBlockState(), 3); }
    }

    /**
     * Each scenario's origin moves SPACING blocks along x. An arena spans -2..17 (20 blocks), so
     * neighbouring arenas never overlap. The floor occupies y 230..232, so entities stand at
     * relative y 3.
     */
    private static final int BASE_X = 1_000_000, BASE_Y = 230, BASE_Z = 1_000_000, SPACING = 40;
    private static final List<Scenario> SCENARIOS = new ArrayList<>();
    private static final List<String> RESULTS = new ArrayList<>();

    /**
     * index -1 means no scenario has started yet. ticksInScenario counts the checks made since the
     * current setup ran.
     */
    private static int index = -1, ticksInScenario;
    private static Ctx ctx;
    private static Scenario current;
    /**
     * Counted down once per server tick before the first scenario. At the normal 20 ticks per
     * second, 200 ticks is about ten seconds.
     */
    private static int startDelay = 200; // ticks to wait before the first scenario

    private SelfTest() {}

    public static void registerIfEnabled() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        // Any other value registers nothing.
        if (!Boolean.getBoolean("ai_companion.selftest")) {
            return;
        }
        AiCompanionMod.LOGGER.warn("AI COMPANION SELFTEST ENABLED: arenas will be built at x/z {}", BASE_X);
        // Until server start fires defineScenarios, SCENARIOS is empty and tick returns at once.
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, e -> defineScenarios());
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> tick(e.getServer()));
    }

    // ------------------------------------------------------------------ scenarios

    private static void defineScenarios() {
        // Clearing makes a second server start replace the list rather than append to it.
        SCENARIOS.clear();
        // 0: pure registry/integration assertions, no world needed
        SCENARIOS.add(new Scenario("registries_and_integrations", 20, c -> { }, () -> {
            List<String> problems = new ArrayList<>();
            // World-free checks: at least six personalities and an arcane_bolt skill. Setup is
            // empty, and adapter and resource listings are only logged.
            if (AiCompanionMod.personalities().all().size() < 6) {
                problems.add("personalities " + AiCompanionMod.personalities().all().keySet());
            }
            if (!AiCompanionMod.skills().ids().contains("arcane_bolt")) {
                problems.add("skills " + AiCompanionMod.skills().ids());
            }
            AiCompanionMod.LOGGER.info("SELFTEST adapters: {}", AiCompanionMod.skills().adapterStatus());
            AiCompanionMod.LOGGER.info("SELFTEST resources: {}", AiCompanionMod.resourceCatalog().available().keySet());
            return problems.isEmpty() ? null : String.join("; ", problems);
        }));
        // 1: follow
        SCENARIOS.add(new Scenario("follow_owner", 400, c -> {
            // Owner at (2,2) and companion at (13,13) start about 15.6 blocks apart, so the check
            // passes only after following closes the gap below 6.5.
            spawn(c, 2, 2, 13, 13);
            c.companion.brain().setMode(CompanionBrain.Mode.FOLLOW);
        }, () -> ctx.companion.distanceTo(ctx.owner) < 6.5 ? null
                : "distance " + ctx.companion.distanceTo(ctx.owner)));
        // 2: iron mining to world state
        SCENARIOS.add(new Scenario("mine_exposed_ore", 800, c -> {
            // y 2 is the top floor layer, so this ore is exposed to the air above. STAY mode keeps
            // the companion from moving except through the submitted task.
            c.set(10, 2, 10, Blocks.IRON_ORE);
            spawn(c, 1, 1, 3, 3);
            c.companion.getInventory().addItem(new ItemStack(Items.STONE_PICKAXE));
            c.companion.brain().setMode(CompanionBrain.Mode.STAY);
            submit(c, mine("minecraft:iron_ore", 1));
        }, () -> ctx.companion.countItems(s -> s.is(Items.RAW_IRON)) >= 1 ? null
                : lastOutcome()));
        // 3: coal buried in the floor needs a tunnel
        SCENARIOS.add(new Scenario("tunnel_to_buried_ore", 1400, c -> {
            // y 1 is under the top stone layer, so the ore has no air face and must be dug to.
            c.set(9, 1, 9, Blocks.COAL_ORE);
            spawn(c, 1, 1, 3, 3);
            c.companion.getInventory().addItem(new ItemStack(Items.IRON_PICKAXE));
            c.companion.brain().setMode(CompanionBrain.Mode.STAY);
            submit(c, mine("minecraft:coal_ore", 1));
        }, () -> ctx.companion.countItems(s -> s.is(Items.COAL)) >= 1 ? null
                : lastOutcome()));
        // 4: refuses the lava-adjacent ore and fails honestly
        SCENARIOS.add(new Scenario("refuse_ore_next_to_lava", 300, c -> {
            // Lava sits right beside the gold. The check passes only if the task FAILED with
            // "lava" in its outcome and the gold ore is still in place.
            c.set(8, 2, 8, Blocks.GOLD_ORE);
            c.set(9, 2, 8, Blocks.LAVA);
            spawn(c, 1, 1, 3, 3);
            c.companion.getInventory().addItem(new ItemStack(Items.IRON_PICKAXE));
            c.companion.brain().setMode(CompanionBrain.Mode.STAY);
            submit(c, mine("minecraft:gold_ore", 1));
        }, () -> {
            // The first history record is the one treated as the latest outcome.
            Optional<TaskManager.TaskRecord> last = ctx.companion.brain().tasks().history().stream().findFirst();
            if (last.isEmpty() || last.get().state() != TaskState.FAILED) {
                return "not failed yet";
            }
            return last.get().outcome().contains("lava") && ctx.level.getBlockState(ctx.at(8, 2, 8)).is(Blocks.GOLD_ORE)
                    ? null : "outcome " + last.get().outcome();
        }));
        // 5: defends against a hostile from DEFEND mode
        SCENARIOS.add(new Scenario("defend_and_kill_hostile", 800, c -> {
            // On failure, the message dumps husk health and position, companion position, target,
            // mode and retreat flag for diagnosis.
            spawn(c, 1, 1, 4, 4);
            c.companion.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
            c.companion.brain().setMode(CompanionBrain.Mode.DEFEND);
            c.husk = EntityType.HUSK.spawn(c.level, c.at(9, 3, 9), MobSpawnType.COMMAND);
        }, () -> ctx.husk != null && !ctx.husk.isAlive() ? null
                : "husk alive hp=" + (ctx.husk == null ? "?" : ctx.husk.getHealth() + " at " + ctx.husk.blockPosition().toShortString())
                    + " companion at " + ctx.companion.blockPosition().toShortString()
                    + " target=" + (ctx.companion.getTarget() == null ? "none" : ctx.companion.getTarget().getType().toShortString())
                    + " mode=" + ctx.companion.brain().mode()
                    + " retreat=" + ctx.companion.brain().isRetreating()));
        // 6: built-in skills incl. integration adapters, checked from the cast results
        SCENARIOS.add(new Scenario("skills_including_integrations", 40, c -> {
            // All casts happen synchronously in setup, so the check can pass on its first tick. It
            // matches the text form of the bolt and heal results. The lightning result is only
            // logged and does not affect pass or fail.
            spawn(c, 2, 2, 4, 4);
            c.husk = EntityType.HUSK.spawn(c.level, c.at(10, 3, 4), MobSpawnType.COMMAND);
            c.husk.setNoAi(true);
            SkillResult bolt = AiCompanionMod.skills().cast(c.companion.brain(), "arcane_bolt", "nearest_hostile", true);
            // Lowering owner health before the heal gives the healing cast something to restore.
            c.owner.setHealth(8F);
            SkillResult heal = AiCompanionMod.skills().cast(c.companion.brain(), "healing", "owner", true);
            SkillResult lightning = AiCompanionMod.skills().cast(c.companion.brain(), "lightning_strike", "nearest_hostile", true);
            c.note = "bolt=" + bolt + " heal=" + heal + " lightning=" + lightning;
            AiCompanionMod.LOGGER.info("SELFTEST skills: {}", c.note);
        }, () -> ctx.note.contains("bolt=SkillResult[status=SUCCESS")
                && ctx.note.contains("heal=SkillResult[status=SUCCESS") ? null : ctx.note));
        // 7: end-to-end LLM backend converts Polish chat into a real mining order
        SCENARIOS.add(new Scenario("llm_instruction_to_mining", 1600, c -> {
            // Two adjacent coal ores match the requested count. The companion's mode is left as
            // spawned and the order comes only through the chat message.
            c.set(7, 2, 7, Blocks.COAL_ORE);
            c.set(8, 2, 7, Blocks.COAL_ORE);
            spawn(c, 2, 2, 4, 4);
            c.companion.getInventory().addItem(new ItemStack(Items.IRON_PICKAXE));
            var llm = AiCompanionMod.llm();
            // Recorded so a failure message shows which backend handled the chat, or that none was
            // configured.
            c.note = llm == null ? "LLM disabled" : llm.config().describe();
            c.companion.brain().onPlayerMessage(c.owner, "Wykop 2 bloki węgla w okolicy i wróć do mnie");
        }, () -> {
            var hist = ctx.companion.brain().tasks().history();
            boolean mined = hist.stream().anyMatch(r -> r.description().contains("MINE_RESOURCE") && r.description().contains("coal")
                    && r.state() == TaskState.COMPLETED);
            // Passing needs both a COMPLETED history record describing a coal MINE_RESOURCE task
            // and at least two coal in the companion's inventory.
            return mined && ctx.companion.countItems(s -> s.is(Items.COAL)) >= 2 ? null
                    : "backend " + ctx.note + "; history " + hist.stream()
                            .map(r -> r.description() + "->" + r.state() + " " + r.outcome()).toList();
        }));
        // 8: dismiss + re-summon keeps the same soul and its memories
        SCENARIOS.add(new Scenario("dismiss_and_summon_keep_identity", 40, c -> {
            // Uses the real summon and dismiss path instead of spawn. The whole outcome is decided
            // in setup, and the check just reads note.
            c.owner = mockPlayer(c, 3, 3);
            var r = CompanionService.summon(c.owner);
            if (r instanceof CompanionService.Summoned s) {
                var id = s.companion().getUUID();
                s.companion().brain().memory().addPromise("selftest promise");
                CompanionService.dismiss(c.owner);
                // move the last summon far into the past so the re-summon is allowed
                CompanionIndex.get(c.level.getServer()).entry(c.owner.getUUID()).ifPresent(e -> e.lastSummonTick = -1_000_000L);
                var r2 = CompanionService.summon(c.owner);
                // Identity is the same entity UUID after re-summoning, plus the promise written to
                // memory before dismissal still being present.
                if (r2 instanceof CompanionService.Summoned s2
                        && s2.companion().getUUID().equals(id)
                        && s2.companion().brain().memory().promises().contains("selftest promise")) {
                    c.companion = s2.companion();
                    c.note = "ok";
                } else {
                    c.note = "identity or memory lost: " + r2;
                }
            } else {
                c.note = "summon refused " + r;
            }
        }, () -> "ok".equals(ctx.note) ? null : ctx.note));
        // Resetting index and results lets tick begin again at scenario 0.
        index = -1;
        RESULTS.clear();
    }

    private static pl.weltetec.aicompanion.plan.PlanStep mine(String res, int qty) {
        // Builds a MINE_RESOURCE step for the given resource id and quantity with the CAUTIOUS
        // risk policy. The remaining positional arguments are passed unchanged.
        return new pl.weltetec.aicompanion.plan.PlanStep(pl.weltetec.aicompanion.plan.Goal.MINE_RESOURCE,
                res, qty, 12, false, pl.weltetec.aicompanion.plan.RiskPolicy.CAUTIOUS, "", "", "", 120);
    }

    private static void submit(Ctx c, pl.weltetec.aicompanion.plan.PlanStep step) {
        // Wraps the single task built by TaskFactory into a one-element plan tagged "selftest".
        c.companion.brain().tasks().submitPlan(c.companion,
                List.of(pl.weltetec.aicompanion.entity.task.TaskFactory.create(c.companion.brain(), step)), "selftest");
    }

    private static String lastOutcome() {
        // Prefers the running task's state and progress, then the first history record's state and
        // outcome, then "no task". The orElse argument is evaluated even when a task is running.
        return ctx.companion.brain().tasks().current()
                .map(t -> "running " + t.state() + " " + t.progress())
                .orElse(ctx.companion.brain().tasks().history().stream().findFirst()
                        .map(r -> r.state() + " " + r.outcome()).orElse("no task"));
    }

    // ------------------------------------------------------------------ engine

    private static void tick(MinecraftServer server) {
        // Also stops after the summary, because next leaves index equal to the list size.
        if (SCENARIOS.isEmpty() || index >= SCENARIOS.size()) {
            return;
        }
        if (startDelay > 0) {
            startDelay--;
            return;
        }
        // On the first tick after the delay index is -1, so next starts scenario 0, and its check
        // first runs on the following tick.
        if (index < 0 || current == null) {
            next(server);
            return;
        }
        // Incremented before checking, so with a timeout of 20 the check runs up to 20 times and
        // the 20th failure ends the scenario.
        ticksInScenario++;
        String problem;
        // A throwing check counts as a problem for that tick and is retried until the timeout,
        // instead of escaping into the server tick.
        try {
            problem = current.check().get();
        } catch (RuntimeException e) {
            problem = "check threw " + e;
        }
        if (problem == null) {
            finish(server, true, "");
        } else if (ticksInScenario >= current.timeoutTicks()) {
            finish(server, false, problem);
        }
    }

    private static void next(MinecraftServer server) {
        index++;
        if (index >= SCENARIOS.size()) {
            // Pass and fail counts come from each result line's prefix.
            long passed = RESULTS.stream().filter(r -> r.startsWith("PASS")).count();
            AiCompanionMod.LOGGER.info("AI COMPANION SELFTEST RESULT passed={} failed={}", passed, RESULTS.size() - passed);
            RESULTS.forEach(r -> AiCompanionMod.LOGGER.info("  {}", r));
            if (Boolean.getBoolean("ai_companion.selftest.exit")) {
                server.halt(false);
            }
            return;
        }
        current = SCENARIOS.get(index);
        ticksInScenario = 0;
        ServerLevel level = server.overworld();
        // Scenario index 8, for example, sits at x = 1000320.
        BlockPos origin = new BlockPos(BASE_X + index * SPACING, BASE_Y, BASE_Z);
        ctx = new Ctx(level, origin);
        buildArena(ctx);
        // A setup exception fails the scenario immediately. finish then cleans up and calls next
        // again, so a run of failing setups advances within the same tick.
        try {
            current.setup().accept(ctx);
            AiCompanionMod.LOGGER.info("SELFTEST start {}", current.name());
        } catch (RuntimeException e) {
            AiCompanionMod.LOGGER.error("SELFTEST setup of {} failed", current.name(), e);
            finish(server, false, "setup threw " + e);
        }
    }

    private static void finish(MinecraftServer server, boolean ok, String detail) {
        // For example: "FAIL follow_owner (400 ticks): distance 9.1". PASS lines have no detail.
        String line = (ok ? "PASS " : "FAIL ") + current.name()
                + " (" + ticksInScenario + " ticks)" + (ok ? "" : ": " + detail);
        RESULTS.add(line);
        AiCompanionMod.LOGGER.info("SELFTEST {}", line);
        // Cleanup runs while ctx still refers to the finished scenario, and next then replaces ctx
        // with a fresh one.
        cleanup(server);
        current = null;
        next(server);
    }

    private static void buildArena(Ctx c) {
        // force the arena's chunks plus a one-chunk margin so they tick without players nearby
        ChunkPos min = new ChunkPos(c.origin), max = new ChunkPos(c.origin.offset(15, 0, 15));
        for (int x = min.x - 1; x <= max.x + 1; x++) {
            for (int z = min.z - 1; z <= max.z + 1; z++) {
                c.level.setChunkForced(x, z, true);
            }
        }
        // Covers relative x and z from -2 to 17 and y from 0 to 11. Inside, y 0..2 is stone and
        // above it is air. The ring at -1 and 16 is glass up to y 5, and the outer ring at -2 and
        // 17 is cleared to air. Flag 2 skips neighbour updates.
        for (int x = -2; x < 18; x++) {
            for (int z = -2; z < 18; z++) {
                for (int y = 0; y < 12; y++) {
                    boolean inside = x >= 0 && x < 16 && z >= 0 && z < 16;
                    boolean wall = (x == -1 || x == 16 || z == -1 || z == 16)
                            && x >= -1 && x <= 16 && z >= -1 && z <= 16 && y < 6;
                    Block b = inside ? (y < 3 ? Blocks.STONE : Blocks.AIR) : (wall ? Blocks.GLASS : Blocks.AIR);
                    c.level.setBlock(c.at(x, y, z), b.defaultBlockState(), 2);
                }
            }
        }
    }

    private static void cleanup(MinecraftServer server) {
        if (ctx == null) {
            return;
        }
        // Dismiss needs the owner, because CompanionService looks the companion up through it. The
        // discard that follows covers companions that are still in the world.
        if (ctx.companion != null && ctx.owner != null) {
            CompanionService.dismiss(ctx.owner);
        }
        if (ctx.companion != null && !ctx.companion.isRemoved()) {
            ctx.companion.discard();
        }
        if (ctx.husk != null && !ctx.husk.isRemoved()) {
            ctx.husk.discard();
        }
        if (ctx.owner != null) {
            FAKE_OWNERS.remove(ctx.owner.getUUID());
        }
        // Must cover the same chunk range as buildArena so every chunk forced there is released.
        ChunkPos min = new ChunkPos(ctx.origin), max = new ChunkPos(ctx.origin.offset(15, 0, 15));
        for (int x = min.x - 1; x <= max.x + 1; x++) {
            for (int z = min.z - 1; z <= max.z + 1; z++) {
                ctx.level.setChunkForced(x, z, false);
            }
        }
    }

    private static void spawn(Ctx c, int ox, int oz, int cx, int cz) {
        c.owner = mockPlayer(c, ox, oz);
        CompanionEntity e = ModRegistries.COMPANION.get().create(c.level);
        // Centres the companion on the block at relative y 3, standing on the top floor layer.
        e.moveTo(c.at(cx, 3, cz).getX() + 0.5, c.at(cx, 3, cz).getY(), c.at(cx, 3, cz).getZ() + 0.5, 0F, 0F);
        e.setOwnerUUID(c.owner.getUUID());
        c.level.addFreshEntity(e);
        // Registers the new companion with the owner and the current game time in the persistent
        // index, as a summon would.
        CompanionIndex.get(c.level.getServer()).activate(e, c.owner.getUUID(), c.level.getGameTime());
        e.brain().setPersonality("sage");
        c.companion = e;
    }

    // ---------------------------------------------------------------- fake owner

    private static final Map<UUID, ServerPlayer> FAKE_OWNERS = new ConcurrentHashMap<>();

    public static boolean enabled() {
        // Same property test as registerIfEnabled, exposed for other code to query.
        return Boolean.getBoolean("ai_companion.selftest");
    }

    /** Returns the fake owner the self-test created for the given UUID, or null. */
    public static ServerPlayer fakeOwner(UUID uuid) {
        // Only owners created by mockPlayer and not yet removed by cleanup are found.
        return FAKE_OWNERS.get(uuid);
    }

    private static ServerPlayer mockPlayer(Ctx c, int x, int z) {
        // The name carries the low 12 bits of the origin x in hex, e.g. 1000000 & 0xFFF = 0x240
        // gives "selftest-240". The UUID is random on each call, so every scenario gets a distinct
        // owner.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "selftest-" + Integer.toHexString(c.origin.getX() & 0xFFF));
        ServerPlayer p = FakePlayerFactory.get(c.level, profile);
        BlockPos pos = c.at(x, 3, z);
        p.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0F, 0F);
        // Invulnerable, so fights in the arena cannot kill the owner mid-scenario.
        p.setInvulnerable(true);
        // Stored so fakeOwner can resolve it by UUID until cleanup removes it.
        FAKE_OWNERS.put(p.getUUID(), p);
        return p;
    }

}
