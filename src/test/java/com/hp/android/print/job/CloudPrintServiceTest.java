/*
 * Runs a cloud print from end to end under Robolectric. setUp registers and verifies an account
 * against a CloudServicesStandIn server that listens on the port of the SolStack URL. The test
 * then opens the print screen, starts CloudPrintService with the print action, and reads the cloud
 * job row back from the job database. Next it starts the same service with the status action,
 * passing the recorded id and status address, and repeats that until a completion broadcast
 * arrives. Each test starts its own server on that same port, so tearDown has to stop it.
 */
package com.hp.android.print.job;

import static com.hp.android.print.preview.PreviewTestSupport.startedService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.auth.EprintAccountDataStore;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.FileType;
import com.hp.eprint.cloud.SolStackClient;
import com.hp.eprint.cloud.api.PrinterService;
import com.hp.eprint.cloud.api.RegistrationClient;
import com.hp.eprint.cloud.data.job.JobState;
import com.hp.eprint.cloud.data.job.PrintJob;
import com.hp.eprint.cloud.data.printer.CloudPrinter;
import com.hp.eprint.standin.CloudServicesStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URI;
import java.util.Collections;

/**
 * The print screen hands a job for a cloud printer to the cloud print service, which creates it
 * on the cloud service for the printer's address, uploads the document, starts it and records it
 * with the address its status is followed at.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPrintServiceTest {

    /**
     * The account is created for this address and the printer is registered under it. The
     * verification code is mailed to it and read back from the server.
     */
    private static final String EMAIL = "lee@example.com";

    private CloudServicesStandIn cloud;
    /**
     * The verified account whose credentials both RegistrationClient and PrinterService use.
     */
    private EprintAccountDataStore account;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server takes the port of the SolStack URL so that the app's own cloud calls reach
        // it.
        cloud = new CloudServicesStandIn(URI.create(SolStackClient.getSolStackUrl()).getPort());
        // Registers exactly one printer for the account, so that getPrinters later returns it at
        // index 0.
        cloud.addCloudPrinter(EMAIL, "desk@print.example", "Desk", "Officejet 8600");
        account = EprintAccounts.createAccount(app, EMAIL);
        // The order matters. Sending the email makes the server hold a code, mailedCode reads that
        // code into the account's verifier, and verifyPin then runs with it set.
        assertTrue(new RegistrationClient(account).sendVerificationEmail(EMAIL));
        account.setVerifier(cloud.mailedCode(EMAIL));
        new RegistrationClient(account).verifyPin();
        PreviewTestSupport.acceptDataUsage();
        ((EprintApplication) app).runBasicInit();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Reads only the first row of the cloud job table, as {status, status URL, id}. It returns
     * null when the table is empty, and the test expects exactly one job.
     */
    private static String[] recordedJob() {
        try (SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(JobDatabase.DB_NAME, 0, null);
             Cursor cursor = db.rawQuery("SELECT " + JobDatabase.COLUMN_STATUS + ", " + CloudJobDBAdapter.STATUS_URL
                + ", " + JobDatabase.COLUMN_ID + " FROM " + JobDatabase.TABLE_CLOUD_JOB, null)) {
            return cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)} : null;
        }
    }

    /**
     * Returns the first broadcast since the last clear whose action starts with the JOB_ prefix
     * and ends in COMPLETED. For example, com.hpeprint.intent.action.JOB_COMPLETED matches. It
     * returns null when no such broadcast exists, and broadcasts without an action are skipped.
     */
    private static String answer(Application app) {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction() != null && sent.getAction().startsWith("com.hpeprint.intent.action.JOB_")
                    && sent.getAction().endsWith("COMPLETED")) {
                return sent.getAction();
            }
        }
        return null;
    }

    @Test
    public void aDocumentIsSentToTheCloudPrinterAndItsStatusFollowed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File document = PreviewTestSupport.pdf("report.pdf", 1, "0 0 612 792");
        // The only printer the server knows, which is the one added in setUp.
        CloudPrinter desk = new PrinterService(account).getPrinters(false).get(0);
        CombinedPrinter printer = new CombinedPrinter(desk.getIntentBundle());
        // the printer the user picked on the preview, whose defaults the job's settings take
        assertTrue(PrintersManager.getInstance().setCurrentPrinter(printer));
        // the intent the preview's print button sends
        Intent print = new Intent("org.ralvino.intent.action.PRINT")
                .replaceExtras(printer.getBundle())
                .putExtra("com.hpeprint.intent.extra.PRINTER_SERIALIZED", new CombinedPrinter(printer))
                .addCategory("com.hpeprint.intent.category.CLOUD")
                .setClass(app, JobPrintActivity.class);
        JobDetails job = new JobDetails(Collections.singletonList(document), FileType.PDF);
        print.setType(job.getPrintType().toString()).putExtra("EXTRA_JOB", job.copy());

        // setup() runs the screen through its lifecycle, and focus is then given to it as it would
        // be once shown. Only after that is the service started.
        ActivityController<JobPrintActivity> screen = Robolectric.buildActivity(JobPrintActivity.class, print).setup();
        screen.get().onWindowFocusChanged(true);
        // The service gets startedService's intent for the print action, is created, and runs with
        // start id 1.
        Robolectric.buildService(CloudPrintService.class,
                startedService(app, CloudPrintService.class, "org.ralvino.intent.action.PRINT")).create().startCommand(0, 1);

        final JobPrintActivity activity = screen.get();
        PreviewTestSupport.idleUntil(
                () -> activity.findViewById(R.id.job_print_lbl_success).getVisibility() == View.VISIBLE);
        // The server must hold exactly one file for "1", named report.pdf, whose size equals the
        // document's size on disk.
        assertEquals(Collections.singletonMap("report.pdf", (int) document.length()), cloud.receivedCloudData("1"));
        String[] recorded = recordedJob();
        assertNotNull(recorded);
        // Right after the upload the job is recorded as PENDING. Only the status asks below move
        // it on.
        assertEquals(JobState.PENDING.name(), recorded[0]);

        // the job details ask the service for the job's state at its status address until the
        // cloud reports it done
        CloudPrintService status = Robolectric.buildService(CloudPrintService.class).create().get();
        // The id column is read as text, so it is parsed back into the int that the extra carries.
        Intent ask = new Intent(app, CloudPrintService.class).setAction(CloudPrintService.GET_JOB_STATUS_ACTION)
                .putExtra("com.hpeprint.intent.extra.JOB_ID", Integer.parseInt(recorded[2]))
                .putExtra(PrintJob.EXTRA_STATUS_URL, recorded[1]);
        String answer = null;
        // The service is asked at most five times and stops early once JOB_COMPLETED is broadcast.
        // Broadcasts are cleared before each ask, so answer sees only this round's reply. Start
        // ids run from 2 to 6 so they never repeat the first start's id of 1. The final assertion
        // checks the row whether or not the loop ended early.
        for (int i = 0; i < 5 && !"com.hpeprint.intent.action.JOB_COMPLETED".equals(answer); i++) {
            shadowOf(app).clearBroadcastIntents();
            status.onStartCommand(ask, 0, 2 + i);
            PreviewTestSupport.idleUntil(() -> answer(app) != null);
            answer = answer(app);
        }
        assertEquals(JobState.COMPLETED.name(), recordedJob()[0]);
    }
}
