package host.anzo.core.service;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.WebServiceClient;
import com.maxmind.geoip2.model.AbstractCityResponse;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.model.InsightsResponse;
import com.maxmind.geoip2.record.Traits;

import host.anzo.commons.annotations.startup.StartupComponent;
import host.anzo.commons.collection.StatsSet;
import host.anzo.commons.utils.StringUtilsEx;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@StartupComponent("Service")
public class GeoIpService {
    @Getter(lazy = true)
    private static final GeoIpService instance = new GeoIpService();

    private WebServiceClient webServiceClient;
    private DatabaseReader databaseReader;

    private GeoIpService() {
        try {
            final URL databaseUrl = getClass().getClassLoader().getResource("GeoLite2-City.mmdb");
            if(databaseUrl != null) {
                databaseReader = new DatabaseReader.Builder(databaseUrl.openStream()).build();
                log.info("Loaded [{}] database (build date: [{}])", databaseReader.getMetadata().getDatabaseType(), databaseReader
                        .getMetadata().getBuildDate());
            }
            else
                log.warn("Cannot find GeoLite2-City.mmdb in classpath.");

            int maxMindAccountId = Integer.parseInt(System.getProperty("maxMindAccountId", "0"));
            String maxMindLicenseKey = System.getProperty("maxMindLicenseKey", "");
            if(maxMindAccountId != 0 && StringUtilsEx.isNoneEmpty(maxMindLicenseKey)) {
                webServiceClient = new WebServiceClient.Builder(maxMindAccountId, maxMindLicenseKey).build();
                log.info("Initialized MaxMind GeoIP web service client for accountId=[{}]", maxMindAccountId);
            }
        } catch (IOException e) {
            log.error("Error while loading Geo IP data", e);
        }
    }

    public CityResponse getCity(String ipAddress) {
        if(databaseReader == null)
            return null;

        try {
            return databaseReader.city(InetAddress.getByName(ipAddress));
        }
        catch(Exception e) {
            return null;
        }
    }

    public String getCountryName(String ipAddress) {
        if(databaseReader == null)
            return null;

        try {
            return databaseReader.country(InetAddress.getByName(ipAddress)).getCountry().getName();
        }
        catch(Exception e) {
            return null;
        }
    }

    public InsightsResponse getInsights(String ipAddress) {
        if(webServiceClient == null)
            return null;

        try {
            return webServiceClient.insights(InetAddress.getByName(ipAddress));
        }
        catch(Exception e) {
            return null;
        }
    }

    public StatsSet getInfo(String ipAddress, boolean full) {
        try {
            final StatsSet set = new StatsSet(Object2ObjectLinkedOpenHashMap::new);
            final AbstractCityResponse response = full ? getInsights(ipAddress) : getCity(ipAddress);

            set.putString("--- GeoIP Service ---", (full ? "Full" : "Short"));

            if(response != null) {
                set.putString("City", response.getCity().getName());
                set.putString("Country", response.getCountry().getName());
                set.putString("CountryCode", response.getCountry().getIsoCode());
                set.putBoolean("EuroUnion", response.getCountry().isInEuropeanUnion());

                set.putObject("AccuracyRadius", response.getLocation().getAccuracyRadius());
                set.putObject("Latitude", response.getLocation().getLatitude());
                set.putObject("Longitude", response.getLocation().getLongitude());
                set.putObject("Population", response.getLocation().getPopulationDensity());

                if(response.getTraits() instanceof Traits traits) {
                    set.putObject("Network", traits.getNetwork());

                    set.putBoolean("PublicProxy", traits.isPublicProxy());
                    set.putBoolean("AnonymousProxy", traits.isAnonymousProxy());
                    set.putBoolean("SatelliteProvider", traits.isSatelliteProvider());

                    if(full) {
                        set.putString("Domain", traits.getDomain());
                        set.putString("ISP", traits.getIsp());
                        set.putEnum("ConnectionType", traits.getConnectionType());
                        set.putString("UserType", traits.getUserType());
                        set.putObject("UserCount", traits.getUserCount());
                        set.putString("Organization", traits.getOrganization());
                        set.putObject("AutonomousSystemNumber", traits.getAutonomousSystemNumber());
                        set.putString("AutonomousSystemOrganization", traits.getAutonomousSystemOrganization());
                        set.putString("MobileCountryCode", traits.getMobileCountryCode());
                        set.putString("MobileNetworkCode", traits.getMobileNetworkCode());
                        set.putBoolean("Anonymous", traits.isAnonymous());
                        set.putBoolean("AnonymousVpn", traits.isAnonymousVpn());
                        set.putBoolean("HostingProvider", traits.isHostingProvider());
                        set.putBoolean("ResidentialProxy", traits.isResidentialProxy());
                        set.putBoolean("LegitimateProxy", traits.isLegitimateProxy());
                        set.putBoolean("TorExitNode", traits.isTorExitNode());
                        set.putObject("StaticIpScore", traits.getStaticIpScore());
                    }
                }
            }

            return set;
        }
        catch(Exception e) {
            return null;
        }
    }
}
