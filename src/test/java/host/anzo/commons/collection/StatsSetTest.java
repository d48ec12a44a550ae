/*
 * Exercises StatsSet over a HashMap or LinkedHashMap: typed getters convert stored numbers and
 * strings, the OrThrow getters throw IllegalArgumentException where the OrDefault getters fall
 * back, and parseParams splits key-value text whose bracketed lists the parsed-array getters read.
 */
package host.anzo.commons.collection;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StatsSetTest {

    @Test
    void typedValuesFromNumbersAndStrings() {
        StatsSet set = new StatsSet(HashMap::new);
        set.putInt("int", 300);
        set.put("text", "42");
        set.putDouble("double", 2.9);
        set.putBoolean("flag", true);
        set.putEnum("unit", TimeUnit.SECONDS);
        set.put("unitText", "[HOURS]");

        assertEquals(300, set.getIntOrThrow("int"));
        assertEquals(300L, set.getLongOrThrow("int"));
        // 300 does not fit a byte and wraps: 300 - 256 = 44.
        assertEquals((byte) 44, set.getByteOrThrow("int"));
        assertEquals(42, set.getIntOrThrow("text"));
        assertEquals(42.0, set.getDoubleOrThrow("text"));
        // The double 2.9 reads as the int 2: cut, not rounded.
        assertEquals(2, set.getIntOrDefault("double", 7));
        assertEquals("300", set.getStringOrThrow("int"));
        assertTrue(set.getBooleanOrThrow("flag"));
        assertEquals(TimeUnit.SECONDS, set.getEnumOrThrow("unit", TimeUnit.class));
        // The "[" and "]" markers are stripped before the enum name is looked up.
        assertEquals(TimeUnit.HOURS, set.getEnumOrDefault("unitText", TimeUnit.class, null, "[", "]"));
    }

    @Test
    void orThrowFailsWhereOrDefaultFallsBack() {
        StatsSet set = new StatsSet(HashMap::new);
        set.put("word", "abc");
        set.put("object", new Object());

        // A missing key, text that is not a number and an object that is not a boolean all throw.
        assertThrows(IllegalArgumentException.class, () -> set.getIntOrThrow("missing"));
        assertThrows(IllegalArgumentException.class, () -> set.getIntOrThrow("word"));
        assertThrows(IllegalArgumentException.class, () -> set.getBooleanOrThrow("object"));
        assertThrows(IllegalArgumentException.class, () -> set.getEnumOrThrow("missing", TimeUnit.class));
    }

    @Test
    void defaultsAndNullPuts() {
        StatsSet set = new StatsSet(HashMap::new);
        set.put("word", "abc");
        set.put("decimal", "1.5");
        set.putString("kept", "first");
        // A null put leaves the earlier value in place, as the check on "kept" below shows.
        set.putString("kept", null);

        assertEquals(7, set.getIntOrDefault("missing", 7));
        assertEquals(7, set.getIntOrDefault("word", 7));
        // Text that is not a boolean reads as false here, not as the default true.
        assertFalse(set.getBooleanOrDefault("word", true));
        assertTrue(set.getBooleanOrDefault("missing", true));
        assertEquals("first", set.getStringOrDefault("kept", null));
        assertEquals(1, set.getIntOrDefault("decimal", 1));
        // The long getter gives the default 2 for "1.5" rather than cutting it to 1.
        assertEquals(2L, set.getLongOrDefault("decimal", 2L));
        assertEquals(TimeUnit.DAYS, set.getEnumOrDefault("word", TimeUnit.class, TimeUnit.DAYS, null, null));
    }

    @Test
    void parseParamsAndParsedArrays() {
        // Pairs split at ";" and each key from its value at "=".
        StatsSet set = StatsSet.parseParams("a=1;b=[1,2,3];c=x=y;d=[true,no]", ";", "=", LinkedHashMap::new);
        assertEquals(1, set.getIntOrThrow("a"));
        // Of "c=x=y" only "x" is kept as the value.
        assertEquals("x", set.getStringOrThrow("c"));
        assertArrayEquals(new int[]{1, 2, 3}, set.getParsedIntArrayOrThrow("b", ",", "[", "]"));
        assertArrayEquals(new double[]{1, 2, 3}, set.getParsedDoubleArrayOrThrow("b", ",", "[", "]"));
        // The word "no" reads as false.
        assertArrayEquals(new boolean[]{true, false}, set.getParsedBooleanArrayOrThrow("d", ",", "[", "]"));
        // Without both markers the string stays as it is.
        assertThrows(NumberFormatException.class, () -> set.getParsedIntArrayOrThrow("b", ",", "(", ")"));
        // The char array holds the text between the markers, commas included.
        assertArrayEquals(new char[]{'1', ',', '2', ',', '3'}, set.getParsedCharArrayOrThrow("b", "[", "]"));

        set.put("ints", new int[]{5});
        // A stored int[] comes back as it is, with no text to parse, so null markers are fine.
        assertArrayEquals(new int[]{5}, set.getParsedIntArrayOrThrow("ints", ",", null, null));
        assertThrows(IllegalArgumentException.class, () -> set.getParsedIntArrayOrThrow("missing", ",", null, null));

        // A pair without a value stops the parse, keeping what came before.
        assertEquals(1, StatsSet.parseParams("a=1;b", ";", "=", HashMap::new).size());
        // Null text gives an empty set.
        assertTrue(StatsSet.parseParams(null, ";", "=", HashMap::new).isEmpty());
    }
}
