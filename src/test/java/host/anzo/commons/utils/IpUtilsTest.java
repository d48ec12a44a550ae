/*
 * Checks IPv4 conversion to and from a 32-bit number, address validation, loopback detection, and
 * whether a port can be bound.
 */
package host.anzo.commons.utils;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class IpUtilsTest {

    @Test
    void ipToAndFromLong() {
        // 192*2^24 + 168*2^16 + 1*256 + 1 = 3232235777.
        assertEquals(3232235777L, IpUtils.toLong("192.168.1.1"));
        assertEquals("192.168.1.1", IpUtils.fromLong(3232235777L));
        assertEquals("255.255.255.255", IpUtils.fromLong(IpUtils.toLong("255.255.255.255")));
        assertEquals("0.0.0.1", IpUtils.fromLong(0x100000001L), "only the low 32 bits are used");
        // An address with only three parts converts to 0.
        assertEquals(0, IpUtils.toLong("1.2.3"));
    }

    @Test
    void ipv4Check() {
        assertTrue(NetworkUtils.isValidIp("10.0.255.1"));
        assertFalse(NetworkUtils.isValidIp("256.1.1.1"));
        // A trailing newline fails, so the whole text must match.
        assertFalse(NetworkUtils.isValidIp("10.0.0.1\n"));
        assertFalse(NetworkUtils.isValidIp("::1"));
        assertFalse(NetworkUtils.isValidIp(null));
    }

    @Test
    void localAddresses() throws Exception {
        assertTrue(IpUtils.isLocalAddress(InetAddress.getByName("127.0.0.1")));
        assertTrue(IpUtils.isLocalAddress(InetAddress.getByName("0.0.0.0")));
        assertTrue(NetworkUtils.isLocalAddress("::1"));
        assertFalse(NetworkUtils.isLocalAddress("203.0.113.7"));
        // A name that does not resolve gives false instead of an exception.
        assertFalse(NetworkUtils.isLocalAddress("no-such-host.invalid"));
    }

    @Test
    void portFree() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            assertFalse(NetworkUtils.isPortFree(socket.getLocalPort()));
        }
        // Binding port 0 gets a port from the system; closing the socket leaves that port expected
        // to be free.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertTrue(NetworkUtils.isPortFree(port));
    }
}
