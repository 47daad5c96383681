/*
 * Exercises PrintJob and JobRequest against a CloudServicesStandIn that holds one printer for an
 * activated account. setUp registers the printer, creates the account and runs the email-and-code
 * exchange so the account may submit jobs. A print job must be created, then have its data
 * uploaded, then be started; its status URL then reports states that the server advances on each
 * poll. The other tests check previews, refusal of a printer outside the account, and that a
 * cancelled job takes no data and does not start.
 */
package com.hp.eprint.cloud.data.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.hp.android.print.auth.EprintAccountDataStore;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.job.PrintJobSettings;
import com.hp.eprint.cloud.SolStackClient;
import com.hp.eprint.cloud.api.PrinterService;
import com.hp.eprint.cloud.api.RegistrationClient;
import com.hp.eprint.standin.CloudServicesStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Cloud print jobs: created for one of the account's printers, their data uploaded, started and
 * followed until completed; render jobs for previews; against the loopback stand-in of the cloud
 * print service.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPrintJobTest {

    private static final String EMAIL = "lee@example.com";

    private CloudServicesStandIn cloud;
    private EprintAccountDataStore account;
    private String printerId;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServicesStandIn(URI.create(SolStackClient.getSolStackUrl()).getPort());
        printerId = cloud.addCloudPrinter(EMAIL, "desk@print.example", "Desk", "Officejet 8600");
        account = EprintAccounts.createAccount(RuntimeEnvironment.getApplication(), EMAIL);
        assertTrue(new RegistrationClient(account).sendVerificationEmail(EMAIL));
        account.setVerifier(cloud.mailedCode(EMAIL));
        // The result is not asserted here; if activation fails, the job tests below fail.
        new RegistrationClient(account).verifyPin();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Writes a zero-filled file of the given size to the cache directory and wraps it as the job's
     * only document, with default settings, aimed at the given printer URI.
     */
    private PrintJob jobFor(Uri printer, String fileName, int size) throws Exception {
        File document = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
        FileOutputStream out = new FileOutputStream(document);
        out.write(new byte[size]);
        out.close();
        PrintJob job = new PrintJob(account, 1);
        job.setDeviceUri(printer);
        job.addDocument(new PrintJobDocument(Uri.fromFile(document), new PrintJobSettings(), null));
        return job;
    }

    @Test
    public void jobIsUploadedStartedAndCompleted() throws Exception {
        // The printer URI comes from the account's own listing, so it refers to the printer added
        // in setUp.
        Uri printer = new PrinterService(account).getPrinters(false).get(0).getUri();
        PrintJob job = jobFor(printer, "report.pdf", 2048);

        assertTrue(job.create());
        assertTrue(job.uploadData());
        assertTrue(job.start());
        String statusUrl = job.getStatusUrl();

        // The server records each uploaded file by name with its byte count, matching the 2048
        // bytes written by jobFor.
        assertEquals(Collections.singletonMap("report.pdf", 2048), cloud.receivedCloudData("1"));
        // Each poll of the status URL returns the next state, so these three calls must stay in
        // this order.
        assertEquals(JobState.PENDING, PrintJob.getStatus(statusUrl));
        assertEquals(JobState.PROCESSING, PrintJob.getStatus(statusUrl));
        assertEquals(JobState.COMPLETED, PrintJob.getStatus(statusUrl));
        // After completion, the per-document status shows the file as COMPLETED.
        assertEquals(Collections.singletonMap("report.pdf", "COMPLETED"), PrintJob.getDocumentsWithStatus(statusUrl));
        // a finished job can no longer be cancelled
        assertFalse(job.cancel());
    }

    @Test
    public void documentIsRenderedForPreview() throws Exception {
        File document = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slides.pdf");
        FileOutputStream out = new FileOutputStream(document);
        out.write("%PDF-1.4 slides".getBytes("US-ASCII"));
        out.close();
        JobRequest render = new JobRequest(account, new Intent().setData(Uri.fromFile(document)));

        assertTrue(render.create());
        assertTrue(render.uploadData());

        // The render output is checked byte for byte against the uploaded file's contents.
        assertEquals("%PDF-1.4 slides", new String(render.getOutput().getBytes(), "US-ASCII"));
    }

    @Test
    public void jobForAPrinterOutsideTheAccountIsRefused() throws Exception {
        String foreign = cloud.addCloudPrinter("other@example.com", "lobby@print.example", "Lobby", "Envy 5000");
        // Builds a cloud URI from the other account's printer ID.
        PrintJob job = jobFor(Uri.parse("cloud://" + foreign), "memo.pdf", 10);

        // Creation is refused, so no job exists: the upload fails and no status URL is set.
        assertFalse(job.create());
        assertFalse(job.uploadData());
        assertNull(job.getStatusUrl());
    }

    @Test
    public void cancelledJobCannotBeStarted() throws Exception {
        PrintJob job = jobFor(Uri.parse("cloud://" + printerId), "notes.pdf", 10);
        assertTrue(job.create());
        assertTrue(job.cancel());

        // Once cancelled, the job accepts no data and cannot start, and its status reports
        // CANCELLED.
        assertFalse(job.uploadData());
        assertFalse(job.start());
        assertEquals(JobState.CANCELLED, PrintJob.getStatus(job.getStatusUrl()));
    }
}
