/*
 * Stores print jobs and their file names in two SQLite tables: a job table and a file table whose
 * rows point to a job through FILE_JOB_ID. Subclasses supply the table names and the column values
 * for a new job. insert writes the job row and its file rows in one transaction and hands the new
 * row id back in the intent's JOB_ID extra. The mark, delete and expiry methods later find a job
 * by that extra or by a selection. Each database access runs while holding mLockObject, so these
 * methods do not interleave on the shared helper.
 */
package com.hp.android.print.job;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.hp.android.print.utils.Log;

import java.util.ArrayList;

public abstract class LocalCloudJobDBAdapter extends JobDBAdapter {
	
	protected static final String FILE_JOB_ID = "file_job_id";

	protected static final String FILE_NAME = "file_name";

	protected static final String IS_IMAGE = "is_image";

	protected static final String JOB_UUID = "job_uuid";

	protected static final String PRINTER_MODEL = "printer_name";

	protected static final String PRINTER_NET_NAME = "printer_model";

	/**
	 * Jobs are kept only one day
	 */
    private static final long ELAPSED_TIME_TO_DELETE = 60 * 60 * 1000 * 24;
    
    /**
     * Set by the constructor from the tag the subclass passes, and used for all log output in this
     * class.
     */
    private static String TAG;

	public LocalCloudJobDBAdapter(Context context, String tag) {
		super(context);
		TAG = tag;
	}

