/*
 * Keeps cloud print jobs in one SQLite table and their per-file statuses in another, and hands
 * jobs out as Bundles through sendJobBroadcast. getAll reads every job row with its file rows
 * while holding mLockObject. After releasing the lock, it passes jobs with a settled stored status
 * straight to sendJobBroadcast and asks PrintJob for the current status of the rest. It then sends
 * a no-more-jobs broadcast and writes back the jobs that reached a settled status.
 * updateStatus(Intent) applies one job's new status and, on COMPLETED_WITH_ERROR, replaces its
 * file rows with the documents found through the status URL. Every database access takes
 * mLockObject and opens and closes its own handle from mDbHelper.
 */
package com.hp.android.print.job;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.hp.android.print.utils.Log;
import com.hp.eprint.cloud.data.job.JobState;
import com.hp.eprint.cloud.data.job.PrintJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cloud-specific adapter: it supplies the table names, the category and the initial row values to
 * the parent, and overrides getAll, update and resetJobData.
 */
public class CloudJobDBAdapter extends LocalCloudJobDBAdapter {

	// ************************************************************************
	// STATIC FINALS
	// ************************************************************************

	private static final String TAG = CloudJobDBAdapter.class.getName();
	
	// ************************************************************************
	// COLUMN NAMES
	// ************************************************************************
	
	protected static final String STATUS_URL = "status_url";
	/**
	 * Holds a file's status string, stored next to file_name in rows keyed by file_job_id.
	 */
	protected static final String FILE_STATUS = "file_status";
	
	// ************************************************************************
	// PUBLIC METHODS
	// ************************************************************************
	
	public CloudJobDBAdapter(Context ctx) {
		super(ctx, TAG);
	}
	
	// ************************************************************************
	// SUPER CLASS IMPLEMENTATIONS
	// ************************************************************************
	
	@Override
	protected String getCategory() {
		return "com.hpeprint.intent.category.CLOUD";
	}
	
	@Override
	protected String getJobTable() {
		return "cloud_job";
	}
	
	@Override
	protected ContentValues getContentValues(Intent intent) {
		
		// A new job row starts as not displayed and new, with created set to the current time in
		// milliseconds.
		ContentValues jobValues = new ContentValues();
		String status = intent.getStringExtra("com.hpeprint.intent.extra.JOB_STATUS");
		jobValues.put("status", status);
		jobValues.put("created", System.currentTimeMillis());
		jobValues.put("displayed", fromBoolean(false));
		jobValues.put("is_new", fromBoolean(true));			
		// printer_name takes the model extra and printer_model takes the net-name extra; get()
		// reads them back in the same crossed order, so a stored job yields the extras it was
		// created with.
		jobValues.put("printer_name", intent.getStringExtra("org.ralvino.intent.extra.PRINTER_MODEL"));
		jobValues.put("printer_model", intent.getStringExtra("org.ralvino.intent.extra.PRINTER_NET_NAME"));
		
		return jobValues;
	}
	
	@Override
	protected String getFileTable() {
		return "cloud_job_file";
	}
	
	@Override
	public void getAll(Intent intent) {
		
		Log.d(TAG, "Retrieving all stored jobs");
		ArrayList<Bundle> jobs = new ArrayList<Bundle>();
		
		// Order matters: get() reads these columns by index 0 to 8.
		String[] jobColumns = {"_id", "status", "created", "printer_name", "printer_model", "is_image", "displayed", "status_url", "is_new"};
		
		synchronized(mLockObject) {
			
			SQLiteDatabase db = null;
			Cursor c = null;
		
			try {
				db = mDbHelper.getReadableDatabase();
				
				// With "_id DESC", rows with the highest ids come first.
				c = db.query(getJobTable(), jobColumns, null, null, null, null, "_id DESC");
				while(c.moveToNext()) {
					Bundle bundle = get(db, c, intent);
					jobs.add(bundle);
				}
				
			} catch(Exception e) {
				Log.e(TAG, "Error retrieving jobs: ", e);
				
			} finally {
				if (c != null) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
				
			}
		};
		
		// Counted here because broadcastAndGetJobsToUpdate removes settled jobs from this list.
		int numberOfJobs = jobs.size();
		// Runs after the lock is released and the database is closed, so status lookups don't hold
		// mLockObject; the write-back takes the lock again.
		ArrayList<JobToUpdate> jobsToUpdate = broadcastAndGetJobsToUpdate(jobs);
		updateStatus(jobsToUpdate);
		
		Log.d(TAG, "Returning " + numberOfJobs + " jobs");
	}
	
