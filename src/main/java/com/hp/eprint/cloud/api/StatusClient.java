package com.hp.eprint.cloud.api;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.ByteResponse;
import com.hp.eprint.cloud.service.resources.ResourceFetchRequest;

import java.io.IOException;
import java.net.HttpURLConnection;

/** Provides various requests for service status */
public class StatusClient extends AuthenticatedClient {

    /**
     * This is an instance field, unlike the static TAG in the other clients.
     */
    private String TAG = StatusClient.class.getName();

    public StatusClient(AuthAccount account) {
        super(account);
    }

    /**
     * Sends a version resource fetch request.<br/>
     * To check availability of the service.
     *
     * @return HTTP status code if request executed successfully, {@link java.net.HttpURLConnection#HTTP_NOT_FOUND} otherwise
     */
    public int getVersionStatus() {
        ByteResponse response = null;

        try {
            // Any IOException leaves response null, which is reported as 404.
            ResourceFetchRequest request = new ResourceFetchRequest("/version/");
            response = connector.executeBytes(request, getHeaders());
        } catch (IOException e) {
            Logger.warning(TAG, "IO Exception :: " + e.getMessage());
        }

        return response == null ? HttpURLConnection.HTTP_NOT_FOUND : response.getStatusCode();
    }

}