	@Override
	public void insert(Intent intent) {
		Log.d(TAG, "Inserting new job");
		
		// Insert new job
		ContentValues jobValues = getContentValues(intent);
		
		// Stays 0 if the insert fails; only a row id of 1 or more is ever written to the JOB_ID
		// extra.
		long rowId = 0;
		boolean inError = false;
		
		synchronized (mLockObject) {
			// Insert related files
			SQLiteDatabase db = null;
			try {
				db = mDbHelper.getWritableDatabase();
				// The job row and its file rows commit together: unless setTransactionSuccessful
				// runs, endTransaction in the finally rolls everything back, including on the
				// early return below.
				db.beginTransaction();
				
				try {
					rowId = db.insert(getJobTable(), PRINTER_MODEL, jobValues);
					// A row id below 1 counts as failure; returning here skips
					// setTransactionSuccessful, so nothing is kept and the intent gets no JOB_ID.
					if (rowId < 1) {
						Log.e(TAG, "Error inserting new job");
						return;
					}
					
					Log.d(TAG, "Inserting new job ==> " + jobValues);
					
					// One ContentValues is reused for every file row: FILE_JOB_ID stays fixed and
					// FILE_NAME is overwritten on each pass.
					ContentValues fileValues = new ContentValues();
					fileValues.put(FILE_JOB_ID, rowId);
					
					// File names come from the first source present: the names in the metadata
					// bundles, else the last path segment of the intent's data URI, else the last
					// segments of the DATA_ARRAY URIs. For example, a data URI ending in
					// /docs/a.pdf yields a.pdf.
					ArrayList<String> files = new ArrayList<String>();
					ArrayList<Bundle> fileMetadata = intent
							.getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY");
					if (fileMetadata != null) {
						for (Bundle m : fileMetadata) {
							files.add(m.getString("com.hpeprint.intent.extra.FILE_METADATA_NAME"));
						}
					} else if (intent.getData() != null) {
						files.add(intent.getData().getLastPathSegment());
					} else {
						ArrayList<Uri> fileUris = intent
								.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
						for (Uri uri : fileUris) {
							files.add(uri.getLastPathSegment());
						}
					}
					
					for (String f : files) {
						fileValues.put(FILE_NAME, f);
						db.insert(getFileTable(), FILE_NAME, fileValues);
					}
					
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} catch (Exception e) {
				// Any exception from the database or from reading the intent extras lands here;
				// the transaction is already rolled back, and inError stops the JOB_ID extra from
				// being written.
				Log.e(TAG, "Error inserting job: ", e);
				inError = true;
			} if (db != null) {
				db.close();
			}
			
			if (inError) {
				return;
			}
		}
		
		Log.d(TAG, "New job inserted. Id " + rowId);
		
		// Callers read the new job id back from this same intent; it is narrowed to int to match
		// the getIntExtra reads in the other methods.
		intent.putExtra("com.hpeprint.intent.extra.JOB_ID", (int)rowId);
	}
	
	@Override
	public void markAsDisplayed(Intent intent) {
		// An intent without a JOB_ID extra gives 0, which insert never hands out, so no row
		// inserted here matches.
		int rowId = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
		Log.d(TAG, "Marking job id " + rowId + " as displayed");
		ContentValues jobValues = new ContentValues();
		jobValues.put("displayed", fromBoolean(true));
		
		update(rowId, jobValues);
	}

	@Override
	public void markAsViewedOnNotification(Intent intent) {
		int rowId = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
		Log.d(TAG, "Marking job id " + rowId + " as viewed on notification");
		ContentValues jobValues = new ContentValues();
		jobValues.put("is_new", fromBoolean(false));
		
		update(rowId, jobValues);
	}

	@Override
	public int delete(Intent intent) {
		int id = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
		Log.d(TAG, "Deleting job id " + id);
		String selection = "_id=?";
		String[] selectionArgs = { String.valueOf(id) };
		// Removes the job together with its file rows through delete(String, String[]).
		return delete(selection, selectionArgs);
	}

	@Override
	public int deleteOldRecords(Intent intent) {
		Log.d(TAG, "Checking if there are old jobs to delete");
		// Anything created more than 86,400,000 ms (one day) before now is removed. For example,
		// at now = 100,000,000 the cutoff is 13,600,000, and every job with a smaller created
		// value is deleted along with its files.
		long expiration = System.currentTimeMillis() - ELAPSED_TIME_TO_DELETE;
		String selection = "created<?";
		String[] selectionArgs = { String.valueOf(expiration) };
		return delete(selection, selectionArgs);
	}
	
	protected abstract String getFileTable();
	
	protected abstract String getJobTable();
	
	protected abstract String getCategory();
	
	/**
	 * Supplies the column values for a new job row; deleteOldRecords expects a created column
	 * holding milliseconds.
	 */
	protected abstract ContentValues getContentValues(Intent intent);
	
	protected void update(int rowId, ContentValues jobValues) {
		// The row id is an int, so it can be concatenated into the where clause without selection
		// arguments.
		String whereClause = "_id=" + rowId;
		int rowsUpdated = 0;
		
		synchronized (mLockObject) {
			SQLiteDatabase db = null;
			try {
				db = mDbHelper.getWritableDatabase();
				rowsUpdated = db.update(getJobTable(), jobValues, whereClause, null);
				// Finding no matching row is logged as an error and skips the success log below;
				// the finally still closes the database.
				if (rowsUpdated < 1) {
					Log.e(TAG, "Error updating job");
					return;
				}

			} catch (Exception e) {
				Log.e(TAG, "Error updating job: ", e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		
		Log.d(TAG, "Rows affected: " + rowsUpdated);
	}
	
	/**
	 * Deletes the matching jobs and their file rows, and returns the number of job rows removed,
	 * or 0 if an exception was logged.
	 */
	protected int delete(String selection, String[] selectionArgs) {
		String[] columns = { "_id" };
		int jobsDeleted = 0;
		Cursor c = null;
		
		synchronized (mLockObject) {
			SQLiteDatabase db = null;
			try {
				db = mDbHelper.getWritableDatabase();
				// Job ids are looked up first because file rows are keyed by job id and cannot be
				// found once the job rows are gone; the same selection then deletes the jobs
				// themselves.
				c = db.query(getJobTable(), columns, selection, selectionArgs, null, null, null);
				
				while (c.moveToNext()) {
					int rowId = c.getInt(0);
					String fileSelection = FILE_JOB_ID + "=?";
					String[] fileSectionArgs = { String.valueOf(rowId) };
					db.delete(getFileTable(), fileSelection, fileSectionArgs);
				}
				
				jobsDeleted = db.delete(getJobTable(), selection, selectionArgs);
			} catch (Exception e) {
				Log.e(TAG, "Error deleting record(s): ", e);
			} finally {
				if (c != null) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		
		Log.d(TAG, jobsDeleted + " job(s) deleted");
		
		return jobsDeleted;
	}


}
