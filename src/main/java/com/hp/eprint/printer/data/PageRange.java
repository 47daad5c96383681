/*
 * Classifies a page-range string as all pages, one page or several, and splits "from-to" strings
 * built by toRange back into their ends. Each kind supplies a summary string for Summarizable.
 */
package com.hp.eprint.printer.data;

import android.content.Context;

import com.hp.android.print.R;
import com.hp.android.print.job.prefs.Summarizable;

/**
 * PageRange Enum
 * 
 */
public enum PageRange implements Summarizable {

	ALL("all",R.string.cAllPages), SINGLE("single",R.string.cSinglePage), MULTI("multi",R.string.cMultiplePages);
	private static final String HYPHEN = "-";

	
	private String mValue;
	private int     mStringId;
	PageRange(String value, int stringId){
		mValue = value;
		mStringId = stringId;
	}

	public static PageRange fromString(String value) {
		if ( value == null )
			return null;
		if (value.equals(ALL.mValue)) {
			return ALL;
		} else {
			// Without a hyphen the value counts as one page. "3-3" also gives SINGLE, while "2-5"
			// gives MULTI.
			return value.contains(HYPHEN) ? (isSingleRange(value)?SINGLE:MULTI):SINGLE;
		}
	}

	@Override
	public String toString() {
		return mValue;
	}

	@Override
	public int getIconResourceID() {
		// No constant has an icon, so 0 is returned for all three.
		return 0;
	}

	@Override
	public String getSummary(Context ctx) {
		return ctx.getString(mStringId);
	}

	/**
	 * toRange(2, 5) gives "2-5", which getFromPage and getToPage split into "2" and "5".
	 */
	public static String toRange(int start, int end){
		return start+HYPHEN+end;
	}

	public static String getFromPage(String value) {
		return getPage(value, 0);
	}

	public static String getToPage(String value) {
		return getPage(value, 1);
	}

	private static String getPage(String value, int index) {
		PageRange pr = fromString(value);
		// ALL and null give null. A value such as "5" has no hyphen, so it is both the from and to page.
		if (pr == null || pr.equals(ALL))
			return null;
		String[] parts = value.split(HYPHEN);
		return parts[Math.min(index, parts.length - 1)];
	}

	private static boolean isSingleRange(String value){
		String[] parts = value.split(HYPHEN);
		return parts[0].equals(parts[1]);
	}	
}
