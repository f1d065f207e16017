/*
 * Runs one companion's behaviour from its server tick and turns player chat into actions. A player
 * message goes to onPlayerMessage, then requestPlan sends an async model request, and onPlanResult
 * handles the reply back on the server thread before applyDecision speaks, inspects or submits
 * tasks. RuleBasedIntentParser takes over when the backend is unavailable, when the request fails,
 * or after a rejected repair. TaskEvents feeds task outcomes back into dialogue and memory, and a
 * task failure can start a new plan. instructionSeq is shared by every planning path so that stale
 * replies are dropped. save and load persist state to NBT, and the step that load restores is only
 * turned into a task later, in onAddedToLevel.
 */
package pl.weltetec.aicompanion.agent;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import pl.weltetec.aicompanion.AiCompanionMod;
import pl.weltetec.aicompanion.config.AiCompanionConfig;
import pl.weltetec.aicompanion.dialogue.DialogueEvent;
import pl.weltetec.aicompanion.dialogue.DialogueEventType;
import pl.weltetec.aicompanion.dialogue.DialogueGate;
import pl.weltetec.aicompanion.dialogue.DialogueHistory;
import pl.weltetec.aicompanion.dialogue.DialogueService;
import pl.weltetec.aicompanion.easter.EasterEggManager;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.entity.task.TaskFactory;
import pl.weltetec.aicompanion.llm.LlmException;
import pl.weltetec.aicompanion.llm.LlmRequest;
import pl.weltetec.aicompanion.llm.LlmResponse;
import pl.weltetec.aicompanion.llm.LlmService;
import pl.weltetec.aicompanion.memory.CompanionMemory;
import pl.weltetec.aicompanion.personality.EmotionState;
import pl.weltetec.aicompanion.personality.PersonalityContext;
import pl.weltetec.aicompanion.personality.PersonalityOverrides;
import pl.weltetec.aicompanion.personality.PersonalityProfile;
import pl.weltetec.aicompanion.plan.AgentDecision;
import pl.weltetec.aicompanion.plan.DecisionParser;
import pl.weltetec.aicompanion.plan.Goal;
import pl.weltetec.aicompanion.plan.PlanStep;
import pl.weltetec.aicompanion.plan.RiskPolicy;
import pl.weltetec.aicompanion.plan.RuleBasedIntentParser;
import pl.weltetec.aicompanion.skill.SkillCooldownManager;
import pl.weltetec.aicompanion.skill.SkillResourceManager;
import pl.weltetec.aicompanion.skill.SkillResult;
import pl.weltetec.aicompanion.storage.CompanionIndex;
import pl.weltetec.aicompanion.task.Task;
import pl.weltetec.aicompanion.task.TaskManager;
import pl.weltetec.aicompanion.task.TaskState;
import pl.weltetec.aicompanion.world.WorldSafety;

/**
 * Per-companion agent controller. Owns all cognitive state and wires the
 * perceive → plan → act → report loop onto the Minecraft server tick.
 */
public final class CompanionBrain {
    /**
     * STAY pins stayPos when entered, DEFEND makes isProactiveCombat true, and setMode passes
     * every mode to TaskFactory to build the background task.
     */
    public enum Mode { FOLLOW, STAY, DEFEND }

    /** Inspection tools offered to the planner. */
    public static final Set<String> INSPECT_TOOLS = Set.of(
            "get_status", "get_inventory_summary", "get_nearby_entities",
            "find_resource", "get_known_locations");

    /**
     * The owning entity; every world query and side effect here goes through it.
     */
    private final CompanionEntity entity;
    /**
     * Holds foreground plan tasks plus a background task, and reports their lifecycle to
     * TaskEvents.
     */
    private final TaskManager<CompanionEntity> tasks;
    private final DialogueService dialogue;
    /**
     * Shared with every PersonalityContext built by personality(), so changes show up on the next
     * call.
     */
    private final EmotionState emotion = new EmotionState();
    private final PersonalityOverrides overrides = new PersonalityOverrides();
    /**
     * Saved as a snapshot relative to the current game time and restored against the load-time
     * game time.
     */
    private final SkillCooldownManager cooldowns;
    /**
     * Regenerated once per server tick in tick().
     */
    private final SkillResourceManager mana;

    /**
     * Not final because load replaces the whole memory with the one parsed from saved JSON.
     */
    private CompanionMemory memory = new CompanionMemory(CompanionMemory.Limits.defaults());
    /**
     * load falls back to the same config default when the stored string is empty.
     */
    private String personalityId = AiCompanionConfig.DEFAULT_PERSONALITY.get();
    private Mode mode = Mode.FOLLOW;
    /**
     * Set only when STAY is entered; later modes keep the old value, and it is saved whenever
     * non-null.
     */
    private BlockPos stayPos;
    /**
     * Written and read through save, load and setGeneration.
     */
    private int generation;

    /**
     * Hysteresis flag driven by updateRetreat; while set, tasks.tick is told the companion is busy
     * fighting.
     */
    private boolean retreating;
    /**
     * Starting far in the past lets the first teleport pass the cooldown check: at game time 0 the
     * gap is already 10,000 ticks, which is 500 seconds.
     */
    private long lastTeleportTick = -10_000;
    /**
     * Game tick of the next idle-chatter attempt.
     */
    private long nextIdleTick;
    /**
     * Starts true, so a companion whose owner is offline from the start never reports a reconnect
     * until the owner has been seen online and then offline.
     */
    private boolean ownerWasOnline = true;
    /**
     * Counts completed, failed and rare-discovery events suppressed by emit while no owner is
     * present, and is reported on reconnect.
     */
    private int eventsWhileOwnerOffline;

