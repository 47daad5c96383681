/*
 * Keeps print jobs in three SQLite tables: ppl_job holds one row per job, and ppl_job_message and
 * ppl_job_file hold child rows keyed by that job's _id. Intent-driven handlers insert, update,
 * delete and list jobs by turning intent extras into ContentValues and rows back into Bundles.
 * Each database method runs inside synchronized(lock), opens a database from the inherited helper,
 * and closes it in a finally block, so operations never overlap. getJobs returns its results by
 * broadcasting one Bundle per job and then an end marker. insertJob returns its result by writing
 * the new id back into the caller's intent.
 */
package com.hp.android.print.job;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.ppl.data.job.JobData;

import java.util.ArrayList;

public class PrintJobStore extends JobEventHandler {

	// Job table columns
	protected static final String releaseUser = "release_user";
	protected static final String releaseCode = "release_code";
	protected static final String releaseExpiration = "release_expiration";

	/**
	 * The column names here must match the literal column list in getJobs, which spells them out
	 * instead of using these constants.
	 */
	protected static final String serviceName = "service_name";
	protected static final String serviceDisplay = "service_display";
	protected static final String serviceLatitude = "service_latitude";
	protected static final String serviceLongitude = "service_longitude";
	protected static final String servicePhone = "service_phone";

	protected static final String importantMessage = "important_message";

	// Job messages table columns
	protected static final String messageJobId = "message_job_id";
	protected static final String message = "message";

	// Job files table columns
	protected static final String fileJobId = "file_job_id";
	protected static final String fileName = "file_name";
	protected static final String fileStatus = "file_status";


	private static final String logTag = PrintJobStore.class.getName();

	public PrintJobStore(Context context) {
		super(context);
	}

	/**
	 * Collects the ids of the matching jobs, removes each job's messages and files, then deletes
	 * the job rows with the same selection; a null selection matches every job. An exception is
	 * logged and the method returns the count set so far, which is 0 if the final delete never
	 * ran.
	 */
	private int deleteJobs(String selection, String[] selectionArgs) {
		SQLiteDatabase readAccess = null;
		int affectedRows = 0;
		String[] columns = {"_id"};

		synchronized(lock) {
			Cursor jobIds = null;
			try {
				readAccess = helper.getReadableDatabase();
				jobIds = readAccess.query("ppl_job", columns, selection, selectionArgs, null, null, null);

				// First delete all job messages and files for each job being deleted
				while(jobIds.moveToNext()) {
					int jobId = jobIds.getInt(0);
					// Each job's message and file deletes share one transaction, so a failure
					// leaves both child tables untouched for that job.
					readAccess.beginTransaction();
					try {
						String jobIdSelection = messageJobId + "=?";
						String[] jobIdSelectionArgs = {String.valueOf(jobId)};
						readAccess.delete("ppl_job_message",  jobIdSelection, jobIdSelectionArgs);
						readAccess.delete("ppl_job_file", fileJobId + "=?", jobIdSelectionArgs);
						readAccess.setTransactionSuccessful();
					} finally {
						readAccess.endTransaction();
					}
				}

				// Delete jobs
				affectedRows = readAccess.delete("ppl_job", selection, selectionArgs);
			} catch (Exception e) {
				Logger.warning(logTag, "Error deleting record(s): ", e);
			} finally {
				if (jobIds != null) {
					jobIds.close();
				}
				if (readAccess != null) {
					readAccess.close();
				}
			}
		}

		// Logging runs after the lock is released and the database is closed.
		Logger.info(logTag, affectedRows + " job(s) deleted");
		return affectedRows;
	}
	
