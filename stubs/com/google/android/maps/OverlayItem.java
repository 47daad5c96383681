// Stand-in for com.google.android.maps.OverlayItem of the old Google Maps add-on library, which no registry serves.
package com.google.android.maps;

/** One item of an ItemizedOverlay: a point with a title and a snippet. */
public class OverlayItem {
    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;

    /**
     * No setMarker: items can't carry their own drawable.
     */
    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }
}
