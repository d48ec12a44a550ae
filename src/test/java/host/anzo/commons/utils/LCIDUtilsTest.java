/*
 * Checks conversion of numeric locale identifiers to Locale. The fallback argument is returned
 * only for an unknown identifier, a null fallback makes an unknown identifier give null, and 1034
 * and 3082 map to one locale.
 */
package host.anzo.commons.utils;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LCIDUtilsTest {

    @Test
    void lcidToLocale() {
        assertEquals(Locale.of("en", "US"), LCIDUtils.lcid2locale(1033, null));
        assertEquals(Locale.of("en", "GB"), LCIDUtils.lcid2locale(2057, null));
        assertEquals(LCIDUtils.lcid2locale(1034, null), LCIDUtils.lcid2locale(3082, null));
        assertEquals(Locale.of("ru", "RU"), LCIDUtils.lcid2locale(1049, Locale.ROOT));
        assertEquals(Locale.of("hi", "IN"), LCIDUtils.lcid2locale(1081, null));
        assertSame(Locale.ROOT, LCIDUtils.lcid2locale(1064, Locale.ROOT));
        assertNull(LCIDUtils.lcid2locale(-1, null));
    }
}
