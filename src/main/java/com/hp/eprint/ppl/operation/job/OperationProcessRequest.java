package com.hp.eprint.ppl.operation.job;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

/**
 * Class to manage the operation of checking the process request of a job.
 */
public class OperationProcessRequest implements OperationInfo {

	// Job identifier.
	private String mId;
	
	/**
	 * Class constructor.
	 * 
	 * @param	jobId	Identifier of the job that its process request will be checked.
	 */
	public OperationProcessRequest(String jobId) {

		mId = jobId;
	}

	@Override
	public String getUrl() {
		// The process state of a job lives under "job/process/" rather than directly under the job
		// path.
		return "job/process/" + mId;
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
