package host.anzo.core.service;

import host.anzo.commons.model.enums.ERestrictionType;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Counts each address's requests per second for each service and restricts the addresses that
 * pass the limit.
 */
@Slf4j
public class FirewallService {

    @Getter(lazy = true)
    private static final FirewallService instance = new FirewallService();

    private final Map<String, RequestCounter> requestCounters = new ConcurrentHashMap<>();
    private final Set<String> bannedAddresses = ConcurrentHashMap.newKeySet();

    private FirewallService() {
    }

    /**
     * False for a banned address, and for the request that passes maxRequestsPerSecond within
     * the current second; with BAN that address is refused from then on.
     */
    public boolean isAllowedAddress(Class<?> service, String ip, Integer port, int serverPort, int maxRequestsPerSecond, ERestrictionType type) {
        final String key = service.getName() + "/" + ip;
        if (bannedAddresses.contains(key)) {
            return false;
        }

        final long second = System.currentTimeMillis() / 1000;
        final RequestCounter counter = requestCounters.compute(key, (k, old) ->
                old == null || old.second() != second ? new RequestCounter(second, 1) : new RequestCounter(second, old.count() + 1));
        if (counter.count() <= maxRequestsPerSecond) {
            return true;
        }

        if (type == ERestrictionType.BAN) {
            bannedAddresses.add(key);
        }
        log.warn("[{}] restricted address [{}:{}] on server port [{}]: more than [{}] requests per second", type, ip, port, serverPort, maxRequestsPerSecond);
        return false;
    }

    private record RequestCounter(long second, int count) {
    }
}