	@Override
	public void update(Intent intent) {

		// A missing JOB_ID extra defaults to 0.
		int rowId = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
		Log.d(TAG, "Updating job id " + rowId);
		
		// Set up values
		ContentValues jobValues = new ContentValues();
		
		String status = intent.getStringExtra("com.hpeprint.intent.extra.JOB_STATUS");
		jobValues.put("status", status);
		// Every update resets displayed to false.
		jobValues.put("displayed", fromBoolean(false));
		
		boolean isImage = intent.getBooleanExtra("com.hpeprint.intent.extra.JOB_IS_IMAGE", false);
		jobValues.put("is_image", fromBoolean(isImage));
		
		String statusUrl = intent.getStringExtra(PrintJob.EXTRA_STATUS_URL);
		// The URL is only overwritten when the intent carries one, so an update without it keeps
		// the stored URL.
		if (statusUrl != null) {
			jobValues.put(STATUS_URL, statusUrl);
		}
		
		update(rowId, jobValues);
	}
	
	@Override
	public int resetJobData(Intent intent) {
		Log.d(TAG, "Deleting all jobs");
		return delete(null, null);
	}
	
	public ArrayList<Bundle> updateStatus(Intent intent) {
		
		ArrayList<Bundle> files = null;
		int jobId = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
		String status = intent.getStringExtra("com.hpeprint.intent.extra.JOB_STATUS");
		
		HashMap<String,String> documents = null;
		// status must name a JobState constant.
		JobState jobState = JobState.valueOf(status);
		
		// Only error-completed jobs get a file list; for any other status, files stays null and
		// the method returns null.
		if (jobState.equals(JobState.COMPLETED_WITH_ERROR)){
			
			String statusURL = intent.getStringExtra(PrintJob.EXTRA_STATUS_URL);
			// The document lookup happens before the lock is taken, so the lock covers only the
			// database writes.
			documents = PrintJob.getDocumentsWithStatus(statusURL);
			
			files = new ArrayList<Bundle>();
			
			for (Map.Entry<String, String> document : documents.entrySet()) {
				
				Bundle b = createFileBundle(document.getKey(), document.getValue());
			    files.add(b);
			}
		}
		
		int rowsUpdated = 0;
		
		synchronized(mLockObject) {
			
			SQLiteDatabase db = null;
			
			try {
				
				db = mDbHelper.getWritableDatabase();
				// The status and the file rows are committed together; if either throws,
				// endTransaction runs without setTransactionSuccessful and rolls back, the error
				// is logged, and files is still returned.
				db.beginTransaction();
				
				try {
					
					rowsUpdated = updateStatus(db, jobId, status);
					
					if (files != null) {
						updateFiles(db, jobId, documents);
					}
					
					db.setTransactionSuccessful();
					
				} finally {
					db.endTransaction();
				}
				
			} catch(Exception e) {
				Log.e(TAG, "Error updating job status: ", e);
				
			} finally {
				if (db != null) {
					db.close();
				}
			}
		};
		
		Log.d(TAG, "Number of job status updated: " + rowsUpdated);
			
		return files;
	}
	
	
	// ************************************************************************
	// PRIVATE METHODS
	// ************************************************************************
	
