package com.hp.eprint.printer.data;

import android.content.Context;

import com.hp.android.print.R;
import com.hp.android.print.job.prefs.Summarizable;

import java.util.ArrayList;
import java.util.List;

/**
 * Color modes of a printer, with their wprint values.
 *  
 *
 */
public enum ColorMode implements Summarizable {
		
    /** Black */
    GREY_K("Grey_K", 0x01, 0, R.string.cColorBlackOnly, "monochrome",R.drawable.ic_setting_option_icon_color_black),
    
    /** Grayscale */
    GREY_CMY("Grey_CMY", 0x02, 1, R.string.cColorGrayscale, "monochrome",R.drawable.ic_setting_option_icon_color_grayscale),
    
    /** Color */
    COLOR("Color", 0x04, 2, R.string.cColor, "color",R.drawable.ic_setting_option_icon_color_color);
    
    /** Private name */
    private final String mName;
    
    /** Private value */
    private final int mValue;

    private final int mId;
    
    private final int mStringId;
    
    /** wprint value */
    public final String wprintValue;
    
    private final int mImgId;
    
    /**
     * Constructor
     * 
     * @param name enum name
     * @param value enum value
     * @param stringId enum String Id
     */
    private ColorMode(String name, int value, int id, int stringId, String wprintvalue, int img) {
		mName = name;
		mValue = value;
		mId = id;
		mStringId = stringId;
		wprintValue = wprintvalue;
		mImgId = img;
	}

	public static ColorMode fromString(String name) {
		

		for (ColorMode m : values()) {
			if (m.mName.equals(name)) {
				return m;
			}
		}
		// Null, an unknown name or a different case all fall back to black only, never null.
		return GREY_K; // Default 
	}


    ///////////////////////////////////////////////////////////////////////////
    // Printer Attributes
    ///////////////////////////////////////////////////////////////////////////
    /**
     * This function returns an instance of the enumeration from an integer bitmask.
     * 
     * @param value The integer to be converted.
     * @return Returns enum.
     */
    public static ColorMode fromInt(int value) {
    	

		// Returns the first mode in declaration order whose bit is set, so a mask of 0x06 yields
		// GREY_CMY. No matching bit returns null.
		for (ColorMode m : values()) {
			if ((m.mValue & value) != 0) {
				return m;
			}
		}
		return null; 
    }
    
    /**
     * Lists every mode whose bit is in the mask, in declaration order. A mask with none of 0x01,
     * 0x02 or 0x04 set gives an empty list.
     */
    public static List<ColorMode> getColorModes(int attributes) {
        
        List<ColorMode> result = new ArrayList<ColorMode>();
        
		for (ColorMode m : values()) {
			if ((m.toInt() & attributes) != 0) {
				result.add(m);
			}
        }
        return result;
    }

    /**
     * This functions returns a string representation of the enumeration.
     * 
     * @return Returns string.
     */
    @Override
	public String toString() {
        return mName;
    }

    /**
     * This function returns an int representation of the enumeration.
     * 
     * @return Returns int.
     */
    public int toInt() {
        return mValue;
    }
    
	/**
	 * True only when the 0x04 bit is set; the grey bits alone do not count as color capable.
	 */
	public static boolean isColorCapable(int attributes) {
		List<ColorMode> result = new ArrayList<ColorMode>();

		for (ColorMode m : values()) {
			if ((m.toInt() & attributes) != 0) {
				result.add(m);
			}
		}

		return result.contains(COLOR);
	}
	
	/**
	 * Numeric id is separate from the bit value; GREY_K has id 0 but bit 0x01.
	 */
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
