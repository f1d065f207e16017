/*
 * Manages each owner's companion through its CompanionIndex record. findLoaded turns an ACTIVE
 * record into a live entity in any loaded level. summon, dismiss and claim each change both the
 * world and that record. summon either teleports a companion already in the player's dimension, or
 * creates an entity that is restored from the stored snapshot or finalized as a fresh spawn. The
 * record is activated before the entity is added to the world. commandable picks the target of a
 * player's commands: their own companion first, then a nearby shared one.
 */
package pl.weltetec.aicompanion.command;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.neoforge.event.EventHooks;

import pl.weltetec.aicompanion.AiCompanionMod;
import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.config.AiCompanionConfig;
import pl.weltetec.aicompanion.dialogue.DialogueEvent;
import pl.weltetec.aicompanion.dialogue.DialogueEventType;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.registry.ModRegistries;
import pl.weltetec.aicompanion.storage.CompanionIndex;
import pl.weltetec.aicompanion.world.WorldSafety;

/**
 * Lookup, summoning (including recall across dimensions), dismissal,
 * claiming and command targeting for companion entities.
 */
public final class CompanionService {
  private CompanionService() {}

  /** The loaded, non-stale entity tracked for {@code owner} anywhere. */
  @Nullable
  public static CompanionEntity findLoaded(MinecraftServer server, UUID owner) {
    // Only an ACTIVE record with a stored entity id counts; DISMISSED or DEAD records give null
    // even if an entity still exists.
    var e = CompanionIndex.get(server).entry(owner);
    if (e.isEmpty() || e.get().status != CompanionIndex.Status.ACTIVE || e.get().entityId == null) {
      return null;
    }
    // Every level is scanned because the companion may be in another dimension, and entities the
    // index considers stale are skipped.
    for (ServerLevel level : server.getAllLevels()) {
      var entity = level.getEntity(e.get().entityId);
      if (entity instanceof CompanionEntity c && c.isAlive()
          && !CompanionIndex.get(server).isStale(c)) {
        return c;
      }
    }
    return null;
  }

  public sealed interface SummonResult permits Summoned, Refused {}

  public record Summoned(CompanionEntity companion, boolean fresh) implements SummonResult {}

  public record Refused(Component reason) implements SummonResult {}

  public static SummonResult summon(ServerPlayer player) {
    MinecraftServer server = player.server;
    CompanionIndex index = CompanionIndex.get(server);
    ServerLevel level = player.serverLevel();

    var entry = index.entry(player.getUUID());
    // Game time is in ticks and the cooldown is in seconds, hence the factor of 20. With a 30 s
    // cooldown (600 ticks), a summon 500 ticks after the last one is refused. This applies only
    // while the record is ACTIVE.
    long now = level.getGameTime();
    if (entry.isPresent()
        && now - entry.get().lastSummonTick < AiCompanionConfig.SUMMON_COOLDOWN_SECONDS.get() * 20L
        && entry.get().status == CompanionIndex.Status.ACTIVE) {
      return new Refused(Component.translatable("ai_companion.msg.summon_cooldown"));
    }

    // The safe spot is found before anything changes, so refusing here leaves the entity and the
    // index untouched.
    Optional<BlockPos> spot = WorldSafety.findSafeSpotNear(level, player.blockPosition(), 1, 3);
    if (spot.isEmpty()) {
      return new Refused(Component.translatable("ai_companion.msg.no_safe_spot"));
    }
    BlockPos p = spot.get();

    // Already loaded in this dimension: teleport.
    CompanionEntity loaded = findLoaded(server, player.getUUID());
    // In the same level the existing entity is moved to the block centre, its path is cleared, and
    // only the summon tick is updated; fresh is false.
    if (loaded != null && loaded.level() == level) {
      loaded.getNavigation().stop();
      loaded.teleportTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
      index.entry(player.getUUID()).ifPresent(e -> e.lastSummonTick = now);
      return new Summoned(loaded, false);
    }

    // When recall across dimensions is off, the refusal names the dimension the companion is in.
    if (loaded != null && !AiCompanionConfig.RECALL_ACROSS_DIMENSIONS.get()) {
      return new Refused(Component.translatable("ai_companion.msg.other_dimension",
          loaded.level().dimension().location().toString()));
    }

    // Recall across dimensions, or a true first spawn.
    CompanionEntity c = ModRegistries.COMPANION.get().create(level);
    if (c == null) {
      return new Refused(Component.literal("entity creation failed"));
    }

    boolean fresh = true;
    // If a snapshot exists, the copy loaded elsewhere is first snapshotted and discarded so it
    // does not stay beside the restored one. The loaded data is a copy, so load cannot change the
    // stored tag.
    if (entry.isPresent() && !entry.get().snapshot.isEmpty()) {
      if (loaded != null) {
        index.snapshot(loaded);
        loaded.discard();
      }
      c.load(entry.get().snapshot.copy());
      fresh = false;
      // A DEAD record is brought back by restoring full health after loading.
      if (entry.get().status == CompanionIndex.Status.DEAD) {
        c.setHealth(c.getMaxHealth()); // resurrect
      }
    } else {
      // With no snapshot this is a first spawn, finalized as a command spawn at the chosen spot.
      EventHooks.finalizeMobSpawn(c, level, level.getCurrentDifficultyAt(p), MobSpawnType.COMMAND, null);
    }

    // Owner, position, motion, fall distance and fire are set after loading, overriding any values
    // carried in the snapshot. The yaw is the player's plus 180 degrees.
    c.setOwnerUUID(player.getUUID());
    c.moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, player.getYRot() + 180, 0);
    c.setDeltaMovement(0, 0, 0);
    c.resetFallDistance();
    c.clearFire();
    CompanionBrain b = c.brain();
    // Only a fresh companion gets the configured default personality; a restored one keeps its
    // own.
    if (fresh && b != null) {
      b.setPersonality(AiCompanionConfig.DEFAULT_PERSONALITY.get());
    }
    // The record is activated before the entity is added. If adding fails, the entity gets a
    // random UUID and is activated again so the record holds the id that actually joins the world.
    index.activate(c, player.getUUID(), now);
    if (!level.addFreshEntity(c)) {
      // Likely a UUID collision with the old record: give it a fresh identity
      // rather than failing the whole summon.
      c.setUUID(UUID.randomUUID());
      index.activate(c, player.getUUID(), now);
      if (!level.addFreshEntity(c)) {
        return new Refused(Component.literal("could not add companion to the world"));
      }
    }
    // The visible name comes from the personality profile, or "Companion" when there is no brain.
    c.setCustomName(Component.literal(b != null ? b.personality().profile().displayName() : "Companion"));
    c.setCustomNameVisible(true);
    // Each successful summon sets FOLLOW mode and emits SUMMONED, with first_time telling dialogue
    // whether the companion is new.
    if (b != null) {
      b.setMode(CompanionBrain.Mode.FOLLOW);
      b.emit(DialogueEvent.of(DialogueEventType.SUMMONED)
          .put("owner", player.getGameProfile().getName())
          .put("name", b.personality().profile().displayName())
          .put("first_time", fresh).build());
    }

