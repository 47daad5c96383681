/*
 * Thin Java front for a native PDF preview renderer. The constructor creates native state, and
 * destroy releases it. Between them, a file is opened, pages are selected and measured, and pages
 * are drawn into Bitmaps; each call is forwarded to a private native method. Orientation crosses
 * the boundary as an int, 1 for landscape and 0 for portrait.
 */
package com.hp.mobileprint.jni;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Keep;
import android.text.TextUtils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PDFPreviewJNI {

    // Handle managed by the native code
    @Keep
    private long mNativeHandle = 0;
    @Keep
    public static final String PORTRAIT = "Portrait";
    @Keep
    public static final String LANDSCAPE = "Landscape";

    /**
     * Rotation plans returned by the native check. checkRotation reduces them to whether any
     * rotation is needed.
     */
    public enum RotationAlgorithmOptions {
        DO_NOTHING,
        SAVE__ROTATE,
        SAVE__SCALE,
        SAVE__ROTATE_SCALE,
        FIT__ROTATE,
        MAXIMIZE_SCALING__SCALE,
        MAXIMIZE_SCALING__ROTATE_SCALE,
    }

    /**
     * Native state is set up here, so destroy must be called once the object is no longer needed.
     */
    public PDFPreviewJNI() {
        nativeInitialize();
    }

    private native void nativeInitialize();

    public void destroy() {
        nativeDestroy();
    }

    private native void nativeDestroy();

    public void closeFile() {
        nativeCloseFile();
    }

    /**
     * Uses only the Uri's path component. A null Uri returns -1 without calling native code.
     */
    public long openFile(Uri path) {
        if (null != path) {
            return openFile(path.getPath());
        } else {
            return -1;
        }
    }

    /**
     * Returns -1 for an empty or missing path without calling native code. Otherwise it returns
     * the native result.
     */
    public long openFile(final String path) {
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            return nativeOpenFile(path);
        } else {
            return -1;
        }
    }

    /**
     * @param width
     * @param height
     * @return true if the page needs some kind of rotation, false if it
     * can be printed without rotation.
     */
    public boolean checkRotation(float width, float height) {
        // DO_NOTHING, SAVE__SCALE and MAXIMIZE_SCALING__SCALE fall to the default branch and
        // return false. Only the four plans that include a rotation return true.
        RotationAlgorithmOptions algorithm = nativeCheckRotation(width, height);

        switch (algorithm) {
            case DO_NOTHING:
            default:
                return false;

            case SAVE__ROTATE:
            case FIT__ROTATE:
            case MAXIMIZE_SCALING__ROTATE_SCALE:
            case SAVE__ROTATE_SCALE:
                return true;
        }
    }

    private native long nativeOpenFile(String path);

    public void drawPage(Bitmap b, int width, int height) {
        nativeDrawPage(b, width, height);
    }

    private native void nativeDrawPage(Bitmap b, int width, int height);


    public int getCountPages() {
        return nativeGetPageCount();
    }

    private native int nativeGetPageCount();

    public int getCurrentPage() {
        return nativeGetCurrentPage();
    }

    private native int nativeGetCurrentPage();


    public void setCurrentPage(int pageNumber) {
        nativeSetCurrentPage(pageNumber);
    }

    private native void nativeSetCurrentPage(int mCurrentPage);

    /**
     * The comparison is exact and case-sensitive. Any value other than "Landscape", including null
     * or "landscape", is sent as 0 (portrait).
     */
    public void setOrientation(String orientation) {
        nativeSetOrientation(TextUtils.equals(orientation, LANDSCAPE) ? 1 : 0);
    }

    public void setPreviewQuality(int previewQuality) {
        nativeSetPreviewQuality(previewQuality);
    }

    public float getPageWidth() {
        return nativeGetPageWidth();
    }

    private native float nativeGetPageWidth();

    public float getPageHeight() {
        return nativeGetPageHeight();
    }

    private native float nativeGetPageHeight();

    /**
     * Any positive native value reads as landscape; zero or negative reads as portrait.
     */
    public String getOrientation() {
        return nativeGetOrientation() > 0 ? LANDSCAPE : PORTRAIT;
    }

    private native void nativeSetOrientation(int orientation);

    private native int nativeGetOrientation();

    public int getPreviewQuality() {
        return nativeGetPreviewQuality();
    }

    private native int nativeGetPreviewQuality();

    private native void nativeSetPreviewQuality(int previewQuality);

    private native RotationAlgorithmOptions nativeCheckRotation(float width, float height);

    public void registerErrorHandlerCallback(ErrorCallback handlerCallback) {
        nativeRegisterErrorHandlerCallback(handlerCallback);
    }

    private native void nativeRegisterErrorHandlerCallback(ErrorCallback handlerCallback);


    private native void nativeCloseFile();

    /**
     * Source-retention marker: the compiler discards it, so it has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Internal {
    }
}