	/**
	 * Reads columns by position, so the cursor must be built with the exact column order listed in
	 * getJobs. For example, index 6 is service_name and index 12 is displayed. Reordering that
	 * array silently swaps these fields.
	 */
	private Bundle buildJobBundle(SQLiteDatabase readAccess, Cursor jobRecord) {
		Bundle bundle = new Bundle();
		final String category = "com.hpeprint.intent.category.PPL";
		// Every job built here is tagged with the PPL category, the same value getJobs passes to
		// broadcastNoMoreJobs.
		bundle.putString("org.ralvino.intent.extra.PRINTER_CATEGORY", category);
		
		// Job id
		int jobId = jobRecord.getInt(0);
		bundle.putInt("com.hpeprint.intent.extra.JOB_ID", jobId);
		
		// Job status
		bundle.putString("com.hpeprint.intent.extra.JOB_STATUS", jobRecord.getString(1));
		
		// Job creation time
		bundle.putLong("com.hpeprint.intent.extra.JOB_CREATED_DATE", jobRecord.getLong(2));
		
		// Printer model is the name field
		// Name is the display name field
		bundle.putString("org.ralvino.intent.extra.PRINTER_MODEL", jobRecord.getString(6));
		// service_name (index 6) becomes PRINTER_MODEL and service_display (index 7) becomes
		// PRINTER_NET_NAME, the reverse of the mapping in printerValuesFromIntent.
		bundle.putString("org.ralvino.intent.extra.PRINTER_NET_NAME", jobRecord.getString(7));
		
		// Flags are stored as integers
		bundle.putBoolean("com.hpeprint.intent.extra.JOB_DISPLAYED", toBoolean(jobRecord.getInt(12)));
		// displayed and is_new are written with toInt by insertJob, onJobChanged, markDisplayed
		// and markViewed, and are converted back here.
		bundle.putBoolean("com.hpeprint.intent.extra.JOB_IS_NEW", toBoolean(jobRecord.getInt(13)));
		
		// Assemble release bundle
		Bundle release = new Bundle();
		// These keys match the ones releaseValuesFromIntent reads, so a bundle built here can feed
		// a later onJobChanged.
		release.putString(JobData.KEY_RELEASE_USER, jobRecord.getString(3));
		release.putString(JobData.KEY_RELEASE_CODE, jobRecord.getString(4));
		release.putString(JobData.KEY_RELEASE_EXPIRATION, jobRecord.getString(5));
		release.putString(JobData.KEY_IMPORTANT_MESSAGE, jobRecord.getString(11));

        Bundle printerBundle = new Bundle();
        // The keys match those printerValuesFromIntent reads when a job is inserted.
        printerBundle.putString("SERVICE_LATITUDE", jobRecord.getString(8));
        printerBundle.putString("SERVICE_LONGITUDE", jobRecord.getString(9));
        printerBundle.putString("SERVICE_PHONE", jobRecord.getString(10));

		
		// Get Job messages array list
		ArrayList<String> messages = loadJobMessages(readAccess, jobId);
		// Messages are nested in the release bundle, while files go on the top-level bundle. Both
		// lookups reuse the caller's open database while the job cursor is still positioned.
		release.putStringArrayList(JobData.KEY_MESSAGES, messages);
		bundle.putParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES", loadJobFiles(readAccess, jobId));
		// Attach release bundle
		bundle.putBundle(JobData.EXTRA_JOB_BUNDLE, release);
		// Attach printer bundle
		bundle.putBundle("com.hpeprint.intent.extra.PRINTER_BUNDLE", printerBundle);
		
		return bundle;
	}
	
	/**
	 * Returns the job's messages in query order. The list is empty when there are none, and it
	 * holds whatever was read before a failure. The database belongs to the caller and is not
	 * closed here.
	 */
	private ArrayList<String> loadJobMessages(SQLiteDatabase readAccess, int jobId) {
		ArrayList<String> messages = new ArrayList<String>();
		String[] columns = {message};
		String selection = messageJobId + "=?";
		String[] selectionArgs = {String.valueOf(jobId)};
		Cursor jobMessages = null;
		try {
			jobMessages = readAccess.query("ppl_job_message", columns, selection, selectionArgs, null, null, null);
			while(jobMessages.moveToNext()) {
				messages.add(jobMessages.getString(0));
			}
		} catch (Exception e) {
			Logger.warning(logTag, "Error retrieving job messages: ", e);
		} finally {
			if (jobMessages != null) {
				jobMessages.close();
			}
		}
		return messages;
	}
	
