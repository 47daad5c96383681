/*
 * Exercises WPrintService through its Messenger interface. setUp opens a loopback ServerSocket as
 * the printer, makes it the only port the service checks, creates the service and wraps its
 * binder. request sends one intent with the test's messenger as replyTo and polls the main looper
 * until a reply arrives with the wanted action or the print error action. Tests cover media lists,
 * capabilities, printing and cancelling, discovery, status monitoring and certificate storage.
 * tearDown destroys the service before closing the socket.
 */
package com.hp.mobileprint.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * A client binds the print service and sends it requests as messages; each reply comes back to
 * the client's messenger. The printer is a socket on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class WPrintServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerSocket printer;
    private ServiceController<WPrintService> controller;
    private Messenger service;
    /**
     * Filled on the main looper by the client's handler; request takes matching replies out, so
     * later requests don't see them.
     */
    private final List<Intent> replies = new ArrayList<Intent>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add((Intent) msg.obj);
        }
    });

    @Before
    public void setUp() throws Exception {
        // clearCache is called on the class, so its cache outlives a single test; clearing it
        // keeps one test's printer info from answering another's request.
        com.hp.mobileprint.printservice.tasks.PrinterInfoTask.clearCache();
        // Port 0 picks a free port; the socket has a backlog of 50 and is bound to loopback only.
        printer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The service probes only this port, so reachability depends on whether this socket is
        // open.
        WPrintService.PORT_CHECK_ORDER = new int[]{printer.getLocalPort()};
        Intent bind = new Intent(WPrintService.ACTION_GET_PRINT_SERVICE);
        controller = Robolectric.buildService(WPrintService.class, bind).create();
        // onBind is called directly to get the binder a bound client would receive, and the
        // Messenger wraps it for sending.
        IBinder binder = controller.get().onBind(bind);
        service = new Messenger(binder);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        printer.close();
    }

    private Intent request(Intent intent, String replyAction) throws Exception {
        // The intent travels as obj, and replyTo tells the service where to send its answer.
        Message msg = Message.obtain(null, 0, intent);
        msg.replyTo = client;
        service.send(msg);
        // Up to 1500 passes of 10 ms, about 15 seconds; each pass idles the main looper so the
        // client handler can record replies.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent reply : replies) {
                // A null replyAction takes any reply; a print error reply is always returned, so a
                // failing request surfaces its error instead of timing out.
                if (replyAction == null || replyAction.equals(reply.getAction())
                        || "org.ralvino.intent.ACTION_RETURN_PRINT_ERROR".equals(reply.getAction())) {
                    // Removing and then returning at once means the for-each never steps again
                    // over the changed list.
                    replies.remove(reply);
                    return reply;
                }
            }
            Thread.sleep(10);
        }
        // Null on timeout; callers then fail on assertNotNull or on the next dereference.
        return null;
    }

    @Test
    public void mediaListIsAnswered() throws Exception {
        Intent reply = request(new Intent(WPrintService.ACTION_GET_MEDIA_LIST), WPrintService.ACTION_RETURN_GET_MEDIA_LIST);

        assertTrue(reply.getStringArrayListExtra("media-size-name").contains("iso_a4_210x297mm"));
        assertTrue(reply.getStringArrayListExtra("media-source").contains("main"));
    }

    @Test
    public void capabilitiesOfAReachablePrinter() throws Exception {
        Intent ask = new Intent(WPrintService.ACTION_GET_PRINT_OPTIONS).putExtra("printer-address", "127.0.0.1");

        Intent reply = request(ask, "org.ralvino.intent.ACTION_RETURN_PRINT_CAPABILITIES");

        assertEquals("org.ralvino.intent.ACTION_RETURN_PRINT_CAPABILITIES", reply.getAction());
        assertTrue(reply.getStringArrayListExtra("media-size-name").contains("na_letter_8.5x11in"));
        // The reply names the request action it answers.
        assertEquals(WPrintService.ACTION_GET_PRINT_OPTIONS, reply.getStringExtra("request-action"));
    }

    @Test
    public void printThenCancel() throws Exception {
        File doc = folder.newFile("doc.pdf");
        FileOutputStream out = new FileOutputStream(doc);
        out.write("%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n".getBytes("US-ASCII"));
        out.close();
        Intent print = new Intent(WPrintService.ACTION_PRINT)
                .putExtra("printer-address", "127.0.0.1")
                .putExtra("print-job-handle", "job-1")
                .putExtra("file-list", new String[]{doc.getPath()})
                .putExtra("mime-type", "application/pdf");

        Intent started = request(print, "org.ralvino.intent.ACTION_RETURN_PRINT_STARTED");
        // The failure message prints the reply's extras, so a wrong action shows what came back.
        assertEquals(String.valueOf(started.getExtras()), "org.ralvino.intent.ACTION_RETURN_PRINT_STARTED", started.getAction());
        assertEquals("org.ralvino.intent.ACTION_RETURN_PRINT_STARTED", started.getAction());

        // Cancels by the same job handle the print request used.
        Intent cancelled = request(new Intent(WPrintService.ACTION_CANCEL_PRINT_JOB).putExtra("print-job-handle", "job-1"),
                "org.ralvino.intent.ACTION_RETURN_CANCEL_JOB");
        assertNotNull(cancelled);
        assertEquals("org.ralvino.intent.ACTION_RETURN_CANCEL_JOB", cancelled.getAction());
    }

    @Test
    public void unreachablePrinterGivesAnError() throws Exception {
        // Closed first, so the port refuses connections and the printer cannot be reached.
        printer.close();
        Intent ask = new Intent(WPrintService.ACTION_GET_PRINT_OPTIONS).putExtra("printer-address", "127.0.0.1")
                .putExtra("refresh-capabilities", true);

        Intent reply = request(ask, "org.ralvino.intent.ACTION_RETURN_PRINT_CAPABILITIES");

        // request returns this reply because it matches the print error action.
        assertEquals("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR", reply.getAction());
    }

    @Test
    public void directedDiscoveryReportsTheNamedPrinter() throws Exception {
        // Directed discovery is given a list of bundles, each naming a device address.
        android.os.Bundle named = new android.os.Bundle();
        named.putString("device.discovery.device_address", "127.0.0.1");
        ArrayList<android.os.Bundle> list = new ArrayList<android.os.Bundle>();
        list.add(named);
        Intent start = new Intent(WPrintService.ACTION_START_DEVICE_DISCOVERY)
                .putParcelableArrayListExtra("directed_discovery_bundle", list);

        Intent found = request(start, "org.ralvino.intent.ACTION_RETURN_DEVICE_RESOLVED");

        assertNotNull(found);
        assertEquals("127.0.0.1", found.getStringExtra("device.discovery.device_address"));
    }

    @Test
    public void aPrinterThatLeavesTheNetworkIsReportedRemoved() throws Exception {
        // Sent without request, since several replies may come and the test looks through all of
        // them afterwards.
        Message start = Message.obtain(null, 0, new Intent(WPrintService.ACTION_START_DEVICE_DISCOVERY));
        start.replyTo = client;
        service.send(start);
        // Idling lets the service register its NSD discovery listeners before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNsdManager system = shadowOf((NsdManager) controller.get().getSystemService(Context.NSD_SERVICE));
        NsdManager.DiscoveryListener browser = system.getDiscoveryListeners("_ipp._tcp").get(0);
        NsdServiceInfo printer = new NsdServiceInfo();
        printer.setServiceName("Floor2");
        printer.setServiceType("_ipp._tcp.");
        browser.onServiceFound(printer);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("Floor2");
        resolved.setServiceType("_ipp._tcp.");
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(631);
        // The service asked to resolve the found service; its resolve listener is handed the
        // loopback host and port 631.
        system.getResolveListeners(printer).get(0).onServiceResolved(resolved);

        // the platform reports a lost service by name and type only
        browser.onServiceLost(printer);
        // The lost-service info has no host, so the address in the removal reply comes from what
        // the service kept from the earlier resolution.
        shadowOf(Looper.getMainLooper()).idle();

        Intent removed = null;
        // Keeps the last removal reply if there are several.
        for (Intent reply : replies) {
            if ("org.ralvino.intent.ACTION_RETURN_DEVICE_REMOVED".equals(reply.getAction())) {
                removed = reply;
            }
        }
        assertNotNull(removed);
        assertEquals("127.0.0.1", removed.getStringExtra("device.discovery.device_address"));
    }

    @Test
    public void printerStatusMonitoringSendsTheStatus() throws Exception {
        Intent start = new Intent(WPrintService.ACTION_START_MONITORING_PRINTER_STATUS)
                .putExtra("printer-address", "127.0.0.1");

        Intent status = request(start, "org.ralvino.intent.ACTION_RETURN_GET_PRINTER_STATUS");

        assertEquals("org.ralvino.intent.ACTION_RETURN_GET_PRINTER_STATUS", status.getAction());
        // Status monitoring answers with the printer state as a string extra.
        assertEquals("print-state-idle", status.getStringExtra("printer-status"));
    }

    @Test
    public void certificateOfAPrinterWithoutTlsIsNotStored() throws Exception {
        // The printer takes connections and closes them at once, as one without TLS ends a handshake.
        Thread refuser = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Each connection is accepted and closed at once; accept throws once
                        // tearDown closes the socket, which ends the thread.
                        printer.accept().close();
                    }
                } catch (java.io.IOException closed) {
                    // the test closes the printer
                }
            }
        };
        refuser.start();
        Intent store = new Intent(WPrintService.ACTION_STORE_CERTIFICATE).putExtra("printer-address", "127.0.0.1");

        Intent reply = request(store, WPrintService.ACTION_RETURN_STORE_CERTIFICATE);

        // The failed handshake is reported as a connection failure under the certificate-handling
        // extra.
        assertEquals("certificate-storage-connection-failure", reply.getStringExtra("certificate-handling"));
    }

    @Test
    public void aJobWhoseLastFileFailsToRenderPrintsTheOtherFiles() throws Exception {
        // The PDF goes to the printer as it is; the document needs the cloud, which cannot be reached.
        File doc = folder.newFile("first.pdf");
        FileOutputStream out = new FileOutputStream(doc);
        out.write("%PDF-1.4 first".getBytes("US-ASCII"));
        out.close();
        Intent print = new Intent(WPrintService.ACTION_PRINT)
                .putExtra("printer-address", "127.0.0.1")
                .putExtra("print-job-handle", "job-2")
                .putExtra("file-list", new String[]{doc.getPath(), folder.newFile("second.doc").getPath()})
                .putExtra("token", "t")
                .putExtra("account", "user@example.com");

        Intent started = request(print, "org.ralvino.intent.ACTION_RETURN_PRINT_STARTED");
        assertEquals("org.ralvino.intent.ACTION_RETURN_PRINT_STARTED", started.getAction());

        // The PDF reaches the printer.
        printer.setSoTimeout(10000);
        String received = "";
        // Connections whose bytes lack the PDF text are skipped; readAllBytes reads until the
        // sender closes the connection.
        while (!received.contains("%PDF-1.4 first")) {
            java.net.Socket connection = printer.accept();
            received = new String(connection.getInputStream().readAllBytes(), "US-ASCII");
            connection.close();
        }
    }
}
