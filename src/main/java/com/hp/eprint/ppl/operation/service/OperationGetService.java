/*
 * Describes a bodiless GET whose path joins the directory and service ids under "service/search/".
 */
package com.hp.eprint.ppl.operation.service;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

public class OperationGetService implements OperationInfo {

    private String mDirectoryId;
    
    private String mServiceId;
    
    public OperationGetService(String directoryId, String serviceId) {
        this.mDirectoryId = directoryId;
        this.mServiceId = serviceId;
    }
    
    @Override
    public String getUrl() {
        // For example, directory "3" and service "7" give "service/search/3/7"; a null id appears
        // as the text "null".
        return "service/search/" + mDirectoryId + "/" + mServiceId;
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
