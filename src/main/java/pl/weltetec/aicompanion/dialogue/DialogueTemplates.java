/*
 * Loads per-language tables of event lines from bundled JSON and turns a dialogue event into one
 * chat line. loadBuiltin passes each resource to put, which builds an enum-keyed table for that
 * language code. render picks a table by the profile's language, falling back to the English
 * table. It then chooses lines with pick and substitutes event facts with fill. One
 * caller-supplied random source drives both line choice and the fifty-percent prefix decision, so
 * a fixed supplier gives repeatable output.
 */
package pl.weltetec.aicompanion.dialogue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.weltetec.aicompanion.personality.PersonalityProfile;

/** Renders events into one chat line: personality lines where they fit, factual
 *  template lines where they carry information, in the profile's language. */
public final class DialogueTemplates {

    /**
     * Matches names made of lowercase letters and underscores inside braces, such as {item}.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([a-z_]+)}");
    private final Map<String, Map<DialogueEventType, List<String>>> byLanguage = new HashMap<>();

    public static DialogueTemplates loadBuiltin() {
        DialogueTemplates t = new DialogueTemplates();
        for (String lang : List.of("pl", "en")) {
            try (InputStream in = DialogueTemplates.class.getResourceAsStream(
                    "/ai_companion/dialogue/templates_" + lang + ".json")) {
                // A missing resource skips that language, and any parse failure is swallowed, so a
                // broken file leaves that language absent rather than failing the load.
                if (in == null) continue;
                JsonObject o = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                t.put(lang, o);
            } catch (Exception ignored) {
            }
        }
        return t;
    }

    public void put(String lang, JsonObject o) {
        Map<DialogueEventType, List<String>> m = new EnumMap<>(DialogueEventType.class);
        for (var e : o.entrySet()) {
            try {
                // A key that is not an enum constant name, or a value that is not an array, throws
                // and drops only that entry.
                DialogueEventType type = DialogueEventType.valueOf(e.getKey());
                List<String> lines = new ArrayList<>();
                for (JsonElement el : e.getValue().getAsJsonArray()) lines.add(el.getAsString());
                m.put(type, lines);
            } catch (IllegalArgumentException | IllegalStateException ignored) {
            }
        }
        // Calling put again with the same code replaces that language's whole table.
        byLanguage.put(lang, m);
    }

    /** Compose one line: factual payload via its template, with a personality
     *  prefix woven in some of the time. */
    public String render(DialogueEvent ev, PersonalityProfile profile, DoubleSupplier random) {
        // Only the first two characters count, so "EN_us" and "en" select the same table.
        String lang = profile.language().toLowerCase(Locale.ROOT).substring(0, 2);
        Map<DialogueEventType, List<String>> m =
                byLanguage.getOrDefault(lang, byLanguage.getOrDefault("en", Map.of()));
        List<String> candidates = m.getOrDefault(ev.type(), List.of());
        List<String> personal = profile.linesFor(ev.type().category);
        String base = candidates.isEmpty() ? "" : fill(pick(candidates, random), ev.facts());
        // Templates with {placeholders} carry facts; templates without them are flavor.
        boolean factual = !candidates.isEmpty() &&
                candidates.stream().anyMatch(s -> PLACEHOLDER.matcher(s).find());
        // Non-factual events prefer personality lines; factual ones get a
        // personality prefix half of the time.
        if (!personal.isEmpty() && (!factual || base.isEmpty())) {
            String line = fill(pick(personal, random), ev.facts());
            // A personality line that still holds an unresolved placeholder is dropped, and the
            // factual paths below are tried instead.
            if (!line.contains("{")) return line;
        }
        if (!personal.isEmpty() && factual && random.getAsDouble() < 0.5) {
            String flavour = fill(pick(personal, random), ev.facts());
            if (!flavour.contains("{") && flavour.length() < 60)
                return flavour + " " + base;
        }
        if (!base.isEmpty()) return base;
        // Used only when there is neither a template nor a usable personality line: a type named
        // FOO_BAR yields "foo bar".
        return ev.type().name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private static String pick(List<String> l, DoubleSupplier random) {
        // Values outside 0 to just under 1 are clamped: with three lines, 1.0 gives index 3, which
        // is clamped to 2.
        int i = (int) Math.floor(random.getAsDouble() * l.size());
        return l.get(Math.max(0, Math.min(l.size() - 1, i)));
    }

    static String fill(String template, Map<String, String> facts) {
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = facts.get(m.group(1));
            // An unknown key is written back as {key} so the bracket step can find it.
            // quoteReplacement keeps $ or \ in fact values from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "{" + m.group(1) + "}" : v));
        }
        // For example, "Found {item}[ at {place}]" with only item=torch becomes "Found torch".
        m.appendTail(sb);
        // Optional [segments] drop out entirely when their placeholder did not resolve.
        return sb.toString()
                .replaceAll("\\[[^\\]]*\\{[a-z_]+}[^\\]]*]", "")
                .replace("[", "").replace("]", "")
                .replaceAll("\\s+", " ").strip();
    }
}