	/**
	 * Updates only the row whose _id equals jobId. When no row matches, it logs a warning and
	 * returns early; the finally block still closes the database, but the row-count log is
	 * skipped. The caller gets no result, and on an exception the log reports 0 rows.
	 */
	private void updateJobRow(ContentValues values, int jobId) {
		String selection = "_id=" + jobId;
		SQLiteDatabase writeAccess = null;
		int affectedRows = 0;
		
		synchronized(lock) {
			try {
				writeAccess = helper.getWritableDatabase();
				affectedRows = writeAccess.update("ppl_job", values, selection, null);
				if(affectedRows <1) {
					Logger.warning(logTag, "Error updating job");
					return;
				}
			} catch (Exception e) {
				Logger.warning(logTag, "Error updating job: ", e);
			} finally {
				if (writeAccess != null) {
					writeAccess.close();
				}
			}
		}
		
		Logger.info(logTag, "Rows affected: " + affectedRows);
	}
	
	/**
	 * Builds one Bundle per file row with its name and status. insertJob writes no file_status, so
	 * the status of those rows is whatever the column holds.
	 */
	private ArrayList<Bundle> loadJobFiles(SQLiteDatabase readAccess, int jobId) {
		ArrayList<Bundle> files = new ArrayList<Bundle>();
		String[] columns = {fileName, fileStatus};
		String selection = fileJobId + "=?";
		String[] selectionArgs = {String.valueOf(jobId)};
		Cursor jobFiles = null;
		try {
			jobFiles = readAccess.query("ppl_job_file", columns, selection, selectionArgs, null, null, null);
			while(jobFiles.moveToNext()) {
				Bundle file = new Bundle();
				file.putString("com.hpeprint.intent.extra.JOB_FILE_NAME", jobFiles.getString(0));
				file.putString("com.hpeprint.intent.extra.JOB_FILE_STATUS", jobFiles.getString(1));
				files.add(file);
			}
		} catch (Exception e) {
			Logger.warning(logTag, "Error retrieving job files: ", e);
		} finally {
			if (jobFiles != null) {
				jobFiles.close();
			}
		}
		return files;
	}
	
	/**
	 * The intent must carry EXTRA_JOB_BUNDLE. getBundleExtra returns null when it is absent, and
	 * the first getString then throws out of onJobChanged before any database work.
	 */
	private ContentValues releaseValuesFromIntent(Intent intent) {
		ContentValues contentValues = new ContentValues();
		// Cache new values
		Bundle releaseBundle = intent.getBundleExtra(JobData.EXTRA_JOB_BUNDLE);
		String cacheReleaseCode = releaseBundle.getString(JobData.KEY_RELEASE_CODE);
		String cacheReleaseUser = releaseBundle.getString(JobData.KEY_RELEASE_USER);
		String cacheMessage = releaseBundle.getString(JobData.KEY_IMPORTANT_MESSAGE);
		String expiration = releaseBundle.getString(JobData.KEY_RELEASE_EXPIRATION);
		contentValues.put(releaseCode, cacheReleaseCode);
		contentValues.put(releaseUser, cacheReleaseUser);
		contentValues.put(importantMessage, cacheMessage);
		contentValues.put(releaseExpiration, expiration);

		return contentValues;
	}

