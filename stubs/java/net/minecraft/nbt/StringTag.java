// Stand-in for the host game's StringTag, package-private here.
package net.minecraft.nbt;

record StringTag(String value) implements Tag {
    public byte getId() { return TAG_STRING; }
    public Tag copy() { return this; }

    @Override
    public String toString() {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
