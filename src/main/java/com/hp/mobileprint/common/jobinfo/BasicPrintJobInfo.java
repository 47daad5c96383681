package com.hp.mobileprint.common.jobinfo;

import com.hp.mobileprint.common.JobParamsHolder;
import com.hp.mobileprint.common.PrinterCapabilitiesProvider;
import com.hp.mobileprint.common.PrintJobStatus;
import com.hp.mobileprint.jni.ConnectionParams;

/**
 * Used for cases where most job information is unavailable, but some information is present.
 */
public class BasicPrintJobInfo implements PrintJobInfo {
    /**
     * Only the settings and printer name are kept; every other accessor returns a fixed value.
     */
    private final PrinterCapabilitiesProvider jobSettings;
    private final String printerName;

    /**
     * Constructs a job info with the given parameters.  All other attributes set to null.
     */
    public BasicPrintJobInfo(PrinterCapabilitiesProvider jobSettings, String printerName) {
        this.jobSettings = jobSettings;
        this.printerName = printerName;
    }

    /**
     * Returns 0.
     */
    @Override
    public int getJobId() {
        // 0 here means no job id, so callers can't use it to tell jobs apart.
        return 0;
    }

    @Override
    public PrinterCapabilitiesProvider getJobSettings() {
        return jobSettings;
    }

    /**
     * Always returns null.
     */
    @Override
    public PrintJobStatus getStatus() {
        // Callers must handle a null status for jobs of this kind.
        return null;
    }

    /**
     * Always returns null.
     */
    @Override
    public JobParamsHolder getReplyChannel() {
        return null;
    }

    /**
     * Always returns null.
     */
    @Override
    public ConnectionParams getJobController() {
        return null;
    }

    @Override
    public String getPrinterName() {
        return printerName;
    }
}
