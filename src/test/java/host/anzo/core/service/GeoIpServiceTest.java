/*
 * Checks the GeoIP singleton against the database it loads. A known address yields city, country
 * and network details, both directly and as a labelled StatsSet, while an unknown address yields
 * null lookups. The header entry of the StatsSet holds Short or Full depending on the flag.
 */
package host.anzo.core.service;

import host.anzo.commons.collection.StatsSet;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GeoIpServiceTest {

    private final GeoIpService geoIp = GeoIpService.getInstance();

    @Test
    void knownAddressGivesTheDatabaseValues() {
        assertEquals("Berlin", geoIp.getCity("192.0.2.10").getCity().getName());
        assertEquals("Canada", geoIp.getCountryName("198.51.100.7"));

        // With the flag false the set holds the header valued Short plus one entry per detail,
        // such as the /24 network containing the address.
        StatsSet info = geoIp.getInfo("192.0.2.10", false);
        assertEquals("Short", info.getStringOrThrow("--- GeoIP Service ---"));
        assertEquals("Berlin", info.getStringOrThrow("City"));
        assertEquals("Germany", info.getStringOrThrow("Country"));
        assertEquals("DE", info.getStringOrThrow("CountryCode"));
        assertTrue(info.getBooleanOrThrow("EuroUnion"));
        assertEquals(20, info.getIntOrThrow("AccuracyRadius"));
        assertEquals(52.52, info.getDoubleOrThrow("Latitude"));
        assertEquals("192.0.2.0/24", info.getStringOrThrow("Network"));
        assertFalse(info.getBooleanOrThrow("AnonymousProxy"));
        assertTrue(geoIp.getInfo("198.51.100.7", false).getBooleanOrThrow("AnonymousProxy"));
        assertFalse(geoIp.getInfo("198.51.100.7", false).getBooleanOrThrow("EuroUnion"));
    }

    @Test
    void unknownAddressAndNoAccountGiveTheHeaderAlone() {
        assertNull(geoIp.getCity("203.0.113.5"));
        assertNull(geoIp.getCountryName("203.0.113.5"));
        // An address missing from the database leaves only the header.
        assertEquals(List.of("--- GeoIP Service ---"), List.copyOf(geoIp.getInfo("203.0.113.5", false).keySet()));
        // Asking for the full form gives the header valued Full and no detail entries.
        StatsSet full = geoIp.getInfo("192.0.2.10", true);
        assertEquals(List.of("--- GeoIP Service ---"), List.copyOf(full.keySet()));
        assertEquals("Full", full.getStringOrThrow("--- GeoIP Service ---"));
    }
}
