/*
 * Mines blocks matching the step's resource through a per-tick state machine. SCAN runs a block
 * scanner over several ticks, and SELECT picks the closest usable match after checking safety and
 * tools. APPROACH walks to the target and falls back to DIG, which carves a tunnel one step at a
 * time with MOVE_STEP. BREAK removes the target and COLLECT picks up the drops before SELECT picks
 * again. The phases share the current target, a blacklist of rejected positions, the tunnel queue
 * and the mined and dug counters. An inventory snapshot taken at start is compared with the final
 * inventory to report what was gained, and finish may hand over to RETURN to walk back to the
 * owner.
 */
package pl.weltetec.aicompanion.entity.task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import pl.weltetec.aicompanion.AiCompanionMod;
import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.config.AiCompanionConfig;
import pl.weltetec.aicompanion.dialogue.DialogueEvent;
import pl.weltetec.aicompanion.dialogue.DialogueEventType;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.memory.CompanionMemory;
import pl.weltetec.aicompanion.plan.PlanStep;
import pl.weltetec.aicompanion.plan.RiskPolicy;
import pl.weltetec.aicompanion.task.TickResult;
import pl.weltetec.aicompanion.world.BlockBreaker;
import pl.weltetec.aicompanion.world.BlockRules;
import pl.weltetec.aicompanion.world.BlockScanner;
import pl.weltetec.aicompanion.world.Navigator;
import pl.weltetec.aicompanion.world.WorldSafety;

/**
 * Mines the nearest open blocks of a resource: scan -> pathfind -> break -> collect -> repeat,
 * until the quantity is met, the inventory is full, or nothing is within reach.
 */
public final class MineResourceTask extends CompanionTask {

    /**
     * tick dispatches on the current phase; every transition goes through to() so the per-phase
     * tick counter restarts at zero.
     */
    private enum Phase { SCAN, SELECT, APPROACH, DIG, MOVE_STEP, BREAK, COLLECT, RETURN }

    /**
     * Largest distance, in blocks, from the companion's eyes to a block centre that canReach
     * accepts.
     */
    private static final double REACH = 4.5;

    /** Rescans allowed once the targets run out. */
    private static final int MAX_RESCANS = 2;

    /**
     * Used both for scanning and for re-checking positions later, because a scanned block may have
     * changed by the time it is reached.
     */
    private final Predicate<BlockState> match;

    /**
     * Shared by APPROACH and RETURN; finish restarts it toward the owner.
     */
    private final Navigator nav = new Navigator(60);
    /**
     * Shared by DIG and BREAK; isActive decides whether a new break must begin or the current one
     * keeps ticking.
     */
    private final BlockBreaker breaker = new BlockBreaker();

    /**
     * Replaced on each rescan and centred on the companion's position at that moment.
     */
    private BlockScanner scanner;
    /**
     * Last scan's results minus blacklisted and forbidden positions; empty until the first scan
     * completes.
     */
    private List<BlockPos> targets = List.of();
    /**
     * Filled only by reject and never cleared, so scan and select skip a rejected position for the
     * rest of this task.
     */
    private final Set<BlockPos> blacklist = new HashSet<>();
    /** Positions queued for clearing along the current dig tunnel. */
    private final List<BlockPos> digQueue = new ArrayList<>();

    /**
     * Per-item counts taken at start; summary subtracts them so items carried beforehand are not
     * reported as gained.
     */
    private final Map<Item, Integer> startCounts = new HashMap<>();