    /**
     * Only one summon is tracked at a time; summonExpiry is an absolute game tick.
     */
    private UUID summonedUuid;
    private long summonExpiry;

    /**
     * Saved and restored as a single int of flags.
     */
    private final EasterEggManager.State easterState = new EasterEggManager.State();

    // Planning state.
    private volatile long instructionSeq;
    /**
     * Handle of the in-flight planning request, or null; it is cancelled whenever a newer request
     * or a stop supersedes it.
     */
    private LlmService.Handle pendingPlan;
    /**
     * Wall-clock milliseconds of the last accepted plan request, compared against
     * PLAN_COOLDOWN_MS.
     */
    private long lastPlanAtMs;
    /**
     * Reset to MAX_REPLANS by each player message and spent by onFailed.
     */
    private int replansLeft;
    /**
     * Kept so that onFailed can replan the same request with the same speaker context.
     */
    private String lastInstruction = "";
    private String lastSpeakerName = "";
    private boolean lastSpeakerIsOwner = true;
    /**
     * Step parsed by load; it waits for onAddedToLevel, which turns it into a task and clears it.
     */
    private PlanStep restoredStep;

    /**
     * Config values are read once here, so later config changes do not resize these managers. The
     * entity's level must be a ServerLevel, so a brain is only built server-side.
     */
    public CompanionBrain(CompanionEntity entity) {
        this.entity = entity;
        this.tasks = new TaskManager<>(AiCompanionConfig.MAX_STEPS.get(), 20);
        this.cooldowns = new SkillCooldownManager(AiCompanionConfig.MAX_CASTS_PER_MINUTE.get());
        this.mana = new SkillResourceManager(AiCompanionConfig.MANA_MAX.get().floatValue(),
                AiCompanionConfig.MANA_REGEN.get().floatValue());
        ServerLevel sl = (ServerLevel) entity.level();
        // AiCompanionMod::llm is a method reference, so the service is looked up on each use
        // rather than captured. The server's execute is the executor, and deliverLine is the sink
        // for finished lines.
        this.dialogue = new DialogueService(
                AiCompanionMod::llm,
                sl.getServer()::execute,
                System::currentTimeMillis,
                () -> ThreadLocalRandom.current().nextDouble(),
                AiCompanionMod.dialogueTemplates(),
                new DialogueGate(new DialogueGate.Limits(
                        AiCompanionConfig.MAX_LINES_PER_MINUTE.get(), 3, 60_000,
                        AiCompanionConfig.IDLE_CHATTER.get()), () -> ThreadLocalRandom.current().nextDouble()),
                new DialogueHistory(24),
                new DialogueService.Settings(AiCompanionConfig.LLM_DIALOGUE.get(),
                        12_000,
                        List.copyOf(AiCompanionConfig.BLOCKED_WORDS.get())),
                this::deliverLine);
        // TaskEvents is an inner class, so task callbacks act directly on this brain's memory,
        // dialogue and replan state.
        tasks.setListener(new TaskEvents());
        // The first idle line can come one full interval after construction at the earliest.
        this.nextIdleTick = sl.getGameTime()
                + AiCompanionConfig.IDLE_INTERVAL_SECONDS.get() * 20L;
    }

    // ------------------------------------------------------------ accessors

    public CompanionEntity entity() { return entity; }
    public TaskManager<CompanionEntity> tasks() { return tasks; }
    public CompanionMemory memory() { return memory; }
    public SkillCooldownManager cooldowns() { return cooldowns; }
    public SkillResourceManager mana() { return mana; }
    public EmotionState emotion() { return emotion; }
    public PersonalityOverrides overrides() { return overrides; }
    public String personalityId() { return personalityId; }
    public Mode mode() { return mode; }
    public int generation() { return generation; }
    /**
     * Restored by load and saved by save; nothing else in this class changes it.
     */
    public void setGeneration(int g) { this.generation = g; }
    public DialogueService dialogue() { return dialogue; }

    /** Current effective personality (preset + overrides + emotion). */
    public PersonalityContext personality() {
        // Rebuilt on every call from the preset, the overrides and the live emotion, so there is
        // no cached profile to invalidate.
        PersonalityProfile base = AiCompanionMod.personalities().getOrDefault(personalityId);
        return new PersonalityContext(overrides.apply(base), emotion);
    }

    /**
     * The id is stored without a lookup; the emotion resets to CALM at zero intensity and the
     * entity's name becomes the resolved profile's display name.
     */
    public void setPersonality(String id) {
        this.personalityId = id;
        this.emotion.set(EmotionState.Emotion.CALM, 0);
        entity.setCustomName(Component.literal(personality().profile().displayName()));
    }

    /**
     * The current task's step decides the risk; with no task, risk tolerance maps above 0.7 to
     * BOLD, below 0.35 to CAUTIOUS and anything else to NORMAL, so 0.7 exactly gives NORMAL.
     */
    public RiskPolicy currentRisk() {
        return tasks.current()
                .map(t -> t.step().risk())
                .orElseGet(() -> {
                    double rt = personality().profile().values().riskTolerance();
                    return rt > 0.7 ? RiskPolicy.BOLD : rt < 0.35 ? RiskPolicy.CAUTIOUS : RiskPolicy.NORMAL;
                });
    }

    public boolean isRetreating() { return retreating; }

