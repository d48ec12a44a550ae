/*
 * Extends Commons Lang NumberUtils with metric-prefix formatting, packing of two ints into one
 * long and back, and a saturating long-to-int conversion.
 */
package host.anzo.commons.utils;

import host.anzo.commons.text.formatters.RoundedMetricPrefixFormat;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

public class NumberUtilsEx extends NumberUtils {

    private static final RoundedMetricPrefixFormat ROUNDED_METRIC_PREFIX_FORMAT = new RoundedMetricPrefixFormat();

    @NotNull
    public static String toMetricPrefixedString(Number number) {
        return ROUNDED_METRIC_PREFIX_FORMAT.format(number);
    }

    public static long packIntsToLong(int int1, int int2) {
        // int2 is masked to 32 bits so that its sign extension cannot overwrite int1's bits. For
        // example, pack(1, -1) gives 0x00000001FFFFFFFF, and unpackIntsFromLong reverses it to (1,
        // -1).
        return ((long) int1 << 32) | (int2 & 0xFFFFFFFFL);
    }

    public static Pair<Integer, Integer> unpackIntsFromLong(long packedValue) {
        int int1 = (int) (packedValue >> 32);
        int int2 = (int) packedValue;
        return Pair.of(int1, int2);
    }

    public static int checkedCast(long value) {
        // Saturates instead of wrapping: 3,000,000,000 becomes Integer.MAX_VALUE, and values below
        // Integer.MIN_VALUE become Integer.MIN_VALUE.
        return (int) Math.clamp(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }
}
