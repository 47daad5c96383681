package com.hp.android.print.job;

import static com.hp.android.print.preview.PreviewTestSupport.startedService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.mobileprint.printservice.WPrintService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * The job history asks the print services for their jobs and lists what the local service
 * recorded in the job database; a lone new job opens its details screen.
 */
@RunWith(RobolectricTestRunner.class)
public class JobHistoryActivityTest {

    private static Intent finishedLocalJob() {
        return new Intent("org.ralvino.intent.action.PRINT")
                .setData(Uri.parse("file:///sdcard/report.pdf"))
                .putExtra("com.hpeprint.intent.extra.JOB_STATUS", PrintJobStatus.SUCCESS.name())
                .putExtra("org.ralvino.intent.extra.PRINTER_MODEL", "Deskjet 3630")
                .putExtra("org.ralvino.intent.extra.PRINTER_NET_NAME", "Office");
    }

    /** The history opened on a finished job the local print service recorded, once it lists it. */
    private static ActivityController<JobHistoryActivity> historyOfAFinishedLocalJob() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Android binds the local print service to the wPrint service of this app
        Intent bind = new Intent("org.ralvino.intent.ACTION_GET_PRINT_SERVICE", null, app, WPrintService.class);
        IBinder wprint = Robolectric.buildService(WPrintService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, WPrintService.class), wprint);
        // the start-up work the home screen runs, which sets up the job database
        ((EprintApplication) app).runBasicInit();
        // a local job the local print service recorded, and the notification counter it raised
        new LocalJobStore(app).onMarkDisplayed(finishedLocalJob());
        Robolectric.buildIntentService(JobNotificationService.class).create().get()
                .onHandleIntent(new Intent(JobNotificationService.ACTION_INCREMENT_COUNTER));

        ActivityController<JobHistoryActivity> history = Robolectric.buildActivity(JobHistoryActivity.class).setup();
        // the history's request for jobs reaches the print services' receivers
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(LocalPrintService.class,
                startedService(app, LocalPrintService.class, "org.ralvino.intent.action.GET_JOBS"))
                .create().startCommand(0, 1);

        List<Bundle> jobs = listed(history.get());
        for (int i = 0; i < 500 && jobs.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return history;
    }

    private static List<Bundle> listed(JobHistoryActivity history) {
        ListView list = history.findViewById(R.id.job_history_lst_jobs);
        return ((JobHistoryAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getJobs();
    }

    @Test
    public void historyListsTheJobsTheLocalServiceRecorded() throws InterruptedException {
        ActivityController<JobHistoryActivity> history = historyOfAFinishedLocalJob();

        List<Bundle> jobs = listed(history.get());
        assertEquals(1, jobs.size());
        Bundle job = jobs.get(0);
        assertEquals("com.hpeprint.intent.category.LOCAL", job.getString("org.ralvino.intent.extra.PRINTER_CATEGORY"));
        assertEquals("report.pdf", job.<Bundle>getParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES")
                .get(0).getString("com.hpeprint.intent.extra.JOB_FILE_NAME"));
        Intent details = shadowOf(history.get()).getNextStartedActivity();
        assertNotNull(details);
        assertEquals(LocalJobDetailsActivity.class.getName(), details.getComponent().getClassName());
    }

    @Test
    public void aFinishedJobRemovedFromItsDetailsLeavesTheHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<JobHistoryActivity> history = historyOfAFinishedLocalJob();
        ShadowActivity.IntentForResult opened = shadowOf(history.get()).getNextStartedActivityForResult();
        LocalJobDetailsActivity details = Robolectric.buildActivity(LocalJobDetailsActivity.class, opened.intent).setup().get();

        assertTrue(details.findViewById(R.id.job_details_btn_remove).performClick());
        // the screen asks for its remove dialog with the job; Robolectric's showDialog drops the
        // job, so the dialog is made here as Android makes it
        assertEquals(JobNotificationDialogActivity.DIALOG_REMOVE_NOTIFICATION, (int) shadowOf(details).getLastShownDialogId());
        AlertDialog remove = (AlertDialog) details.onCreateDialog(JobNotificationDialogActivity.DIALOG_REMOVE_NOTIFICATION,
                details.jobExtras);
        remove.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PreviewTestSupport.idleUntil(details::isFinishing);
        Robolectric.buildService(LocalPrintService.class,
                startedService(app, LocalPrintService.class, "com.hpeprint.intent.action.DELETE_JOB")).create().startCommand(0, 1);
        PreviewTestSupport.idleUntil(() -> LocalPrintServiceTest.recordedJobs() == 0);

        // the details hand their result back to the history, which Android does only for a start
        // that asked for one
        assertTrue(opened.requestCode >= 0);
        shadowOf(history.get()).receiveResult(opened.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertTrue(listed(history.get()).isEmpty());
    }
}
