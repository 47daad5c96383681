package com.hp.eprint.job;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

/**
 * Holds the page range across configuration changes when the preference is not persistent.
 */
final class PageRangePreference$SavedState extends Preference.BaseSavedState {
    final PageRange pageRange;
    
    public static final Parcelable.Creator CREATOR = new
                PageRangeSavedStateCreator();
    public PageRangePreference$SavedState(Parcel source) {
        super(source);
        // Read after the superclass data, matching the order used in writeToParcel.
        pageRange = new PageRange(source);
    }
    public PageRangePreference$SavedState(Parcelable container, PageRange pageRange) {
        super(container);
        
        this.pageRange = pageRange;
    }
    
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        
        pageRange.writeToParcel(dest, flags);
    }
}
