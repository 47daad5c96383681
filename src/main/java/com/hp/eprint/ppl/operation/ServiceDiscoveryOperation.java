/*
 * Looks up print directories and services on the remote service. It can fetch one service by
 * directory and service id, a list by location and/or keywords, the current state of given service
 * URIs, or a service's graphic as raw bytes. Each method checks isConnectedAndAuthenticated()
 * first, then sends one operation with the default headers from PplOperationBase. List methods
 * return an empty list when offline or when the reply lacks a body or list, while single-result
 * methods return null. None of these methods checks the HTTP status code.
 */
package com.hp.eprint.ppl.operation;

import android.location.Location;
import android.net.Uri;

import com.hp.android.print.utils.Log;
import com.hp.eprint.ppl.data.Response;
import com.hp.eprint.ppl.data.directory.Directory;
import com.hp.eprint.ppl.data.service.Service;
import com.hp.eprint.ppl.operation.service.OperationGetDirectories;
import com.hp.eprint.ppl.operation.service.OperationGetService;
import com.hp.eprint.ppl.operation.service.OperationGetServices;
import com.hp.eprint.ppl.operation.service.OperationServiceGraphicRetrieval;
import com.hp.eprint.ppl.operation.service.ServiceSearchInfo;
import com.hp.eprint.ppl.operation.sync.OperationSyncData;
import com.hp.eprint.remote.Connector;
import com.hp.eprint.remote.OperationResponse;
import com.hp.eprint.remote.RemoteClientInfo;
import com.hp.eprint.remote.StreamResponse;

import java.util.ArrayList;
import java.util.List;

public class ServiceDiscoveryOperation extends PplOperationBase {
    private static final String TAG = ServiceDiscoveryOperation.class.getName();

    public ServiceDiscoveryOperation(RemoteClientInfo clientInfo) {
        super(clientInfo);
    }

    public ServiceDiscoveryOperation(RemoteClientInfo clientInfo,
                                     Connector connector) {
        super(clientInfo, connector);
    }

    /**
     * Logs at debug level when offline and at warning level when the reply is incomplete, so the
     * log tells the two empty results apart.
     */
    public List<Directory> getDirectories() {
        List<Directory> directories = new ArrayList<Directory>();

        if (!isConnectedAndAuthenticated()) {
            Log.d(TAG, "Returning no directories. The user is not connected or activated");
        } else {
            OperationResponse<Response> responseDirectories = mConnector.doOperation(
                    new OperationGetDirectories(),
                    getDefaultRequestParameters(),
                    Response.class);

            if (responseDirectories == null ||
                    responseDirectories.getEnvelope() == null ||
                    responseDirectories.getEnvelope().getBody() == null ||
                    responseDirectories.getEnvelope().getBody().getDirectories() == null) {
                Log.w(TAG, "Returning no directories. Some sort of error happened");
            } else {
                directories.addAll(responseDirectories.getEnvelope().getBody().getDirectories());
                Log.d(TAG, "Returning " + directories.size() + " directories");
            }
        }

        return directories;
    }

    /**
     * Splits the URI into a directory id and a service id with Service's static helpers, then
     * delegates to the two-id overload.
     */
    public Service getService(Uri uri) {
        return getService(Service.getDirectoryId(uri), Service.getId(uri));
    }

    /**
     * Returns the first service in the reply, or null when offline or when the body has no
     * services.
     */
    public Service getService(String directoryId, String serviceId) {
        if (!isConnectedAndAuthenticated()) {
            return null;
        }

        OperationResponse<Response> response = mConnector.doOperation(
                new OperationGetService(directoryId, serviceId),
                getDefaultRequestParameters(),
                Response.class);

        if (response == null ||
                response.getEnvelope() == null ||
                response.getEnvelope().getBody() == null ||
                response.getEnvelope().getBody().getServices() == null ||
                response.getEnvelope().getBody().getServices().size() == 0) {
            return null;
        } else {
            return response.getEnvelope().getBody().getServices().get(0);
        }
    }

    /**
     * The one-argument overloads pass null for the other criterion, so the search carries only a
     * location or only keywords.
     */
    public List<Service> getServices(Location location) {
        return getServices(location, null);
    }

    public List<Service> getServices(String keywords) {
        return getServices(null, keywords);
    }

    public List<Service> getServices(Location location, String keywords) {
        List<Service> services = new ArrayList<Service>();

        if (!isConnectedAndAuthenticated()) {
            Log.d(TAG, "Returning no services. The user is not connected or activated");
        } else {
            // Both criteria go into one ServiceSearchInfo, and either may be null, as the
            // overloads above pass.
            ServiceSearchInfo searchInfo = new ServiceSearchInfo();
            searchInfo.setLocation(location);
            searchInfo.setKeywords(keywords);

            OperationResponse<Response> response = mConnector.doOperation(
                    new OperationGetServices(searchInfo),
                    getDefaultRequestParameters(),
                    Response.class);

            if (response == null ||
                    response.getEnvelope() == null ||
                    response.getEnvelope().getBody() == null ||
                    response.getEnvelope().getBody().getServices() == null) {
                Log.w(TAG, "Returning no services. Some sort of error happened");
            } else {
                services.addAll(response.getEnvelope().getBody().getServices());
                Log.d(TAG, "Returning " + services.size() + " services");
            }
        }

        return services;
    }

    /**
     * Sends the given URIs through a sync operation and returns whatever services the reply lists,
     * without matching them against the URIs passed in.
     */
    public List<Service> getSynchronizedServices(List<Uri> services) {
        List<Service> result = new ArrayList<Service>();

        if (!isConnectedAndAuthenticated()) {
            Log.d(TAG, "Returning no services. The user is not connected or activated");
        } else {

            OperationSyncData sync = new OperationSyncData(services);
            OperationResponse<Response> response = mConnector.doOperation(sync,
                    getDefaultRequestParameters(),
                    Response.class);

            if (response == null ||
                    response.getEnvelope() == null ||
                    response.getEnvelope().getBody() == null ||
                    response.getEnvelope().getBody().getServices() == null) {
                Log.w(TAG, "Returning no services. Some sort of error happened");
            } else {
                result.addAll(response.getEnvelope().getBody().getServices());
                Log.d(TAG, "Returning " + result.size() + " services");
            }
        }

        return result;
    }

    /**
     * Returns the raw bytes of the stream reply, or null when offline or when there is no response
     * or content. It uses the connector's stream overload, which takes no response class.
     */
    public byte[] retrieveServiceGraphics(OperationServiceGraphicRetrieval op) {
        byte[] data = null;
        if (isConnectedAndAuthenticated()) {
            StreamResponse response = mConnector.doOperation(
                    op,
                    getDefaultRequestParameters());
            if (response != null && response.getEnvelope() != null) {
                data = response.getEnvelope();
            }
        }
        return data;
    }
}
