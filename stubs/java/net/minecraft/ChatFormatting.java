// Stand-in for the host game's ChatFormatting (only the members the mod calls).
package net.minecraft;

public enum ChatFormatting {
    RED, GOLD, WHITE, GRAY
}
