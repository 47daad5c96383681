/*
 * Action strings for the request intents sent to the print service, using the same prefix as the
 * reply actions in ConstantsActionReturn. Actions are compared as plain strings, so two constants
 * with equal values cannot be told apart by a receiver.
 */
package com.hp.android.printplugin.support.constants;

public interface ConstantsActions {
    public static final String ACTION_PRINT_SERVICE_CANCEL_ALL_PRINT_JOBS = "org.ralvino.intent.ACTION_CANCEL_ALL_PRINT_JOBS";
    public static final String ACTION_PRINT_SERVICE_CANCEL_PRINT_JOB = "org.ralvino.intent.ACTION_CANCEL_PRINT_JOB";
    public static final String ACTION_PRINT_SERVICE_CANCEL_VALIDATE_DNS_SETTINGS = "org.ralvino.intent.ACTION_CANCEL_VALIDATE_DNS_SETTINGS";
    public static final String ACTION_PRINT_SERVICE_DISABLE_EXTENSION = "org.ralvino.intent.ACTION_DISABLE_EXTENSION";
    public static final String ACTION_PRINT_SERVICE_GET_ALL_JOBS_STATUS = "org.ralvino.intent.ACTION_GET_ALL_JOBS_STATUS";
    public static final String ACTION_PRINT_SERVICE_GET_BATCH_PRINTER_CAPABILTIES_STATUS = "org.ralvino.intent.ACTION_GET_BATCH_PRINT_OPTIONS_AND_STATUS";
    public static final String ACTION_PRINT_SERVICE_GET_FINAL_PRINT_SETTINGS = "org.ralvino.intent.ACTION_GET_FINAL_PRINT_SETTINGS";
    public static final String ACTION_PRINT_SERVICE_GET_JOB_STATUS = "org.ralvino.intent.ACTION_GET_JOB_STATUS";
    public static final String ACTION_PRINT_SERVICE_GET_MEDIA_LIST = "org.ralvino.intent.ACTION_GET_MEDIA_LIST";
    /**
     * Holds the same value as the deprecated ACTION_PRINT_SERVICE_GET_PRINTER_CAPABILTIES below.
     */
    public static final String ACTION_PRINT_SERVICE_GET_PRINTER_CAPABILITIES = "org.ralvino.intent.ACTION_GET_PRINT_OPTIONS";
    /**
     * Holds the same value as the deprecated ACTION_PRINT_SERVICE_GET_PRINTER_CAPABILTIES_STATUS
     * below.
     */
    public static final String ACTION_PRINT_SERVICE_GET_PRINTER_CAPABILITIES_STATUS = "org.ralvino.intent.ACTION_GET_PRINT_OPTIONS_AND_STATUS";

    /**
     * Deprecated alias with the same value as ACTION_PRINT_SERVICE_GET_PRINTER_CAPABILITIES, so
     * code still using it sends an identical action; removing it breaks compilation of any code
     * that still refers to it.
     */
    @Deprecated
    public static final String ACTION_PRINT_SERVICE_GET_PRINTER_CAPABILTIES = "org.ralvino.intent.ACTION_GET_PRINT_OPTIONS";
    /**
     * Deprecated alias with the same value as
     * ACTION_PRINT_SERVICE_GET_PRINTER_CAPABILITIES_STATUS, so both names produce the same
     * request.
     */
    @Deprecated
    public static final String ACTION_PRINT_SERVICE_GET_PRINTER_CAPABILTIES_STATUS = "org.ralvino.intent.ACTION_GET_PRINT_OPTIONS_AND_STATUS";

    public static final String ACTION_PRINT_SERVICE_GET_PRINTER_STATUS = "org.ralvino.intent.ACTION_GET_PRINTER_STATUS";
    public static final String ACTION_PRINT_SERVICE_GET_PRINT_SERVICE = "org.ralvino.intent.ACTION_GET_PRINT_SERVICE";
    public static final String ACTION_PRINT_SERVICE_GET_SUPPLIES_HANDLING_INTENT = "org.ralvino.intent.ACTION_GET_SUPPLIES_HANDLING_INTENT";
    public static final String ACTION_PRINT_SERVICE_IDENTIFY_PRINTER = "org.ralvino.intent.ACTION_IDENTIFY_PRINTER";
    public static final String ACTION_PRINT_SERVICE_PRINT = "org.ralvino.intent.ACTION_PRINT";
    public static final String ACTION_PRINT_SERVICE_REGISTER_STATUS_RECEIVER = "org.ralvino.intent.ACTION_REGISTER_STATUS_RECEIVER";
    public static final String ACTION_PRINT_SERVICE_RESUME_PRINT_JOB = "org.ralvino.intent.ACTION_RESUME_PRINT_JOB";
    public static final String ACTION_PRINT_SERVICE_START_DISCOVERY = "org.ralvino.intent.ACTION_START_DEVICE_DISCOVERY";
    public static final String ACTION_PRINT_SERVICE_START_MONITORING_PRINTER_STATUS = "org.ralvino.intent.ACTION_START_MONITORING_PRINTER_STATUS";
    public static final String ACTION_PRINT_SERVICE_STOP_DISCOVERY = "org.ralvino.intent.ACTION_STOP_DEVICE_DISCOVERY";
    public static final String ACTION_PRINT_SERVICE_STOP_MONITORING_PRINTER_STATUS = "org.ralvino.intent.ACTION_STOP_MONITORING_PRINTER_STATUS";
    public static final String ACTION_PRINT_SERVICE_STORE_CERTIFICATE = "org.ralvino.intent.ACTION_STORE_CERTIFICATE";
    public static final String ACTION_PRINT_SERVICE_UNREGISTER_STATUS_RECEIVER = "org.ralvino.intent.ACTION_UNREGISTER_STATUS_RECEIVER";
    public static final String ACTION_PRINT_SERVICE_VALIDATE_DNS_SETTINGS = "org.ralvino.intent.ACTION_VALIDATE_DNS_SETTINGS";
    public static final String ACTION_PRINT_SERVICE_VALIDATE_USER = "org.ralvino.intent.ACTION_VALIDATE_USER";
}
