/*
 * Runs the user-tag lifecycle against the remote service: request a tag, check its status, ask for
 * an activation code by e-mail, then activate with that code. Each method sends one operation
 * through the shared connector with the default headers from PplOperationBase. It then maps the
 * HTTP code and the envelope's service status to a boolean or a status enum. requestUserTag stores
 * a newly issued, not yet activated tag in the client info, and later calls send that tag as their
 * credential when no token is set.
 */
package com.hp.eprint.ppl.operation;

import android.util.Base64;

import com.hp.eprint.ppl.data.Response;
import com.hp.eprint.ppl.data.header.InfoType;
import com.hp.eprint.ppl.data.header.SeverityCode;
import com.hp.eprint.ppl.data.header.StatusCode;
import com.hp.eprint.ppl.operation.auth.OperationActivateUser;
import com.hp.eprint.ppl.operation.auth.OperationCheckUserTagStatus;
import com.hp.eprint.ppl.operation.auth.OperationRequestActivationCode;
import com.hp.eprint.ppl.operation.auth.OperationRequestUserTag;
import com.hp.eprint.ppl.response.UserTagActivationStatus;
import com.hp.eprint.ppl.response.UserTagStatus;
import com.hp.eprint.remote.Connector;
import com.hp.eprint.remote.OperationResponse;
import com.hp.eprint.remote.RemoteClientInfo;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationOperation extends PplOperationBase {
    public AuthenticationOperation(RemoteClientInfo clientInfo) {
        super(clientInfo);
    }

    public AuthenticationOperation(RemoteClientInfo clientInfo,
                                   Connector connector) {
        super(clientInfo, connector);
    }

    /**
     * True only for HTTP 201 with service status OK; any other code, a null response or a null
     * envelope gives false.
     */
    public boolean requestUserTag() {
        OperationResponse<Response> response = mConnector.doOperation(
                new OperationRequestUserTag(),
                getDefaultRequestParameters(), Response.class);

        boolean result = false;

        if (response != null
                && response.getEnvelope() != null
                && response.getCode() == 201
                && response.getEnvelope().getServiceStatusCode() == StatusCode.OK) {

            // Only a new tag that is not yet activated is saved into the client info, taken from
            // the envelope's info data.
            if (response.getEnvelope().getServiceInfoType() == InfoType.NEW_USERTAG_NOT_ACTIVATED) {
                mClientInfo.setUserTag(response.getEnvelope().getServiceInfoData());
            } else if (response.getEnvelope().getServiceInfoType() == InfoType.NEW_USERTAG_ACTIVATED) {
            }

            result = true;
        }

        return result;
    }

    /**
     * 200 with OK maps to VALID_ACTIVATED, and 401 with USERTAG_NOT_ACTIVATED maps to
     * VALID_NOT_ACTIVATED. Any other reply that has an envelope is INVALID, while a missing
     * response or envelope is UNKNOWN.
     */
    public UserTagStatus checkUserTagStatus() {
        UserTagStatus status;

        OperationResponse<Response> response = mConnector.doOperation(
                new OperationCheckUserTagStatus(),
                getDefaultRequestParameters(), Response.class);

        if (response != null
                && response.getEnvelope() != null) {
            if (response.getCode() == 200 && response.getEnvelope().getServiceStatusCode() == StatusCode.OK) {
                status = UserTagStatus.VALID_ACTIVATED;
            } else if (response.getCode() == 401
                    && response.getEnvelope().getServiceStatusCode() == StatusCode.USERTAG_NOT_ACTIVATED) {
                status = UserTagStatus.VALID_NOT_ACTIVATED;
            } else {
                status = UserTagStatus.INVALID;
            }
        } else {
            status = UserTagStatus.UNKNOWN;
        }

        return status;
    }

    /**
     * For 200 with OK the severity decides: INFORMATION means the tag is already activated, and
     * any other severity means activation can proceed. A 403 maps to INVALID_USERTAG or
     * DIFFERENT_TARGET_ACCOUNT by service status. Any other reply stays UNKNOWN, including a 403
     * with another status.
     */
    public UserTagActivationStatus requestActivationCode(String emailAddress) {
        UserTagActivationStatus status = UserTagActivationStatus.UNKNOWN;

        OperationResponse<Response> response = mConnector.doOperation(
                new OperationRequestActivationCode(emailAddress),
                getDefaultRequestParameters(), Response.class);

        if (response != null
                && response.getEnvelope() != null) {
            if (response.getCode() == 200 &&
                    response.getEnvelope().getServiceStatusCode() == StatusCode.OK) {
                status = response.getEnvelope().getServiceSeverityCode() ==
                        SeverityCode.INFORMATION ?
                        UserTagActivationStatus.ALREADY_ACTIVATED :
                        UserTagActivationStatus.READY_FOR_ACTIVATION;
            } else if (response.getCode() == 403) {
                if (response.getEnvelope().getServiceStatusCode() ==
                        StatusCode.OPERATION_NOT_ALLOWED) {
                    status = UserTagActivationStatus.INVALID_USERTAG;
                } else if (response.getEnvelope().getServiceStatusCode() ==
                        StatusCode.AUTHENTICATION_RESET) {
                    status = UserTagActivationStatus.DIFFERENT_TARGET_ACCOUNT;
                }
            }
        } else {
            status = UserTagActivationStatus.UNKNOWN;
        }

        return status;
    }

    /**
     * Sends Base64 of "usertag:code" as the Authorization value, replacing any default
     * Authorization header. For tag "abc" and code "123" it encodes "abc:123", without a line
     * break, which a header value cannot hold.
     */
    public UserTagActivationStatus activateUser(String activationCode) {
        UserTagActivationStatus status;

        String clearAuthentication = String.format("%s:%s",
                mClientInfo.getUserTag(), activationCode);

        String encodedAuthentication = Base64.encodeToString(clearAuthentication.getBytes(), Base64.NO_WRAP);

        Map<String, String> requestParameters = new HashMap<String, String>();
        // Copying the defaults into a fresh map keeps User-Agent, the language and API-version
        // headers and, when no token is set, the user-tag header alongside the new credential.
        requestParameters.putAll(getDefaultRequestParameters());
        requestParameters.put("Authorization", encodedAuthentication);

        OperationResponse<Response> response = mConnector.doOperation(
                new OperationActivateUser(), requestParameters, Response.class);

        // As with the other calls, a null response or envelope yields UNKNOWN.
        if (response == null || response.getEnvelope() == null) {
            status = UserTagActivationStatus.UNKNOWN;
        } else if (response.getCode() == 200
                && response.getEnvelope().getServiceStatusCode() == StatusCode.OK) {
            status = UserTagActivationStatus.SUCCESSFULLY_ACTIVATED;
        } else if (response.getCode() == 403
                && response.getEnvelope().getServiceStatusCode() ==
                StatusCode.OPERATION_NOT_ALLOWED) {
            status = UserTagActivationStatus.INVALID_USERTAG;
        } else {
            // Reached for any other code or status, including a 403 whose status is not
            // OPERATION_NOT_ALLOWED.
            status = UserTagActivationStatus.UNKNOWN;
        }

        return status;
    }
}
