/*
 * Handles local print jobs: names the local_job and local_job_file tables and the LOCAL category,
 * builds a job row from an intent's status, printer and handle extras, and reads jobs back as
 * bundles. getAll loads every job under mLockObject, newest first, attaching each job's file
 * names. It then broadcasts each bundle, followed by a no-more-jobs broadcast. update(Intent)
 * rewrites one job's status, displayed and is_image columns, and resetJobData clears every job
 * that is not still processing. Inserts, deletes and the low-level row update come from
 * LocalCloudJobDBAdapter.
 */
package com.hp.android.print.job;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.hp.android.print.utils.Log;

import java.util.ArrayList;

public class LocalJobDBAdapter extends LocalCloudJobDBAdapter {

    private static final String TAG = LocalJobDBAdapter.class.getName();

    public LocalJobDBAdapter(Context context) {
        super(context, TAG);
    }

    @Override
    protected String getCategory() {
        return "com.hpeprint.intent.category.LOCAL";
    }

    @Override
    protected String getJobTable() {
        return "local_job";
    }

    @Override
    protected String getFileTable() {
        return "local_job_file";
    }

    @Override
    public void getAll(Intent intent) {
        Log.d(TAG, "Retrieving all stored jobs");

        // Bundles are collected first and broadcast only after the lock is released and the
        // database closed, so no broadcast is sent while the lock is held.
        ArrayList<Bundle> jobs = new ArrayList<Bundle>();

        // The order of these columns is fixed: get reads them by index 0 to 8, so any new or moved
        // column must be matched there.
        String[] jobColumns = { "_id", "status", "created", PRINTER_MODEL, PRINTER_NET_NAME, IS_IMAGE,
                "displayed", "is_new", JOB_UUID };
        Cursor jobCursor = null;

        synchronized (mLockObject) {
            SQLiteDatabase db = null;
            try {
                db = mDbHelper.getReadableDatabase();

                // Ordered by _id descending, so the most recently inserted job comes first.
                jobCursor = db.query(getJobTable(), jobColumns, null, null, null, null, "_id DESC");
                while (jobCursor.moveToNext()) {
                    Bundle bundle = get(db, jobCursor, intent);
                    jobs.add(bundle);
                }
            } catch (Exception e) {
                // A failure partway through the query keeps the bundles already built; they are
                // still broadcast, followed by the end marker.
                Log.e(TAG, "Error retrieving jobs: ", e);
            } finally {
                if (jobCursor != null) {
                    jobCursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }

        Log.d(TAG, "Returning " + jobs.size() + " jobs");

        for (Bundle j : jobs) {
            sendJobBroadcast(j);
        }

        // Sent even when no job was found, so listeners learn that the list is complete.
        sendNoMoreJobsBroadcast("com.hpeprint.intent.category.LOCAL");
    }

    /**
     * Builds the bundle for the job at the cursor's current row. db must stay open, since the
     * job's files are queried here and only the cursor opened here is closed.
     */
    private Bundle get(SQLiteDatabase db, Cursor jobCursor, Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putString("org.ralvino.intent.extra.PRINTER_CATEGORY", getCategory());

        // Indexes follow the jobColumns order in getAll; the PRINTER_MODEL column feeds the
        // PRINTER_MODEL extra, and PRINTER_NET_NAME feeds the PRINTER_NET_NAME extra.
        int jobId = jobCursor.getInt(0);
        bundle.putInt("com.hpeprint.intent.extra.JOB_ID", jobId);
        bundle.putString("com.hpeprint.intent.extra.JOB_STATUS", jobCursor.getString(1));
        bundle.putLong("com.hpeprint.intent.extra.JOB_CREATED_DATE", jobCursor.getLong(2));
        bundle.putString("org.ralvino.intent.extra.PRINTER_MODEL", jobCursor.getString(3));
        bundle.putString("org.ralvino.intent.extra.PRINTER_NET_NAME", jobCursor.getString(4));
        // Flags are stored as integers and turned back into booleans with toBoolean.
        bundle.putBoolean("com.hpeprint.intent.extra.JOB_IS_IMAGE", toBoolean(jobCursor.getInt(5)));
        bundle.putBoolean("com.hpeprint.intent.extra.JOB_DISPLAYED", toBoolean(jobCursor.getInt(6)));
        bundle.putBoolean("com.hpeprint.intent.extra.JOB_IS_NEW", toBoolean(jobCursor.getInt(7)));
        bundle.putString("print-job-handle", jobCursor.getString(8));

        String[] fileColumns = { FILE_NAME };
        String selection = FILE_JOB_ID + "=?";
        String[] selectionArgs = { String.valueOf(jobId) };

        ArrayList<Bundle> files = new ArrayList<Bundle>();
        Cursor c = null;
        try {
            // Each file row becomes its own bundle holding a single file-name extra.
            c = db.query(getFileTable(), fileColumns, selection, selectionArgs, null, null, null);
            while (c.moveToNext()) {
                Bundle file = new Bundle();
                file.putString("com.hpeprint.intent.extra.JOB_FILE_NAME", c.getString(0));
                files.add(file);
            }
        } catch (Exception e) {
            // A failed file lookup is logged, and the job is still returned with whatever file
            // bundles were read.
            Log.e(TAG, "Error retrieving job files: ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        bundle.putParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES", files);

        return bundle;
    }

    @Override
    public void update(Intent intent) {
        // A missing JOB_ID gives 0, which matches no job written by insert.
        int rowId = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
        Log.d(TAG, "Updating job id " + rowId);
        ContentValues jobValues = new ContentValues();

        String status = intent.getStringExtra("com.hpeprint.intent.extra.JOB_STATUS");

        // When blocked information is present and WPrintUtils maps it to a status, that status's
        // name replaces the JOB_STATUS extra; a null mapping keeps the extra's value.
        if (intent.hasExtra("print-job-blocked-info")) {
            String[] additionalBlockedInfo = intent.getExtras().getStringArray("print-job-blocked-info");
            PrintJobStatus errorMessageToPrintJobStatus = WPrintUtils
                    .errorMessageToPrintJobStatus(additionalBlockedInfo);
            if (errorMessageToPrintJobStatus != null) {
                status = errorMessageToPrintJobStatus.name();
            }

        }

        jobValues.put("status", status);
        // Each update resets displayed to false until markAsDisplayed sets it again.
        jobValues.put("displayed", fromBoolean(false));

        // A missing JOB_IS_IMAGE extra stores false.
        jobValues.put(IS_IMAGE, fromBoolean(intent.getBooleanExtra("com.hpeprint.intent.extra.JOB_IS_IMAGE", false)));

        update(rowId, jobValues);
    }

    @Override
    public int resetJobData(Intent intent) {
        Log.d(TAG, "Deleting all completed jobs");
        // Keeps only jobs whose status string equals PROCESSING's toString; every other job is
        // deleted along with its files.
        String selection = "status!=?";
        String[] selectionArgs = { PrintJobStatus.PROCESSING.toString() };
        return delete(selection, selectionArgs);
    }

    @Override
    protected ContentValues getContentValues(Intent intent) {
        ContentValues jobValues = new ContentValues();
        jobValues.put("status", intent.getStringExtra("com.hpeprint.intent.extra.JOB_STATUS"));
        // Creation time in milliseconds; deleteOldRecords removes the row once this is more than a
        // day old.
        jobValues.put("created", System.currentTimeMillis());
        jobValues.put("displayed", fromBoolean(false));
        jobValues.put("is_new", fromBoolean(true));
        jobValues.put(PRINTER_MODEL, intent.getStringExtra("org.ralvino.intent.extra.PRINTER_MODEL"));
        jobValues.put(PRINTER_NET_NAME, intent.getStringExtra("org.ralvino.intent.extra.PRINTER_NET_NAME"));
        // is_image is not part of a new row; update(Intent) writes it later.
        jobValues.put(JOB_UUID, intent.getStringExtra("print-job-handle"));

        return jobValues;
    }

}
