package com.hp.eprint.ppl.operation.job;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

/**
 * Class to manage the operation to cancel a job.
 */
public class OperationCancelJob implements OperationInfo {

	// Job identifier.
	private String mId;
	
	/**
	 * Class constructor.
	 * 
	 * @param	id	Job identifier.
	 */
	public OperationCancelJob(String id)
	{
		mId = id;
	}
	
	@Override
	public String getUrl() {
		// The identifier is appended as given; a null identifier yields "job/null".
		return "job/" + mId;
	}

	@Override
	public HttpMethod getMethod() {
		// Cancelling is a DELETE on the same path that monitoring reads with GET.
		return HttpMethod.DELETE;
	}

	@Override
	public HttpEntity getEntity() {
		return null;
	}

}
