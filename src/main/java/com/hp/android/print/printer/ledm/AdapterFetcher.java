/*
 * Gets a printer's network adapter data from an adapters URL, using the session's client info, and
 * reduces it to hardware configurations or MAC addresses. getMacAddresses builds on
 * getHardwareConfigs, which builds on getAdapters, and the fetched Adapters object is kept for the
 * life of this instance.
 */
package com.hp.android.print.printer.ledm;

import com.hp.eprint.ledm.data.Adapter;
import com.hp.eprint.ledm.data.Adapters;
import com.hp.eprint.ledm.data.HardwareConfig;
import com.hp.eprint.ledm.fetch.AdaptersFetcher;

import java.util.ArrayList;
import java.util.List;

public class AdapterFetcher {
    /**
     * Set by the first getAdapters call and reused after that.
     */
    Adapters adapters;
    DiscoverySession session;

    public AdapterFetcher(DiscoverySession session) {
        this.session = session;
    }

    public List<String> getMacAddresses(String adaptersUrl) {
        List<String> macAddressList = new ArrayList<>();
        List<HardwareConfig> hardwareConfigArrayList = getHardwareConfigs(adaptersUrl);
        for (HardwareConfig hardwareConfig : hardwareConfigArrayList) {
            // Adapters with no hardware configuration, or a configuration with no MAC address, are
            // skipped, so the result can be shorter than the adapter list or empty.
            if (hardwareConfig != null && hardwareConfig.getMacAddress() != null) {
                macAddressList.add(hardwareConfig.getMacAddress());
            }
        }
        return macAddressList;
    }

    public List<HardwareConfig> getHardwareConfigs(String adaptersUrl) {
        Adapters adapters = getAdapters(adaptersUrl);
        List<HardwareConfig> hardwareConfigArrayList = new ArrayList<HardwareConfig>();
        for (Adapter adapter : adapters.getAdapters()) {
            // The configuration is added even when it is null; getMacAddresses filters those
            // entries out.
            hardwareConfigArrayList.add(adapter.getHardwareConfig());
        }
        return hardwareConfigArrayList;
    }

    public Adapters getAdapters(String adaptersUrl) {
        // The cache ignores adaptersUrl. After the first successful fetch, later calls with any
        // URL return that same result.
        if (adapters == null) {
            AdaptersFetcher fetcher = new AdaptersFetcher(session.getClientInfo());
            adapters = fetcher.fetchAdapters(adaptersUrl);
        }
        return adapters;
    }
}
