/*
 * Network helpers: find the host's public IPv4 address by asking external services over HTTP and
 * caching it, test whether an address belongs to this machine, validate dotted IPv4 strings, and
 * probe whether a TCP port can be bound. getExternalIP relies on isValidIp both to accept a
 * service's answer and to decide whether the cached value can be reused.
 */
package host.anzo.commons.utils;

import host.anzo.core.service.HttpService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Slf4j
public class NetworkUtils {

    private static final Pattern VALID_IPV4_PATTERN = Pattern.compile(
            "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Holds the last valid external address. It stays null until a lookup succeeds, so a failed
     * lookup is retried on the next call.
     */
    private static String EXTERNAL_IP = null;

    @Nullable
    public static String getExternalIP() {
        if (isValidIp(EXTERNAL_IP)) {
            return EXTERNAL_IP;
        }

        // Each service is tried in turn, and only while no valid address has been obtained. A
        // reply that does not exactly match the IPv4 pattern falls through to the next service.
        String ip = HttpService.getInstance().httpGet("https://api.ipify.org/");
        if (!isValidIp(ip)) {
            ip = HttpService.getInstance().httpGet("https://ipinfo.io/ip");
        }
        if (!isValidIp(ip)) {
            ip = HttpService.getInstance().httpGet("https://www.trackip.net/ip");
        }
        if (!isValidIp(ip)) {
            ip = HttpService.getInstance().httpGet("https://checkip.amazonaws.com/");
        }

        if (isValidIp(ip)) {
            EXTERNAL_IP = ip;
            return ip;
        }

        return null;
    }

    /**
     * Wildcard and loopback addresses count as local. Otherwise the address is local when some
     * network interface of this machine has it bound. A SocketException is treated as "not local".
     */
    public static boolean isLocalAddress(@NotNull InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()) {
            return true;
        }
        try {
            return NetworkInterface.getByInetAddress(address) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    public static boolean isLocalAddress(@NotNull String address) {
        try {
            // getByName may resolve a host name through DNS. A name that cannot be resolved counts
            // as not local.
            return isLocalAddress(InetAddress.getByName(address));
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public static boolean isValidIp(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        return VALID_IPV4_PATTERN.matcher(ip).matches();
    }

    /**
     * Binds a server socket on the port and closes it right away. The answer reflects only the
     * moment of the check. Any failure, not only "address in use", returns false and logs the
     * error.
     */
    public static boolean isPortFree(int port) {
        try {
            var sock = new ServerSocket(port, 0);
            sock.close();
            return true;
        } catch (Exception e) {
            log.error("Port {} is already bind. Please free it and restart server.", port);
            return false;
        }
    }

}
