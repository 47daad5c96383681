package com.hp.handover;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Parsed results of a device pairing NFC tap, implementing
 * {@link DeviceInfo}
 *
 * @see DeviceInfo
 */
public class DeviceInfoImpl implements DeviceInfo {

    /** instance of {@link WifiCredentialRecord} from the current message */
    WifiCredentialRecord wscRecord = null;
    /** instance of {@link PrinterInfoRecord} from the current message */
    PrinterInfoRecord networkRecord = null;
    /** instance of {@link NetSvcRecord} from the current message */
    NetSvcRecord netServiceRecord = null;
    /** instance of {@link WifiP2pRecord} from the current message */
    WifiP2pRecord p2pRecord = null;
    /** instance of {@link DeviceRecord} from the current message */
    DeviceRecord deviceRecord = null;

    /** {@link PrinterInfoRecord} instances from the current message */
    ArrayList<PrinterInfoRecord> connections = new ArrayList<PrinterInfoRecord>();

    /**
     * All fields stay null and connections stays empty when data is null.
     */
    public DeviceInfoImpl(NfcMessage data) {
        parseMessage(data);
    }

    private void parseMessage(NfcMessage data) {
        if (data != null) {

            // get all of the carrier configs
            ArrayList<RecordGroup> recordGroups = data.getRecordGroups();
            if (recordGroups != null) {
                // Groups are taken in message order. For WSC, NetSvc and P2P carriers, a later
                // group of the same kind replaces an earlier one.
                for (RecordGroup group : recordGroups) {
                    CarrierRecord carrier = group.getType();
                    if (carrier instanceof CarrierConfigRecord) {
                        // if the nested record is a Printer Info, capture it
                        // as a connection option
                        for (NfcRecord nfcRecord : group.getRecords()) {
                            if (nfcRecord instanceof PrinterInfoRecord) {
                                connections.add((PrinterInfoRecord)nfcRecord);
                                break;
                            }
                        }
                    } else if (carrier instanceof WifiCredentialRecord) {
                        // if the nested record is a Printer Info, capture it
                        // as the primary network record
                        wscRecord = (WifiCredentialRecord)carrier;
                        for (NfcRecord nfcRecord : group.getRecords()) {
                            if (nfcRecord instanceof PrinterInfoRecord) {
                                networkRecord = (PrinterInfoRecord) nfcRecord;
                                break;
                            }
                        }
                    } else if (carrier instanceof NetSvcRecord) {
                        // other record types
                        netServiceRecord = (NetSvcRecord) carrier;
                    } else if (carrier instanceof WifiP2pRecord) {
                        p2pRecord = (WifiP2pRecord) carrier;
                    }
                }
            }

            // look for the device record among the ungrouped records
            for (NfcRecord nfcRecord : data.getRecordList()) {
                if (nfcRecord instanceof DeviceRecord) {
                    deviceRecord = (DeviceRecord) nfcRecord;
                    break;
                }
            }
        }
    }

    /**
     * Check address of connection to see if it matches the primary connection address
     */
    private boolean matchesPrimary(PrinterInfoRecord connection) {
        // A match on either the IPv4 or the IPv6 address counts. Without a networkRecord nothing
        // matches.
        return networkRecord != null && connection != null
                && (sameAddress(networkRecord.getIpv4Address(), connection.getIpv4Address()) ||
                    sameAddress(networkRecord.getIpv6Address(), connection.getIpv6Address()));
    }

    private boolean sameAddress(InetAddress a, InetAddress b) {
        // Two null addresses do not count as equal, so a connection whose address is missing never
        // matches.
        return a != null && a.equals(b);
    }

    /**
     * @return the UUID of the printer
     */
    @Override
    public UUID getUuid() {
        // Returns the first non-null UUID in message order, or null if there is none.
        for (PrinterInfoRecord connection : connections) {
            UUID uuid = connection.getUuid();
            if (uuid != null) {
                return uuid;
            }
        }
        return null;
    }

    /**
     * @return the primary connection info for this device
     */
    @Override
    public ConnectionInfo getPrimary() {
        ConnectionInfo result = null;

        // Only the first connection is used, and the NetSvc record is the fallback. The result is
        // null when neither applies.
        for (PrinterInfoRecord connection : connections) {
            if (!matchesPrimary(connection)) {
                result = new ConnectionInfo(connection.getIpv4Address(), connection.getIpv6Address(), connection.getDeviceName());
                break;
            }
        }

        if (result == null && netServiceRecord != null) {
            result = new ConnectionInfo(
                    netServiceRecord.getIpv4Address(),
                    netServiceRecord.getIpv6Address(),
                    netServiceRecord.getServiceName());
        }

        return result;
    }

    /**
     * Get all non-primary connection info
     * @return A List of ConnectionInfo objects or null if there are no others
     */
    @Override
    public List<ConnectionInfo> getAll() {
        List<ConnectionInfo> result = new ArrayList<>();
        for (PrinterInfoRecord connection : connections) {
            if (!matchesPrimary(connection)) {
                result.add(new ConnectionInfo(connection.getIpv4Address(), connection.getIpv6Address(), connection.getDeviceName()));
            }
        }

        // The NetSvc entry is added only when no Printer Info connection qualified. An empty
        // result is returned as null, never as an empty list.
        if (result.isEmpty() && netServiceRecord != null) {
            result.add(new ConnectionInfo(netServiceRecord.getIpv4Address(),
                    netServiceRecord.getIpv6Address(),
                    netServiceRecord.getServiceName()));
        }

        return result.isEmpty() ? null : result;
    }

    /**
     * @return IP address for the network interface
     */
    @Override
    public InetAddress getAddress() {
        InetAddress result;
        // This may still be null if the Printer Info record has no IPv4 address.
        if (networkRecord != null) {
            result = networkRecord.getIpv4Address();
        } else {
            // no printer info record in the message: fall back to a fixed placeholder address
            InetAddress a1;
            try {
                // A four-byte array is always a valid length for getByAddress, so the catch is not
                // expected to run.
                a1 = InetAddress.getByAddress(new byte[]{(byte) 0xc0, (byte) 0xa8, (byte) 0xdf, (byte) 0x01});
            } catch (UnknownHostException e) {
                a1 = null;
                e.printStackTrace();
            }
            result = a1;
        }
        return result;
    }

    /**
     * returns WifiCredentialRecord object
     * @return WifiCredentialRecord
     */
    @Override
    public WifiCredentialRecord getWsc() {
        return wscRecord;
    }

    /**
     * returns WifiP2pRecord object
     * @return WifiP2pRecord
     */
    @Override
    public WifiP2pRecord getP2p() { return p2pRecord; }

    public DeviceRecord getDeviceRecord() {
        return deviceRecord;
    }

}
