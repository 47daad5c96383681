package com.hp.mobileprint.cloud.eprint.status;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.eprint.device.CloudPrinterStatus;
import com.hp.mobileprint.cloud.eprint.job.CloudJobStatus;
import com.hp.mobileprint.cloud.eprint.job.IEPrintJob;
import com.hp.mobileprint.common.IStatusParams;
import com.hp.mobileprint.printservice.WPrintService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Timer task that polls either printer status or cloud job status each time it fires, reporting
 * changes to the print service. Printer status takes precedence when both objects are set.
 */
public class EPrintStatusThread extends TimerTask implements IEPrintStatusThread{

	private static final String TAG = EPrintStatusThread.class.getSimpleName();

	private static final String CLOUD_PRINTER_UNKNOWN = "Unknown";
	private static final String CLOUD_PRINTER_OTHER = "Other";
	private static final String CLOUD_PRINTER_READY = "Ready";
	private static final String CLOUD_PRINTER_READY_WITH_WARNING = "ReadyWithWarning";
	private static final String CLOUD_PRINTER_PROCESSING = "Processing";
	private static final String CLOUD_PRINTER_ERROR = "Error";
	
	private static final String CLOUD_JOB_PENDING = "Pending";
	private static final String CLOUD_JOB_COMPLETED = "Completed";
	private static final String CLOUD_JOB_COMPLETED_WITH_ERROR = "CompletedWithError";
	private static final String CLOUD_JOB_CANCELLED = "Cancelled";
	private static final String CLOUD_JOB_ABORTED = "Aborted";
	private static final String CLOUD_JOB_TIMEDOUT = "TimedOut";

	/**
	 * Maximum retries to get cloudjob status.
	 */
	private static final int MAX_RETRIES_TO_WAIT_FOR_CLOUD_JOB = 75; 

	/**
	 * Job status maximum retries after error.
	 *
	 */
	private static final int JOB_STATUS_MAX_RETRIES = 3; 

	private static final String EMPTY_STRING = "";

	/**
	 * Weak Reference for the print service.
	 */
	private final WeakReference<WPrintService> mContextRef;

	/**
	 * Object to get cloud job status.
	 */
	private final IEPrintJob mEPrintJob;

	private final IEPrintStatus mEPrintStatus;

	/**
	 * The job id for which status need to be checked.
	 */
	private final String mJobID;

	/**
	 * Last Status.
	 */
	private String mLastStatus;

	/**
	 * To check if a job is started.
	 */
	private boolean mJobStarted;

	/**
	 * Counter to keep track of status retry.
	 */
	private int jobRetryCounter;

	/**
	 * Count of error status.
	 */
	private int errorStatusCount =0; 


	/**
	 * Constructor.
	 * 
	 * @param context
	 *            - print service that receives the status messages
	 * @param ePrintJob
	 *            - object to get cloud job status
	 * @param ePrintStatus
	 *            - object to get cloud printer status
	 * @param jobID
	 *            - job id for which status need to be checked
	 */
	public EPrintStatusThread(final WPrintService context, final IEPrintJob ePrintJob, final IEPrintStatus ePrintStatus, final String jobID) {
		// Held weakly so the task does not keep the service alive; get() may return null once the
		// service is gone, and callers here do not check it.
		mContextRef = new WeakReference<WPrintService>(context);
		mEPrintJob = ePrintJob;
		mEPrintStatus = ePrintStatus;
		mJobID = jobID;
		mLastStatus = EMPTY_STRING;
		mJobStarted = false;
		jobRetryCounter = 0;
	}

	
	@Override
	public IStatusParams getPrinterStatus() {
		// Status call: always returns params and leaves mLastStatus untouched so polling change
		// detection is unaffected.
		return getPrinterStatus(mEPrintStatus, true);
	}


	/**
	 * Overridden method. It will run when timer gets triggered. Sends the
	 * printer status to the print service if a printer status object is set,
	 * otherwise checks the status of the cloud job.
	 */
	@Override
	public void run() {
		if (mEPrintStatus != null) {
			final IStatusParams printerStatus = getPrinterStatus(mEPrintStatus, false);
			// May send null when the printer state did not change since the last tick.
			mContextRef.get().sendPrinterStatusMessage(mJobID, printerStatus);
		} else if (mEPrintJob != null) {
			getJobStatus(mEPrintJob);
		}
	}

