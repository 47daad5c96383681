/*
 * Finds DNS-SD services by querying one server per call. findServices sends PTR queries for the
 * browse domains of each search domain and reverse-lookup name, and returns the names the answers
 * point to. discover takes encoded query names and follows each PTR answer with SRV, A and TXT
 * queries, then builds a DnsServiceInfo and NetworkDevice and reports new devices to the
 * DeviceRegistry. Each entry point opens its own channel, runs its queries one after another and
 * closes the channel. The payload size a server advertises in PTR replies is kept in bufferSize
 * for later buffers and OPT records.
 */
package com.hp.discovery;

import android.util.Log;

import com.hp.sdk.core.NetworkDevice;
import com.hp.sdk.core.dns.DnsMessage;
import com.hp.sdk.core.dns.DnsParser;
import com.hp.sdk.core.dns.record.ARecord;
import com.hp.sdk.core.dns.record.DnsName;
import com.hp.sdk.core.dns.record.DnsRecord;
import com.hp.sdk.core.dns.record.OptRecord;
import com.hp.sdk.core.dns.record.PtrRecord;
import com.hp.sdk.core.dns.record.RecordType;
import com.hp.sdk.core.dns.record.SrvRecord;
import com.hp.sdk.core.dns.record.TxtRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Minimal unicast DNS-SD client over UDP port 53, or the port of the "com.hp.discovery.dns.port"
 * setting. It sends single-question queries with an EDNS
 * OPT record and reads one reply per query, with a 5 second receive timeout.
 */
public class DnsClient {

    private static final String TAG = DnsClient.class.getSimpleName();

    /**
     * Threshold for queryCount in buildQuery; when it is exceeded, the counter and the
     * foundServices cache are reset.
     */
    private static final int MAX_QUERY_COUNT = 3;
    /**
     * Receive buffer size and advertised EDNS payload size until a server's OPT record supplies
     * another value.
     */
    private static final int DEFAULT_BUFFER_SIZE = 512;
    /**
     * Upper clamp for a server-advertised payload size, the largest UDP payload.
     */
    private static final int MAX_UDP_PAYLOAD_SIZE = 65535;
    private static final int DNS_PORT = 53;
    private static final String DNS_PORT_SETTING = "com.hp.discovery.dns.port";

    /**
     * Record type codes for A, PTR, TXT and SRV, written as the low byte of the two-byte QTYPE
     * field.
     */
    private static final byte TYPE_A = 0x0001;
    private static final byte TYPE_PTR = 0x000c;
    private static final byte TYPE_TXT = 0x0010;
    private static final byte TYPE_SRV = 0x0021;

    private static final byte[] HEADER_ID = new byte[]{0x00, 0x00};
    /**
     * Flags 0x0120 set the recursion-desired bit and the AD bit.
     */
    private static final byte[] HEADER_FLAGS = new byte[]{0x01, 0x20};
    private static final byte[] ANSWER_COUNT = new byte[]{0x00, 0x00};
    private static final byte[] AUTHORITY_COUNT = new byte[]{0x00, 0x00};
    /**
     * One additional record, the OPT record that buildQuery appends.
     */
    private static final byte[] ADDITIONAL_COUNT = new byte[]{0x00, 0x01};
    /**
     * PTR type and IN class in two-byte wire form, used by buildQuery and writeAnswer.
     */
    private static final byte[] TYPE_PTR_BYTES = new byte[]{0x00, 0x0c};
    private static final byte[] CLASS_IN = new byte[]{0x00, 0x01};

    /**
     * Server of the current findServices or discover call. It is set on entry and read by
     * openSocket and the log messages.
     */
    private String server;
    private SocketAddress serverSocketAddress;
    private DatagramChannel channel;

    private String[] searchDomains;
    private DeviceRegistry listener;

