/*
 * Value object for one printer media setup: source tray, media type, size name, dimensions and
 * four margins. It can be built from a Bundle or from separate values and turned back into a
 * Bundle using the same hyphenated keys. Strings may be null, and the ints default to 0.
 */
package com.hp.mobileprint.common;

import android.os.Bundle;
import android.text.TextUtils;

public final class MediaReadySet {
    public String media_size_tag;
    public String media_tray_tag;
    public String media_type_tag;
    public int x_dimension;
    public int y_dimension;
    public int left_margin;
    public int top_margin;
    public int right_margin;
    public int bottom_margin;

    /**
     * data must not be null. Missing string keys read as null and missing int keys as 0.
     */
    public MediaReadySet(Bundle data) {
        this.media_tray_tag = data.getString("media-source");
        this.media_type_tag = data.getString("media-type");
        this.media_size_tag = data.getString("media-size-name");
        this.x_dimension = data.getInt("x-dimension");
        this.y_dimension = data.getInt("y-dimension");
        this.left_margin = data.getInt("printer-margin-left");
        this.top_margin = data.getInt("printer-margin-top");
        this.right_margin = data.getInt("printer-margin-right");
        this.bottom_margin = data.getInt("printer-margin-bottom");
    }

    public MediaReadySet(String mediaTray, String mediaType, String mediaSize, int x, int y, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        this.media_tray_tag = mediaTray;
        this.media_type_tag = mediaType;
        this.media_size_tag = mediaSize;
        this.x_dimension = x;
        this.y_dimension = y;
        this.left_margin = leftMargin;
        this.top_margin = topMargin;
        this.right_margin = rightMargin;
        this.bottom_margin = bottomMargin;
    }

    /**
     * Null or empty strings are left out and every int is always written. An empty string
     * therefore reads back as null after a round trip through the Bundle constructor.
     */
    public Bundle asBundle() {
        Bundle mediaReadySet = new Bundle();
        if (!TextUtils.isEmpty(this.media_tray_tag)) {
            mediaReadySet.putString("media-source", this.media_tray_tag);
        }
        if (!TextUtils.isEmpty(this.media_type_tag)) {
            mediaReadySet.putString("media-type", this.media_type_tag);
        }
        if (!TextUtils.isEmpty(this.media_size_tag)) {
            mediaReadySet.putString("media-size-name", this.media_size_tag);
        }
        mediaReadySet.putInt("x-dimension", this.x_dimension);
        mediaReadySet.putInt("y-dimension", this.y_dimension);
        mediaReadySet.putInt("printer-margin-left", this.left_margin);
        mediaReadySet.putInt("printer-margin-right", this.right_margin);
        mediaReadySet.putInt("printer-margin-top", this.top_margin);
        mediaReadySet.putInt("printer-margin-bottom", this.bottom_margin);
        return mediaReadySet;
    }
}
