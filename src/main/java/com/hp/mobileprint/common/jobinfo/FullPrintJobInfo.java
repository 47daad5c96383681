package com.hp.mobileprint.common.jobinfo;

import com.hp.mobileprint.common.JobParamsHolder;
import com.hp.mobileprint.common.PrinterCapabilitiesProvider;
import com.hp.mobileprint.common.PrintJobStatus;
import com.hp.mobileprint.jni.ConnectionParams;
import com.hp.mobileprint.jni.wPrintCallbackParams;
import com.hp.mobileprint.jni.wPrintJobParams;
import com.hp.mobileprint.jni.wPrintPrinterCapabilities;

/**
 * Holds full information about a print job.  This includes information from several different sources.
 */
public class FullPrintJobInfo implements PrintJobInfo {
    /**
     * Each field is typed to a wPrint class but exposed through the wider PrintJobInfo interface
     * types.
     */
    private final int jobId;
    private final wPrintPrinterCapabilities jobSettings;
    private final wPrintCallbackParams status;
    private final wPrintJobParams replyChannel;
    private final ConnectionParams jobController;
    private final String printerName;

    /**
     * Contructs a PrintJobInfo with the given parameters.
     */
    public FullPrintJobInfo(int jobId, wPrintCallbackParams status,
                            wPrintPrinterCapabilities jobSettings, wPrintJobParams replyChannel,
                            ConnectionParams connectionParams, String printerName) {
        this.jobId = jobId;
        this.jobSettings = jobSettings;
        this.status = status;
        // Although named replyChannel, this is a wPrintJobParams, returned by getReplyChannel() as
        // a JobParamsHolder.
        this.replyChannel = replyChannel;
        // Stored as the job controller; getJobController() returns these connection parameters.
        this.jobController = connectionParams;
        this.printerName = printerName;
    }

    @Override
    public int getJobId() {
        return jobId;
    }

    @Override
    public PrinterCapabilitiesProvider getJobSettings() {
        return jobSettings;
    }

    @Override
    public PrintJobStatus getStatus() {
        return status;
    }

    @Override
    public JobParamsHolder getReplyChannel() {
        return replyChannel;
    }

    @Override
    public ConnectionParams getJobController() {
        return jobController;
    }

    @Override
    public String getPrinterName() {
        return printerName;
    }
}
