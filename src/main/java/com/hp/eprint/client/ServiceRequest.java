/*
 * Base for requests made on behalf of a printer account. It holds the account and connector that
 * subclasses use and leaves header building to them. canConnect passes only when the application
 * context reports a network and the account is non-null and reports itself ready.
 */
package com.hp.eprint.client;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.NetworkConnectivity;

import java.util.Map;

/**
 * Class implements some basic stuff that is common for all requests
 */
public abstract class ServiceRequest {

    protected static final String USER_AGENT = "User-Agent";

    protected final AuthAccount printer;
    protected final HttpConnector connector;

    public ServiceRequest(AuthAccount printer, HttpConnector connector) {
        this.printer = printer;
        this.connector = connector;
    }

    protected static boolean isNetworkAvailable() {
        return NetworkConnectivity.isOnline(EprintApplication.getAppContext());
    }

    protected abstract Map<String, String> getHeaders();

    protected boolean canConnect() {
        return isNetworkAvailable() && isPrinterReady();
    }

    protected boolean isPrinterReady() {
        return printer != null && printer.isReady();
    }
}
