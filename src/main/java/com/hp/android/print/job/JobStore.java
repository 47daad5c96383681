/*
 * Persists print jobs and their file names in two SQLite tables, with the table names, a printer
 * category and the starting row values supplied by subclasses through abstract hooks. insertJob
 * writes one job row, and one file row per document name, inside a transaction. It then puts the
 * new row id on the intent as the job id extra, and later calls find the row through that same
 * extra. deleteJobs removes the file rows before the matching job rows. Every database access here
 * holds the inherited lock and closes the database it opened, so calls from different threads run
 * one at a time.
 */
package com.hp.android.print.job;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import com.hp.android.print.utils.Logger;

public abstract class JobStore extends JobEventHandler {
	
	private static String LOG_TAG;
	
	// Remove old jobs from DB
	private static final long ONE_DAY_MILLIS = (1000 * 60 * 60 * 24);
	
	/**
	 * Column names shared with subclasses; the same constants are used to write rows, to query
	 * them and to build the file-table filter.
	 */
	protected static final String PRINTER_NAME_COLUMN 	= "printer_name";
	protected static final String PRINTER_MODEL_COLUMN 	= "printer_model";
	protected static final String IS_IMAGE_COLUMN		= "is_image";
	protected static final String FILE_JOB_ID_COLUMN	= "file_job_id";
	protected static final String FILE_NAME_COLUMN		= "file_name";
	protected static final String JOB_UUID_COLUMN		= "job_uuid";
	
	public JobStore(Context applicationContext, String logTag) {
		super(applicationContext);
		
		LOG_TAG = logTag;
	}
	
	/**
	 * Deletes every job row that matches the caller's SQL filter, together with its file rows. It
	 * first queries the ids of the matching jobs and deletes the file rows whose file_job_id
	 * equals each id. Only then does it delete the job rows, using the same filter. Returns the
	 * number of job rows deleted, or 0 if anything throws.
	 */
	protected int deleteJobs(String filter, String[] filterArgs) {
		final String[] projection = new String[] { "_id" };
		final String whereFile = FILE_JOB_ID_COLUMN + "=?";
		
		int result = 0;
		
		synchronized (lock) {
			SQLiteDatabase database = null;
			Cursor cursor = null;
			
			try {
				database = helper.getWritableDatabase();
				cursor = database.query(getTableName(), projection, filter, filterArgs, null, null, null);
				
				while(cursor.moveToNext()) {
					final int id = cursor.getInt(0);
					final String[] whereFileArgs = new String[] { String.valueOf(id) };
					
					database.delete(getFileTableName(), whereFile, whereFileArgs);
				}
				
				// Runs only after the file rows for every matched id are gone; its count covers
				// job rows only, not file rows.
				result = database.delete(getTableName(), filter, filterArgs);
			} catch (Exception e) {
				Logger.warning(LOG_TAG, "Error deleting record(s): ", e);
			} finally {
				if(cursor != null) {
					cursor.close();
				}
				
				if(database != null) {
					database.close();
				}
			}
		}
		
		Logger.info(LOG_TAG, result +" job(s) deleted");
		
		return result;
	}
	
	protected abstract String getPrinterCategory();
	
	/**
	 * Applies values to the one row whose _id equals jobId. When no row matches, it logs a warning
	 * and returns early; the finally block still closes the database, but the rows-affected log is
	 * skipped.
	 */
	protected void updateJobRow(int jobId, ContentValues values) {
		SQLiteDatabase database = null;
		final String where = "_id" +"="+ jobId;
		
		int result = 0;
		
		synchronized (lock) {
			try {
				database = helper.getWritableDatabase();
				result = database.update(getTableName(), values, where, null);
				
				if(result < 1) {
					Logger.warning(LOG_TAG, "Error updating job");
					return;
				}
			} catch (Exception e) {
				Logger.warning(LOG_TAG, "Error updating job: ", e);
			} finally {
				if(database != null) {
					database.close();
				}
			}
		}
		
		Logger.info(LOG_TAG, "Rows affected: "+ result);
	}
	
	protected abstract String getTableName();
	protected abstract String getFileTableName();
	protected abstract ContentValues newJobValues(Intent intent);
	
