/*
 * Checks the random helpers by repeated draws. Ranges stay inside their bounds, chance tests hold
 * at their extremes, roulette selection follows weights and skips zero weights, and a tick-seeded
 * value repeats for the same inputs.
 */
package host.anzo.commons.utils;

import host.anzo.commons.model.RouletteRandomEntry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RndTest {

    /**
     * The chance component serves as the roulette weight, as the checks below rely on.
     */
    record Entry(String name, int chance) implements RouletteRandomEntry {
    }

    @Test
    void rangesStayInBounds() {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 2000; i++) {
            int value = Rnd.get(1, 6);
            assertTrue(value >= 1 && value <= 6);
            seen.add(value);
            // A negative bound gives values above -5 up to 0.
            int negative = Rnd.get(-5);
            assertTrue(negative <= 0 && negative > -5);
            double real = Rnd.get(2.0, 3.0);
            // The double range excludes its upper end, whereas the int and long ranges include
            // both ends.
            assertTrue(real >= 2.0 && real < 3.0);
            long big = Rnd.get(10L, 12L);
            assertTrue(big >= 10L && big <= 12L);
        }
        assertEquals(6, seen.size(), "both ends of an int range are reachable");
        // A bound of 0 gives 0, and an empty list gives null unless a default is passed.
        assertEquals(0, Rnd.get(0));
        assertNull(Rnd.get(List.of()));
        assertEquals("x", Rnd.get(List.of(), "x"));
    }

    @Test
    void chancesAtTheirEdges() {
        for (int i = 0; i < 500; i++) {
            assertFalse(Rnd.getChance(0));
            assertTrue(Rnd.getChance(100));
            assertTrue(Rnd.getChance(100.0));
            assertFalse(Rnd.getChance(-1.0));
            assertFalse(Rnd.getChance(0, 10));
        }
    }

    @Test
    void roulettePicksWithoutReplacementAndSkipsZeroWeights() {
        Entry a = new Entry("a", 10), b = new Entry("b", 30), zero = new Entry("zero", 0);
        List<RouletteRandomEntry> input = List.of(a, zero, b);
        for (int i = 0; i < 200; i++) {
            // Asking for three picks returns two, because entries are drawn without repeats and
            // the zero weight is never eligible.
            List<RouletteRandomEntry> picks = Rnd.getRouletteEntries(input, 3);
            assertEquals(2, picks.size(), "the zero weight entry is never picked");
            assertEquals(Set.of(a, b), new HashSet<>(picks));
        }
        assertNull(Rnd.getRouletteEntry(List.of(zero)));

        int aFirst = 0;
        for (int i = 0; i < 4000; i++) {
            if (Rnd.getRouletteEntry(input) == a) aFirst++;
        }
        // a has weight 10 of 40 in total, so about 1000 of 4000 draws; the accepted window is 800
        // to 1200.
        assertTrue(aFirst > 800 && aFirst < 1200, "weight 10 of 40 gives about a quarter: " + aFirst);
    }

    @Test
    void tickSeededValueAndStrings() {
        // Equal arguments give an equal value, so the result is fully determined by the inputs.
        double value = Rnd.getRandomWithTick(5.0, 10.0, 1234L, 99L);
        assertEquals(value, Rnd.getRandomWithTick(5.0, 10.0, 1234L, 99L));
        assertTrue(value >= 5.0 && value <= 10.0);
        assertTrue(Rnd.getString(12).matches("[A-Za-z0-9]{12}"));
        assertTrue(Rnd.getStringHex(16).matches("[0-9a-f]{16}"));
    }
}
