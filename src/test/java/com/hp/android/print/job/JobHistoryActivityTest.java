/*
 * Walks a user from the launcher to the job history under Robolectric and checks what it lists and
 * what its rows open. historyFromHome gets past the agreement and the first-run tip, lets the
 * caller record a job, counts that job with JobNotificationService, and taps Jobs.
 * historyOfAFinishedLocalJob also binds WPrintService, feeds the history's GET_JOBS request to
 * LocalPrintService, and polls until the list fills. The tests then open the details screen the
 * history started on its own, remove the job through its dialog, or pause and resume the history,
 * checking the adapter's jobs each time.
 */
package com.hp.android.print.job;

import static com.hp.android.print.preview.PreviewTestSupport.startedService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.android.print.welcome.StartProgram;
import com.hp.mobileprint.printservice.WPrintService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * The job history, opened from home, asks the print services for their jobs and lists what the
 * local service recorded in the job database; a lone new job opens its details screen.
 */
@RunWith(RobolectricTestRunner.class)
public class JobHistoryActivityTest {

    /**
     * A finished local job as the local print service records it: status SUCCESS, the file
     * report.pdf, and the printer's model and network name.
     */
    private static Intent finishedLocalJob() {
        return new Intent("org.ralvino.intent.action.PRINT")
                .setData(Uri.parse("file:///sdcard/report.pdf"))
                .putExtra("com.hpeprint.intent.extra.JOB_STATUS", PrintJobStatus.SUCCESS.name())
                .putExtra("org.ralvino.intent.extra.PRINTER_MODEL", "Deskjet 3630")
                .putExtra("org.ralvino.intent.extra.PRINTER_NET_NAME", "Office");
    }

    /** Something the program does while the home screen shows, before the user opens the jobs. */
    interface WhileHomeShows {
        void run() throws Exception;
    }

    /**
     * From the launcher to the job history, as a user opens it: the home screen, whose first-run
     * tip is closed, and its Jobs button; meanwhile a print service records a job and raises the
     * notification counter, as it does for a job it has sent.
     */
    static JobHistoryActivity historyFromHome(WhileHomeShows printed) throws Exception {
        // Starts home by going through the agreement. The tip dialog is found by its
        // "new_home_screen" tag and closed with its got-it button.
        Activity home = StartProgram.startHomeThroughAgreement();
        DialogFragment tip = (DialogFragment) home.getFragmentManager().findFragmentByTag("new_home_screen");
        StartProgram.tap(tip.getDialog().findViewById(R.id.btn_got_it));
        // The caller's work runs here, after home shows and before the counter is raised.
        printed.run();
        // onHandleIntent is called directly, so the counter has been raised before Jobs is tapped.
        Robolectric.buildIntentService(JobNotificationService.class).create().get()
                .onHandleIntent(new Intent(JobNotificationService.ACTION_INCREMENT_COUNTER));
        StartProgram.tap(home.findViewById(R.id.button_notifications));
        // Starts the activity that the Jobs tap asked home to start, and returns it as the
        // history.
        return (JobHistoryActivity) StartProgram.startActivity(shadowOf(home).getNextStartedActivity());
    }

