/*
 * Stand-in for NeoForge's ModConfigSpec: values defined with a default, a range for numbers and a
 * dotted path from the sections pushed around them. Comments belong to the file, which is not
 * written here. load is the host's part: it sets every value as loading the server config file
 * would, taking the file's entry or, where it is missing, unreadable or out of range, the default.
 */
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public class ModConfigSpec {
    public final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) { this.values = values; }

    public void load(Map<String, String> file) { values.values().forEach(value -> value.load(file.get(value.path))); }

    public static class Builder {
        private final List<String> sections = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        public Builder comment(String... lines) { return this; }
        public Builder push(String section) { sections.add(section); return this; }
        public Builder pop() { sections.remove(sections.size() - 1); return this; }
        public BooleanValue define(String name, boolean defaultValue) { return add(new BooleanValue(path(name), defaultValue)); }
        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max));
        }
        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max));
        }
        public ModConfigSpec build() { return new ModConfigSpec(values); }

        private String path(String name) {
            return sections.isEmpty() ? name : String.join(".", sections) + "." + name;
        }
        private <V extends ConfigValue<?>> V add(V value) { values.put(value.path, value); return value; }
    }

    public static class ConfigValue<T> {
        final String path;
        private final T defaultValue;
        private final Function<String, T> parser;
        private final Predicate<T> allowed;
        private volatile T value;

        ConfigValue(String path, T defaultValue, Function<String, T> parser, Predicate<T> allowed) {
            this.path = path; this.defaultValue = defaultValue; this.parser = parser; this.allowed = allowed;
            value = defaultValue;
        }
        /**
         * Returns the default before any load, unlike NeoForge, which throws when the config is
         * not loaded yet.
         */
        public T get() { return value; }

        void load(String text) {
            T read;
            try { read = text == null ? defaultValue : parser.apply(text.trim()); }
            catch (RuntimeException ex) { read = defaultValue; }
            value = allowed.test(read) ? read : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, text -> {
                if (!text.equals("true") && !text.equals("false")) throw new IllegalArgumentException(text);
                return text.equals("true");
            }, value -> true);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, Integer::valueOf, value -> value >= min && value <= max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue, Double::valueOf, value -> value >= min && value <= max);
        }
    }
}