    /**
     * Service infos already seen, guarded by synchronizing on the list. discoverFromNames checks
     * it with containsService before adding, so repeated polling rounds only log duplicates.
     */
    private final List<DnsServiceInfo> foundServices = new ArrayList<>();

    private int queryCount = 0;

    /**
     * Zero until a PTR reply's OPT record is parsed; after that it holds the clamped payload size
     * used for receive buffers and the next OPT record.
     */
    private int bufferSize = 0;

    public DnsClient(String[] searchDomains, DeviceRegistry listener) {
        this.searchDomains = searchDomains;
        this.listener = listener;
    }

    /**
     * Needs openSocket to have run first, because channel and serverSocketAddress are unset before
     * that.
     */
    private int sendPacket(ByteBuffer sendBuffer) throws IOException {
        return channel.send(sendBuffer, serverSocketAddress);
    }

    /**
     * Sends an SRV query for the instance name and returns the first SRV answer, or null for null
     * input or a reply without one.
     */
    private SrvRecord querySrvRecord(DnsName serviceRecord) throws IOException {
        SrvRecord srvRecord = null;
        if (serviceRecord != null) {
            byte[] name = serviceRecord.getBytes();
            ByteBuffer queryString = buildQuery(name, TYPE_SRV);
            sendPacket(queryString);
            srvRecord = parseSrvRecord(receivePacket());
        }
        return srvRecord;
    }

    /**
     * Builds a complete query: a 12-byte header with QDCOUNT 1 and ARCOUNT 1, then the encoded
     * name, type and class IN, then the OPT record. For example, a PTR query for the encoded "a.b"
     * (5 bytes) is 12 + 5 + 2 + 2 + 11 = 32 bytes. The wrapped buffer starts at position 0, ready
     * for channel.send.
     */
    private ByteBuffer buildQuery(byte[] dnsName, byte type) {
        if (queryCount > DnsClient.MAX_QUERY_COUNT) {
            queryCount = 0;
            queryCount++;
            foundServices.clear();
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(HEADER_ID);
            byteArrayOutputStream.write(HEADER_FLAGS);
            byteArrayOutputStream.write(encodeShort((short) 0x1));
            byteArrayOutputStream.write(ANSWER_COUNT);
            byteArrayOutputStream.write(AUTHORITY_COUNT);
            byteArrayOutputStream.write(ADDITIONAL_COUNT);
            byteArrayOutputStream.write(dnsName);
            // The type goes in the low byte; a zero high byte covers the four types used here.
            byteArrayOutputStream.write(new byte[]{0x00, type});
            byteArrayOutputStream.write(CLASS_IN);

            byteArrayOutputStream.write(buildOptRecord());

        } catch (IOException e) {
            e.printStackTrace();
        }
        return ByteBuffer.wrap(byteArrayOutputStream.toByteArray());
    }

    /**
     * Writes a PTR answer whose owner name is a compression pointer into the message. The offset
     * is 12, the header length, when the SRV target equals dnsName, and otherwise the position
     * just past the question. Example: with a 5-byte dnsName and a different target, the offset is
     * 12 + 5 + 2 + 2 = 21, so the pointer is 0xC015. After it come type PTR, class IN, a TTL of
     * 3600, then RDATA holding one label with the service name followed by the same pointer.
     */
    private void writeAnswer(ByteArrayOutputStream byteArrayOutputStream, DnsServiceInfo dnsServiceInfo, byte[] dnsName) throws IOException {
        short nameOffset = (short) (HEADER_ID.length + HEADER_FLAGS.length + ANSWER_COUNT.length + ANSWER_COUNT.length +
                AUTHORITY_COUNT.length + ADDITIONAL_COUNT.length);
        if (!Arrays.equals(dnsServiceInfo.srvRecord.getTarget().getBytes(), dnsName)) {
            nameOffset += dnsName.length + TYPE_PTR_BYTES.length + CLASS_IN.length;
        }
        // Sets the top two bits so the two bytes form a name-compression pointer; for example,
        // offset 12 becomes 0xC00C.
        nameOffset = (short) (nameOffset | (byte) 0xc0 << 8);
        byte[] nameOffsetBytes = encodeShort(nameOffset);
        byteArrayOutputStream.write(nameOffsetBytes);
        byteArrayOutputStream.write(TYPE_PTR_BYTES);
        byteArrayOutputStream.write(CLASS_IN);
        byteArrayOutputStream.write(encodeInt(3600));
        String serviceName = dnsServiceInfo.getServiceName();
        byte[] serviceNameBytes = serviceName.getBytes();
        // RDLENGTH covers the one length byte, the label bytes and the two-byte pointer.
        byteArrayOutputStream.write(encodeShort((short) (serviceNameBytes.length + nameOffsetBytes.length + 1)));
        byteArrayOutputStream.write((byte) serviceName.length());
        byteArrayOutputStream.write(serviceName.getBytes());
        byteArrayOutputStream.write(nameOffsetBytes);
    }

