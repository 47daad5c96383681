/*
 * Static holder of styleable attribute arrays, the page-range preference's among them; the private
 * constructor prevents instances.
 */
package com.hp.android.print;

/**
 * Attribute sets that custom views and preferences read with obtainStyledAttributes.
 */
public final class Styleables {

    /** entries, summary enabled, pages, range mode, current page, hint: in this order. */
    public static final int[] PAGE_RANGE_PREFERENCE = R.styleable.PageRangePreference;

    private Styleables() {
    }
}
