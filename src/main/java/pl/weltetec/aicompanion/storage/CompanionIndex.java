package pl.weltetec.aicompanion.storage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.entity.CompanionEntity;

/**
 * Server-wide source of truth for companion identity, stored in the overworld's data
 * storage.
 *
 * <p>One entry per player. The {@code generation} counter is the duplication guard: it
 * increments on every summon, dismiss, retire and death, and a live companion whose brain
 * carries a lower generation than the index is a stale duplicate.
 */
public final class CompanionIndex extends SavedData {

    public static final String NAME = "ai_companion_index";
    private static final int VERSION = 1;

    public enum Status { ACTIVE, DISMISSED, DEAD }

    public static final class Entry {
        public UUID entityId;
        public int generation;
        public Status status = Status.ACTIVE;
        public String dimension = "minecraft:overworld";
        public BlockPos pos = BlockPos.ZERO;
        /** Entity NBT without the entity type id. */
        public CompoundTag snapshot = new CompoundTag();
        public final Set<UUID> shared = new HashSet<>();
        public long lastSummonTick = -1_000_000L;
    }

    private final Map<UUID, Entry> entries = new HashMap<>();

    /**
     * Kept in the overworld's storage so there is one index per server, whichever dimension the
     * companion is in. It is created empty on first access.
     */
    public static CompanionIndex get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(CompanionIndex::new, CompanionIndex::load, null), NAME);
    }

    // --- queries -----------------------------------------------------------

    public Optional<Entry> entry(UUID owner) {
        return Optional.ofNullable(entries.get(owner));
    }

    public Map<UUID, Entry> all() {
        // Only the map is copied. The Entry objects are the live ones, so any edit to them must be
        // followed by setDirty.
        return Map.copyOf(entries);
    }

    // --- lifecycle ---------------------------------------------------------

    /** Marks a new companion entity active for {@code owner}; returns its new generation. */
    public int activate(CompanionEntity c, UUID owner, long gameTime) {
        // A new entry starts at generation 0, so the first summon yields generation 1.
        Entry e = entries.computeIfAbsent(owner, k -> new Entry());
        e.generation++;
        e.entityId = c.getUUID();
        e.status = Status.ACTIVE;
        e.lastSummonTick = gameTime;
        CompanionBrain b = c.brain();
        // The brain must carry the new generation, or isStale would flag this very entity as a
        // duplicate.
        if (b != null) b.setGeneration(e.generation);
        writeSnapshot(e, c);
        setDirty();
        return e.generation;
    }

    /** A live entity is stale if the index has moved past its generation or status. */
    public boolean isStale(CompanionEntity c) {
        UUID owner = c.getOwnerUUID();
        if (owner == null) return false; // unowned: not tracked here
        Entry e = entries.get(owner);
        if (e == null) return false;     // no index knowledge: trust the entity
        CompanionBrain b = c.brain();
        int gen = b == null ? 0 : b.generation();
        // Stale when the entry is no longer ACTIVE, when the brain lags behind, or when the entry
        // belongs to another entity UUID. A missing brain counts as generation 0, which is stale
        // once any summon has happened.
        return e.status != Status.ACTIVE || gen < e.generation
                || (e.entityId != null && !e.entityId.equals(c.getUUID()));
    }

    /** Re-saves the authoritative snapshot for the companion's owner. */
    public void snapshot(CompanionEntity c) {
        UUID owner = c.getOwnerUUID();
        // A stale duplicate must not overwrite the snapshot of the real companion.
        if (owner == null || isStale(c)) return;
        Entry e = entries.get(owner);
        if (e == null) return;
        writeSnapshot(e, c);
        setDirty();
    }

    /** Snapshots the companion and marks it dismissed, but not dead. */
    public void markDismissed(CompanionEntity c) {
        Entry e = entries.get(c.getOwnerUUID());
        if (e == null) return;
        writeSnapshot(e, c);
        e.status = Status.DISMISSED;
        // The bump makes every live copy of this companion stale, e.g. entry 4 and brain 4 become
        // entry 5 and brain 4.
        e.generation++;
        setDirty();
    }

    /** Retires the owner's companion outright with the given status. */
    public void retire(UUID owner, Status status) {
        Entry e = entries.get(owner);
        if (e == null) return;
        e.status = status;
        // Same guard as on dismiss. Any entity still alive for this owner now reads as stale.
        e.generation++;
        setDirty();
    }

    /** Marks the companion dead, dropping its items and effects from the snapshot; ignores stale duplicates. */
    public void markDead(CompanionEntity c) {
        Entry e = entries.get(c.getOwnerUUID());
        // isStale runs before the generation bump below, while the real companion still matches
        // the entry.
        if (e == null || isStale(c)) return;
        writeSnapshot(e, c);
        // The stored snapshot of a dead companion keeps no inventory, held or worn items, or
        // effects.
        e.snapshot.remove("Inventory");
        e.snapshot.remove("HandItems");
        e.snapshot.remove("ArmorItems");
        e.snapshot.remove("ActiveEffects");
        e.status = Status.DEAD;
        e.generation++;
        setDirty();
    }

    // --- sharing -----------------------------------------------------------

    /** Grant another player access to this owner's companion. */
    public boolean share(UUID owner, UUID player) {
        Entry e = entries.get(owner);
        if (e == null) return false;
        boolean added = e.shared.add(player);
        // Marked dirty even when the set did not change.
        setDirty();
        return added;
    }

    public boolean unshare(UUID owner, UUID player) {
        Entry e = entries.get(owner);
        if (e == null) return false;
        boolean removed = e.shared.remove(player);
        setDirty();
        return removed;
    }

    public boolean isSharedWith(UUID owner, UUID player) {
        Entry e = entries.get(owner);
        return e != null && e.shared.contains(player);
    }

    // --- helpers -----------------------------------------------------------

    private static void writeSnapshot(Entry e, CompanionEntity c) {
        CompoundTag tag = new CompoundTag();
        // The type id is left out, so whoever rebuilds an entity from this snapshot must supply
        // the type.
        c.saveWithoutId(tag);    // entity data without the type id
        e.snapshot = tag;
        e.dimension = c.level().dimension().location().toString();
        e.pos = c.blockPosition();
    }

    /**
     * Linear scan over all owners. Returns null when no entry points at this entity.
     */
    public @Nullable UUID ownerOfEntity(UUID entityId) {
        for (Map.Entry<UUID, Entry> en : entries.entrySet()) {
            if (entityId.equals(en.getValue().entityId)) return en.getKey();
        }
        return null;
    }

    // --- persistence -------------------------------------------------------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Version", VERSION);
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Entry> en : entries.entrySet()) {
            Entry e = en.getValue();
            CompoundTag t = new CompoundTag();
            t.putUUID("Owner", en.getKey());
            if (e.entityId != null) t.putUUID("Entity", e.entityId);
            t.putInt("Generation", e.generation);
            t.putString("Status", e.status.name());
            t.putString("Dimension", e.dimension);
            t.put("Pos", NbtUtils.writeBlockPos(e.pos));
            t.put("Snapshot", e.snapshot);
            ListTag shared = new ListTag();
            for (UUID u : e.shared) shared.add(NbtUtils.createUUID(u));
            t.put("Shared", shared);
            t.putLong("LastSummon", e.lastSummonTick);
            list.add(t);
        }
        tag.put("Entries", list);
        return tag;
    }

    public static CompanionIndex load(CompoundTag tag, HolderLookup.Provider registries) {
        CompanionIndex idx = new CompanionIndex();
        // A list holding any other type reads as empty.
        for (Tag raw : tag.getList("Entries", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) raw;
            // Entries without an owner cannot be keyed and are dropped.
            if (!t.hasUUID("Owner")) continue;
            Entry e = new Entry();
            e.entityId = t.hasUUID("Entity") ? t.getUUID("Entity") : null;
            e.generation = t.getInt("Generation");
            try {
                e.status = Status.valueOf(t.getString("Status"));
            } catch (IllegalArgumentException ex) {
                // An unknown status name loads as DISMISSED rather than ACTIVE, so such an entry
                // never counts as a live companion.
                e.status = Status.DISMISSED;
            }
            // Missing keys read as defaults: an empty dimension, generation 0, and LastSummon 0
            // rather than the Entry default.
            e.dimension = t.getString("Dimension");
            e.pos = NbtUtils.readBlockPos(t, "Pos").orElse(BlockPos.ZERO);
            e.snapshot = t.getCompound("Snapshot");
            // UUIDs are stored as int arrays.
            for (Tag u : t.getList("Shared", Tag.TAG_INT_ARRAY)) e.shared.add(NbtUtils.loadUUID(u));
            e.lastSummonTick = t.getLong("LastSummon");
            idx.entries.put(t.getUUID("Owner"), e);
        }
        return idx;
    }
}
