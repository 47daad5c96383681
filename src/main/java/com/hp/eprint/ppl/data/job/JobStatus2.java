/*
 * Lists job lifecycle states with their integer codes and maps a code back to a state through a
 * lookup filled when the class loads. It has no UNKNOWN constant, so fromCode returns null for any
 * code it does not list.
 */
package com.hp.eprint.ppl.data.job;

import android.util.SparseArray;

import java.util.EnumSet;

public enum JobStatus2 {
	// *******************************************************************************
	// Values
	// *******************************************************************************
	CREATED(1), IN_PROGRESS(2), PROCESSING(3), READY(4), COMPLETED(5), CANCELLED(
			10), DENIED(11), ABORTED(12), NOT_SUPPORTED(13), EXPIRED(
			14), CONNECTION_ERROR(99);

	// *******************************************************************************
	// Constants
	// *******************************************************************************
	private static final SparseArray<JobStatus2> valuesByCode = new SparseArray<JobStatus2>();

	// *******************************************************************************
	// Class methods
	// *******************************************************************************
	static {
		// Static initialisers run in textual order, so this runs after every constant exists and
		// after valuesByCode is assigned.
		for (JobStatus2 orientation : EnumSet.allOf(JobStatus2.class)) {
			valuesByCode.put(orientation.getCode(), orientation);
		}
	}

	public static JobStatus2 fromCode(int code) {
		// For example, 10 gives CANCELLED and 99 gives CONNECTION_ERROR, but 0, 6 or 100 give
		// null, so callers must check the result.
		return valuesByCode.get(code);
	}

	// *******************************************************************************
	// Properties
	// *******************************************************************************
	private int code;

	// *******************************************************************************
	// Constructor
	// *******************************************************************************
	private JobStatus2(int code) {
		this.code = code;
	}

	// *******************************************************************************
	// Getter/Setter
	// *******************************************************************************
	public int getCode() {
		return code;
	}

}
