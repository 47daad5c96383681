/*
 * Contract for the printing engine as seen from the print service. It covers capability queries
 * and checks, job parameter set-up, job submission and cancellation, job and printer status
 * monitoring, and global settings such as locale, user, debug mode and default media. Many methods
 * take a ConnectionParams that identifies the printer. Capability and job state move through
 * wPrintPrinterCapabilities and wPrintJobParams objects, and most methods return an int result.
 */
package com.hp.mobileprint.jni;

import com.hp.mobileprint.common.statusmonitor.WPrintPrinterStatusMonitor;
import com.hp.mobileprint.printservice.WPrintService;

public interface PrinterLib {
    int validateCapabilities(ConnectionParams params, wPrintPrinterCapabilities caps);

    void updateCapabilities(ConnectionParams params, wPrintPrinterCapabilities caps);

    /**
     * This is the only method tied to the service's JobHandler, passing it together with a long
     * user-data value.
     */
    int startJob(long userDataInJava, WPrintService.JobHandler jobHandler);

    int startJobWithCallback(ConnectionParams params, wPrintPrinterCapabilities caps, wPrintCallbackParams callbackParams);

    wPrintCallbackParams getCallbackParams(ConnectionParams params);

    /**
     * The password is a char array rather than a String.
     */
    int authenticate(ConnectionParams params,
                     String filePath,
                     char[] password);

    /**
     * Takes everything needed for one submission in a single call: file, password, format, job
     * parameters, capabilities, extra job attributes and a resource path.
     */
    int submitJob(ConnectionParams params,
                  String filePath,
                  char[] password,
                  String fileFormat,
                  wPrintJobParams jobParams,
                  wPrintPrinterCapabilities caps,
                  String[] jobAttributes,
                  String resourcePath);

    int printPages(ConnectionParams params, wPrintJobParams jobParams, wPrintPrinterCapabilities caps);

    int getJobStatus(ConnectionParams params);

    int cancelJob(int currentJobId);

    int getJobState(int jobId);

    /**
     * Monitors are attached by job id here. stopStatusMonitor, however, takes a monitor id.
     */
    void setStatusMonitor(int jobId, WPrintPrinterStatusMonitor monitor);

    int getStatus();

    int startPrintJob(ConnectionParams connectionParams, wPrintJobParams jobParams, wPrintPrinterCapabilities capabilities);

    void setDuplexMode(int duplexMode);

    void setUserName(String userName);

    void setJobName(String jobName);

    void setPrinterName(String printerDetails);

    void stopStatusMonitor(int monitorId);

    int queryCapabilities(ConnectionParams params, wPrintPrinterCapabilities caps);

    /**
     * The status argument is a callback-params object, the same type getCallbackParams returns.
     */
    int getCapabilities(ConnectionParams params, wPrintPrinterCapabilities caps, wPrintCallbackParams status);

    int initJobParams(ConnectionParams params, wPrintJobParams jobParams, wPrintPrinterCapabilities caps);

    int checkJobParams(ConnectionParams params, wPrintJobParams jobParams, wPrintPrinterCapabilities caps);

    int getFinalParams(ConnectionParams params, wPrintJobParams jobParams, wPrintPrinterCapabilities caps);

    int openStatusMonitor(ConnectionParams params);

    int registerPrinter(ConnectionParams params, wPrintPrinterCapabilities caps);

    int queryPrinter(ConnectionParams params, wPrintPrinterCapabilities caps);

    void setApplicationId(String applicationId);

    void setDebugMode(int debugMode);

    void setDefaultMediaSize(String mediaSizeName);

    void setLocale(String locale);

    /**
     * Ends the library's use as a whole; the interface defines no matching start call.
     */
    void shutdown();
}
