/*
 * Action strings that identify the result intents coming back from the print service, one for each
 * kind of reply, all sharing one prefix. PrintResult.fromIntent compares an incoming action
 * against three of them to choose the result class: ACTION_PRINT_SERVICE_RETURN_ERROR,
 * ACTION_PRINT_SERVICE_RETURN_PRINTER_CAPABILITIES and
 * ACTION_PRINT_SERVICE_RETURN_PRINTER_CAPABILITIES_STATUS. Any other action listed here yields a
 * plain PrintResult.
 */
package com.hp.android.printplugin.support.constants;

public interface ConstantsActionReturn {
    public static final String ACTION_PRINT_SERVICE_RETURN_ACTIVE_DISCOVERY_DONE = "org.ralvino.intent.ACTION_RETURN_ACTIVE_DISCOVERY_DONE";
    public static final String ACTION_PRINT_SERVICE_RETURN_CANCEL_ALL_JOBS = "org.ralvino.intent.ACTION_RETURN_CANCEL_ALL_JOBS";
    public static final String ACTION_PRINT_SERVICE_RETURN_CANCEL_JOB = "org.ralvino.intent.ACTION_RETURN_CANCEL_JOB";
    public static final String ACTION_PRINT_SERVICE_RETURN_CANCEL_VALIDATE_DNS_SETTINGS = "org.ralvino.intent.ACTION_RETURN_CANCEL_VALIDATE_DNS_SETTINGS";
    public static final String ACTION_PRINT_SERVICE_RETURN_DEVICE_REMOVED = "org.ralvino.intent.ACTION_RETURN_DEVICE_REMOVED";
    public static final String ACTION_PRINT_SERVICE_RETURN_DEVICE_RESOLVED = "org.ralvino.intent.ACTION_RETURN_DEVICE_RESOLVED";
    public static final String ACTION_PRINT_SERVICE_RETURN_DNS_VALIDATION_IN_PROGRESS = "org.ralvino.intent.ACTION_RETURN_DNS_VALIDATION_IN_PROGRESS";
    /**
     * Matched by fromIntent to build an ErrorResult, whose getPrintError reads the print-error
     * extra.
     */
    public static final String ACTION_PRINT_SERVICE_RETURN_ERROR = "org.ralvino.intent.ACTION_RETURN_PRINT_ERROR";
    public static final String ACTION_PRINT_SERVICE_RETURN_FINAL_PARAMS = "org.ralvino.intent.ACTION_RETURN_FINAL_PARAMS";
    public static final String ACTION_PRINT_SERVICE_RETURN_GET_ALL_JOBS_STATUS = "org.ralvino.intent.ACTION_RETURN_GET_ALL_JOBS_STATUS";
    public static final String ACTION_PRINT_SERVICE_RETURN_GET_JOB_STATUS = "org.ralvino.intent.ACTION_RETURN_GET_JOB_STATUS";
    public static final String ACTION_PRINT_SERVICE_RETURN_GET_MEDIA_LIST = "org.ralvino.intent.ACTION_RETURN_GET_MEDIA_LIST";
    public static final String ACTION_PRINT_SERVICE_RETURN_GET_PRINTER_STATUS = "org.ralvino.intent.ACTION_RETURN_GET_PRINTER_STATUS";
    public static final String ACTION_PRINT_SERVICE_RETURN_GET_SUPPLIES_HANDLING_INTENT = "org.ralvino.intent.ACTION_RETURN_GET_SUPPLIES_HANDLING_INTENT";
    public static final String ACTION_PRINT_SERVICE_RETURN_NO_DNSSD_SERVICES = "org.ralvino.intent.ACTION_RETURN_NO_DNSSD_SERVICES";
    /**
     * Matched by fromIntent to build a CapabilitiesResult. fromIntent tests this before the status
     * constant, so if the two values were ever equal, status replies would never reach
     * PrinterStatusResult.
     */
    public static final String ACTION_PRINT_SERVICE_RETURN_PRINTER_CAPABILITIES = "org.ralvino.intent.ACTION_RETURN_PRINT_CAPABILITIES";
    /**
     * Matched by fromIntent to build a PrinterStatusResult, the only result for which isStatus is
     * true.
     */
    public static final String ACTION_PRINT_SERVICE_RETURN_PRINTER_CAPABILITIES_STATUS = "org.ralvino.intent.ACTION_RETURN_PRINT_CAPABILITIES_STATUS";
    public static final String ACTION_PRINT_SERVICE_RETURN_PRINTER_STARTED = "org.ralvino.intent.ACTION_RETURN_PRINT_STARTED";
    public static final String ACTION_PRINT_SERVICE_RETURN_PRINT_JOB_STATUS = "org.ralvino.intent.ACTION_RETURN_PRINT_JOB_STATUS";
    public static final String ACTION_PRINT_SERVICE_RETURN_RESUME_JOB = "org.ralvino.intent.ACTION_RETURN_RESUME_JOB";
    public static final String ACTION_PRINT_SERVICE_RETURN_STOP_DISCOVERY = "org.ralvino.intent.ACTION_RETURN_STOP_DEVICE_DISCOVERY";
    public static final String ACTION_PRINT_SERVICE_RETURN_STORE_CERTIFICATE = "org.ralvino.intent.ACTION_RETURN_STORE_CERTIFICATE";
    public static final String ACTION_PRINT_SERVICE_RETURN_VALIDATE_DNS_SETTINGS = "org.ralvino.intent.ACTION_RETURN_VALIDATE_DNS_SETTINGS";
    public static final String ACTION_PRINT_SERVICE_RETURN_VALIDATE_USER = "org.ralvino.intent.ACTION_RETURN_VALIDATE_USER";
}
