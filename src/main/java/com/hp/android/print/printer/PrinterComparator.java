package com.hp.android.print.printer;

import android.os.Bundle;

import com.hp.android.print.utils.IntentUtils;

import java.util.Comparator;

/**
 * Sorts printer bundles by score descending, then by model name ascending.
 */
public class PrinterComparator implements Comparator<Bundle>{

	private static final String EMPTY_STRING = "";
	/**
	 * Category values are multiples of 10 and status values at most 3, so category always outranks
	 * status. Example: local offline 41 beats cloud online 23.
	 */
	private static final int CATEGORY_FACTOR = 10;
	private static final int STATUS_FACTOR = 1;
	/**
	 * Wi-Fi P2P scores one category step below other local printers: 30.
	 */
	private static final int CLOUD_VALUE = 20, PPL_VALUE = 10, LOCAL_VALUE = 40, WIFIP2P_VALUE = (LOCAL_VALUE - CATEGORY_FACTOR);
	private static final int ONLINE_VALUE = 3, BUSY_VALUE = 2, OFFLINE_VALUE = 1;

	private int getIntValue(Bundle b){
		int ret = 0;

		if (IntentUtils.isCategory(b, "com.hpeprint.intent.category.LOCAL")){
			if (IntentUtils.isSubCategory(b, "com.hpeprint.intent.category.WIFIP2P"))
				ret += WIFIP2P_VALUE;
			else
				ret += LOCAL_VALUE;
		}
		else if (IntentUtils.isCategory(b, "com.hpeprint.intent.category.CLOUD")){
			ret += CLOUD_VALUE;
		}
		else if (IntentUtils.isCategory(b, "com.hpeprint.intent.category.PPL")){
			ret += PPL_VALUE;
		}

		String status = b.getString("com.hpeprint.intent.extra.PRINTER_STATUS");
		// A bundle without a status throws here; an unknown status adds nothing.
		if (status.equals(PrinterStatus.ONLINE.toString())){
			ret += ONLINE_VALUE;
		}
		else if (status.equals(PrinterStatus.BUSY.toString())){
			ret += BUSY_VALUE;
		}
		else if (status.equals(PrinterStatus.OFFLINE.toString())){
			ret += OFFLINE_VALUE;
		}
		return ret;
	}

	@Override
	public int compare(Bundle lhs, Bundle rhs) {
		String lhsName = lhs.getString("org.ralvino.intent.extra.PRINTER_MODEL", EMPTY_STRING);
		String rhsName = rhs.getString("org.ralvino.intent.extra.PRINTER_MODEL", EMPTY_STRING);
		int lhsValue = getIntValue(lhs);
		int rhsValue = getIntValue(rhs);
		return (lhsValue > rhsValue ) ? -1 : 
			(lhsValue < rhsValue) ? +1 : 
				lhsName.compareTo(rhsName);
	}

	//Compares two printers and returns true iff they are the same, so there is no need to insert in List, and one of them can me dismissed
	//Current method cares about category. I wonder if we'll have to care only about name
	public static boolean equals(Bundle lhs, Bundle rhs){
		boolean ret = false;
		String lhsCategory = lhs.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
		String rhsCategory = rhs.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
		
		// A missing category throws here.
		if (lhsCategory.equals(rhsCategory)){//If they are not the same category, they are different printers
			String lhsId = null, rhsId = null, lhsName = EMPTY_STRING, rhsName = EMPTY_STRING;
			
			if (lhsCategory.equals("com.hpeprint.intent.category.LOCAL")){
				lhsId = lhs.getString("org.ralvino.intent.extra.PRINTER_NET_NAME", EMPTY_STRING);
				rhsId = rhs.getString("org.ralvino.intent.extra.PRINTER_NET_NAME", EMPTY_STRING);
				lhsName = lhs.getString("org.ralvino.intent.extra.PRINTER_MODEL", EMPTY_STRING);
				rhsName = rhs.getString("org.ralvino.intent.extra.PRINTER_MODEL", EMPTY_STRING);
			}
			else if (lhsCategory.equals("com.hpeprint.intent.category.CLOUD")){
				lhsId = lhs.getParcelable("org.ralvino.intent.extra.PRINTER").toString();
				rhsId = rhs.getParcelable("org.ralvino.intent.extra.PRINTER").toString();
			}
			else if (lhsCategory.equals("com.hpeprint.intent.category.PPL")){
				lhsId = lhs.getParcelable("org.ralvino.intent.extra.PRINTER").toString();
				rhsId = rhs.getParcelable("org.ralvino.intent.extra.PRINTER").toString();
			}
			//Printer id and name must match to be considered equal. If any is null, they cannot be considered equal
			if (lhsId != null && rhsId != null && lhsName != null && rhsName != null && lhsId.equals(rhsId) && lhsName.equals(rhsName)){
				ret = true;
			}
		}
		
		return ret;
	}
}
