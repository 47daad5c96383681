package com.hp.discovery.core.snmp;

import android.content.Context;

import com.hp.discovery.core.DiscoveryPacket;
import com.hp.discovery.core.DiscoveryProvider;
import com.hp.discovery.core.NetUtils;

import java.net.DatagramPacket;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class SnmpProbe implements DiscoveryProvider {

    /**
     * The length bytes are nested: each counts every byte after it inside its element. For
     * example, the leading 0x39 is 57, which is the array's 59 bytes less the two header bytes.
     * Changing any field means updating every enclosing length.
     */
    public static final byte[] PROBE_REQUEST = new byte[]{
            // Message Header, ASN.1 Enc [total length in octets]
            0x30, 0x39,
            // Version, ASN.1-Int Enc [size, value]
            0x02, 0x01, 0x00,
            // Community, ASN.1-Octet String-Enc [size, string]
            0x04, 0x06, 0x70, 0x75, 0x62, 0x6c, 0x69, 0x63,
            // PDU, GetRequest, ASN.1 Enc [total length in octets]
            (byte) 0xa0, 0x2c,
            // Requestid, ASN.1-Int Enc [size, value]
            0x02, 0x01, 0x01,
            // Error Status, ASN.1-Int Enc [size, value]
            0x02, 0x01, 0x00,
            // Error Index, ASN.1-Int-Enc [size, value]
            0x02, 0x01, 0x00,
            // VarBinding List, ASN.1-Seq Enc [total length in octets]
            0x30, 0x21,
            // VarBind, ASN.1-Seq Enc [total length in octets]
            0x30, 0x0c,
            // Object ID (OID), ASN.1-OID Enc [size, value]
            0x06, 0x08, 0x2b, 0x06, 0x01, 0x02, 0x01, 0x01, 0x05, 0x00,
            // Value, ASN.1-NULL Enc [size, value]
            0x05, 0x00,
            // VarBind, ASN.1-Seq Enc [total length in octets]
            0x30, 0x11,
            // Object ID (OID), ASN.1-OID Enc [size, value]
            0x06, 0x0d, 0x2b, 0x06, 0x01, 0x04, 0x01, 0x0b, 0x02, 0x03, 0x09, 0x01, 0x01, 0x07, 0x00,
            // Value, ASN.1-NULL Enc [size, value]
            0x05, 0x00
    };
    private final Context context;
    private final boolean enabled;

    public SnmpProbe(Context context) {
        this(context, true);
    }

    public SnmpProbe(Context context, boolean enabled) {
        this.context = context;
        this.enabled = enabled;
    }

    @Override
    public List<DiscoveryPacket> parsePackets(DatagramPacket packet) {
        List<DiscoveryPacket> result = new ArrayList<DiscoveryPacket>(1);
        try {
            // A reply that does not parse as SNMP yields an empty list rather than an error, so
            // stray datagrams are dropped.
            result.addAll(SnmpParser.parse(packet));
        } catch (ProtocolException ex) {
            // ignore
        }
        return result;
    }

    @Override
    public void start() {
        // Do nothing
    }

    @Override
    public DatagramPacket[] getPackets() throws UnknownHostException {
        // A single request goes to the address from NetUtils on port 161, the standard SNMP agent
        // port.
        return new DatagramPacket[]{
                new DatagramPacket(PROBE_REQUEST, PROBE_REQUEST.length, NetUtils.getAddress(context), 161)};
    }

    @Override
    public int getCount() {
        return 161; // port number
    }

    @Override
    public boolean isReady() {
        // Readiness is fixed at construction. The one-argument constructor enables the probe.
        return enabled;
    }

}
