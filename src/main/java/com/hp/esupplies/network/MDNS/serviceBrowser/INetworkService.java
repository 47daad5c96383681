/*
 * Read-only view of a discovered network service: its names and type, plus a discovery-data string
 * map and host/port info, each with its own expiration time.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser;

import java.util.Map;

public interface INetworkService {

    /**
     * Interface fields are implicitly public static final, so these type strings are shared
     * constants.
     */
    public String kIPP_TCP_SERVICE_TYPE = "_ipp._tcp.local.";

    public String kPDL_DATASTREAM_SERVICE_TYPE = "_pdl-datastream._tcp.local.";

    public String getName();

    public String getShortName();

    public String getType();

    public IDiscoveryInfo getDiscoveryInfo();

    public IServiceInfo getServiceInfo();

    public interface IDiscoveryInfo {

        public Map<String, ? extends String> getData();

        public long getExpirationTime();

    }

    public interface IServiceInfo {

        public String getHost();

        public int getPort();

        public long getExpirationTime();

    }

}
