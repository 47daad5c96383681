package com.hp.eprint.printer.data;

import android.content.Context;

import com.hp.android.print.R;
import com.hp.android.print.job.prefs.Summarizable;

import java.util.ArrayList;
import java.util.List;

/**
 * Information about paper sizes.
 *  
 *
 */
public enum MediaSize implements Summarizable {
	
    /** Letter */
    LETTER("NaLetter_8.5x11in", 0x40, 8.5f, 11.0f, 0, false, R.string.cPaperSizeLetter, R.drawable.ic_setting_option_icon_letter), 
    
    /** A4 */
    A4("IsoA4_210x297mm", 0x80, 8.267716f, 11.692914f, 1, false, R.string.cPaperSizeA4, R.drawable.ic_setting_option_icon_a4),
    
    /** Legal */
    LEGAL("NaLegal_8.5x14in", 0x100, 8.5f, 14.0f, 2, false, R.string.cPaperSizeLegal, R.drawable.ic_setting_option_icon_legal),
    
    /** 3x5 */
    SIZE_3x5("NaIndex_3x5_3x5in", 0x200, 3.5f, 5.0f, 29, true, R.string.cPaperSize3_5x5, R.drawable.ic_setting_option_icon_3_5_5),
    /**
     * Has the same size, id, string and icon as SIZE_3x5 but a different name and bit (0x2000).
     */
    SIZE_3x5_CLOUD("OmPhoto_89x127mm", 0x2000, 3.5f, 5.0f, 29, true, R.string.cPaperSize3_5x5, R.drawable.ic_setting_option_icon_3_5_5),
    
    /** 4x6 */
    SIZE_4x6("NaIndex_4x6_4x6in", 0x400, 4.0f, 6.0f, 5, true, R.string.cPaperSize4x6, R.drawable.ic_setting_option_icon_4x6),
    
    /** 5x7 */
    SIZE_5x7("Na_5x7_5x7in", 0x800, 5.0f, 7.0f, 11, true, R.string.cPaperSize5x7, R.drawable.ic_setting_option_icon_5_7),
    
    /** Custom */
    CUSTOM("", 0x1000, 0.0f, 0.0f, 20, false, R.string.cCustom, 0);

    /** Private name */
    private final String mName;
    
    /** Private value */
    private final int mValue;

    /** Width and height of media size. */
    private final float mWidth, mHeight;
    
    private int mId;
    
    private     boolean isPhotoSize;
   
    /** String resource id */
    private final int    mStringId;     

    /** image resource id */
    private final int mImgId;
    
    /**
     * Constructor
     * 
     * @param name of media size
     * @param value of media size
     * @param width of media size
     * @param height of media size
     * @param id of media size
     * @param isPhoto is photo media size
     * @param stringId for translation 
     */
    private MediaSize(String name, int value, float width, float height, 
    		int id, boolean isPhoto, int stringId, int img){
		mName = name;
		mValue = value;
		mWidth = width;
		mHeight = height;
		mId = id;
		isPhotoSize = isPhoto;
		mStringId = stringId;
		mImgId = img;
	}

    /**
     * This function returns a media size enumeration from a string.
     * 
     * @param name String name of the media size.
     * 
     * @return An enum value.
     */
    public static MediaSize fromString(String name) {
		for (MediaSize m : values()) {
			if (m.mName.equals(name)) {
				return m;
			}
		}
		// Null or an unmatched name gives LETTER. The empty name of CUSTOM matches only an empty
		// string.
		return LETTER; // Default 
    }
    
    /**
     * This function converts an integer bitmapped value into an enum value.
     * 
     * @param value The bitmapped value.
     * 
     * @return Returns an enum value.
     */
    public static MediaSize fromInt(int value) {
		// Declaration order decides: 0xC0 yields LETTER. No matching bit returns null.
		for (MediaSize m : values()) {
			if ((m.mValue & value) != 0) {
				return m;
			}
		}
		return null;
    }
    
    /**
     * This function converts an integer bitmapped value into a list of enum value.
     *
     * @param attributes The bitmapped value.
     *
     * @return Returns an List<MediaSize> value.
     */
    public static List<MediaSize> getMediaSizes(int attributes) {
    	List<MediaSize> result = new ArrayList<MediaSize>();
        
		for (MediaSize m : values()) {
			if ((m.toInt() & attributes) != 0) {
				result.add(m);
			}
        }
        return result;
    } 
    
    /**
     * The first size present in this fixed order wins, so a mask with both A4 and Letter reports
     * "Letter". A mask with no listed size, or only the CUSTOM bit, reports "Custom".
     */
    public static String getAnalyticsMediaSize(int attributes) {
    	List<MediaSize> mediaSizes = getMediaSizes(attributes);
    	String result = "Custom";

        if (mediaSizes.contains(LETTER)) {
            result = "Letter";
        } else if (mediaSizes.contains(A4)) {
            result = "A4";
        } else if (mediaSizes.contains(LEGAL)) {
            result = "Legal";
        } else if (mediaSizes.contains(SIZE_3x5) || mediaSizes.contains(SIZE_3x5_CLOUD)) {
            result = "3x5";
        } else if (mediaSizes.contains(SIZE_4x6)) {
            result = "4x6";
        } else if (mediaSizes.contains(SIZE_5x7)) {
            result = "5x7";
        }
        
        return result;
    }
    
    /**
     * This function returns a string name of the media size.
     * 
     * @return Returns a string.
     */
    @Override
	public String toString() {
        return mName;
    }

    /**
     * Casts an enum a bit mapped integer.
     * 
     * @return Returns an integer.
     */
    public int toInt() {
        return mValue;
    }

    /**
     * @return the width
     */
    public float getWidth() {
        return mWidth;
    }

    /**
     * @return the height
     */
    public float getHeight() {
        return mHeight;
    }
    
    /**
     * Is this a photo size
     */
    public boolean isPhotoSize(){
        return isPhotoSize;
    }

    /** Return media size by its dimensions **/
    public static MediaSize getBySize(float height, float width){
        // Exact float comparison: 8.5 by 11.0 gives LETTER. A4 needs the exact float values.
        // Because SIZE_3x5 comes first, 3.5 by 5.0 never gives SIZE_3x5_CLOUD. 0 by 0 matches
        // CUSTOM.
        for(MediaSize m : values())
            if(m.getHeight() == height && m.getWidth() == width)
                return m;
        return CUSTOM;
    }
    
    /**
     * True if any of the four photo size bits (0x200, 0x2000, 0x400, 0x800) is set.
     */
    public static boolean hasPhotoSize(int attributes) {
        List<MediaSize> mediaSizes = getMediaSizes(attributes);
        
        return (mediaSizes.contains(SIZE_3x5) || mediaSizes.contains(SIZE_3x5_CLOUD) || mediaSizes.contains(SIZE_4x6) || mediaSizes.contains(SIZE_5x7));
    }
    
    public int getNumericId() {
    	return mId;
    }

    @Override
	public int getIconResourceID() {
    	return mImgId;
    }
    @Override
    public String getSummary(final Context ctx) {
    	return ctx.getString(mStringId);
	}
    
}
