/*
 * Wraps a String-keyed map of loosely typed values and reads them back as whatever type a caller
 * asks for. Each typed getter looks the key up once and switches on the value's runtime type.
 * Numbers are narrowed or widened and strings are parsed; any other type either throws
 * IllegalArgumentException (the OrThrow forms) or yields the caller's default (the OrDefault
 * forms). Array getters also accept a single boxed value, a boxed or primitive array, or one
 * delimited string whose optional wrapping prefix and suffix cleanse strips before splitting.
 * Every Map method passes straight to the wrapped map, so the typed setters, plain Map calls and
 * getters all share one storage.
 */
package host.anzo.commons.collection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements Map purely by delegation and holds no per-instance state besides the wrapped map, so
 * null handling, ordering and concurrency are whatever the supplied map gives.
 */
@Slf4j
public class StatsSet implements Map<String, Object> {

    /**
     * Set once and never replaced; clear and the setters change only its contents.
     */
    @NotNull
    private final Map<String, Object> internalMap;

    /**
     * Calls the factory exactly once and wraps the map it returns, so the set starts with whatever
     * that map already holds.
     */
    public StatsSet(@NotNull Supplier<Map<String, Object>> mapFactory) {
        this(mapFactory.get());
    }

    private StatsSet(@NotNull Map<String, Object> map) {
        this.internalMap = map;
    }

    /**
     * Wraps the given map without copying it, so later writes through the StatsSet show up in the
     * caller's map, and the other way round.
     */
    public static StatsSet wrap(@NotNull Map<String, Object> map) {
        return new StatsSet(map);
    }

    /**
     * Turns text such as "a=1;b=2", with splitter1 ";" and splitter2 "=", into a->"1" and b->"2",
     * storing every value as a String for the typed getters to convert later. Both splitters go to
     * String.split, so they are regular expressions, and characters such as "|" or "." must be
     * escaped.
     */
    public static StatsSet parseParams(@Nullable String params, @NotNull String splitter1, @NotNull String splitter2, @NotNull Supplier<Map<String, Object>> mapFactory) {
        Map<String, Object> map = mapFactory.get();

        if (params != null) {
            try {
                String[] args = params.split(splitter1);

                // Only the first two parts of each piece are used, so "a=1=2" stores a->"1". A
                // piece with no second part, such as "c" in "a=1;c;b=2", throws an index error
                // that ends the loop: a->"1" is kept and b is never read.
                for (var split : args)
                    map.put(split.split(splitter2)[0], split.split(splitter2)[1]);
            } catch (Exception e) {
                // The exception is logged, not rethrown, and entries put before it stay in the
                // map, so the caller always gets a StatsSet back, possibly a partial one.
                log.error("Can't parse params: {}", params, e);
            }
        }
        // Create StatsSet
        return wrap(map);
    }

    /**
     * A missing key or a null value fails. A String never fails, because Boolean.parseBoolean
     * gives true only for "true" in any letter case, so "yes" or "1" reads as false. Any other
     * type, numbers included, throws.
     */
    public boolean getBooleanOrThrow(@NotNull String key) throws IllegalArgumentException {
        var val = internalMap.get(key);
        return switch (val) {
            case null -> throw new IllegalArgumentException("Boolean value required, but not found: " + key);
            case Boolean b -> b;
            case String s -> Boolean.parseBoolean(s);
            default ->
                    throw new IllegalArgumentException("Boolean value required, but not specified: " + key + " = " + val);
        };
    }

    /**
     * Converts as getBooleanOrThrow does, but a missing key or an unsupported type such as Integer
     * 1 gives defaultValue instead of throwing.
     */
    public boolean getBooleanOrDefault(@NotNull String key, boolean defaultValue) {
        var val = internalMap.get(key);
        return switch (val) {
            case Boolean b -> b;
            case String s -> Boolean.parseBoolean(s);
            case null, default -> defaultValue;
        };
    }

    public byte getByteOrThrow(@NotNull String key) throws IllegalArgumentException {
        var val = internalMap.get(key);

        return switch (val) {
            case null -> throw new IllegalArgumentException("Byte value required, but not found: " + key);
            // Numbers are narrowed without a range check: Integer 300 reads as 44 (300 - 256), and
            // Double 1.9 reads as 1.
            case Number n -> n.byteValue();
            // isParsable checks only the format, so "1.5" or "300" passes the guard and
            // Byte.parseByte then throws NumberFormatException, itself an
            // IllegalArgumentException. A string that fails the guard, such as "abc", reaches the
            // default branch instead.
            case String s when NumberUtils.isParsable(s) -> Byte.parseByte(s);
            default ->
                    throw new IllegalArgumentException("Byte value required, but not specified: " + key + " = " + val);
        };
    }

