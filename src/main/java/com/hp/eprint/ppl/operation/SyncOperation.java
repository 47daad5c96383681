/*
 * Requests sync data from the remote service with a no-argument sync operation and returns the
 * reply's Body, the container that the other operations read directory, job and service lists
 * from.
 */
package com.hp.eprint.ppl.operation;

import com.hp.eprint.ppl.data.Body;
import com.hp.eprint.ppl.data.Response;
import com.hp.eprint.ppl.operation.sync.OperationSyncData;
import com.hp.eprint.remote.Connector;
import com.hp.eprint.remote.OperationResponse;
import com.hp.eprint.remote.RemoteClientInfo;

public class SyncOperation extends PplOperationBase {
    public SyncOperation(RemoteClientInfo clientInfo) {
        super(clientInfo);
    }

    public SyncOperation(RemoteClientInfo clientInfo,
                         Connector connector) {
        super(clientInfo, connector);
    }

    /**
     * Never returns null. When offline, on a missing response, envelope or body, or on any code
     * other than 200, it returns a new empty Body, so callers cannot tell a failure from an empty
     * sync.
     */
    public Body sync() {
        Body body = null;

        if (!isConnectedAndAuthenticated()) {
            return new Body();
        }

        OperationResponse<Response> response = mConnector.doOperation(
                new OperationSyncData(),
                getDefaultRequestParameters(),
                Response.class);

        if (response == null ||
                response.getEnvelope() == null ||
                response.getEnvelope().getBody() == null ||
                response.getCode() != 200) {
            body = new Body();
        } else {
            body = response.getEnvelope().getBody();
        }

        return body;
    }
}
