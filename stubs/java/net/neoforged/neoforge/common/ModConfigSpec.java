// Stand-in for NeoForge (not the real loader): a working config spec with typed, range-checked values keyed by dotted path.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** Host-facing: the value at a dotted path, or null when there is none. */
    public ConfigValue<?> getValue(String dottedPath) {
        return values.get(dottedPath);
    }

    /**
     * Host-facing: parses {@code text} for the value at {@code dottedPath} and applies it.
     * Returns null on success, or an error message when the key is unknown or the text does not
     * parse or is out of range; on error the current value is left unchanged.
     */
    public String set(String dottedPath, String text) {
        ConfigValue<?> value = values.get(dottedPath);
        if (value == null) return "Unknown config key: " + dottedPath;
        return value.setFromString(text);
    }

    // ------------------------------------------------------------------ builder

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private boolean built;

        /** Comments are not kept: the host writes no config file. */
        public Builder comment(String... comment) {
            return this;
        }

        public Builder push(String path) {
            checkOpen();
            currentPath.addAll(split(path));
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            checkOpen();
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when only "
                        + currentPath.size() + " elements are on the stack");
            }
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        /**
         * Only boolean, int, double and enum values can be defined here; the NeoForge builder also
         * offers long ranges, lists and other value kinds, which this stub lacks.
         */
        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(fullPath(path), defaultValue));
        }

        public ModConfigSpec build() {
            checkOpen();
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Cannot build spec: unclosed section "
                        + String.join(".", currentPath) + " (missing pop())");
            }
            built = true;
            return new ModConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            checkOpen();
            String key = value.getKey();
            if (values.containsKey(key)) {
                throw new IllegalArgumentException("Config key defined twice: " + key);
            }
            values.put(key, value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return full;
        }

        private void checkOpen() {
            if (built) throw new IllegalStateException("Builder already built");
        }

        private static List<String> split(String path) {
            Objects.requireNonNull(path, "path");
            List<String> parts = Arrays.asList(path.split("\\.", -1));
            for (String p : parts) {
                if (p.isEmpty()) throw new IllegalArgumentException("Invalid config path: '" + path + "'");
            }
            return parts;
        }
    }

    // ------------------------------------------------------------------ values

    public abstract static class ConfigValue<T> {
        private final List<String> path;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = Collections.unmodifiableList(new ArrayList<>(path));
            this.value = Objects.requireNonNull(defaultValue, "defaultValue");
        }

        /**
         * Returns the default, or the last value applied through set, from construction on;
         * NeoForge's value instead throws IllegalStateException when read before its config is
         * loaded.
         */
        public T get() {
            return value;
        }

        /** Host-facing: the dotted path, e.g. {@code casings.lifetimeTicks}. */
        public String getKey() {
            return String.join(".", path);
        }

        /** Host-facing: a short description of the accepted values. */
        public abstract String describeRange();

        /** Parses and applies text; returns null on success or an error message (value unchanged). */
        String setFromString(String text) {
            if (text == null) return getKey() + ": no value given";
            T parsed;
            try {
                parsed = parse(text.trim());
            } catch (IllegalArgumentException e) {
                return getKey() + ": cannot parse '" + text + "', expected " + describeRange();
            }
            // A value that parses but falls out of range is refused and the old one kept;
            // NeoForge, when loading a config file, instead corrects such an entry back to its
            // default.
            String error = validate(parsed);
            if (error != null) return getKey() + ": " + error;
            value = parsed;
            return null;
        }

        abstract T parse(String text);

        /** Returns null when acceptable, otherwise the reason. */
        String validate(T candidate) {
            return candidate == null ? "null is not allowed" : null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }

        @Override
        public String describeRange() {
            return "true or false";
        }

        @Override
        Boolean parse(String text) {
            if (text.equalsIgnoreCase("true")) return Boolean.TRUE;
            if (text.equalsIgnoreCase("false")) return Boolean.FALSE;
            throw new IllegalArgumentException(text);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            if (min > max) throw new IllegalArgumentException("Range min must be less or equal to max");
            if (defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Default " + defaultValue + " out of range [" + min + ", " + max + "]");
            }
            this.min = min;
            this.max = max;
        }

        @Override
        public String describeRange() {
            return "an integer in [" + min + ", " + max + "]";
        }

        @Override
        Integer parse(String text) {
            return Integer.parseInt(text);
        }

        @Override
        String validate(Integer candidate) {
            if (candidate == null) return "null is not allowed";
            if (candidate < min || candidate > max) {
                return candidate + " is out of range, expected " + describeRange();
            }
            return null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            if (!(min <= max)) throw new IllegalArgumentException("Range min must be less or equal to max");
            if (!(defaultValue >= min && defaultValue <= max)) {
                throw new IllegalArgumentException("Default " + defaultValue + " out of range [" + min + ", " + max + "]");
            }
            this.min = min;
            this.max = max;
        }

        @Override
        public String describeRange() {
            return "a number in [" + min + ", " + max + "]";
        }

        @Override
        Double parse(String text) {
            // Double.parseDouble throws NumberFormatException, an IllegalArgumentException.
            return Double.parseDouble(text);
        }

        @Override
        String validate(Double candidate) {
            if (candidate == null) return "null is not allowed";
            // NaN fails both comparisons, so it is refused along with out-of-range numbers.
            if (!(candidate >= min && candidate <= max)) {
                return candidate + " is out of range, expected " + describeRange();
            }
            return null;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> enumClass;

        EnumValue(List<String> path, T defaultValue) {
            super(path, defaultValue);
            this.enumClass = defaultValue.getDeclaringClass();
        }

        @Override
        public String describeRange() {
            return "one of " + Arrays.toString(enumClass.getEnumConstants());
        }

        @Override
        T parse(String text) {
            // Names are matched ignoring case, like the loader's default enum reading.
            for (T constant : enumClass.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(text)) return constant;
            }
            throw new IllegalArgumentException(text.toUpperCase(Locale.ROOT));
        }
    }
}
