/*
 * Static helpers for the gallery: density conversions, MediaStore image queries and counts, a
 * number parser, file type checks by name and a minimum size check that decodes only the image
 * bounds. The type checks all go through matchesPattern, which strips whitespace from the URI
 * string and matches the whole of it against an extension pattern.
 */
package com.hp.android.print.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.hp.android.print.file.FileItem;
import com.hp.android.print.utils.ExternalStorageStateOverseer;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.utils.Logger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GalleryImageUtils {
    public static final String SORT_ORDER_DATE_DESC = MediaStore.Images.ImageColumns.DATE_ADDED
            + " "
            + "DESC";
    // Projection of Image interface
    public final static String[] PROJECTION = new String[]{
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
    };
    /**
     * Each pattern needs non-whitespace text, a dot and the extension in any letter case,
     * optionally followed by "%3" or "?" and anything after; "/sdcard/a.JPG?x=1" matches
     * JPG_PATTERN while "/sdcard/a.jpg.txt" does not.
     */
    private static final String WEBP_PATTERN = "[^\\s]+(\\.(?i)(webp))((%3.*)|(\\?.*))?$";
    private final static String BMP_PATTERN = "[^\\s]+(\\.(?i)(bmp))((%3.*)|(\\?.*))?$";
    private static final String GIF_PATTERN = "[^\\s]+(\\.(?i)(gif))((%3.*)|(\\?.*))?$";
    private static final String JPG_PATTERN = "[^\\s]+(\\.(?i)(jpg))((%3.*)|(\\?.*))?$";
    private static final String JPEG_PATTERN = "[^\\s]+(\\.(?i)(jpeg))((%3.*)|(\\?.*))?$";
    private static final String PNG_PATTERN = "[^\\s]+(\\.(?i)(png))((%3.*)|(\\?.*))?$";

    private static final String TAG = GalleryImageUtils.class.getName();
    /**
     * DecimalFormat uses the default locale's grouping and decimal symbols; in an English locale
     * "1,234.5" parses to 1234.5.
     */
    private static NumberFormat NUMBER_FORMAT = new DecimalFormat("###,###,###.##");

    public static float dpToPx(float dp) {
        // Uses the system display metrics, not an activity's; at a density of 2.0, 10 dp gives 20
        // px.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public static Cursor queryImages(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final CursorLoader cursorLoader = new CursorLoader(context, uri,
                projection, selection, selectionArgs, sortOrder);
        // loadInBackground runs the query on the calling thread and returns the cursor, which the
        // caller must close.
        return cursorLoader.loadInBackground();
    }

    public static String getImageCount(Activity a) {
        Cursor cursor = queryImages(a, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null, SORT_ORDER_DATE_DESC);
        String imageCount = "0";
        // A null cursor or unavailable storage leaves the count at "0"; the cursor is still closed
        // when it exists.
        if (ExternalStorageStateOverseer.isAvailable() && cursor != null) {
            imageCount = String.valueOf(cursor.getCount());
        }

        if (cursor != null) {
            cursor.close();
        }

        return imageCount;
    }

    public static boolean isTablet() {
        return UiUtils.isTablet();
    }

    public static boolean isLowDensity() {
        int density = Resources.getSystem().getDisplayMetrics().densityDpi;
        // DENSITY_LOW is 120 dpi, so only screens at 120 dpi or below count as low density.
        return density <= DisplayMetrics.DENSITY_LOW;
    }

    static Number parseNumber(String value) throws ParseException {
        // Throws ParseException when the start of the text cannot be read as a number.
        return NUMBER_FORMAT.parse(value);
    }

    public static boolean isWebp(Uri imageUri) {
        return matchesPattern(imageUri, WEBP_PATTERN);
    }

    private static boolean matchesPattern(Uri uri, String expression) {
        Logger.info("##### GalleryHelper", "Image Item Real Path: " + uri.toString());
        // Whitespace is removed first because the patterns reject it, so a name like "My
        // Photo.png" still matches.
        String pathName = uri.toString().replaceAll("\\s+", "");
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(pathName);
        return matcher.matches();
    }

    public static boolean isJpegOrPng(FileItem imageItem) {
        String filePath = imageItem.getName();
        // Only the file name is tested, wrapped as a path-only Uri.
        Uri uri = new Uri.Builder().path(filePath).build();
        return isJpeg(uri) || isPng(uri);
    }

    public static boolean isBmp(Uri pathUri) {
        return matchesPattern(pathUri, BMP_PATTERN);
    }

    public static boolean isLargeEnough(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only the dimensions are read and no bitmap is allocated; if the
        // file cannot be decoded both sides stay at -1 and the check fails.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        final int SIDE_MIN = 150;
        Logger.info(TAG, "imageWidth: " + String.valueOf(imageWidth));
        Logger.info(TAG, "imageHeight: " + String.valueOf(imageHeight));
        // Both sides must be at least 150 px: 200x149 fails and 150x150 passes.
        return ((imageWidth >= SIDE_MIN) && (imageHeight >= SIDE_MIN));
    }

    public static boolean isGif(Uri pathUri) {
        return matchesPattern(pathUri, GIF_PATTERN);
    }

    public static boolean isJpeg(Uri pathUri) {
        // Either spelling of the extension, jpg or jpeg, is accepted.
        return matchesPattern(pathUri, JPG_PATTERN)
                || matchesPattern(pathUri, JPEG_PATTERN);
    }

    public static boolean isPng(Uri pathUri) {
        return matchesPattern(pathUri, PNG_PATTERN);
    }
}
