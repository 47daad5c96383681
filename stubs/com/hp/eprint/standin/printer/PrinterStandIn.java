/*
 * Stand-in for a network printer (a device, which cannot be had here), on this machine's loopback.
 * It answers what the app's discovery and supplies code sends a printer:
 * - DNS-SD over unicast DNS and multicast DNS (one UDP port): PTR, SRV, TXT and A questions about
 *   the services it advertises, from a plain table of records. A query that comes from the mDNS
 *   port (a full mDNS querier) is answered to the mDNS group, as mDNS responders answer; any other
 *   query is answered directly to its sender.
 * - SNMP v1 GET and GET-NEXT (one UDP port), from a table of OIDs holding integers and strings;
 *   noSuchName (2) for what it does not hold.
 * - IPP Get-Printer-Attributes over HTTP (one TCP port), with the marker (supply) attributes of the
 *   supplies it is given.
 * Ports are free ones picked at start(); the app reaches them through its port settings.
 */
package com.hp.eprint.standin.printer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class PrinterStandIn implements AutoCloseable {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** The mDNS group and port, where answers to full mDNS queriers go. */
    public static final String MDNS_GROUP = "224.0.0.251";
    public static final int MDNS_PORT = 5353;

    private static final int TYPE_A = 1;
    private static final int TYPE_PTR = 12;
    private static final int TYPE_TXT = 16;
    private static final int TYPE_SRV = 33;

    private static final class Record {
        final String name;
        final int type;
        final byte[] data;

        Record(String name, int type, byte[] data) {
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    private final InetAddress loopback;
    private final List<Record> records = Collections.synchronizedList(new ArrayList<Record>());
    private final TreeMap<int[], Object> mib = new TreeMap<>(PrinterStandIn::compareOids);
    private final List<String[]> markers = Collections.synchronizedList(new ArrayList<String[]>());

    private DatagramSocket dnsSocket;
    private DatagramSocket snmpSocket;
    private HttpServer ippServer;

    public PrinterStandIn() {
        try {
            loopback = InetAddress.getByName("127.0.0.1");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- what the printer holds

    /**
     * Advertises a service instance: "instance.serviceType.domain" on host "host.domain" (address
     * 127.0.0.1) at the given port, with its TXT key/values. The domain is also announced as a
     * browse domain ("b" and "lb" under "_dns-sd._udp.domain").
     */
    public PrinterStandIn advertise(String instance, String serviceType, String domain, String host, int port,
            Map<String, String> txt) {
        String type = serviceType + "." + domain;
        String service = instance + "." + type;
        String target = host + "." + domain;
        records.add(new Record("b._dns-sd._udp." + domain, TYPE_PTR, encodeName(domain)));
        records.add(new Record("lb._dns-sd._udp." + domain, TYPE_PTR, encodeName(domain)));
        records.add(new Record(type, TYPE_PTR, encodeName(service)));
        ByteArrayOutputStream srv = new ByteArrayOutputStream();
        shorts(srv, 0, 0, port);
        byte[] name = encodeName(target);
        srv.write(name, 0, name.length);
        records.add(new Record(service, TYPE_SRV, srv.toByteArray()));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (Map.Entry<String, String> entry : txt.entrySet()) {
            byte[] pair = (entry.getKey() + "=" + entry.getValue()).getBytes(UTF8);
            text.write(pair.length);
            text.write(pair, 0, pair.length);
        }
        records.add(new Record(service, TYPE_TXT, text.toByteArray()));
        records.add(new Record(target, TYPE_A, loopback.getAddress()));
        return this;
    }

    /** SNMP values by dotted OID: Integer, String or byte[]. */
    public PrinterStandIn putSnmp(Map<String, ?> values) {
        synchronized (mib) {
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                mib.put(parseOid(entry.getKey()), entry.getValue());
            }
        }
        return this;
    }

    /** A supply reported over IPP: its marker name, type (e.g. "inkCartridge"), colour ("#00FFFF") and level (0..100). */
    public PrinterStandIn addMarker(String name, String type, String color, int level) {
        markers.add(new String[] { name, type, color, String.valueOf(level) });
        return this;
    }

    // ---------------------------------------------------------------- start and stop

    /** Opens the DNS and SNMP UDP ports and the IPP HTTP port on 127.0.0.1, each a free port. */
    public PrinterStandIn start() throws IOException {
        dnsSocket = new DatagramSocket(0, loopback);
        snmpSocket = new DatagramSocket(0, loopback);
        serve(dnsSocket, "printer-dns", true);
        serve(snmpSocket, "printer-snmp", false);
        ippServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        ippServer.createContext("/", this::answerIpp);
        ippServer.start();
        return this;
    }

    public int getDnsPort() {
        return dnsSocket.getLocalPort();
    }

    public int getSnmpPort() {
        return snmpSocket.getLocalPort();
    }

    public int getIppPort() {
        return ippServer.getAddress().getPort();
    }

    public void stop() {
        if (dnsSocket != null) {
            dnsSocket.close();
        }
        if (snmpSocket != null) {
            snmpSocket.close();
        }
        if (ippServer != null) {
            ippServer.stop(0);
        }
    }

    @Override
    public void close() {
        stop();
    }

    private void serve(final DatagramSocket socket, String name, final boolean dns) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[9000];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] request = java.util.Arrays.copyOfRange(packet.getData(), packet.getOffset(),
                            packet.getOffset() + packet.getLength());
                    if (dns) {
                        answerDns(socket, request, packet);
                    } else {
                        byte[] reply = answerSnmp(request);
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } catch (Exception e) {
                    // closed, or a malformed request: drop it
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    // ---------------------------------------------------------------- DNS

    private void answerDns(DatagramSocket socket, byte[] query, DatagramPacket from) throws IOException {
        if ((query[2] & 0x80) != 0) {
            return; // a response, not a query
        }
        int questions = ((query[4] & 0xFF) << 8) | (query[5] & 0xFF);
        int[] pos = { 12 };
        List<Record> answers = new ArrayList<>();
        for (int i = 0; i < questions; i++) {
            String name = readName(query, pos);
            int type = ((query[pos[0]] & 0xFF) << 8) | (query[pos[0] + 1] & 0xFF);
            pos[0] += 4;
            synchronized (records) {
                for (Record record : records) {
                    // Only the exact type asked about is matched, so an ANY (255) question gets
                    // nothing, and no SRV, TXT or A records are added alongside a PTR answer; a
                    // DNS server returns every type for ANY, and DNS-SD responders usually add
                    // those records.
                    if (record.type == type && record.name.equalsIgnoreCase(name) && !answers.contains(record)) {
                        answers.add(record);
                    }
                }
            }
        }
        boolean mdnsQuerier = from.getPort() == MDNS_PORT;
        if (answers.isEmpty() && mdnsQuerier) {
            return; // an mDNS responder keeps quiet about names it does not hold
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // an authoritative answer; to a unicast resolver, "no such name" when it holds none
        int flags = answers.isEmpty() ? 0x8403 : 0x8400;
        // No question section is sent back, even to a unicast resolver, where a DNS server echoes
        // the questions it was asked.
        shorts(out, ((query[0] & 0xFF) << 8) | (query[1] & 0xFF), flags, 0, answers.size(), 0, 0);
        for (Record record : answers) {
            byte[] name = encodeName(record.name);
            out.write(name, 0, name.length);
            // The class is written as plain IN (1), without the cache-flush bit that mDNS
            // responders set on unique records such as SRV, TXT and A.
            shorts(out, record.type, 1, 0, 120, record.data.length);
            out.write(record.data, 0, record.data.length);
        }
        byte[] reply = out.toByteArray();
        if (mdnsQuerier) {
            multicast(reply);
        } else {
            socket.send(new DatagramPacket(reply, reply.length, from.getSocketAddress()));
        }
    }

    /** Sends an answer to the mDNS group through the first interface up that can multicast. */
    private static void multicast(byte[] reply) throws IOException {
        // The answer leaves from an ephemeral source port, whereas mDNS responders send from port
        // 5353, and queriers may discard multicast answers that come from other ports.
        try (MulticastSocket socket = new MulticastSocket()) {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface candidate = interfaces.nextElement();
                if (candidate.isUp() && !candidate.isLoopback() && candidate.supportsMulticast()
                        && candidate.getInetAddresses().hasMoreElements()) {
                    socket.setNetworkInterface(candidate);
                    break;
                }
            }
            socket.setTimeToLive(255);
            socket.send(new DatagramPacket(reply, reply.length, InetAddress.getByName(MDNS_GROUP), MDNS_PORT));
        }
    }

    private static String readName(byte[] data, int[] pos) {
        StringBuilder name = new StringBuilder();
        int at = pos[0];
        boolean jumped = false;
        while (true) {
            int length = data[at] & 0xFF;
            if ((length & 0xC0) == 0xC0) {
                if (!jumped) {
                    pos[0] = at + 2;
                }
                jumped = true;
                at = ((length & 0x3F) << 8) | (data[at + 1] & 0xFF);
                continue;
            }
            if (length == 0) {
                if (!jumped) {
                    pos[0] = at + 1;
                }
                break;
            }
            if (name.length() > 0) {
                name.append('.');
            }
            name.append(new String(data, at + 1, length, UTF8));
            at += 1 + length;
        }
        String result = name.toString();
        return result.endsWith(".") ? result.substring(0, result.length() - 1) : result;
    }

    private static byte[] encodeName(String dotted) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : dotted.split("\\.")) {
            if (label.isEmpty()) {
                continue;
            }
            byte[] bytes = label.getBytes(UTF8);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
        return out.toByteArray();
    }

    private static void shorts(ByteArrayOutputStream out, int... values) {
        for (int value : values) {
            out.write(value >> 8);
            out.write(value & 0xFF);
        }
    }

    // ---------------------------------------------------------------- SNMP

    private byte[] answerSnmp(byte[] data) {
        int[] pos = { 0 };
        readHeader(data, pos); // message
        readValue(data, pos); // version
        readValue(data, pos); // community
        int command = data[pos[0]] & 0xFF;
        readHeader(data, pos);
        long requestId = (Long) readValue(data, pos);
        readValue(data, pos);
        readValue(data, pos);
        int listEnd = readHeader(data, pos);
        List<int[]> oids = new ArrayList<>();
        while (pos[0] < listEnd) {
            readHeader(data, pos);
            oids.add((int[]) readValue(data, pos));
            readValue(data, pos);
        }
        int error = 0;
        int errorIndex = 0;
        ByteArrayOutputStream bindings = new ByteArrayOutputStream();
        for (int i = 0; i < oids.size(); i++) {
            int[] oid = oids.get(i);
            Object value;
            synchronized (mib) {
                // Any PDU other than GET-NEXT, a SET included, is answered as a GET and leaves the
                // table unchanged, where an SNMP agent would carry out the SET.
                if (command == 0xA1) { // GET-NEXT
                    Map.Entry<int[], Object> next = mib.higherEntry(oid);
                    oid = next != null ? next.getKey() : oid;
                    value = next != null ? next.getValue() : null;
                } else {
                    value = mib.get(oid);
                }
            }
            // Values that were found are still returned beside the failing binding, whereas an
            // SNMP v1 agent reporting an error sends the bindings back exactly as they came.
            if (value == null && error == 0) {
                error = 2;
                errorIndex = i + 1;
            }
            ByteArrayOutputStream binding = new ByteArrayOutputStream();
            write(binding, 0x06, encodeOid(oid));
            if (value instanceof Integer) {
                write(binding, 0x02, BigInteger.valueOf((Integer) value).toByteArray());
            } else if (value instanceof String) {
                write(binding, 0x04, ((String) value).getBytes(UTF8));
            } else if (value instanceof byte[]) {
                write(binding, 0x04, (byte[]) value);
            } else {
                write(binding, 0x05, new byte[0]);
            }
            write(bindings, 0x30, binding.toByteArray());
        }
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        write(pdu, 0x02, BigInteger.valueOf(requestId).toByteArray());
        write(pdu, 0x02, BigInteger.valueOf(error).toByteArray());
        write(pdu, 0x02, BigInteger.valueOf(errorIndex).toByteArray());
        write(pdu, 0x30, bindings.toByteArray());
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // Version 0 and community "public" are always written, and the request's community is
        // never checked; an SNMP agent checks the community and answers with the one it received.
        write(message, 0x02, new byte[] { 0 });
        write(message, 0x04, "public".getBytes(UTF8));
        write(message, 0xA2, pdu.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, 0x30, message.toByteArray());
        return out.toByteArray();
    }

    /** Skips a tag and length; returns where the contents end. */
    private static int readHeader(byte[] data, int[] pos) {
        pos[0]++;
        int length = readLength(data, pos);
        return pos[0] + length;
    }

    private static int readLength(byte[] data, int[] pos) {
        int first = data[pos[0]++] & 0xFF;
        if (first < 0x80) {
            return first;
        }
        int length = 0;
        for (int i = 0; i < (first & 0x7F); i++) {
            length = (length << 8) | (data[pos[0]++] & 0xFF);
        }
        return length;
    }

    private static Object readValue(byte[] data, int[] pos) {
        int tag = data[pos[0]++] & 0xFF;
        int length = readLength(data, pos);
        int start = pos[0];
        pos[0] += length;
        if (tag == 0x02) {
            long value = length > 0 && data[start] < 0 ? -1 : 0;
            for (int i = start; i < start + length; i++) {
                value = (value << 8) | (data[i] & 0xFF);
            }
            return value;
        }
        if (tag == 0x06) {
            List<Integer> parts = new ArrayList<>();
            parts.add((data[start] & 0xFF) / 40);
            parts.add((data[start] & 0xFF) % 40);
            int value = 0;
            for (int i = start + 1; i < start + length; i++) {
                value = (value << 7) | (data[i] & 0x7F);
                if ((data[i] & 0x80) == 0) {
                    parts.add(value);
                    value = 0;
                }
            }
            int[] oid = new int[parts.size()];
            for (int i = 0; i < oid.length; i++) {
                oid[i] = parts.get(i);
            }
            return oid;
        }
        return null;
    }

    private static void write(ByteArrayOutputStream out, int tag, byte[] contents) {
        out.write(tag);
        int length = contents.length;
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length & 0xFF);
        }
        out.write(contents, 0, length);
    }

    private static byte[] encodeOid(int[] oid) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(oid[0] * 40 + oid[1]);
        for (int i = 2; i < oid.length; i++) {
            int value = oid[i];
            int shift = 28;
            while (shift > 0 && (value >> shift) == 0) {
                shift -= 7;
            }
            for (; shift > 0; shift -= 7) {
                out.write(0x80 | ((value >> shift) & 0x7F));
            }
            out.write(value & 0x7F);
        }
        return out.toByteArray();
    }

    private static int[] parseOid(String oid) {
        String[] parts = oid.split("\\.");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }

    private static int compareOids(int[] a, int[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            if (a[i] != b[i]) {
                return Integer.compare(a[i], b[i]);
            }
        }
        return Integer.compare(a.length, b.length);
    }

    // ---------------------------------------------------------------- IPP

    private void answerIpp(HttpExchange exchange) throws IOException {
        byte[] request;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                body.write(buffer, 0, read);
            }
            request = body.toByteArray();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean printerAttributes = request.length >= 8 && request[2] == 0x00 && request[3] == 0x0B;
        out.write(1);
        out.write(1);
        shorts(out, printerAttributes ? 0x0000 : 0x0501); // successful-ok, or server-error-operation-not-supported
        out.write(request, 4, Math.min(4, Math.max(0, request.length - 4))); // request-id
        out.write(0x01);
        attribute(out, 0x47, "attributes-charset", "utf-8".getBytes(UTF8));
        attribute(out, 0x48, "attributes-natural-language", "en".getBytes(UTF8));
        List<String[]> supplies;
        synchronized (markers) {
            supplies = new ArrayList<>(markers);
        }
        // The request's requested-attributes are ignored, so Get-Printer-Attributes always gets
        // just these marker attributes, unlike a printer, which returns what it was asked for.
        if (printerAttributes && !supplies.isEmpty()) {
            out.write(0x04);
            String[] names = { "marker-names", "marker-types", "marker-colors", "marker-levels" };
            int[] tags = { 0x42, 0x44, 0x42, 0x21 };
            for (int column = 0; column < names.length; column++) {
                for (int row = 0; row < supplies.size(); row++) {
                    String value = supplies.get(row)[column];
                    byte[] bytes = tags[column] == 0x21
                            ? java.nio.ByteBuffer.allocate(4).putInt(Integer.parseInt(value)).array()
                            : value.getBytes(UTF8);
                    attribute(out, tags[column], row == 0 ? names[column] : "", bytes);
                }
            }
        }
        out.write(0x03);
        byte[] body = out.toByteArray();
        exchange.getResponseHeaders().add("Content-Type", "application/ipp");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream response = exchange.getResponseBody()) {
            response.write(body);
        }
    }

    private static void attribute(ByteArrayOutputStream out, int tag, String name, byte[] value) {
        byte[] nameBytes = name.getBytes(UTF8);
        out.write(tag);
        shorts(out, nameBytes.length);
        out.write(nameBytes, 0, nameBytes.length);
        shorts(out, value.length);
        out.write(value, 0, value.length);
    }
}