	@Override
	public void insertJob(Intent intent) {
		Logger.info(LOG_TAG, "Inserting new job");
		ContentValues values = newJobValues(intent);
		
		boolean error = false;
		long id = 0;
		
		synchronized (lock) {
			SQLiteDatabase database = null;
			
			try {
				database = helper.getWritableDatabase();
				database.beginTransaction();
				
				try {
					// insert returns the new row id, or -1 on failure, so any value below 1 counts
					// as failure. The printer_name column is the null-column hack that lets an
					// empty values set still insert a row.
					final long result = database.insert(getTableName(), PRINTER_NAME_COLUMN, values);
					id = result;
					
					if(result < 1) {
						Logger.warning(LOG_TAG, "Error inserting new job");
						// Returning here skips setTransactionSuccessful, so endTransaction rolls
						// back and the intent never receives a job id extra.
						return;
					}
					
					Logger.info(LOG_TAG, "Inserting new job ==> "+ values);
					
					ContentValues fileValues = new ContentValues();
					// fileValues keeps the same job id for every file row; only the file name is
					// overwritten in the loop below, so each insert adds one row per name,
					// duplicates included.
					fileValues.put(FILE_JOB_ID_COLUMN, result);
					ArrayList<String> list = new ArrayList<String>();
					
					// File names come from the first source present: the name entry of each
					// metadata bundle, else the last path segment of the intent's data URI, else
					// the last segment of each URI in the data array extra.
					ArrayList<Bundle> bundles = intent.getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY");
					
					if(bundles != null) { 
						for (Bundle bundle : bundles) {
							list.add(bundle.getString("com.hpeprint.intent.extra.FILE_METADATA_NAME"));
						}
					} else if(intent.getData() != null) {
						list.add(intent.getData().getLastPathSegment());
					} else {
						for (Uri uri : intent.<Uri>getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY")) {
							list.add(uri.getLastPathSegment());
						}
					}
					
					for (String item : list) {
						fileValues.put(FILE_NAME_COLUMN, item);
						database.insert(getFileTableName(), FILE_NAME_COLUMN, fileValues);
					}
					
					// Reached only when the job row and all file rows were inserted; any exception
					// before this point, including one from reading the extras, rolls the whole
					// job back in endTransaction.
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			} catch (Exception e) {
				error = true;
				Logger.warning(LOG_TAG, "Error inserting job: ", e);
			} finally {
				if(database != null) {
					database.close();
				}
			}
			
			// After a caught exception the method returns without touching the intent.
			if(error) { return; }
		}
		
		Logger.info(LOG_TAG, "New job inserted. Id "+ id);
		// The row id is cast to int because deleteJob, markDisplayed and markViewed read it back
		// with getIntExtra on the same key.
		intent.putExtra("com.hpeprint.intent.extra.JOB_ID", (int) id);
	}
	
	@Override
	public int deleteJob(Intent intent) {
		// Defaults to 0 when the extra is missing, and that 0 is then used as the _id filter.
		final int jobId = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
		
		Logger.info(LOG_TAG, "Deleting job id "+ jobId);
		return deleteJobs("_id" +"=?", new String[] { String.valueOf(jobId) });
	}
	
	@Override
	public int deleteOldJobs(Intent intent) {
		Logger.info(LOG_TAG, "Checking if there are old jobs to delete");
		// The cutoff is one day before now. For example, now = 100,000,000 gives 13,600,000, and
		// only rows whose created value is strictly less are removed, so a row created exactly at
		// the cutoff stays.
		final long time = (System.currentTimeMillis() - ONE_DAY_MILLIS);
		
		return deleteJobs("created" +"<?", new String[] { String.valueOf(time) });
	}
	
	@Override
	public void markDisplayed(Intent intent) {
		final int jobId = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
		Logger.info(LOG_TAG, "Marking job id "+ jobId +" as displayed");
		
		final ContentValues values = new ContentValues();
		// Flags are stored as ints through toInt; this call sets only the displayed column and
		// leaves is_new as it was.
		values.put("displayed", toInt(true));
		
		updateJobRow(jobId, values);
	}
	
	@Override
	public void markViewed(Intent intent) {
		final int jobId = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
		Logger.info(LOG_TAG, "Marking job id "+ jobId +" as viewed on notification");
		
		final ContentValues values = new ContentValues();
		// Clears only is_new, independent of the displayed flag set by markDisplayed.
		values.put("is_new", toInt(false));
		
		updateJobRow(jobId, values);
	}
}
