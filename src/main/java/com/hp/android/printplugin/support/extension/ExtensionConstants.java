/*
 * Intent actions, extra keys, analytics field names and package identifiers used to talk to an
 * extension service in the PRINT_PACKAGE package. Most actions are built by prefixing
 * PRINT_PACKAGE, so changing that one constant renames them along with EXTENSION_SERVICE_CLASS and
 * EXTENSION_PERMISSION. The few actions written out as literals start with the same text but would
 * not follow such a change.
 */
package com.hp.android.printplugin.support.extension;

/**
 * Contains constants for the connect plugin.
 */

public interface ExtensionConstants {

    String ACTION_RESTART_DISCOVERY =
            "hp.enterprise.print.intent.ACTION_RESTART_DISCOVERY";

    String ACTION_PRINTER_BUTTON_CLICKED =
            "hp.enterprise.print.intent.ACTION_PRINTER_BUTTON_CLICKED";

    String ENTERPRISE_DISABLE_ALL_USER_EDITABLE_SETTINGS_KEY =
            "Enterprise-Disable-All-User-Editable-Settings-Key";

    /**
     * Key used for getting the dns IP address list
     */
    String DNS_IP_ADDRESSES = "dns-ip-addressses";

    /**
     * Key used for getting the dns search domains
     */
    String DNS_SEARCH_DOMAINS = "dns-search-domains";


    //Analytics keys
    String ACTION_PRINT_BUTTON_CLICKED_ANALYTICS =
            "hp.enterprise.print.intent.ACTION_PRINT_BUTTON_CLICKED_ANALYTICS";

    String ACTION_SEND_ADDITIONAL_PRINT_ANALYTICS =
            "hp.enterprise.print.intent.ACTION_SEND_ADDITIONAL_PRINT_ANALYTICS";

    String ACTION_SEND_LIFECYCLE_ANALYTICS =
            "hp.enterprise.print.intent.ACTION_SEND_LIFECYCLE_ANALYTICS";

    String PRINTER_MODEL_NAME = "printer-model-name";
    String NUMBER_OF_PAGES = "number-of-pages";
    String NUMBER_OF_COPIES = "number-of-copies";
    String COLOR_JOB = "color-job";
    String DUPLEX = "duplex";
    String FILE_INPUT_SIZE = "file-input-size";
    String FILE_RENDER_SIZE = "file-render-size";
    String PRINT_JOB_PROCESS_TIME = "print-job-process-time";
    String PRINT_JOB_TOTAL_TIME = "print-job-total-time";
    String PRINT_QUEUE_TIME = "print-queue-time";
    String PSP_BOUNCE_EVENT = "psp-bounce-event";

    int LEVEL_ONE = 1;
    int LEVEL_TWO = 2;
    int LEVEL_THREE = 3;

    /**
     * The base for the service class, the permission, the package id and most actions;
     * PRINT_PACKAGE_ID is the same value under another name.
     */
    String PRINT_PACKAGE = "hp.enterprise.print";
    /**
     * Interface fields are implicitly public static final, so these concatenations are
     * compile-time constants and are inlined into every class that uses them. A class compiled
     * against an older PRINT_PACKAGE keeps the old string until it is recompiled.
     */
    String EXTENSION_SERVICE_CLASS = PRINT_PACKAGE + ".services.ExtensionService";
    String PRINT_PACKAGE_ID = PRINT_PACKAGE;
    /**
     * Derived from PRINT_PACKAGE_ID, so it changes with the package prefix.
     */
    String EXTENSION_PERMISSION = PRINT_PACKAGE_ID + ".extension.permission";
    String APP_DISPLAY_NAME = "HP JetAdvantage Connect";

    String ACTION_GET_EXTENSION_SERVICE =
            PRINT_PACKAGE + ".intent.ACTION_GET_EXTENSION_SERVICE"; // start service action intent
    String ACTION_GET_API_VERSION =
            PRINT_PACKAGE + ".intent.ACTION_GET_API_VERSION";

    // Intent actions
    String ACTION_SHOW_EXTENSION =
            PRINT_PACKAGE + ".intent.ACTION_SHOW_EXTENSION";
    String ACTION_HIDE_EXTENSION =
            PRINT_PACKAGE + ".intent.ACTION_HIDE_EXTENSION";
    String ACTION_RETURN_GET_API_VERSION =
            PRINT_PACKAGE + ".intent.ACTION_RETURN_GET_API_VERSION";

    /**
     * Key for the API version information
     */
    String API_VERSION_KEY = "api-version";

    /**
     * Key for the human readable name of the extension
     */
    String EXTENSION_DISPLAY_NAME_KEY = "extension-display-name";

    /**
     * Deprecated; existing references still compile but produce a warning.
     */
    @Deprecated
    String PRINTER_ID_KEY = "printer-id";

    /**
     * Key for the user name
     */
    String USERNAME_KEY = "username";

    /**
     * Key for the password
     */
    String PASSWORD_KEY = "password";

    // extension actions
    String ACTION_API_VERSION_INVALID =
            PRINT_PACKAGE + ".intent.ACTION_API_VERSION_INVALID";
    String ACTION_SET_SELECTED_PRINTER =
            PRINT_PACKAGE + ".intent.ACTION_SET_SELECTED_PRINTER";
    String ACTION_RETURN_SET_SELECTED_PRINTER =
            PRINT_PACKAGE + ".intent.ACTION_RETURN_SET_SELECTED_PRINTER";
    String ACTION_UNSELECT_PRINTER =
            PRINT_PACKAGE + ".intent.ACTION_UNSELECT_PRINTER";
    String ACTION_GET_APP_INFO =
            PRINT_PACKAGE + ".intent.ACTION_GET_APP_INFO";
    String ACTION_RETURN_GET_APP_INFO =
            PRINT_PACKAGE + ".intent.ACTION_RETURN_GET_APP_INFO";
    String ACTION_GET_CONFIG_SETTINGS =
            PRINT_PACKAGE + ".intent.ACTION_GET_CONFIG_SETTINGS";
    String ACTION_RETURN_GET_CONFIG_SETTINGS =
            PRINT_PACKAGE + ".intent.ACTION_RETURN_GET_CONFIG_SETTINGS";
    String ACTION_SET_CONFIG_SETTINGS =
            PRINT_PACKAGE + ".intent.ACTION_SET_CONFIG_SETTINGS";

    /**
     * Its value differs from ACTION_RESTART_DISCOVERY and from
     * ConstantsActions.ACTION_PRINT_SERVICE_START_DISCOVERY, so each of these names selects a
     * distinct intent.
     */
    String ACTION_START_DISCOVERY =
            PRINT_PACKAGE + ".intent.ACTION_START_DISCOVERY";
    String ACTION_CLEAR_DISCOVERY_RESULTS =
            PRINT_PACKAGE + ".intent.ACTION_CLEAR_DISCOVERY_RESULTS";
}