	/**
	 * The printer bundle extra must be present. PRINTER_MODEL is stored as service_name and
	 * PRINTER_NET_NAME as service_display.
	 */
	private ContentValues printerValuesFromIntent(Intent intent) {
		String newName = intent.getStringExtra("org.ralvino.intent.extra.PRINTER_MODEL");
		String newDisplay = intent.getStringExtra("org.ralvino.intent.extra.PRINTER_NET_NAME");
        Bundle printerBundle = intent.getBundleExtra("com.hpeprint.intent.extra.PRINTER_BUNDLE");
		String latitude = printerBundle.getString("SERVICE_LATITUDE");
		String longitude = printerBundle.getString("SERVICE_LONGITUDE");
		String phone = printerBundle.getString("SERVICE_PHONE");
		ContentValues values = new ContentValues();
		values.put(serviceName, newName);
		values.put(serviceDisplay, newDisplay);
		values.put(serviceLatitude, latitude);
		values.put(serviceLongitude, longitude);
		values.put(servicePhone, phone);
		return values;
	}

	/**
	 * The order of the columns array is the contract buildJobBundle reads by index. Every job
	 * Bundle is built under the lock; the broadcasts happen only after the cursor and database are
	 * closed.
	 */
	@Override
	public void getJobs(Intent intent) {
		Logger.info(logTag, "Retrieving all stored jobs");
		SQLiteDatabase readAccess = null;
		Cursor jobs = null;
		ArrayList<Bundle> foundJobs = new ArrayList<Bundle>();
		// Define the columns to include in the Cursor
		String[] columns = {"_id", "status",
							"created", "release_user",
							"release_code", "release_expiration",
							"service_name", "service_display",
							"service_latitude", "service_longitude", "service_phone",
							"important_message", "displayed", "is_new"};

		synchronized(lock) {
			try {
				readAccess = helper.getReadableDatabase();
				// Newest jobs first
				jobs = readAccess.query("ppl_job", columns, null, null, null, null, "_id DESC");
				// Each row also runs two child queries for its messages and files on the same
				// database.
				while(jobs.moveToNext()) {
					foundJobs.add(buildJobBundle(readAccess, jobs));
				}
			} catch (Exception e) {
				Logger.warning(logTag, "Error retrieving jobs: ", e);
			} finally {
				if(jobs != null) {
					jobs.close();
				}
				if (readAccess != null) {
					readAccess.close();
				}
			}
		}
		Logger.info(logTag, "Returning " + foundJobs.size() + " jobs");
		// If the query fails partway, the jobs built before the failure are still broadcast.
		for(Bundle job : foundJobs) {
			broadcastJobFound(job);
		}
		// The end marker is sent even when no jobs were found or the query failed, so listeners
		// always get a terminator.
		broadcastNoMoreJobs("com.hpeprint.intent.category.PPL");
	}

