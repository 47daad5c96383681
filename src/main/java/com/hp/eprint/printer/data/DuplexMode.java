/*
 * Maps the printer's duplex options between a name string, a bit flag in an attributes mask, a
 * numeric id, a wprint value and the resources shown in settings. Printer capabilities arrive as
 * an int whose bits fromInt, getDuplexModes and isDuplexCapable test against each constant's flag.
 * Saved names go out through toString and come back through fromString.
 */
package com.hp.eprint.printer.data;

import android.content.Context;

import com.hp.android.print.R;
import com.hp.android.print.job.prefs.Summarizable;

import java.util.ArrayList;
import java.util.List;

/** Duplex Mode */

public enum DuplexMode implements Summarizable {
	
    /** None */
    NONE("None", 0x08, 0, R.string.c2SidedOff, "one-sided", R.drawable.ic_setting_option_icon_2sided_normal),
    
    /** Along Long Edge */
    BOOK("Duplex", 0x10, 2, R.string.c2SidedLongEdge, "two-sided-long-edge",R.drawable.ic_setting_option_icon_2sided_long),
    
    /** Along Short Edge */
    TABLET("Tumble", 0x20, 1, R.string.c2SidedShortEdge, "two-sided-short-edge", R.drawable.ic_setting_option_icon_2sided_short);
    
    /** Private name */
    private final String mName;
    
    /** Private value */
    private final int mValue;
    
    /**
     * Numeric ids do not follow declaration order: BOOK has 2 and TABLET has 1.
     */
    private final int mId;
    
    private final int mStringId;
    
    /** wprint value */
    public final String wprintValue;
    
    private final int mImgId;
    
    private DuplexMode(String name, int value, int id, int stringId, String wprintValue, int img) { 
		mName = name;
		mValue = value;
		mId = id;
		mStringId = stringId;
		this.wprintValue = wprintValue;
		mImgId = img;
	}

    /**
     * Matching is exact and case-sensitive against "None", "Duplex" and "Tumble". Any other value,
     * null included, falls back to NONE.
     */
    public static DuplexMode fromString(String value) {
		
		for (DuplexMode m : values()) {
			if (m.mName.equals(value)) {
				return m;
			}
		}
		return NONE; // Default 
	}
    
    /**
     * Returns the first constant, in declaration order, whose bit is set, so 0x18 gives NONE. A
     * mask with none of 0x08, 0x10 or 0x20 gives null.
     */
    public static DuplexMode fromInt(int value) {
    	
		for (DuplexMode m : values()) {
			if ((m.mValue & value) != 0) {
				return m;
			}
		}
		return null;
    }
    
    public static List<DuplexMode> getDuplexModes(int attributes) {
        
        List<DuplexMode> result = new ArrayList<DuplexMode>();
        
		for (DuplexMode m : values()) {
			if ((m.toInt() & attributes) != 0) {
				result.add(m);
			}
        }
        return result;
    }    
    
    /**
     * This function returns a string representation of the enumeration.
     */
    @Override
	public String toString() {
        return mName;
    }

    /**
     * This function returns an int representation of the enumeration.
     * 
     * @return Return int.
     */
    public int toInt() {
        return mValue;
    }
    
    /**
     * True when the mask has BOOK's 0x10 or TABLET's 0x20 bit. NONE's 0x08 alone gives false.
     */
    public static boolean isDuplexCapable(int attributes) {
        List<DuplexMode> result = new ArrayList<DuplexMode>();

		for (DuplexMode m : values()) {
			if ((m.toInt() & attributes) != 0) {
				result.add(m);
			}
        }

		return result.contains(BOOK) || result.contains(TABLET);
	}
	public int getNumericId(){
		return mId;
	}

	/* (non-Javadoc)
	 * @see com.hp.android.print.job.prefs.Summarizable#getIconResourceID()
	 */
	@Override
	public int getIconResourceID() {
		return mImgId;
	}
	/* (non-Javadoc)
	 * @see com.hp.android.print.job.prefs.Summarizable#getSummary(android.content.Context)
	 */
	@Override
	public String getSummary(final Context ctx) {
		return ctx.getString(mStringId);
	}

}
