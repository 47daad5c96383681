/*
 * Describes ready media entries as parallel arrays, where one index is one entry holding a size
 * tag, a tray tag, a tray number, dimensions and four margins. The same entries are mirrored as a
 * list of MediaReadyElement objects. Both constructors build that list from the arrays, so only
 * the arrays travel through a Parcel. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.hp.mobileprint.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MediaReadyCapabilities implements Parcelable {

	public String[] ready_media_size_tag;
	public String[] ready_media_tray_tag;
	public int[] ready_media_tray;
    public int[] ready_x_dimension;
    public int[] ready_y_dimension;
    public int[] ready_left_margin;
    public int[] ready_top_margin;
    public int[] ready_right_margin;
    public int[] ready_bottom_margin;
    /**
     * Derived from the arrays in each constructor and never parcelled, so it is rebuilt after
     * reading.
     */
    public ArrayList<MediaReadyElement> readyElements;
    
    /**
     * As a non-static inner class, each element keeps a reference to its enclosing
     * MediaReadyCapabilities.
     */
    public class MediaReadyElement {
    	public String media_size_tag;
    	public String media_tray_tag;
    	public int media_tray;
        public int x_dimension;
        public int y_dimension;
        public int left_margin;
        public int top_margin;
        public int right_margin;
        public int bottom_margin;
        /**
         * Width and height come before tray here, while the outer constructor takes tray first, so
         * check argument positions when calling.
         */
        public MediaReadyElement(String size_tag,String tray_tag,int width,int height,int tray,int left,
                int top,int right,int bottom) {
        	media_size_tag = size_tag;
        	media_tray_tag = tray_tag;
        	x_dimension = width;
			y_dimension = height;
			media_tray = tray;
	        left_margin = left;
	        top_margin = top;
	        right_margin = right;
	        bottom_margin = bottom;
        }
    }
	
	public MediaReadyCapabilities(int[] tray, String[] tray_tag, String[] size_tag, int[] x_o, int[] y_o, 
			int[] left, int[] top, int[] right, int[] bottom) {
		ready_media_tray = tray;
		ready_media_tray_tag = tray_tag;
		ready_media_size_tag = size_tag;
        ready_x_dimension = x_o;
        ready_y_dimension = y_o;
        ready_left_margin = left;
        ready_top_margin = top;
        ready_right_margin = right;
        ready_bottom_margin = bottom;
        readyElements = new ArrayList<>();
        // The loop length comes from size_tag, so every other array must be at least as long. For
        // example, three size tags with only two trays throw ArrayIndexOutOfBoundsException at i =
        // 2.
        for (int i = 0; i < size_tag.length; i++) {
        	readyElements.add(new MediaReadyElement(size_tag[i], tray_tag[i], x_o[i], y_o[i], tray[i], left[i], top[i], right[i], bottom[i]));
        }
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags apply.
		return 0;
	}
	
	@Override
	 public void writeToParcel(Parcel out, int flags) {
		// The order here must match the reads in the Parcel constructor exactly, or one array
		// would load into another field.
		out.writeStringArray(ready_media_size_tag);
		out.writeStringArray(ready_media_tray_tag);
		out.writeIntArray(ready_media_tray);
		out.writeIntArray(ready_x_dimension);
		out.writeIntArray(ready_y_dimension);
		out.writeIntArray(ready_left_margin);
		out.writeIntArray(ready_top_margin);
		out.writeIntArray(ready_right_margin);
		out.writeIntArray(ready_bottom_margin);
	}

	public static final Parcelable.Creator<MediaReadyCapabilities> CREATOR = new Parcelable.Creator<MediaReadyCapabilities>() {

        @Override
        public MediaReadyCapabilities createFromParcel(Parcel in) {
            // A null Parcel gives null instead of an object.
            return in != null ? new MediaReadyCapabilities(in) : null;
        }

        @Override
        public MediaReadyCapabilities[] newArray(int size) {
            return new MediaReadyCapabilities[size];
        }
    };
    
    private MediaReadyCapabilities(Parcel in) {
        ready_media_size_tag = in.createStringArray();
        ready_media_tray_tag = in.createStringArray();
        ready_media_tray = in.createIntArray();
        ready_x_dimension = in.createIntArray();
        ready_y_dimension = in.createIntArray();
        ready_left_margin = in.createIntArray();
        ready_top_margin = in.createIntArray();
        ready_right_margin = in.createIntArray();
        ready_bottom_margin = in.createIntArray();
        readyElements = new ArrayList<>();
        // Rebuilds the element list the same way the public constructor does, because
        // readyElements is not written to the Parcel.
        for (int i = 0; i < ready_media_size_tag.length; i++) {
        	readyElements.add(new MediaReadyElement(ready_media_size_tag[i], ready_media_tray_tag[i], 
        			ready_x_dimension[i], ready_y_dimension[i], ready_media_tray[i], ready_left_margin[i], 
        			ready_top_margin[i], ready_right_margin[i], ready_bottom_margin[i]));
        }
    }
}
