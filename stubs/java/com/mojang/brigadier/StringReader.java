// Stand-in for the command library's input reader (a cursor over the command text).
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string, int cursor) {
        this.string = string;
        this.cursor = cursor;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public String getRemaining() { return string.substring(cursor); }

    /** Reads up to the next space (or the end). */
    public String readWord() throws CommandSyntaxException {
        int start = cursor;
        while (cursor < string.length() && string.charAt(cursor) != ' ') cursor++;
        if (start == cursor) throw new CommandSyntaxException("Expected a value at position " + start);
        return string.substring(start, cursor);
    }

    public String readRemaining() {
        String s = string.substring(cursor);
        cursor = string.length();
        return s;
    }
}
