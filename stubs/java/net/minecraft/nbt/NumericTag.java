// Stand-in for the host game's numeric tags (byte, int, long, float, double), package-private here.
package net.minecraft.nbt;

record NumericTag(byte id, Number value) implements Tag {
    public byte getId() { return id; }
    public Tag copy() { return this; }

    @Override
    public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b";
            case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            default -> String.valueOf(value);
        };
    }
}
