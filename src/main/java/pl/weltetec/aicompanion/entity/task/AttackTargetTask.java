/*
 * A plan step that fights one mob until it dies, escapes or the companion retreats. checkStart
 * resolves step.target() into victim and must run first, because start and tick use victim without
 * a null check. stop clears the target only if it is still victim.
 */
package pl.weltetec.aicompanion.entity.task;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.entity.CombatRules;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.plan.PlanStep;
import pl.weltetec.aicompanion.task.TickResult;

/**
 * Finite mob kill: picks the nearest matching target and keeps it targeted until it
 * dies, escapes, or the companion retreats.
 */
public final class AttackTargetTask extends CompanionTask {
    /**
     * Radius in blocks for both lookups, and the number shown in the failure message.
     */
    private static final double SEARCH = 16.0;
    private LivingEntity victim;
    private int lostTicks;

    public AttackTargetTask(CompanionBrain brain, PlanStep step) {
        super(brain, step);
    }

    @Override
    public long timeoutTicks() { return 20L * 90; }

    @Override
    public boolean pausable() { return false; }

    @Override
    public Optional<String> checkStart(CompanionEntity c) {
        this.victim = find(c);
        if (victim == null) {
            return Optional.of("no valid target '" + step.target() + "' within " + (int) SEARCH + " blocks");
        }
        return Optional.empty();
    }

    private LivingEntity find(CompanionEntity c) {
        // "nearest_hostile" or an empty target uses the brain's nearest hostile, which must still
        // pass mayTarget.
        if (step.target().equals("nearest_hostile") || step.target().isEmpty()) {
            LivingEntity h = brain.nearestHostile(SEARCH);
            return h != null && CombatRules.mayTarget(c, h) ? h : null;
        }
        // Any other target is read as an entity type id such as "minecraft:zombie". If it can't be
        // parsed, find returns null and checkStart fails.
        ResourceLocation id = ResourceLocation.tryParse(step.target());
        if (id == null) return null;
        return level().getEntitiesOfClass(LivingEntity.class, c.getBoundingBox().inflate(SEARCH),
                        e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).equals(id)
                                && CombatRules.mayTarget(c, e))
                .stream().min(Comparator.comparingDouble(c::distanceToSqr)).orElse(null);
    }

    @Override
    public void start(CompanionEntity c) {
        c.equipBestWeapon();
        c.setTarget(victim);
    }

    @Override
    public TickResult tick(CompanionEntity c) {
        if (!victim.isAlive()) return TickResult.success("defeated " + victim.getType().getDescription().getString());
        if (brain.isRetreating()) return TickResult.fail("retreating at low health");
        if (c.getTarget() != victim) {
            // Something else took the aggro: re-assert if it's still near, else give up eventually.
            if (c.distanceTo(victim) < 24 && CombatRules.mayTarget(c, victim)) {
                c.setTarget(victim);
            } else if (++lostTicks > 200) {
                return TickResult.fail("target escaped");
            }
        }
        // Health is rounded, so 13.6 hp shows as "fighting Zombie (14 hp)".
        setProgress("fighting " + victim.getType().getDescription().getString()
                + " (" + Math.round(victim.getHealth()) + " hp)");
        return TickResult.CONTINUE;
    }

    @Override
    public void stop(CompanionEntity c) {
        // Leaves alone any target another goal set in the meantime.
        if (c.getTarget() == victim) c.setTarget(null);
    }
}
