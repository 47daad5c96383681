/*
 * Maps the four plain EXIF rotation codes to rotation in degrees, and looks up the constant for a
 * raw tag value. fromExifValue scans the constants and falls back to NORMAL (0 degrees) for any
 * other code, including the mirrored variants; for example, ORIENTATION_ROTATE_270 gives 270.
 */
package com.hp.eprint.utils;

import android.media.ExifInterface;

/** Orientation as defined by EXIF constants. */
public enum ExifOrientation {
    NORMAL(ExifInterface.ORIENTATION_NORMAL, 0),
    ROTATE_90(ExifInterface.ORIENTATION_ROTATE_90, 90),
    ROTATE_180(ExifInterface.ORIENTATION_ROTATE_180, 180),
    ROTATE_270(ExifInterface.ORIENTATION_ROTATE_270, 270);

    private int exifValue;
    private int degrees;

    ExifOrientation(int exifValue, int degrees) {
        this.exifValue = exifValue;
        this.degrees = degrees;
    }

    public static ExifOrientation fromExifValue(int exifValue) {
        for (ExifOrientation orientation : values()) {
            if (orientation.getExifValue() == exifValue) {
                return orientation;
            }
        }
        return NORMAL;
    }

    public int getExifValue() {
        return exifValue;
    }

    public int getDegrees() {
        return degrees;
    }
}
