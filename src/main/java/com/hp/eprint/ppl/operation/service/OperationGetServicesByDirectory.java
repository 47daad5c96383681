/*
 * Describes a bodiless GET at the search path for one directory id with a trailing slash and no
 * query string, e.g. id "3" gives "service/search/3/".
 */
package com.hp.eprint.ppl.operation.service;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

public class OperationGetServicesByDirectory implements OperationInfo {

    private String mDirectoryId;

    public OperationGetServicesByDirectory(String directoryId) {
        this.mDirectoryId = directoryId;
    }
    
    @Override
    public String getUrl() {
        return "service/search/" + mDirectoryId+ "/";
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
