package com.hp.eprint.ppl.data.header;

import android.util.SparseArray;

/**
 * Lists severity levels with their integer codes and converts a received code to a constant
 * through a lookup built once at class load, falling back to UNKNOWN for any code it does not
 * list.
 */
public enum SeverityCode {
	// ***********************************************************************
	// *** Values
	// ***********************************************************************
	NOT_RELEVANT(0), INFORMATION(1), WARNING(2), FATAL(3), UNKNOWN(-1);

	// ***********************************************************************
	// *** Constants
	// ***********************************************************************
	private static final SparseArray<SeverityCode> valuesByCode = new SparseArray<SeverityCode>();

	// ***********************************************************************
	// *** Class methods
	// ***********************************************************************
	static {
		// valuesByCode is declared above this block, so it is already assigned when the loop runs.
		// Each code is distinct, so no entry overwrites another.
		for (SeverityCode severityCode : SeverityCode.values()) {
			valuesByCode.put(severityCode.code, severityCode);
		}
	}

	public static SeverityCode fromCode(int code) {
		SeverityCode severityCode = valuesByCode.get(code);

		// For example, code 2 gives WARNING, while 7, or any negative number other than -1, gives
		// UNKNOWN.
		return severityCode != null ? severityCode : UNKNOWN;
	}

	// ***********************************************************************
	// *** Properties
	// ***********************************************************************
	private final int code;

	// ***********************************************************************
	// *** Constructor
	// ***********************************************************************
	private SeverityCode(int code) {
		this.code = code;
	}

	// ***********************************************************************
	// *** Getter/Setter
	// ***********************************************************************
	public int getCode() {
		return code;
	}
}
