/*
 * Static helpers that read image bounds, MIME type and downsampled bitmaps from content or file
 * URIs and correct their orientation, plus some text, keyboard, intent and debug-dump utilities.
 * Image loading runs through makeBitmap: it calls decodeImageBounds for the size, picks a sample
 * size, decodes, then asks getImageRotation for the angle and rotateBitamp for the turned copy.
 * Rotation comes from EXIF for file URIs and from the MediaStore orientation column for other
 * URIs. mustRotate90degrees decides when width and height trade places. Descriptors, streams and
 * cursors opened here are closed in finally blocks, through closeSilently or by closing the cursor
 * directly.
 */
package com.hp.eprint.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.MimeType;
import com.hp.android.print.utils.UriUtils;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

public final class Util {

    private static final String TAG = Util.class.getName();

    /**
     * True only when Build.MODEL is exactly "sdk" or "google_sdk"; evaluated once at class load.
     */
    public static final boolean IS_EMULATOR = "sdk".equals(android.os.Build.MODEL) ||
            "google_sdk".equals(android.os.Build.MODEL);

    /**
     * Width of one row in byteArrayToDebugString; the offset column advances by this much per row.
     */
    private static final int DEBUG_BYTES_PER_LINE = 16;

    /**
     * This method hides the keyboard.
     */
    public static void closeSoftKeyboard(Activity activity) {
        // With no focused view there is no window token to hide the keyboard from, so the call
        // does nothing.
        View view = activity.getCurrentFocus();

        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Reads only the image header, so no pixel memory is allocated, and reports the size as it
     * will appear after rotation. Any failure, including a UriException from the rotation lookup,
     * is rethrown as FileNotFoundException carrying only the message.
     */
    public static BitmapFactory.Options decodeImageBounds(Uri photoUri, ContentResolver cr)
            throws FileNotFoundException {
        ParcelFileDescriptor pfd = null;
        BitmapFactory.Options options;
        try {
            pfd = cr.openFileDescriptor(photoUri, "r");
            if (pfd == null) {
                throw new FileNotFoundException("openFileDescriptor() failed");
            }
            FileDescriptor fd = pfd.getFileDescriptor();

            options = new BitmapFactory.Options();
            // we only want to decode the dimensions
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFileDescriptor(fd, null, options);

            // A 90 or 270 degree image is displayed sideways, so width and height are swapped to
            // match what the user sees.
            final float rotationDegress = getImageRotation(cr, photoUri);
            if (mustRotate90degrees(rotationDegress)) {
                int tmp = options.outHeight;
                options.outHeight = options.outWidth;
                options.outWidth = tmp;
            }

            // BitmapFactory leaves -1 in the out fields when it cannot read the header, which is
            // treated as an unreadable file.
            if ((options.outWidth == -1) || (options.outHeight == -1)) {
                throw new FileNotFoundException("invalid outWidth or outHeight");
            }
        } catch (Exception e) {
            throw new FileNotFoundException(e.getMessage());
        } finally {
            closeSilently(pfd);
        }

        return options;
    }

    @SuppressLint("NewApi")
    public static void setImageAlpha(ImageView imageView, int alpha) {
        // ImageView.setImageAlpha exists from API 16; older releases fall back to setAlpha(int),
        // and the lint annotation silences the API warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setImageAlpha(alpha);
        } else {
            imageView.setAlpha(alpha);
        }
    }

    /**
     * Header-only decode to learn the MIME type; returns null when the stream cannot be opened or
     * the decoder does not recognise the format.
     */
    public static String decodeImageMime(Context context, Uri photoUri) {
        String mime = null;
        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {
            is = context.getContentResolver().openInputStream(photoUri);
            BitmapFactory.decodeStream(is, null, options);
            mime = options.outMimeType;

        } catch (FileNotFoundException exc) {
            Log.e(TAG, "Error decoding image mime type.", exc);

        } finally {
            closeSilently(is);
        }

        return mime;
    }

    /**
     * Stacks the bitmaps top to bottom into one ARGB_8888 image whose height is the sum of all
     * heights and whose width is the first bitmap's width. Wider images are clipped and narrower
     * ones leave transparent space. The array must hold at least one bitmap.
     */
    public static Bitmap combineImages(Bitmap[] bmps) {
        int height = 0;
        for (Bitmap bitmap : bmps) {
            height += bitmap.getHeight();
        }
        int width = bmps[0].getWidth();

        Bitmap combinedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(combinedBitmap);

        comboImage.drawBitmap(bmps[0], 0f, 0f, null);
        // Stack the images vertically, one below the other
        float top = 0f;
        for (Bitmap bitmap : bmps) {
            comboImage.drawBitmap(bitmap, 0f, top, null);
            top += bitmap.getHeight();
        }

        return combinedBitmap;
    }

