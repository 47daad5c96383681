package com.hp.mobileprint.cloud.eprint.job;

/**
 * A checked exception for cloud print failures; the constructors only forward to Exception.
 */
public class CloudException extends Exception{
	/**
	 * A fixed serialVersionUID keeps the serialized form compatible as long as the fields do not
	 * change.
	 */
	private static final long serialVersionUID = 522856813968909582L;

	/**
	 * Constructs a {@code CloudException} with no
	 * detail message.
	 */
	public CloudException() {
		super();
	}

	/**
	 * 
	 * Constructs an {@code CloudException} with the
	 * specified detail message, which is saved for later retrieval
	 * by the {@link #getMessage()} method.
	 * 
	 * @param	message   the detail message.
	 */
	public CloudException(String message) {
		super(message);
	}

	/**
	 * 
	 * Constructs an {@code CloudException} with the
	 * specified cause, which is saved for later retrieval
	 * by the {@link #getCause()} method.
	 * 
	 * @param	cause   the cause.
	 */
	public CloudException(Throwable cause) {
		super(cause);
	}

	/**
	 * 
	 * Constructs an {@code CloudException} with the
	 * specified detail message  and cause.
	 * 
	 * @param	message   the detail message.
	 * @param	cause     the cause.
	 * 
	 */
	public CloudException(String message, Throwable cause) {
		super(message, cause);
	}	

}
