/*
 * Runs a whole print location print, from the print screen through PplPrintService, against a
 * CloudServicesStandIn server in the same process. setUp registers one directory and service, then
 * creates and verifies an account in the order the registration flow needs, and initializes the
 * application; tearDown stops the server. The test builds the intent the terms screen passes on,
 * starts JobPrintActivity and then runs the service by hand. It then checks that the details
 * screen is started, that the server received the file at its full size and that the job row holds
 * SUCCESS.
 */
package com.hp.android.print.job;

import static com.hp.android.print.preview.PreviewTestSupport.startedService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.auth.EprintAccountDataStore;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.utils.FileType;
import com.hp.eprint.cloud.api.RegistrationClient;
import com.hp.eprint.standin.CloudServicesStandIn;
import com.hp.eprint.utils.Config;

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
 * After the print location's terms, the print screen hands the job to the print location print
 * service, which sends it to the location for the signed-in account, follows it until it is ready
 * and records it; the screen then shows the job's details.
 */
@RunWith(RobolectricTestRunner.class)
public class PplPrintServiceTest {

    private static final String EMAIL = "noa@example.com";

    private CloudServicesStandIn service;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binds the server to the port of the configured print location URL, so the app's requests
        // reach it without any change to Config.
        service = new CloudServicesStandIn(URI.create(Config.get(Config.PPL_STACK_URL)).getPort());
        service.addDirectory("7", "Copy shops");
        service.addService("7", "22", "Harbour Print", "45.4", "-73.5");
        EprintAccountDataStore account = EprintAccounts.createAccount(app, EMAIL);
        // The server has a code to hand out only after the verification mail is sent, so
        // mailedCode must follow this call, and verifyPin must follow setVerifier.
        assertTrue(new RegistrationClient(account).sendVerificationEmail(EMAIL));
        account.setVerifier(service.mailedCode(EMAIL));
        new RegistrationClient(account).verifyPin();
        PreviewTestSupport.acceptDataUsage();
        ((EprintApplication) app).runBasicInit();
    }

    @After
    public void tearDown() {
        // Stops the server after each test so that the next setUp can bind the same port again.
        service.stop();
    }

    public static String recordedStatus() {
        try (SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(JobDatabase.DB_NAME, 0, null);
             Cursor cursor = db.rawQuery("SELECT " + JobDatabase.COLUMN_STATUS + " FROM " + JobDatabase.TABLE_PPL_JOB, null)) {
            // Returns the status of the first row, or null when no job has been recorded.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void aDocumentIsSentToThePrintLocationAndItsDetailsShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File document = PreviewTestSupport.pdf("poster.pdf", 1, "0 0 612 792");
        // a service of a print location, as the print location search hands it on
        Bundle location = new Bundle();
        location.putString("org.ralvino.intent.extra.PRINTER_CATEGORY", "com.hpeprint.intent.category.PPL");
        location.putParcelable("org.ralvino.intent.extra.PRINTER", Uri.parse("ppl://7-22"));
        location.putString("org.ralvino.intent.extra.PRINTER_MODEL", "Harbour Print");
        location.putString("org.ralvino.intent.extra.PRINTER_NET_NAME", "Harbour Print, pier 4");
        Bundle traits = new Bundle();
        traits.putString("DIRECTORY_ID", "7");
        location.putBundle("com.hpeprint.intent.extra.PRINTER_BUNDLE", traits);
        // The print intent below copies this printer's bundle with replaceExtras, which drops any
        // extras set before it, so the serialized copy, the category and the target class are
        // added afterwards.
        CombinedPrinter printer = new CombinedPrinter(location);
        // what the terms screen hands on once they are accepted
        Intent print = new Intent("org.ralvino.intent.action.PRINT")
                .replaceExtras(printer.getBundle())
                .putExtra("com.hpeprint.intent.extra.PRINTER_SERIALIZED", new CombinedPrinter(printer))
                .addCategory("com.hpeprint.intent.category.PPL")
                .setClass(app, JobPrintActivity.class);
        JobDetails job = new JobDetails(Collections.singletonList(document), FileType.PDF);
        // The intent's MIME type is set from the job's print type, and the job travels under
        // EXTRA_JOB.
        print.setType(job.getPrintType().toString()).putExtra("EXTRA_JOB", job.copy());

        ActivityController<JobPrintActivity> screen = Robolectric.buildActivity(JobPrintActivity.class, print).setup();
        screen.get().onWindowFocusChanged(true);
        // Robolectric records the service start without running it, so the service is built here
        // with a PRINT intent and started once.
        Robolectric.buildService(PplPrintService.class,
                startedService(app, PplPrintService.class, "org.ralvino.intent.action.PRINT")).create().startCommand(0, 1);

        final JobPrintActivity activity = screen.get();
        // Polls until the print screen starts its next activity; the checks below then read what
        // the server and the job table hold at that point.
        PreviewTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(PplJobDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The server's record for "1" must hold exactly one file, named poster.pdf, with as many
        // bytes as the document on disk, so the file arrived whole.
        assertEquals(Collections.singletonMap("poster.pdf", (int) document.length()), service.receivedFiles("1"));
        assertEquals("SUCCESS", recordedStatus());
    }
}
