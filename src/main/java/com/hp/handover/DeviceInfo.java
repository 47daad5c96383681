package com.hp.handover;

import java.net.InetAddress;
import java.util.List;
import java.util.UUID;

/**
 * Parsed results of a device pairing NFC tap.
 */
public interface DeviceInfo {

    /**
     * @return the UUID of the printer
     */
    UUID getUuid();

    /**
     * @return the primary connection info for this device
     */
    ConnectionInfo getPrimary();

    /**
     * Get all non-primary connection info
     * @return A List of ConnectionInfo objects or null if there are no others
     */
    List<ConnectionInfo> getAll();

    /**
     * @return IP address for the network interface
     */
    InetAddress getAddress();

    /**
     * Get the WiFi credential record associated with this printer
     * @return Wireless connection credentials, if applicable
     */
    WifiCredentialRecord getWsc();

    /**
     * Get the Wifi Direct device information
     * @return Wifi Direct device information, if applicable
     */
    WifiP2pRecord getP2p();

}
