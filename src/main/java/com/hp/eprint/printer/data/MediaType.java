package com.hp.eprint.printer.data;

import android.content.Context;

import com.hp.android.print.R;
import com.hp.android.print.job.prefs.Summarizable;

import java.util.ArrayList;
import java.util.List;

/**
 * Information about media type.
 *  
 *
 */
public enum MediaType implements Summarizable {
	
    /** Plain */
    PLAIN("Plain", 0x010000, true, 0, R.string.cPlainPaper, "auto", R.drawable.ic_setting_option_icon_type_plain),
    
    /** HP Photo */
    PHOTO("HPPhoto", 0x020000, false, 2, R.string.cPhotoPaper, "photographic-glossy", R.drawable.ic_setting_option_icon_type_photo),
    
    /** Premium */
    PREMIUM("Bond", 0x040000, true, 1, R.string.cPremiumPaper, "photographic-glossy", 0);

    /** Private name */
    private final String mName;
    
    /** Private value */
    private final int mValue;

    /** Duplex is supported */
    private final boolean mDuplexSupported;

    private final int	mId;

    private final int mStringId;
    
    public final String wprintValue;
    
    private final int mImgId;
    
    /**
     * Constructor
     * 
     * @param name enum name
     * @param value enum value
     */
    private MediaType(String name, int value, boolean duplex, int id, int stringId, String wprintValue, int img) {
		mName = name;
		mValue = value;
		mDuplexSupported = duplex;
		mId = id;
		mStringId = stringId;
		this.wprintValue = wprintValue;
		mImgId = img;
	}

    public static MediaType fromString(String name) {
		for (MediaType m : values()) {
			if (m.mName.equals(name)) {
				return m;
			}
		}
		// Null or an unmatched name gives PLAIN, never null.
		return PLAIN; // Default 
	}

    /**
     * Declaration order decides: 0x030000 yields PLAIN. No matching bit returns null.
     */
    public static MediaType fromInt(int value) {
		for (MediaType m : values()) {
			if ((m.mValue & value) != 0) {
				return m;
			}
		}
		return null;
    }
    
    public static List<MediaType> getMediaTypes(int attributes) {
        
        List<MediaType> result = new ArrayList<MediaType>();
        
		for (MediaType m : values()) {
			if ((m.toInt() & attributes) != 0) {
				result.add(m);
			}
        }
        return result;
    } 
    
    /**
     * This function converts an enum into a string.
     * 
     * @return Returns a string.
     */
    @Override
	public String toString() {
        return mName;
    }

    /**
     * This function converts an enum into an integer.
     * 
     * @return Returns an integer.
     */
    public int toInt() {
        return mValue;
    }

    /**
     * @return whether duplex is supported
     */
    public boolean isDuplexSupported() {
        return mDuplexSupported;
    }
    
    /**
     * Only the requested type's own bit decides the result. A null type gives false.
     */
    public static boolean isMediaTypeSupported(int attributes, MediaType mediaType) {
        List<MediaType> result = new ArrayList<MediaType>();

		for (MediaType m : values()) {
			if ((m.toInt() & attributes) != 0) {
				result.add(m);
			}
        }

		return result.contains(mediaType);
	}    
    
	/**
	 * Ids are not in declaration order: PHOTO is 2 and PREMIUM is 1.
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
