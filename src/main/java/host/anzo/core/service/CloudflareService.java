/*
 * The constructor reads the bundled range list once into networks; isCloudflareIP turns an address
 * into its bytes and asks each Network whether its first prefixLength bits match. IPv4 and IPv6
 * ranges share the list and are told apart by byte length.
 */
package host.anzo.core.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

/**
 * Matches addresses against Cloudflare's published IPv4 and IPv6 ranges (cloudflare/ips.txt, one
 * CIDR a line).
 */
@Slf4j
public class CloudflareService {

    @Getter(lazy = true)
    private static final CloudflareService instance = new CloudflareService();

    /**
     * Filled only in the constructor; if a line fails, the ranges read before it stay and the rest
     * are skipped.
     */
    private final List<Network> networks = new ArrayList<>();

    private CloudflareService() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(getClass().getClassLoader().getResourceAsStream("cloudflare/ips.txt"))))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank()) {
                    String[] cidr = line.trim().split("/");
                    // Each line splits at "/" into the network address and its prefix length in
                    // bits.
                    networks.add(new Network(InetAddress.getByName(cidr[0]).getAddress(), Integer.parseInt(cidr[1])));
                }
            }
            log.info("Loaded [{}] Cloudflare networks.", networks.size());
        } catch (Exception e) {
            log.error("Error while loading Cloudflare networks", e);
        }
    }

    /**
     * False for anything that is not an address inside one of the ranges.
     */
    public boolean isCloudflareIP(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        try {
            byte[] address = InetAddress.getByName(ip).getAddress();
            return networks.stream().anyMatch(network -> network.contains(address));
        } catch (Exception e) {
            return false;
        }
    }

    private record Network(byte[] address, int prefixLength) {
        boolean contains(byte @NotNull [] ip) {
            // A 4-byte IPv4 address never matches a 16-byte IPv6 range, or the reverse.
            if (ip.length != address.length) return false;
            int fullBytes = prefixLength / 8;
            for (int i = 0; i < fullBytes; i++) {
                if (ip[i] != address[i]) return false;
            }
            // Mask for the leftover bits of the partial byte: /20 gives fullBytes 2 and mask 0xF0,
            // comparing the top four bits of the third byte. A multiple of 8 gives mask 0, so that
            // byte is never read even when fullBytes equals the array length.
            int mask = (0xFF << (8 - prefixLength % 8)) & 0xFF;
            return mask == 0 || (ip[fullBytes] & mask) == (address[fullBytes] & mask);
        }
    }
}