    /**
     * Never throws for any stored value, but a Number is still narrowed, so Long 256 gives 0
     * rather than defaultValue.
     */
    public byte getByteOrDefault(@NotNull String key, byte defaultValue) {
        var val = internalMap.get(key);

        return switch (val) {
            case Number n -> n.byteValue();
            // A string that is no byte, such as "1.5" or "300", gives defaultValue.
            case String s when NumberUtils.isParsable(s) -> NumberUtils.toByte(s, defaultValue);
            case null, default -> defaultValue;
        };
    }

    /**
     * Follows getByteOrThrow's rules over the short range: Integer 70000 narrows to 4464 (70000 -
     * 65536), while the string "70000" throws NumberFormatException.
     */
    public short getShortOrThrow(@NotNull String key) throws IllegalArgumentException {
        var val = internalMap.get(key);
        return switch (val) {
            case null -> throw new IllegalArgumentException("Short value required, but not found: " + key);
            case Number n -> n.shortValue();
            case String s when NumberUtils.isParsable(s) -> Short.parseShort(s);
            default ->
                    throw new IllegalArgumentException("Short value required, but not specified: " + key + " = " + val);
        };
    }

    public short getShortOrDefault(@NotNull String key, short defaultValue) {
        var val = internalMap.get(key);
        return switch (val) {
            case Number n -> n.shortValue();
            case String s when NumberUtils.isParsable(s) -> NumberUtils.toShort(s, defaultValue);
            case null, default -> defaultValue;
        };
    }

    /**
     * Double 2.9 reads as 2 by truncation, but the string "2.9" passes isParsable and is then
     * rejected by Integer.parseInt with NumberFormatException.
     */
    public int getIntOrThrow(@NotNull String key) throws IllegalArgumentException {
        var val = internalMap.get(key);
        return switch (val) {
            case null -> throw new IllegalArgumentException("Integer value required, but not found: " + key);
            case Number n -> n.intValue();
            case String s when NumberUtils.isParsable(s) -> Integer.parseInt(s);
            default ->
                    throw new IllegalArgumentException("Integer value required, but not specified: " + key + " = " + val);
        };
    }

    /**
     * NumberUtils.toInt returns defaultValue when parsing fails, so "2.9" or "2147483648" gives
     * defaultValue, while a stored Double 2.9 gives 2.
     */
    public int getIntOrDefault(@NotNull String key, int defaultValue) {
        var val = internalMap.get(key);
        return switch (val) {
            case Number n -> n.intValue();
            case String s when NumberUtils.isParsable(s) -> NumberUtils.toInt(s, defaultValue);
            case null, default -> defaultValue;
        };
    }

    public long getLongOrThrow(@NotNull String key) throws IllegalArgumentException {
        var val = internalMap.get(key);
        return switch (val) {
            case null -> throw new IllegalArgumentException("Long value required, but not found: " + key);
            case Number n -> n.longValue();
            case String s when NumberUtils.isParsable(s) -> Long.parseLong(s);
            default ->
                    throw new IllegalArgumentException("Long value required, but not specified: " + key + " = " + val);
        };
    }

    public long getLongOrDefault(@NotNull String key, long defaultValue) {
        var val = internalMap.get(key);
        return switch (val) {
            case Number n -> n.longValue();
            case String s when NumberUtils.isParsable(s) -> NumberUtils.toLong(s, defaultValue);
            case null, default -> defaultValue;
        };
    }

    /**
     * Unlike the integral forms, decimal strings such as "1.5" parse here, and a stored Double is
     * narrowed to the nearest float.
     */
    public float getFloatOrThrow(@NotNull String key) throws IllegalArgumentException {
        var val = internalMap.get(key);
        return switch (val) {
            case null -> throw new IllegalArgumentException("Float value required, but not found: " + key);
            case Number n -> n.floatValue();
            case String s when NumberUtils.isParsable(s) -> Float.parseFloat(s);
            default ->
                    throw new IllegalArgumentException("Float value required, but not specified: " + key + " = " + val);
        };
    }