    /**
     * Decodes a downsampled, orientation-corrected bitmap whose pixel count is near
     * maxNumOfPixels, filling info when it is given. Returns null when the descriptor cannot be
     * opened, decoding or rotation fails, or memory runs out.
     */
    public static Bitmap makeBitmap(int maxNumOfPixels, Uri photoUri, ContentResolver cr,
            MakeBitmapInfo info) throws FileNotFoundException, UriException {
        ParcelFileDescriptor pfd = null;
        Bitmap bitmap;

        try {
            pfd = cr.openFileDescriptor(photoUri, "r");
            if (pfd == null) {
                Log.e(TAG, "openFileDescriptor() failed");
                return null;
            }

            FileDescriptor fd = pfd.getFileDescriptor();
            // Opens its own descriptor for the header pass; the width and height it returns are
            // already swapped for rotation.
            BitmapFactory.Options options = decodeImageBounds(photoUri, cr);
            // Compute the sampleSize if we do it during the image loading.
            int initialSize = (int) Math.ceil(Math.sqrt((double) (options.outWidth * options.outHeight) / maxNumOfPixels));
            int sampleSize;
            // Small ratios round up to a power of two and larger ones to a multiple of 8. Example:
            // 4000x3000 with maxNumOfPixels 1,000,000 gives ceil(sqrt(12)) = 4, so sampleSize 4. A
            // ratio of 10 gives (10+7)/8*8 = 16.
            if (initialSize <= 8) {
                sampleSize = 1;
                while (sampleSize < initialSize) {
                    sampleSize <<= 1;
                }
            } else {
                sampleSize = (initialSize + 7) / 8 * 8;
            }

            BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
            bitmapFactoryOptions.inSampleSize = sampleSize;
            bitmapFactoryOptions.inJustDecodeBounds = false;
            bitmapFactoryOptions.inDither = false;
            // RGB_565 without dithering uses half the memory of ARGB_8888 at the cost of colour
            // depth and alpha.
            bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bmp = BitmapFactory.decodeFileDescriptor(fd, null, bitmapFactoryOptions);

            final float rotation = getImageRotation(cr, photoUri);
            bitmap = rotateBitamp(bmp, rotation);

            // Release bmp which was cached Bitmap's reference
            if (bitmap != bmp) {
                bmp.recycle();
                
                // Keeps the reported decoded size in the same rotated orientation as the header
                // size from decodeImageBounds.
                if (mustRotate90degrees(rotation)) {
                    int tmp = bitmapFactoryOptions.outHeight;
                    bitmapFactoryOptions.outHeight = bitmapFactoryOptions.outWidth;
                    bitmapFactoryOptions.outWidth = tmp;
                }
            }

            if (info != null) {
                info.bitmapFactoryOptions = bitmapFactoryOptions;
                // Ratio of full height to decoded height, both in rotated orientation. Example:
                // 3000 / 750 = 4.
                info.realSampleSize = Math.round(((float) options.outHeight / (float) bitmapFactoryOptions.outHeight));
            }

        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "Got oom exception ", ex);
            return null;

        } catch (FileNotFoundException ex) {
            throw ex;

        } finally {
            closeSilently(pfd);
        }

