/*
 * Runs local printing end to end under Robolectric against a ServerSocket on the loopback address.
 * nextDocument reads, on a single background thread, what the print path sends to it. A test
 * builds the print screen's intent, lets the screen start, hands startedService's print intent to
 * LocalPrintService, and waits on the received bytes, the screen, and the local job table. The
 * other cases stop a job that is still printing, close the socket before printing, and delete the
 * job's file before the service takes it.
 */
package com.hp.android.print.job;

import static com.hp.android.print.preview.PreviewTestSupport.startedService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.android.print.welcome.StartProgram;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.android.print.printer.manager.LoopbackPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The print screen hands a job for a printer on the local network to the local print service,
 * which sends it through the wPrint service to the printer, follows it to its end and records it.
 * The printer is a socket on this machine that takes what it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPrintServiceTest {

    private ServerSocket printer;
    // the started service, held as Android holds a running one: its job callbacks reach it only through a weak reference
    private LocalPrintService running;
    /**
     * A single thread, so queued nextDocument reads accept connections one after another, never
     * side by side.
     */
    private final ExecutorService printerThread = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 takes any free port, with a backlog of 50, bound to loopback only. The socket is
        // handed to LoopbackPrinter.bindWPrint before any print starts.
        printer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        LoopbackPrinter.bindWPrint(printer);
        PreviewTestSupport.acceptDataUsage();
        ((EprintApplication) app).runBasicInit();
    }

    @After
    public void tearDown() throws Exception {
        // Closing the socket ends an accept that is still blocked. shutdownNow's interrupt alone
        // does not stop an accept.
        printerThread.shutdownNow();
        printer.close();
    }

    /**
     * What the printer receives on its next connection; it closes the connection, which tells
     * that it has printed the job, unless it is still busy printing.
     */
    private Future<byte[]> nextDocument(final boolean stillPrinting) {
        return nextDocument(printerThread, printer, stillPrinting);
    }

    /** What the given printer receives on its next connection, read on the given thread. */
    public static Future<byte[]> nextDocument(ExecutorService printerThread, final ServerSocket printer,
                                              final boolean stillPrinting) {
        // Accepts connections until one carries data. The read loop runs until the sender ends its
        // output. A connection that sends nothing, such as the port check, gives a size of 0 and
        // is closed before the next accept. When stillPrinting is true, the data connection is
        // left open so the sender never sees it closed.
        return printerThread.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                Socket socket;
                do {
                    // the print path first checks that the printer answers on its port
                    socket = printer.accept();
                    InputStream in = socket.getInputStream();
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        data.write(buffer, 0, n);
                    }
                    if (data.size() > 0) {
                        if (!stillPrinting) {
                            socket.close();
                        }
                        return data.toByteArray();
                    }
                    socket.close();
                } while (true);
            }
        });
    }

    /** The intent the preview's print button sends for a local printer. */
    private static Intent printRequest(File document) throws Exception {
        // A printer on loopback with default capabilities. Its intent bundle seeds the extras the
        // print screen reads.
        LocalPrinter local = new LocalPrinter(InetAddress.getLoopbackAddress(), "Deskjet 3630", "printer.local");
        local.setCapabilities(new PrinterCapabilities());
        Bundle found = local.getIntentBundle();
        // the printer answers, as the printer monitoring reports
        found.putString("com.hpeprint.intent.extra.PRINTER_STATUS", PrinterStatus.ONLINE.toString());
        CombinedPrinter printer = new CombinedPrinter(found);
        // the printer the user picked on the preview, whose defaults the job's settings take
        assertTrue(PrintersManager.getInstance().setCurrentPrinter(printer));
        Intent intent = new Intent();
        // The printer's bundle becomes all of the intent's extras, and the action, category, type
        // and job are added on top of it.
        intent.replaceExtras(printer.getBundle());
        intent.putExtra("com.hpeprint.intent.extra.PRINTER_SERIALIZED", new CombinedPrinter(printer));
        intent.setAction("org.ralvino.intent.action.PRINT");
        intent.addCategory("com.hpeprint.intent.category.LOCAL");
        intent.setClass(RuntimeEnvironment.getApplication(), JobPrintActivity.class);
        JobDetails job = new JobDetails(Collections.singletonList(document), FileType.PDF);
        intent.setType(job.getPrintType().toString());
        intent.putExtra("EXTRA_JOB", job.copy());
        return intent;
    }

    /**
     * The status from the first row of the local job table, or null while that table is still
     * empty.
     */
    private static String recordedStatus() {
        try (SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(JobDatabase.DB_NAME, 0, null);
             Cursor cursor = db.rawQuery("SELECT " + JobDatabase.COLUMN_STATUS + " FROM " + JobDatabase.TABLE_LOCAL_JOB, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void aDocumentIsPrintedOnTheLocalPrinterAndRecorded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File document = PreviewTestSupport.pdf("report.pdf", 1, "0 0 612 792");
        // Submitted before the print starts, so the accept is already waiting when the service
        // connects.
        Future<byte[]> received = nextDocument(false);

        ActivityController<JobPrintActivity> screen = Robolectric.buildActivity(JobPrintActivity.class,
                printRequest(document)).setup();
        screen.get().onWindowFocusChanged(true);
        running = Robolectric.buildService(LocalPrintService.class, startedService(app, LocalPrintService.class, "org.ralvino.intent.action.PRINT"))
                .create().startCommand(0, 1).get();

        PreviewTestSupport.idleUntil(received::isDone);
        byte[] printed = received.get();
        // The bytes the printer got begin with "%PDF", so the document reached it as PDF.
        assertTrue(new String(printed, StandardCharsets.US_ASCII).startsWith("%PDF"));
        final JobPrintActivity activity = screen.get();
        PreviewTestSupport.idleUntil(
                () -> activity.findViewById(R.id.job_print_lbl_success).getVisibility() == View.VISIBLE);
        // The success label can show before the row is updated, so the recorded status is waited
        // on separately.
        PreviewTestSupport.idleUntil(() -> PrintJobStatus.SUCCESS.name().equals(recordedStatus()));
        assertEquals(PrintJobStatus.SUCCESS.name(), recordedStatus());
    }

    /**
     * COUNT(*) always returns exactly one row, so moveToFirst is not checked.
     */
    static int recordedJobs() {
        try (SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(JobDatabase.DB_NAME, 0, null);
             Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + JobDatabase.TABLE_LOCAL_JOB, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void aJobStoppedWhileThePrinterPrintsItIsCancelledAndLeavesTheHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File document = PreviewTestSupport.pdf("report.pdf", 1, "0 0 612 792");
        // The printer keeps the connection open, so the job is still printing when the stop comes.
        Future<byte[]> received = nextDocument(true);
        ActivityController<JobPrintActivity> screen = Robolectric.buildActivity(JobPrintActivity.class,
                printRequest(document)).setup();
        screen.get().onWindowFocusChanged(true);
        Intent print = startedService(app, LocalPrintService.class, "org.ralvino.intent.action.PRINT");
        // The service is held locally, and onStartCommand is called on it directly. The cancel
        // below must reach this same instance, which holds the job.
        LocalPrintService service = Robolectric.buildService(LocalPrintService.class, print).create().get();
        service.onStartCommand(print, 0, 1);
        PreviewTestSupport.idleUntil(received::isDone);
        // While it prints, the job is already recorded.
        assertEquals(1, recordedJobs());

        // the user stops the job and confirms
        final JobPrintActivity activity = screen.get();
        StartProgram.tap(activity.findViewById(R.id.job_print_btn_cancel));
        AlertDialog stop = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // In the stop dialog the negative button confirms the stop, and the screen then finishes.
        StartProgram.tap(stop.getButton(DialogInterface.BUTTON_NEGATIVE));
        PreviewTestSupport.idleUntil(activity::isFinishing);
        // The cancel arrives as a second start, with id 2, on the same service.
        service.onStartCommand(startedService(app, LocalPrintService.class, "org.ralvino.intent.action.CANCEL_JOB"), 0, 2);

        // The cancelled job's row is deleted, so it leaves the history.
        PreviewTestSupport.idleUntil(() -> recordedJobs() == 0);
        assertEquals(0, recordedJobs());
    }

    @Test
    public void aJobToAPrinterThatDoesNotAnswerEndsFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File document = PreviewTestSupport.pdf("report.pdf", 1, "0 0 612 792");
        // the printer's port takes no connection
        printer.close();
        ActivityController<JobPrintActivity> screen = Robolectric.buildActivity(JobPrintActivity.class,
                printRequest(document)).setup();
        screen.get().onWindowFocusChanged(true);
        running = Robolectric.buildService(LocalPrintService.class, startedService(app, LocalPrintService.class, "org.ralvino.intent.action.PRINT"))
                .create().startCommand(0, 1).get();

        // Recorded as FAIL, and the screen shows an alert whose message is cWeCouldntCompleteJob.
        PreviewTestSupport.idleUntil(() -> PrintJobStatus.FAIL.name().equals(recordedStatus()));
        assertEquals(PrintJobStatus.FAIL.name(), recordedStatus());
        // the print screen tells of the failure
        PreviewTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.cWeCouldntCompleteJob),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aJobWhoseFileIsGoneLetsTheServiceStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File document = PreviewTestSupport.pdf("report.pdf", 1, "0 0 612 792");
        ActivityController<JobPrintActivity> screen = Robolectric.buildActivity(JobPrintActivity.class,
                printRequest(document)).setup();
        screen.get().onWindowFocusChanged(true);
        Intent print = startedService(app, LocalPrintService.class, "org.ralvino.intent.action.PRINT");
        // the job's files are deleted before the service takes the job
        for (Uri file : PrintUriUtils.getUrisFromIntent(print)) {
            assertTrue(new File(file.getPath()).delete());
        }
        running = Robolectric.buildService(LocalPrintService.class, print).create().get();
        // The count of pending start ids taken before the start, to compare against once the start
        // has been handled.
        int pending = running.getStartIdCount();
        running.onStartCommand(print, 0, 1);

        // the start is counted as done, so the service can stop once nothing else is pending
        PreviewTestSupport.idleUntil(() -> running.getStartIdCount() == pending);
    }
}
