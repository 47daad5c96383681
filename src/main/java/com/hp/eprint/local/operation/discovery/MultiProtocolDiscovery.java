/*
 * Combines an SNMP strategy and an mDNS strategy behind one DiscoveryStrategy, so that a single
 * socket sends both queries and each reply goes back to the strategy that can parse it. The
 * constructor builds both sub-strategies from the same Context. Query packets are gathered from
 * the two sub-strategies, and replies are split between them by source port.
 */
package com.hp.eprint.local.operation.discovery;

import android.content.Context;

import com.hp.android.print.utils.NetworkUtils;
import com.hp.eprint.local.data.printer.LocalPrinter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

/**
 * This class is used to try both MDns and SNMP discovery requests.
 */
public class MultiProtocolDiscovery implements DiscoveryStrategy{

    private static final String TAG = MultiProtocolDiscovery.class.getName();

    private final DiscoveryStrategy snmpDiscovery;
    private final DiscoveryStrategy mDnsDiscovery;
    private final Context context;

    public MultiProtocolDiscovery(Context pContext) {
        context = pContext;
        snmpDiscovery = new SnmpDiscovery(context);
        mDnsDiscovery = new MDnsDiscovery(context);
    }

    @Override
    public DatagramSocket createSocket() throws IOException {
        DatagramSocket result;
        MulticastSocket multiSocket = NetworkUtils.createMulticastSocket(context);
        // Broadcast is enabled so the SNMP query, which targets the subnet broadcast address, can
        // leave through the same multicast socket as the mDNS query.
        multiSocket.setBroadcast(true);
        result = multiSocket;
        return result;
    }

    @Override
    public void releaseSocket(DatagramSocket pSocket) {
        // PrinterDiscovery.getSocket returns null when creation fails, so a null socket is ignored
        // here.
        if (pSocket != null) {
            pSocket.close();
        }
    }

    @Override
    public DatagramPacket[] createQueryPackets() throws UnknownHostException {
        // Only the first packet of each sub-strategy is used, SNMP first and then mDNS. An
        // UnknownHostException from either sub-strategy propagates, and no packets are returned.
        return new DatagramPacket[]{snmpDiscovery.createQueryPackets()[0], mDnsDiscovery.createQueryPackets()[0]};
    }

    @Override
    public final LocalPrinter parseResponse(DatagramPacket pPacket) {

        // A reply from any other port returns null, the same result as an unparseable reply.
        LocalPrinter result = null;
        int port = pPacket.getPort();
        // dispatch by source port: 161 is SNMP, 5353 is mDNS
        if (port == 161) {
            result = snmpDiscovery.parseResponse(pPacket);
        } else if (port == 5353) {
            result = mDnsDiscovery.parseResponse(pPacket);
        }
        return result;
    }

}
