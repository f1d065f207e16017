// Stand-in for the loader's config spec: typed values with defaults, ranges and comments, read from a TOML file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
    }

    /** Reads the file (writing the defaults when it is absent); each missing or invalid value falls back to its default. */
    @Override
    public synchronized List<String> load(Path file) {
        List<String> problems = new ArrayList<>();
        if (!Files.exists(file)) {
            values.forEach(ConfigValue::reset);
            writeDefaults(file, problems);
            return problems;
        }
        CommentedConfig cfg;
        try (Reader r = Files.newBufferedReader(file)) {
            cfg = new TomlParser().parse(r);
        } catch (Exception e) {
            problems.add("cannot read " + file + " (" + e.getMessage() + "), using the defaults");
            values.forEach(ConfigValue::reset);
            return problems;
        }
        // Missing or invalid entries fall back only in memory and the file is left unchanged,
        // whereas NeoForge corrects such a file and writes it back.
        for (ConfigValue<?> v : values) {
            Object raw = cfg.get(v.path);
            if (raw == null) {
                problems.add(v.key() + " is missing, using the default " + v.defaultValue);
                v.reset();
            } else if (!v.accept(raw)) {
                problems.add(v.key() + " = " + raw + " is not valid (" + v.rule + "), using the default " + v.defaultValue);
                v.reset();
            }
        }
        return problems;
    }

    private void writeDefaults(Path file, List<String> problems) {
        CommentedConfig cfg = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        for (ConfigValue<?> v : values) {
            cfg.set(v.path, v.defaultValue);
            String c = v.comment == null ? v.rule : v.rule.isEmpty() ? v.comment : v.comment + "\n" + v.rule;
            if (!c.isEmpty()) cfg.setComment(v.path, " " + c.replace("\n", "\n "));
        }
        sectionComments.forEach((path, c) -> cfg.setComment(path, " " + c));
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer w = Files.newBufferedWriter(file)) {
                new TomlWriter().write(cfg, w);
            }
        } catch (Exception e) {
            problems.add("cannot write " + file + ": " + e.getMessage());
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V, C extends ConfigValue<V>> C add(C value) {
            values.add(value);
            return value;
        }

        public ConfigValue<String> define(String name, String def) {
            return add(new ConfigValue<>(key(name), def, take(), "", raw -> raw instanceof String s ? s : null));
        }

        public BooleanValue define(String name, boolean def) {
            return add(new BooleanValue(key(name), def, take()));
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(key(name), def, take(), min, max));
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(new DoubleValue(key(name), def, take(), min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> def,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(key(name), List.copyOf(def), take(), "", raw -> {
                if (!(raw instanceof List<?> list) || !list.stream().allMatch(elementValidator)) return null;
                @SuppressWarnings("unchecked")
                List<? extends T> copy = (List<? extends T>) List.copyOf(list);
                return copy;
            }));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, sectionComments);
        }

        private List<String> key(String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            return List.copyOf(p);
        }

        private String take() {
            String c = comment;
            comment = null;
            return c;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final String rule;
        private final Function<Object, T> converter;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, String comment, String rule, Function<Object, T> converter) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.rule = rule;
            this.converter = converter;
            // Starts at the default so get() works before any load, unlike NeoForge, whose value
            // throws until its config is loaded.
            this.value = defaultValue;
        }

        @Override
        public T get() { return value; }

        public T getDefault() { return defaultValue; }

        public List<String> getPath() { return path; }

        String key() { return String.join(".", path); }

        void reset() { value = defaultValue; }

        boolean accept(Object raw) {
            T v = converter.apply(raw);
            if (v == null) return false;
            value = v;
            return true;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def, String comment) {
            super(path, def, comment, "", raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int def, String comment, int min, int max) {
            super(path, def, comment, "Range: " + min + " ~ " + max, raw -> raw instanceof Integer || raw instanceof Long
                    ? (((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max ? ((Number) raw).intValue() : null) : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double def, String comment, double min, double max) {
            super(path, def, comment, "Range: " + min + " ~ " + max, raw -> raw instanceof Number n
                    && n.doubleValue() >= min && n.doubleValue() <= max ? n.doubleValue() : null);
        }
    }
}
