/*
 * Gives the shared job store its local job and file table names and the local printer category,
 * and adds reading and updating of local jobs. newJobValues fills a new row from the print intent.
 * getJobs reads every row, highest id first, and turns each into a bundle with its file names. It
 * then broadcasts the bundles one by one, followed by an end marker for the local category.
 * onJobChanged rewrites the status, displayed flag and image flag of one job, and resetJobData
 * drops every job that is not still processing.
 */
package com.hp.android.print.job;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;

import com.hp.android.print.utils.Logger;

public class LocalJobStore extends JobStore {

	private static final String LOG_TAG = LocalJobStore.class.getName();
	
	public LocalJobStore(Context applicationContext) {
		super(applicationContext, LOG_TAG);
	}
	
	@Override
	protected String getTableName() {
		return "local_job";
	}

	@Override
	protected String getFileTableName() {
		return "local_job_file";
	}

	@Override
	protected String getPrinterCategory() {
		return "com.hpeprint.intent.category.LOCAL";
	}
	
	@Override
	protected ContentValues newJobValues(Intent intent) {
		final ContentValues values = new ContentValues();
		
		values.put("status", intent.getStringExtra("com.hpeprint.intent.extra.JOB_STATUS"));
		// This creation time is the value deleteOldJobs compares against its one-day cutoff.
		values.put("created", System.currentTimeMillis());
		// New jobs start as not displayed and new; is_image is not set here, and only onJobChanged
		// writes it.
		values.put("displayed", toInt(false));
		values.put("is_new", toInt(true));
		// The printer_name column receives the PRINTER_MODEL extra and printer_model receives the
		// PRINTER_NET_NAME extra. buildJobBundle reads them back under those same extra keys, so
		// the pairing holds both ways.
		values.put(PRINTER_NAME_COLUMN, intent.getStringExtra("org.ralvino.intent.extra.PRINTER_MODEL"));
		values.put(PRINTER_MODEL_COLUMN, intent.getStringExtra("org.ralvino.intent.extra.PRINTER_NET_NAME"));
		values.put(JOB_UUID_COLUMN, intent.getStringExtra("print-job-handle"));
		
		return values;
	}
	
	/**
	 * Column indexes 0 to 8 follow the projection order in getJobs; changing that projection
	 * means changing these reads too.
	 */
	private Bundle buildJobBundle(SQLiteDatabase database, Cursor cursor, Intent intent) {
		final Bundle result = new Bundle();
		
		result.putString("org.ralvino.intent.extra.PRINTER_CATEGORY", getPrinterCategory());
		
		// The id is read first because it goes into the bundle and also selects this job's file
		// rows.
		final int id = cursor.getInt(0);
		result.putInt("com.hpeprint.intent.extra.JOB_ID", id);
		result.putString("com.hpeprint.intent.extra.JOB_STATUS", cursor.getString(1));
		result.putLong("com.hpeprint.intent.extra.JOB_CREATED_DATE", cursor.getLong(2));
		result.putString("org.ralvino.intent.extra.PRINTER_MODEL", cursor.getString(3));
		result.putString("org.ralvino.intent.extra.PRINTER_NET_NAME", cursor.getString(4));
		result.putBoolean("com.hpeprint.intent.extra.JOB_IS_IMAGE", toBoolean(cursor.getInt(5)));
		result.putBoolean("com.hpeprint.intent.extra.JOB_DISPLAYED", toBoolean(cursor.getInt(6)));
		result.putBoolean("com.hpeprint.intent.extra.JOB_IS_NEW", toBoolean(cursor.getInt(7)));
		result.putString("print-job-handle", cursor.getString(8));
		
		final String[] lastProjection = new String[] { FILE_NAME_COLUMN };
		final String[] lastArgs = new String[] { String.valueOf(id) };
		final ArrayList<Bundle> files = new ArrayList<Bundle>();
		Cursor lastCursor = null;
		
		try {
			// Uses the database that getJobs already opened while holding its lock; only this
			// cursor is closed here, and the database is left for getJobs to close.
			lastCursor = database.query(getFileTableName(), lastProjection, FILE_JOB_ID_COLUMN +"=?", lastArgs, null, null, null);
			while(lastCursor.moveToNext()) {
				final Bundle file = new Bundle();
				file.putString("com.hpeprint.intent.extra.JOB_FILE_NAME", lastCursor.getString(0));
				
				files.add(file);
			}
		} catch (Exception e) {
			// A failure here is only logged, so the job is still returned with whatever file names
			// were read, possibly none.
			Logger.warning(LOG_TAG, "Error retrieving job files: ", e);
		} finally {
			if(lastCursor != null) {
				lastCursor.close();
			}
		}
		
		result.putParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES", files);
		
		return result;
	}

