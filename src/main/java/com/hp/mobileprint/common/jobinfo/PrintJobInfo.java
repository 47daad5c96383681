package com.hp.mobileprint.common.jobinfo;

import com.hp.mobileprint.common.JobParamsHolder;
import com.hp.mobileprint.common.PrinterCapabilitiesProvider;
import com.hp.mobileprint.common.PrintJobStatus;
import com.hp.mobileprint.jni.ConnectionParams;

/**
 * Describes a generalized way of accessing a print job's various attributes.
 * We have several different ways of accessing information about print jobs.
 * This is a high level interface describing these methods.
 * <p/>
 * @see FullPrintJobInfo
 */
public interface PrintJobInfo {
    /**
     * The port the printer answered on
     */
    public int getPort();

    /**
     * The capabilities of the printer
     */
    public PrinterCapabilitiesProvider getCapabilities();

    /**
     * The status for the print job.
     */
    public PrintJobStatus getStatus();

    /**
     * The job parameters for the printer.
     */
    public JobParamsHolder getJobParams();

    /**
     * The connection parameters for the printer.
     */
    public ConnectionParams getConnectionParams();

    /**
     * The error code of a failed lookup, or null
     */
    public String getErrorCode();
}