	@Override
	public void onJobChanged(Intent intent) {
		// jobId defaults to 0 when the extra is absent.
		int jobId = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
		Logger.info(logTag, "Updating job id " + jobId);

		ContentValues values = new ContentValues();
		int affectedRows = 0;
		
		String status = intent.getStringExtra("com.hpeprint.intent.extra.JOB_STATUS");
		// A missing or unknown status makes valueOf throw here, before anything is written.
		PrintJobStatus jobStatus = PrintJobStatus.valueOf(status);

        // For a FAIL update the release columns and stored messages are left as they are; only
        // status, displayed and the file list are replaced.
        if (jobStatus != PrintJobStatus.FAIL) {
            values.putAll(releaseValuesFromIntent(intent));
        }
		values.put("status", status);
		// Reset displayed to false
        values.put("displayed", toInt(false));
		String selection = "_id=" + jobId;
		
		synchronized (lock) {
            SQLiteDatabase writeAccess = null;
            try {
                writeAccess = helper.getWritableDatabase();
                // The row update, the file replacement and the message replacement commit
                // together. Any exception inside skips setTransactionSuccessful, so endTransaction
                // rolls all of it back and the outer catch logs it.
                writeAccess.beginTransaction();
                try {
                    // Update job row
                    affectedRows = writeAccess.update("ppl_job", values, selection, null);
                    if (affectedRows >= 1) {
                        // Delete all associated files
                        writeAccess.delete("ppl_job_file", fileJobId + "=" + jobId, null);
                        // Save new job files
                        ContentValues jobFileValues = new ContentValues();
                        // One ContentValues is reused: job id stays fixed while name and status
                        // are overwritten on each pass.
                        jobFileValues.put(fileJobId, jobId);
                        ArrayList<Bundle> files = intent.getParcelableArrayListExtra("com.hpeprint.intent.extra.JOB_FILES");
                        ArrayList<Bundle> metadataArray = intent.getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY");
                        // Names come from the metadata array by index only when its length equals
                        // the file count. For example, 2 files with 2 metadata entries use the
                        // metadata names, while 2 files with 1 entry use each file bundle's own
                        // name. The files extra must be non-null or the loop throws and the
                        // transaction rolls back.
                        boolean useMetadata = metadataArray != null && files.size() == metadataArray.size();
                        for (int i = 0; i < files.size(); i++) {
                            Bundle file = files.get(i);
                            String mdFileName = useMetadata ? metadataArray.get(i).getString("com.hpeprint.intent.extra.FILE_METADATA_NAME") : file.getString("com.hpeprint.intent.extra.JOB_FILE_NAME");
                            jobFileValues.put(fileName, mdFileName);
                            jobFileValues.put(fileStatus, file.getString("com.hpeprint.intent.extra.JOB_FILE_STATUS"));
                            writeAccess.insert("ppl_job_file", fileName, jobFileValues);
                        }
                        // Existing messages are deleted first, so every non-FAIL update
                        // replaces the stored messages with its own.
                        if (jobStatus != PrintJobStatus.FAIL) {
                            // Delete all associated messages
                            writeAccess.delete("ppl_job_message", messageJobId + "=?", new String[] { String.valueOf(jobId) });
                            // Save new job messages
                            Bundle releaseBundle = intent.getBundleExtra(JobData.EXTRA_JOB_BUNDLE);
                            // The release bundle and its message list must both be present here,
                            // or the update rolls back.
                            ArrayList<String> messages = releaseBundle.getStringArrayList(JobData.KEY_MESSAGES);
                            ContentValues jobMessageValues = new ContentValues();
                            jobMessageValues.put(messageJobId, jobId);
                            for (String jobMessage : messages) {
                                jobMessageValues.put(message, jobMessage);
                                writeAccess.insert("ppl_job_message", message, jobMessageValues);
                            }
                        }
                        writeAccess.setTransactionSuccessful();
                    } else {
                        Logger.warning(logTag, "Error updating job");
                        // This return still runs both finally blocks, rolling back the empty
                        // transaction and closing the database, but it skips the row-count log.
                        return;
                    }
                } finally {
                    // endTransaction commits only when setTransactionSuccessful was reached;
                    // otherwise every change since beginTransaction is discarded.
                    writeAccess.endTransaction();
                }
            } catch (Exception e) {
                Logger.warning(logTag, "Error updating job: ", e);
            } finally {
                if (writeAccess != null) {
                    writeAccess.close();
                }
            }
        }
		
		Logger.info(logTag, "Rows affected: " + affectedRows);
	}