    public float getFloatOrDefault(@NotNull String key, float defaultValue) {
        var val = internalMap.get(key);
        return switch (val) {
            case Number n -> n.floatValue();
            // Unlike the integral getters, a well-formed decimal string such as "1.5" converts
            // here instead of falling back to defaultValue.
            case String s when NumberUtils.isParsable(s) -> Float.parseFloat(s);
            case null, default -> defaultValue;
        };
    }

    public double getDoubleOrThrow(@NotNull String key) throws IllegalArgumentException {
        var val = internalMap.get(key);
        return switch (val) {
            case null -> throw new IllegalArgumentException("Double value required, but not found: " + key);
            case Number n -> n.doubleValue();
            case String s when NumberUtils.isParsable(s) -> Double.parseDouble(s);
            default ->
                    throw new IllegalArgumentException("Double value required, but not specified: " + key + " = " + val);
        };
    }

    public double getDoubleOrDefault(@NotNull String key, double defaultValue) {
        var val = internalMap.get(key);
        return switch (val) {
            case Number n -> n.doubleValue();
            case String s when NumberUtils.isParsable(s) -> Double.parseDouble(s);
            case null, default -> defaultValue;
        };
    }

    /**
     * Only a missing key or a null value throws; any other object becomes text through
     * String.valueOf, so Integer 5 reads as "5" and an enum constant as its toString text.
     */
    @NotNull
    public String getStringOrThrow(@NotNull String key) throws IllegalArgumentException {
        var val = internalMap.get(key);
        return switch (val) {
            case null -> throw new IllegalArgumentException("String value required, but not found: " + key);
            case String s -> s;
            default -> String.valueOf(val);
        };
    }

    /**
     * With a null defaultValue, a missing key gives null; present values convert as in
     * getStringOrThrow.
     */
    @Nullable
    public String getStringOrDefault(@NotNull String key, @Nullable String defaultValue) {
        var val = internalMap.get(key);
        return switch (val) {
            case null -> defaultValue;
            case String s -> s;
            default -> String.valueOf(val);
        };
    }

    /**
     * The isEnum check runs before the lookup, so a bad class fails even when the key is missing.
     * A String must match a constant name exactly, letter case included; an unknown name makes
     * Enum.valueOf throw IllegalArgumentException, and no start or end wrapper is stripped here.
     */
    @NotNull
    public <T extends Enum<T>> T getEnumOrThrow(@NotNull String key, @NotNull Class<T> enumClass) throws IllegalArgumentException {
        if (!enumClass.isEnum())
            throw new IllegalArgumentException("Invalid enum class: " + enumClass);

        var val = internalMap.get(key);
        return switch (val) {
            case Object o when enumClass.isInstance(o) -> enumClass.cast(o);
            case String s -> Enum.valueOf(enumClass, s);
            // Any other type, such as an Integer ordinal, gets the same not-found message as a
            // missing key.
            case null, default ->
                    throw new IllegalArgumentException("Enum value of type " + enumClass.getName() + " required, but not found: " + key);
        };
    }

    /**
     * Strings go through cleanse first, so with start "[" and end "]" the text "[FIRE]" looks up
     * FIRE. An unknown name gives defaultValue through EnumUtils.getEnum instead of throwing; only
     * a non-enum class throws.
     */
    @Nullable
    public <T extends Enum<T>> T getEnumOrDefault(@NotNull String key, @NotNull Class<T> enumClass, @Nullable T defaultValue, @Nullable String start, @Nullable String end) {
        if (!enumClass.isEnum())
            throw new IllegalArgumentException("Invalid enum class: " + enumClass);

        var val = internalMap.get(key);
        return switch (val) {
            case Object o when enumClass.isInstance(o) -> enumClass.cast(o);
            case String s -> EnumUtils.getEnum(enumClass, cleanse(s, start, end), defaultValue);
            case null, default -> defaultValue;
        };
    }

    @Nullable
    public Object getRawObject(@NotNull String key) {
        return internalMap.get(key);
    }

