package com.hp.esupplies.supplyState;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A printer's SNMP v1 agent on a loopback port, for tests: answers GET and GET-NEXT from a table
 * of OIDs (integers and strings), and noSuchName (2) for what it does not hold.
 */
public final class SnmpPrinterAgent implements AutoCloseable {
    private final DatagramSocket socket;
    private final TreeMap<int[], Object> table = new TreeMap<>(SnmpPrinterAgent::compare);
    private final Thread thread;

    public SnmpPrinterAgent(Map<String, Object> values) throws Exception {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            table.put(parseOid(e.getKey()), e.getValue());
        }
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(this::serve, "snmp-agent");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = answer(packet.getData(), packet.getOffset());
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception e) {
                // closed, or a malformed request: drop it
            }
        }
    }

    private byte[] answer(byte[] data, int offset) {
        int[] pos = { offset };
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
            if (command == 0xA1) {
                Map.Entry<int[], Object> next = table.higherEntry(oid);
                oid = next != null ? next.getKey() : oid;
                value = next != null ? next.getValue() : null;
            } else {
                value = table.get(oid);
            }
            if (value == null && error == 0) {
                error = 2;
                errorIndex = i + 1;
            }
            ByteArrayOutputStream binding = new ByteArrayOutputStream();
            write(binding, 0x06, encodeOid(oid));
            if (value instanceof Integer) {
                write(binding, 0x02, encodeInt((Integer) value));
            } else if (value instanceof String) {
                write(binding, 0x04, ((String) value).getBytes());
            } else if (value instanceof byte[]) {
                write(binding, 0x04, (byte[]) value);
            } else {
                write(binding, 0x05, new byte[0]);
            }
            write(bindings, 0x30, binding.toByteArray());
        }
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        write(pdu, 0x02, encodeInt((int) requestId));
        write(pdu, 0x02, encodeInt(error));
        write(pdu, 0x02, encodeInt(errorIndex));
        write(pdu, 0x30, bindings.toByteArray());
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        write(message, 0x02, encodeInt(0));
        write(message, 0x04, "public".getBytes());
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
            return parts.stream().mapToInt(Integer::intValue).toArray();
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

    private static byte[] encodeInt(int value) {
        return java.math.BigInteger.valueOf(value).toByteArray();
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

    static int[] parseOid(String oid) {
        String[] parts = oid.split("\\.");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            if (a[i] != b[i]) {
                return Integer.compare(a[i], b[i]);
            }
        }
        return Integer.compare(a.length, b.length);
    }
}
