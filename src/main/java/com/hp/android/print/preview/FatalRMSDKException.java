package com.hp.android.print.preview;

/**
 * Something has gone wrong in the SDK, and we're in unrecoverable territory.
 */
public class FatalRMSDKException extends RMSDKException {

	private static final long serialVersionUID = -6035451593481656227L;

	public FatalRMSDKException() {
		super();
	}

	/**
	 * Carries the SDK error and argument, optionally with a cause; getMessage reports them the
	 * same way as RMSDKException.
	 */
	public FatalRMSDKException(String error, String arg,  Throwable exc) {
		super(error, arg, exc);
	}

	public FatalRMSDKException(String error, String arg) {
		super(error, arg);
	}
	
	public FatalRMSDKException(Throwable exc) {
		super(exc);
	}
}
