/*
 * Random helpers built on the current thread's ThreadLocalRandom: signed bounded numbers,
 * inclusive integer ranges, percentage rolls, uniform picks from arrays, lists, collections and
 * enums, and weighted picks without replacement. The range and pick helpers all funnel through the
 * single-bound get overloads, which return 0 for a bound of 0. A deterministic tick-based value
 * and secure random strings are also offered.
 */
package host.anzo.commons.utils;

import host.anzo.commons.model.RouletteRandomEntry;
import host.anzo.commons.text.RandomNameGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.RandomStringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Rnd {

    public static double get() {
        return ThreadLocalRandom.current().nextDouble();
    }

    /**
     * For n > 0 the result is in [0, n), and for n < 0 it is in (n, 0]. With n ==
     * Integer.MIN_VALUE, Math.abs stays negative and nextInt throws IllegalArgumentException.
     */
    public static int get(int n) {
        if (n == 0) {
            return 0;
        }
        int sign = n > 0 ? 1 : -1;
        return sign * ThreadLocalRandom.current().nextInt(Math.abs(n));
    }

    public static long get(long n) {
        if (n == 0L) {
            return 0L;
        }
        int sign = n > 0L ? 1 : -1;
        // Scales a double in [0, 1) by |n| and truncates. For very large n, the double's precision
        // limits which values can occur.
        return sign * (long) (ThreadLocalRandom.current().nextDouble() * Math.abs(n));
    }

    public static double get(double n) {
        if (n == 0.0D) {
            return 0.0D;
        }
        int sign = n > 0.0D ? 1 : -1;
        return sign * (ThreadLocalRandom.current().nextDouble() * Math.abs(n));
    }

    public static float get(float n) {
        if (n == 0.0F) {
            return 0.0F;
        }
        int sign = n > 0.0F ? 1 : -1;
        return sign * (ThreadLocalRandom.current().nextFloat() * Math.abs(n));
    }

    public static int get(int min, int max) {
        // Both ends are inclusive: get(3, 5) is 3 + get(3), so the result is in 3..5. If max is
        // less than min, get receives a bound of 0 or below: get(5, 3) calls get(-1), which
        // returns 0, so the result is 5.
        return min + get(max - min + 1);
    }

    public static long get(long min, long max) {
        return min + get(max - min + 1L);
    }

    public static float get(float min, float max) {
        // Unlike the integer version, the upper end is exclusive, so the result lies in [min,
        // max).
        return min + get(max - min);
    }

    public static double get(double min, double max) {
        return min + get(max - min);
    }

    public static int nextInt() {
        return ThreadLocalRandom.current().nextInt();
    }

    public static double nextDouble() {
        return ThreadLocalRandom.current().nextDouble();
    }

    public static double nextGaussian() {
        return ThreadLocalRandom.current().nextGaussian();
    }

    public static boolean nextBoolean() {
        return ThreadLocalRandom.current().nextBoolean();
    }

    public static byte[] nextBytes(final byte[] bytes) {
        ThreadLocalRandom.current().nextBytes(bytes);
        return bytes;
    }

    public static boolean getChance(int chance) {
        // Values below 1 always fail and values above 99 always succeed. Otherwise a roll in 1..99
        // is compared against chance, so chance 50 succeeds with probability 50/99, not one half.
        return (chance >= 1) && ((chance > 99) || (ThreadLocalRandom.current().nextInt(99) + 1 <= chance));
    }

    public static boolean getChance(double chance) {
        // chance is a percentage compared against a roll in [0, 100). A chance of 0 succeeds only
        // when the roll is exactly 0.0, and 100 or more always succeeds.
        return (ThreadLocalRandom.current().nextDouble() * 100.0D) <= chance;
    }

    public static boolean getChance(int chance, int divider) {
        // Cast to double so that the division keeps its fraction: (1, 3) gives about 0.333
        // percent, not 0.
        return getChance((double) chance / divider);
    }

    public static <E> E get(final E @NotNull [] list) {
        // An empty array makes get(0) return 0, so indexing element 0 throws
        // ArrayIndexOutOfBoundsException.
        return list[get(list.length)];
    }

    public static int get(final int @NotNull [] list) {
        return list[get(list.length)];
    }

    @Nullable
    public static <E> E get(final @NotNull List<E> list) {
        if (list.isEmpty()) {
            return null;
        }
        return list.get(get(list.size()));
    }

    public static <E> E get(final @NotNull List<E> list, E defaultValue) {
        if (list.isEmpty()) {
            return defaultValue;
        }
        return list.get(get(list.size()));
    }

    @Nullable
    public static <E> E get(final @NotNull Collection<E> collection) {
        if (collection.isEmpty()) {
            return null;
        }

        //noinspection unchecked
        return (E) collection.toArray()[get(collection.size())];
    }

    public static <E extends Enum<E>> E get(final @NotNull Class<E> clazz) {
        // getEnumConstants is called twice, once for the length and once to index. An enum with no
        // constants fails at index 0.
        return clazz.getEnumConstants()[get(clazz.getEnumConstants().length)];
    }

    @NotNull
    public static List<RouletteRandomEntry> getRouletteEntries(List<RouletteRandomEntry> input, int count) {
        List<RouletteRandomEntry> selectedMainTemplates = new ArrayList<>();
        List<RouletteRandomEntry> copyItems = new ArrayList<>(input);

        for (int i = 0; i < count; i++) {
            int totalChance = copyItems.stream()
                    .mapToInt(RouletteRandomEntry::chance)
                    .sum();

            int randomValue = get(totalChance);

            int accumulatedChance = 0;
            int selectedIndex = -1;

            for (int j = 0; j < copyItems.size(); j++) {
                accumulatedChance += copyItems.get(j).chance();

                if (randomValue < accumulatedChance) {
                    selectedIndex = j;
                    break;
                }
            }

            if (selectedIndex != -1) {
                selectedMainTemplates.add(copyItems.remove(selectedIndex));
            }
        }

        return selectedMainTemplates;
    }

    @Nullable
    public static RouletteRandomEntry getRouletteEntry(List<RouletteRandomEntry> input) {
        // Returns null when nothing could be drawn, for example on an empty input.
        return getRouletteEntries(input, 1).stream().findFirst().orElse(null);
    }

    // Deterministic value in [min, max] derived from the tick and seed
    public static double getRandomWithTick(double min, double max, long serverTick, long randomSeed) {
        // Long multiplication wraps silently, and the & applies to the whole product because *
        // binds tighter, so the result is in [0, 2^32).
        long randomizeSeed = (serverTick + randomSeed) *
                19088743L * -1985229329L * 19088743L * -1985229329L *
                82L * 97L * 110L * 100L * 111L * 109L *
                (randomSeed + -1985229329L) & 0xFFFFFFFFL;

        // Here + binds tighter than &, so the mask applies to the full sum and fixedRandom again
        // lies in [0, 2^32).
        final long fixedRandom = randomizeSeed +
                (randomizeSeed % 11 - randomizeSeed % 10 +
                        randomizeSeed % 9 - randomizeSeed % 8 +
                        randomizeSeed % 7 - randomizeSeed % 6 +
                        randomizeSeed % 5 - randomizeSeed % 4 +
                        randomizeSeed % 3 - randomizeSeed % 2 +
                        randomizeSeed) & 0xFFFFFFFFL;

        // The remainder is 0..9999, and dividing by 9999 maps it onto [0, 1] with both ends
        // reachable. A remainder of 9999 therefore returns exactly max. The same tick and seed
        // always give the same result.
        return (((fixedRandom % 10000L) / 9999.0f) * (max - min) + min);
    }

    @NotNull
    public static String getString(int length) {
        // Uses the secure generator of RandomStringUtils and draws letters and digits.
        return RandomStringUtils.secure().nextAlphanumeric(length);
    }

    @NotNull
    public static String getStringHex(int length) {
        // Draws only lower-case hexadecimal digits, so a length of 8 gives a string such as one
        // made of 0-9 and a-f only.
        return RandomStringUtils.secure().next(length, "0123456789abcdef");
    }

    @NotNull
    public static String getName() {
        return RandomNameGenerator.getInstance().nextName();
    }

}
