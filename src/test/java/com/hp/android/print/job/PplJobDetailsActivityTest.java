/*
 * Checks the job store and job screens for print location jobs against the SQLite job database.
 * recordedJobs counts rows of the print location job table. The tests drive PrintJobStore
 * directly: they first insert a job from the PRINT intent that jobSentToHarbourPrint builds, then
 * report a change on that same intent. The first test follows a ready job from the history screen
 * into its details, through the remove dialog to a DELETE_JOB start of PplPrintService, and waits
 * until the row is gone. The others check that a repeated ready report keeps one message row, and
 * that a version 1 database still accepts a new job after JobDatabase.initialize.
 */
package com.hp.android.print.job;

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
import android.os.Looper;

import com.hp.android.print.R;
import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.android.print.welcome.StartProgram;
import com.hp.eprint.ppl.data.job.JobData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The details of a print location job that is ready, opened from the job history, offer to remove
 * it; removing it takes it out of the job database through the print location print service.
 */
@RunWith(RobolectricTestRunner.class)
public class PplJobDetailsActivityTest {

    private static int recordedJobs() {
        // Opens the database by name on each call, so the count sees whatever the store and the
        // service wrote; try-with-resources closes the cursor and then the database.
        try (SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(JobDatabase.DB_NAME, 0, null);
             Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + JobDatabase.TABLE_PPL_JOB, null)) {
            // COUNT(*) always yields exactly one row, even for an empty table, so moveToFirst
            // lands on it and the result is 0 or more.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void aReadyJobIsRemovedFromTheHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a job the print location print service sent and recorded as ready
        Bundle file = new Bundle();
        file.putString("com.hpeprint.intent.extra.JOB_FILE_NAME", "poster.pdf");
        file.putString("com.hpeprint.intent.extra.JOB_FILE_STATUS", "ACCEPTED");
        ArrayList<Bundle> files = new ArrayList<Bundle>();
        files.add(file);
        // The intent starts out with PROCESSING status; the lambda below overwrites that extra
        // before it reports the change.
        Intent job = jobSentToHarbourPrint();
        JobHistoryActivity history = JobHistoryActivityTest.historyFromHome(() -> {
            PrintJobStore store = new PrintJobStore(app);
            // The row must exist before onJobChanged, and the assertion of one row afterwards
            // shows that the change updated it rather than adding a second job.
            store.insertJob(job);
            job.putExtra("com.hpeprint.intent.extra.JOB_STATUS", PrintJobStatus.SUCCESS.name())
                    .putExtra(JobData.EXTRA_JOB_BUNDLE, new JobData(Uri.parse("ppl://7-22"), null).toBundle())
                    .putParcelableArrayListExtra("com.hpeprint.intent.extra.JOB_FILES", files);
            store.onJobChanged(job);
            assertEquals(1, recordedJobs());
        });

        // the history's request for jobs reaches the print location print service, whose lone new job opens
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records startService calls without running the service, so the service is
        // built and started here with a GET_JOBS intent.
        Robolectric.buildService(PplPrintService.class,
                PreviewTestSupport.startedService(app, PplPrintService.class, "org.ralvino.intent.action.GET_JOBS")).create().startCommand(0, 1);
        // Polls until the history has started the details screen; peek leaves the intent queued so
        // that getNextStartedActivity below can take it.
        PreviewTestSupport.idleUntil(() -> shadowOf(history).peekNextStartedActivity() != null
                && PplJobDetailsActivity.class.getName().equals(
                shadowOf(history).peekNextStartedActivity().getComponent().getClassName()));
        PplJobDetailsActivity details = (PplJobDetailsActivity) StartProgram.startActivity(shadowOf(history).getNextStartedActivity());
        StartProgram.tap(details.findViewById(R.id.job_details_btn_remove));
        // Robolectric's showDialog drops the job, so the dialog is made here as Android makes it,
        // and shown once laid out
        assertEquals(JobNotificationDialogActivity.DIALOG_REMOVE_NOTIFICATION, (int) shadowOf(details).getLastShownDialogId());
        // Passes the activity's own jobExtras, so the dialog is built for the job on screen; the
        // id is the one just asserted as shown.
        AlertDialog remove = (AlertDialog) details.onCreateDialog(JobNotificationDialogActivity.DIALOG_REMOVE_NOTIFICATION,
                details.jobExtras);
        shadowOf(Looper.getMainLooper()).idle();
        // In this dialog the negative button confirms the removal; the test then waits for the
        // details screen to finish.
        StartProgram.tap(remove.getButton(DialogInterface.BUTTON_NEGATIVE));
        PreviewTestSupport.idleUntil(details::isFinishing);

        Intent delete = null;
        // Drains every recorded service start and keeps the last DELETE_JOB one, so earlier
        // starts, such as the GET_JOBS request, are skipped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if ("com.hpeprint.intent.action.DELETE_JOB".equals(started.getAction())) {
                delete = started;
            }
        }
        assertEquals(PplPrintService.class.getName(), delete.getComponent().getClassName());
        // As with GET_JOBS, the delete only runs when the recorded intent is started here; the
        // test then polls until the job table is empty.
        Robolectric.buildService(PplPrintService.class, delete).create().startCommand(0, 1);
        PreviewTestSupport.idleUntil(() -> recordedJobs() == 0);
        // The details screen reports the removal to its caller with RESULT_JOB_CANCELED.
        assertEquals(JobDetailsActivity.RESULT_JOB_CANCELED, shadowOf(details).getResultCode());
    }

    /** A job the print location print service is sending for the file, as it records it. */
    private static Intent jobSentToHarbourPrint() throws Exception {
        return new Intent("org.ralvino.intent.action.PRINT")
                .putExtra("org.ralvino.intent.extra.PRINTER_CATEGORY", "com.hpeprint.intent.category.PPL")
                .putExtra("org.ralvino.intent.extra.PRINTER", Uri.parse("ppl://7-22"))
                .putExtra("org.ralvino.intent.extra.PRINTER_MODEL", "Harbour Print")
                .putExtra("org.ralvino.intent.extra.PRINTER_NET_NAME", "Harbour Print, pier 4")
                .putExtra("com.hpeprint.intent.extra.PRINTER_BUNDLE", new Bundle())
                .putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY",
                        new ArrayList<Uri>(Collections.singletonList(Uri.fromFile(PreviewTestSupport.pdf("poster.pdf", 1, "0 0 612 792")))))
                .putExtra("com.hpeprint.intent.extra.JOB_STATUS", PrintJobStatus.PROCESSING.name());
    }

    @Test
    public void aJobReportedReadyTwiceKeepsItsMessageOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This test uses the store without going through the history screen, so it initializes the
        // database first.
        JobDatabase.initialize(app);
        PrintJobStore store = new PrintJobStore(app);
        Intent job = jobSentToHarbourPrint();
        store.insertJob(job);
        // the location's answer, with its message, reaches the store once for each status update
        Bundle release = new Bundle();
        // The release bundle carries one message under JobData.KEY_MESSAGES; with an empty file
        // list, only the status and the message change.
        release.putStringArrayList(JobData.KEY_MESSAGES, new ArrayList<String>(Collections.singletonList("Pay at the counter")));
        job.putExtra("com.hpeprint.intent.extra.JOB_STATUS", PrintJobStatus.SUCCESS.name())
                .putExtra(JobData.EXTRA_JOB_BUNDLE, release)
                .putParcelableArrayListExtra("com.hpeprint.intent.extra.JOB_FILES", new ArrayList<Bundle>());
        store.onJobChanged(job);
        // The second, identical report must not add the message again, which is why the count
        // below stays at 1.
        store.onJobChanged(job);

        try (SQLiteDatabase db = app.openOrCreateDatabase(JobDatabase.DB_NAME, 0, null);
             Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + JobDatabase.TABLE_PPL_JOB_MESSAGE, null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(0));
        }
    }

    @Test
    public void aJobIsRecordedAfterAnUpgradeFromBeforePrintLocations() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the job database of an app version from before print locations
        try (SQLiteDatabase old = app.openOrCreateDatabase(JobDatabase.DB_NAME, 0, null)) {
            // Creates only the local and cloud tables of the older schema and sets version 1, so
            // initialize finds an existing database at that version and has to bring in the print
            // location tables.
            old.execSQL("CREATE TABLE local_job (_id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER, status TEXT, is_image INTEGER, printer_name TEXT, printer_model TEXT)");
            old.execSQL("CREATE TABLE local_job_file (file_name TEXT, file_job_id INTEGER)");
            old.execSQL("CREATE TABLE cloud_job (_id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER, status TEXT, is_image INTEGER, printer_name TEXT, printer_model TEXT)");
            old.execSQL("CREATE TABLE cloud_job_file (file_name TEXT, file_job_id INTEGER)");
            old.setVersion(1);
        }
        JobDatabase.initialize(app);

        new PrintJobStore(app).insertJob(jobSentToHarbourPrint());
        // One row in the print location job table shows that the table exists after the upgrade
        // and takes inserts.
        assertEquals(1, recordedJobs());
    }
}
