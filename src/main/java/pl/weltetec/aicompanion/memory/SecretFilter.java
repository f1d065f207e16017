package pl.weltetec.aicompanion.memory;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises text that discloses a secret (a password, token or key), so that memory never keeps it.
 */
final class SecretFilter {

    /** A secret keyword followed by its value: "password: x", "moje hasło to x", "api_key=x". */
    private static final Pattern KEYWORD_VALUE = Pattern.compile(
            "(?iu)\\b(password|passwd|passphrase|pwd|token|secret|api[ _-]?key|access[ _-]?key|private[ _-]?key"
                    + "|hasło|haslo|hasła|klucz(?:a|em)?)\\b\\s*(?:[:=]|\\bis\\b|\\bto\\b|\\bjest\\b)\\s*\\S+");

    /** Well-known key shapes. */
    private static final List<Pattern> KEY_SHAPES = List.of(
            Pattern.compile("\\bsk-[A-Za-z0-9_-]{16,}"),                         // OpenAI-style
            Pattern.compile("\\bAIza[0-9A-Za-z_-]{30,}"),                        // Google API key
            Pattern.compile("\\bgh[pousr]_[A-Za-z0-9]{20,}"),                    // GitHub token
            Pattern.compile("\\bgithub_pat_[A-Za-z0-9_]{20,}"),
            Pattern.compile("\\b(AKIA|ASIA)[0-9A-Z]{16}\\b"),                    // AWS access key id
            Pattern.compile("\\beyJ[A-Za-z0-9_-]{5,}\\.[A-Za-z0-9_-]{5,}\\.[A-Za-z0-9_-]{5,}"), // JWT
            Pattern.compile("-----BEGIN [A-Z ]*PRIVATE KEY-----"),
            Pattern.compile("(?i)\\bbearer\\s+[A-Za-z0-9._~+/=-]{8,}"));

    /** A long run of token characters, tested for a mix of letters and digits. */
    private static final Pattern OPAQUE = Pattern.compile("[A-Za-z0-9_+/=-]{24,}");

    private SecretFilter() {}

    static boolean looksSecret(String s) {
        if (s == null || s.isBlank()) return false;
        if (KEYWORD_VALUE.matcher(s).find()) return true;
        for (Pattern p : KEY_SHAPES) {
            if (p.matcher(s).find()) return true;
        }
        Matcher m = OPAQUE.matcher(s);
        while (m.find()) {
            String t = m.group();
            if (t.chars().anyMatch(Character::isDigit) && t.chars().anyMatch(Character::isLetter)) {
                return true;
            }
        }
        return false;
    }
}
