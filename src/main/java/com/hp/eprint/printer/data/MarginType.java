/*
 * Maps page margin options to a name string and a bit flag in a printer attributes mask. fromInt,
 * getMarginTypes and isFullBleedSupported test those bits, and fromString and toString convert
 * saved names. Float margin constants are also kept here.
 */
package com.hp.eprint.printer.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Information about margin type information.
 *  
 *
 */
public enum MarginType {
	
	/** MarginLess */
    MARGIN_LESS("MarginLess", 0x00080000), 
    
    /** None */
    NONE("None", 0x00008000);

    /** Private name */
    private final String mName;
    
    private final int mValue;

    /** Margin */
    public static final float LASER_MARGIN_H = 0.5f;
    public static final float LASER_MARGIN_V = 0.4f;
    
    private static final float LASER_MARGIN_TOP = 0.2f;
    private static final float LASER_MARGIN_BOTTOM = 0.2f;
    private static final float LASER_MARGIN_LEFT = 0.25f;
    private static final float LASER_MARGIN_RIGHT = 0.25f;
    
    private MarginType(String name, int value) {
		mName = name;
		mValue = value;
	}

    /**
     * Unmatched or null names fall back to NONE.
     */
    public static MarginType fromString(String name) {
		for (MarginType m : values()) {
			if (m.mName.equals(name)) {
				return m;
			}
		}
		return NONE; // Default 
    }
    
    /**
     * The first match in declaration order wins, so a mask with both 0x00080000 and 0x00008000
     * gives MARGIN_LESS. Neither bit gives null.
     */
    public static MarginType fromInt(int value) {
		for (MarginType m : values()) {
			if ((m.mValue & value) != 0) {
				return m;
			}
		}
		return null;
    }
    
    public static List<MarginType> getMarginTypes(int attributes) {
        
        List<MarginType> result = new ArrayList<MarginType>();
        
		for (MarginType m : values()) {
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
    
    /**
     * Full bleed means the 0x00080000 bit of MARGIN_LESS is set, whatever else the mask holds.
     */
    public static boolean isFullBleedSupported(int attributes) {
        List<MarginType> result = new ArrayList<MarginType>();

		for (MarginType m : values()) {
			if ((m.toInt() & attributes) != 0) {
				result.add(m);
			}
        }

		return result.contains(MARGIN_LESS);
	}   
}
