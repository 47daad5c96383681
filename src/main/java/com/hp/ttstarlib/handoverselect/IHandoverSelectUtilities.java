package com.hp.ttstarlib.handoverselect;

import java.net.InetAddress;
import java.util.List;
import java.util.UUID;

/**
 * Printer-oriented lookups over a parsed Handover Select. NIRs from the WPS carrier are excluded
 * from the address results.
 */
public interface IHandoverSelectUtilities {

    /**
     * Tries to retrieve the PrinterUUID from {@link NetworkIdentityRecord}s with The Connected Carrier Record UUID.
     *
     * @return the printerUUID or null, if it is not found.
     */
    UUID getPrinterUUID();

    /**
     * Returns first address for the printer, that is different from a WiFiPSC's NIR.
     *
     * @return IP address or null, if not found
     */
    PrinterConnectionInfo getPrinterConnectionInfo();

    /**
     * Returns all addresses for the printer, that are different from a WiFiPSC's NIR.
     *
     * @return IP addresses or null, if not found
     */
    List<PrinterConnectionInfo> getPrinterAddresses();

    /**
     * Returns the WPSCR {@link NetworkIdentityRecord}s IPv4Address or 192.168.223.1 if it is not there.
     *
     * @return WiFi address, if not found returns 192.168.223.1
     */
    InetAddress getPrinterWifiAddress();

    /**
     *
     * @return {@link WiFiProtectedSetupConfigurationTokenRecord}
     */
    WiFiProtectedSetupConfigurationTokenRecord getWifiProtectedSetupRecord();

    /**
     *
     * @return {@link WiFiP2PCarrierConfigurationRecord}
     */
    WiFiP2PCarrierConfigurationRecord getWifiP2P();
}
