/*
 * Lists the fixed set of skin ids a companion may use; isValid checks membership in that list
 * before loaded skins are applied.
 */
package pl.weltetec.aicompanion.entity;

import java.util.List;

/**
 * Skin catalogue.
 */
public final class CompanionSkins {

    /** The available skin ids. */
    public static final List<String> IDS = List.of("default", "wise_one", "orin", "steve", "alex");

    private CompanionSkins() {
    }

    public static boolean isValid(String id) {
        return IDS.contains(id);
    }
}
