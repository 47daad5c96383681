package com.hp.eprint.printer.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Information about input bin type.
 */

public enum InputBinType {
	
    /** Generic */
    GENERIC_MEDIA("auto", 0x02000000, 1),
    
    /** Photo */
    PHOTO("photo", 0x04000000, 6);
    
    /** Private name */
    private final String mName;
    
    /** Private value */
    private final int mValue;

    private final int mId;
    
    private InputBinType(String name, int value, int id) {
		mName = name;
		mValue = value;
		mId = id;
	}

    public static InputBinType fromString(String value) {
		for (InputBinType m : values()) {
			if (m.mName.equals(value)) {
				return m;
			}
		}
		// Null or an unmatched name gives GENERIC_MEDIA, never null.
		return GENERIC_MEDIA; // Default 
	}
    
    /**
     * The first matching bin wins, so 0x06000000 yields GENERIC_MEDIA. No 0x02000000 or 0x04000000
     * bit gives null.
     */
    public static InputBinType fromInt(int value) {
		for (InputBinType m : values()) {
			if ((m.mValue & value) != 0) {
				return m;
			}
		}
		return null;
    }
    
    /**
     * Lists the bins whose bit is in the mask; the result may be empty.
     */
    public static List<InputBinType> getMediaSources(int attributes) {
        
        List<InputBinType> result = new ArrayList<InputBinType>();
        
		for (InputBinType m : values()) {
			if ((m.toInt() & attributes) != 0) {
				result.add(m);
			}
        }
        return result;
    }
    
    /**
     * This function returns a string representation of an enumeration.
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
     * @return Returns integer
     */
    public int toInt() {
        return mValue;
    }
    
	/**
	 * @return the id
	 */
	public int getNumericId() {
		return mId;
	}    
}
