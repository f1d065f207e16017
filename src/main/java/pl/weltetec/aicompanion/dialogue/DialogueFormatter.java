package pl.weltetec.aicompanion.dialogue;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cleans and re-verifies LLM output. Generated text is never trusted: it has to
 * pass the blocked-word filter and must not invent numbers or resource ids the
 * event did not contain (a cheap, deterministic hallucination gate).
 */
public final class DialogueFormatter {

    private static final Pattern NUMBER = Pattern.compile("\\d+");
    /**
     * Matches lowercase ids only, which is why validate lowercases both the line and the facts
     * before comparing.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_]+:[a-z0-9_/]+");

    private final List<String> blockedWords;

    public DialogueFormatter(List<String> blockedWords) {
        // Blank entries are dropped because contains("") would reject every line.
        this.blockedWords = blockedWords.stream().map(s -> s.toLowerCase(Locale.ROOT)).filter(s -> !s.isBlank()).toList();
    }

    /** Strips markup, code fences, newlines, the companion's own prefix and surrounding quotes, then clamps length on a word boundary. */
    public String clean(String raw, String companionName, int maxChars) {
        String s = raw == null ? "" : raw.strip();
        // "§." removes Minecraft formatting codes (section sign plus one char). Control characters
        // become spaces so adjacent words don't fuse; the spaces are collapsed below.
        s = s.replaceAll("§.", "").replaceAll("\\p{Cntrl}", " ");
        s = s.replaceAll("```[a-z]*", "").replace("```", "");
        // Heading and quote marks only at the start, emphasis marks only around words: ids such as
        // minecraft:raw_iron, tags such as #c:ores/iron and <placeholders> stay as written.
        s = s.replaceAll("^(?:#+\\s|>\\s?)+", "").replaceAll("(?U)(?<!\\w)[*_`]+|[*_`]+(?!\\w)", "");
        s = s.replaceAll("\\s+", " ").strip();
        // Removes one leading "Name:" prefix, case-insensitively.
        if (!companionName.isEmpty() && s.regionMatches(true, 0, companionName + ":", 0, companionName.length() + 1)) {
            s = s.substring(companionName.length() + 1).strip();
        }
        // Unwraps only when both ends match, either as plain double quotes or as the „…” pair.
        if (s.length() >= 2 && ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("„") && s.endsWith("”")))) {
            s = s.substring(1, s.length() - 1).strip();
        }
        if (s.length() > maxChars) {
            int cut = s.lastIndexOf(' ', maxChars - 1);
            // Example, maxChars 10, "hello big world": the space at 9 is past half (5), so the
            // result is "hello big…". With no space past half, the hard cut at maxChars-1 plus "…"
            // is exactly maxChars long.
            s = (cut > maxChars / 2 ? s.substring(0, cut) : s.substring(0, maxChars - 1)) + "…";
        }
        return s;
    }

    /** Returns a rejection reason, or empty if the line is safe to speak. */
    public Optional<String> validate(String line, DialogueEvent ev, String companionName) {
        if (line.isBlank()) {
            return Optional.of("empty");
        }
        String lower = line.toLowerCase(Locale.ROOT);
        for (String w : blockedWords) {
            if (lower.contains(w)) {
                return Optional.of("blocked word");
            }
        }
        // every number in the line must exist in the event facts (or in the companion's own name)
        Set<String> allowedNumbers = new HashSet<>();
        for (String v : ev.facts().values()) {
            collect(NUMBER, v, allowedNumbers);
        }
        collect(NUMBER, companionName, allowedNumbers);
        Matcher m = NUMBER.matcher(line);
        while (m.find()) {
            // Comparison is by whole digit runs: a fact of "64" does not allow "164" or "064" in
            // the line.
            if (!allowedNumbers.contains(m.group())) {
                return Optional.of("invented number " + m.group());
            }
        }
        // same for resource ids: any token that looks like a namespaced id must come from the event
        Set<String> allowedIds = new HashSet<>();
        for (String v : ev.facts().values()) {
            // The companion name is not a source of allowed ids, unlike numbers.
            collect(RESOURCE_ID, v.toLowerCase(Locale.ROOT), allowedIds);
        }
        Matcher r = RESOURCE_ID.matcher(lower);
        while (r.find()) {
            if (!allowedIds.contains(r.group())) {
                return Optional.of("invented id " + r.group());
            }
        }
        return Optional.empty();
    }

    private static void collect(Pattern p, String s, Set<String> out) {
        Matcher m = p.matcher(s);
        while (m.find()) {
            out.add(m.group());
        }
    }
}
