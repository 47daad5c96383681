package com.hp.mobileprint.common;

/**
 * Checked exception carrying a message and, optionally, a cause.
 */
public class UriException extends Exception
{
	// Constructs a new UriException with the current stack trace and the specified detail message. The cause is not initialized.
	public UriException(String detailedMessage)
	{
		super(detailedMessage);
	}
	
	// Constructs a new exception with the specified detail message and cause.
	public UriException(String detailedMessage, Throwable thr)
	{
		super(detailedMessage, thr);
	}

}
