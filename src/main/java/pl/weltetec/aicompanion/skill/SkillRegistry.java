/*
 * Holds skills by id in registration order; a later registration with the same id replaces the
 * earlier one. It also keeps one status line per compat adapter. doCast checks, in order, whether
 * the skill is enabled, then unlocked, then cooldown, global rate, mana, target, range and line of
 * sight, and finally the skill's own validate. It returns the first failure before any mana is
 * spent. If all checks pass, it consumes mana and executes, then records the cooldown on success
 * or refunds the mana on failure. cast then turns the outcome into a dialogue event. The set of
 * disabled ids is read from config on every lookup.
 */
package pl.weltetec.aicompanion.skill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;

import pl.weltetec.aicompanion.AiCompanionMod;
import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.config.AiCompanionConfig;
import pl.weltetec.aicompanion.dialogue.DialogueEvent;
import pl.weltetec.aicompanion.dialogue.DialogueEventType;

/** Id-addressed registry of built-in and adapter-provided skills plus safety-gated dispatch. */
public final class SkillRegistry {
    /**
     * A LinkedHashMap keeps registration order, which ids() preserves.
     */
    private final Map<String, CompanionSkill> skills = new LinkedHashMap<>();
    private final List<String> adapterStatus = new ArrayList<>();

    public void register(CompanionSkill skill) {
        // A duplicate id replaces the previous skill and is only logged.
        CompanionSkill prev = skills.put(skill.id(), skill);
        if (prev != null) {
            AiCompanionMod.LOGGER.info("Skill '{}' provided by {} replaces {}",
                    skill.id(), skill.source(), prev.source());
        }
    }

    /** Runs an optional compat adapter in isolation: any failure is logged, never thrown. */
    public void registerAdapter(SkillCompatibilityAdapter adapter) {
        try {
            for (CompanionSkill s : adapter.createSkills()) {
                register(s);
            }
            // The status line is added only after every skill is registered; skills registered
            // before a throw stay in the map.
            adapterStatus.add(adapter.modId() + ": " + adapter.status());
        } catch (Throwable t) { // boundary around foreign code: never propagate
            // Catching Throwable also covers linkage errors raised by a missing foreign mod class.
            adapterStatus.add(adapter.modId() + ": FAILED (" + t.getClass().getSimpleName() + ")");
            AiCompanionMod.LOGGER.warn("Skill adapter {} failed; built-in skills stay active",
                    adapter.modId(), t);
        }
    }

    public List<String> adapterStatus() {
        // A read-only view that reflects adapters added later.
        return Collections.unmodifiableList(adapterStatus);
    }

