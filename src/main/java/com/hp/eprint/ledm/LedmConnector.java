package com.hp.eprint.ledm;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AbstractHttpConnector;
import com.hp.eprint.utils.AppConfig;

/**
 * HttpConnector implementation for communication with the Printer.
 */
public class LedmConnector extends AbstractHttpConnector {

    private static final String TAG = LedmConnector.class.getName();

    /**
     * Base URL of the printer this instance communicates with.
     */
    private String baseUrl = null;

    public LedmConnector(final String sPrinterAddress) {
        Logger.info(TAG, "::LedmConnector");

        // The printer is reached on its web services port (setting LEDM_PORT, 8080) over plain http.
        String sAuthority = sPrinterAddress + ":" + AppConfig.getString(AppConfig.LEDM_PORT_KEY);
        baseUrl = "http://" + sAuthority;
        Logger.info(TAG, "Base URL: " + baseUrl);
    }

    @Override
    protected String getBaseUrl() {
        return baseUrl;
    }
}