    /**
     * No conversion is tried: the stored object must already pass isInstance, so subclasses and
     * interface implementations match.
     */
    @NotNull
    public <A> A getObjectOrThrow(@NotNull String key, @NotNull Class<A> type) throws IllegalArgumentException {
        var val = internalMap.get(key);
        return switch (val) {
            case null -> throw new IllegalArgumentException("Object value required, but not found: " + key);
            case Object o when type.isInstance(o) -> type.cast(o);
            default -> throw new IllegalArgumentException("Object value required, but not specified: " + key + " = " + val);
        };
    }

    /**
     * A stored value of the wrong type is treated like a missing key and gives defaultValue.
     */
    @Nullable
    public <A> A getObjectOrDefault(@NotNull String key, @NotNull Class<A> type, @Nullable A defaultValue) {
        var val = internalMap.get(key);
        return switch (val) {
            case Object o when type.isInstance(o) -> type.cast(o);
            case null, default -> defaultValue;
        };
    }


    /**
     * Each split piece goes through Boolean.parseBoolean and never fails: "[true,x]" with splitOn
     * ",", start "[" and end "]" gives {true, false}, and an empty string gives {false}, since
     * splitting "" yields one empty piece.
     */
    public boolean @NotNull [] getParsedBooleanArrayOrThrow(@NotNull String key, @NotNull String splitOn, @Nullable String start, @Nullable String end) throws IllegalArgumentException {
        var val = internalMap.get(key);
        return switch (val) {
            case null -> throw new IllegalArgumentException("Boolean value required, but not found: " + key);
            // A stored primitive array is returned as it is, so writing into the result changes
            // the value kept in the map.
            case boolean[] v -> v;
            case Boolean[] v -> ArrayUtils.toPrimitive(v);
            case Boolean v -> new boolean[]{v};
            case String s -> ArrayUtils.toPrimitive(Arrays.stream(cleanse(s, start, end).split(splitOn)).map(Boolean::parseBoolean).toArray(Boolean[]::new));
            default ->
                    throw new IllegalArgumentException("Boolean value required, but not specified: " + key + " = " + val);
        };
    }

    /**
     * Takes no separator, so each character of the cleansed string becomes one element: "[abc]"
     * with start "[" and end "]" gives {'a','b','c'}, and an empty string gives an empty array.
     */
    public char @NotNull [] getParsedCharArrayOrThrow(@NotNull String key, @Nullable String start, @Nullable String end) throws IllegalArgumentException {
        var val = internalMap.get(key);
        return switch (val) {
            case null -> throw new IllegalArgumentException("Character value required, but not found: " + key);
            case char[] v -> v;
            case Character[] v -> ArrayUtils.toPrimitive(v);
            case Character v -> new char[]{v};
            case String s -> cleanse(s, start, end).toCharArray();
            default ->
                    throw new IllegalArgumentException("Character value required, but not specified: " + key + " = " + val);
        };
    }

    /**
     * Each piece must fit the byte range and be a plain integer, or Byte.parseByte throws
     * NumberFormatException. A stored Integer is not accepted here, unlike in getByteOrThrow.
     */
    public byte @NotNull [] getParsedByteArrayOrThrow(@NotNull String key, @NotNull String splitOn, @Nullable String start, @Nullable String end) throws IllegalArgumentException {
        var val = internalMap.get(key);
        return switch (val) {
            case null -> throw new IllegalArgumentException("Byte value required, but not found: " + key);
            case byte[] v -> v;
            case Byte[] v -> ArrayUtils.toPrimitive(v);
            case Byte v -> new byte[]{v};
            case String s -> ArrayUtils.toPrimitive(Arrays.stream(cleanse(s, start, end).split(splitOn)).map(Byte::parseByte).toArray(Byte[]::new));
            default -> throw new IllegalArgumentException("Byte value required, but not specified: " + key + " = " + val);
        };
    }

    public short @NotNull [] getParsedShortArrayOrThrow(@NotNull String key, @NotNull String splitOn, @Nullable String start, @Nullable String end) throws IllegalArgumentException {
        var val = internalMap.get(key);
        return switch (val) {
            case null -> throw new IllegalArgumentException("Short value required, but not found: " + key);
            case short[] v -> v;
            case Short[] v -> ArrayUtils.toPrimitive(v);
            case Short v -> new short[]{v};
            case String s -> ArrayUtils.toPrimitive(Arrays.stream(cleanse(s, start, end).split(splitOn)).map(Short::parseShort).toArray(Short[]::new));
            default -> throw new IllegalArgumentException("Short value required, but not specified: " + key + " = " + val);
        };
    }