    /** The history opened from home on a finished job the local print service recorded, once it lists it. */
    private static JobHistoryActivity historyOfAFinishedLocalJob() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android binds the local print service to the wPrint service of this app
        Intent bind = new Intent("org.ralvino.intent.ACTION_GET_PRINT_SERVICE", null, app, WPrintService.class);
        // The binder comes from WPrintService's own onBind. It is registered so that binding with
        // this intent hands it back, rather than a bind that never connects.
        IBinder wprint = Robolectric.buildService(WPrintService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, WPrintService.class), wprint);
        JobHistoryActivity history = historyFromHome(() -> new LocalJobStore(app).insertJob(finishedLocalJob()));
        // the history's request for jobs reaches the print services' receivers
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(LocalPrintService.class,
                startedService(app, LocalPrintService.class, "org.ralvino.intent.action.GET_JOBS"))
                .create().startCommand(0, 1);

        // Polls while the list is empty, at most 500 rounds of 10 ms each, idling the main looper
        // every round. It returns the history even if the list never fills, and the callers assert
        // on the list.
        List<Bundle> jobs = listed(history);
        for (int i = 0; i < 500 && jobs.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return history;
    }

    /**
     * The list has header or footer views, so its adapter is a HeaderViewListAdapter. The
     * JobHistoryAdapter sits inside it, and the cast fails if that ever changes.
     */
    private static List<Bundle> listed(JobHistoryActivity history) {
        ListView list = history.findViewById(R.id.job_history_lst_jobs);
        return ((JobHistoryAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getJobs();
    }

    @Test
    public void historyListsTheJobsTheLocalServiceRecorded() throws Exception {
        JobHistoryActivity history = historyOfAFinishedLocalJob();

        List<Bundle> jobs = listed(history);
        assertEquals(1, jobs.size());
        Bundle job = jobs.get(0);
        // The one row carries the LOCAL category and the file name taken from the first bundle of
        // its JOB_FILES list.
        assertEquals("com.hpeprint.intent.category.LOCAL", job.getString("org.ralvino.intent.extra.PRINTER_CATEGORY"));
        assertEquals("report.pdf", job.<Bundle>getParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES")
                .get(0).getString("com.hpeprint.intent.extra.JOB_FILE_NAME"));
        // With a lone new job, the history has already started that job's details without any tap.
        Intent opened = shadowOf(history).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(LocalJobDetailsActivity.class.getName(), opened.getComponent().getClassName());

        // opened from the history, the details offer their back arrow in place of Done
        Activity details = StartProgram.startActivity(opened);
        // The Done button is gone because the details were opened from the history; the back arrow
        // is what finishes the screen instead.
        assertEquals(View.GONE, details.findViewById(R.id.job_details_lbl_action_bar_done_button).getVisibility());
        StartProgram.tap(details.findViewById(R.id.ic_arrow_backward_jobdetails));
        assertTrue(details.isFinishing());
    }

    @Test
    public void aFinishedJobRemovedFromItsDetailsLeavesTheHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JobHistoryActivity history = historyOfAFinishedLocalJob();
        // The details are read as started for a result, so their result can be handed back to the
        // history below.
        ShadowActivity.IntentForResult opened = shadowOf(history).getNextStartedActivityForResult();
        LocalJobDetailsActivity details = (LocalJobDetailsActivity) StartProgram.startActivity(opened.intent);

        StartProgram.tap(details.findViewById(R.id.job_details_btn_remove));
        // the screen asks for its remove dialog with the job; Robolectric's showDialog drops the
        // job, so the dialog is made here as Android makes it, and shown once laid out
        assertEquals(JobNotificationDialogActivity.DIALOG_REMOVE_NOTIFICATION, (int) shadowOf(details).getLastShownDialogId());
        AlertDialog remove = (AlertDialog) details.onCreateDialog(JobNotificationDialogActivity.DIALOG_REMOVE_NOTIFICATION,
                details.jobExtras);
        // Idling lets the dialog lay out, so its buttons exist to be tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // In this dialog the negative button confirms removal, and the screen then finishes.
        StartProgram.tap(remove.getButton(DialogInterface.BUTTON_NEGATIVE));
        PreviewTestSupport.idleUntil(details::isFinishing);
        // The remove reaches the local print service as a DELETE_JOB start. The test then waits
        // until the local job table is empty.
        Robolectric.buildService(LocalPrintService.class,
                startedService(app, LocalPrintService.class, "com.hpeprint.intent.action.DELETE_JOB")).create().startCommand(0, 1);
        PreviewTestSupport.idleUntil(() -> LocalPrintServiceTest.recordedJobs() == 0);

        // the details hand their result back to the history, which Android does only for a start
        // that asked for one
        assertTrue(opened.requestCode >= 0);
        // Delivers the details' result code and intent to the history. After that, its list must
        // no longer hold the job.
        shadowOf(history).receiveResult(opened.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertTrue(listed(history).isEmpty());
        // the history, now empty, says so
        shadowOf(Looper.getMainLooper()).idle();
        TextView none = history.findViewById(R.id.job_history_lbl_no_notifications);
        // The empty-list label must be both shown and laid out with a height, not just set to
        // visible.
        assertTrue(none.isShown() && none.getHeight() > 0);
        assertEquals(history.getString(R.string.cNoNotifications), none.getText().toString());
    }

    @Test
    public void aJobIsListedOnceWhenTheUserComesBackToTheHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JobHistoryActivity history = historyOfAFinishedLocalJob();
        assertEquals(1, listed(history).size());

        // the lone new job opened its details; the user comes back from them to the history
        history.onPause();
        history.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        // whatever the history asks for now reaches the local print service, as its first request did
        Intent again = null;
        // Drains every service start since the last one read and keeps the last GET_JOBS start
        // aimed at LocalPrintService.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if ("org.ralvino.intent.action.GET_JOBS".equals(started.getAction())
                    && LocalPrintService.class.getName().equals(started.getComponent().getClassName())) {
                again = started;
            }
        }
        // If the history asked again, that ask is served with start id 2 and the test waits for
        // the list to refill. A job added twice would then show a size of 2. With no new ask, the
        // list must still hold its one row.
        if (again != null) {
            Robolectric.buildService(LocalPrintService.class, again).create().startCommand(0, 2);
            PreviewTestSupport.idleUntil(() -> !listed(history).isEmpty());
        }
        assertEquals(1, listed(history).size());
    }
}
