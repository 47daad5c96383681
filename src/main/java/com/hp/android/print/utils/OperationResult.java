/*
 * Carries the outcome of an operation as an integer status plus at most one payload, a result
 * value or a Throwable, with the constructors leaving the other one null. Results are compared on
 * all three fields, so two results with the same status and equal payloads are interchangeable as
 * map keys.
 */
package com.hp.android.print.utils;

import android.support.annotation.NonNull;

import java.util.Locale;

public class OperationResult {
	private int status;
	private Object value;
	private Throwable error;

	public OperationResult(int status) {
		super();
		this.status = status;
		this.value = null;
		this.error = null;
	}
	
	public OperationResult(int status, @NonNull Object value) {
		super();
		this.status = status;
		this.value = value;
		this.error = null;
	}

	public OperationResult(int status, @NonNull Throwable error) {
		super();
		this.status = status;
		this.value = null;
		this.error = error;
	}

	public int getStatus() {
		return this.status;
	}

	/**
	 * The cast is unchecked, so a wrong T fails with a ClassCastException only where the caller
	 * uses the returned value.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue() {
		return (T) this.value;
	}
	
	public Throwable getError() {
		return this.error;
	}
	
    private static boolean objectsEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OperationResult
                && ((OperationResult) other).status == status
                && objectsEqual(((OperationResult) other).value, value)
                && objectsEqual(((OperationResult) other).error, error);
    }
    
    @Override
    public int hashCode() {
    	// XORs the same three fields that equals compares, so equal results always get equal
    	// hashes; a null payload counts as 0.
    	return ((value == null) ? 0 : value.hashCode()) ^ status ^ ((error == null) ? 0 : error.hashCode());
    }
    
    @Override
    public String toString() {
    	return String.format(Locale.ROOT, "%s (Status: %d, Value: %s, Error: %s)", super.toString(), this.status, this.value != null ? this.value : "null", this.error != null ? this.error : "null");
    }

}
