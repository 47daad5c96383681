/*
 * Describes a GET request to the relative path "directory/" with no request body, for callers that
 * consume OperationInfo.
 */
package com.hp.eprint.ppl.operation.service;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

public class OperationGetDirectories implements OperationInfo {

    @Override
    public String getUrl() {
        return "directory/";
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public HttpEntity getEntity() {
        return null;
    }

}