    /**
     * DEFEND mode wins first, then a current GUARD, ATTACK_TARGET or DEFEND_OWNER goal, then an
     * AGGRESSIVE personality.
     */
    public boolean isProactiveCombat() {
        if (mode == Mode.DEFEND) return true;
        Optional<Task<CompanionEntity>> cur = tasks.current();
        if (cur.isPresent() && (cur.get().step().goal() == Goal.GUARD
                || cur.get().step().goal() == Goal.ATTACK_TARGET
                || cur.get().step().goal() == Goal.DEFEND_OWNER)) return true;
        return personality().profile().combatBehavior() == PersonalityProfile.CombatBehavior.AGGRESSIVE;
    }

    /**
     * Null while the owner is not available to the server.
     */
    @Nullable
    public ServerPlayer owner() { return entity.getOwnerPlayer(); }
    public ServerLevel level() { return (ServerLevel) entity.level(); }

    // ------------------------------------------------------------ tick

    public void tick() {
        // Game time is used for all tick-based timers here, while planning cooldowns use
        // wall-clock milliseconds.
        long now = level().getGameTime();
        mana.tick();

        LivingEntity target = entity.getTarget();
        boolean combat = target != null && target.isAlive();
        // Runs before tasks.tick so a retreat that starts this tick already counts as busy for the
        // task manager.
        updateRetreat();
        tasks.tick(entity, now, combat || retreating);

        // Combat skills are checked once a second, and only while a live target exists.
        if (combat && entity.tickCount % 20 == 0) CombatSkills.tick(this, target);
        EasterEggManager.tickFast(this, easterState);

        if (entity.tickCount % 20 == 0) { // 1 Hz
            emotion.decay(1.0);
            periodicChecks(now);
            updateStatus();
        }
        if (entity.tickCount % 600 == 0) { // 30 s
            CompanionIndex.get(level().getServer()).snapshot(entity);
        }
        // Expiry is checked every tick, not only on the once-a-second pass.
        if (summonedUuid != null && now > summonExpiry) despawnSummon();

        // Idle chatter.
        if (now >= nextIdleTick) {
            // Rescheduled even when the line is skipped, so the next attempt waits a whole
            // interval.
            nextIdleTick = now + AiCompanionConfig.IDLE_INTERVAL_SECONDS.get() * 20L;
            ServerPlayer owner = owner();
            // Squared distance below 1024 means the owner is within 32 blocks.
            if (owner != null && owner.distanceToSqr(entity) < 32 * 32 && !tasks.isBusy()
                    && entity.getTarget() == null) {
                emit(DialogueEvent.of(DialogueEventType.IDLE)
                        .put("biome", biomeName()).put("time", timeOfDay()).build());
            }
        }
    }

    /**
     * With retreatHealth 0.5 the threshold is 0.3: retreat starts below 30% health and ends above
     * 55%, and the 0.25 gap stops the flag flapping. Clearing the target on entry ends combat at
     * once.
     */
    private void updateRetreat() {
        float frac = entity.getHealth() / entity.getMaxHealth();
        float threshold = currentRisk().retreatHealth * 0.6F;
        if (!retreating && frac < threshold) {
            retreating = true;
            entity.setTarget(null);
            emit(DialogueEvent.of(DialogueEventType.LOW_HEALTH_RETREAT)
                    .put("health", Math.round(entity.getHealth())).build());
            CombatSkills.onRetreat(this);
        } else if (retreating && frac > threshold + 0.25F) {
            retreating = false;
        }
    }

    /**
     * Called once a second from tick. The stale check comes first and returns, so a discarded
     * entity does no further work.
     */
    private void periodicChecks(long now) {
        // Another generation took over.
        if (CompanionIndex.get(level().getServer()).isStale(entity)) {
            AiCompanionMod.LOGGER.info("Discarding stale companion {} (newer generation exists)", entity.getUUID());
            entity.discard();
            return;
        }
        ServerPlayer owner = owner();
        boolean online = owner != null;
        // A reconnect is announced only after an offline period that suppressed at least one
        // counted event; the counter then resets.
        if (online && !ownerWasOnline && eventsWhileOwnerOffline > 0) {
            emit(DialogueEvent.of(DialogueEventType.OWNER_RECONNECTED)
                    .put("owner", owner.getGameProfile().getName())
                    .put("events", eventsWhileOwnerOffline).build());
            eventsWhileOwnerOffline = 0;
        }
        ownerWasOnline = online;

        // Raised again each second while the companion stays in lava or on fire; lava takes
        // precedence in the hazard name.
        if (entity.isInLava() || entity.isOnFire()) {
            emit(DialogueEvent.of(DialogueEventType.DANGEROUS_TERRAIN)
                    .put("hazard", entity.isInLava() ? "lava" : "fire").build());
        }
        // This runs inside the once-a-second pass, so the 60-tick test fires every third call,
        // every three seconds, and only when there is no target.
        if (entity.tickCount % 60 == 0 && entity.getTarget() == null) {
            LivingEntity hostile = nearestHostile(10);
            if (hostile != null) {
                emit(DialogueEvent.of(DialogueEventType.HOSTILE_DETECTED)
                        .put("mob", hostile.getType().getDescription().getString())
                        .put("distance", Math.round(hostile.distanceTo(entity))).build());
            }
        }
        ItemStack held = entity.getMainHandItem();
        // The warning triggers when remaining durability is at most TOOL_MIN_DURABILITY + 3. With
        // a minimum of 10, a tool with 13 uses left warns. It is raised again each second while
        // the condition holds.
        if (held.isDamageableItem() && held.getMaxDamage() - held.getDamageValue()
                <= AiCompanionConfig.TOOL_MIN_DURABILITY.get() + 3) {
            emit(DialogueEvent.of(DialogueEventType.TOOL_DAMAGED)
                    .put("tool", held.getHoverName().getString())
                    .put("durability", held.getMaxDamage() - held.getDamageValue()).build());
        }
        EasterEggManager.check(this, easterState);
    }

