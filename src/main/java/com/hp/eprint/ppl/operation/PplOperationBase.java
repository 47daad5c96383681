/*
 * Base class for the remote operations, supplying the default connector and the shared request
 * headers. getDefaultRequestParameters builds a fresh header map from the client info on each
 * call. A token selects an OAuth-style Authorization header; otherwise the stored user tag goes in
 * its own header. User-Agent, language and API-version headers are added alongside.
 */
package com.hp.eprint.ppl.operation;

import com.hp.eprint.ppl.PplConnector;
import com.hp.eprint.remote.AuthenticationHelper;
import com.hp.eprint.remote.Connector;
import com.hp.eprint.remote.OperationBase;
import com.hp.eprint.remote.RemoteClientInfo;

import java.util.HashMap;
import java.util.Map;

public abstract class PplOperationBase extends OperationBase {
    /**
     * Uses a new PplConnector when the caller supplies none; the two-argument constructor accepts
     * any other Connector.
     */
    public PplOperationBase(RemoteClientInfo clientInfo) {
        this(clientInfo, new PplConnector());
    }

    public PplOperationBase(RemoteClientInfo clientInfo,
                            Connector connector) {
        super(clientInfo, connector);
    }

    @Override
    protected Map<String, String> getDefaultRequestParameters() {
        Map<String, String> requestParameters = new HashMap<String, String>();

        // A null or empty token falls back to the user-tag header, which carries an empty string
        // when no tag is stored yet; the two credentials are never both set here.
        if (mClientInfo.getToken() != null && mClientInfo.getToken().length() > 0) {
            requestParameters.put("Authorization", getCloudAuthorizationHeader());
        } else {
            requestParameters.put("X-ePrint-UserTag",
                    mClientInfo.getUserTag() != null ? mClientInfo.getUserTag() : "");
        }

        // Missing fields become empty strings, so all five slots are always filled. For example,
        // app "A", model "M", OS "9", pin "P" and version "1.0" give "A/M;9/P/1.0".
        requestParameters.put("User-Agent",
                String.format("%s/%s;%s/%s/%s",
                        mClientInfo.getAppId() != null ? mClientInfo.getAppId() : "",
                        mClientInfo.getMakeAndModel() != null ? mClientInfo.getMakeAndModel() : "",
                        mClientInfo.getOsVersion() != null ? mClientInfo.getOsVersion() : "",
                        mClientInfo.getPin() != null ? mClientInfo.getPin() : "",
                        mClientInfo.getVersion() != null ? mClientInfo.getVersion() : ""));

        // Values that are null, empty or only whitespace are left out rather than sent empty.
        if (mClientInfo.getLanguage() != null && mClientInfo.getLanguage().trim().length() > 0) {
            requestParameters.put("Accept-Language", mClientInfo.getLanguage());
        }

        if (mClientInfo.getApiVersion() != null && mClientInfo.getApiVersion().trim().length() > 0) {
            requestParameters.put("X-ePrint-ApiVersion", mClientInfo.getApiVersion());
        }

        return requestParameters;
    }

    /**
     * Builds "OAuth
     * oauth_consumer_key=<key>,oauth_signature_method=PLAINTEXT,oauth_token=<token>,oauth_signature=<signature>"
     * with no spaces after the commas; the key and signature come from AuthenticationHelper.
     */
    private String getCloudAuthorizationHeader() {
        StringBuilder oauthHeaderBuilder = new StringBuilder();
        oauthHeaderBuilder.append("OAuth ")
                .append("oauth_consumer_key=")
                .append(AuthenticationHelper.getConsumerKey())
                .append(",")
                .append("oauth_signature_method=")
                .append("PLAINTEXT,")
                .append("oauth_token=")
                .append(mClientInfo.getToken())
                .append(",")
                .append("oauth_signature=")
                .append(AuthenticationHelper.getAuthorizationSignature(mClientInfo));

        return oauthHeaderBuilder.toString();
    }
}
