/*
 * Defines the built-in server-side skills as field-free CompanionSkill classes. Each one fixes its
 * mana cost, cooldown, range and target kind, and SkillRegistry reads these before it calls
 * execute. The registry resolves the target and checks range and line of sight; the optional
 * validate hooks then reject unusable cases before any mana is spent. execute acts through the
 * ServerLevel in the context and reports a SkillResult whose message names what happened. Escape
 * and summon depend on WorldSafety to find a position to stand on, and summon shares state with
 * the brain through its active-summon tracking.
 */
package pl.weltetec.aicompanion.skill;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.EventHooks;

import pl.weltetec.aicompanion.config.AiCompanionConfig;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.world.WorldSafety;

/** Conservative built-in skill set: effects, defence, healing and bounded summon. */
public final class BuiltinSkills {
    /**
     * Only the static members and the nested classes are meant to be used, so no instance is ever
     * created.
     */
    private BuiltinSkills() {}

    /**
     * Builds a new immutable list in a fixed order on every call.
     */
    public static List<CompanionSkill> all() {
        return List.of(
                new LightningStrike(),
                new ArcaneBolt(),
                new Shield(),
                new Healing(),
                new EmergencyEscape(),
                new SummonCreature(),
                new Starlight());
    }

    /** Reveals hostile mobs near the caster with a glowing effect -- an information
     *  effect, not damage. Hidden: usable only once unlocked. */
    public static final class Starlight implements CompanionSkill {
        @Override public String id() { return "starlight"; }
        @Override public TargetType targetType() { return TargetType.SELF; }
        @Override public boolean hidden() { return true; }
        @Override public float manaCost() { return 15f; }
        /**
         * 600 ticks is 30 seconds at 20 ticks per second.
         */
        @Override public int cooldownTicks() { return 600; }
        /**
         * A range of 0 matters only if a target other than the caster is resolved, because the
         * registry skips its range check when the target is the caster.
         */
        @Override public double range() { return 0; }

