/*
 * Finds network printers over multicast DNS. createQueryPackets builds one PTR question for the
 * PDL datastream service type, addressed to the mDNS group and port and sent from a fresh socket
 * that releaseSocket closes. Each reply datagram then goes to parseResponse, which scans every
 * answer record for an IPv4 address, an SRV host name and a TXT "ty" value and combines them into
 * one LocalPrinter.
 */
package com.hp.eprint.local.operation.discovery;

import android.content.Context;

import com.hp.esupplies.network.MDNS.MDNSNetworkHelper;
import com.hp.esupplies.network.MDNS.packets.DNSMessage;
import com.hp.esupplies.network.MDNS.packets.DNSRecord;
import com.hp.esupplies.network.MDNS.serviceBrowser.INetworkService;
import com.hp.esupplies.network.MDNS.types.MDNSConstants;
import com.hp.esupplies.network.MDNS.types.MDNSRecordClass;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;
import com.hp.eprint.local.data.printer.LocalPrinter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Finds printers that announce a raw print port over multicast DNS: asks the mDNS group for the
 * "_pdl-datastream._tcp" services, and makes a printer of each answer that names its address,
 * with the model of its TXT record ("ty") and the host name of its SRV record.
 */
public class MDnsDiscovery implements DiscoveryStrategy {

    public MDnsDiscovery(Context pContext) {
    }

    @Override
    public DatagramSocket createSocket() throws IOException {
        return new DatagramSocket();
    }

    @Override
    public void releaseSocket(DatagramSocket pSocket) {
        if (pSocket != null) {
            pSocket.close();
        }
    }

    @Override
    public DatagramPacket[] createQueryPackets() throws UnknownHostException {
        DNSMessage query = new DNSMessage(0, true, 0);
        query.addQuestion(INetworkService.kPDL_DATASTREAM_SERVICE_TYPE, MDNSRecordType.TYPE_PTR,
                MDNSRecordClass.CLASS_IN, false);
        byte[] data = query.getData();
        return new DatagramPacket[] {
                new DatagramPacket(data, data.length, MDNSNetworkHelper.getMDNSGroup(), MDNSConstants.kMDNS_PORT) };
    }

    /** The printer an answer describes, or null when it gives no IPv4 address. */
    @Override
    public LocalPrinter parseResponse(DatagramPacket pPacket) {
        InetAddress address = null;
        String model = "";
        String domain = "";
        for (DNSRecord record : new DNSMessage(pPacket).getAllAnswers()) {
            // Records without a payload are skipped; for A and TXT records the payload is cast to
            // raw bytes, and for SRV records to server info.
            Object data = record.getData() != null ? record.getData().getData() : null;
            if (data == null) {
                continue;
            }
            // Only four-byte A data counts, and when a reply carries several A records the last
            // one wins.
            if (record.getRecordType() == MDNSRecordType.TYPE_A && ((byte[]) data).length == 4) {
                try {
                    address = InetAddress.getByAddress((byte[]) data);
                } catch (UnknownHostException e) {
                    // four bytes always make an address
                }
            } else if (record.getRecordType() == MDNSRecordType.TYPE_SRV) {
                domain = ((DNSRecord.IRecordData.IServerInfo) data).getHostName();
            } else if (record.getRecordType() == MDNSRecordType.TYPE_TXT) {
                String ty = txtValue((byte[]) data, "ty");
                if (ty != null) {
                    model = ty;
                }
            }
        }
        // Model and host name stay empty strings when their records are missing; a reply with no
        // usable A record yields null.
        return address == null ? null : new LocalPrinter(address, model, domain);
    }

    /**
     * TXT data is a run of length-prefixed strings, and the first one starting with key= gives its
     * value: a length byte 6 followed by t y = X 1 2 yields X12 for key ty, while an entry for the
     * key type would not match because the "=" is part of the test.
     */
    private static String txtValue(byte[] txt, String key) {
        int pos = 0;
        while (pos < txt.length) {
            int length = txt[pos++] & 0xFF;
            // Math.min stops a declared length that runs past the array from reading out of
            // bounds; pos then passes the array length and the loop ends.
            String entry = new String(txt, pos, Math.min(length, txt.length - pos), StandardCharsets.UTF_8);
            pos += length;
            if (entry.startsWith(key + "=")) {
                return entry.substring(key.length() + 1);
            }
        }
        return null;
    }
}