    /**
     * For each query name it sends a PTR query, then for every instance name an SRV query, an A
     * query for the SRV target and a TXT query, all in sequence on the open channel. A device is
     * built only when SRV, address and TXT all come back. The local cache and the manager's
     * registry are checked separately, so a device is reported once per manager round even when
     * the cache has been reset.
     */
    private void discoverFromNames(byte[][] queryNames) throws IOException {
        for (byte[] name : queryNames) {
            ByteBuffer queryString = buildQuery(name, TYPE_PTR);
            sendPacket(queryString);
            ArrayList<DnsName> serviceRecords = parsePtrRecords(receivePacket());
            if (serviceRecords != null) {
                for (DnsName serviceRecord : serviceRecords) {
                    String recordName = serviceRecord.toString();
                    SrvRecord srvRecord = querySrvRecord(serviceRecord);
                    if (srvRecord != null) {
                        InetAddress address = queryAddress(srvRecord.getTarget());
                        TxtRecord txtRecord = queryTxtRecord(serviceRecord);
                        if (txtRecord != null && address != null) {
                            DnsServiceInfo dnsServiceInfo = new DnsServiceInfo(serviceRecord, srvRecord, address, txtRecord, this.searchDomains);
                            NetworkDevice device = new NetworkDevice(dnsServiceInfo);
                            if (!containsService(dnsServiceInfo)) {
                                addService(dnsServiceInfo);
                            } else {
                                Log.v(TAG, "device already added to cache: " + recordName);
                            }
                            if (!listener.isDeviceAdded(device.getDeviceId())) {
                                listener.onDeviceFound(device);
                            } else {
                                Log.v(TAG, "device already added to found list: " + recordName);
                            }

                        }
                    }
                }
            }

        }
    }

    /**
     * Four-byte big-endian form, used for the TTL.
     */
    private byte[] encodeInt(int i) {
        return ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(i).array();
    }

    /**
     * Two-byte big-endian form; for example, 512 becomes {0x02, 0x00}.
     */
    private byte[] encodeShort(short s) {
        return new byte[]{(byte) ((s & 0xff00) >> 8), (byte) (s & 0x00ff)};
    }

    private byte[][] encodeNames(String[] names) {
        byte[][] encodedNames = new byte[names.length][];
        for (int i = 0; i < names.length; i++) {
            encodedNames[i] = encodeName(names[i]);
        }
        return encodedNames;
    }

    /**
     * Sends an A query for the host and returns the first IPv4 address in the answers, or null.
     */
    private InetAddress queryAddress(DnsName hostName) throws IOException {
        InetAddress ipAddress = null;
        if (hostName != null) {
            byte[] name = hostName.getBytes();
            ByteBuffer queryString = buildQuery(name, TYPE_A);
            sendPacket(queryString);
            ipAddress = parseAddress(receivePacket());
        }
        return ipAddress;
    }