    @Nullable
    public LivingEntity nearestHostile(double radius) {
        return level().getEntitiesOfClass(LivingEntity.class,
                        entity.getBoundingBox().inflate(radius, 4, radius),
                        e -> e instanceof Enemy && e.isAlive() && entity.hasLineOfSight(e))
                .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(entity)))
                .orElse(null);
    }

    /** Updates the short status label of the companion. */
    private void updateStatus() {
        // Shows the current goal and progress, else the mode name; RETREAT overrides both and the
        // text is cut to 48 characters.
        String s = tasks.current()
                .map(t -> t.step().goal().name() + " " + t.progress())
                .orElse(mode.name());
        if (retreating) s = "RETREAT";
        entity.setStatusText(s.length() > 48 ? s.substring(0, 48) : s);
    }

    // ------------------------------------------------------------ control

    public void setMode(Mode m) {
        // Only STAY refreshes stayPos; other modes pass the old value through to the factory.
        this.mode = m;
        if (m == Mode.STAY) stayPos = entity.blockPosition();
        tasks.setBackground(entity, TaskFactory.background(this, m, stayPos));
    }

    public void stopAll(String reason) {
        instructionSeq++; // invalidates in-flight planning responses
        // Cancelling the handle is not enough on its own, because a result already queued on the
        // server would still arrive; the seq bump makes onPlanResult ignore it.
        if (pendingPlan != null) pendingPlan.cancel();
        pendingPlan = null;
        tasks.cancelForeground(entity, reason);
        entity.setTarget(null);
        entity.getNavigation().stop();
    }

    /** Allowed only when the owner is on the ground or in water. */
    public boolean tryTeleportToOwner(boolean emergency) {
        ServerPlayer owner = owner();
        if (owner == null || owner.level() != entity.level()) return false;
        long now = level().getGameTime();
        if (now - lastTeleportTick < AiCompanionConfig.TELEPORT_COOLDOWN_SECONDS.get() * 20L) return false;
        if (!emergency && AiCompanionConfig.TELEPORT_DISTANCE.get() == 0) return false;
        if (!owner.onGround() && !owner.isInWater()) return false;
        Optional<BlockPos> spot = WorldSafety.findSafeSpotNear(level(), owner.blockPosition(), 1, 3);
        if (spot.isEmpty()) return false;
        BlockPos p = spot.get();
        entity.getNavigation().stop();
        // Adding 0.5 centres the entity on the block, and resetting fall distance keeps the jump
        // from counting as a fall.
        entity.teleportTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
        entity.resetFallDistance();
        lastTeleportTick = now;
        return true;
    }

    // ------------------------------------------------------------ dialogue

    public DialogueService.Outcome emit(DialogueEvent ev) {
        if (owner() == null && ev.type().priority != DialogueEventType.Priority.CRITICAL) {
            if (ev.type() == DialogueEventType.TASK_COMPLETED
                    || ev.type() == DialogueEventType.TASK_FAILED
                    || ev.type() == DialogueEventType.RARE_DISCOVERY) eventsWhileOwnerOffline++;
            return DialogueService.Outcome.SUPPRESSED;
        }
        return dialogue.emit(ev, personality(), () -> entity.isAlive() && !entity.isRemoved());
    }

    /**
     * Bypasses event gating and the offline suppression in emit, and records the line in memory
     * under the companion's display name.
     */
    public void say(String text) {
        dialogue.sayDirect(text, personality());
        memory.addTurn(personality().profile().displayName(), text, level().getGameTime());
    }

    /**
     * Red for critical lines, gold for the rest. The owner always receives the line whatever the
     * distance; other players must be strictly inside SPEECH_RADIUS, and a radius of 0 or less
     * limits delivery to the owner.
     */
    private void deliverLine(String text, DialogueEventType type) {
        if (!entity.isAlive()) return;
        MutableComponent msg = Component.literal("[" + personality().profile().displayName() + "] ")
                .withStyle(type.priority == DialogueEventType.Priority.CRITICAL
                        ? ChatFormatting.RED : ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(ChatFormatting.WHITE));
        ServerPlayer owner = owner();
        if (owner != null) owner.sendSystemMessage(msg);
        int radius = AiCompanionConfig.SPEECH_RADIUS.get();
        if (radius > 0) {
            for (Player p : level().players()) {
                // Skipping the owner prevents a second copy for an owner who is also in range.
                if (p == owner) continue;
                if (p.distanceToSqr(entity) < (double) radius * radius) p.sendSystemMessage(msg);
            }
        }
    }

    // ------------------------------------------------------------ perception

    public void onPlayerMessage(ServerPlayer speaker, String rawText) {
        String text = rawText.strip();
        if (text.isEmpty()) return;
        if (text.length() > 400) text = text.substring(0, 400);
        boolean isOwner = entity.isOwnedBy(speaker);
        memory.addTurn(speaker.getGameProfile().getName(), text, level().getGameTime());
        dialogue.history().add(System.currentTimeMillis(), speaker.getGameProfile().getName(), text);
        lastInstruction = text;
        lastSpeakerName = speaker.getGameProfile().getName();
        lastSpeakerIsOwner = isOwner;
        replansLeft = AiCompanionConfig.MAX_REPLANS.get();

        LlmService llm = AiCompanionMod.llm();
        long nowMs = System.currentTimeMillis();
        if (llm == null || !llm.isAvailable()) {
            handleOffline(text, llm);
            return;
        }
        // lastPlanAtMs only moves when a plan is requested: with a 3000 ms cooldown, a message at
        // 2000 ms after one at 0 is deferred, and another at 3100 ms is accepted.
        if (nowMs - lastPlanAtMs < AiCompanionConfig.PLAN_COOLDOWN_MS.get()) {
            say(personality().polish() ? "Chwila, jeszcze myślę nad poprzednim."
                    : "One moment, still thinking.");
            return;
        }
        lastPlanAtMs = nowMs;
        requestPlan(text, List.of(), 0, "");
    }

    /**
     * The unavailable notice goes out only for an enabled but unavailable backend; a null or
     * disabled backend goes straight to rule parsing. Rule decisions are applied with fromModel
     * false.
     */
    private void handleOffline(String text, @Nullable LlmService llm) {
        if (llm != null && llm.isEnabled()) {
            emit(DialogueEvent.of(DialogueEventType.BACKEND_UNAVAILABLE)
                    .put("state", llm.circuitState().name()).build());
        }
        Optional<AgentDecision> rule = new RuleBasedIntentParser(
                AiCompanionMod.resourceCatalog(), AiCompanionConfig.planLimits()).parse(text);
        if (rule.isPresent()) {
            applyDecision(rule.get(), text, 0, false);
        } else {
            say(personality().polish()
                    ? "Bez połączenia z modelem rozumiem tylko proste polecenia: chodź, zostań, stop, wykop <ruda> <ilość>, pilnuj, wróć."
                    : "Offline I only understand simple commands: follow, stay, stop, mine <ore> <amount>, guard, come back.");
        }
    }

    /**
     * Any earlier request is cancelled and the new seq is captured for both the cancel predicate
     * and the result check. The completion is posted back to the server thread, and a non-empty
     * repairErrors marks this as the repair attempt, so it cannot trigger another.
     */
    private void requestPlan(String message, List<String> toolResults, int inspectRound, String repairErrors) {
        LlmService llm = AiCompanionMod.llm();
        if (llm == null) { handleOffline(message, null); return; }
        if (pendingPlan != null) pendingPlan.cancel();
        long seq = ++instructionSeq;
        PlannerPrompt.Input in = new PlannerPrompt.Input(
                personality(), observe(), memory.promptSummary(2500),
                recentConversation(), toolResults, message,
                lastSpeakerName, lastSpeakerIsOwner,
                AiCompanionMod.resourceCatalog(),
                skillIds(), memory.locations().keySet(),
                INSPECT_TOOLS, AiCompanionConfig.planLimits(), repairErrors);
        LlmRequest req = PlannerPrompt.build(in);
        LlmService.Handle h = llm.submit(req, () -> seq == instructionSeq
                && entity.isAlive() && !entity.isRemoved());
        pendingPlan = h;
        h.result().whenComplete((resp, err) -> level().getServer().execute(
                () -> onPlanResult(seq, message, toolResults, inspectRound, repairErrors.isEmpty(), resp, err)));
    }

    /**
     * Runs on the server thread. A seq mismatch means a newer instruction, a stop or a removal
     * happened since the request.
     */
    private void onPlanResult(long seq, String message, List<String> toolResults, int inspectRound,
                              boolean mayRepair, @Nullable LlmResponse resp, @Nullable Throwable err) {
        if (seq != instructionSeq || !entity.isAlive() || entity.isRemoved()) return;
        pendingPlan = null;
        if (err != null) {
            // Async futures wrap failures in CompletionException, so the wrapper is unwrapped to
            // test the real cause.
            Throwable cause = err instanceof CompletionException && err.getCause() != null
                    ? err.getCause() : err;
            // A cancellation is expected after a superseding request and gets neither a log entry
            // nor the offline fallback.
            if (cause instanceof LlmException le && le.kind() == LlmException.Kind.CANCELLED) return;
            AiCompanionMod.LOGGER.warn("Planning failed for {}: {}", entity.getUUID(), cause.getMessage());
            handleOffline(message, AiCompanionMod.llm());
            return;
        }
        DecisionParser.Context ctx = new DecisionParser.Context(AiCompanionConfig.planLimits(),
                AiCompanionMod.resourceCatalog(), skillIds(), memory.locations().keySet(), INSPECT_TOOLS);
        DecisionParser.Result r = DecisionParser.parse(resp.text(), ctx);
        if (r instanceof DecisionParser.Invalid inv) {
            if (mayRepair) {
                // One repair attempt.
                requestPlan(message, toolResults, inspectRound, String.join("; ", inv.errors()));
            } else {
                AiCompanionMod.LOGGER.info("Model plan rejected twice: {}", inv.errors());
                Optional<AgentDecision> rule = new RuleBasedIntentParser(
                        AiCompanionMod.resourceCatalog(), AiCompanionConfig.planLimits()).parse(message);
                if (rule.isPresent()) applyDecision(rule.get(), message, inspectRound, false);
                else say(personality().polish()
                        ? "Nie jestem pewien, o co prosisz. Możesz powiedzieć to inaczej?"
                        : "I'm not sure what you mean. Could you rephrase?");
            }
            return;
        }
        // Any result that is not Invalid is treated as Ok here.
        AgentDecision d = ((DecisionParser.Ok) r).decision();
        applyDecision(d, message, inspectRound, true);
    }

    /**
     * Emotion and memory notes apply for every decision type before the type switch. Unknown note
     * kinds are stored as unverified facts, and preference keys count up from the current size, so
     * two existing preferences give the key note-3.
     */
    private void applyDecision(AgentDecision d, String message, int inspectRound, boolean fromModel) {
        if (!d.emotion().isEmpty()) {
            emotion.stimulate(EmotionState.Emotion.parse(d.emotion()), 0.4,
                    personality().profile().values().emotionalExpressiveness());
        }
        for (AgentDecision.MemoryNote n : d.remember()) {
            switch (n.kind()) {
                case "PREFERENCE" -> memory.setPreference("note-" + (memory.preferences().size() + 1), n.text());
                case "PROMISE" -> memory.addPromise(n.text());
                case "PLAYER_STATED" -> memory.addFact(CompanionMemory.Fact.Source.PLAYER_STATED,
                        n.text(), level().getGameTime());
                default -> memory.addFact(CompanionMemory.Fact.Source.UNVERIFIED,
                        n.text(), level().getGameTime());
            }
        }
        switch (d.type()) {
            case CHAT, CLARIFY, REFUSE -> {
                if (!d.say().isEmpty()) say(d.say());
            }
            case INSPECT -> {
                // With a limit of 2, rounds 0 and 1 inspect, and a third inspect request is
                // refused with a request for orders.
                if (inspectRound >= AiCompanionConfig.MAX_INSPECT_ROUNDS.get()) {
                    say(personality().polish()
                            ? "Sprawdziłem już, co mogłem. Powiedz, co mam zrobić."
                            : "I've checked what I can. Tell me what to do.");
                    return;
                }
                String result = InspectTools.run(this, d.inspect());
                List<String> results = new ArrayList<>();
                // One result line per round; earlier rounds' results are not carried into the next
                // prompt.
                results.add(d.inspect().tool() + " " + d.inspect().args() + " => " + result);
                requestPlan(message, results, inspectRound + 1, "");
            }
            case PLAN -> {
                // Steps that TaskFactory cannot build are dropped; if none remain, the reply is
                // still spoken but no plan is submitted.
                List<Task<CompanionEntity>> built = new ArrayList<>();
                for (PlanStep s : d.steps()) {
                    Task<CompanionEntity> t = TaskFactory.create(this, s);
                    if (t != null) built.add(t);
                }
                if (!d.say().isEmpty()) say(d.say());
                else if (!fromModel) emit(DialogueEvent.of(DialogueEventType.INSTRUCTION_UNDERSTOOD)
                        .put("task", d.steps().isEmpty() ? "" : d.steps().get(0).describe()).build());
                if (!built.isEmpty()) tasks.submitPlan(entity, built, "new instruction");
            }
            default -> {
            }
        }
    }

    /**
     * Keeps the last eight turns, so eleven turns give turns 3 to 10; the list is a view of the
     * local copy.
     */
    private List<String> recentConversation() {
        List<String> out = new ArrayList<>();
        for (CompanionMemory.Turn t : memory.conversation()) {
            out.add(t.speaker() + ": " + t.text());
        }
        return out.subList(Math.max(0, out.size() - 8), out.size());
    }

    /**
     * Owner distance is -1 when the owner is offline or in another level, and owner health is 0
     * offline. Thunder is checked before rain because thunder implies rain.
     */
    public Observation observe() {
        ServerPlayer owner = owner();
        List<String> inv = InspectTools.inventorySummary(entity, 12);
        List<String> nearby = InspectTools.nearbyEntities(this, 16, 8);
        String cur = tasks.current().map(Task::describe).orElse("");
        String st = tasks.current().map(t -> t.state().name()
                + (t.progress().isEmpty() ? "" : ", " + t.progress())).orElse("");
        ItemStack held = entity.getMainHandItem();
        return new Observation(
                level().getGameTime(),
                level().dimension().location().toString(),
                biomeName(),
                entity.getBlockX(), entity.getBlockY(), entity.getBlockZ(),
                entity.getHealth(), entity.getMaxHealth(), mana.current(), mana.max(),
                owner != null ? owner.getGameProfile().getName() : "(offline)",
                owner != null,
                owner != null && owner.level() == entity.level() ? owner.distanceTo(entity) : -1.0,
                owner != null ? owner.getHealth() : 0,
                timeOfDay(),
                level().isThundering() ? "thunder" : level().isRaining() ? "rain" : "clear",
                cur, st,
                held.isEmpty() ? "nothing" : held.getHoverName().getString(),
                inv, entity.freeSlots(),
                nearby, List.copyOf(skillIds()));
    }

    /**
     * Falls back to "unknown" when the biome holder has no registry key.
     */
    public String biomeName() {
        return level().getBiome(entity.blockPosition()).unwrapKey()
                .map(k -> k.location().toString()).orElse("unknown");
    }

    /**
     * Uses the time within the day: 13000 gives dusk, 20000 night and 23000 dawn.
     */
    public String timeOfDay() {
        long t = level().getDayTime() % 24000;
        return t < 12300 ? "day" : t < 13800 ? "dusk" : t < 22200 ? "night" : "dawn";
    }

    // ------------------------------------------------------------ listener

    private final class TaskEvents implements TaskManager.Listener<CompanionEntity> {
        @Override
        public void onStarted(Task<CompanionEntity> task) {
            emit(DialogueEvent.of(DialogueEventType.TASK_STARTED)
                    .put("task_id", task.id())
                    .put("task", task.describe())
                    .put("risk_level", task.step().risk().name()).build());
        }

        @Override
        public void onCompleted(Task<CompanionEntity> task, String summary) {
            record(task, "COMPLETED", summary);
            if (task.isBackground()) return;
            emit(DialogueEvent.of(DialogueEventType.TASK_COMPLETED)
                    .put("task_id", task.id()).put("task", task.describe()).put("result", summary).build());
        }

        @Override
        public void onFailed(Task<CompanionEntity> task, String reason, int cancelledFollowUps) {
            record(task, "FAILED", reason);
            emit(DialogueEvent.of(DialogueEventType.TASK_FAILED)
                    .put("task_id", task.id()).put("task", task.describe())
                    .put("reason", reason).build());
            LlmService llm = AiCompanionMod.llm();
            if (replansLeft > 0 && llm != null && llm.isAvailable() && !lastInstruction.isEmpty()) {
                replansLeft--;
                requestPlan(lastInstruction, List.of(
                        "Engine report: step '" + task.describe() + "' FAILED: " + reason
                        + ". Propose a different valid approach, ask the owner, or explain why it cannot be done."),
                        0, "");
            }
        }

        @Override
        public void onCancelled(Task<CompanionEntity> task, String reason) {
            record(task, "CANCELLED", reason);
        }

        @Override
        public void onMilestone(Task<CompanionEntity> task, int percent) {
            emit(DialogueEvent.of(DialogueEventType.TASK_MILESTONE)
                    .put("task", task.describe()).put("percent", percent)
                    .put("progress", task.progress()).build());
        }

        /**
         * Memory gets the summary stamped with the current game time.
         */
        private void record(Task<CompanionEntity> task, String state, String outcome) {
            memory.addTask(new CompanionMemory.TaskSummary(task.id(), task.describe(),
                    state, outcome, level().getGameTime()));
        }
    }

    // ------------------------------------------------------------ hooks

    public void onHurt(DamageSource source, float amount) {
        if (amount >= 2) {
            emit(DialogueEvent.of(DialogueEventType.COMPANION_DAMAGED)
                    .put("damage", Math.round(amount))
                    .put("health", Math.round(entity.getHealth()))
                    .put("source", source.getEntity() != null
                            ? source.getEntity().getType().getDescription().getString() : source.getMsgId())
                    .build());
        }
    }

    public void onOwnerAttacked(LivingEntity attacker) {
        emit(DialogueEvent.of(DialogueEventType.OWNER_ATTACKED)
                .put("mob", attacker.getType().getDescription().getString()).build());
    }

    /**
     * Planning and tasks stop first so no callback acts on a dead companion, then the summon is
     * removed and the index is told before the owner is notified.
     */
    public void onDeath(DamageSource source) {
        stopAll("companion died");
        despawnSummon();
        CompanionIndex.get(level().getServer()).markDead(entity);
        ServerPlayer owner = owner();
        if (owner != null) {
            owner.sendSystemMessage(Component.translatable("ai_companion.msg.died",
                    entity.getName(), source.getLocalizedDeathMessage(entity))
                    .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * A stale entity does nothing. The background task is rebuilt if missing, and restoredStep is
     * cleared before creation, so a step that fails to build is not tried again.
     */
    public void onAddedToLevel() {
        if (CompanionIndex.get(level().getServer()).isStale(entity)) return;
        if (tasks.background().isEmpty()) setMode(mode);
        if (restoredStep != null) {
            Task<CompanionEntity> t = TaskFactory.create(this, restoredStep);
            restoredStep = null;
            if (t != null) tasks.submitPlan(entity, List.of(t), "restored after load");
        }
    }

    /**
     * The seq bump makes any queued plan result for this brain a no-op. Only chunk or player
     * unloads write an index snapshot.
     */
    public void onRemoved(Entity.RemovalReason reason) {
        if (pendingPlan != null) pendingPlan.cancel();
        instructionSeq++;
        if (reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER) {
            CompanionIndex.get(level().getServer()).snapshot(entity);
        }
    }

    // ------------------------------------------------------------ skills

    public boolean hasActiveSummon() {
        if (summonedUuid == null) return false;
        Entity e = level().getEntity(summonedUuid);
        return e != null && e.isAlive();
    }

    public void trackSummon(Entity e, long lifetimeTicks) {
        this.summonedUuid = e.getUUID();
        this.summonExpiry = level().getGameTime() + lifetimeTicks;
    }

    /**
     * The UUID is cleared even when the entity is no longer found in the level.
     */
    public void despawnSummon() {
        if (summonedUuid == null) return;
        Entity e = level().getEntity(summonedUuid);
        if (e != null) e.discard();
        summonedUuid = null;
    }

    public SkillResult castSkill(String skillId, String target) {
        return AiCompanionMod.skills().cast(this, skillId, target);
    }

    /**
     * Only the id "starlight" can unlock, and only once its flag is set; every other id returns
     * false.
     */
    public boolean isSkillUnlocked(String id) {
        return id.equals("starlight") && easterState.has(EasterEggManager.FLAG_STARLIGHT);
    }

    public Set<String> skillIds() {
        return AiCompanionMod.skills().idsFor(this);
    }

    // ------------------------------------------------------------ status

    public void sendStatus(ServerPlayer to) {
        PersonalityContext pc = personality();
        to.sendSystemMessage(Component.literal("== " + pc.profile().displayName()
                + " (" + pc.profile().id() + ") ==").withStyle(ChatFormatting.GOLD));
        to.sendSystemMessage(Component.literal(String.format(
                "HP %.0f/%.0f  mana %.0f/%.0f  mode %s  mood %s",
                entity.getHealth(), entity.getMaxHealth(), mana.current(), mana.max(),
                mode, emotion.describe())));
        String task = tasks.current()
                .map(t -> t.id() + " " + t.describe() + " [" + t.state() + "] " + t.progress())
                .orElse("none");
        to.sendSystemMessage(Component.literal("Task: " + task));
        if (!tasks.queued().isEmpty()) {
            to.sendSystemMessage(Component.literal("Queued: " + tasks.queued().stream()
                    .map(Task::describe).toList()));
        }
        to.sendSystemMessage(Component.literal("Holding: "
                + entity.getMainHandItem().getHoverName().getString()
                + "  free slots: " + entity.freeSlots() + "/27"));
        List<String> inv = InspectTools.inventorySummary(entity, 8);
        if (!inv.isEmpty()) to.sendSystemMessage(Component.literal("Inventory: " + String.join(", ", inv)));
        LlmService llm = AiCompanionMod.llm();
        to.sendSystemMessage(Component.literal("Brain: " + (llm != null && llm.isEnabled()
                ? llm.config().provider() + " " + llm.config().model()
                  + " circuit " + llm.circuitState()
                : "rule-based (LLM disabled)")));
    }

    // ------------------------------------------------------------ persistence

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("Version", 1);
        t.putString("Personality", personalityId);
        CompoundTag ov = new CompoundTag();
        overrides.asMap().forEach(ov::putString);
        t.put("Overrides", ov);
        t.putString("Emotion", emotion.emotion().name());
        t.putDouble("EmotionIntensity", emotion.intensity());
        t.putString("Memory", memory.toJson().toString());
        t.putString("Mode", mode.name());
        if (stayPos != null) t.putLong("StayPos", stayPos.asLong());
        t.putInt("Generation", generation);
        t.putFloat("Mana", mana.current());
        long now = level().getGameTime();
        CompoundTag cd = new CompoundTag();
        cooldowns.snapshot(now).forEach(cd::putLong);
        t.put("Cooldowns", cd);
        tasks.current().filter(task -> !task.isBackground())
                .or(() -> tasks.queued().stream().findFirst())
                .ifPresent(task -> t.putString("CurrentStep", task.step().toJson().toString()));
        ListTag hist = new ListTag();
        for (TaskManager.TaskRecord r : tasks.history()) {
            CompoundTag h = new CompoundTag();
            h.putString("id", r.id());
            h.putString("d", r.description());
            h.putString("s", r.state().name());
            h.putString("o", r.outcome());
            hist.add(h);
        }
        t.put("History", hist);
        t.putInt("EasterFlags", easterState.flags());
        return t;
    }

    /**
     * Missing or bad fields fall back one by one: personality to the config default, an unknown
     * mode to FOLLOW, absent mana left unchanged, an unparsable step to none.
     */
    public void load(CompoundTag t) {
        personalityId = t.getString("Personality").isEmpty()
                ? AiCompanionConfig.DEFAULT_PERSONALITY.get() : t.getString("Personality");
        Map<String, String> ov = new LinkedHashMap<>();
        CompoundTag ovt = t.getCompound("Overrides");
        for (String k : ovt.getAllKeys()) ov.put(k, ovt.getString(k));
        overrides.load(ov);
        emotion.set(EmotionState.Emotion.parse(t.getString("Emotion")), t.getDouble("EmotionIntensity"));
        List<String> warnings = new ArrayList<>();
        memory = CompanionMemory.fromJson(t.getString("Memory"), CompanionMemory.Limits.defaults(), warnings);
        warnings.forEach(w -> AiCompanionMod.LOGGER.warn("Companion {} memory: {}", entity.getUUID(), w));
        // An absent Mode key reads as an empty string, which valueOf rejects, giving FOLLOW.
        try { mode = Mode.valueOf(t.getString("Mode")); } catch (IllegalArgumentException e) { mode = Mode.FOLLOW; }
        stayPos = t.contains("StayPos") ? BlockPos.of(t.getLong("StayPos")) : null;
        generation = t.getInt("Generation");
        if (t.contains("Mana")) mana.set(t.getFloat("Mana"));
        Map<String, Long> cds = new HashMap<>();
        CompoundTag cd = t.getCompound("Cooldowns");
        for (String k : cd.getAllKeys()) cds.put(k, cd.getLong(k));
        // Saved cooldowns are restored against the current game time.
        cooldowns.restore(cds, entity.level().getGameTime());
        if (t.contains("CurrentStep")) {
            try {
                restoredStep = PlanStep.fromJson(JsonParser
                        .parseString(t.getString("CurrentStep")).getAsJsonObject());
            } catch (RuntimeException e) {
                restoredStep = null; // corrupt step: no automatic continuation
            }
        }
        List<TaskManager.TaskRecord> recs = new ArrayList<>();
        // Only compound entries are read.
        for (Tag tag : t.getList("History", Tag.TAG_COMPOUND)) {
            CompoundTag h = (CompoundTag) tag;
            try {
                // Entries whose state name is not a TaskState are skipped, and restored records
                // get 0 for their last two fields.
                recs.add(new TaskManager.TaskRecord(h.getString("id"), h.getString("d"),
                        TaskState.valueOf(h.getString("s")), h.getString("o"), 0, 0));
            } catch (IllegalArgumentException ignored) {
            }
        }
        tasks.restoreHistory(recs);
        easterState.setFlags(t.getInt("EasterFlags"));
    }

    /**
     * Returns the item's registry key in namespace:path form.
     */
    public static String itemId(ItemStack s) {
        return BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
    }
}
