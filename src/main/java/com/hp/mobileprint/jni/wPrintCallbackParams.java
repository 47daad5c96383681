/*
 * Carries one native status report and presents it through PrintJobStatus. The getters expose the
 * raw fields, isJobDone decides completion from the state and done result, and fillInStatusBundle
 * turns the report into bundle keys for clients.
 */
package com.hp.mobileprint.jni;

import android.os.Bundle;
import android.text.TextUtils;

import com.hp.mobileprint.common.PrintJobStatus;

import java.util.ArrayList;

/**
 * A status report of the printer library: the job's state or the printer's state, as the native
 * side fills in these fields, handed to the Java side through the job callback.
 */
public class wPrintCallbackParams implements PrintJobStatus {
    public int callback_id;
    public int job_id;
    public String job_state;
    public String job_done_result;
    public String printer_state;
    public String[] blocked_reasons;
    public int page_num;
    public int copy_num;

    @Override
    public String getJobID() {
        // Ids of zero or below mean no job, so job_id 0 gives null and 7 gives "7".
        return job_id > 0 ? String.valueOf(job_id) : null;
    }

    @Override
    public String getJobState() {
        return job_state;
    }

    @Override
    public String getPrinterState() {
        return printer_state;
    }

    @Override
    public boolean isJobDone() {
        // Any non-empty done result counts as finished, whatever job_state reads.
        return TextUtils.equals(job_state, "print-job-complete") || !TextUtils.isEmpty(job_done_result);
    }

    @Override
    public Bundle getStatusBundle() {
        return fillInStatusBundle(new Bundle());
    }

    /**
     * Printer status wins; the job fields are written only when no printer state is set.
     */
    @Override
    public Bundle fillInStatusBundle(Bundle bundle) {
        // Example: printer_state idle with job_state printing writes only printer-status.
        if (!TextUtils.isEmpty(printer_state)) {
            bundle.putString("printer-status", printer_state);
        } else if (!TextUtils.isEmpty(job_state)) {
            bundle.putString("print-job-status", job_state);
            if (!TextUtils.isEmpty(job_done_result)) {
                bundle.putString("print-job-done-result", job_done_result);
            }
        }
        // Null and empty reasons are dropped, and the key is not written when none remain. The
        // bundle passed in is returned with its other keys kept.
        if (blocked_reasons != null) {
            ArrayList<String> reasons = new ArrayList<String>();
            for (String reason : blocked_reasons) {
                if (!TextUtils.isEmpty(reason)) {
                    reasons.add(reason);
                }
            }
            if (!reasons.isEmpty()) {
                bundle.putStringArray("print-job-blocked-info", reasons.toArray(new String[reasons.size()]));
            }
        }
        return bundle;
    }
}