    return new Summoned(c, fresh);
  }

  /** Despawn the owner's companion, or retire its record if it isn't loaded. */
  public static boolean dismiss(ServerPlayer player) {
    // A loaded companion gets DISMISSED dialogue, has its work stopped and its summon despawned,
    // is marked dismissed, and is then removed. If it is not loaded, an ACTIVE record is retired
    // as DISMISSED. Otherwise nothing happens and the method returns false.
    MinecraftServer server = player.server;
    CompanionIndex index = CompanionIndex.get(server);
    CompanionEntity c = findLoaded(server, player.getUUID());
    if (c != null) {
      CompanionBrain b = c.brain();
      if (b != null) {
        b.emit(DialogueEvent.of(DialogueEventType.DISMISSED)
            .put("owner", player.getGameProfile().getName()).build());
        b.stopAll("dismissed");
        b.despawnSummon();
      }
      index.markDismissed(c);
      c.discard();
      return true;
    }
    var e = index.entry(player.getUUID());
    if (e.isPresent() && e.get().status == CompanionIndex.Status.ACTIVE) {
      index.retire(player.getUUID(), CompanionIndex.Status.DISMISSED);
      return true;
    }
    return false;
  }

  /** Claim an unowned companion for a player who has no loaded companion yet. */
  public static boolean claim(ServerPlayer player, CompanionEntity c) {
    // Claiming fails if the entity already has an owner or the player already has a loaded
    // companion; only a loaded companion blocks the claim.
    if (c.getOwnerUUID() != null || findLoaded(player.server, player.getUUID()) != null) {
      return false;
    }
    c.setOwnerUUID(player.getUUID());
    CompanionIndex.get(player.server).activate(c, player.getUUID(), player.serverLevel().getGameTime());
    CompanionBrain b = c.brain();
    if (b != null) {
      // Re-applies the companion's current personality id; unlike summon, claiming never assigns
      // the default personality.
      b.setPersonality(b.personalityId());
      c.setCustomNameVisible(true);
      b.setMode(CompanionBrain.Mode.FOLLOW);
      b.emit(DialogueEvent.of(DialogueEventType.SUMMONED)
          .put("owner", player.getGameProfile().getName()).build());
    }
    AiCompanionMod.LOGGER.info("{} claimed companion {}", player.getGameProfile().getName(), c.getUUID());
    return true;
  }

  /**
   * The companion a commanding player may act on: their own (matching the
   * name if one is given), else, when shared commands are allowed, a nearby
   * companion whose owner shares it with them.
   */
  @Nullable
  public static CompanionEntity commandable(ServerPlayer player, @Nullable String name) {
    // Own companion first.
    CompanionEntity own = findLoaded(player.server, player.getUUID());
    // With no name the player's own loaded companion always wins; with a name it must match the
    // displayed name, ignoring case.
    if (own != null && (name == null || own.getName().getString().equalsIgnoreCase(name))) {
      return own;
    }
    if (!AiCompanionConfig.ALLOW_SHARED_COMMANDS.get()) {
      return null;
    }
    // Shared companions of other players within a short distance.
    for (CompanionEntity c : player.serverLevel().getEntitiesOfClass(
        CompanionEntity.class, player.getBoundingBox().inflate(32))) {
      // Looks at companions within 32 blocks of the player's bounding box on each side. It skips
      // ownerless companions and the player's own, and returns the first one that is shared with
      // the player and matches the name.
      UUID owner = c.getOwnerUUID();
      if (owner != null && !owner.equals(player.getUUID())
          && CompanionIndex.get(player.server).isSharedWith(owner, player.getUUID())
          && (name == null || c.getName().getString().equalsIgnoreCase(name))) {
        return c;
      }
    }
    return null;
  }
}
