package com.hp.eprint.ppl.data.header;

import android.util.SparseArray;

/**
 * Lists info message kinds, each with the integer code that responses use, and maps codes back to
 * constants through a lookup filled once when the class loads. A code with no constant maps to
 * UNKNOWN, not null.
 */
public enum InfoType {
	// ***********************************************************************
	// *** Values
	// ***********************************************************************
	GENERAL(1), CLIENT_UPDATE_AVAILABLE(2), ERASE_CACHE(3), NEW_BASE_URL(4), NEW_USERTAG_ACTIVATED(
			10), NEW_USERTAG_NOT_ACTIVATED(11), PASSWORD_SET(12), RECOMMENDATION_REQUEST_USER(
			13), RECOMMENDATION_VALIDITY_DATE(14), UNKNOWN(-1);

	// ***********************************************************************
	// *** Constants
	// ***********************************************************************
	private static final SparseArray<InfoType> valuesByCode = new SparseArray<InfoType>();

	// ***********************************************************************
	// *** Class methods
	// ***********************************************************************
	static {
		// Static initialisers run in textual order, so this runs after the constants exist and
		// after valuesByCode is assigned; moving this block above the field would find the field
		// null. UNKNOWN is registered too, so code -1 also resolves directly.
		for (InfoType infoType : InfoType.values()) {
			valuesByCode.put(infoType.code, infoType);
		}
	}

	public static InfoType fromCode(int code) {
		InfoType infoType = valuesByCode.get(code);

		// SparseArray.get gives null for a key that was never put. For example, code 5 has no
		// constant and comes back as UNKNOWN, while 12 gives PASSWORD_SET.
		return infoType != null ? infoType : UNKNOWN;
	}

	// ***********************************************************************
	// *** Properties
	// ***********************************************************************
	private final int code;

	// ***********************************************************************
	// *** Constructor
	// ***********************************************************************
	private InfoType(int code) {
		this.code = code;
	}

	// ***********************************************************************
	// *** Getter/Setter
	// ***********************************************************************
	public int getCode() {
		return code;
	}
}