	@Override
	public int resetJobData(Intent intent) {
		Logger.info(logTag, "Deleting all jobs");
		// A null selection and null args match every job row, clearing all three tables.
		return deleteJobs(null, null);
	}
	@Override
	public void insertJob(Intent intent) {
		// Creates the job row from the printer fields plus status, the current time in
		// milliseconds, displayed false and is_new true. Release fields are not written here;
		// onJobChanged fills them later. On success the new id is put back on the same intent as
		// JOB_ID for the caller to read.
		long rowId = 0;
		Logger.info(logTag, "Inserting new job");
		ContentValues values = printerValuesFromIntent(intent);
		values.put("status", intent.getStringExtra("com.hpeprint.intent.extra.JOB_STATUS"));
		values.put("created", System.currentTimeMillis());
		values.put("displayed", toInt(false));
		values.put("is_new", toInt(true));
		boolean errorInserting = false;
		
		synchronized (lock) {
            SQLiteDatabase writeAccess = null;

            try {
                writeAccess = helper.getWritableDatabase();
                writeAccess.beginTransaction();

                try {
                    // SQLiteDatabase.insert returns -1 on failure, which the >= 1 check treats as
                    // an error.
                    rowId = writeAccess.insert("ppl_job", releaseCode, values);
                    if (rowId >= 1) {
                        // Save new job files
                        ContentValues jobFileValues = new ContentValues();
                        // Every file row is linked to the id just returned for the job row.
                        jobFileValues.put(fileJobId, rowId);
                        ArrayList<String> fileNames = new ArrayList<String>();

                        // Get file names
                        ArrayList<Bundle> mdList = intent.getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY");
                        if (mdList != null) {
                            for (Bundle b : mdList) {
                                fileNames.add(b.getString("com.hpeprint.intent.extra.FILE_METADATA_NAME"));
                            }
                        } else if (intent.getData() != null) {
                            fileNames.add(intent.getData().getLastPathSegment());
                        } else {
                            for (Uri uri : intent.<Uri>getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY")) {
                                fileNames.add(uri.getLastPathSegment());
                            }
                        }

                        // Save file names
                        for (String name : fileNames) {
                            jobFileValues.put(fileName, name);
                            writeAccess.insert("ppl_job_file", fileName, jobFileValues);
                        }

                        // The job row and its file rows commit as one unit.
                        writeAccess.setTransactionSuccessful();
                    } else {
                        errorInserting = true;
                        Logger.warning(logTag, "Error inserting new job");
                    }
                } finally {
                    writeAccess.endTransaction();
                }
            } catch (Exception e) {
                errorInserting = true;
                Logger.warning(logTag, "Error inserting job: ", e);
            } finally {
                if (writeAccess != null) {
                    writeAccess.close();
                }
            }
        }
		
		// JOB_ID is added to the intent only after a committed insert, so on failure the intent
		// keeps whatever JOB_ID it already had, if any.
		if(!errorInserting) {
			Logger.info(logTag, "New job inserted. Id " + rowId);
			// The long row id is narrowed to int to match how the other handlers read JOB_ID.
			intent.putExtra("com.hpeprint.intent.extra.JOB_ID", (int)rowId);
		}
	}

	@Override
	public int deleteJob(Intent intent) {
		int result = 0;
		// jobId defaults to 0 when the extra is absent, and deleteJobs then targets _id 0.
		int jobId = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
		
		Logger.info(logTag, "Deleting job id " + jobId);
		// Delete this job
		result = deleteJobs("_id=?", new String[]{String.valueOf(jobId)});
		
		return result;
	}

	@Override
	public int deleteOldJobs(Intent intent) {
		// Delete all jobs with an expiration time that lies in the past
		Logger.info(logTag, "Checking if there are expired jobs to delete");
		// Deletes jobs whose expiration lies strictly between 0 and the current time in
		// milliseconds. For example, with the time at 5000, an expiration of 1000 is deleted,
		// while 0 and 9000 are kept.
		return deleteJobs("release_expiration>? AND release_expiration<?",new String[]{"0", String.valueOf(System.currentTimeMillis())});
	}
	
	@Override
	public void markDisplayed(Intent intent) {
		// Sets displayed to 1 on one row; onJobChanged clears it again on the next status change.
		int jobId = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
		Logger.info(logTag, "Marking job id " + jobId + " as displayed");
		ContentValues values = new ContentValues();
        values.put("displayed", toInt(true));
        updateJobRow(values, jobId);
	}

	@Override
	public void markViewed(Intent intent) {
		int jobId = intent.getIntExtra("com.hpeprint.intent.extra.JOB_ID", 0);
		Logger.info(logTag, "Marking job id " + jobId + " as viewed on notification");
		ContentValues values = new ContentValues();
        // Clears the is_new flag that insertJob sets to true for every new job.
        values.put("is_new", toInt(false));
        updateJobRow(values, jobId);
	}
}