    /**
     * Matches by service name against the cache under its lock. It returns false for an empty
     * cache, a null info or a null name.
     */
    private boolean containsService(DnsServiceInfo dnsServiceInfo) {
        synchronized (foundServices) {
            for (DnsServiceInfo serviceInfo : foundServices) {
                if (dnsServiceInfo == null || dnsServiceInfo.getServiceName() == null) {
                    return false;
                }
                if (dnsServiceInfo.getServiceName().equals(serviceInfo.getServiceName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends a TXT query for the instance name and returns the first TXT answer, or null.
     */
    private TxtRecord queryTxtRecord(DnsName serviceRecord) throws IOException {
        TxtRecord txtRecord = null;
        if (serviceRecord != null) {
            byte[] name = serviceRecord.getBytes();
            ByteBuffer queryString = buildQuery(name, TYPE_TXT);
            sendPacket(queryString);
            txtRecord = parseTxtRecord(receivePacket());
        }
        return txtRecord;
    }

    /**
     * Sends one PTR query and returns the distinct pointer targets as strings, in reply order.
     * Parsing the reply also updates bufferSize from its OPT record.
     */
    private ArrayList<String> queryPtrRecords(String queryNamePrefix) throws IOException {
        byte[] name = encodeName(queryNamePrefix);
        ByteBuffer queryString = buildQuery(name, TYPE_PTR);
        sendPacket(queryString);

        ArrayList<DnsName> serviceRecords = parsePtrRecords(receivePacket());

        ArrayList<String> services = new ArrayList<>();
        for (DnsName serviceRecord : serviceRecords) {
            String recordName = serviceRecord.toString();
            if (!services.contains(recordName)) {
                services.add(recordName);
            }
        }
        return services;
    }

    private boolean hasFoundServices() {
        return !foundServices.isEmpty();
    }

    /**
     * Binds to an ephemeral local port (port 0) on all interfaces. The channel is stored only
     * after the timeout, bind and server address setup have succeeded.
     */
    private void openSocket() throws IOException {
        DatagramChannel datagramChannel = DatagramChannel.open();
        SocketAddress bindAddress = new InetSocketAddress(0);
        DatagramSocket socket = datagramChannel.socket();
        socket.setSoTimeout(5000);
        socket.bind(bindAddress);
        serverSocketAddress = new InetSocketAddress(server, Integer.getInteger(DNS_PORT_SETTING, DNS_PORT));
        this.channel = datagramChannel;
    }

    /**
     * Receives one datagram into a buffer of bufferSize bytes, or 512 before any OPT value is
     * known. The whole buffer is returned, not trimmed to the datagram length. A timeout raises
     * SocketTimeoutException, an IOException, which ends the calling discover or findServices
     * round.
     */
    private byte[] receivePacket() throws IOException {
        byte[] responseBuffer;
        if (bufferSize == 0) {
            responseBuffer = new byte[DnsClient.DEFAULT_BUFFER_SIZE];
        } else {
            responseBuffer = new byte[bufferSize];
        }
        DatagramPacket packet = new DatagramPacket(responseBuffer, responseBuffer.length);
        channel.socket().receive(packet);
        return responseBuffer;
    }

    /**
     * Collects PTR answer targets, then reads the payload size from any OPT additional record and
     * clamps it to 512..65535, so 4096 stays 4096 and 256 becomes 512. Without an OPT record,
     * bufferSize keeps its earlier value, or becomes 512 if it was still zero. Parse errors are
     * logged, and whatever was collected so far is returned.
     */
    public ArrayList<DnsName> parsePtrRecords(byte[] responseBytes) {
        ArrayList<DnsName> foundServices = new ArrayList<>();
        try {
            DnsParser dns = new DnsParser();
            DnsMessage message = dns.parse(responseBytes);
            for (DnsRecord record : message.getAnswers()) {
                if (RecordType.PTR == record.getType()) {
                    PtrRecord ptrRecord = (PtrRecord) record;
                    foundServices.add(ptrRecord.getPointer());
                    Log.v(TAG, "DNS packet (PTR) record from " + server + ", name: " + ptrRecord.getPointer());
                }
            }
            for (DnsRecord record : message.getAdditionalRecords()) {
                if (RecordType.OPT == record.getType()) {
                    OptRecord optRecord = (OptRecord) record;
                    int payloadSize = optRecord.getUdpPayloadSize();
                    bufferSize = Math.min(Math.max(payloadSize, DEFAULT_BUFFER_SIZE), MAX_UDP_PAYLOAD_SIZE);
                }
            }
            if (bufferSize == 0) {
                bufferSize = DEFAULT_BUFFER_SIZE;
            }
            Log.v(TAG, "   OPT record buffer size from server: " + bufferSize);
        } catch (Exception e) {
            Log.e(TAG, "Error while parsing DNS response.", e);
        }
        return foundServices;
    }

    /**
     * For every domain and reverse-lookup name it queries both the legacy-browse ("lb") and browse
     * ("b") DNS-SD domains and merges all answers into one set. An I/O error or timeout skips the
     * remaining queries and returns what was found so far.
     */
    public Set<String> findServices(String serverAddress, Set<String> searchDomains, List<String> reverseLookupAddresses) {
        server = serverAddress;
        Set<String> allFoundServices = new HashSet<>();
        try {
            openSocket();

            if (searchDomains != null) {
                for (String searchDomain : searchDomains) {
                    Log.d(TAG, "findServices: " + server + " searchDomain: " + searchDomain);
                    allFoundServices.addAll(queryPtrRecords("lb._dns-sd._udp." + searchDomain));
                    allFoundServices.addAll(queryPtrRecords("b._dns-sd._udp." + searchDomain));
                }
            }
            if (reverseLookupAddresses != null) {
                for (String reverseLookupAddress : reverseLookupAddresses) {
                    Log.d(TAG, "findServices: " + server + " reverseLookupAddress: " + reverseLookupAddress);
                    allFoundServices.addAll(queryPtrRecords("lb._dns-sd._udp." + reverseLookupAddress));
                    allFoundServices.addAll(queryPtrRecords("b._dns-sd._udp." + reverseLookupAddress));
                }
            }
            close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.v(TAG, "done findServices: " + server);
        return allFoundServices;
    }

    /**
     * Does nothing when no channel was opened.
     */
    public void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }

    /**
     * Appends under the cache lock without filtering duplicates; callers check containsService
     * first.
     */
    public void addService(DnsServiceInfo serviceInfo) {
        synchronized (foundServices) {
            foundServices.add(serviceInfo);
        }
    }

    /**
     * Runs one resolution round against a server: open the channel, resolve all query names, close
     * it. I/O errors are logged and end the round.
     */
    public void discover(byte[][] queryNames, String serverAddress) {
        server = serverAddress;

        Log.v(TAG, "starting discover " + server);
        try {

            openSocket();
            discoverFromNames(queryNames);
            close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "inMap socket error" + e.getMessage());
        }
        Log.v(TAG, "exiting discover " + server);
    }

    /**
     * Prefixes each search domain to the service name, or uses the service name alone when there
     * are none. For example, domains {"x","y"} and service "s" give "x.s" and "y.s", each then
     * wire-encoded.
     */
    public byte[][] buildQueryNames(String serviceName) {
        String[] queryNames;
        if (searchDomains == null || searchDomains.length == 0) {
            queryNames = new String[]{serviceName};
        } else {
            queryNames = new String[searchDomains.length];
            for (int i = 0; i < searchDomains.length; i++) {
                queryNames[i] = searchDomains[i] + "." + serviceName;
            }
        }
        return encodeNames(queryNames);
    }

    /**
     * Returns the first SRV answer, or null when there is none or parsing fails.
     */
    public SrvRecord parseSrvRecord(byte[] responseBytes) {
        SrvRecord srvRecord = null;
        try {
            DnsParser dns = new DnsParser();
            DnsMessage message = dns.parse(responseBytes);
            for (DnsRecord record : message.getAnswers()) {
                if (RecordType.SRV == record.getType()) {
                    srvRecord = (SrvRecord) record;
                    Log.v(TAG, "DNS packet (SRV) record from " + server + ": " + record.toString());
                    return srvRecord;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while parsing DNS response.", e);
        }
        return srvRecord;
    }

    /**
     * Converts the first A answer's raw bytes to an InetAddress; returns null when there is no A
     * answer or parsing fails.
     */
    public InetAddress parseAddress(byte[] responseBytes) {
        InetAddress ipAddress = null;
        try {
            DnsParser dns = new DnsParser();
            DnsMessage message = dns.parse(responseBytes);
            for (DnsRecord record : message.getAnswers()) {
                if (RecordType.A == record.getType()) {
                    ARecord aRecord = (ARecord) record;
                    ipAddress = InetAddress.getByAddress(aRecord.getAddress());
                    Log.v(TAG, "DNS packet (A) record from " + server + ": " + record.toString() + ", IP address: " + ipAddress);
                    return ipAddress;
                }
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error while parsing DNS response.", e);
        }
        return ipAddress;
    }

    public TxtRecord parseTxtRecord(byte[] responseBytes) {
        try {
            DnsParser dns = new DnsParser();
            DnsMessage message = dns.parse(responseBytes);
            for (DnsRecord record : message.getAnswers()) {
                if (RecordType.TXT == record.getType()) {
                    Log.v(TAG, "DNS packet (TXT) record from " + server + ": " + record.toString());
                    return (TxtRecord) record;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while parsing DNS response.", e);
        }
        return null;
    }

    /**
     * Builds the 11-byte OPT record. It advertises 512 until a server's OPT reply has set
     * bufferSize, then echoes that size, so later replies may be as large as the receive buffer.
     */
    private byte[] buildOptRecord() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] bufferSizeBytes = encodeShort((short) DnsClient.DEFAULT_BUFFER_SIZE);
        try {
            byteArrayOutputStream.write(0); // domain name of record: root
            byteArrayOutputStream.write(new byte[]{0x00, 0x29}); // query type: OPT
            if (bufferSize == 0) {
                byteArrayOutputStream.write(bufferSizeBytes);
            } else {
                byteArrayOutputStream.write(encodeShort((short) bufferSize));
            }
            byteArrayOutputStream.write(0); // extended response code: 0
            byteArrayOutputStream.write(0); // EDNS version: 0

            byteArrayOutputStream.write(new byte[]{0x00, 0x00}); // FLAGS: 0 (no extended flags)
            byteArrayOutputStream.write(new byte[]{0x00, 0x00}); // TOTAL DATA LENGTH: 0
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Converts dotted text to DNS wire labels, each preceded by its length and ended by a zero
     * byte. The output has name.length() + 2 bytes, so "a.bc" becomes 1 'a' 2 'b' 'c' 0, six
     * bytes. The sizing holds only for one byte per character and no empty labels.
     */
    private byte[] encodeName(String name) {
        byte[] bytes;
        String[] labels = name.split("\\.");
        ByteBuffer byteBuffer = ByteBuffer.allocate(name.length() + 2);
        for (String label : labels) {
            byteBuffer.put((byte) (label.length() & 0xff));
            byteBuffer.put(label.getBytes());
        }
        byteBuffer.put((byte) 0);
        ((Buffer) byteBuffer).position(0);
        // Copies exactly the bytes written, because the buffer was allocated to that size.
        bytes = new byte[name.length() + 2];
        byteBuffer.get(bytes);
        return bytes;
    }
}
