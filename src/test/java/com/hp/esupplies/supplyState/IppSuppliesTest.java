/*
 * Drives SuppliesStateLoader against a local HTTP server that plays an IPP printer. The loader
 * reaches it through the port system property and the path passed to the loader. The server reads
 * the whole request, then returns a hand-built attributes answer with four markers, either in one
 * piece or split into two chunks in the middle of a name. load runs the loader and idles the main
 * looper until its listener reports, and magentaLevel picks one marker's level from the result.
 * Both tests check that magenta's level of 5 survives parsing.
 */
package com.hp.esupplies.supplyState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IppSuppliesTest {
    private HttpServer printer;
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile String requestedPath;

    @After
    public void tearDown() {
        if (printer != null) {
            printer.stop(0);
        }
        System.clearProperty("com.hp.esupplies.ipp.port");
    }

    /**
     * Writes one attribute in IPP's binary form. Each value gets a tag byte, a two-byte big-endian
     * name length, the name, a two-byte value length and the value. Only the first value carries
     * the name; the rest get an empty name, which IPP reads as another value of the same
     * attribute. write(int) keeps only the low byte, so length >> 8 gives the high byte. For
     * example, the charset attribute goes out as 0x47, 0, 18, the 18 name bytes, 0, 5, then utf-8.
     */
    private static void attribute(ByteArrayOutputStream out, int tag, String name, byte[]... values) {
        for (int i = 0; i < values.length; i++) {
            String written = i == 0 ? name : "";
            out.write(tag);
            out.write(written.length() >> 8);
            out.write(written.length());
            out.write(written.getBytes(), 0, written.length());
            out.write(values[i].length >> 8);
            out.write(values[i].length);
            out.write(values[i], 0, values[i].length);
        }
    }

    private static byte[][] text(String... values) {
        byte[][] result = new byte[values.length][];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i].getBytes();
        }
        return result;
    }

    /**
     * Each int becomes four big-endian bytes, so 60 is written as 0, 0, 0, 60.
     */
    private static byte[][] ints(int... values) {
        byte[][] result = new byte[values.length][];
        for (int i = 0; i < values.length; i++) {
            result[i] = new byte[] { (byte) (values[i] >> 24), (byte) (values[i] >> 16), (byte) (values[i] >> 8), (byte) values[i] };
        }
        return result;
    }

    /** A printer's Get-Printer-Attributes answer with four markers, one of them a print head. */
    private static byte[] ippAnswer() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first eight bytes are the header: two version bytes, a two-byte status and a
        // four-byte request id of 1.
        out.write(1);
        out.write(1);
        out.write(0);
        out.write(0); // successful-ok
        out.write(new byte[] { 0, 0, 0, 1 }, 0, 4);
        // This delimiter opens the group holding the charset and language. The 0x04 below opens
        // the printer group, and the 0x03 at the end closes the attributes.
        out.write(0x01);
        attribute(out, 0x47, "attributes-charset", text("utf-8"));
        attribute(out, 0x48, "attributes-natural-language", text("en"));
        out.write(0x04);
        // The four lists line up by position. The fourth marker has colour none, type other and
        // level 100, and the loader reports only three of the four markers.
        attribute(out, 0x42, "marker-colors", text("#000000", "#00FFFF", "#FF00FF", "none"));
        attribute(out, 0x42, "marker-names", text("black ink", "cyan ink", "magenta ink", "print head"));
        attribute(out, 0x44, "marker-types", text("inkCartridge", "inkCartridge", "inkCartridge", "other"));
        attribute(out, 0x21, "marker-levels", ints(60, 25, 5, 100));
        out.write(0x03);
        return out.toByteArray();
    }

    @Test
    public void readsInkLevelsOverIpp() throws Exception {
        printer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        printer.createContext("/", exchange -> {
            // Recorded so the test can check that the loader's path argument became the request
            // path, with a leading slash.
            requestedPath = exchange.getRequestURI().getPath();
            try (InputStream in = exchange.getRequestBody()) {
                while (in.read() >= 0) {
                    // the request is read whole before answering
                }
            }
            byte[] body = ippAnswer();
            exchange.getResponseHeaders().add("Content-Type", "application/ipp");
            // A fixed length equal to the body size sends the answer in one piece, unlike the
            // chunked test below.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        printer.start();
        // The loader finds this server through this property; tearDown clears it.
        System.setProperty("com.hp.esupplies.ipp.port", String.valueOf(printer.getAddress().getPort()));

        SuppliesState state = load();
        assertNotNull(state);
        assertEquals("/ipp/print", requestedPath);
        // Four markers go in and three levels come out.
        assertEquals(3, state.getLevelsInfo().size());
        assertEquals(5, magentaLevel(state));
    }

    /** Loads the supplies of the printer at the IPP port setting, as the app does; null when the load fails. */
    private static SuppliesState load() throws Exception {
        // The failure callback adds null, so a single entry tells success from failure, and an
        // empty list means no answer came in time.
        final List<SuppliesState> result = new ArrayList<>();
        SuppliesStateLoader loader = new SuppliesStateLoader();
        loader.setEventListener(new SuppliesStateLoader.ILoadingEventListener() {
            @Override
            public void suppliesStateLoaderDidFinishLoadingState(SuppliesState aState) {
                result.add(aState);
            }

            @Override
            public void suppliesStateLoaderDidFailLoadingState() {
                result.add(null);
            }
        });
        loader.startLoadSupplyInfo("printer.local", "ipp/print", new InetAddress[] { InetAddress.getByName("127.0.0.1") }, "IPP");
        // Polls for up to 20 seconds, idling the main looper on each round so that callbacks
        // posted to it run, with a short sleep between rounds.
        long end = System.currentTimeMillis() + 20000;
        while (result.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // Fails both on a timeout and on more than one callback.
        assertEquals(1, result.size());
        return result.get(0);
    }

    private static int magentaLevel(SuppliesState state) {
        // Stays -1 if no level name starts with magenta; if several do, the last one wins.
        int magenta = -1;
        for (SupplyLevelInfo level : state.getLevelsInfo()) {
            if (level.getSupplyName().startsWith("magenta")) {
                magenta = level.getCurrentLevel();
            }
        }
        return magenta;
    }

    @Test
    public void readsInkLevelsFromAnAnswerSentInTwoChunks() throws Exception {
        printer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        printer.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                while (in.read() >= 0) {
                    // the request is read whole before answering
                }
            }
            // ISO-8859-1 maps each byte to one character, so the index found in the string is the
            // byte offset. Adding 3 puts the split right after "mag".
            byte[] body = ippAnswer();
            // the first chunk ends inside the name "magenta ink"
            int split = new String(body, "ISO-8859-1").indexOf("magenta ink") + 3;
            exchange.getResponseHeaders().add("Content-Type", "application/ipp");
            // A length of 0 makes the server use chunked encoding, so the answer goes out as the
            // pieces written below.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, split);
                // The flush pushes the first part out as its own chunk before the rest is written.
                out.flush();
                out.write(body, split, body.length - split);
            }
        });
        printer.start();
        System.setProperty("com.hp.esupplies.ipp.port", String.valueOf(printer.getAddress().getPort()));

        SuppliesState state = load();
        assertNotNull(state);
        // The level must come out the same whether the answer arrived in one piece or in two.
        assertEquals(5, magentaLevel(state));
    }
}
