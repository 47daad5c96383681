package com.hp.ttstarlib.handoverselect;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Collects the carrier, auxiliary and dangling records that printer lookups need, all gathered
 * once in the constructor.
 */
public class HandoverSelectUtilities implements IHandoverSelectUtilities {

    WiFiProtectedSetupConfigurationTokenRecord mWifiPSCR = null;
    NetworkIdentityRecord mWifiPSCRNIR = null;
    HPCurrentNetworkRecord mHpCurrentNetworkRecord = null;
    WiFiP2PCarrierConfigurationRecord mWifiP2PCCR = null;
    ArrayList<NetworkIdentityRecord> mConnectedCarrierNirList = new ArrayList<NetworkIdentityRecord>();
    HPDeviceAttributesRecord mHpDeviceAttributesRecord = null;

    public HandoverSelectUtilities(IHandoverSelect handoverSelect) {
        parseHS(handoverSelect);
    }

    /**
     * Parses each record through getAlternativeCarriers and getDanglingRecords before the
     * instanceof checks.
     */
    private void parseHS(IHandoverSelect handoverSelect) {
        if (handoverSelect != null) {
            ArrayList<IAlternativeCarrierRecord> alternativeCarriers = handoverSelect.getAlternativeCarriers();
            if (alternativeCarriers != null) {
                CarrierRecord carrierRecord;
                for (IAlternativeCarrierRecord ac : alternativeCarriers) {
                    carrierRecord = ac.getCarrierRecord();
                    ArrayList<HandoverSelectRecord> auxRecords = ac.getAuxiliaryRecords();
                    if (carrierRecord instanceof ConnectedCarrierRecord) {
                        if (auxRecords != null) {
                            // Only the first NetworkIdentityRecord under each Connected Carrier is
                            // kept, with one entry per carrier in message order.
                            for (HandoverSelectRecord aux : auxRecords) {
                                if (aux instanceof NetworkIdentityRecord) {
                                    mConnectedCarrierNirList.add( (NetworkIdentityRecord)aux);
                                    break;
                                }
                            }
                        }
                    } else if (carrierRecord instanceof WiFiProtectedSetupConfigurationTokenRecord) {
                        // When several WPS carriers appear, the last one overwrites earlier ones.
                        // Its NIR stays from the last carrier that had one.
                        mWifiPSCR = (WiFiProtectedSetupConfigurationTokenRecord)carrierRecord;
                        if (auxRecords != null) {
                            for (HandoverSelectRecord aux : auxRecords) {
                                if (aux instanceof NetworkIdentityRecord) {
                                    mWifiPSCRNIR =  (NetworkIdentityRecord)aux;
                                    break;
                                }
                            }
                        }
                    } else if (carrierRecord instanceof HPCurrentNetworkRecord) {
                        mHpCurrentNetworkRecord = (HPCurrentNetworkRecord) carrierRecord;
                    } else if (carrierRecord instanceof WiFiP2PCarrierConfigurationRecord) {
                        mWifiP2PCCR = (WiFiP2PCarrierConfigurationRecord) carrierRecord;
                    }
                }
            }

            ArrayList<HandoverSelectRecord> danglingRecords = handoverSelect.getDanglingRecords();
            if (danglingRecords != null) {
                for (HandoverSelectRecord hsr : danglingRecords) {
                    // Only the first HPDeviceAttributesRecord among the dangling records is kept.
                    if (hsr instanceof HPDeviceAttributesRecord) {
                        mHpDeviceAttributesRecord = (HPDeviceAttributesRecord)hsr;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Searches the {@link NetworkIdentityRecord}s of the Connected Carrier Records for a valid UUID.
     *
     * @return the printerUUID or null, if it is not found.
     */

    @Override
    public UUID getPrinterUUID() {
        UUID uuid;
        // Returns the first non-null UUID in Connected Carrier order.
        for (NetworkIdentityRecord nir : mConnectedCarrierNirList) {
            uuid = nir.getUuid();
            if (uuid != null) {
                return uuid;
            }
        }
        return null;
    }

    /**
     * Retrieves the printer connection information.
     * First, look at the Connected Carrier Auxiliary Records NIRs, skipping those that match the WiFi PSCR NIR.
     * In case there is no one different than the WiFi PSCR NIR, the connection information is taken from the
     * HP Current Network Record.
     *
     * @return the printer connection information of the printer
     */
    @Override
    public PrinterConnectionInfo getPrinterConnectionInfo() {
        PrinterConnectionInfo printerConnectionInfo = null;
        for (NetworkIdentityRecord nir : mConnectedCarrierNirList) {
            // Skips NIRs whose IPv4 or IPv6 address equals the WPS carrier's NIR. The first
            // remaining one wins.
            if (!isSameAsWifiPSCRNIR(nir)) {
                printerConnectionInfo =  new PrinterConnectionInfo(nir.getIpv4Address(), nir.getIpv6Address(), nir.getDnsHostname());
                break;
            }
        }
        // Falls back to the HP Current Network record only when no Connected Carrier NIR
        // qualified.
        if (printerConnectionInfo == null && mHpCurrentNetworkRecord != null) {
            printerConnectionInfo = new PrinterConnectionInfo(mHpCurrentNetworkRecord.getIpv4Address(), mHpCurrentNetworkRecord.getIpv6Address(), mHpCurrentNetworkRecord.getHostname());
        }
        return printerConnectionInfo;
    }

    /**
     * Returns all addresses for the printer, that are different from the WiFi PSCR NIR.
     *
     * @return IP addresses or null, if not found
     */
    @Override
    public List<PrinterConnectionInfo> getPrinterAddresses() {
        List<PrinterConnectionInfo> printerConnectionInfoList = new ArrayList<PrinterConnectionInfo>();
        for (NetworkIdentityRecord nir : mConnectedCarrierNirList) {
            if (!isSameAsWifiPSCRNIR(nir)) {
                PrinterConnectionInfo printerConnectionInfo = new PrinterConnectionInfo(nir.getIpv4Address(), nir.getIpv6Address(), nir.getDnsHostname());
                printerConnectionInfoList.add(printerConnectionInfo);
            }
        }
        if (printerConnectionInfoList.isEmpty() && mHpCurrentNetworkRecord != null) {
                PrinterConnectionInfo printerConnectionInfo = new PrinterConnectionInfo(mHpCurrentNetworkRecord.getIpv4Address(), mHpCurrentNetworkRecord.getIpv6Address(), mHpCurrentNetworkRecord.getHostname());
                printerConnectionInfoList.add(printerConnectionInfo);

        }
        // An empty result becomes null so it matches the interface contract.
        if (printerConnectionInfoList.isEmpty()) {
            printerConnectionInfoList = null;
        }
        return printerConnectionInfoList;
    }

    /**
     * Checks if the {@link NetworkIdentityRecord} parameter has the same IPv4 or IPv6 address as the WPSCR's
     * {@link NetworkIdentityRecord}.
     *
     * @param nir
     *                the NetworkIdentityRecord to check.
     * @return true if the {@link NetworkIdentityRecord} parameter is the same of WiFi PSC, false otherwise.
     */
    private boolean isSameAsWifiPSCRNIR(NetworkIdentityRecord nir) {
        // False when either NIR is null. One matching address family is enough to count as the
        // same.
        return mWifiPSCRNIR != null && nir != null
                && (compareInetAddress(mWifiPSCRNIR.getIpv4Address(), nir.getIpv4Address())
                || compareInetAddress(mWifiPSCRNIR.getIpv6Address(), nir.getIpv6Address()));
    }

    /**
     * Checks if the addresses are same.
     *
     * @param wifiAddress
     * @param nirAddress
     * @return true if they are the same, false otherwise
     */
    private boolean compareInetAddress(InetAddress wifiAddress, InetAddress nirAddress) {
        // A null address on the WPS side never matches, even when both addresses are null.
        return wifiAddress != null && wifiAddress.equals(nirAddress);
    }

    /**
     * Returns the WPSCR {@link NetworkIdentityRecord}s IPv4 address or a default address if it is not there.
     *
     * @return WiFi address, if not found returns 192.168.223.1
     */
    @Override
    public InetAddress getPrinterWifiAddress() {
        InetAddress ipv4Address = null;
        if (mWifiPSCRNIR != null) {
            ipv4Address = mWifiPSCRNIR.getIpv4Address();
        }
        else {
            byte addr[] = {(byte)192,(byte)168,(byte)223,1};
            try {
                // Four bytes is a valid IPv4 length, so the UnknownHostException path cannot be
                // taken here.
                ipv4Address = InetAddress.getByAddress(addr);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return ipv4Address;
    }

    @Override
    public WiFiProtectedSetupConfigurationTokenRecord getWifiProtectedSetupRecord() {
        return mWifiPSCR;
    }

    @Override
    public WiFiP2PCarrierConfigurationRecord getWifiP2P() {
        return mWifiP2PCCR;
    }

    public HPDeviceAttributesRecord getHPDeviceAttributesRecord() {
        return mHpDeviceAttributesRecord;
    }
}
