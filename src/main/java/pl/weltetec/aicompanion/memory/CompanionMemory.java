/*
 * Holds a companion's bounded memory: recent conversation turns, graded facts, named locations,
 * owner preferences, promises, discoveries and task summaries, each in its own insertion-ordered
 * collection capped by Limits. The add and set methods clip text, reject or mask input that
 * SecretFilter flags, and drop the oldest entries once a cap is passed. promptSummary renders the
 * state as sectioned text for a system prompt, while toJson and fromJson persist it. fromJson
 * replays saved entries through the same add methods, so clipping, filtering and caps apply again
 * on load. The class has no synchronization of its own.
 */
package pl.weltetec.aicompanion.memory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Per-companion durable memory (schema {@value #SCHEMA}).
 *
 * <p>Every fact carries a {@link CompanionMemory.Fact.Source Source}:
 * server-{@code OBSERVED}, {@code PLAYER_STATED} or {@code UNVERIFIED}. The
 * prompt summary keeps these grades visible, with unverified notes clearly
 * labelled.</p>
 */
public final class CompanionMemory {

    public static final int SCHEMA = 1;

    /** Entry caps. */
    public record Limits(int conversation, int facts, int locations, int preferences,
                         int promises, int discoveries, int tasks) {
        /**
         * Default caps in field order: 12 turns, 40 facts, 24 locations, 16 preferences, 8
         * promises, 30 discoveries and 20 tasks.
         */
        public static Limits defaults() {
            return new Limits(12, 40, 24, 16, 8, 30, 20);
        }
    }

    public record Fact(Fact.Source source, String text, long gameTime) {
        public enum Source { OBSERVED, PLAYER_STATED, UNVERIFIED }
    }

    public record Location(String name, String dimension, int x, int y, int z,
                           boolean verified, String note) { }

    public record Discovery(String resource, String dimension, int x, int y, int z,
                            int count, long gameTime) { }

    public record Turn(String speaker, String text, long gameTime) { }

    public record TaskSummary(String id, String description, String state, String outcome,
                              long gameTime) { }

    private final Limits limits;
    /**
     * Each deque is kept oldest first: additions go to the tail and trim removes from the head.
     */
    private final Deque<Turn> conversation = new ArrayDeque<>();
    private final Deque<Fact> facts = new ArrayDeque<>();
    /**
     * Keyed by the lowercased, stripped name; the LinkedHashMap's insertion order decides which
     * location is evicted first.
     */
    private final Map<String, Location> locations = new LinkedHashMap<>();
    /**
     * Keys are stripped and clipped to 40 characters but keep their case, unlike location keys.
     */
    private final Map<String, String> preferences = new LinkedHashMap<>();
    private final Deque<String> promises = new ArrayDeque<>();
    private final Deque<Discovery> discoveries = new ArrayDeque<>();
    private final Deque<TaskSummary> tasks = new ArrayDeque<>();

    public CompanionMemory(Limits limits) {
        this.limits = limits;
    }

    public void addTurn(String speaker, String text, long gameTime) {
        // A flagged turn is still stored, so the sequence of turns stays intact, but none of its
        // original text is kept.
        if (SecretFilter.looksSecret(text)) {
            // Keep the turn but replace its whole text.
            text = "[removed: looked like a secret]";
        }
        // Text is cut to 240 characters; clip turns a null text into an empty string.
        conversation.addLast(new Turn(speaker, clip(text, 240), gameTime));
        trim(conversation, limits.conversation());
    }

    /** Returns false if the entry was rejected (e.g. it looks like a secret). */
    public boolean addFact(Fact.Source source, String text, long gameTime) {
        // Null, blank or flagged text is refused before clipping, so the secret check sees the
        // full text.
        if (text == null || text.isBlank() || SecretFilter.looksSecret(text)) {
            return false;
        }
        String t = clip(text.strip(), 200);
        // The duplicate check compares clipped text case-insensitively. A repeated fact is removed
        // and re-added at the tail with the new source and game time. For example, "Base is north"
        // as OBSERVED followed by "base is north" as PLAYER_STATED leaves one PLAYER_STATED entry
        // at the newest position.
        facts.removeIf(f -> f.text().equalsIgnoreCase(t)); // no duplicates
        facts.addLast(new Fact(source, t, gameTime));
        trim(facts, limits.facts());
        return true;
    }

    public boolean setLocation(Location loc) {
        // The normalized key also replaces the stored name; a name that is blank after stripping,
        // or longer than 32 characters, is rejected.
        String key = loc.name().toLowerCase(Locale.ROOT).strip();
        if (key.isEmpty() || key.length() > 32 || SecretFilter.looksSecret(loc.note())) {
            return false;
        }
        // Eviction happens only for a new key at capacity. Re-putting an existing key keeps its
        // original LinkedHashMap position, so an updated location can still be the next one
        // evicted.
        if (!locations.containsKey(key) && locations.size() >= limits.locations()) {
            // Oldest out; LinkedHashMap keeps insertion order.
            locations.remove(locations.keySet().iterator().next());
        }
        locations.put(key, new Location(key, loc.dimension(), loc.x(), loc.y(), loc.z(),
                loc.verified(), clip(loc.note(), 80)));
        return true;
    }

    public boolean removeLocation(String name) {
        // Lookup and removal normalize the name the way setLocation does, so "Home " and "home"
        // reach the same entry.
        return locations.remove(name.toLowerCase(Locale.ROOT).strip()) != null;
    }

    public boolean setPreference(String key, String value) {
        if (SecretFilter.looksSecret(key) || SecretFilter.looksSecret(value)) {
            return false;
        }
        String k = clip(key.strip(), 40);
        // Same oldest-first eviction as locations, applied only when a new key would pass the cap.
        if (!preferences.containsKey(k) && preferences.size() >= limits.preferences()) {
            preferences.remove(preferences.keySet().iterator().next());
        }
        preferences.put(k, clip(value.strip(), 120));
        return true;
    }

    public boolean addPromise(String text) {
        if (text == null || text.isBlank() || SecretFilter.looksSecret(text)) {
            return false;
        }
        promises.addLast(clip(text.strip(), 160));
        trim(promises, limits.promises());
        return true;
    }

    /**
     * Discoveries are stored as given, with no secret check or clipping; only the cap applies.
     */
    public void addDiscovery(Discovery d) {
        discoveries.addLast(d);
        trim(discoveries, limits.discoveries());
    }

    public void addTask(TaskSummary t) {
        // Description and outcome are clipped to 120 and 160 characters, and clip turns a null
        // outcome into an empty string, which promptSummary relies on when it calls isEmpty.
        tasks.addLast(new TaskSummary(t.id(), clip(t.description(), 120), t.state(),
                clip(t.outcome(), 160), t.gameTime()));
        trim(tasks, limits.tasks());
    }

    public void clear() {
        conversation.clear();
        facts.clear();
        locations.clear();
        preferences.clear();
        promises.clear();
        discoveries.clear();
        tasks.clear();
    }

    public List<Turn> conversation() {
        // Accessors return unmodifiable copies, so callers cannot change memory through them.
        return List.copyOf(conversation);
    }

    public List<Fact> facts() {
        return List.copyOf(facts);
    }

    public Map<String, Location> locations() {
        // Map.copyOf does not keep the LinkedHashMap order, so the returned map's iteration order
        // is unspecified.
        return Map.copyOf(locations);
    }

    public Optional<Location> location(String name) {
        return Optional.ofNullable(locations.get(name.toLowerCase(Locale.ROOT).strip()));
    }

    public Map<String, String> preferences() {
        return Map.copyOf(preferences);
    }

    public List<String> promises() {
        return List.copyOf(promises);
    }

    public List<Discovery> discoveries() {
        return List.copyOf(discoveries);
    }

    public List<TaskSummary> tasks() {
        return List.copyOf(tasks);
    }

    /**
     * A compact, graded summary for the system prompt: unverified notes last
     * and labelled, truncated to {@code maxChars} with a marker.
     */
    public String promptSummary(int maxChars) {
        // Sections come in a fixed order: locations, the last six discoveries, the last five
        // tasks, observed facts, player-stated facts, preferences, promises, and finally
        // unverified notes. A section with no entries is left out, header included.
        StringBuilder sb = new StringBuilder();
        if (!locations.isEmpty()) {
            sb.append("Known locations (server coordinates):\n");
            locations.values().forEach(l -> sb.append("- ").append(l.name()).append(": ")
                    .append(l.dimension()).append(' ').append(l.x()).append(' ')
                    .append(l.y()).append(' ').append(l.z())
                    .append(l.verified() ? "" : " (unverified)")
                    .append(l.note().isEmpty() ? "" : " - " + l.note()).append('\n'));
        }
        if (!discoveries.isEmpty()) {
            sb.append("Confirmed discoveries:\n");
            // Newest last in storage; show the most recent few.
            List<Discovery> last = new ArrayList<>(discoveries);
            // The window starts at max(0, size - 6): with 9 discoveries it shows entries 3 to 8,
            // and with 4 it shows all of them.
            for (Discovery d : last.subList(Math.max(0, last.size() - 6), last.size())) {
                sb.append("- ").append(d.count()).append("x ").append(d.resource())
                        .append(" at ").append(d.dimension()).append(' ')
                        .append(d.x()).append(' ').append(d.y()).append(' ').append(d.z())
                        .append('\n');
            }
        }
        if (!tasks.isEmpty()) {
            sb.append("Recent tasks:\n");
            List<TaskSummary> last = new ArrayList<>(tasks);
            for (TaskSummary t : last.subList(Math.max(0, last.size() - 5), last.size())) {
                sb.append("- ").append(t.id()).append(' ').append(t.description())
                        .append(" -> ").append(t.state())
                        .append(t.outcome().isEmpty() ? "" : " (" + t.outcome() + ")")
                        .append('\n');
            }
        }
        appendFacts(sb, Fact.Source.OBSERVED, "Verified facts (observed by the server):");
        appendFacts(sb, Fact.Source.PLAYER_STATED, "Things the owner told you (true as far as you know):");
        if (!preferences.isEmpty()) {
            sb.append("Owner preferences:\n");
            preferences.forEach((k, v) -> sb.append("- ").append(k).append(": ").append(v).append('\n'));
        }
        if (!promises.isEmpty()) {
            sb.append("Promises you made:\n");
            promises.forEach(p -> sb.append("- ").append(p).append('\n'));
        }
        appendFacts(sb, Fact.Source.UNVERIFIED, "Unverified notes (your own guesses; NOT confirmed):");

        String s = sb.toString();
        // The summary is cut at maxChars and then the marker is appended, so the result can be
        // longer than maxChars by the marker's length. A 150-character summary with maxChars 100
        // returns its first 100 characters plus the marker, and the cut may fall mid-line.
        return s.length() <= maxChars ? s : s.substring(0, maxChars) + "\n[memory truncated]";
    }

    private void appendFacts(StringBuilder sb, Fact.Source src, String header) {
        // Only the ten newest facts of the given source are shown, oldest of those first.
        List<Fact> list = facts.stream().filter(f -> f.source() == src).toList();
        if (list.isEmpty()) {
            return;
        }
        sb.append(header).append('\n');
        for (Fact f : list.subList(Math.max(0, list.size() - 10), list.size())) {
            sb.append("- ").append(f.text()).append('\n');
        }
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        // These short keys are the ones fromJson reads back; renaming a key on one side only loses
        // that field on load.
        o.addProperty("schema", SCHEMA);

        JsonArray conv = new JsonArray();
        conversation.forEach(t -> {
            JsonObject j = new JsonObject();
            j.addProperty("s", t.speaker());
            j.addProperty("t", t.text());
            j.addProperty("g", t.gameTime());
            conv.add(j);
        });
        o.add("conversation", conv);

        JsonArray fa = new JsonArray();
        facts.forEach(f -> {
            JsonObject j = new JsonObject();
            j.addProperty("src", f.source().name());
            j.addProperty("t", f.text());
            j.addProperty("g", f.gameTime());
            fa.add(j);
        });
        o.add("facts", fa);

        JsonArray locs = new JsonArray();
        locations.values().forEach(l -> {
            JsonObject j = new JsonObject();
            j.addProperty("n", l.name());
            j.addProperty("d", l.dimension());
            j.addProperty("x", l.x());
            j.addProperty("y", l.y());
            j.addProperty("z", l.z());
            j.addProperty("v", l.verified());
            j.addProperty("note", l.note());
            locs.add(j);
        });
        o.add("locations", locs);

        JsonObject prefs = new JsonObject();
        preferences.forEach(prefs::addProperty);
        o.add("preferences", prefs);

        JsonArray pr = new JsonArray();
        promises.forEach(pr::add);
        o.add("promises", pr);

        JsonArray disc = new JsonArray();
        discoveries.forEach(d -> {
            JsonObject j = new JsonObject();
            j.addProperty("r", d.resource());
            j.addProperty("d", d.dimension());
            j.addProperty("x", d.x());
            j.addProperty("y", d.y());
            j.addProperty("z", d.z());
            j.addProperty("c", d.count());
            j.addProperty("g", d.gameTime());
            disc.add(j);
        });
        o.add("discoveries", disc);

        JsonArray ts = new JsonArray();
        tasks.forEach(t -> {
            JsonObject j = new JsonObject();
            j.addProperty("id", t.id());
            j.addProperty("desc", t.description());
            j.addProperty("state", t.state());
            j.addProperty("out", t.outcome());
            j.addProperty("g", t.gameTime());
            ts.add(j);
        });
        o.add("tasks", ts);
        return o;
    }

    /**
     * Lenient load: unreadable or newer-schema input yields empty memory, bad
     * entries are skipped; notes go to {@code warnings}.
     */
    public static CompanionMemory fromJson(String json, Limits limits, List<String> warnings) {
        // Every early return hands back an empty memory instead of throwing, and warnings must
        // accept additions because notes are appended to it.
        CompanionMemory m = new CompanionMemory(limits);
        if (json == null || json.isBlank()) {
            return m;
        }
        JsonObject o;
        try {
            // Valid JSON that is not an object, such as an array, makes getAsJsonObject throw
            // IllegalStateException, which is caught together with parse errors.
            o = JsonParser.parseString(json).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            warnings.add("memory unreadable, starting empty");
            return m;
        }
        // A missing schema reads as 0 and is accepted; only a number above SCHEMA is refused.
        int schema = o.has("schema") ? o.get("schema").getAsInt() : 0;
        if (schema > SCHEMA) {
            warnings.add("memory schema " + schema + " is newer than supported "
                    + SCHEMA + "; starting empty");
            return m;
        }

        for (JsonObject j : objects(o, "conversation")) {
            // Replaying through addTurn reapplies the secret mask, clipping and the conversation
            // cap, so a file saved with larger caps loses its oldest entries on load.
            m.addTurn(s(j, "s"), s(j, "t"), l(j, "g"));
        }
        for (JsonObject j : objects(o, "facts")) {
            try {
                // An unknown or missing src, read as an empty string, makes valueOf throw
                // IllegalArgumentException. Facts that addFact refuses for other reasons are
                // dropped without a warning.
                m.addFact(Fact.Source.valueOf(s(j, "src")), s(j, "t"), l(j, "g"));
            } catch (IllegalArgumentException e) {
                warnings.add("dropped fact with unknown source");
            }
        }
        for (JsonObject j : objects(o, "locations")) {
            m.setLocation(new Location(s(j, "n"), s(j, "d"), i(j, "x"), i(j, "y"), i(j, "z"),
                    j.has("v") && j.get("v").getAsBoolean(), s(j, "note")));
        }
        if (o.has("preferences") && o.get("preferences").isJsonObject()) {
            for (var e : o.getAsJsonObject("preferences").entrySet()) {
                // Only primitive preference values are kept; nested objects and arrays are skipped
                // without a warning.
                if (e.getValue().isJsonPrimitive()) {
                    m.setPreference(e.getKey(), e.getValue().getAsString());
                }
            }
        }
        if (o.has("promises") && o.get("promises").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("promises")) {
                if (e.isJsonPrimitive()) {
                    m.addPromise(e.getAsString());
                }
            }
        }
        for (JsonObject j : objects(o, "discoveries")) {
            m.addDiscovery(new Discovery(s(j, "r"), s(j, "d"), i(j, "x"), i(j, "y"), i(j, "z"),
                    i(j, "c"), l(j, "g")));
        }
        for (JsonObject j : objects(o, "tasks")) {
            m.addTask(new TaskSummary(s(j, "id"), s(j, "desc"), s(j, "state"),
                    s(j, "out"), l(j, "g")));
        }
        return m;
    }

    /**
     * Collects only the object elements of the array under key. A missing key, a non-array value
     * or non-object elements yield nothing, so the callers' loops simply run zero times.
     */
    private static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                if (e.isJsonObject()) {
                    out.add(e.getAsJsonObject());
                }
            }
        }
        return out;
    }

    private static String s(JsonObject j, String k) {
        // Absent or non-primitive values read as an empty string; a JSON null counts as
        // non-primitive.
        return j.has(k) && j.get(k).isJsonPrimitive() ? j.get(k).getAsString() : "";
    }

    private static long l(JsonObject j, String k) {
        try {
            // Absent fields and values that fail number parsing both read as 0.
            return j.has(k) ? j.get(k).getAsLong() : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static int i(JsonObject j, String k) {
        try {
            return j.has(k) ? j.get(k).getAsInt() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String clip(String s, int n) {
        if (s == null) {
            return "";
        }
        return s.length() <= n ? s : s.substring(0, n);
    }

    /**
     * Removes from the head until at most max entries remain; a max of 0 empties the deque.
     */
    private static <T> void trim(Deque<T> d, int max) {
        while (d.size() > max) {
            d.pollFirst();
        }
    }
}