	private Bundle get(SQLiteDatabase db, Cursor c, Intent intent) {
		
		Bundle bundle = new Bundle();
		
		bundle.putString("org.ralvino.intent.extra.PRINTER_CATEGORY", getCategory());
		
		// jobId also serves as the selection argument for this job's file rows.
		int jobId = c.getInt(0);
		bundle.putInt("com.hpeprint.intent.extra.JOB_ID", jobId);
		
		bundle.putString("com.hpeprint.intent.extra.JOB_STATUS", c.getString(1));
		bundle.putLong("com.hpeprint.intent.extra.JOB_CREATED_DATE", c.getLong(2));
		bundle.putString("org.ralvino.intent.extra.PRINTER_MODEL", c.getString(3));
		bundle.putString("org.ralvino.intent.extra.PRINTER_NET_NAME", c.getString(4));
		bundle.putBoolean("com.hpeprint.intent.extra.JOB_IS_IMAGE", toBoolean(c.getInt(5)));
		bundle.putBoolean("com.hpeprint.intent.extra.JOB_DISPLAYED", toBoolean(c.getInt(6)));
		bundle.putString(PrintJob.EXTRA_STATUS_URL, c.getString(7));
		bundle.putBoolean("com.hpeprint.intent.extra.JOB_IS_NEW", toBoolean(c.getInt(8)));
		
		String[] fileColumns = {"file_name", FILE_STATUS};
		String selection = "file_job_id=?";
		String[] selectionArgs = {
				String.valueOf(jobId)
		};
		
		ArrayList<Bundle> files = new ArrayList<Bundle>();
		
		Cursor fileCursor = null;
		
		try {
			// Runs on the caller's open handle inside getAll's lock; on failure it logs and the
			// job keeps whatever files were read so far, possibly none.
			fileCursor = db.query(getFileTable(), fileColumns, selection, selectionArgs, null, null, null);
			
			while(fileCursor.moveToNext()) {
				Bundle b = createFileBundle(fileCursor.getString(0), fileCursor.getString(1));
				files.add(b);
			}
			
		} catch (Exception e) {
			Log.e(TAG, "Error retrieving job files: ", e);
		
		} finally {
			if (fileCursor != null) {
				fileCursor.close();
			}
		}
		
		bundle.putParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES", files);
		
		return bundle;
	}
	
	/**
	 * Used both for stored rows and for server documents, so listeners see the same keys either
	 * way.
	 */
	private Bundle createFileBundle(String fileName, String fileStatus) {
		Bundle b = new Bundle();
		b.putString("com.hpeprint.intent.extra.JOB_FILE_NAME", fileName);
		b.putString("com.hpeprint.intent.extra.JOB_FILE_STATUS", fileStatus);
		return b;
	}
	
	private ArrayList<JobToUpdate> broadcastAndGetJobsToUpdate(ArrayList<Bundle> jobs) {
		
		ArrayList<JobToUpdate> jobsToUpdate = new ArrayList<JobToUpdate>();
		
		// 1. First broadcast all jobs stored locally which status is quiet
		// (Drop them from the resulting array)
		Iterator<Bundle> iterator = jobs.iterator();
		while (iterator.hasNext()) {
			Bundle j = iterator.next();
			String localStatus = j.getString("com.hpeprint.intent.extra.JOB_STATUS");
			// A job whose stored status is not pending on the server is broadcast from its stored
			// data and never queried.
			if (!JobState.isPendingOnServer(JobState.valueOf(localStatus)))
			{
				sendJobBroadcast(j);
				iterator.remove();
			}
		}
		
		// 2. Ask server for update on those that remain on array (AKA jobs which status is not quiet)
		for (Bundle j : jobs) {
			
			String statusUrl = j.getString(PrintJob.EXTRA_STATUS_URL);
			// If the server returns null, the job is broadcast with its stored values and not
			// written back.
			JobState cloudStatus = PrintJob.getStatus(statusUrl);
			if (cloudStatus == null) {
				Log.w(TAG, "Job with status URL " + statusUrl + " returned null as status");
				sendJobBroadcast(j);
			} else {
				
				// An OPENED reply is treated as ABORTED, which then goes through isPendingOnServer
				// like any other status.
				if (cloudStatus.equals(JobState.OPENED)) {
					cloudStatus = JobState.ABORTED;
				}
				
				// The Bundle's status is replaced before broadcasting, so listeners see the
				// server's status even while the job is still pending.
				j.putString("com.hpeprint.intent.extra.JOB_STATUS", cloudStatus.name());
				if (JobState.isPendingOnServer(cloudStatus)) {
					// Broadcast the job as remains pending - no need to update in db
					sendJobBroadcast(j);
				} else {
					
					// No pending: get files
					JobToUpdate jobToUpdate = new JobToUpdate(j.getInt("com.hpeprint.intent.extra.JOB_ID"), cloudStatus.name());
					// Only jobs that are no longer pending are queued for the database write.
					jobsToUpdate.add(jobToUpdate);
					
					if (cloudStatus.equals(JobState.COMPLETED_WITH_ERROR)){
						// The same map is kept on the JobToUpdate, so the file rows written later
						// match the files broadcast here.
						HashMap<String, String> documents = PrintJob.getDocumentsWithStatus(statusUrl);
						jobToUpdate.setDocuments(documents);
						
						ArrayList<Bundle> files = new ArrayList<Bundle>();
						
						for (Map.Entry<String, String> document : documents.entrySet()) {
							Bundle b = createFileBundle(document.getKey(), document.getValue());
							files.add(b);
						}
						
						j.putParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES", files);
					}
					
					// Broadcast in any case
					sendJobBroadcast(j);
				}
			}
		}
		
		// Sent once, after every job has been broadcast.
		sendNoMoreJobsBroadcast("com.hpeprint.intent.category.CLOUD");
		
		return jobsToUpdate;
	}
	
