/*
 * Checks DnsClient's parsing of hand-built DNS answer messages, and its behaviour when a server
 * stays silent. answer() builds a full message with two helpers: name() writes uncompressed
 * length-prefixed labels ending in a zero byte, and shorts() writes big-endian 16-bit fields. The
 * same bytes feed both PTR and SRV parsing, and a shortened copy checks that truncated input gives
 * empty results.
 */
package com.hp.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.sdk.core.dns.record.SrvRecord;
import com.hp.sdk.core.dns.record.DnsName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DnsClientTest {

    private static void name(ByteArrayOutputStream out, String dotted) {
        for (String label : dotted.split("\\.")) {
            out.write(label.length());
            out.write(label.getBytes(), 0, label.length());
        }
        out.write(0);
    }

    private static void shorts(ByteArrayOutputStream out, int... values) {
        for (int value : values) {
            // Big-endian order puts the high byte first, then the low byte; write() keeps only the
            // low 8 bits of each int.
            out.write(value >> 8);
            out.write(value & 0xFF);
        }
    }

    /**
     * A server's answer to "_ipp._tcp.corp.example": two PTR records whose instance names point
     * back (compressed) into the question, then an SRV answer for the first.
     */
    private static byte[] answer() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header fields in order: id, flags, one question, three answers, no authority records and
        // no additional records.
        shorts(out, 0, 0x8180, 1, 3, 0, 0);
        name(out, "_ipp._tcp.corp.example"); // at offset 12
        // Question type 12 (PTR) and class 1 (IN).
        shorts(out, 12, 1);
        for (String instance : new String[] { "Floor2", "Lobby" }) {
            // 0xC00C is a compression pointer to offset 12, where the question name starts. The
            // rdlength counts the label length byte, the label and a 2-byte pointer; for example,
            // Floor2 gives 1 + 6 + 2 = 9.
            shorts(out, 0xC00C, 12, 1, 0, 3600, instance.length() + 3);
            out.write(instance.length());
            out.write(instance.getBytes(), 0, instance.length());
            shorts(out, 0xC00C);
        }
        // SRV Floor2._ipp._tcp.corp.example -> printer1.corp.example:631
        shorts(out, 0xC00C, 33, 1, 0, 120, 6 + 9 + 2);
        shorts(out, 0, 0, 631);
        out.write(8);
        out.write("printer1".getBytes(), 0, 8);
        // The question name starts at offset 12, with 1+4 bytes for _ipp and 1+4 bytes for _tcp,
        // so 12 + 10 = 22 lands on the corp label.
        shorts(out, 0xC000 | 22); // "corp.example" inside the question name
        return out.toByteArray();
    }

    @Test
    public void readsServiceInstancesAndTheirHostFromCompressedAnswers() {
        DnsClient client = new DnsClient(new String[] { "corp.example" }, null);
        byte[] answer = answer();

        List<DnsName> instances = client.parsePtrRecords(answer);
        assertEquals(2, instances.size());
        assertEquals("Floor2._ipp._tcp.corp.example", instances.get(0).toString());
        assertEquals("Lobby._ipp._tcp.corp.example", instances.get(1).toString());

        SrvRecord srv = client.parseSrvRecord(answer);
        assertEquals("printer1.corp.example", srv.getTarget().toString());
        assertEquals(631, srv.getPort());
    }

    @Test
    public void aTruncatedAnswerGivesNothing() {
        DnsClient client = new DnsClient(new String[] { "corp.example" }, null);
        byte[] answer = answer();
        // Dropping the last 8 bytes cuts into the SRV target name. The test expects no SRV record
        // and also no PTR instances from the same message.
        byte[] truncated = java.util.Arrays.copyOf(answer, answer.length - 8);
        assertNull(client.parseSrvRecord(truncated));
        assertEquals(0, client.parsePtrRecords(truncated).size());
    }

    @Test(timeout = 20000)
    public void aServerThatNeverAnswersEndsTheSearchAfterItsTimeout() throws Exception {
        // The socket is bound on loopback but never read or answered, so every query the client
        // sends goes unanswered.
        DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.setProperty("com.hp.discovery.dns.port", String.valueOf(server.getLocalPort()));
        try {
            DnsClient client = new DnsClient(new String[] { "corp.example" }, null);
            // If the client's own timeout never ends the search, the 20-second JUnit timeout fails
            // the test.
            assertTrue(client.findServices("127.0.0.1", Collections.singleton("corp.example"), null).isEmpty());
        } finally {
            System.clearProperty("com.hp.discovery.dns.port");
            server.close();
        }
    }
}