	/**
	 * Gets the cloud job status and send messages back to print service. If a job
	 * is found to be successful then complete the corresponding job. If a job
	 * is found to be failed or timed out then complete the job and publish a
	 * job message.
	 * 
	 * @param ePrintJob
	 *            - cloud job object
	 */
	private void getJobStatus(final IEPrintJob ePrintJob) {
		String[] result = null;
		String jobDoneResult = null;
		jobRetryCounter++;

		// The started message is sent once, on the first poll.
		if (!mJobStarted) {
			publishPrintJobProgress("print-job-started", null);
			mJobStarted = true;
		}

		try {
			final CloudJobStatus cloudJobStatus = ePrintJob.getPrintJobStatus();

			final String currentJobStatus = cloudJobStatus.getJobState();

			//This is to ensure that multiple status messages are not sent unnecessarily.
			if (!currentJobStatus.equals(mLastStatus)) {
				if (currentJobStatus.equals(CLOUD_JOB_CANCELLED)) {
					jobDoneResult = "job-cancelled";
					result = new String [] {"print-job-cancelled"};
				} else if (currentJobStatus.equals(CLOUD_JOB_TIMEDOUT)
						|| currentJobStatus.equals(CLOUD_JOB_ABORTED)
						|| currentJobStatus.equals(CLOUD_JOB_COMPLETED_WITH_ERROR)) {
					jobDoneResult = "job-result-unknown";
					// Timed out, aborted and completed-with-error all map to the same unknown
					// result.
					result = new String [] {"unknown"}; 
				} else if (currentJobStatus.equals(CLOUD_JOB_COMPLETED)) {
					jobDoneResult = "job-success";
				} else if (currentJobStatus.equals(CLOUD_JOB_PENDING)) {
					publishPrintJobProgress("print-job-queued", null);
				} else {
					publishPrintJobProgress("print-job-running", null);
				}

				//Updating the current status.
				mLastStatus = currentJobStatus;
			}
		} catch (IOException ex) {
			Log.e(TAG, "Exception while retrieving status from cloud job: " + ex.getMessage());
			// Set even on a retried failure, but only published once jobDoneResult is set.
			result = new String [] {"unknown"};
			errorStatusCount++;
			if (errorStatusCount < JOB_STATUS_MAX_RETRIES) {
				Log.e(TAG, "Retry for exception: " + errorStatusCount);
			} else {
				jobDoneResult = "job-result-unknown";				
			}
		}

		// Cancelling stops further timer runs of this task; the done message is sent exactly once
		// before it.
		if (jobDoneResult != null) {
			publishPrintJobDone("print-job-complete", result, jobDoneResult);
			this.cancel();
		} else if (jobRetryCounter > MAX_RETRIES_TO_WAIT_FOR_CLOUD_JOB) {
			String jobstate = "unknown";
			jobDoneResult = "job-result-unknown";
			result = new String [] {jobstate};

			Log.e(TAG, "getJobStatus: Max retries encountered for cloud job: "
					+ jobRetryCounter);
			publishPrintJobDone("print-job-complete", result, jobDoneResult);
			this.cancel();
		}
	}

	/**
	 * Send a job progress message to the print service.
	 * 
	 * @param status
	 *            - job status
	 * @param info
	 *            - job blocked info
	 */
	private void publishPrintJobProgress(final String status, final String[] info) {
		EPrintCallbackParams callbackParams = new EPrintCallbackParams(mJobID, status, "", info, null);
    	mContextRef.get().sendJobStatusMessage(callbackParams);
	}

	/**
	 * Send a job done message to the print service.
	 * 
	 * @param status
	 *            - job status
	 * @param info
	 *            - job blocked info
	 * @param result
	 *            - job done result
	 */
	private void publishPrintJobDone(final String status, final String[] info, final String result) {
		EPrintCallbackParams callbackParams = new EPrintCallbackParams(mJobID, status, "", info, result);
    	mContextRef.get().sendJobStatusMessage(callbackParams);
	}

