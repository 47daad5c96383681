package com.hp.android.print.job;

import static com.hp.android.print.preview.PreviewTestSupport.startedService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.hp.android.print.R;
import com.hp.android.print.auth.EprintAccountDataStore;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.android.print.welcome.StartProgram;
import com.hp.eprint.cloud.SolStackClient;
import com.hp.eprint.cloud.api.RegistrationClient;
import com.hp.eprint.cloud.data.job.JobState;
import com.hp.eprint.cloud.data.job.PrintJob;
import com.hp.eprint.cloud.data.job.PrintJobDocument;
import com.hp.eprint.standin.CloudServicesStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

/**
 * The details of a cloud job that the cloud still prints offer to stop it; stopping it cancels it
 * on the cloud service and closes the details as cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobDetailsActivityTest {

    private static final String EMAIL = "lee@example.com";

    /**
     * Created fresh for each test in setUp and stopped in tearDown.
     */
    private CloudServicesStandIn cloud;
    /**
     * The started job's status URL, which the details screen is given and the test later uses to
     * read the job's state.
     */
    private String statusUrl;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Listens on the port of the SolStack URL, so the app's cloud clients reach it.
        cloud = new CloudServicesStandIn(URI.create(SolStackClient.getSolStackUrl()).getPort());
        String printer = cloud.addCloudPrinter(EMAIL, "desk@print.example", "Desk", "Officejet 8600");
        EprintAccountDataStore account = EprintAccounts.createAccount(app, EMAIL);
        assertTrue(new RegistrationClient(account).sendVerificationEmail(EMAIL));
        account.setVerifier(cloud.mailedCode(EMAIL));
        // The account is verified with the mailed code before any job is made with it.
        new RegistrationClient(account).verifyPin();
        // a job the cloud print service has started on the cloud
        File document = PreviewTestSupport.pdf("report.pdf", 1, "0 0 612 792");
        PrintJob job = new PrintJob(account, 1);
        job.setDeviceUri(Uri.parse("cloud://" + printer));
        job.addDocument(new PrintJobDocument(Uri.fromFile(document), new PrintJobSettings(), null));
        // The && runs create, upload and start in order and stops at the first step that fails.
        assertTrue(job.create() && job.uploadData() && job.start());
        statusUrl = job.getStatusUrl();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void aPrintingCloudJobIsStoppedOnTheCloud() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle file = new Bundle();
        // One file bundle carrying only the job's file name, in the list that the details screen
        // reads.
        file.putString("com.hpeprint.intent.extra.JOB_FILE_NAME", "report.pdf");
        ArrayList<Bundle> files = new ArrayList<Bundle>();
        files.add(file);
        // the job as the job history hands it on
        Intent details = new Intent(app, CloudJobDetailsActivity.class)
                .putExtra("org.ralvino.intent.extra.PRINTER_CATEGORY", "com.hpeprint.intent.category.CLOUD")
                .putExtra("com.hpeprint.intent.extra.JOB_ID", 3)
                .putExtra("com.hpeprint.intent.extra.JOB_STATUS", JobState.PENDING.name())
                .putExtra(PrintJob.EXTRA_STATUS_URL, statusUrl)
                .putParcelableArrayListExtra("com.hpeprint.intent.extra.JOB_FILES", files);
        // The job ID is 3 and the status is pending: the details screen is opened on a job that is
        // still being printed.
        CloudJobDetailsActivity activity = Robolectric.buildActivity(CloudJobDetailsActivity.class, details).setup().get();
        // Stop on a job that is still printing asks for the stop dialog.
        StartProgram.tap(activity.findViewById(R.id.job_details_btn_cancel_job));
        // the screen asks for its stop dialog with the job; Robolectric's showDialog drops the
        // job, so the dialog is made here as Android makes it, and shown once laid out
        assertEquals(JobNotificationDialogActivity.DIALOG_STOP_PRINTING, (int) shadowOf(activity).getLastShownDialogId());
        // The dialog is built with the activity's own jobExtras, so it acts on the same job.
        AlertDialog stop = (AlertDialog) activity.onCreateDialog(JobNotificationDialogActivity.DIALOG_STOP_PRINTING,
                activity.jobExtras);
        // Idling lets the dialog lay out before its button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's negative button is the one that stops the job.
        StartProgram.tap(stop.getButton(DialogInterface.BUTTON_NEGATIVE));
        // The service start that the dialog requested is run by hand, with the CANCEL_JOB intent
        // taken from the started services.
        Robolectric.buildService(CloudPrintService.class,
                startedService(app, CloudPrintService.class, "org.ralvino.intent.action.CANCEL_JOB")).create().startCommand(0, 1);

        // The details screen closes only after the cancel has gone through, so the test polls for
        // it.
        PreviewTestSupport.idleUntil(activity::isFinishing);
        assertEquals(JobDetailsActivity.RESULT_JOB_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(JobState.CANCELLED, PrintJob.getStatus(statusUrl));
    }
}
