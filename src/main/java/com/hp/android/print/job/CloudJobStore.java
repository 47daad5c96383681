/*
 * Stores cloud print jobs in SQLite, with one row per job in cloud_job and one row per file status
 * in cloud_job_file, using JobStore's helper, lock and broadcast methods. getJobs reads every job
 * row and its files into bundles under the lock and closes the database. buildStatusUpdates then
 * asks the remote service, via PrintJob, for the current state of each job still submitted. It
 * broadcasts every job followed by a no-more-jobs signal, and updateJobStatuses writes back the
 * jobs whose state changed. updateJobAndFiles does the same write for a single job taken from an
 * intent and returns its file bundles. The methods here that open the database themselves do so
 * under lock and close it when they finish.
 */
package com.hp.android.print.job;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.cloud.data.job.JobState;
import com.hp.eprint.cloud.data.job.PrintJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CloudJobStore extends JobStore {
    private static final String TAG = CloudJobStore.class.getName();
    
    protected static final String STATUS_URL = "status_url";
    protected static final String FILE_STATUS = "file_status";
    
    /**
     * Carries one pending write: a job id, the new status name, and a file-name-to-status map. The
     * map starts empty, so hasDocuments is false unless setDocuments supplies entries.
     */
    private final class JobStatusUpdate {

        private int id;
        private String status;
        private HashMap<String, String> documents = new HashMap<String, String>();
        
        public JobStatusUpdate(int id, String status) {
            this.id = id;
            this.status = status;
        }
        
        public int getId() {
            return id;
        }

        public void setDocuments(HashMap<String, String> documents) {
            this.documents = documents;
        }
        
        public String getStatus() {
            return status;
        }
        
        public HashMap<String, String> getDocuments() {
            return documents;
        }
        
        public boolean hasDocuments() {
            return documents.size() > 0;
        }
    }
    
    public CloudJobStore(final Context context) {
        super(context, TAG);
    }

    @Override
    protected String getTableName() {
        return "cloud_job";
    }
    
    @Override
    protected String getFileTableName() {
        return "cloud_job_file";
    }
    
    @Override
    protected String getPrinterCategory() {
        return "com.hpeprint.intent.category.CLOUD";
    }

    @Override
    public int resetJobData(final Intent intent) {
        Logger.info(TAG, "Deleting all jobs");
        
        // Passing null for both the selection and its arguments removes every row in the job
        // table, not only one job, and the deleted count is returned.
        return deleteJobs((String)null, (String[]) null);
    }
    
    @Override
    public void getJobs(final Intent intent) {
        Logger.info(TAG, "Retrieving all stored jobs");
        
        ArrayList<Bundle> jobBundles = new ArrayList<Bundle>();
        String[] projection = new String[] {"_id", "status", 
                "created", "printer_name", "printer_model", 
                "is_image", "displayed", STATUS_URL, "is_new"};
        
        Cursor cursor = null;
        SQLiteDatabase jobDatabase = null;
        
        // The read runs under lock and the database is closed before updateJobStatuses
        // takes the lock again. Network status lookups therefore happen outside the lock.
        synchronized (lock) {
            try {
                jobDatabase = helper.getReadableDatabase();
                // Rows come newest id first, and that order is kept in the broadcasts that follow.
                cursor = jobDatabase.query(getTableName(), projection, null, null, null, null, "_id DESC");
    
                while (cursor.moveToNext()) {
                    // Passes the open database along so file rows are read in the same locked
                    // session.
                    jobBundles.add(buildJobBundle(jobDatabase, cursor, intent));
                }
            } catch (Exception e) {
                Logger.warning(TAG, "Error retrieving jobs: ", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (jobDatabase != null) {
                    jobDatabase.close();
                }
            }
        }
        
        // Taken before buildStatusUpdates removes non-submitted bundles from the list, so the log
        // reports every stored job, not only the submitted ones.
        int size = jobBundles.size();
        updateJobStatuses(buildStatusUpdates(jobBundles));
        
        Logger.info(TAG, "Returning " + size + " jobs");
    }

    private Bundle buildJobBundle(final SQLiteDatabase jobDatabase, final Cursor cursor, final Intent intent) {
        Bundle jobBundle = new Bundle();
        
        jobBundle.putString("org.ralvino.intent.extra.PRINTER_CATEGORY", getPrinterCategory());
        
        // The cursor column indexes follow the projection order in getJobs. Reordering either
        // one shifts every field below.
        int jobId = cursor.getInt(0);
        
        jobBundle.putInt("com.hpeprint.intent.extra.JOB_ID", jobId);
        jobBundle.putString("com.hpeprint.intent.extra.JOB_STATUS", cursor.getString(1));
        jobBundle.putLong("com.hpeprint.intent.extra.JOB_CREATED_DATE", cursor.getLong(2));
        // Column 3 is printer_name but goes into PRINTER_MODEL, and column 4 goes into
        // PRINTER_NET_NAME. newJobValues() stores the same swap, so the pair round-trips to the
        // original extras.
        jobBundle.putString("org.ralvino.intent.extra.PRINTER_MODEL", cursor.getString(3));
        jobBundle.putString("org.ralvino.intent.extra.PRINTER_NET_NAME", cursor.getString(4));
        jobBundle.putBoolean("com.hpeprint.intent.extra.JOB_IS_IMAGE", toBoolean(cursor.getInt(5)));
        jobBundle.putBoolean("com.hpeprint.intent.extra.JOB_DISPLAYED", toBoolean(cursor.getInt(6)));
        jobBundle.putString(PrintJob.EXTRA_STATUS_URL, cursor.getString(7));
        jobBundle.putBoolean("com.hpeprint.intent.extra.JOB_IS_NEW", toBoolean(cursor.getInt(8)));
        
        String[] fileProjection = new String[] {"file_name", FILE_STATUS};
		String[] fileSelectionArgs = {String.valueOf(jobId)};
        Cursor fileCursor = null;
        
        ArrayList<Bundle> docsList = new ArrayList<Bundle>();
    	try {
			// The job id is bound as a selection argument, and file rows are returned in the
			// table's own order.
			fileCursor = jobDatabase.query(getFileTableName(), fileProjection, "file_job_id=?", fileSelectionArgs, null, null, null);

			while (fileCursor.moveToNext()) {
                Bundle docsBundle = buildFileBundle(fileCursor.getString(0), fileCursor.getString(1));
                docsList.add(docsBundle);
			}
		} catch (Exception e) {
            Logger.warning(TAG, "Error retrieving job files: ", e);
		} finally {
	        if (fileCursor != null) {
	        	fileCursor.close();
	        }
		}
        
        // Always set, to an empty list when there are no files or the query failed.
        jobBundle.putParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES", docsList);
           
        return jobBundle;
    }

    private Bundle buildFileBundle(String fileName, String status) {
        Bundle docsBundle = new Bundle();
        
        docsBundle.putString("com.hpeprint.intent.extra.JOB_FILE_NAME", fileName);
        docsBundle.putString("com.hpeprint.intent.extra.JOB_FILE_STATUS", status);
        
        return docsBundle;
    }
    
    /**
     * Each job gets its own transaction. An exception ends the loop at that job: earlier jobs stay
     * committed, and later ones are skipped.
     */
    private void updateJobStatuses(ArrayList<JobStatusUpdate> statusUpdates) {
        if (statusUpdates.size() == 0) {
            return;
        }
        
        int updatedRows = 0;
        synchronized (lock) {
            SQLiteDatabase database = null;

            try {
                database = helper.getWritableDatabase();

                for (JobStatusUpdate jobStatusUpdate : statusUpdates) {
                    database.beginTransaction();
                    try {
                        int jobId = jobStatusUpdate.getId();
                        updatedRows += updateStatus(database, jobId, jobStatusUpdate.getStatus());
                        
                        if (jobStatusUpdate.hasDocuments()) {
                            insertJobFiles(database, jobId, jobStatusUpdate.getDocuments());
                        }
                        
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                }
            } catch (Exception e) {
                Logger.warning(TAG, "Error updating job status: ", e);
            } finally {
                if (database != null) {
                    database.close();
                }
            }
        }
        
        Logger.info(TAG, "Number of job status updated: " + updatedRows);
    }
    
    /**
     * Deleting first makes the map the job's whole file set. The same ContentValues is reused, so
     * file_job_id stays while file_name and the status are overwritten on each pass.
     */
    private void insertJobFiles(SQLiteDatabase database, int jobId, HashMap<String, String> files) {
        //delete currently related files before inserting the new ones
        database.delete("cloud_job_file", "file_job_id=" + jobId, null);
        
        ContentValues values = new ContentValues();
        values.put("file_job_id", jobId);

        for (Map.Entry<String, String> file : files.entrySet()) {
            values.put("file_name", file.getKey());
            values.put(FILE_STATUS, file.getValue());
            
            // file_name is passed as the null-column hack for insert.
            database.insert(getFileTableName(), "file_name", values);
        }
    }

    /**
     * Returns the number of rows changed, which is 0 when no row has that _id.
     */
    private int updateStatus(SQLiteDatabase database, int jobId, String newStatus) {
        String selectionClause = "_id=" + jobId;

        ContentValues values = new ContentValues();
        values.put("status", newStatus);
        
        return database.update(getTableName(), values, selectionClause, null);
    }

    /**
     * Works in two passes and removes entries from the caller's list. For example, with three
     * stored jobs where one is COMPLETED and two are submitted, the COMPLETED one is broadcast
     * first and dropped. The two submitted jobs are then queried over the network, and only those
     * whose state left submitted become updates. Broadcast order is therefore non-submitted jobs
     * first, then submitted ones.
     */
    private ArrayList<JobStatusUpdate> buildStatusUpdates(final ArrayList<Bundle> jobBundles) {
        ArrayList<JobStatusUpdate> statusUpdates = new ArrayList<JobStatusUpdate>();
        
        //broadcast and remove jobs that are no longer submitted
        Iterator<Bundle> iterator = jobBundles.iterator();
        while (iterator.hasNext()) {
            Bundle jobBundle = iterator.next();
        
            JobState state = JobState.valueOf(jobBundle.getString("com.hpeprint.intent.extra.JOB_STATUS"));
            if (!JobState.isSubmitted(state)) {
                broadcastJobFound(jobBundle);
                iterator.remove();
            }
        }
        
        //get the status of only the remaining submitted jobs
        for (Bundle jobBundle : jobBundles) {
            String statusUrl = jobBundle.getString(PrintJob.EXTRA_STATUS_URL);

            // A remote lookup for each job, made outside the database lock.
            JobState newState = PrintJob.getStatus(statusUrl);
            if (newState == null) {
                Logger.error(TAG, "Job with status URL " + statusUrl + " returned null as status");
                // A job with no answer is broadcast with its stored status and gets no database
                // update.
                broadcastJobFound(jobBundle);
                continue;
            }
            
            //treat OPENED as ABORTED
            if (newState.equals(JobState.OPENED)) {
                // The mapping happens before the status is both stored and broadcast, so OPENED
                // never reaches listeners from this path.
                newState = JobState.ABORTED;
            }
            
            String newStatus = newState.name();
            jobBundle.putString("com.hpeprint.intent.extra.JOB_STATUS", newStatus);
            
            if (JobState.isSubmitted(newState)) {
                //job is still submitted, only send the broadcast
                broadcastJobFound(jobBundle);
            } else {
                //otherwise store its new status and files if any
                JobStatusUpdate statusUpdate = new JobStatusUpdate(jobBundle.getInt("com.hpeprint.intent.extra.JOB_ID"), newStatus);
                statusUpdates.add(statusUpdate);
                
                // Only this end state fetches per-document statuses. They are both stored through
                // the update and put into the bundle in place of the files read from the database.
                if (newState.equals(JobState.COMPLETED_WITH_ERROR)) {
                    HashMap<String, String> docsList = PrintJob.getDocumentsWithStatus(statusUrl);
                    
                    statusUpdate.setDocuments(docsList);
                    ArrayList<Bundle> docsBundleList = new ArrayList<Bundle>();
                    for (Map.Entry<String, String> file : docsList.entrySet()) {
                        docsBundleList.add(buildFileBundle(file.getKey(), file.getValue()));
                    }
                    
                    jobBundle.putParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES", docsBundleList);
                }
                
                broadcastJobFound(jobBundle);
            }
        }
        
        // Sent once after every job, even when there were no jobs.
        broadcastNoMoreJobs("com.hpeprint.intent.category.CLOUD");
        
        return statusUpdates;
    }
    

    @Override
    public void onJobChanged(final Intent intent) {
        // A missing JOB_ID becomes 0, and the update then targets the row with that id.
        int jobId = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
        Logger.info(TAG, "Updating job id " + jobId);
        
        ContentValues values = new ContentValues();
        values.put("status", intent.getStringExtra("com.hpeprint.intent.extra.JOB_STATUS"));
        // Each change clears displayed, and the stored status_url is kept when the intent carries
        // none.
        values.put("displayed", toInt(false));
        values.put("is_image", toInt(intent.getBooleanExtra("com.hpeprint.intent.extra.JOB_IS_IMAGE", false)));
        
        String statusUrl = intent.getStringExtra(PrintJob.EXTRA_STATUS_URL);
        if (statusUrl != null) {
            values.put(STATUS_URL, statusUrl);
        }
        
        updateJobRow(jobId, values);
    }

    @Override
    protected ContentValues newJobValues(final Intent intent) {
        ContentValues values = new ContentValues();
        values.put("status", intent.getStringExtra("com.hpeprint.intent.extra.JOB_STATUS"));
        values.put("created", System.currentTimeMillis());
        values.put("displayed", toInt(false));
        values.put("is_new", toInt(true));
        // The stored printer_name/printer_model columns take the PRINTER_MODEL/PRINTER_NET_NAME
        // extras, the same swap that buildJobBundle reverses.
        values.put("printer_name", intent.getStringExtra("org.ralvino.intent.extra.PRINTER_MODEL"));
        values.put("printer_model", intent.getStringExtra("org.ralvino.intent.extra.PRINTER_NET_NAME"));
                
        return values;
    }

    public ArrayList<Bundle> updateJobAndFiles(final Intent intent) {
        int jobId = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
        
        String status = intent.getStringExtra("com.hpeprint.intent.extra.JOB_STATUS");
        JobState state = JobState.valueOf(status);
        
        ArrayList<Bundle> docsBundleList = null;
        HashMap<String, String> fileStatus = null;
        // The network fetch happens before the lock is taken, so the lock is not held during the
        // remote call.
        if (state.equals(JobState.COMPLETED_WITH_ERROR)) {
            fileStatus = PrintJob.getDocumentsWithStatus(intent.getStringExtra(PrintJob.EXTRA_STATUS_URL));
            docsBundleList = new ArrayList<Bundle>();
            for (Map.Entry<String, String> file : fileStatus.entrySet()) {
                docsBundleList.add(buildFileBundle(file.getKey(), file.getValue()));
            }
        }
        
        int updatedRows = 0;
        synchronized (lock) {
            SQLiteDatabase database = null;

            try {
                database = helper.getWritableDatabase();
                // The status row and the file rows commit together, or neither does.
                database.beginTransaction();

                try {
                    updatedRows = updateStatus(database, jobId, status);
                      
                    // docsBundleList is non-null exactly when fileStatus was fetched, so the two
                    // always travel together.
                    if (docsBundleList != null) {
                        insertJobFiles(database, jobId, fileStatus);
                    }
                    
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } catch (Exception e) {
                Logger.warning(TAG, "Error updating job status: ", e);
            } finally {
                if (database != null) {
                    database.close();
                }
            }
        }
        
        Logger.info(TAG, "Number of job status updated: " + updatedRows);
        
        // Null unless the state was COMPLETED_WITH_ERROR. The list is returned even if the
        // database write failed.
        return docsBundleList;
    }
    
}
