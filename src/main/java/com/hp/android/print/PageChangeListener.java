package com.hp.android.print;

/**
 * Implemented by whatever holds the preview.
 */
public interface PageChangeListener {

    /**
     * Tells the activity holding the preview that a page change is requested.
     *
     * @param page        Requested page
     * @param immediately If true, the page change must be done immediately.
     */
    void onPageSelected(int page, boolean immediately);

}
