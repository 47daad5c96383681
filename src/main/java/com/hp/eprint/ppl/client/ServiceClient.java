/*
 * Client for the print location service. Every call builds auth headers from the inherited printer
 * field and, once canConnect passes, sends through the inherited connector. Any IOException is
 * logged as a warning and turned into a null or empty result. getDirectories and getServices wrap
 * send and copy the lists in the reply into fresh ones, while downloadDocument fetches raw graphic
 * bytes.
 */
package com.hp.eprint.ppl.client;

import android.location.Location;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.BaseHttpConnector;
import com.hp.eprint.client.ByteResponse;
import com.hp.eprint.client.CpgAuth;
import com.hp.eprint.client.HttpConnector;
import com.hp.eprint.client.Request;
import com.hp.eprint.client.Response2;
import com.hp.eprint.client.ServiceRequest;
import com.hp.eprint.ppl.client.servicerequest.DirectoryRequest;
import com.hp.eprint.ppl.client.servicerequest.GraphicRequest;
import com.hp.eprint.ppl.client.servicerequest.SearchParams;
import com.hp.eprint.ppl.client.servicerequest.SearchRequest;
import com.hp.eprint.ppl.data.Response;
import com.hp.eprint.ppl.data.directory.Directory;
import com.hp.eprint.ppl.data.service.Service;
import com.hp.eprint.utils.AppConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the print location service for its directories and services, and fetches their graphics,
 * for the given account (its OAuth token, or else its user tag).
 */
public class ServiceClient extends ServiceRequest {

    private static final String TAG = ServiceClient.class.getName();

    public ServiceClient(AuthAccount account) {
        this(account, new BaseHttpConnector() {
            @Override
            protected String getBaseUrl() {
                String url = AppConfig.getString(AppConfig.PPL_STACK_URL_KEY);
                // A slash is appended so relative request paths join onto the base: a value ending
                // in api becomes api/, and a missing setting stays null.
                return url == null || url.endsWith("/") ? url : url + "/";
            }
        });
    }

    public ServiceClient(AuthAccount account, HttpConnector connector) {
        super(account, connector);
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        String token = printer == null ? null : printer.getToken();
        // A non-empty OAuth token takes precedence; with no account, or a null or empty token, the
        // user tag header is sent instead, with an empty value when the tag is null.
        if (token != null && token.length() > 0) {
            // The token is sent with the PLAINTEXT method, and the signature comes from
            // CpgAuth.buildAuthHeader for the same account.
            headers.put("Authorization", "OAuth oauth_consumer_key=" + CpgAuth.getAppKey()
                    + ",oauth_signature_method=PLAINTEXT,oauth_token=" + token
                    + ",oauth_signature=" + CpgAuth.buildAuthHeader(printer));
        } else {
            String userTag = printer == null ? null : printer.getUserTag();
            headers.put("X-ePrint-UserTag", userTag != null ? userTag : "");
        }
        return headers;
    }

    public List<Directory> getDirectories() {
        // Never null: an empty list stands for no connection, a failed request or a reply without
        // directories.
        List<Directory> directories = new ArrayList<Directory>();
        Response response = send(new DirectoryRequest());
        if (response != null && response.getBody() != null && response.getBody().getDirectories() != null) {
            directories.addAll(response.getBody().getDirectories());
        }
        return directories;
    }

    /** Services near the location whose names hold the keywords; either may be null. */
    public List<Service> getServices(Location location, String keywords) {
        SearchParams params = new SearchParams();
        params.setLocation(location);
        params.setKeywords(keywords);
        return getServices(params);
    }

    /** Services near the location. */
    public List<Service> getServices(Location location) {
        return getServices(location, null);
    }

    private List<Service> getServices(SearchParams params) {
        // Same empty-list rule as getDirectories, here applied to the services in the search
        // reply.
        List<Service> services = new ArrayList<Service>();
        Response response = send(new SearchRequest(params));
        if (response != null && response.getBody() != null && response.getBody().getServices() != null) {
            services.addAll(response.getBody().getServices());
        }
        return services;
    }

    /** The graphic's bytes, or null when it could not be had. */
    public byte[] downloadDocument(GraphicRequest request) {
        if (!canConnect()) {
            return null;
        }
        try {
            ByteResponse response = connector.executeBytes(request, getHeaders());
            // Any status other than 200 yields null, as does a failed connection check; an
            // IOException is logged and also yields null.
            return response.getStatusCode() == HttpURLConnection.HTTP_OK ? response.getBody() : null;
        } catch (IOException e) {
            Logger.warning(TAG, "Could not download graphic: " + e.getMessage());
            return null;
        }
    }

    /** Sends a print location request and reads its reply; null when it could not be had. */
    public Response send(Request request) {
        if (!canConnect()) {
            return null;
        }
        try {
            // The status code is not inspected here: the parsed body is returned as the connector
            // produced it, and exceptions other than IOException propagate.
            Response2<Response> response = connector.executeAs(request, getHeaders(), Response.class);
            return response.getBody();
        } catch (IOException e) {
            Logger.warning(TAG, "Print location request failed: " + e.getMessage());
            return null;
        }
    }
}
