/*
 * Probes each configured DNS server with a UDP PTR query for _ipp._tcp under each search domain,
 * and reports which servers and domains answered. startValidation runs validate on a new thread,
 * which tries every non-empty pair, sends one reply Intent through the request's reply channel,
 * then calls the listener. cancelValidation sets a flag checked before each query, and the reply
 * then carries the cancel action instead of result lists.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hp.discovery.net.callback.CompletionListener;
import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.printservice.WPrintService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Checks the DNS settings a client gives for unicast DNS-SD discovery: each server is sent a DNS
 * query for each search domain's printer services, and the servers that answer, and the domains
 * some server knows, are sent back to the client. Runs on a thread of its own.
 */
public class DnsValidationTask {
    private static final int DNS_PORT = 53;
    private static final int TIMEOUT_MS = 3000;
    private static final int TYPE_PTR = 12;
    private static final int CLASS_IN = 1;

    /**
     * Port the queries go to; a test server on this machine may set another.
     */
    static int dnsPort = DNS_PORT;

    private final CompletionListener listener;
    private final ClientRequest request;
    private final String[] serverAddresses;
    private final String[] searchDomains;
    /**
     * Volatile so the worker thread sees a cancel made from another thread.
     */
    private volatile boolean cancelled = false;
    private Thread worker;

    public DnsValidationTask(CompletionListener listener, WPrintService service, ClientRequest request,
                             String[] serverAddresses, String[] searchDomains) {
        this.listener = listener;
        this.request = request;
        // Null arrays become empty, so validate sends no query and replies with two empty lists.
        this.serverAddresses = serverAddresses != null ? serverAddresses : new String[0];
        this.searchDomains = searchDomains != null ? searchDomains : new String[0];
    }

    public synchronized void startValidation() {
        // Each call starts a new thread and replaces worker, so cancelValidation interrupts only
        // the most recent one.
        worker = new Thread("DnsValidation") {
            @Override
            public void run() {
                validate();
            }
        };
        worker.start();
    }

    public synchronized void cancelValidation() {
        cancelled = true;
        if (worker != null) {
            worker.interrupt();
        }
    }

    private void validate() {
        ArrayList<String> goodServers = new ArrayList<String>();
        ArrayList<String> goodDomains = new ArrayList<String>();
        for (String server : serverAddresses) {
            for (String domain : searchDomains) {
                if (cancelled) {
                    // break leaves only the domain loop, but each later server's loop breaks at
                    // its first check, so no further query is sent.
                    break;
                }
                // Each pair can cost one 3 s timeout, so 2 servers and 3 domains can take about 18
                // s.
                if (!TextUtils.isEmpty(server) && !TextUtils.isEmpty(domain) && answers(server, domain)) {
                    // A server or domain is listed once, in the order it first answered.
                    if (!goodServers.contains(server)) goodServers.add(server);
                    if (!goodDomains.contains(domain)) goodDomains.add(domain);
                }
            }
        }
        Intent result;
        if (cancelled) {
            result = new Intent(WPrintService.ACTION_RETURN_CANCEL_VALIDATE_DNS_SETTINGS);
        } else {
            result = new Intent("org.ralvino.intent.ACTION_RETURN_VALIDATE_DNS_SETTINGS");
            result.putExtra("settings.discovery.server_ips", goodServers.toArray(new String[goodServers.size()]));
            result.putExtra("settings.discovery.search_domains", goodDomains.toArray(new String[goodDomains.size()]));
        }
        try {
            request.replyChannel.send(Message.obtain(null, 0, result));
        } catch (RemoteException e) {
            // the client can no longer be reached
        }
        // Runs after the reply whether or not it was delivered.
        listener.onComplete();
    }

    /**
     * True when the server answers a PTR query for the domain's IPP services without an error.
     */
    static boolean answers(String server, String domain) {
        DatagramSocket socket = null;
        try {
            byte[] query = buildQuery("_ipp._tcp." + domain);
            socket = new DatagramSocket();
            socket.setSoTimeout(TIMEOUT_MS);
            // Host names are resolved here; a lookup failure is an IOException and counts as no
            // answer.
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(server), dnsPort));
            // Only the 12-byte header of the reply is checked.
            byte[] buffer = new byte[512];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            // A timeout or any other I/O error returns false, and the socket is closed in every
            // case.
            socket.receive(reply);
            // same id, a response, and response code 0 (no error)
            return reply.getLength() >= 12 && buffer[0] == query[0] && buffer[1] == query[1]
                    && (buffer[2] & 0x80) != 0 && (buffer[3] & 0x0f) == 0;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (socket != null) socket.close();
        }
    }

    static byte[] buildQuery(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The low 16 bits of nanoTime serve as the query id; write keeps only the low byte, so the
        // two writes give the high byte, then the low byte.
        int id = (int) (System.nanoTime() & 0xffff);
        out.write(id >> 8);
        out.write(id);
        out.write(0x01); // recursion desired
        out.write(0x00);
        out.write(0); out.write(1); // one question
        out.write(0); out.write(0);
        out.write(0); out.write(0);
        out.write(0); out.write(0);
        // Each label is written as a length byte followed by its UTF-8 bytes, and empty labels
        // from leading, trailing or doubled dots are skipped. Example: _ipp._tcp.local becomes 4
        // _ipp 4 _tcp 5 local 0, making the whole query 12 + 17 + 4 = 33 bytes.
        for (String label : name.split("\\.")) {
            if (label.isEmpty()) continue;
            byte[] bytes = label.getBytes("UTF-8");
            out.write(bytes.length);
            out.write(bytes);
        }
        out.write(0);
        out.write(0); out.write(TYPE_PTR);
        out.write(0); out.write(CLASS_IN);
        return out.toByteArray();
    }
}