    /**
     * Pieces are not screened by isParsable: "1, 2" split on "," leaves " 2", which
     * Integer.parseInt rejects. An empty string also throws, because it splits into one empty
     * piece.
     */
    public int @NotNull [] getParsedIntArrayOrThrow(@NotNull String key, @NotNull String splitOn, @Nullable String start, @Nullable String end) throws IllegalArgumentException {
        var val = internalMap.get(key);
        return switch (val) {
            case null -> throw new IllegalArgumentException("Integer value required, but not found: " + key);
            case int[] v -> v;
            case Integer[] v -> ArrayUtils.toPrimitive(v);
            case Integer v -> new int[]{v};
            case String s -> Arrays.stream(cleanse(s, start, end).split(splitOn)).mapToInt(Integer::parseInt).toArray();
            default ->
                    throw new IllegalArgumentException("Integer value required, but not specified: " + key + " = " + val);
        };
    }

    public long @NotNull [] getParsedLongArrayOrThrow(@NotNull String key, @NotNull String splitOn, @Nullable String start, @Nullable String end) throws IllegalArgumentException {
        var val = internalMap.get(key);
        return switch (val) {
            case null -> throw new IllegalArgumentException("Long value required, but not found: " + key);
            case long[] v -> v;
            case Long[] v -> ArrayUtils.toPrimitive(v);
            case Long v -> new long[]{v};
            case String s -> Arrays.stream(cleanse(s, start, end).split(splitOn)).mapToLong(Long::parseLong).toArray();
            default -> throw new IllegalArgumentException("Long value required, but not specified: " + key + " = " + val);
        };
    }

    public float @NotNull [] getParsedFloatArrayOrThrow(@NotNull String key, @NotNull String splitOn, @Nullable String start, @Nullable String end) throws IllegalArgumentException {
        var val = internalMap.get(key);
        return switch (val) {
            case null -> throw new IllegalArgumentException("Float value required, but not found: " + key);
            case float[] v -> v;
            case Float[] v -> ArrayUtils.toPrimitive(v);
            case Float v -> new float[]{v};
            case String s -> ArrayUtils.toPrimitive(Arrays.stream(cleanse(s, start, end).split(splitOn)).map(Float::parseFloat).toArray(Float[]::new));
            default -> throw new IllegalArgumentException("Float value required, but not specified: " + key + " = " + val);
        };
    }

    /**
     * A stored Float or Integer is not widened here; only Double, Double[], double[] or a String
     * match, and any other type throws.
     */
    public double @NotNull [] getParsedDoubleArrayOrThrow(@NotNull String key, @NotNull String splitOn, @Nullable String start, @Nullable String end) throws IllegalArgumentException {
        var val = internalMap.get(key);
        return switch (val) {
            case null -> throw new IllegalArgumentException("Double value required, but not found: " + key);
            case double[] v -> v;
            case Double[] v -> ArrayUtils.toPrimitive(v);
            case Double v -> new double[]{v};
            case String s -> Arrays.stream(cleanse(s, start, end).split(splitOn)).mapToDouble(Double::parseDouble).toArray();
            default -> throw new IllegalArgumentException("Double value required, but not specified: " + key + " = " + val);
        };
    }

    /**
     * A null value is ignored instead of being stored or removing the key, so any earlier value
     * under that key stays.
     */
    public void putObject(@NotNull String key, @Nullable Object value) {
        if (value == null) return;
        this.internalMap.put(key, value);
    }

