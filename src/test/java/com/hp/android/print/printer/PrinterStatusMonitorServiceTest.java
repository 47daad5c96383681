/*
 * Drives PrinterStatusMonitorService under Robolectric with start and stop intents that name one
 * printer and carry a Messenger, then polls for the status intent sent back to that Messenger. The
 * Messenger's handler is bound to the main looper, so replies land in the list only when
 * awaitStatus idles that looper between short sleeps. The single test depends on its order: first
 * start, duplicate start, stop, then restart, each with a higher start id. A LoopbackPrinter is
 * opened before each test and closed after it.
 */
package com.hp.android.print.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.hp.android.print.printer.manager.LoopbackPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * A caller asks the status monitor service to follow a printer (a socket on this machine): the
 * request is relayed to the wPrint service and the printer's status comes back to the caller's
 * messenger; a second start for the same printer is not relayed, and a stop lets it start again.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterStatusMonitorServiceTest {

    private static final String START = "org.ralvino.intent.ACTION_START_MONITORING_PRINTER_STATUS";
    private static final String STOP = "org.ralvino.intent.ACTION_STOP_MONITORING_PRINTER_STATUS";

    private LoopbackPrinter printer;
    /**
     * Filled by the handler below and drained by awaitStatus. Both run on the main looper thread,
     * because the test idles that looper itself.
     */
    private final List<Intent> replies = new ArrayList<Intent>();
    private final Messenger caller = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Every reply's obj is cast to Intent, so a message carrying any other object would
            // throw ClassCastException inside the handler.
            replies.add((Intent) msg.obj);
        }
    });

    @Before
    public void setUp() throws Exception {
        printer = new LoopbackPrinter();
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    /**
     * Every request uses the same address and the same Messenger, so the duplicate start, the stop
     * and the restart all name one printer.
     */
    private Intent request(String action) {
        return new Intent(action).putExtra("printer-address", "127.0.0.1")
                .putExtra("org.ralvino.intent.extra.REPLY_TO", caller);
    }

    /**
     * Makes up to `tries` rounds, each an idle followed by a 10 ms sleep. 1500 rounds wait at
     * least 15 s, and 200 rounds at least 2 s. Returns null when no status reply arrives in time.
     */
    private Intent awaitStatus(int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent reply : replies) {
                if ("org.ralvino.intent.ACTION_RETURN_GET_PRINTER_STATUS".equals(reply.getAction())) {
                    // Removing while iterating is allowed here only because the method returns at
                    // once. Replies with other actions stay in the list.
                    replies.remove(reply);
                    return reply;
                }
            }
            // The sleep gives other threads time to post the reply into the main looper's queue
            // before the next idle.
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void monitoringIsRelayedOnceAndThePrintersStatusReachesTheCaller() throws Exception {
        // Flags are 0 and the start id is 1. Later calls pass ids 2, 3 and 4, as the system would
        // for successive starts.
        ServiceController<PrinterStatusMonitorService> service =
                Robolectric.buildService(PrinterStatusMonitorService.class, request(START)).create().startCommand(0, 1);

        Intent status = awaitStatus(1500);
        assertNotNull(status);
        assertEquals("print-state-idle", status.getStringExtra("printer-status"));

        // the same printer again: ignored, wPrint is not asked
        service.withIntent(request(START)).startCommand(0, 2);
        // A shorter wait is enough to show that nothing arrives. An unexpected reply would still
        // be caught within about 2 s.
        assertNull(awaitStatus(200));

        // stopping forgets the printer, so the next start is relayed again
        service.withIntent(request(STOP)).startCommand(0, 3);
        service.withIntent(request(START)).startCommand(0, 4);
        assertNotNull(awaitStatus(1500));
    }
}
