/*
 * Describes the GET request for the sync endpoint: getUrl builds the relative path, optionally
 * narrowed to the given service URIs, and getMethod and getEntity report a GET with no body.
 */
package com.hp.eprint.ppl.operation.sync;

import android.net.Uri;

import com.hp.eprint.ppl.data.service.Service;
import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import java.util.List;

import org.apache.http.HttpEntity;

/**
 * GET operation sync
 *   Args: services - Comma separated services (Optional)
 */
public class OperationSyncData implements OperationInfo {
	
	private List<Uri> services = null;
	
    public OperationSyncData() {
		super();
	}

	public OperationSyncData(List<Uri> services) {
		super();
		this.services = services;
	}

	@Override
	public String getUrl() {
		StringBuffer url = new StringBuffer("sync/");

		// A null or empty list leaves the path as "sync/". Otherwise each URI's dashed name is
		// followed by a comma and the last comma is deleted, so two services give
		// "sync/?services=a,b".
		if((services != null) && (!services.isEmpty())) {
			url.append("?services=");
			for(Uri uri : services) {
				url.append(Service.getDashedDirectoryService(uri));
				url.append(',');
			}
			url.deleteCharAt(url.lastIndexOf(","));
		}

		return url.toString();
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