        @Override
        public SkillResult execute(SkillContext ctx) {
            CompanionEntity c = ctx.caster();
            // The search box is the caster's hitbox grown by 16 blocks on every side, and the
            // filter keeps only living Enemy instances.
            List<LivingEntity> mobs = ctx.level().getEntitiesOfClass(LivingEntity.class,
                    c.getBoundingBox().inflate(16),
                    e -> e instanceof Enemy && e.isAlive());
            // Glowing lasts 200 ticks (10 seconds) at amplifier 0, with the caster recorded as the
            // source of the effect.
            mobs.forEach(m -> m.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0), c));
            // Sends 60 END_ROD particles spread 3, 1.5 and 3 blocks around a point two blocks
            // above the caster's feet.
            ctx.level().sendParticles(ParticleTypes.END_ROD, c.getX(), c.getY() + 2, c.getZ(),
                    60, 3.0, 1.5, 3.0, 0.02);
            // Succeeds even when the count is 0, so mana stays spent and the cooldown is recorded
            // after a reveal that finds nothing.
            return SkillResult.ok(id(), "revealed " + mobs.size() + " hostile mobs");
        }
    }

    public static final class LightningStrike implements CompanionSkill {
        @Override public String id() { return "lightning_strike"; }
        @Override public TargetType targetType() { return TargetType.HOSTILE; }
        @Override public float manaCost() { return 30f; }
        @Override public int cooldownTicks() { return 200; }
        @Override public double range() { return 24; }

        @Override
        public SkillResult execute(SkillContext ctx) {
            // Used without a null check, because the registry calls execute only after resolving a
            // target.
            LivingEntity t = ctx.target();
            // create can return null; the FAILED result makes the registry refund the mana and
            // record no cooldown.
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(ctx.level());
            if (bolt == null) {
                return SkillResult.of(SkillResult.Status.FAILED, id(), "could not create bolt");
            }
            // Places the bolt at the bottom centre of the block the target occupies, not at the
            // target's exact position.
            bolt.moveTo(Vec3.atBottomCenterOf(t.blockPosition()));
            // The config is read on every cast, so a change takes effect at the next strike.
            boolean visual = AiCompanionConfig.LIGHTNING_VISUAL_ONLY.get();
            bolt.setVisualOnly(visual);
            ctx.level().addFreshEntity(bolt);
            // When the bolt is not visual-only, no extra hurt call is made; any damage comes from
            // the bolt entity itself.
            if (visual) {
                // A visual-only bolt deals no damage of its own; add indirect magic
                // damage so the strike is not purely decorative.
                t.hurt(ctx.level().damageSources().indirectMagic(ctx.caster(), ctx.caster()), 10f);
            }
            return SkillResult.ok(id(), "struck " + name(t));
        }
    }

    public static final class ArcaneBolt implements CompanionSkill {
        @Override public String id() { return "arcane_bolt"; }
        @Override public TargetType targetType() { return TargetType.HOSTILE; }
        @Override public float manaCost() { return 10f; }
        @Override public int cooldownTicks() { return 40; }
        @Override public double range() { return 20; }

        @Override
        public SkillResult execute(SkillContext ctx) {
            // Traceable particle line between caster and target.
            Vec3 from = ctx.caster().getEyePosition();
            // Aims at the centre of the target's hitbox rather than at its feet.
            Vec3 to = ctx.target().getBoundingBox().getCenter();
            // Turns the direction into a unit vector and scales it to steps of half a block.
            Vec3 step = to.subtract(from).normalize().scale(0.5);
            // Truncates the distance in half-block steps: at 7.3 blocks, n is 14, and the last
            // particle sits 6.5 blocks from the eye.
            int n = (int) (from.distanceTo(to) / 0.5);
            Vec3 p = from;
            for (int i = 0; i < n; i++) {
                // Count 1 with zero spread and speed keeps each particle exactly on the line.
                ctx.level().sendParticles(ParticleTypes.ENCHANTED_HIT, p.x, p.y, p.z, 1, 0, 0, 0, 0);
                p = p.add(step);
            }
            // A null player sends the sound to every nearby listener.
            ctx.level().playSound(null, ctx.caster().blockPosition(), SoundEvents.EVOKER_CAST_SPELL,
                    SoundSource.NEUTRAL, 0.7f, 1.4f);
            // Deals 6 points of indirect magic damage, with the caster as both the direct and the
            // causing entity.
            ctx.target().hurt(ctx.level().damageSources().indirectMagic(ctx.caster(), ctx.caster()), 6f);
            return SkillResult.ok(id(), "hit " + name(ctx.target()));
        }
    }

    public static final class Shield implements CompanionSkill {
        @Override public String id() { return "shield"; }
        @Override public TargetType targetType() { return TargetType.OWNER_OR_SELF; }
        @Override public float manaCost() { return 25f; }
        @Override public int cooldownTicks() { return 400; }
        @Override public double range() { return 16; }

        @Override
        public SkillResult execute(SkillContext ctx) {
            LivingEntity t = ctx.target();
            // Absorption at amplifier 1 lasts 300 ticks (15 s); the next line adds Resistance at
            // amplifier 0 for 200 ticks (10 s).
            t.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 300, 1), ctx.caster());
            t.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 0), ctx.caster());
            ctx.level().sendParticles(ParticleTypes.ENCHANT, t.getX(), t.getY() + 1, t.getZ(),
                    30, 0.5, 0.8, 0.5, 0.5);
            // An identity comparison with the caster picks "self" for the message.
            return SkillResult.ok(id(), "shielded " + (t == ctx.caster() ? "self" : name(t)));
        }
    }

    public static final class Healing implements CompanionSkill {
        @Override public String id() { return "healing"; }
        @Override public TargetType targetType() { return TargetType.OWNER_OR_SELF; }
        @Override public float manaCost() { return 30f; }
        @Override public int cooldownTicks() { return 300; }
        @Override public double range() { return 16; }

        @Override
        public Optional<SkillResult> validate(SkillContext ctx) {
            LivingEntity t = ctx.target();
            // Rejects targets missing less than 1 health: at 19.5 of 20 health the gap is 0.5, so
            // the cast fails before any mana is taken.
            if (t.getMaxHealth() - t.getHealth() < 1f) {
                return Optional.of(SkillResult.of(SkillResult.Status.INVALID_TARGET, id(), "target is already healthy"));
            }
            return Optional.empty();
        }

        @Override
        public SkillResult execute(SkillContext ctx) {
            LivingEntity t = ctx.target();
            // Health is captured first so the message reports the real gain after the cap: 17 of
            // 20 healed by 6 reaches 20 and reports "by 3".
            float before = t.getHealth();
            t.heal(6f); // +3 hearts
            ctx.level().sendParticles(ParticleTypes.HEART, t.getX(), t.getY() + 1.2, t.getZ(),
                    5, 0.4, 0.4, 0.4, 0.1);
            return SkillResult.ok(id(), "healed " + (t == ctx.caster() ? "self" : name(t))
                    + " by " + Math.round(t.getHealth() - before));
        }
    }

    public static final class EmergencyEscape implements CompanionSkill {
        @Override public String id() { return "emergency_escape"; }
        @Override public TargetType targetType() { return TargetType.SELF; }
        @Override public float manaCost() { return 20f; }
        @Override public int cooldownTicks() { return 600; }
        @Override public double range() { return 0; }

        @Override
        public SkillResult execute(SkillContext ctx) {
            // Prefer a safe spot near the owner; otherwise move away from the source
            // of danger (last attacker / facing direction).
            ServerLevel level = ctx.level();
            // The owner's position is used only if the owner exists and is in the caster's level,
            // since a position from another level would not fit the searches below.
            BlockPos anchor = (ctx.owner() != null && ctx.owner().level() == level)
                    ? ctx.owner().blockPosition() : null;
            Optional<BlockPos> spot = Optional.empty();
            if (anchor != null) {
                // Searches near the owner first; the flight-direction search runs only if this
                // finds nothing.
                spot = WorldSafety.findSafeSpotNear(level, anchor, 1, 3);
            }
            if (spot.isEmpty()) {
                // With a known attacker, the vector points from the attacker to the caster;
                // otherwise the caster moves opposite to where it is looking.
                LivingEntity threat = ctx.caster().getLastHurtByMob();
                Vec3 away = threat == null
                        ? ctx.caster().getLookAngle().reverse()
                        : ctx.caster().position().subtract(threat.position()).normalize();
                // Projects 10 blocks along the away vector: a caster at (0,64,0) with a threat at
                // (5,64,0) gives a guess of (-10,64,0).
                BlockPos guess = BlockPos.containing(ctx.caster().position().add(away.scale(10)));
                spot = WorldSafety.findSafeSpotNear(level, guess, 0, 3);
            }
            if (spot.isEmpty()) {
                // FAILED here makes the registry refund the mana, and no cooldown starts.
                return SkillResult.of(SkillResult.Status.FAILED, id(), "no safe spot found");
            }
            BlockPos p = spot.get();
            // Particles mark the departure point, so they are sent before the teleport.
            level.sendParticles(ParticleTypes.PORTAL, ctx.caster().getX(), ctx.caster().getY() + 1,
                    ctx.caster().getZ(), 40, 0.5, 1.0, 0.5, 0.2);
            // Disengage before the move so the old target is dropped.
            ctx.caster().getNavigation().stop();
            ctx.caster().setTarget(null);
            // The 0.5 offsets centre the caster in the block column of the chosen spot.
            ctx.caster().teleportTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
            // Clears the fall distance built up before the jump so that landing after the teleport
            // does not turn it into damage.
            ctx.caster().resetFallDistance();
            // Regeneration at amplifier 1 lasts 100 ticks (5 s).
            ctx.caster().addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
            // The sound plays at the arrival position.
            level.playSound(null, p, SoundEvents.ENDERMAN_TELEPORT, SoundSource.NEUTRAL, 0.8f, 1.2f);
            return SkillResult.ok(id(), "escaped to safety");
        }
    }

    public static final class SummonCreature implements CompanionSkill {
        @Override public String id() { return "summon_creature"; }
        @Override public TargetType targetType() { return TargetType.SELF; }
        @Override public float manaCost() { return 50f; }
        /**
         * 1200 ticks is 60 seconds.
         */
        @Override public int cooldownTicks() { return 1200; }
        @Override public double range() { return 0; }

        /**
         * Resolves the configured id on every call and returns null if the id string cannot be
         * parsed or is not in the entity registry.
         */
        private static EntityType<?> configuredType() {
            ResourceLocation rl = ResourceLocation.tryParse(AiCompanionConfig.SUMMON_ENTITY.get());
            if (rl == null) return null;
            return BuiltInRegistries.ENTITY_TYPE.getOptional(rl).orElse(null);
        }

        @Override
        public Optional<SkillResult> validate(SkillContext ctx) {
            // Only one summon may be active per brain at a time.
            if (ctx.brain().hasActiveSummon()) {
                return Optional.of(SkillResult.of(SkillResult.Status.NOT_PERMITTED, id(),
                        "a summon is already active"));
            }
            EntityType<?> type = configuredType();
            if (type == null || type.is(Tags.EntityTypes.BOSSES) || type.getCategory() == MobCategory.MONSTER) {
                // Unknown, boss-tagged and monster-category entities may never be summoned.
                return Optional.of(SkillResult.of(SkillResult.Status.NOT_PERMITTED, id(),
                        "configured summon entity is not allowed"));
            }
            return Optional.empty();
        }

        @Override
        public SkillResult execute(SkillContext ctx) {
            EntityType<?> type = configuredType();
            // Looks for a spot near the caster, and does so before creating the entity, so a
            // failure here leaves nothing behind in the world.
            Optional<BlockPos> spot = WorldSafety.findSafeSpotNear(ctx.level(), ctx.caster().blockPosition(), 1, 3);
            if (spot.isEmpty()) {
                return SkillResult.of(SkillResult.Status.FAILED, id(), "no room to summon");
            }
            // create may return null, or an entity that is not a Mob.
            Entity e = type.create(ctx.level());
            if (!(e instanceof Mob mob)) {
                // A non-mob entity that was created is discarded so that it never lingers.
                if (e != null) e.discard();
                return SkillResult.of(SkillResult.Status.NOT_PERMITTED, id(), "summon entity is not a mob");
            }
            BlockPos p = spot.get();
            // The summon faces the caster's yaw, with pitch 0.
            mob.moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, ctx.caster().getYRot(), 0);
            // Summon spawn path: runs NeoForge's finalizeSpawn hooks as regular spawning would.
            EventHooks.finalizeMobSpawn(mob, ctx.level(),
                    ctx.level().getCurrentDifficultyAt(p), MobSpawnType.MOB_SUMMONED, null);
            // Taming happens only for TamableAnimal types, and only when an owner is present.
            if (mob instanceof TamableAnimal tame && ctx.owner() != null) {
                tame.tame(ctx.owner());
            }
            // Converts seconds to ticks in long arithmetic: 60 seconds gives 1200 ticks.
            long lifetime = AiCompanionConfig.SUMMON_LIFETIME_SECONDS.get() * 20L;
            // Marks the mob as a summon and stores an absolute expiry tick: at game time 10000
            // with 1200 ticks of lifetime, the expiry is 11200.
            mob.getPersistentData().putBoolean("ai_companion_summon", true);
            mob.getPersistentData().putLong("ai_companion_expiry", ctx.level().getGameTime() + lifetime);
            // Stops normal despawning, so the stored expiry governs how long the mob lives.
            mob.setPersistenceRequired();
            // The mob joins the level only after its position, spawn hooks, taming and tags are
            // all set.
            ctx.level().addFreshEntity(mob);
            ctx.level().sendParticles(ParticleTypes.WITCH, p.getX() + 0.5, p.getY() + 1, p.getZ() + 0.5,
                    30, 0.5, 0.8, 0.5, 0.1);
            // The brain's hasActiveSummon is what validate consults, so this tracking call blocks
            // the next cast.
            ctx.brain().trackSummon(mob, lifetime);
            // Divides the lifetime back into seconds for the message.
            return SkillResult.ok(id(), "summoned " + name(mob) + " for " + (lifetime / 20) + "s");
        }
    }

    /**
     * Uses the entity type's description text, not any custom name the entity may carry.
     */
    static String name(Entity e) {
        return e.getType().getDescription().getString();
    }
}
