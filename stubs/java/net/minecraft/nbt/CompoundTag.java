// Stand-in for the host game's CompoundTag (only the members the mod calls).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;

/** Named tags; a getter for a missing key or a key of another type returns 0, "", false or an empty tag. */
public final class CompoundTag implements Tag {
    /**
     * The stub keeps keys in insertion order for toString and writing; the game's compound is
     * backed by a HashMap, so its key order is not fixed.
     */
    final Map<String, Tag> tags = new LinkedHashMap<>();

    public byte getId() { return TAG_COMPOUND; }

    @Nullable
    public Tag put(String key, Tag value) {
        return tags.put(key, Objects.requireNonNull(value, key));
    }

    public void putString(String key, String value) { put(key, new StringTag(Objects.requireNonNull(value, key))); }
    public void putInt(String key, int value) { put(key, new NumericTag(TAG_INT, value)); }
    public void putLong(String key, long value) { put(key, new NumericTag(TAG_LONG, value)); }
    public void putFloat(String key, float value) { put(key, new NumericTag(TAG_FLOAT, value)); }
    public void putDouble(String key, double value) { put(key, new NumericTag(TAG_DOUBLE, value)); }
    public void putBoolean(String key, boolean value) { put(key, new NumericTag(TAG_BYTE, (byte) (value ? 1 : 0))); }
    public void putUUID(String key, UUID value) { put(key, NbtUtils.createUUID(value)); }

    public boolean contains(String key) { return tags.containsKey(key); }
    public void remove(String key) { tags.remove(key); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public Set<String> getAllKeys() { return tags.keySet(); }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag a && a.data.length == 4;
    }

    public UUID getUUID(String key) {
        Tag t = tags.get(key);
        if (t == null) throw new IllegalArgumentException("No UUID under key " + key);
        return NbtUtils.loadUUID(t);
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag n ? n.value() : 0;
    }

    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public float getFloat(String key) { return number(key).floatValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }
    public boolean getBoolean(String key) { return number(key).byteValue() != 0; }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag s ? s.value() : "";
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under key when its elements have the given type id (an empty stored list always matches). */
    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == elementType)) return l;
        return new ListTag();
    }

    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        // Keys are printed bare here, even where the game's text form would quote them.
        tags.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(v));
        return sb.append('}').toString();
    }
}
