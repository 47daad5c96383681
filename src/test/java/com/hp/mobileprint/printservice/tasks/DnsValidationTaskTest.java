/*
 * Runs a loopback UDP server that sends each DNS query back as a reply with a chosen response
 * code, and points DnsValidationTask at it through its static dnsPort, so answers can be checked
 * for code 0 and code 3 without a real DNS server. A third test checks the bytes buildQuery
 * produces. tearDown puts port 53 back because the field is static and would otherwise leak into
 * later tests.
 */
package com.hp.mobileprint.printservice.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A DNS server counts as valid when it answers the printer service query without an error.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsValidationTaskTest {
    private DatagramSocket server;
    /**
     * Written by the test thread and read by the responder thread, hence volatile; each test sets
     * it before calling answers.
     */
    private volatile int rcode;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port on loopback, which is then published through
        // dnsPort.
        server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        DnsValidationTask.dnsPort = server.getLocalPort();
        Thread responder = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        byte[] buf = new byte[512];
                        DatagramPacket query = new DatagramPacket(buf, buf.length);
                        server.receive(query);
                        // Sets the QR bit, the top bit of the first flags byte, so the packet
                        // reads as a response while keeping the query ID and opcode the client
                        // sent.
                        buf[2] = (byte) (buf[2] | 0x80);
                        // The second flags byte holds RA, Z and the 4-bit RCODE; writing rcode
                        // whole clears the rest, so 3 gives a name error and 0 no error.
                        buf[3] = (byte) rcode;
                        // Using the query's own length sends back its question section unchanged,
                        // so the reply is the query with only the flags altered.
                        server.send(new DatagramPacket(buf, query.getLength(), query.getSocketAddress()));
                    }
                } catch (Exception e) {
                    // socket closed
                }
            }
        };
        // A daemon thread cannot keep the JVM alive while blocked in receive; closing the socket
        // in tearDown makes receive throw, which ends the loop.
        responder.setDaemon(true);
        responder.start();
    }

    @After
    public void tearDown() {
        server.close();
        DnsValidationTask.dnsPort = 53;
    }

    @Test
    public void serverAnsweringWithoutErrorIsValid() {
        rcode = 0;
        assertTrue(DnsValidationTask.answers("127.0.0.1", "corp.example"));
    }

    @Test
    public void serverAnsweringNameErrorIsNot() {
        rcode = 3;
        assertFalse(DnsValidationTask.answers("127.0.0.1", "corp.example"));
    }

    @Test
    public void queryAsksForThePrinterServicesOfTheDomain() throws Exception {
        byte[] query = DnsValidationTask.buildQuery("_ipp._tcp.corp.example");
        // Each label is preceded by its length and the name ends with a zero byte: _ipp 4, _tcp 4,
        // corp 4, example 7.
        byte[] name = {4, '_', 'i', 'p', 'p', 4, '_', 't', 'c', 'p', 4, 'c', 'o', 'r', 'p', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0};
        // The question name starts right after the 12-byte DNS header.
        byte[] question = java.util.Arrays.copyOfRange(query, 12, 12 + name.length);
        assertArrayEquals(name, question);
        // The question ends with QTYPE and QCLASS, two bytes each, so the third byte from the end
        // is QTYPE's low byte.
        assertEquals(12, query[query.length - 3]); // PTR
    }
}
