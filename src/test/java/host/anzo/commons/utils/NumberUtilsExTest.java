/*
 * Checks compact number text with metric prefixes, packing two ints into one long and back, and a
 * long-to-int cast that clamps instead of wrapping.
 */
package host.anzo.commons.utils;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NumberUtilsExTest {

    @Test
    void metricPrefixedText() {
        assertEquals("999", NumberUtilsEx.toMetricPrefixedString(999));
        assertEquals("1.2k", NumberUtilsEx.toMetricPrefixedString(1234));
        assertEquals("5.3M", NumberUtilsEx.toMetricPrefixedString(5_300_000L));
        // 999960 is 999.96k, which rounds to 1000k and is therefore shown with the next prefix as
        // 1M.
        assertEquals("1M", NumberUtilsEx.toMetricPrefixedString(999_960));
        assertEquals("-2.5G", NumberUtilsEx.toMetricPrefixedString(-2_500_000_000L));
        assertEquals("0.5", NumberUtilsEx.toMetricPrefixedString(0.5));
    }

    @Test
    void packAndUnpackWithNegatives() {
        // The first int fills the high 32 bits and the second the low 32; -1 becomes FFFFFFFF
        // without spilling its sign into the high half.
        assertEquals(0x00000001FFFFFFFFL, NumberUtilsEx.packIntsToLong(1, -1));
        assertEquals(Pair.of(-7, -123456), NumberUtilsEx.unpackIntsFromLong(NumberUtilsEx.packIntsToLong(-7, -123456)));
        assertEquals(Pair.of(Integer.MIN_VALUE, Integer.MAX_VALUE), NumberUtilsEx.unpackIntsFromLong(NumberUtilsEx.packIntsToLong(Integer.MIN_VALUE, Integer.MAX_VALUE)));
    }

    @Test
    void saturatingCast() {
        assertEquals(Integer.MAX_VALUE, NumberUtilsEx.checkedCast(3_000_000_000L));
        assertEquals(Integer.MIN_VALUE, NumberUtilsEx.checkedCast(-3_000_000_000L));
        assertEquals(-5, NumberUtilsEx.checkedCast(-5L));
    }
}
