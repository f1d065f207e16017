package pl.weltetec.aicompanion.personality;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Holds the current set of {@link PersonalityProfile}s, built from the bundled
 * defaults plus the custom-profile directory and re-buildable at runtime.
 *
 * <p>The whole map snapshot is replaced in one volatile write; profiles that fail
 * to load are left out of the new snapshot and reported as errors.
 *
 * <p>Profiles may {@code extends} another (built-in or custom) with a
 * maximum inheritance depth of {@link #MAX_INHERITANCE_DEPTH}. Inheritance is
 * resolved by deep-merging the raw JSON of the parent into the child — every
 * field a child omits comes from its parent — and is fully applied by the time a
 * profile is validated, so a profile never points at another at runtime.
 *
 * <p>A custom profile with the id of a built-in one overrides it. Among the
 * remaining duplicates the first file to claim an id wins, and every duplicate or
 * override is surfaced in the report.
 */
public final class PersonalityRegistry {

    /** Deepest allowed inheritance chain (a profile and up to four ancestors). */
    public static final int MAX_INHERITANCE_DEPTH = 4;

    /** Outcome of a (re)load. */
    public record Report(List<String> loaded, List<PersonalityLoader.LoadError> errors,
                         List<String> notes) {
        public String summary() {
            return loaded.size() + " profiles loaded, " + errors.size() + " errors";
        }
    }

    /**
     * Replaced as a whole by build, so readers see either the old or the new snapshot and never a
     * half-built one. It is empty until the first build, so getOrDefault returns fallback() until
     * then.
     */
    private volatile Map<String, PersonalityProfile> profiles = Map.of();
    private volatile Report lastReport = new Report(List.of(), List.of(), List.of());
    private final String defaultId;

    public PersonalityRegistry(String defaultId) {
        this.defaultId = defaultId;
    }

    /**
     * Reads the built-in resources and everything in {@code customDir}, then swaps
     * in the new snapshot.
     */
    public Report reload(Path customDir) {
        List<PersonalityLoader.RawProfile> raws = new ArrayList<>();
        List<PersonalityLoader.LoadError> errors = new ArrayList<>();
        List<String> notes = new ArrayList<>();

        // Built-ins first, then custom files, so a custom file can override a built-in.
        PersonalityLoader.loadBuiltins(raws, errors);
        PersonalityLoader.loadDirectory(customDir, raws, errors);

        Report r = build(raws, errors, notes);
        lastReport = r;
        return r;
    }

    /** Builds a snapshot from already-read raws. */
    public Report build(List<PersonalityLoader.RawProfile> raws,
                 List<PersonalityLoader.LoadError> errors,
                 List<String> notes) {
        // Insertion order is file order and carries into the snapshot, so getOrDefault's last
        // resort is the first profile loaded. A custom override reuses the built-in's key and
        // keeps its position.
        Map<String, PersonalityLoader.RawProfile> byId = new LinkedHashMap<>();
        Map<String, JsonObject> migrated = new LinkedHashMap<>();

        // Pass 1 — migrate & collect by id. A custom file may override a built-in;
        // otherwise the FIRST file to claim an id wins, and any later claimant is
        // reported and skipped.
        for (PersonalityLoader.RawProfile raw : raws) {
            List<String> migNotes = new ArrayList<>();
            JsonObject m;
            try {
                // Only runtime exceptions are caught. The file is dropped, so a profile extending
                // its id later fails as extending an unknown profile.
                m = PersonalityMigrator.migrate(raw.json(), migNotes);
            } catch (RuntimeException e) {
                errors.add(new PersonalityLoader.LoadError(raw.source(),
                        "migration failed: " + e.getClass().getSimpleName()));
                continue;
            }
            migNotes.forEach(n -> notes.add(raw.source() + ": " + n));

            // A missing id, or one that is an object or array, becomes empty and fails ID.
            // Surrounding whitespace is trimmed before matching.
            String id = m.has("id") && m.get("id").isJsonPrimitive()
                    ? m.get("id").getAsString().trim() : "";
            if (!PersonalityValidator.ID.matcher(id).matches()) {
                errors.add(new PersonalityLoader.LoadError(raw.source(),
                        "missing or invalid id '" + id + "'"));
                continue;
            }
            PersonalityLoader.RawProfile existing = byId.get(id);
            if (existing != null) {
                // Only a custom file replacing a built-in counts as an override. After that, byId
                // holds the custom file, so a second custom file with the same id is a duplicate.
                // Two built-ins sharing an id are also duplicates.
                if (existing.builtin() && !raw.builtin()) {
                    notes.add(raw.source() + ": overrides built-in profile '" + id + "'");
                } else {
                    errors.add(new PersonalityLoader.LoadError(raw.source(),
                            "duplicate id '" + id + "' (already defined by " + existing.source()
                                    + "); file skipped"));
                    continue;
                }
            }
            byId.put(id, raw);
            migrated.put(id, m);
        }

        // Pass 2 — resolve inheritance, then validate. A profile whose chain fails
        // is reported as an error and simply left out of the new snapshot.
        Map<String, PersonalityProfile> out = new LinkedHashMap<>();
        // Inheritance runs on the migrated, unvalidated JSON, so a child can still resolve against
        // a parent that itself fails validation.
        for (String id : migrated.keySet()) {
            JsonObject resolved;
            try {
                // A fresh visiting set is used per root, so each profile's chain is checked on its
                // own.
                resolved = resolve(id, migrated, new HashSet<>(), 0);
            } catch (IllegalArgumentException e) {
                // Reported against the root profile's file, even when the broken link is further
                // up the chain.
                errors.add(new PersonalityLoader.LoadError(byId.get(id).source(), e.getMessage()));
                continue;
            }
            PersonalityValidator.Result res = PersonalityValidator.validate(resolved, byId.get(id).source());
            res.warnings().forEach(w -> notes.add(byId.get(id).source() + ": " + w));
            if (res.ok()) {
                out.put(id, res.profile());
            } else {
                for (String err : res.errors()) {
                    errors.add(new PersonalityLoader.LoadError(byId.get(id).source(), err));
                }
            }
        }

        // A missing default is only reported. The snapshot is still installed, and getOrDefault
        // falls back further.
        if (!out.containsKey(defaultId)) {
            errors.add(new PersonalityLoader.LoadError("registry",
                    "default profile '" + defaultId + "' is not available"));
        }

        // Replaces the previous snapshot entirely, so a profile that loaded before and fails now
        // disappears. build also appends to the caller's errors and notes lists.
        profiles = Collections.unmodifiableMap(out);
        Report r = new Report(List.copyOf(out.keySet()), List.copyOf(errors), List.copyOf(notes));
        lastReport = r;
        return r;
    }

    /**
     * Returns the fully-resolved JSON for {@code id}: the inheritance chain
     * merged parent-first, so the result is a complete self-contained profile.
     * {@code visiting} detects cycles; {@code depth} enforces the maximum chain.
     */
    private JsonObject resolve(String id, Map<String, JsonObject> all,
                               Set<String> visiting, int depth) {
        JsonObject self = all.get(id);
        if (self == null) {
            throw new IllegalArgumentException("extends unknown profile '" + id + "'");
        }
        String parent = self.has("extends") && self.get("extends").isJsonPrimitive()
                ? self.get("extends").getAsString().trim() : "";
        if (parent.isEmpty()) {
            return self;
        }
        // Checked only when a parent exists. Depths 0 to 3 may extend, so the profile at depth 4
        // must be a root. A chain of five profiles loads; a sixth link fails here.
        if (depth >= MAX_INHERITANCE_DEPTH) {
            throw new IllegalArgumentException(
                    "inheritance deeper than " + MAX_INHERITANCE_DEPTH);
        }
        // This runs after the depth check, so only loops of one to three profiles (a extends a, a
        // to b to a) are reported as cycles. Longer loops hit the depth limit first.
        if (!visiting.add(id)) {
            throw new IllegalArgumentException("inheritance cycle through '" + id + "'");
        }
        if (!all.containsKey(parent)) {
            throw new IllegalArgumentException("extends unknown profile '" + parent + "'");
        }
        // Copy first: a parent with no parent of its own comes back as the stored JSON object, and
        // removing "extends" would otherwise change it in place.
        JsonObject base = resolve(parent, all, visiting, depth + 1).deepCopy();
        base.remove("extends");
        JsonObject merged = merge(base, self);
        // merge copies the child's own "extends" back in, so it is stripped again and the resolved
        // profile names no parent.
        merged.remove("extends");
        return merged;
    }

    /**
     * Deep-merges {@code child} over {@code base}: nested objects merge key-by-key
     * (child wins), everything else — scalars, arrays, nulls — is replaced wholesale
     * by the child's value.
     */
    static JsonObject merge(JsonObject base, JsonObject child) {
        // Works on copies and changes neither argument. Example: base {voice:{speed:1.2,pitch:3},
        // traits:[a,b]} merged with child {voice:{pitch:-2}, traits:[c]} gives
        // {voice:{speed:1.2,pitch:-2}, traits:[c]}.
        JsonObject out = base.deepCopy();
        for (Map.Entry<String, JsonElement> e : child.entrySet()) {
            JsonElement existing = out.get(e.getKey());
            if (existing != null && existing.isJsonObject() && e.getValue().isJsonObject()) {
                out.add(e.getKey(), merge(existing.getAsJsonObject(), e.getValue().getAsJsonObject()));
            } else {
                // A JSON null from the child replaces the parent's value, and the validator then
                // reads that field as empty.
                out.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return out;
    }

    public Optional<PersonalityProfile> get(String id) {
        return Optional.ofNullable(profiles.get(id));
    }

    /** The requested profile, falling back to the configured default or any one profile. */
    public PersonalityProfile getOrDefault(String id) {
        PersonalityProfile p = profiles.get(id);
        if (p == null) {
            p = profiles.get(defaultId);
        }
        // The last resort is the first profile in load order, so only an empty snapshot reaches
        // fallback(). This method never returns null.
        if (p == null && !profiles.isEmpty()) {
            p = profiles.values().iterator().next();
        }
        return p != null ? p : fallback();
    }

    /**
     * Returns the unmodifiable snapshot itself. A later reload does not change a map already
     * handed out.
     */
    public Map<String, PersonalityProfile> all() {
        return profiles;
    }

    public Report lastReport() {
        return lastReport;
    }

    public String defaultId() {
        return defaultId;
    }

    /** A neutral profile used when no profile is loaded at all. */
    static PersonalityProfile fallback() {
        // Built anew on each call and never placed in the snapshot.
        return new PersonalityProfile(PersonalityProfile.CURRENT_SCHEMA, "fallback", "code", "Towarzysz", "", "pl-PL",
                List.of(), "", List.of(),
                new PersonalityProfile.Values(0.5, 0.3, 0.1, 0.5, 0.7, 0.4, 0.4, 0.4, 0.3, 0.4),
                "", "", PersonalityProfile.CombatBehavior.BALANCED,
                PersonalityProfile.ExplorationBehavior.CAREFUL,
                PersonalityProfile.SpeechLevel.RESERVED, Map.of(), List.of(), "",
                CharacterVoiceProfile.DEFAULT);
    }
}
