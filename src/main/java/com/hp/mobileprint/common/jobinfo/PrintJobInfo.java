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
     * The local job ID
     */
    public int getJobId();

    /**
     * The current settings for the print job
     */
    public PrinterCapabilitiesProvider getJobSettings();

    /**
     * The status for the print job.
     */
    public PrintJobStatus getStatus();

    /**
     * An interface for the job's reply channel.
     */
    public JobParamsHolder getReplyChannel();

    /**
     * The job controller object.
     */
    public ConnectionParams getJobController();

    /**
     * The name of the associated printer
     */
    public String getPrinterName();
}
