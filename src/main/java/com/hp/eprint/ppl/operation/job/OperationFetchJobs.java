package com.hp.eprint.ppl.operation.job;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

/**
 * Class to manage the operation to fetch the jobs.
 */
public class OperationFetchJobs implements OperationInfo {

	/**
	 * Listing jobs is a GET on the job root with no body.
	 */
	@Override
	public String getUrl() {
		return "job/";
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
