/*
 * Holds the client account and the connector that a subclass's remote operations share. It lets a
 * subclass check, before sending, that the device is online and the account has a credential.
 * Subclasses add the default headers that each request carries.
 */
package com.hp.eprint.remote;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.NetworkConnectivity;

import java.util.Map;

/**
 * Base of the groups of remote operations sent for one client through one connector.
 */
public abstract class OperationBase {

    protected final RemoteClientInfo mClientInfo;
    protected final Connector mConnector;

    public OperationBase(RemoteClientInfo clientInfo, Connector connector) {
        mClientInfo = clientInfo;
        mConnector = connector;
    }

    /** The headers every operation of this service is sent with. */
    protected abstract Map<String, String> getDefaultRequestParameters();

    /**
     * True when the device is online and the client holds a credential: an OAuth token or a user
     * tag.
     */
    protected boolean isConnectedAndAuthenticated() {
        // Short-circuit order matters: a null client is caught first, and the network is only
        // queried once a non-empty token or user tag has been found.
        return mClientInfo != null
                && (notEmpty(mClientInfo.getToken()) || notEmpty(mClientInfo.getUserTag()))
                && NetworkConnectivity.isOnline(EprintApplication.getAppContext());
    }

    private static boolean notEmpty(String value) {
        return value != null && value.length() > 0;
    }
}