        return bitmap;
    }

    /**
     * Closes the descriptor if present and logs, rather than propagates, any Throwable from close.
     */
    public static void closeSilently(ParcelFileDescriptor pfd) {
        try {
            if (pfd != null) {
                pfd.close();
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error closing ParcelFileDescriptor", t);
        }
    }

    /**
     * Null is ignored, and an IOException from close is logged instead of thrown.
     */
    public static void closeSilently(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException exc) {
            Log.e(TAG, "Error closing stream.", exc);
        }
    }

    /**
     * Returns true when at least one activity accepts the intent. The data and type are set
     * together when both are given, only the type when the URI is null, and otherwise only the
     * URI, possibly null.
     */
    public static boolean isIntentAvailable(Context context, String action, String contentType,
            Uri uri) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(action);
        if ((contentType != null) && (uri != null)) {
            intent.setDataAndType(uri, contentType);

        } else if (contentType != null) {
            intent.setType(contentType);

        } else {
            intent.setData(uri);
        }

        // MATCH_DEFAULT_ONLY restricts the match to activities that accept the default category,
        // as startActivity requires.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Returns the rotation in degrees that must be applied to the image.
     */
    public static int getImageRotation(ContentResolver resolver, Uri photoUri) throws UriException {
        // Paths to files are read from the JPEG EXIF header; any other URI is looked up in the
        // MediaStore.
        return UriUtils.isFile(photoUri) ? getFileImageRotation(photoUri) : getContentImageRotation(resolver,
                photoUri);
    }

    private static int getFileImageRotation(Uri photoUri) throws UriException {
        ExifOrientation exifOrientation = ExifOrientation.NORMAL;
        String extension = UriUtils.extractFileExtension(photoUri);

        // Only files whose extension is a JPEG one are opened for EXIF. Other files, and any read
        // error, keep the NORMAL orientation.
        if (MimeType.JPEG.containsExtension(extension)) {
            ExifInterface exif;
            try {
                exif = new ExifInterface(photoUri.getPath());
                int exifOrientationCode = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                exifOrientation = ExifOrientation.fromExifValue(exifOrientationCode);

            } catch (IOException exc) {
                Log.e(TAG, "Error reading EXIF information.", exc);
            }
        }

        return exifOrientation.getDegrees();
    }

    /**
     * Reads the orientation column from the first row of the MediaStore query. A null or empty
     * cursor, or any exception, leaves NORMAL's degrees.
     */
    private static int getContentImageRotation(ContentResolver resolver, Uri uri) {
        String orientationColumn[] = { MediaStore.Images.ImageColumns.ORIENTATION };
        int rotation = ExifOrientation.NORMAL.getDegrees();

        Cursor cur = null;
        try {
            cur = MediaStore.Images.Media.query(resolver, uri, orientationColumn);
            if ((cur != null) && cur.moveToFirst()) {
                rotation = cur.getInt(0);
            }
        } catch (Exception exc) {
            Log.e(TAG, "Unexpected error querying the image rotation: " + uri, exc);

        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return rotation;
    }

    /**
     * True for odd multiples of 90 after truncation and sign removal. Example: 90 gives 1 and 270
     * gives 3, so both are true. 180 gives 2 and 45 gives 0, so both are false. -90 is true.
     */
    public static boolean mustRotate90degrees(float degress) {
        return (Math.abs((int) degress) / 90) % 2 == 1;
    }

    /**
     * For quarter turns the rectangle is transposed by swapping its x and y edges. Example: (10,
     * 20, 110, 70) becomes (20, 10, 70, 110). Null is ignored.
     */
    public static void rotateRect(Rect rect, float degrees) {
        if (rect != null) {
            boolean rotate = mustRotate90degrees(degrees);

            if (rotate) {
                Rect nRect = new Rect(rect);
                rect.set(nRect.top, nRect.left, nRect.bottom, nRect.right);
            }
        }
    }

    /**
     * Rotates about the bitmap centre with filtering. A null input, or an out-of-memory error
     * while creating the copy, yields null.
     */
    public static Bitmap rotateBitamp(Bitmap bmp, float degrees) {
        Bitmap bitmap;
        if (bmp == null) {
            bitmap = null;
        } else {
            bitmap = null;
            Matrix matrix = new Matrix();
            matrix.setRotate(degrees, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
            try {
                bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix,
                        true);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "rotateBitmap: got OutOfMemoryError");
            }
        }
        return bitmap;
    }

    /**
     * Returns the bitmap turned to its stored orientation. When a new bitmap is produced, the
     * input is recycled and must no longer be used by the caller.
     */
    public static Bitmap rotateBitmapToCorrectOrientation(Uri photoUri, Bitmap bitmap,
            ContentResolver contentResolver) throws UriException {
        final float rotation = getImageRotation(contentResolver, photoUri);
        Bitmap finalBitmap = rotateBitamp(bitmap, rotation);
        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();

        if(finalBitmap != bitmap) {
            bitmap.recycle();

            if (mustRotate90degrees(rotation)) {
                int tmp = bitmapFactoryOptions.outHeight;
                bitmapFactoryOptions.outHeight = bitmapFactoryOptions.outWidth;
                bitmapFactoryOptions.outWidth = tmp;
            }
        }
        
        return finalBitmap;
    }

    /**
     * Makes a filename prefix from text that may contain HTML. Markup is stripped, the text is cut
     * to 30 characters, trimmed and lowercased, spaces become underscores, accents are dropped and
     * a trailing underscore is added. Example: "Café Menu" becomes "cafe_menu_". Null gives null.
     */
    public static String getFileNameFromString(String string) {

        int maxFileNameSize = 30;
        String fileName = null;

        if (string != null) {
            String tempString = Html.fromHtml(string).toString();

            if (tempString.length() > maxFileNameSize) {
                tempString = tempString.substring(0, maxFileNameSize);
            }

            fileName = removeAcents(tempString.trim().toLowerCase(Locale.US)
                    .replace(" ", "_")) + "_";
        }

        return fileName;
    }

    /**
     * NFD splits an accented letter into its base letter plus a combining mark; deleting all
     * non-ASCII then removes the marks. Letters with no ASCII base are removed entirely. Null
     * gives null.
     */
    public static String removeAcents(String str) {
        String nfdNormalizedString = (str != null) ? Normalizer.normalize(str, Normalizer.Form.NFD) : null;
        return (nfdNormalizedString != null) ? nfdNormalizedString.replaceAll("[^\\p{ASCII}]", "")
                : nfdNormalizedString;
    }

    /**
     * Formats the first length bytes as a hex dump, with full 16-byte rows and then one partial
     * row for the remainder. Example: length 20 gives one full row and a row of 4. length must not
     * exceed array.length.
     */
    public static String byteArrayToDebugString(byte[] array, int length) {
        final int bytesPerLine = DEBUG_BYTES_PER_LINE;
        final int nLines = length / bytesPerLine;
        final int bytesOnLastLine = length % bytesPerLine;
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < nLines; ++i) {
            appendDebugLine(builder, i, bytesPerLine, bytesPerLine, array);
        }

        if (bytesOnLastLine > 0) {
            appendDebugLine(builder, nLines, bytesPerLine, bytesOnLastLine, array);
        }

        return builder.toString();
    }

    private static void appendDebugLine(StringBuilder builder, int lineNumber, int bytesPerLine,
            int bytesOnThisLine, byte[] array) {
        // Row offset in four hex digits. Example: row 1 starts "0010".
        builder.append(String.format("%04x", lineNumber * bytesPerLine));
        builder.append(" | ");
        int i;
        for (i = 0; i < bytesOnThisLine; ++i) {
            int b = array[lineNumber * bytesPerLine + i] & 0xff;
            builder.append(String.format("%02x", b));
            builder.append(" ");
        }

        // Three spaces stand in for each missing "xx " cell so the ASCII column lines up with the
        // full rows.
        for (i = bytesOnThisLine; i < bytesPerLine; ++i) {
            builder.append("   ");
        }

        builder.append("| ");

        for (i = 0; i < bytesOnThisLine; ++i) {
            int b = array[lineNumber * bytesPerLine + i] & 0xff;
            // Bytes 0x20 to 0x7f print as characters and the rest as '.'.
            builder.append(b >= 0x20 && b < 0x80 ? (char) b : '.');
        }

        for (i = bytesOnThisLine; i < bytesPerLine; ++i) {
            builder.append(" ");
        }

        builder.append("\n");
    }

    /**
     * The input is split with spliter as a regular expression, and each part, proper-cased, is
     * appended after a copy of spliter, so the result starts with the separator. Example: "ab_cd"
     * with "_" gives "_Ab_Cd".
     */
    public static String toCamelCase(String s, String spliter) {

        String[] parts = s.split(spliter);
        String camelCaseString = "";

        for (String part : parts) {
            camelCaseString = camelCaseString + spliter + toProperCase(part);
        }

        return camelCaseString;
    }

    public static String toProperCase(String s) {
        // An empty string is returned as is, so parts that come from repeated splitters stay empty.
        if (s.isEmpty()) {
            return s;
        }
        // The first character is uppercased and the rest lowercased, both in the default locale.
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    /**
     * Out-parameter for makeBitmap: the options used for the final decode and the effective
     * downsampling factor.
     */
    public static class MakeBitmapInfo {
        public BitmapFactory.Options bitmapFactoryOptions;
        public int realSampleSize;
    }
}
