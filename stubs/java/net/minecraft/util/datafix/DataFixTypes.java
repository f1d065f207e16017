// Stand-in for the host game's data-fixer type marker (only the type is named by the mod).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}
