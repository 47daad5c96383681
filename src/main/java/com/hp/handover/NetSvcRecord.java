package com.hp.handover;

import android.nfc.NdefRecord;
import android.util.Log;

import com.hp.handover.util.ByteUtils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * The Handover Negotiation Network service record describes an alternative carrier service between two
 * devices. It is an HP-specific record and should not be confused with Wi-Fi Protected Setup records or
 * other NFC Forum-defined net svc records.
 *
 * @see com.hp.handover.AlternateCarrierRecord
 * @see com.hp.handover.CarrierRecord
 *
 */
public class NetSvcRecord extends CarrierRecord {
    /**
     * This AltCarrier service's version.
     */
    private int version;
    /**
     * The IPv4 address to use.
     */
    private byte[] ipv4Address;
    /**
     * The IPv6 address to use.
     */
    private byte[] ipv6Address;
    /**
     * The alternate carrier service name.
     */
    private String serviceName;
    /**
     * The type(s) of service discovered.
     */
    private ArrayList<NfcConstants.FunctionType> types;

    /**
     * For logging messages.
     */
    final String logTag = getClass().getName();

    /**
     * Initializes this object.
     *
     * @param record the unparsed record bytes.
     *               <p/>
     *               See also CarrierRecord
     */
    NetSvcRecord(NdefRecord record) {
        // Parsing is deferred; the raw record is only stored here, and fields stay unset until
        // parse() succeeds.
        super(record);
    }

    /**
     * Gets this record's kind (also referred to as 'Type Name Format', or TNF).
     *
     * @return 2, the TNF of a MIME media record.
     */
    @Override
    byte getKind() {
        // TNF 2 is the MIME media kind, which matches the "application/..." type returned by
        // getTypeBytes().
        return 2;
    }

    /**
     * Sets this record's HP-specified alternate carrier service name.
     *
     * @param name The name of the service.
     */
    public void setServiceName(String name) {
        serviceName = name;
    }

    /**
     * Sets this record's IPv4 address to use for the carrier service.
     *
     * @param address The address
     */
    public void setIpv4Address(InetAddress address) {
        if (address != null) {
            // Stores the raw 4 or 16 address bytes as given, so an IPv6 address passed here is
            // written under the IPv4 tag with a length of 4.
            ipv4Address = address.getAddress();
        } else {
            ipv4Address = null;
        }
    }

    /**
     * Sets this record's types.
     *
     * @param types One or more {@link com.hp.handover.NfcConstants.FunctionType}s.
     */
    public void setTypes(ArrayList<NfcConstants.FunctionType> types) {
        this.types = types;
    }

    /**
     * Sets this record's IPv6 address to use for the connection.
     *
     * @param address the new address.
     */
    public void setIpv6Address(InetAddress address) {
        if (address != null) {
            // The IPv6 entry declares a length of 16; an IPv4 address given here would write 4
            // bytes under that length.
            ipv6Address = address.getAddress();
        } else {
            ipv6Address = null;
        }
    }

