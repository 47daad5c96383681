/*
 * Bundles the port, printer capabilities, callback status, job parameters, connection parameters
 * and error code of one job behind the PrintJobInfo view. All fields are final and set once in the
 * constructor, and each getter hands back the stored reference itself. The native capability,
 * callback and job parameter types are returned through the interface's more general types, so
 * callers only need those interfaces.
 */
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
     * Stored as given; the constructor does no range check.
     */
    private final int port;
    private final wPrintPrinterCapabilities capabilities;
    /**
     * Native callback parameters, exposed to callers as the job's PrintJobStatus by getStatus.
     */
    private final wPrintCallbackParams status;
    private final wPrintJobParams jobParams;
    private final ConnectionParams connectionParams;
    /**
     * May be null; the constructor does no check.
     */
    private final String errorCode;

    /**
     * Contructs a PrintJobInfo with the given parameters.
     */
    public FullPrintJobInfo(int port, wPrintCallbackParams status,
                            wPrintPrinterCapabilities capabilities, wPrintJobParams jobParams,
                            ConnectionParams connectionParams, String errorCode) {
        this.port = port;
        this.capabilities = capabilities;
        this.status = status;
        this.jobParams = jobParams;
        this.connectionParams = connectionParams;
        this.errorCode = errorCode;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public PrinterCapabilitiesProvider getCapabilities() {
        return capabilities;
    }

    @Override
    public PrintJobStatus getStatus() {
        return status;
    }

    @Override
    public JobParamsHolder getJobParams() {
        return jobParams;
    }

    @Override
    public ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }
}
