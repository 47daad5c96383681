package com.hp.eprint.ppl.operation.auth;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

/**
 * Class to manage the operation of activating a user account.
 */
public class OperationActivateUser implements OperationInfo{

	/**
	 * The activation request carries no body, so the server relies only on the path and what the
	 * caller adds outside this class.
	 */
	@Override
	public String getUrl() {
		return "auth/activate/";
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.POST;
	}

	@Override
	public HttpEntity getEntity() {
		return null;
	}

}
