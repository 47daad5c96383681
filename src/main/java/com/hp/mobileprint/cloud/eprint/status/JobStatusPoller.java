/*
 * Polls either a cloud print job or a printer's cloud status each time a Timer runs this task, and
 * posts the results to the print service, which is held only through a weak reference. When a
 * printer status source is given, run maps the printer state to a print-state string and produces
 * a report only when that mapping changes. Otherwise run fetches the job state, sends queued or
 * running events when the state changes, and ends with a print-job-complete event and cancel()
 * once the job finishes, fetches fail repeatedly or polling runs too long. Both modes share
 * lastState, and getStatusReport reads the current printer state on demand without changing it.
 */
package com.hp.mobileprint.cloud.eprint.status;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.eprint.job.JobSubmitter;
import com.hp.mobileprint.cloud.eprint.printer.XmlPrinterStatus;
import com.hp.mobileprint.common.PrintJobStatus;
import com.hp.mobileprint.printservice.WPrintService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimerTask;

public class JobStatusPoller extends TimerTask implements StatusReportSource {
    private final static String TAG = JobStatusPoller.class.getSimpleName();
    private final static String STATE_PENDING = "Pending";
    private final static String STATE_PROCESSING = "Processing";
    private final static String STATE_COMPLETED = "Completed";
    private final static String STATE_CANCELLED = "Cancelled";
    private final static String STATE_ABORTED = "Aborted";
    private final static String STATE_COMPLETED_WITH_ERROR = "CompletedWithError";
    private final static String STATE_READY = "Ready";
    private final static String STATE_READY_WITH_WARNING = "ReadyWithWarning";
    private final static String STATE_ERROR = "Error";
    private final static String STATE_OTHER = "Other";
    private final static String STATE_UNKNOWN = "Unknown";
    private final static String STATE_TIMED_OUT = "TimedOut";
    /**
     * Initial and reset value of lastState, so the first non-empty state counts as a change; a
     * printer state not in the mapping also maps to this empty string.
     */
    private final static String NO_STATE = "";
    /**
     * Number of failed job status fetches that ends polling; it is never reset, so the third
     * IOException over the task's life finishes the job with an unknown result.
     */
    private static final int MAX_ERRORS = 3;
    /**
     * Upper bound on job polls; pollCount is incremented before the pollCount > MAX_POLLS check,
     * so completion is forced on the 76th call of checkJobStatus.
     */
    private static final int MAX_POLLS = 75;
    /**
     * A WeakReference does not keep the service from being collected; every post calls get() on
     * it.
     */
    private final WeakReference<WPrintService> serviceRef;
    private final JobSubmitter job;
    private final PrinterStatusSource printer;
    private final String jobId;
    private int errorCount;
    /**
     * Holds the last fetched job state or the last mapped printer state, and is compared on each
     * poll to suppress repeated events.
     */
    private String lastState;
    /**
     * Set on the first checkJobStatus call so that print-job-started is sent once, before any job
     * state event.
     */
    private boolean started;
    private int pollCount;

    public JobStatusPoller(WPrintService service, JobSubmitter job, PrinterStatusSource printer, String jobId) {
        this.errorCount = 0;
        this.serviceRef = new WeakReference(service);
        this.job = job;
        this.printer = printer;
        this.jobId = jobId;
        this.lastState = NO_STATE;
        this.started = false;
        this.pollCount = 0;
    }

