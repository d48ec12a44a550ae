/*
 * Network helpers for finding the host's public IPv4 address, testing and pinging addresses,
 * picking a client's address behind the proxy that CloudflareService recognizes, and packing
 * dotted IPv4 text into a long and back. getExternalIP queries a fixed list of lookup endpoints
 * through HttpService and caches the first reply matching the IPv4 pattern in a static field, so
 * later calls make no requests. The two getRealIp overloads serve Spark HTTP requests and Jetty
 * WebSocket sessions, and both fall back to the socket peer's address.
 */
package host.anzo.commons.utils;

import host.anzo.core.service.CloudflareService;
import host.anzo.core.service.HttpService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jetty.websocket.api.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import spark.Request;

@Slf4j
public class IpUtils {

    /**
     * Four dot-separated decimal octets from 0 to 255, one to three digits each, so leading zeros
     * such as 010 pass; matches() requires the whole string to fit.
     */
    private static final Pattern VALID_IPV4_PATTERN = Pattern.compile("(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])", Pattern.CASE_INSENSITIVE);

    private static String EXTERNAL_IP = null;

    @Nullable
    public static String getExternalIP() {
        // A cached value skips the network; failed lookups are not cached, so each such call
        // retries the endpoints.
        if (checkIPv4(EXTERNAL_IP)) return EXTERNAL_IP;

        HttpService httpService = HttpService.getInstance();
        String ip = httpService.httpGet("https://api.ipify.org/");
        // Each later endpoint is tried only when the previous reply is null, empty or not a bare
        // IPv4 address.
        if (!checkIPv4(ip)) ip = httpService.httpGet("http://ipinfo.io/ip");
        if (!checkIPv4(ip)) ip = httpService.httpGet("https://www.trackip.net/ip");
        if (!checkIPv4(ip)) ip = httpService.httpGet("http://checkip.amazonaws.com/");

        if (checkIPv4(ip)) {
            EXTERNAL_IP = ip;
            return ip;
        } else {
            return null;
        }
    }

    public static boolean isLocalAddress(@NotNull InetAddress address) {
        // Wildcard and loopback addresses count as local, as does any address bound to an
        // interface of this machine; a SocketException is treated as not local.
        if (address.isAnyLocalAddress() || address.isLoopbackAddress())
            return true;
        try {
            return NetworkInterface.getByInetAddress(address) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    public static long getPing(@NotNull InetAddress address) {
        try {
            long startTime = System.nanoTime();
            // Waits at most 1000 ms; returns round-trip milliseconds, or -1 when unreachable or
            // when the check throws.
            boolean status = address.isReachable(1000);
            if (!status) return -1;
            return TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS);
        } catch (Exception e) {
            return -1;
        }
    }

    private static boolean checkIPv4(String ip) {
        if (ip == null || ip.isEmpty()) return false;
        return VALID_IPV4_PATTERN.matcher(ip).matches();
    }

    public static String getRealIp(@NotNull Request request) {
        // The forwarded header is honored only when the direct peer is in CloudflareService's
        // ranges; otherwise, or without the header, the peer address is returned.
        if (CloudflareService.getInstance().isCloudflareIP(request.ip())) {
            String realIp = request.headers("CF-Connecting-IP");
            if (realIp != null) return realIp;
        }

        return request.ip();
    }

    public static String getRealIp(@NotNull Session session) {
        InetSocketAddress remoteAddress = (InetSocketAddress) session.getRemoteSocketAddress();
        String remoteIp = remoteAddress.getHostString();
        // The header is also honored when the peer is a local address, covering a tunnel process
        // on this host; getHostString gives the peer without a reverse lookup.
        String cloudflareTunnelIp = session.getUpgradeRequest().getHeader("Cf-Connecting-Ip");
        if (cloudflareTunnelIp != null) {
            InetAddress address = remoteAddress.getAddress();
            if (CloudflareService.getInstance().isCloudflareIP(remoteIp) || (address != null && isLocalAddress(address))) {
                return cloudflareTunnelIp;
            }
        }

        return remoteIp;
    }

    public static long toLong(@NotNull String ip) {
        try {
            String[] octets = ip.split("\\.");
            int[] octetsNum = new int[]{Integer.parseInt(octets[0]), Integer.parseInt(octets[1]), Integer.parseInt(octets[2]), Integer.parseInt(octets[3])};
            return octetsNum[0] * (long) Math.pow(256, 3) + octetsNum[1] * (long) Math.pow(256, 2) + octetsNum[2] * 256L + octetsNum[3];
        } catch (Exception e) {
            log.error("Can't parse ip=[{}] to long", ip);
            return 0;
        }
    }

    public static @NotNull String fromLong(long ipLong) {
        return ((ipLong >> 24) & 0xFF) + "." + ((ipLong >> 16) & 0xFF) + "." + ((ipLong >> 8) & 0xFF) + "." + (ipLong & 0xFF);
    }
}
