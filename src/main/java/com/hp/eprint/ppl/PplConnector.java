package com.hp.eprint.ppl;

import com.hp.eprint.remote.HttpConnector;
import com.hp.eprint.utils.Config;

/**
 * HP Cloud Printing REST protocol
 */
public class PplConnector extends HttpConnector {

    /** Define the URL for send request */
    private static String BASE_URL = Config.get( "PPL_STACK_URL" );

    static {
        // Appends a trailing slash when missing, so relative paths can be joined onto the base URL
        // directly. A null config value would throw here during class initialisation.
        BASE_URL = (BASE_URL.endsWith("/")) ? BASE_URL : BASE_URL + "/";
    }

    protected String getBaseUrl() {
        return PplConnector.BASE_URL;
    }

}
