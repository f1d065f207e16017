package pl.weltetec.aicompanion.plan;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * The allow-list of resources the companion may mine: a data-driven mapping from
 * canonical ids (or "#namespace:tag" tags) to human aliases. Entries rejected by the
 * world check are treated as unavailable.
 */
public final class ResourceCatalog {

    /** canonical id -> normalized aliases. */
    private final Map<String, List<String>> entries;
    /**
     * Decides which keys exist in the current world; every lookup result passes through it.
     */
    private final Predicate<String> worldCheck;

    public ResourceCatalog(Map<String, List<String>> entries) {
        this(entries, k -> true);
    }

    /**
     * Keys are trimmed and lower-cased and aliases normalized here, so lookups can compare them
     * directly.
     */
    private ResourceCatalog(Map<String, List<String>> entries, Predicate<String> worldCheck) {
        Map<String, List<String>> copy = new LinkedHashMap<>();
        entries.forEach((k, v) -> {
            List<String> aliases = new ArrayList<>();
            for (String a : v) aliases.add(normalize(a));
            copy.put(k.trim().toLowerCase(Locale.ROOT), List.copyOf(aliases));
        });
        this.entries = Collections.unmodifiableMap(copy);
        this.worldCheck = worldCheck;
    }

    /** Returns a catalog with the same entries whose keys must also pass the given check. */
    public ResourceCatalog withWorldCheck(Predicate<String> check) {
        // Replaces any earlier check rather than combining with it.
        return new ResourceCatalog(this.entries, check);
    }

    /**
     * Parses "key=alias1|alias2|..." lines. Blank lines are skipped; keys starting
     * with '#' like "#minecraft:logs" are tags.
     */
    public static ResourceCatalog parse(List<? extends String> lines, List<String> errors) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (String line : lines) {
            String l = line.trim();
            if (l.isEmpty()) continue;
            // Splits on the first "=" only, and a line without "=" gives a key with no aliases. A
            // repeated key replaces the earlier line.
            String[] kv = l.split("=", 2);
            String key = kv[0].trim();
            // Keys are not lower-cased first, so upper-case keys are reported as invalid.
            if (!isValidKey(key)) {
                errors.add("invalid resource key: " + key);
                continue;
            }
            List<String> aliases = new ArrayList<>();
            if (kv.length > 1) for (String a : kv[1].split("\\|")) if (!a.isBlank()) aliases.add(a.trim());
            map.put(key, aliases);
        }
        return new ResourceCatalog(map);
    }

    public static boolean isValidKey(String key) {
        // Needs lower-case namespace:path with an optional leading "#". "minecraft:iron_ore"
        // passes, but "Iron_Ore" and "iron_ore" fail.
        return key.matches("#?[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    public Map<String, List<String>> entries() { return entries; }

    /** Entries allowed in the current world (everything, until withWorldCheck is applied). */
    public Map<String, List<String>> available() {
        // Filtered afresh on each call, keeping insertion order.
        Map<String, List<String>> out = new LinkedHashMap<>();
        entries.forEach((k, v) -> { if (worldCheck.test(k)) out.put(k, v); });
        return out;
    }

    /** Maps anything a sane human (or model) might write to a catalogued key, or empty. */
    public Optional<String> canonicalize(String raw) {
        // Tries exact key, then tag without "#", then alias, then bare path suffix; the first hit
        // in insertion order wins. A hit failing the world check returns empty at once, without
        // trying later rules.
        if (raw == null || raw.isBlank()) return Optional.empty();
        String r = raw.trim().toLowerCase(Locale.ROOT);
        // exact key
        if (entries.containsKey(r)) return check(r);
        // tag written without '#': "minecraft:logs" -> "#minecraft:logs"
        if (!r.startsWith("#") && entries.containsKey("#" + r)) return check("#" + r);
        String n = normalize(raw);
        // alias exact match
        for (var e : entries.entrySet()) {
            for (String a : e.getValue()) {
                if (a.equals(n)) return check(e.getKey());
            }
        }
        // bare id without namespace: "iron_ore" -> minecraft:iron_ore
        for (String key : entries.keySet()) {
            // Matches the suffix after ":" or "/", so "logs" matches "#minecraft:logs".
            if (key.endsWith("/" + n) || key.endsWith(":" + n)) return check(key);
        }
        return Optional.empty();
    }

    /** Word-level phrase extraction for the offline rule NLU: finds an alias inside free text. */
    public Optional<String> matchInText(String text) {
        String n = normalize(text);
        // Words are scanned in text order, so the earliest matching word wins; aliases containing
        // spaces cannot match a single word.
        for (String word : n.split("[^a-z0-9_]+")) {
            if (word.length() < 3) continue;
            for (var e : entries.entrySet()) {
                for (String a : e.getValue()) {
                    // A prefix match lets plurals hit, so "diamonds" matches alias "diamond".
                    // Words and aliases under 3 chars are ignored.
                    if (a.length() >= 3 && (word.equals(a) || word.startsWith(a))) {
                        Optional<String> k = check(e.getKey());
                        // Unlike canonicalize, a key failing the world check lets the search go
                        // on.
                        if (k.isPresent()) return k;
                    }
                }
            }
        }
        return Optional.empty();
    }

    private Optional<String> check(String key) {
        return worldCheck.test(key) ? Optional.of(key) : Optional.empty();
    }

    public static String normalize(String s) {
        // ł has no Unicode decomposition, so it is mapped by hand. NFD then splits other accented
        // letters and their marks are removed, so "Złoto Żelazo" becomes "zloto zelazo".
        String lower = s.trim().toLowerCase(Locale.ROOT).replace('ł', 'l');
        return Normalizer.normalize(lower, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /** Short display name for a key: "minecraft:iron_ore" -> "iron_ore". */
    public String shortName(String key) {
        // With no separator i is -1 and the whole key is returned.
        int i = Math.max(key.lastIndexOf('/'), key.lastIndexOf(':'));
        return key.substring(i + 1);
    }
}
