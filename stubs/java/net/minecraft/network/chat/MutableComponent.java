// Stand-in for the host game's MutableComponent (only the members the mod calls).
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

/** Literal text or a translation key with arguments, plus styles and appended siblings. */
public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static final Pattern NAME_KEY = Pattern.compile("(?:item|block|entity)\\.[a-z0-9_.-]+\\.([a-z0-9_/]+)");
    private final @Nullable String text;
    private final @Nullable String key;
    private final Object[] args;
    private final EnumSet<ChatFormatting> styles = EnumSet.noneOf(ChatFormatting.class);
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        styles.add(format);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text != null ? text : translate());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    private String translate() {
        String template = Lang.MAP.get(key);
        if (template == null) {
            Matcher m = NAME_KEY.matcher(key);
            // With no template, the stub builds a readable name for item, block and entity keys
            // and returns the key otherwise; the game returns the key itself in every such case.
            return m.matches() ? readableName(m.group(1)) : key;
        }
        Matcher m = FORMAT.matcher(template);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String value;
            if (m.group(2).equals("%")) value = "%";
            else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index outside args becomes an empty string here; the game shows the raw
                // template when a format index is out of range.
                Object a = i >= 0 && i < args.length ? args[i] : "";
                value = a instanceof Component c ? c.getString() : String.valueOf(a);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        return m.appendTail(sb).toString();
    }

    /** "raw_iron" -> "Raw Iron": the name shown for an item, block or entity key that no lang file has. */
    private static String readableName(String path) {
        StringBuilder sb = new StringBuilder();
        for (String w : path.substring(path.lastIndexOf('/') + 1).split("_")) {
            if (w.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Gives the plain text; the game's toString describes the component's structure instead.
        return getString();
    }

    /** The en_us translations of every assets/<ns>/lang/en_us.json on the class path, loaded on first use, plus the host's own lines. */
    private static final class Lang {
        private static Map<String, String> load() {
            Map<String, String> map = new HashMap<>();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = MutableComponent.class.getClassLoader();
            try {
                for (URL root : Collections.list(loader.getResources("assets"))) {
                    if (root.getProtocol().equals("jar")) {
                        JarURLConnection c = (JarURLConnection) root.openConnection();
                        c.setUseCaches(false);
                        try (JarFile jar = c.getJarFile()) {
                            for (JarEntry e : Collections.list(jar.entries()))
                                if (e.getName().matches("assets/[^/]+/lang/en_us\\.json")) read(jar.getInputStream(e), map);
                        }
                    } else {
                        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(Paths.get(root.toURI()))) {
                            for (Path ns : dirs) {
                                Path lang = ns.resolve("lang").resolve("en_us.json");
                                if (Files.isRegularFile(lang)) read(Files.newInputStream(lang), map);
                            }
                        }
                    }
                }
            } catch (IOException | URISyntaxException | RuntimeException e) {
                System.err.println("Lang files not fully read: " + e);
            }
            HOST.forEach(map::putIfAbsent);
            return map;
        }

        /**
         * The host's own lines, which no lang file on the class path holds: the death messages of the damage
         * sources the stand-in deals ("death.attack.<msgId>", and ".player" when a mob got the last hit in).
         */
        private static final Map<String, String> HOST = Map.ofEntries(
                Map.entry("death.attack.generic", "%1$s died"),
                Map.entry("death.attack.generic.player", "%1$s died while fighting %2$s"),
                Map.entry("death.attack.mob", "%1$s was killed by %2$s"),
                Map.entry("death.attack.player", "%1$s was killed by %2$s"),
                Map.entry("death.attack.indirectMagic", "%1$s was killed by magic from %2$s"),
                Map.entry("death.attack.magic", "%1$s was killed by magic"),
                Map.entry("death.attack.magic.player", "%1$s was killed by magic while fighting %2$s"),
                Map.entry("death.attack.fall", "%1$s died from a fall"),
                Map.entry("death.attack.fall.player", "%1$s died from a fall while fighting %2$s"),
                Map.entry("death.attack.lava", "%1$s died in lava"),
                Map.entry("death.attack.lava.player", "%1$s died in lava while fighting %2$s"),
                Map.entry("death.attack.inFire", "%1$s died in fire"),
                Map.entry("death.attack.inFire.player", "%1$s died in fire while fighting %2$s"),
                Map.entry("death.attack.onFire", "%1$s burned to death"),
                Map.entry("death.attack.onFire.player", "%1$s burned to death while fighting %2$s"),
                Map.entry("death.attack.hotFloor", "%1$s died on a hot floor"),
                Map.entry("death.attack.hotFloor.player", "%1$s died on a hot floor while fighting %2$s"),
                Map.entry("death.attack.cactus", "%1$s died on a cactus"),
                Map.entry("death.attack.cactus.player", "%1$s died on a cactus while fighting %2$s"),
                Map.entry("death.attack.sweetBerryBush", "%1$s died in a berry bush"),
                Map.entry("death.attack.sweetBerryBush.player", "%1$s died in a berry bush while fighting %2$s"),
                Map.entry("death.attack.outOfWorld", "%1$s fell out of the world"),
                Map.entry("death.attack.outOfWorld.player", "%1$s fell out of the world while fighting %2$s"),
                Map.entry("death.attack.lightningBolt", "%1$s was struck by lightning"),
                Map.entry("death.attack.lightningBolt.player", "%1$s was struck by lightning while fighting %2$s"));

        /** Declared after HOST, which load() reads. */
        static final Map<String, String> MAP = load();

        private static void read(InputStream in, Map<String, String> map) throws IOException {
            try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet())
                    if (e.getValue().isJsonPrimitive()) map.putIfAbsent(e.getKey(), e.getValue().getAsString());
            }
        }
    }
}