    private Phase phase = Phase.SCAN;
    private BlockPos target;
    /**
     * Standing spot of the current tunnel step, set in dig and walked to in moveStep.
     */
    private BlockPos stepPos;
    /**
     * Centre of the item search in COLLECT, set by either a target break or a matching block
     * broken in the tunnel.
     */
    private BlockPos lastBroken;
    /**
     * Matching blocks broken, in either BREAK or DIG; compared with the step quantity.
     */
    private int mined;
    /**
     * Non-matching tunnel blocks broken, checked against MAX_DIG_BLOCKS in both approach and dig.
     */
    private int dug;
    /** Ticks spent in the current phase; lets phases detect being stuck. */
    private int phaseTicks;
    /** Rescans attempted after targets ran out; capped so a stuck search always fails. */
    private int rescans;
    /** Why targets were rejected; surfaced when nothing is reachable at all. */
    private int protectedCount;
    /**
     * Counted in checkBlockAllowed; exhausted uses it to pick a lava-specific failure message.
     */
    private int lavaCount;
    private boolean warnedFull;
    /**
     * Ensures the lava warning is emitted at most once per task.
     */
    private boolean warnedLava;
    /**
     * Reason from the latest reject; empty while nothing has been rejected, and exhausted only
     * reports it when non-empty.
     */
    private String lastProblem = "";
    /**
     * Recorded when a tunnel block begins breaking, because the block is gone by the time the
     * breaker reports BROKEN.
     */
    private boolean digBlockIsOre;

    public MineResourceTask(CompanionBrain brain, PlanStep step) {
        super(brain, step);
        this.match = BlockRules.resourcePredicate(step.resource());
    }

    @Override public double progressFraction() {
        // Returns -1 when no positive quantity is set; otherwise the fraction is capped at 1, e.g.
        // 3 of 8 gives 0.375 and 10 of 8 gives 1.0.
        return step.quantity() <= 0 ? -1 : Math.min(1.0, mined / (double) step.quantity());
    }

    @Override public int maxAttempts() { return 4; }

    @Override
    public Optional<String> checkStart(CompanionEntity c) {
        if (!BlockRules.existsInWorld(step.resource())) {
            return Optional.of("resource " + step.resource() + " does not exist in this modpack");
        }
        // When the config requires it, mining cannot start without the owner online, because claim
        // checks in checkBlockAllowed are made as the owner.
        if (AiCompanionConfig.REQUIRE_OWNER_ONLINE_TO_MINE.get() && owner() == null) {
            return Optional.of("the owner must be online (claims are checked as the owner)");
        }
        return Optional.empty();
    }

    @Override
    public Optional<String> checkAbort(CompanionEntity c) {
        // RETURN is exempt: by then no more blocks are broken, and returnToOwner itself ends with
        // success when the owner is gone.
        if (AiCompanionConfig.REQUIRE_OWNER_ONLINE_TO_MINE.get() && owner() == null
                && phase != Phase.RETURN) {
            return Optional.of("the owner went offline");
        }
        return Optional.empty();
    }

    @Override
    public void start(CompanionEntity c) {
        // Radius is at least 8; select uses the same parameters when it rescans.
        scanner = new BlockScanner(level(), c.blockPosition(), Math.max(8, step.radius()), match, 256);
        phase = Phase.SCAN;
        // Item pickup stays on while mining; finish and stop both switch it off.
        c.setCollectingItems(true);
        // Snapshot before any block is broken so the summary counts only what this task gained.
        snapshotInventory(c, startCounts);
        setProgress("scanning");
    }

    @Override
    public TickResult tick(CompanionEntity c) {
        // Ticks since the last phase change, read by approach, moveStep and collect for their time
        // limits.
        phaseTicks++;
        return switch (phase) {
            case SCAN -> scan(c);
            case SELECT -> select(c);
            case APPROACH -> approach(c);
            case DIG -> dig(c);
            case MOVE_STEP -> moveStep(c);
            case BREAK -> breakTarget(c);
            case COLLECT -> collect(c);
            case RETURN -> returnToOwner(c);
        };
    }

    private void to(Phase p) { this.phase = p; this.phaseTicks = 0; }

