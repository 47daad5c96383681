/*
 * Holds the source of one photo and, once read, its decoded bitmap and size. redraw replaces that
 * bitmap with an opaque copy on white, turned a quarter turn when asked, and updates the size to
 * match.
 */
package com.hp.android.print.photo;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;

import com.hp.android.print.RasterStatus;

/**
 * The photo a raster job prints: where it comes from, and the decoded bitmap with its size once
 * BitmapRasterProvider has read it.
 */
final class ImageSource {
    final Uri uri;
    final ContentResolver resolver;
    Bitmap bitmap;
    int width;
    int height;

    ImageSource(Uri uri, ContentResolver resolver) {
        this.uri = uri;
        this.resolver = resolver;
    }

    /**
     * Draws the decoded bitmap again onto an opaque white bitmap, turned a quarter turn when
     * rotate is set (landscape), and keeps that one in its place.
     */
    RasterStatus redraw(boolean rotate) {
        if (bitmap == null) {
            return RasterStatus.FAILURE_CONTENT_NOT_FOUND;
        }
        // A turn swaps the sides: 400×300 becomes 300×400.
        final int newWidth = rotate ? height : width;
        final int newHeight = rotate ? width : height;
        final Bitmap opaque;
        try {
            opaque = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return RasterStatus.FAILURE_MEMORY;
        }
        Canvas canvas = new Canvas(opaque);
        canvas.drawColor(Color.WHITE);
        Matrix matrix = new Matrix();
        if (rotate) {
            // Rotating 90° about the origin moves the image into negative x, and shifting it by
            // the new width brings it back into view.
            matrix.postRotate(90);
            matrix.postTranslate(newWidth, 0);
        }
        canvas.drawBitmap(bitmap, matrix, null);
        // The source bitmap is recycled once it has been drawn, so no reference taken before the
        // redraw may be used afterwards.
        if (opaque != bitmap) {
            bitmap.recycle();
        }
        bitmap = opaque;
        width = newWidth;
        height = newHeight;
        return RasterStatus.SUCCESS;
    }
}
