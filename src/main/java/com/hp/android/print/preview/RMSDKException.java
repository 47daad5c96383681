package com.hp.android.print.preview;

/**
 * The SDK threw an exception, carrying the SDK error and its argument.
 */
public class RMSDKException extends RuntimeException {

	private static final long serialVersionUID = -2994157894539571030L;
	protected String error; 
	protected String arg;
	
	public RMSDKException() {
		super(); // not needed for default, but to state intention
	}

	public RMSDKException(String error, String arg) {
		this();
		this.error = error;
		this.arg = arg;
	}

	public RMSDKException(Throwable throwable) {
		super(throwable);
	}

	public RMSDKException(String error, String arg, Throwable throwable) {
		// The cause is set through the Throwable constructor, then error and arg are filled in.
		this(throwable);
		this.error = error;
		this.arg = arg;
	}
	
	/**
	 * Generate a nice message for printing
	 */
	public String getMessage() {
		// Always replaces the cause's message. A null error or arg is appended as the text "null".
		StringBuffer sb = new StringBuffer();
		sb.append("RMSDK Error: ");
		sb.append(error);		
		sb.append(", arg = ");
		sb.append(arg);
		return sb.toString();
	}
	
	public String getError() {
	    return error;
	}
	
	public String getArg() {
	    return arg;
	}
}
