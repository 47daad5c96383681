/*
 * Declares each PrinterLib operation as a native method with no Java body, so every call passes
 * through JNI to native code and the Java side keeps no state of its own. The JVM links each
 * method to a native function by package, class and method name and parameter types, unless the
 * library registers its functions itself. A method left unlinked throws UnsatisfiedLinkError when
 * it is called, not when the class loads, so the library has to be loaded before the first call.
 */
package com.hp.mobileprint.jni;

import com.hp.mobileprint.common.statusmonitor.WPrintPrinterStatusMonitor;
import com.hp.mobileprint.printservice.WPrintService;

/**
 * The printer library reached through JNI: every call goes to the native wPrint library that
 * WPrintService loads before it first calls in here.
 */
public class WprintJNI implements PrinterLib {
    /**
     * Each signature here must match the native function built for it. Changing a parameter type,
     * the order of the parameters or the return type changes the JNI signature, and the call then
     * fails to link.
     */
    @Override
    public native int validateCapabilities(ConnectionParams params, wPrintPrinterCapabilities caps);

    @Override
    public native void updateCapabilities(ConnectionParams params, wPrintPrinterCapabilities caps);

    @Override
    public native int startJob(long userDataInJava, WPrintService.JobHandler jobHandler);

    @Override
    public native int startJobWithCallback(ConnectionParams params, wPrintPrinterCapabilities caps, wPrintCallbackParams callbackParams);

    @Override
    public native wPrintCallbackParams getCallbackParams(ConnectionParams params);

    /**
     * The password travels as a char array rather than a String, so the caller can overwrite its
     * contents once the call returns; submitJob takes it the same way.
     */
    @Override
    public native int authenticate(ConnectionParams params, String filePath, char[] password);

    @Override
    public native int submitJob(ConnectionParams params, String filePath, char[] password, String fileFormat,
                                wPrintJobParams jobParams, wPrintPrinterCapabilities caps, String[] jobAttributes,
                                String resourcePath);

    @Override
    public native int printPages(ConnectionParams params, wPrintJobParams jobParams, wPrintPrinterCapabilities caps);

    @Override
    public native int getJobStatus(ConnectionParams params);

    @Override
    public native int cancelJob(int currentJobId);

    @Override
    public native int getJobState(int jobId);

    @Override
    public native void setStatusMonitor(int jobId, WPrintPrinterStatusMonitor monitor);

    @Override
    public native int getStatus();

    @Override
    public native int startPrintJob(ConnectionParams connectionParams, wPrintJobParams jobParams, wPrintPrinterCapabilities capabilities);

    /**
     * These setters return void, so Java gets no status from them; only a Java exception raised by
     * the native side would reach the caller.
     */
    @Override
    public native void setDuplexMode(int duplexMode);

    @Override
    public native void setUserName(String userName);

    @Override
    public native void setJobName(String jobName);

    @Override
    public native void setPrinterName(String printerDetails);

    @Override
    public native void stopStatusMonitor(int monitorId);

    @Override
    public native int queryCapabilities(ConnectionParams params, wPrintPrinterCapabilities caps);

    @Override
    public native int getCapabilities(ConnectionParams params, wPrintPrinterCapabilities caps, wPrintCallbackParams status);

    @Override
    public native int initJobParams(ConnectionParams params, wPrintJobParams jobParams, wPrintPrinterCapabilities caps);

    @Override
    public native int checkJobParams(ConnectionParams params, wPrintJobParams jobParams, wPrintPrinterCapabilities caps);

    @Override
    public native int getFinalParams(ConnectionParams params, wPrintJobParams jobParams, wPrintPrinterCapabilities caps);

    @Override
    public native int openStatusMonitor(ConnectionParams params);

    @Override
    public native int registerPrinter(ConnectionParams params, wPrintPrinterCapabilities caps);

    @Override
    public native int queryPrinter(ConnectionParams params, wPrintPrinterCapabilities caps);

    @Override
    public native void setApplicationId(String applicationId);

    @Override
    public native void setDebugMode(int debugMode);

    @Override
    public native void setDefaultMediaSize(String mediaSizeName);

    @Override
    public native void setLocale(String locale);

    @Override
    public native void shutdown();
}
