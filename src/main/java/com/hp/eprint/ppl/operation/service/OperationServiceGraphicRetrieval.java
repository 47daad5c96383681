/*
 * Describes a bodiless GET for "/service/graphic/" followed by the directory id and the cell
 * value, e.g. "/service/graphic/3/x".
 */
package com.hp.eprint.ppl.operation.service;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

public class OperationServiceGraphicRetrieval implements OperationInfo {

	private String mDirectoryId;
	private String mCell;
	
    public OperationServiceGraphicRetrieval(String directoryId, String cell) {
        this.mDirectoryId = directoryId;
        this.mCell=cell;
    }

	@Override
	public String getUrl() {
		// Unlike the other operations in this package, this path begins with a slash.
		return "/service/graphic/" + mDirectoryId +"/"+mCell;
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
