// Stand-in for the host game's ListTag (only the members the mod calls).
package net.minecraft.nbt;

import java.util.ArrayList;

/** A list of tags that all have the same type (the first element's). */
public final class ListTag extends ArrayList<Tag> implements Tag {
    public byte getId() { return TAG_LIST; }

    /** The type id of the elements, 0 when empty. */
    byte elementType() {
        return isEmpty() ? 0 : get(0).getId();
    }

    @Override
    public boolean add(Tag t) {
        if (!isEmpty() && t.getId() != elementType())
            throw new UnsupportedOperationException("Tag type " + t.getId() + " added to a list of type " + elementType());
        return super.add(t);
    }

    public ListTag copy() {
        ListTag l = new ListTag();
        for (Tag t : this) l.add(t.copy());
        return l;
    }
}