    /**
     * Gets this record's type bytes.
     *
     * @return the record type name, an HP-specific record type.
     */
    @Override
    byte[] getTypeBytes() {
        return "application/vnd.hp.netsvc".getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Gets this record's payload bytes.
     *
     * @return the payload for this record.
     */
    @Override
    byte[] getPayloadBytes() {
        // The payload is a run of entries, each a 2-byte tag, a 2-byte length and the value; a
        // null entry is skipped by the surrounding concat calls.
        byte[] ipv4 = ipv4Address;
        byte[] ipv6 = ipv6Address;
        byte[] ssid = ByteUtils.encodeString(serviceName, null, 0);

        //  Version tag, length 1, version 16
        byte[] versionEntry = ByteUtils.concat(
                ByteUtils.toBytes((short) 4170),
                new byte[]{0, 1, 16});

        //  IPv4 address tag, length 4
        byte[] ipv4Entry =
                ipv4 != null ?
                ByteUtils.concat(
                        ByteUtils.concat(
                                ByteUtils.toBytes((short) 9476),
                                new byte[]{0, 4}),
                        ipv4) :
                null;

        //  IPv6 address tag, length 16
        byte[] ipv6Entry =
                ipv6 != null ?
                ByteUtils.concat(
                        ByteUtils.concat(
                                ByteUtils.toBytes((short) 9477),
                                new byte[]{0, 16}),
                        ipv6) :
                null;

        //  Service name tag
        byte[] ssidEntry =
                ssid != null ?
                ByteUtils.concat(
                        ByteUtils.concat(
                                ByteUtils.toBytes((short) 9481),
                                ByteUtils.toBytes((short)ssid.length)),
                        ssid) :
                null;

        //  Service types tag
        byte[] serviceTypeEntry = ByteUtils.toBytes((short) 9479);
        // The type flags are ORed into one byte. For example, flags 1 and 2 give 3, and an empty
        // list sends 1.
        byte serviceTypes;
        if (types != null && types.size() > 0) {
            serviceTypes = 0;
            for (NfcConstants.FunctionType type : types) {
                serviceTypes |= type.value;
            }
        } else {
            //  Default flags when no types were given
            serviceTypes = 1;
        }

        // The order is version, IPv4, IPv6, service name, then types. parse() matches entries by
        // tag, so it does not depend on this order.
        return ByteUtils.concat(versionEntry,
                ByteUtils.concat(ipv4Entry,
                ByteUtils.concat(ipv6Entry,
                ByteUtils.concat(ssidEntry,
                ByteUtils.concat(serviceTypeEntry, new byte[]{0, 1, serviceTypes})))));
    }

    /**
     * Parses the TLVs looking for known service parameters.
     *
     * @return <b>true</b> if the payload was successfully parsed.
     */
    @Override
    boolean parse() {
        // The fields are filled only when the superclass has not already parsed the record and a
        // payload is present; otherwise the earlier parsed result is returned.
        if (!super.parse() && payload != null) {
            final TlvReader reader = new TlvReader(payload);
            for (TlvEntry entry = reader.next(); entry != null; entry = reader.next()) {
                switch (entry.getTag()) {
                    case 4170: { // version
                        byte[] value = entry.getValue();
                        if (value != null && value.length > 0) {
                            // Only the first byte is kept. The writer sends 16, and a byte above
                            // 127 would come out negative.
                            this.version = value[0];
                        }
                        break;
                    }
                    case 9476: { // IPv4 address
                        byte[] value = entry.getValue();
                        if (value != null) {
                            // The bytes are stored without a length check; getIpv4Address() may
                            // then fail and return null.
                            this.ipv4Address = value;
                        }
                        break;
                    }
                    case 9477: { // IPv6 address
                        byte[] value = entry.getValue();
                        if (value != null) {
                            this.ipv6Address = value;
                        }
                        break;
                    }
                    case 9481: { // service name
                        byte[] value = entry.getValue();
                        if (value != null) {
                            this.serviceName = ByteUtils.decodeString(value);
                        }
                        break;
                    }
                    case 9479: { // service types
                        byte[] value = entry.getValue();
                        if (value != null) {
                            // A types entry whose length is not 1 is ignored, so types keeps its
                            // earlier value.
                            if (value.length == 1) {
                                byte flags = value[0];
                                this.types = new ArrayList<NfcConstants.FunctionType>();

                                // Each flag is tested on its own, so a combined byte turns back
                                // into several FunctionTypes; unknown bits are dropped.
                                if ((flags & NfcConstants.FunctionType.Print.value) == NfcConstants.FunctionType.Print.value) {
                                    this.types.add(NfcConstants.FunctionType.Print);
                                }
                                if ((flags & NfcConstants.FunctionType.Scan.value) == NfcConstants.FunctionType.Scan.value) {
                                    this.types.add(NfcConstants.FunctionType.Scan);
                                }
                                if ((flags & NfcConstants.FunctionType.PrinterControl.value) == NfcConstants.FunctionType.PrinterControl.value) {
                                    this.types.add(NfcConstants.FunctionType.PrinterControl);
                                }
                            }
                        }
                        break;
                    }
                }
            }
            // This is set even when no known tag was found, so an empty or unknown payload still
            // counts as parsed.
            parsed = true;
        }
        return parsed;
    }

    /**
     * Gets this record's version number.
     *
     * @return the version number.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Gets this record's IPv4 address to use for this service.
     *
     * @return the IPv4 address to use
     */
    public InetAddress getIpv4Address() {
        InetAddress address = null;
        if (ipv4Address != null) {
            try {
                // getByAddress throws UnknownHostException on a length it does not accept; this
                // getter then returns null instead of throwing.
                address = Inet4Address.getByAddress(ipv4Address);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return address;
    }

    /**
     * Gets this record's IPv6 address to use for this service.
     *
     * @return the IPv6 address to use.
     */
    public InetAddress getIpv6Address() {
        InetAddress address = null;
        if (ipv6Address != null) {
            try {
                // Inet6Address.getByAddress may return an IPv4 address when the bytes are 4 long.
                address = Inet6Address.getByAddress(ipv6Address);
            } catch (UnknownHostException e) {
                Log.e(logTag, "IPv6 bytes are not a valid IPv6 address: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return address;
    }

    /**
     * Gets this record's advertised service name, when provided.
     *
     * @return the advertised service name.
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Gets this record's service types(s).
     *
     * @return the {@link com.hp.handover.NfcConstants.FunctionType}s.
     */
    public ArrayList<NfcConstants.FunctionType> getTypes() {
        return types;
    }
}
