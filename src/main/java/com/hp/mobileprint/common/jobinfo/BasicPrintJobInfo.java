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
     * Only the capabilities and error code are kept; every other accessor returns a fixed value.
     */
    private final PrinterCapabilitiesProvider capabilities;
    private final String errorCode;

    /**
     * Constructs a job info with the given parameters.  All other attributes set to null.
     */
    public BasicPrintJobInfo(PrinterCapabilitiesProvider capabilities, String errorCode) {
        this.capabilities = capabilities;
        this.errorCode = errorCode;
    }

    /**
     * Returns 0.
     */
    @Override
    public int getPort() {
        // 0 here means no port is known.
        return 0;
    }

    @Override
    public PrinterCapabilitiesProvider getCapabilities() {
        return capabilities;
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
    public JobParamsHolder getJobParams() {
        return null;
    }

    /**
     * Always returns null.
     */
    @Override
    public ConnectionParams getConnectionParams() {
        return null;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }
}