	private void updateStatus(ArrayList<JobToUpdate> jobs) {
		
		int numberOfJobsToUpdate = jobs.size();
		
		// An empty list returns before any database handle is opened.
		if (numberOfJobsToUpdate == 0) {
			return;
		}
		
		int rowsUpdated = 0;
		
		synchronized(mLockObject) {
			
			SQLiteDatabase db = null;
			
			try {
				
				db = mDbHelper.getWritableDatabase();
				
				for (JobToUpdate job : jobs) {
					
					// One transaction per job: a throw rolls back only that job, but the outer
					// catch ends the loop, so earlier jobs stay committed and later ones are left
					// unwritten.
					db.beginTransaction();
					
					try {
						int jobId = job.getId();
						rowsUpdated += updateStatus(db, jobId, job.getStatus());
						
						if	(job.hasDocuments()){
							updateFiles(db, jobId, job.getDocuments());
						}
						
						db.setTransactionSuccessful();
						
					} finally {
						db.endTransaction();
					}
				}
				
			} catch(Exception e) {
				Log.e(TAG, "Error updating job status: ", e);
				
			} finally {
				if (db != null) {
					db.close();
				}
			}
		};
		
		Log.d(TAG, "Number of job status updated: " + rowsUpdated);
	}
	

	private int updateStatus(SQLiteDatabase db, int jobId, String status) {
		
		// jobId is an int, so this yields a clause such as "_id=42"; update returns the number of
		// affected rows, 0 if no row matches.
		String whereClause = "_id=" + jobId;
	
		ContentValues values = new ContentValues();
		values.put("status", status);
		
		return db.update(getJobTable(), values, whereClause, null);
	}
	
	private void updateFiles(SQLiteDatabase db, int jobId, HashMap<String,String> documents) {
		
		String fileWhereClause = "file_job_id=" + jobId;
		// Old rows are deleted first, so files missing from the map don't remain; an empty map
		// leaves the job with no file rows.
		db.delete("cloud_job_file", fileWhereClause, null);
		
		// One ContentValues is reused: file_job_id is set once, while file_name and the status are
		// overwritten on each pass.
		ContentValues fileValues = new ContentValues();
		fileValues.put("file_job_id", jobId);
		
		for (Map.Entry<String, String> document : documents.entrySet()) {
			fileValues.put("file_name", document.getKey());
			fileValues.put(FILE_STATUS, document.getValue());
			db.insert(getFileTable(), "file_name", fileValues);
		}
	}
	
	
	// ************************************************************************
	// INTERNAL CLASSES
	// ************************************************************************
	
	private final class JobToUpdate {
		
		// Members
		private int mId;
		private String mStatus;
		/**
		 * Starts empty, so hasDocuments is false unless setDocuments supplies a non-empty map.
		 */
		private HashMap<String,String> mDocuments = new HashMap<String, String>();
		
		// Public methods
		public JobToUpdate(int id, String status) {
			mId = id;
			mStatus = status;
		}
		
		public int getId() {
			return mId;
		}
		
		public String getStatus() {
			return mStatus;
		}
		
		public HashMap<String, String> getDocuments(){
			return mDocuments;
		}
		
		public void setDocuments(HashMap<String,String> documents){
			mDocuments = documents;
		}
		
		public boolean hasDocuments(){
			return mDocuments.size() > 0;
		}
	}
}
