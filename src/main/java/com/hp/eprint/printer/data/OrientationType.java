/*
 * Maps page orientations to a name, a bit flag in a printer attributes mask, a wprint value and
 * settings resources. fromInt and getOrientationTypes read the mask, fromString and toString
 * round-trip saved names, and getSummary and getIconResourceID serve Summarizable.
 */
package com.hp.eprint.printer.data;

import android.content.Context;

import com.hp.android.print.R;
import com.hp.android.print.job.prefs.Summarizable;

import java.util.ArrayList;
import java.util.List;

/**
 * Information about the orientation type
 *  
 *
 */
public enum OrientationType implements Summarizable{
	
    /** Portrait */
    PORTRAIT("Portrait", 0x100000, R.string.cPortrait, "portrait", R.drawable.ic_setting_option_icon_orientation_portrait),
    
    /** Landscape */
    LANDSCAPE("Landscape", 0x200000, R.string.cLandscape, "landscape", R.drawable.ic_setting_option_icon_orientation_landscape),
    
    /** Auto select */
    AUTO("Auto", 0x300000, R.string.cAutoSelect, "auto", 0);

    /** Private Name */
    private final String mName;

    /** Private Value */
    private final int mValue;

    private final int mStringId;
    
    public final String wprintValue;
    
    /**
     * AUTO is built with 0 here, so getIconResourceID returns 0 for it.
     */
    private final int mImgId;
    
    /**
     * Constructor
     * 
     * @param name enum name
     * @param value enum value
     */
    private OrientationType(String name, int value, int stringId, String wprintDesc, int img) {
		mName = name;
		mValue = value;
		mStringId = stringId;
		wprintValue = wprintDesc;
		mImgId = img;
	}

    /**
     * Unmatched or null names give PORTRAIT.
     */
    public static OrientationType fromString(String name) {
		for (OrientationType m : values()) {
			if (m.mName.equals(name)) {
				return m;
			}
		}
		return PORTRAIT; // Default 
	}    
    
    /**
     * AUTO's 0x300000 holds both of the other bits, so PORTRAIT or LANDSCAPE always matches first
     * and fromInt never returns AUTO. For example, 0x300000 gives PORTRAIT, 0x200000 gives
     * LANDSCAPE and 0 gives null.
     */
    public static OrientationType fromInt(int value) {
		for (OrientationType m : values()) {
			if ((m.mValue & value) != 0) {
				return m;
			}
		}
		return null;
    }
    
    /**
     * A mask with either bit also includes AUTO, since AUTO shares that bit: 0x100000 yields
     * PORTRAIT and AUTO.
     */
    public static List<OrientationType> getOrientationTypes(int attributes) {
        
        List<OrientationType> result = new ArrayList<OrientationType>();
        
		for (OrientationType m : values()) {
			if ((m.toInt() & attributes) != 0) {
				result.add(m);
			}
        }
        return result;
    }     
    
    @Override
	public String toString() {
        return mName;
    }

    public int toInt() {
        return mValue;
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
