package pl.weltetec.aicompanion.personality;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Finds personality profiles: the built-ins bundled with the mod plus optional JSON files in the
 *  config directory. Every JSON touch is defensive — one bad file is recorded and skipped, never thrown. */
public final class PersonalityLoader {

    /** Anything above this is almost certainly not a profile; refusing early also bounds a hostile file. */
    public static final long MAX_FILE_BYTES = 64 * 1024;
    /**
     * Only regular files are counted. Listing order is unspecified, so which files fall past the
     * cap is not fixed.
     */
    public static final int MAX_FILES = 100;
    /**
     * Absolute classpath path, resolved from the root rather than from this class's package.
     */
    public static final String BUILTIN_ROOT = "/ai_companion/personalities/";

    /** A raw JSON object plus where it came from. */
    public record RawProfile(String source, boolean builtin, JsonObject json) {}

    /** A profile that could not be loaded; surfaced to the operator, never fatal. */
    public record LoadError(String source, String message) {}

    private PersonalityLoader() {}

    /** The built-in ids, in canonical order, read from {@code index.json}. An unreadable index yields an
     *  empty list. */
    public static List<String> builtinIds() {
        List<String> ids = new ArrayList<>();
        // A missing, non-array or malformed index, or a non-string entry, ends reading; ids added
        // before the failure are kept.
        try (InputStream in = PersonalityLoader.class.getResourceAsStream(BUILTIN_ROOT + "index.json")) {
            if (in == null) return ids;
            JsonArray arr = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
            for (var e : arr) ids.add(e.getAsString());
        } catch (IOException | RuntimeException ignored) {
        }
        return ids;
    }

    public static void loadBuiltins(List<RawProfile> out, List<LoadError> errors) {
        for (String id : builtinIds()) {
            String path = BUILTIN_ROOT + id + ".json";
            try (InputStream in = PersonalityLoader.class.getResourceAsStream(path)) {
                // A listed id without a resource is reported, and the remaining ids still load.
                if (in == null) { errors.add(new LoadError("builtin:" + id, "missing resource " + path)); continue; }
                // getAsJsonObject throws IllegalStateException when the top level is not an
                // object, and that is reported as unreadable.
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                out.add(new RawProfile("builtin:" + id, true, o));
            } catch (IOException | JsonParseException | IllegalStateException e) {
                errors.add(new LoadError("builtin:" + id, "unreadable: " + e.getMessage()));
            }
        }
    }

    /** Loads {@code *.json} from the config directory. Only files directly in the directory are considered —
     *  {@code examples/} subdirectories are templates and must be copied up a level to take effect. */
    public static void loadDirectory(Path dir, List<RawProfile> out, List<LoadError> errors) {
        if (dir == null || !Files.isDirectory(dir)) return;
        int count = 0;
        // The glob matches names in this directory only; subdirectories such as examples/ are not
        // descended into.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path p : files) {
                if (!Files.isRegularFile(p)) continue;
                // The 101st file records one error and stops the scan.
                if (++count > MAX_FILES) {
                    errors.add(new LoadError(dir.toString(), "more than " + MAX_FILES + " profile files; rest ignored"));
                    break;
                }
                String source = "config:" + p.getFileName();
                try {
                    // Size is checked before reading, so an oversized file is never read into
                    // memory.
                    if (Files.size(p) > MAX_FILE_BYTES) {
                        errors.add(new LoadError(source, "file larger than " + MAX_FILE_BYTES + " bytes"));
                        continue;
                    }
                    JsonElement el = JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8));
                    if (!el.isJsonObject()) {
                        errors.add(new LoadError(source, "top level must be a JSON object"));
                        continue;
                    }
                    out.add(new RawProfile(source, false, el.getAsJsonObject()));
                } catch (IOException | JsonParseException e) {
                    // Undecodable UTF-8 also arrives here as an IOException. The parser message is
                    // flattened to one short line.
                    errors.add(new LoadError(source, "malformed JSON: " + oneLine(e.getMessage())));
                }
            }
        } catch (IOException e) {
            errors.add(new LoadError(dir.toString(), "cannot list directory: " + e.getMessage()));
        }
    }

    /** Copies every built-in profile into {@code examples/} and writes a README into its parent directory.
     *  Existing examples are left untouched so hand-edits survive restarts. */
    public static void writeExamples(Path examplesDir) {
        // Any IOException ends the whole method, so one failed copy also skips the later examples
        // and the README.
        try {
            Files.createDirectories(examplesDir);
            for (String id : builtinIds()) {
                Path target = examplesDir.resolve(id + ".json");
                // Existing files are skipped here because Files.copy would fail on an existing
                // target and abort the loop.
                if (Files.exists(target)) continue;
                try (InputStream in = PersonalityLoader.class.getResourceAsStream(BUILTIN_ROOT + id + ".json")) {
                    if (in != null) Files.copy(in, target);
                }
            }
            // The README goes next to examples/, not inside it.
            Path readme = examplesDir.getParent().resolve("README.txt");
            if (!Files.exists(readme)) {
                Files.writeString(readme,
                        "AI Companion personalities\n"
                                + "==========================\n"
                                + "Put custom profiles as *.json directly in this directory. Files in examples/ are\n"
                                + "NOT loaded; copy one up a level and change its \"id\" to start a new character.\n"
                                + "A file with the same id as a built-in profile overrides it.\n"
                                + "Optional \"extends\": \"<id>\" inherits every field you do not set.\n"
                                + "Reload in game: /companion personality reload\n"
                                + "Profile text is a behavioural preference for the model, never a permission.\n",
                        StandardCharsets.UTF_8);
            }
        } catch (IOException ignored) {
            // Failure to write examples is ignored.
        }
    }

    static String oneLine(String s) {
        if (s == null) return "";
        String one = s.replaceAll("\\s+", " ");
        // Whitespace runs become one space, and anything over 160 chars is cut: a 200-char message
        // becomes 160 chars plus "...".
        return one.length() > 160 ? one.substring(0, 160) + "..." : one;
    }
}