	@Override
	public void getJobs(Intent intent) {
		Logger.info(LOG_TAG, "Retrieving all stored jobs");
		final ArrayList<Bundle> jobs = new ArrayList<Bundle>();
		final String[] projection = new String[] { "_id", "status", "created", PRINTER_NAME_COLUMN, PRINTER_MODEL_COLUMN,
													IS_IMAGE_COLUMN, "displayed", "is_new", JOB_UUID_COLUMN };

		synchronized (lock) {
			SQLiteDatabase database = null;
			Cursor cursor = null;
			
			try {
				database = helper.getReadableDatabase();
				// Ordering by _id descending puts the most recently inserted ids first.
				cursor = database.query(getTableName(), projection, null, null, null, null, "_id" +" DESC");
				
				while(cursor.moveToNext()) {
					jobs.add(buildJobBundle(database, cursor, intent));
				}
			} catch (Exception e) {
				Logger.warning(LOG_TAG, "Error retrieving jobs: ", e);
			} finally {
				if(cursor != null) {
					cursor.close();
				}
				
				if(database != null) {
					database.close();
				}
			}
		}
		
		Logger.info(LOG_TAG, "Returning "+ jobs.size() +" jobs");
		
		// Broadcasting after the synchronized block means the lock is released and the database
		// closed before any listener runs. The end marker below is sent even when the list is
		// empty or the query failed.
		for (Bundle job : jobs) {
			broadcastJobFound(job);
		}
		
		broadcastNoMoreJobs("com.hpeprint.intent.category.LOCAL");
	}
	
	@Override
	public void onJobChanged(Intent intent) {
		final int jobId = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
		Logger.info(LOG_TAG, "Updating job id "+ jobId);
		
		final ContentValues values = new ContentValues();
		String status = intent.getStringExtra("com.hpeprint.intent.extra.JOB_STATUS");

        // When blocked info is present and maps to a status, that status's enum name replaces the
        // status extra. If the mapping returns null, the extra is kept, which may itself be null.
        if ( intent.hasExtra( "print-job-blocked-info" )) {
            PrintJobStatus pjs = PrintIntents.getJobStatusFromBlockedInfo( intent.getExtras().getStringArray( "print-job-blocked-info" ));
                    if(pjs!=null){
                        status = pjs.name();
                    }
        }

		values.put("status", status);
		// Every change clears displayed, so the job counts as not displayed until markDisplayed
		// runs again.
		values.put("displayed", toInt(false));
		// A missing image extra stores false.
		values.put(IS_IMAGE_COLUMN, toInt(intent.getBooleanExtra("com.hpeprint.intent.extra.JOB_IS_IMAGE", false)));
		
		updateJobRow(jobId, values);
	}
	
	@Override
	public int resetJobData(Intent intent) {
		Logger.info(LOG_TAG, "Deleting all completed jobs");
		// Deletes rows whose status differs from the processing value. Under SQL's != rule a row
		// with a null status does not match either, so such rows are kept as well.
		return deleteJobs("status" + "!=?", new String[] { PrintJobStatus.PROCESSING.toString() });
	}
}
