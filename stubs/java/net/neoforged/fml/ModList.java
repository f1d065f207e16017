// Stand-in for the loader's list of loaded mods.
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    /**
     * Fixed ids, not the mods actually loaded.
     */
    private static final ModList INSTANCE = new ModList(Set.of("minecraft", "neoforge", "ai_companion", "irons_spellbooks"));
    private final Set<String> ids;

    private ModList(Set<String> ids) {
        this.ids = ids;
    }

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return ids.contains(modId); }
}