    /**
     * Stores the shared Boolean constants, which the getters' Boolean case returns directly.
     */
    public void putBoolean(@NotNull String key, boolean value) {
        this.internalMap.put(key, value ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * The primitive setters autobox, so the stored Byte, Short, Integer, Long, Float or Double is
     * read back through the Number case of the numeric getters and the matching boxed case of the
     * array getters.
     */
    public void putByte(@NotNull String key, byte value) {
        this.internalMap.put(key, value);
    }

    public void putShort(@NotNull String key, short value) {
        this.internalMap.put(key, value);
    }

    public void putInt(@NotNull String key, int value) {
        this.internalMap.put(key, value);
    }

    public void putLong(@NotNull String key, long value) {
        this.internalMap.put(key, value);
    }

    public void putFloat(@NotNull String key, float value) {
        this.internalMap.put(key, value);
    }

    public void putDouble(@NotNull String key, double value) {
        this.internalMap.put(key, value);
    }

    public void putString(@NotNull String key, @Nullable String value) {
        if (value == null) return;
        this.internalMap.put(key, value);
    }

    /**
     * Stores the constant itself, which the enum getters return directly when asked for that same
     * enum class.
     */
    public void putEnum(@NotNull String key, @Nullable Enum<?> value) {
        if (value == null) return;
        this.internalMap.put(key, value);
    }


    /**
     * Prints the wrapped map's own toString inside a fixed label.
     */
    @Override
    public String toString() {
        return "MultiTypesMap{" +
                "wrapped=" + this.internalMap +
                '}';
    }


    /**
     * The views returned here and by values and entrySet come from the wrapped map, so removing
     * through them removes from this set.
     */
    @Override
    public @NotNull Set<String> keySet() {
        return this.internalMap.keySet();
    }

    @Override
    public @NotNull Collection<Object> values() {
        return this.internalMap.values();
    }

    @Override
    public @NotNull Set<Entry<String, Object>> entrySet() {
        return this.internalMap.entrySet();
    }

    @Override
    public void clear() {
        this.internalMap.clear();
    }

    @Override
    public int size() {
        return this.internalMap.size();
    }

    @Override
    public boolean isEmpty() {
        return this.internalMap.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return this.internalMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return this.internalMap.containsValue(value);
    }

    @Override
    public @Nullable Object get(Object key) {
        return this.internalMap.get(key);
    }

    /**
     * Unlike putObject, the plain Map put passes a null value on, so whether null is stored or
     * rejected depends on the wrapped map.
     */
    @Override
    public @Nullable Object put(String key, Object value) {
        return this.internalMap.put(key, value);
    }

    @Override
    public void putAll(@NotNull Map<? extends String, ?> map) {
        // Returns early for an empty map or one whose entries already equal this one's, since
        // putAll would leave the contents equal either way; Objects.equals compares entries, not
        // identity.
        if (Objects.equals(this.internalMap, map) || map.isEmpty()) return;
        this.internalMap.putAll(map);
    }

    @Override
    public Object remove(Object key) {
        return this.internalMap.remove(key);
    }

    @Override
    public Object getOrDefault(Object key, Object defaultValue) {
        return this.internalMap.getOrDefault(key, defaultValue);
    }

    @Override
    public void forEach(BiConsumer<? super String, ? super Object> action) {
        this.internalMap.forEach(action);
    }

    @Override
    public void replaceAll(BiFunction<? super String, ? super Object, ?> function) {
        this.internalMap.replaceAll(function);
    }

    @Override
    public @Nullable Object putIfAbsent(String key, Object value) {
        return this.internalMap.putIfAbsent(key, value);
    }

    @Override
    public boolean remove(Object key, Object value) {
        return this.internalMap.remove(key, value);
    }

    @Override
    public boolean replace(String key, Object oldValue, Object newValue) {
        return this.internalMap.replace(key, oldValue, newValue);
    }

    @Override
    public @Nullable Object replace(String key, Object value) {
        return this.internalMap.replace(key, value);
    }

    @Override
    public Object computeIfAbsent(String key, @NotNull Function<? super String, ?> mappingFunction) {
        return this.internalMap.computeIfAbsent(key, mappingFunction);
    }

    @Override
    public Object computeIfPresent(String key, @NotNull BiFunction<? super String, ? super Object, ?> remappingFunction) {
        return this.internalMap.computeIfPresent(key, remappingFunction);
    }

    @Override
    public Object compute(String key, @NotNull BiFunction<? super String, ? super @Nullable Object, ?> remappingFunction) {
        return this.internalMap.compute(key, remappingFunction);
    }

    @Override
    public Object merge(String key, @NotNull Object value, @NotNull BiFunction<? super Object, ? super Object, ?> remappingFunction) {
        return this.internalMap.merge(key, value, remappingFunction);
    }

    /**
     * Strips start from the front and end from the back only when both are non-null and both
     * match, so "[1,2]" with "[" and "]" becomes "1,2". "[1,2" or a null start comes back
     * unchanged, and a null string comes back null.
     */
    private static String cleanse(String string, String start, String end) {
        if (string != null && start != null && end != null && string.startsWith(start) && string.endsWith(end)) {
            string = string.substring(start.length(), string.length() - end.length());
        }
        return string;
    }
}
