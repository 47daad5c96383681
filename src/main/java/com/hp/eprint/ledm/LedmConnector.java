package com.hp.eprint.ledm;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AbstractHttpConnector;

/**
 * HttpConnector implementation for communication with the Printer.
 */
public class LedmConnector extends AbstractHttpConnector {

    private static final String TAG = LedmConnector.class.getName();

    /**
     * Static, so every new instance replaces the base URL used by all instances.
     */
    private static String baseUrl = null;

    public LedmConnector(final String sPrinterAddress) {
        Logger.info(TAG, "::LedmConnector");

        // The printer is always reached on port 8080 over plain http.
        String sAuthority = sPrinterAddress + ":8080";
        baseUrl = "http://" + sAuthority;
        Logger.info(TAG, "Base URL: " + baseUrl);
    }

    @Override
    protected String getBaseUrl() {
        return baseUrl;
    }
}
