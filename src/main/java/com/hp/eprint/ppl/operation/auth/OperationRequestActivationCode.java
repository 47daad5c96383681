package com.hp.eprint.ppl.operation.auth;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

/**
 * Class to manage the operation to request a activation code.
 */
public class OperationRequestActivationCode implements OperationInfo{

	// Parameters to process the url.
	private Object[] mUrlParameters;
	
	/**
	 * Class constructor.
	 * 
	 * @param	emailAddress	E-mail of the user associated with the account to be activated.
	 */
	public OperationRequestActivationCode(String emailAddress)
	{
		// The single-element array matches the one "%s" in the URL template, so the caller can
		// format the path with it.
		mUrlParameters = new Object[1];
		mUrlParameters[0] = emailAddress;
	}
	
	@Override
	public String getUrl() {
		// The e-mail from the constructor goes in place of "%s".
		return String.format("auth/activate/%s", mUrlParameters);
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