	/**
	 * Get Printer status.
	 * 
	 * @param printerStatus
	 *            - object to get printer status
	 * @param isStatusCall
	 *            - if true, always return the status and leave the last status unchanged
	 * @return the status params, or null if the status did not change
	 */
	private IStatusParams getPrinterStatus(final IEPrintStatus printerStatus, final boolean isStatusCall) {
		IStatusParams callbackParams = null;
		try {
			String currentPrinterStatus = EMPTY_STRING;
			final CloudPrinterStatus cloudJobStatus = printerStatus.getPrinterStatus();

			if (cloudJobStatus != null) {
				final String printerState = cloudJobStatus.getPrinterState();
				final String[] printerStateReason = cloudJobStatus.getPrinterStateReasons();

				Log.d(TAG, "Printer Status: " + printerState);
				Log.d(TAG, "Printer Status Reasons:");
				if (printerStateReason != null && printerStateReason.length > 0) {					
					for (String psr : printerStateReason) {
						Log.d(TAG, "   " + psr);
					}
				}

				// Maps the value of status to EPrint values.
				if (printerState != null) {
					if (printerState.equals(CLOUD_PRINTER_READY)) {
						currentPrinterStatus = "print-state-idle";
					}
					if (printerState.equals(CLOUD_PRINTER_READY_WITH_WARNING)) {
						currentPrinterStatus = "print-state-idle";
					}
					if (printerState.equals(CLOUD_PRINTER_PROCESSING)) {
						currentPrinterStatus = "print-state-running";
					}
					if (printerState.equals(CLOUD_PRINTER_ERROR)) {
						currentPrinterStatus = "print-state-blocked";
					}
					if (printerState.equals(CLOUD_PRINTER_OTHER)) {
						currentPrinterStatus = "print-state-unknown";
					}
					if (printerState.equals(CLOUD_PRINTER_UNKNOWN)) {
						currentPrinterStatus = "print-state-unknown";
					}
				} else {
					currentPrinterStatus = "print-state-unknown";
				}
				// Polling sends only on change; e.g. Ready then ReadyWithWarning both map to idle
				// and the second is suppressed.
				if (isStatusCall || !currentPrinterStatus.equals(mLastStatus)) {
					callbackParams = publishPrinterStatusProgress(currentPrinterStatus, printerStateReason);
				}
				if (!isStatusCall) {
					mLastStatus = currentPrinterStatus;
				}
			} else {
				callbackParams = publishPrinterStatusProgress("eprint-printer-status-error", null);
				if (!isStatusCall) {
					// Resetting ensures the next successful poll is reported even if unchanged
					// from before the error.
					mLastStatus = EMPTY_STRING;
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Exception while retrieving status from cloud job: " + e.getMessage());
			callbackParams = publishPrinterStatusProgress("eprint-printer-status-error", null);
			if (!isStatusCall) {
				mLastStatus = EMPTY_STRING;
			}
		}

		return callbackParams;
	}

	/**
	 * Create the status params for the printer state and state reasons.
	 * 
	 * @param status
	 *            - printer status
	 * @param info
	 *            - printer blocked info
	 */
	private IStatusParams publishPrinterStatusProgress(final String status, final String[] info) {
		// Empty job state marks these as printer status for fillInStatusBundle.
		IStatusParams callbackParams = new EPrintCallbackParams(mJobID, EMPTY_STRING, status, info, null);

		return callbackParams;
	}

	/**
	 * Job or printer status passed to the print service.
	 */
	private class EPrintCallbackParams implements IStatusParams {
		/**
		 * Job blocked info string array.
		 */
		private final String[] mBlockedReasons;

		/**
		 * Job state string.
		 */
		private final String mJobState;
		
		/**
		 * Printer State.
		 */
		private final String mPrinterState;

		/**
		 * Job Id.
		 */
		private final String mJobID;

		/**
		 * A string which contains the final result.
		 */
		private final String mJobDoneString;


		/**
		 * Print Job Param Constructor.
		 * 
		 * @param jobID
		 *            - job id
		 * @param jobState
		 *            - job state
		 * @param printerState
		 *            - printer state
		 * @param blockedInfo
		 *            - blocked reasons
		 * @param jobDoneString
		 *            - job done result, null while the job is not done
		 */
		public EPrintCallbackParams(final String jobID, final String jobState, final String printerState, final String[] blockedInfo, final String jobDoneString) {
			mJobID = jobID;
			mJobState = jobState;
			mPrinterState = printerState;
			mBlockedReasons = blockedInfo;
			mJobDoneString = jobDoneString;
		}


		@Override
		public String getJobID() {
			return mJobID;
		}

		@Override
		public Bundle fillInStatusBundle(Bundle statusBundle) {
			if (!TextUtils.isEmpty(mPrinterState)) {
				statusBundle.putString("printer-status", mPrinterState);
			} else if (!TextUtils.isEmpty(mJobState)) {
				// Records whether the caller's bundle was empty before any job fields are added.
				statusBundle.putBoolean("status-printer-state", statusBundle.isEmpty());
				statusBundle.putString("print-job-status", mJobState);
				if (!TextUtils.isEmpty(mJobDoneString)) {
					statusBundle.putString("print-job-done-result", mJobDoneString);
				}
				if (mBlockedReasons != null && mBlockedReasons.length > 0) {
					ArrayList<String> cleanedUpList = new ArrayList<String>();
					// Empty or null reasons are dropped; the array key is omitted if none remain.
					for (int i = 0; i < mBlockedReasons.length; i++) {
						if (!TextUtils.isEmpty(mBlockedReasons[i])) {
							cleanedUpList.add(mBlockedReasons[i]);
						}
					}
					if (!cleanedUpList.isEmpty()) {
						String [] cleanedUpInfo = new String [cleanedUpList.size()];
						cleanedUpList.toArray(cleanedUpInfo );
						statusBundle.putStringArray("print-job-blocked-info", cleanedUpInfo);
					}
				}
			}
			return statusBundle;
		}

		@Override
		public Bundle getStatusBundle() {
			return fillInStatusBundle(new Bundle());
		}

		@Override
		public String getJobState() {
			return mJobState;
		}

		@Override
		public String getPrinterState() {
			return mPrinterState;
		}

		@Override
		public boolean isJobDone() {
			// Done is defined by a non-null result string, so even an empty result counts as done.
			return (mJobDoneString != null);
		}
	}
}