    /** Enabled, non-hidden skills only. */
    public Set<String> ids() {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, CompanionSkill> e : skills.entrySet()) {
            if (enabled(e.getKey()) && !e.getValue().hidden()) out.add(e.getKey());
        }
        return out;
    }

    /**
     * The full usable set for a specific brain: the shown skills plus any enabled
     * hidden skill this companion has already unlocked.
     */
    public Set<String> idsFor(CompanionBrain brain) {
        // ids() builds a new set on each call, so adding the hidden skills here changes no other
        // caller's result.
        Set<String> out = ids();
        for (Map.Entry<String, CompanionSkill> e : skills.entrySet()) {
            if (enabled(e.getKey()) && e.getValue().hidden()
                    && brain.isSkillUnlocked(e.getKey())) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    public Optional<CompanionSkill> get(String id) {
        // A disabled skill looks exactly like an unknown one.
        return Optional.ofNullable(skills.get(id)).filter(s -> enabled(s.id()));
    }

    public Map<String, CompanionSkill> all() {
        return Collections.unmodifiableMap(skills);
    }

    private static boolean enabled(String id) {
        return !AiCompanionConfig.DISABLED_SKILLS.get().contains(id);
    }

    /** Casts a skill with situation dialogue; failures stay silent. */
    public SkillResult cast(CompanionBrain brain, String id,
            String targetSpec) {
        return cast(brain, id, targetSpec, false);
    }

    /**
     * Casts a skill. {@code playerExplicit} marks a direct player command: a
     * missing/unusable skill then still gets a visible answer. Other casts stay
     * silent on failure.
     */
    public SkillResult cast(CompanionBrain brain, String id,
            String targetSpec, boolean playerExplicit) {
        SkillResult r = doCast(brain, id, targetSpec);
        if (r.success()) {
            brain.emit(DialogueEvent
                    .of(DialogueEventType.SKILL_USED)
                    .put("skill", id).put("result", r.message()).build());
        } else if (playerExplicit) {
            brain.emit(DialogueEvent
                    .of(DialogueEventType.SKILL_UNAVAILABLE)
                    .put("skill", id).put("reason", r.status().name().toLowerCase())
                    .put("detail", r.message()).build());
        }
        return r;
    }

    private SkillResult doCast(CompanionBrain brain, String id,
            String targetSpec) {
        Optional<CompanionSkill> opt = get(id);
        if (opt.isEmpty()) {
            return SkillResult.of(SkillResult.Status.NOT_PERMITTED, id, "skill unknown or disabled");
        }
        CompanionSkill skill = opt.get();
        if (skill.hidden() && !brain.isSkillUnlocked(id)) {
            return SkillResult.of(SkillResult.Status.NOT_PERMITTED, id, "not unlocked");
        }
        long now = brain.level().getGameTime();
        if (!brain.cooldowns().isReady(id, now)) {
            return SkillResult.of(SkillResult.Status.ON_COOLDOWN, id,
                    (brain.cooldowns().remainingTicks(id, now) / 20 + 1) + "s left");
        }
        if (brain.cooldowns().globalLimitReached(now)) {
            return SkillResult.of(SkillResult.Status.RATE_LIMITED, id, "too many casts this minute");
        }
        if (!brain.mana().canAfford(skill.manaCost())) {
            return SkillResult.of(SkillResult.Status.NO_RESOURCES, id,
                    "needs " + Math.round(skill.manaCost()) + " mana, has "
                    + Math.round(brain.mana().current()));
        }
        Optional<LivingEntity> target = SkillTargeting.resolve(brain, skill, targetSpec);
        if (target.isEmpty()) {
            return SkillResult.of(SkillResult.Status.INVALID_TARGET, id, "no valid target");
        }
        LivingEntity t = target.get();
        // A self-target skips the range and line-of-sight checks.
        if (t != brain.entity()) {
            if (t.distanceTo(brain.entity()) > skill.range()) {
                return SkillResult.of(SkillResult.Status.OUT_OF_RANGE, id, "target out of range");
            }
            if (!brain.entity().hasLineOfSight(t)) {
                return SkillResult.of(SkillResult.Status.OUT_OF_RANGE, id, "no line of sight");
            }
        }
        SkillContext ctx = new SkillContext(brain, brain.entity(), brain.level(), t, brain.owner());
        // validate sees the resolved target and runs before any mana is consumed.
        Optional<SkillResult> invalid = skill.validate(ctx);
        if (invalid.isPresent()) {
            return invalid.get();
        }
        // The canAfford check above guarantees this deduction succeeds.
        brain.mana().consume(skill.manaCost());
        SkillResult r;
        try {
            r = skill.execute(ctx);
        } catch (RuntimeException e) {
            AiCompanionMod.LOGGER.warn("Skill {} threw", id, e);
            r = SkillResult.of(SkillResult.Status.FAILED, id, "internal error");
        }
        if (r.success()) {
            // Only a success starts the cooldown and enters the rate window, so a failed cast
            // consumes neither.
            brain.cooldowns().recordCast(id, skill.cooldownTicks(), now);
        } else {
            brain.mana().refund(skill.manaCost());
        }
        return r;
    }
}