    private TickResult scan(CompanionEntity c) {
        // step returns false until the whole area is covered, spreading the scan over ticks at
        // SCAN_BLOCKS_PER_TICK blocks each.
        if (!scanner.step(AiCompanionConfig.SCAN_BLOCKS_PER_TICK.get())) return TickResult.CONTINUE;
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos p : scanner.results()) {
            if (blacklist.contains(p)) continue;
            if (BlockRules.isForbidden(level(), p, level().getBlockState(p))) continue;
            found.add(p);
        }
        targets = found;
        // Nothing usable found ends the task through exhausted, which succeeds only if something
        // was already mined.
        if (found.isEmpty()) return exhausted(c);
        if (rescans == 0) {
            // First sighting only; subsequent passes over the same area are not re-reported.
            BlockPos nearest = found.get(0);
            String name = level().getBlockState(nearest).getBlock().getName().getString();
            // Rarity is a substring test on the resource id, choosing between the two discovery
            // event types.
            boolean rare = step.resource().contains("diamond") || step.resource().contains("emerald")
                    || step.resource().contains("netherite") || step.resource().contains("ancient_debris");
            brain.emit(DialogueEvent.of(rare ? DialogueEventType.RARE_DISCOVERY : DialogueEventType.RESOURCE_DISCOVERED)
                    .put("resource", step.resource()).put("block", name).put("quantity", found.size())
                    .put("distance", Math.round(Math.sqrt(nearest.distSqr(c.blockPosition()))))
                    .put("task_id", id()).put("risk_level", step.risk().name()).build());
            // Stores the discovery with dimension, position, count and game time in the brain's
            // memory.
            brain.memory().addDiscovery(new CompanionMemory.Discovery(step.resource(),
                    level().dimension().location().toString(), nearest.getX(), nearest.getY(), nearest.getZ(),
                    found.size(), level().getGameTime()));
        }
        to(Phase.SELECT);
        return TickResult.CONTINUE;
    }

    private TickResult select(CompanionEntity c) {
        // A quantity of zero or less is met at once, so such a task finishes without mining
        // anything.
        if (mined >= step.quantity()) return finish(c, false);
        // A full inventory ends the task as partial; the warning event fires only the first time.
        if (c.freeSlots() == 0) {
            if (!warnedFull) {
                warnedFull = true;
                brain.emit(DialogueEvent.of(DialogueEventType.INVENTORY_NEARLY_FULL).put("mined", mined).build());
            }
            return finish(c, true);
        }

        // Linear search by squared distance from the current block position; on a tie the earlier
        // entry in targets wins.
        target = null;
        double best = Double.MAX_VALUE;
        BlockPos here = c.blockPosition();
        for (BlockPos p : targets) {
            if (blacklist.contains(p)) continue;
            if (!match.test(level().getBlockState(p))) continue; // changed since the scan
            double d = p.distSqr(here);
            if (d < best) { best = d; target = p; }
        }

        if (target == null) {
            // Targets ran out: rescan a limited number of times before giving up.
            if (rescans < MAX_RESCANS) {
                rescans++;
                scanner = new BlockScanner(level(), c.blockPosition(), Math.max(8, step.radius()), match, 256);
                to(Phase.SCAN);
                setProgress("scanning again");
                return TickResult.CONTINUE;
            }
            return exhausted(c);
        }

        BlockState st = level().getBlockState(target);
        // Validate against world rules, ownership and nearby hazards.
        if (!checkBlockAllowed(c, target, st, true)) {
            reject("target not allowed (protected, lava or fluid nearby)");
            return TickResult.CONTINUE;
        }

        // Make sure a tool is usable before walking over.
        ItemStack tool = c.equipBestToolFor(st, AiCompanionConfig.TOOL_MIN_DURABILITY.get());
        // A missing tool only matters when the block drops nothing without the right one;
        // otherwise the block is mined by hand. Failing here ends the whole task.
        if (tool.isEmpty() && st.requiresCorrectToolForDrops()) {
            brain.emit(DialogueEvent.of(DialogueEventType.TOOL_MISSING)
                    .put("block", st.getBlock().getName().getString()).build());
            return TickResult.fail("I need a suitable tool (pickaxe of the right tier) to mine "
                    + st.getBlock().getName().getString());
        }

        nav.start(target, 2.5, 1.0);
        setProgress(mined + "/" + step.quantity());
        to(Phase.APPROACH);
        return TickResult.CONTINUE;
    }

    private TickResult approach(CompanionEntity c) {
        // The target changed since selection, so pick again.
        if (!match.test(level().getBlockState(target))) { to(Phase.SELECT); return TickResult.CONTINUE; }
        if (canReach(c, target)) { nav.stop(c); to(Phase.BREAK); return TickResult.CONTINUE; }

        Navigator.Status s = nav.tick(c);
        // Being stuck, finding no path or spending over 400 ticks turns to tunnelling, unless the
        // dig limit is already used up, in which case the target is dropped.
        if (s == Navigator.Status.STUCK || s == Navigator.Status.NO_PATH || phaseTicks > 400) {
            nav.stop(c);
            if (dug >= AiCompanionConfig.MAX_DIG_BLOCKS.get()) {
                reject("dig limit of " + AiCompanionConfig.MAX_DIG_BLOCKS.get() + " blocks reached");
                to(Phase.SELECT);
            } else {
                to(Phase.DIG);
            }
        }
        return TickResult.CONTINUE;
    }

    /** Carves one step of a tunnel toward the target, with safety checks. */
    private TickResult dig(CompanionEntity c) {
        // The tunnel may bring the target into reach before the queue is used up.
        if (canReach(c, target)) { to(Phase.BREAK); return TickResult.CONTINUE; }

        if (digQueue.isEmpty()) {
            // Checked before each new tunnel step, so the limit also holds within one dig.
            if (dug >= AiCompanionConfig.MAX_DIG_BLOCKS.get()) {
                return blocked("dig limit of " + AiCompanionConfig.MAX_DIG_BLOCKS.get() + " blocks reached");
            }
            // Example: at (0,64,0) with the target at (5,60,2), dx=5, dz=2 and dy=-4, so dir is
            // +X, vy is -1 and n is (1,63,0); the blocks to clear are (1,63,0), (1,64,0) and
            // (1,65,0).
            BlockPos f = c.blockPosition();
            int dx = target.getX() - f.getX();
            int dz = target.getZ() - f.getZ();
            int dy = target.getY() - f.getY();
            // Direction: dominant horizontal axis (or +X when aligned).
            BlockPos dir;
            if (Math.abs(dx) >= Math.abs(dz) && dx != 0) dir = new BlockPos(Integer.signum(dx), 0, 0);
            else if (dz != 0) dir = new BlockPos(0, 0, Integer.signum(dz));
            else dir = new BlockPos(1, 0, 0);
            // Going down needs the target anywhere below, but going up needs it at least two
            // blocks higher; a difference of one keeps the tunnel level.
            int vy = dy < 0 ? -1 : (dy > 1 ? 1 : 0);
            BlockPos n = f.offset(dir).offset(0, vy, 0);

            List<BlockPos> clear = new ArrayList<>();
            // Climbing needs the block two above the current spot cleared so the companion can
            // jump up without hitting its head.
            if (vy > 0) clear.add(f.above(2)); // head room when climbing the slope
            clear.add(n);
            clear.add(n.above());
            // Descending keeps the column open to the companion's current head height so it can
            // step down into n.
            if (vy < 0) clear.add(n.above(2));

            // Drop check below the new standing spot.
            RiskPolicy risk = step.risk();
            // Checked before any block is queued, so a step over a deep drop is never dug.
            if (WorldSafety.dropBelow(level(), n, 8) > risk.maxDrop) {
                return blocked("drop too deep for risk policy " + risk);
            }
            for (BlockPos p : clear) {
                BlockState st = level().getBlockState(p);
                // Empty or replaceable spaces are skipped, but any fluid in them blocks the step.
                if (st.isAir() || st.canBeReplaced()) {
                    if (!st.getFluidState().isEmpty()) return blocked("fluid in the way");
                    continue;
                }
                // A matching block may be dug even when it is not a dig-through block; breaking it
                // counts as mined rather than dug.
                boolean isOre = match.test(st);
                if (!isOre && !BlockRules.isDigThrough(level(), p, st)) {
                    return blocked("cannot dig through " + st.getBlock().getName().getString());
                }
                // isTarget is false here, so under CAUTIOUS a falling block above a tunnel block
                // also refuses it.
                if (!checkBlockAllowed(c, p, st, false)) return blocked("unsafe or protected block");
                digQueue.add(p);
            }
            stepPos = n;
        }

        // Clear the queued tunnel blocks one at a time.
        if (!breaker.isActive()) {
            // Every queued block is cleared, so step into the new space.
            if (digQueue.isEmpty()) { to(Phase.MOVE_STEP); return TickResult.CONTINUE; }
            BlockPos p = digQueue.get(0);
            BlockState st = level().getBlockState(p);
            // Blocks that vanished since queueing are dropped without breaking.
            if (st.isAir() || st.canBeReplaced()) { digQueue.remove(0); return TickResult.CONTINUE; }
            // Re-equip per block: each block may need a different tool.
            c.equipBestToolFor(st, AiCompanionConfig.TOOL_MIN_DURABILITY.get());
            if (!breaker.begin(c, p)) return blocked("block too hard to break");
            digBlockIsOre = match.test(st);
        }
        BlockBreaker.Step r = breaker.tick(c);
        // A matching tunnel block counts as mined, the rest of the tunnel is abandoned and COLLECT
        // runs; SELECT then picks a target afresh.
        if (r == BlockBreaker.Step.BROKEN) {
            lastBroken = digQueue.remove(0);
            if (digBlockIsOre) {
                mined++;
                setProgress(mined + "/" + step.quantity());
                digQueue.clear();
                to(Phase.COLLECT);
            } else {
                dug++;
            }
        } else if (r == BlockBreaker.Step.CHANGED) {
            digQueue.clear();
        }
        return TickResult.CONTINUE;
    }

    /**
     * Abandons the tunnel, stops any break in progress and blacklists the current target, even
     * when the problem was a tunnel block.
     */
    private TickResult blocked(String why) {
        digQueue.clear();
        breaker.cancel(brain.entity());
        reject(why);
        to(Phase.SELECT);
        return TickResult.CONTINUE;
    }

    /**
     * Records why a target is unusable so the failure message and the debug log can say
     * something more concrete than "no resource found" when nothing was mined at all.
     */
    private void reject(String why) {
        // A null target would be stored as-is; select only calls this after choosing a non-null
        // target.
        blacklist.add(target);
        lastProblem = why;
        setProgress(why);
    }

    private TickResult exhausted(CompanionEntity c) {
        AiCompanionMod.LOGGER.debug(
                "mining {} exhausted: scanned {} results, targets {}, blacklist {}, rescans {}, mined {}, dug {}, last '{}', at {}",
                step.resource(), scanner.results().size(), targets.size(), blacklist.size(), rescans,
                mined, dug, lastProblem, c.blockPosition());
        // Anything mined turns exhaustion into a partial success instead of a failure.
        if (mined > 0) return finish(c, true);
        if (lavaCount > 0) {
            // Lava takes priority over the other rejection reasons.
            return TickResult.fail("the " + step.resource() + " I found is next to lava; not digging into lava");
        }
        // Protected areas rank below lava but above the last rejection reason.
        if (protectedCount > 0) {
            return TickResult.fail("the " + step.resource() + " I found is in a protected area");
        }
        if (!lastProblem.isEmpty()) {
            return TickResult.fail("could not reach any " + step.resource() + ": " + lastProblem);
        }
        // The unloaded-area hint is added only when no other reason applies.
        String unloaded = scanner.skippedUnloadedSections() > 0
                ? "; part of the area is not loaded" : "";
        return TickResult.fail("no " + step.resource() + " within " + step.radius() + " blocks" + unloaded);
    }

    private TickResult moveStep(CompanionEntity c) {
        // Arriving hands back to DIG, which plans the next tunnel step from the new position.
        if (c.blockPosition().equals(stepPos)) { to(Phase.DIG); return TickResult.CONTINUE; }
        // After 40 ticks without reaching the step, the target is dropped.
        if (phaseTicks > 40) {
            reject("could not step into the tunnel at " + stepPos.toShortString()
                    + " (at " + c.blockPosition().toShortString() + ")");
            to(Phase.SELECT);
            return TickResult.CONTINUE;
        }
        c.getMoveControl().setWantedPosition(stepPos.getX() + 0.5, stepPos.getY(), stepPos.getZ() + 0.5, 1.0);
        // A higher step needs a jump, and only from the ground.
        if (stepPos.getY() > c.blockPosition().getY() && c.onGround()) c.getJumpControl().jump();
        return TickResult.CONTINUE;
    }

    private TickResult breakTarget(CompanionEntity c) {
        // A break begins only when the breaker is idle; afterwards each tick just advances it.
        if (!breaker.isActive()) {
            // Revalidate the block and re-check the tool before each break.
            BlockState st = level().getBlockState(target);
            if (!match.test(st)) { to(Phase.SELECT); return TickResult.CONTINUE; }
            ItemStack tool = c.equipBestToolFor(st, AiCompanionConfig.TOOL_MIN_DURABILITY.get());
            // Here an empty tool ends the task with a worn-tool message, unlike the missing-tool
            // message in select.
            if (tool.isEmpty() && st.requiresCorrectToolForDrops()) {
                brain.emit(DialogueEvent.of(DialogueEventType.TOOL_DAMAGED)
                        .put("block", st.getBlock().getName().getString()).build());
                return TickResult.fail("my tool is worn out; I stopped before breaking it");
            }
            if (!breaker.begin(c, target)) { reject("target too hard to break"); to(Phase.SELECT); return TickResult.CONTINUE; }
        }
        BlockBreaker.Step r = breaker.tick(c);
        // Breaking the target counts one mined block and always goes to COLLECT.
        if (r == BlockBreaker.Step.BROKEN) {
            mined++;
            lastBroken = target;
            setProgress(mined + "/" + step.quantity());
            to(Phase.COLLECT);
        } else if (r == BlockBreaker.Step.CHANGED) {
            to(Phase.SELECT);
        }
        return TickResult.CONTINUE;
    }

    private TickResult collect(CompanionEntity c) {
        // Give pickup a moment and handle leftover items nearby, then continue.
        if (lastBroken != null && phaseTicks <= 100) {
            // Pick up what is already in range before walking to the rest.
            c.collectNearbyItems();
            List<ItemEntity> items = level().getEntitiesOfClass(ItemEntity.class,
                    new AABB(lastBroken).inflate(5.0), ie -> ie.isAlive() && !ie.getItem().isEmpty());
            // No items left means collection is complete.
            if (items.isEmpty()) { to(Phase.SELECT); return TickResult.CONTINUE; }
            ItemEntity nearest = items.stream().min(Comparator.comparingDouble(c::distanceToSqr)).get();
            // Navigation is re-requested every 10 ticks (1, 11, 21 and so on); when it cannot
            // start, the move control steers straight at the item.
            if (phaseTicks % 10 == 1 && !c.getNavigation().moveTo(nearest, 1.0)) {
                c.getMoveControl().setWantedPosition(nearest.getX(), nearest.getY(), nearest.getZ(), 1.0);
            }
            return TickResult.CONTINUE;
        }
        to(Phase.SELECT);
        return TickResult.CONTINUE;
    }

    private TickResult returnToOwner(CompanionEntity c) {
        ServerPlayer o = owner();
        // An owner who is offline or in another dimension ends the task successfully where the
        // companion stands.
        if (o == null || o.level() != c.level()) return TickResult.success(summary(c) + "; owner not reachable, waiting here");
        // Within 3.5 blocks counts as arrived.
        if (c.distanceTo(o) <= 3.5) {
            brain.emit(DialogueEvent.of(DialogueEventType.RETURNED_TO_OWNER).build());
            return TickResult.success(summary(c));
        }
        Navigator.Status s = nav.tick(c);
        // The owner may move, so the path is re-aimed every 40 ticks.
        if (phaseTicks % 40 == 0) nav.start(o.blockPosition(), 3.0, 1.2);
        // Being stuck or pathless is only final if teleporting to the owner also fails.
        if ((s != Navigator.Status.STUCK && s != Navigator.Status.NO_PATH) || brain.tryTeleportToOwner(true)) {
            setProgress("returning, " + Math.round(c.distanceTo(o)) + " blocks");
            return TickResult.CONTINUE;
        }
        return TickResult.success(summary(c) + "; could not find the way back");
    }

    private TickResult finish(CompanionEntity c, boolean partial) {
        // Stops any break in progress and does one last pickup before leaving.
        breaker.cancel(c);
        c.setCollectingItems(false);
        c.collectNearbyItems();
        // Walks back only when the step asks for it and the owner is in the same level; otherwise
        // the task ends at once, with partial runs marked.
        if (step.returnToOwner() && owner() != null && owner().level() == c.level()) {
            brain.emit(DialogueEvent.of(DialogueEventType.RETURNING_TO_OWNER)
                    .put("distance", Math.round(c.distanceTo(owner()))).build());
            nav.start(owner().blockPosition(), 3.0, 1.2);
            to(Phase.RETURN);
            return TickResult.CONTINUE;
        }
        return TickResult.success(summary(c) + (partial ? " (stopped early)" : ""));
    }

    /** All block checks: world rules, ownership, and live hazards around the block. */
    private boolean checkBlockAllowed(CompanionEntity c, BlockPos p, BlockState st, boolean isTarget) {
        // Checks run in order and the first refusal wins, so a lava-exposed block is never counted
        // as protected.
        if (BlockRules.isForbidden(level(), p, st)) return false;
        if (WorldSafety.exposesLava(level(), p)) {
            lavaCount++;
            if (!warnedLava) {
                warnedLava = true;
                brain.emit(DialogueEvent.of(DialogueEventType.DANGEROUS_TERRAIN)
                        .put("hazard", "lava").put("y", p.getY()).build());
            }
            return false;
        }
        // At the cautious tier, blocks next to any fluid are refused.
        if (step.risk() == RiskPolicy.CAUTIOUS && WorldSafety.exposesFluid(level(), p)) return false;
        // Falling blocks above are checked only for tunnel blocks, because the companion stands
        // inside the tunnel.
        if (step.risk() == RiskPolicy.CAUTIOUS && !isTarget && WorldSafety.hasFallingBlockAbove(level(), p)) return false;
        ServerPlayer o = owner();
        // If the config allows mining without the owner and the owner is offline, the ownership
        // check is skipped; otherwise ownerMayBreak decides.
        if ((!AiCompanionConfig.REQUIRE_OWNER_ONLINE_TO_MINE.get() && o == null)
                || BlockRules.ownerMayBreak(level(), p, st, o)) {
            return true;
        }
        // Counted so exhausted can report a protected area.
        protectedCount++;
        return false;
    }

    private boolean canReach(CompanionEntity c, BlockPos p) {
        Vec3 eye = c.getEyePosition();
        Vec3 center = Vec3.atCenterOf(p);
        // The distance is checked first, then a ray from the eyes to the block centre that ignores
        // fluids; the block is reachable if the ray hits nothing or hits that block first.
        if (eye.distanceTo(center) > REACH) return false;
        BlockHitResult hit = level().clip(new ClipContext(
                eye, center, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, c));
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(p);
    }

    // ---- inventory accounting ----

    private static void snapshotInventory(CompanionEntity c, Map<Item, Integer> out) {
        // Counts for the same item in several slots are summed, e.g. stacks of 64 and 10
        // cobblestone give 74.
        out.clear();
        for (int i = 0; i < c.getInventory().getContainerSize(); i++) {
            ItemStack s = c.getInventory().getItem(i);
            if (!s.isEmpty()) out.merge(s.getItem(), s.getCount(), Integer::sum);
        }
    }

    private String summary(CompanionEntity c) {
        Map<Item, Integer> now = new HashMap<>();
        snapshotInventory(c, now);
        List<String> gained = new ArrayList<>();
        for (var e : now.entrySet()) {
            // Only increases are listed; items used up or dropped during the task are not
            // reported.
            int diff = e.getValue() - startCounts.getOrDefault(e.getKey(), 0);
            if (diff > 0) {
                gained.add(diff + "x " + BuiltInRegistries.ITEM.getKey(e.getKey()));
            }
        }
        String g = gained.isEmpty() ? "no items collected" : "collected " + String.join(", ", gained);
        // The collected event is emitted only when something was gained.
        if (!gained.isEmpty()) {
            brain.emit(DialogueEvent.of(DialogueEventType.RESOURCE_COLLECTED)
                    .put("resource", step.resource()).put("quantity", mined)
                    .put("items", String.join(", ", gained)).build());
        }
        return "mined " + mined + "/" + step.quantity() + " " + step.resource() + ", " + g;
    }

    @Override
    public void stop(CompanionEntity c) {
        // Cleans up whatever the task was doing when it was stopped from outside.
        breaker.cancel(c);
        nav.stop(c);
        c.setCollectingItems(false);
    }
}