    /**
     * Maps the XmlPrinterStatus state as follows: Ready and ReadyWithWarning become idle,
     * Processing becomes running, Error becomes blocked, and Other, Unknown and a null state
     * become unknown; any other value leaves the empty string. With ignoreLast false, a report is
     * returned only when the mapped state differs from lastState (otherwise null), and lastState
     * is updated. With ignoreLast true, a report is always built and lastState is left unchanged.
     * A null status or an IOException yields an eprint-printer-status-error report and, when
     * tracking, resets lastState so the next good status is reported.
     */
    private PrintJobStatus createPrinterStatus(PrinterStatusSource printer, boolean ignoreLast) {
        try {
            String mappedState = "";
            XmlPrinterStatus printerStatus = printer.getStatus();
            if(printerStatus != null) {
                String state = printerStatus.getPrinterState();
                String[] reasons = printerStatus.getPrinterReasons();
                Log.d(TAG, "Printer Status: " + state);
                Log.d(TAG, "Printer Status Reasons:");
                if(reasons != null && reasons.length > 0) {
                    String[] reasonList = reasons;
                    int count = reasons.length;
                    int index = 0;

                    for(; index < count; ++index) {
                        String reason = reasonList[index];
                        Log.d(TAG, "   " + reason);
                    }
                }

                if(state != null) {
                    if(state.equals(STATE_READY)) {
                        mappedState = "print-state-idle";
                    }

                    if(state.equals(STATE_READY_WITH_WARNING)) {
                        mappedState = "print-state-idle";
                    }

                    if(state.equals(STATE_PROCESSING)) {
                        mappedState = "print-state-running";
                    }

                    if(state.equals(STATE_ERROR)) {
                        mappedState = "print-state-blocked";
                    }

                    if(state.equals(STATE_OTHER)) {
                        mappedState = "print-state-unknown";
                    }

                    if(state.equals(STATE_UNKNOWN)) {
                        mappedState = "print-state-unknown";
                    }
                } else {
                    mappedState = "print-state-unknown";
                }

                // Only report a change unless the current state was requested explicitly
                PrintJobStatus report = null;
                // For example, two polls that both see Ready map to print-state-idle twice; the
                // second matches lastState, so it returns null.
                if(ignoreLast || !mappedState.equals(this.lastState)) {
                    // The reasons go into the report's blockedInfo, but fillInStatusBundle only
                    // writes blocked info when the printer state is empty.
                    report = this.createStatusReport(mappedState, reasons);
                }

                if(!ignoreLast) {
                    this.lastState = mappedState;
                }

                return report;
            } else {
                PrintJobStatus errorReport = this.createStatusReport("eprint-printer-status-error", null);
                if(!ignoreLast) {
                    this.lastState = NO_STATE;
                }

                return errorReport;
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception while retrieving status from cloud job: " + e.getMessage());
            PrintJobStatus errorReport = this.createStatusReport("eprint-printer-status-error", null);
            if(!ignoreLast) {
                this.lastState = NO_STATE;
            }

            return errorReport;
        }
    }

    /**
     * Maps job states to outcomes: Cancelled gives job-cancelled with print-job-cancelled info;
     * TimedOut, Aborted and CompletedWithError give job-result-unknown; Completed gives
     * job-success with no blocked info. Pending sends a queued event, and any other state sends a
     * running event. A terminal result sends print-job-complete and calls cancel(), so the Timer
     * stops running this task.
     */
    private void checkJobStatus(JobSubmitter jobSubmitter) {
        String err = null;
        ++this.pollCount;
        if(!this.started) {
            this.sendJobEvent("print-job-started", null);
            this.started = true;
        }

        String[] errInfo = null;

        try {
            String jobState = jobSubmitter.fetchJobStatus().getJobState();
            // Events fire only when the state changes, so a job seen as Pending on five polls
            // sends print-job-queued once; lastState is updated after every successful fetch.
            if(!jobState.equals(this.lastState)) {
                if(TextUtils.equals(jobState, STATE_CANCELLED)) {
                    err = "job-cancelled";
                    errInfo = new String[]{"print-job-cancelled"};
                } else if(TextUtils.equals(jobState, STATE_TIMED_OUT) || TextUtils.equals(jobState, STATE_ABORTED) || TextUtils.equals(jobState, STATE_COMPLETED_WITH_ERROR)) {
                    err = "job-result-unknown";
                    errInfo = new String[]{"unknown"};
                } else if(TextUtils.equals(jobState, STATE_COMPLETED)) {
                    err = "job-success";
                } else if(TextUtils.equals(jobState, STATE_PENDING)) {
                    this.sendJobEvent("print-job-queued", null);
                } else {
                    this.sendJobEvent("print-job-running", null);
                }
            }

            this.lastState = jobState;
        } catch (IOException e) {
            Log.e(TAG, "Exception while retrieving status from cloud job: " + e.getMessage());
            errInfo = new String[]{"unknown"};
            ++this.errorCount;
            if(this.errorCount < MAX_ERRORS) {
                Log.e(TAG, "Retry for exception: " + this.errorCount);
            } else {
                err = "job-result-unknown";
            }
        }

        if(err != null) {
            this.sendJobEventWithResult("print-job-complete", errInfo, err);
            this.cancel();
        } else if(this.pollCount > MAX_POLLS) {
            String[] unknownInfo = new String[]{"unknown"};
            Log.e(TAG, "getJobStatus: Max retries encountered for cloud job: " + this.pollCount);
            this.sendJobEventWithResult("print-job-complete", unknownInfo, "job-result-unknown");
            this.cancel();
        }

    }

    /**
     * Job events carry an empty printer state and no done result, so the report fills the
     * job-status branch of the bundle and isJobDone returns false.
     */
    private void sendJobEvent(String type, String[] data) {
        JobStatusReport event = new JobStatusReport(this.jobId, type, "", data, null);
        this.serviceRef.get().postStatus(event);
    }

    /**
     * Used only for terminal events; the non-null result makes isJobDone return true.
     */
    private void sendJobEventWithResult(String type, String[] data, String result) {
        JobStatusReport event = new JobStatusReport(this.jobId, type, "", data, result);
        this.serviceRef.get().postStatus(event);
    }

    /**
     * Printer reports carry an empty job state, so fillInStatusBundle writes only printer-status,
     * and only when the mapped state is non-empty.
     */
    private PrintJobStatus createStatusReport(String printerStatus, String[] errorReport) {
        return new JobStatusReport(this.jobId, "", printerStatus, errorReport, null);
    }

    /**
     * Uses ignoreLast true, so a report is always returned and the polling change tracking is not
     * affected.
     */
    @Override
    public PrintJobStatus getStatusReport() {
        return this.createPrinterStatus(this.printer, true);
    }

    /**
     * Called by the Timer each period. The printer source takes precedence, so the job is polled
     * only when no printer source was given.
     */
    @Override
    public void run() {
        if(this.printer != null) {
            PrintJobStatus status = this.createPrinterStatus(this.printer, false);
            this.serviceRef.get().postMonitorStatus(this.jobId, status);
        } else if(this.job != null) {
            this.checkJobStatus(this.job);
        }

    }

    /**
     * Immutable PrintJobStatus value; whichever of printerState or jobState is non-empty decides
     * how it is written into a Bundle.
     */
    private class JobStatusReport implements PrintJobStatus {

        private final String jobId;
        private final String jobState;
        private final String printerState;
        private final String[] blockedInfo;
        private final String doneResult;

        public JobStatusReport(String jobId, String jobState, String printerState, String[] blockedInfo, String doneResult) {
            this.jobId = jobId;
            this.jobState = jobState;
            this.printerState = printerState;
            this.blockedInfo = blockedInfo;
            this.doneResult = doneResult;
        }

        @Override
        public Bundle fillInStatusBundle(Bundle bundle) {
            if(!TextUtils.isEmpty(this.printerState)) {
                bundle.putString("printer-status", this.printerState);
            } else if(!TextUtils.isEmpty(this.jobState)) {
                // Records whether the bundle had no entries before this call; for example, it is
                // true for the fresh Bundle created by getStatusBundle.
                bundle.putBoolean("status-printer-state", bundle.isEmpty());
                bundle.putString("print-job-status", this.jobState);
                if(!TextUtils.isEmpty(this.doneResult)) {
                    bundle.putString("print-job-done-result", this.doneResult);
                }

                // Empty and null entries are dropped, and the array is stored only if at least one
                // entry remains; for example, {"", "unknown"} becomes {"unknown"}.
                if(this.blockedInfo != null && this.blockedInfo.length > 0) {
                    ArrayList infoList = new ArrayList();
                    String[] infoSource = this.blockedInfo;
                    int count = infoSource.length;

                    for(int index = 0; index < count; ++index) {
                        String errStr = infoSource[index];
                        if(!TextUtils.isEmpty(errStr)) {
                            infoList.add(errStr);
                        }
                    }

                    if(!infoList.isEmpty()) {
                        String[] infoArray = new String[infoList.size()];
                        infoList.toArray(infoArray);
                        bundle.putStringArray("print-job-blocked-info", infoArray);
                    }
                }
            }

            return bundle;
        }

        @Override
        public String getJobID() {
            return this.jobId;
        }

        @Override
        public String getJobState() {
            return this.jobState;
        }

        @Override
        public String getPrinterState() {
            return this.printerState;
        }

        @Override
        public Bundle getStatusBundle() {
            return this.fillInStatusBundle(new Bundle());
        }

        @Override
        public boolean isJobDone() {
            return this.doneResult != null;
        }
    }
}
