package com.hp.eprint.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.cropimage.CropImageUtils;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PrintUriUtils;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.Normalizer;
import java.util.Collection;
import java.util.Locale;

public final class AndroidUtils {
    
    /**
     * TAG for log messages.
     */    
    private static final String TAG = AndroidUtils.class.getName();
        
    /**
     * Return the rotation of the image in degrees, read from the EXIF data for file uris
     * and from the media store otherwise.
     * @param resolver
     * @param uri
     * @return
     */
    public static int getImageRotation(ContentResolver resolver, Uri uri) {

        int degrees;

        if (PrintUriUtils.isFileUri(uri)) {
            degrees = getRotationFromExif(uri);
        } else {
            degrees = getRotationFromMediaStore(resolver, uri);
        }

        return degrees;
    }
        
    /**
     * Use the exif to get the image rotation, this only works for jpeg files.
     * @param uri
     * @return
     */
    private static int getRotationFromExif(final Uri uri) {
        // Defaults to NORMAL, so unknown types, non-JPEG files or unreadable EXIF data all give
        // the unrotated angle.
        ExifOrientation rotation = ExifOrientation.NORMAL;
        String fileType = null;
        try {
            fileType = PrintUriUtils.getFileType(uri);
        } catch (ImageException notConsider) {
        }
        if (FileType.JPEG.hasExtension(fileType)) {
            try {
                final ExifInterface exif = CropImageUtils.readExif(uri.getPath());
                final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                rotation = ExifOrientation.fromExifValue(orientation);
            } catch (Throwable ex) {
                Logger.verbose(TAG, "Error reading EXIF information.", ex);
            }
        }
        
        return rotation.getDegrees();        
    }
        
    /**
     * Out values filled by decodeSampledBitmap: the decode options, with dimensions swapped for
     * sideways images, and the ratio of full height to decoded height.
     */
    public static class DecodeResult {
        public BitmapFactory.Options options;
        public int sampleSize;
    };

    // Decodes the image sampled down to about targetPixelCount pixels and rotated as required.
    public static Bitmap decodeSampledBitmap(final int targetPixelCount, final Uri uri, final ContentResolver resolver,
            final DecodeResult result) throws FileNotFoundException, ImageException {
        final Bitmap bitmap;

        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = resolver.openFileDescriptor(uri, "r");
            if (descriptor == null) {
                Logger.warning(TAG, "openFileDescriptor() failed");
                return null;
            }
            final FileDescriptor fileDescriptor = descriptor.getFileDescriptor();

            // Bounds come from a separate descriptor already swapped for rotation, so width and
            // height here are in display orientation; decodeBounds throws FileNotFoundException if
            // the size cannot be read.
            final BitmapFactory.Options options = decodeBounds(uri, resolver);
            final int width = options.outWidth;
            final int height = options.outHeight;
            final int pixels = width * height;
            // Linear scale needed to bring the pixel count down to about targetPixelCount; for example
            // 4000x3000 with target 1,000,000 gives ceil(sqrt(12)) = 4.
            final int ratio = (int) Math.ceil(Math.sqrt((double) pixels / targetPixelCount));
            final int sampleSize;

            // Small ratios round up to a power of two (3 becomes 4); larger ones round up to a
            // multiple of 8 (13 becomes 16).
            if (ratio <= 8) {
                int n = 1;
                while (n < ratio) {
                    n <<= 1;
                }
                sampleSize = n;
            } else {
                sampleSize = (ratio + 7) / 8 * 8;
            }

            final BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = sampleSize;
            option.inJustDecodeBounds = false;
            option.inDither = false;
            option.inPreferredConfig = Bitmap.Config.ARGB_8888;

            final Bitmap tmpBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, option);

            // Rotate the final bitmap if required
            final float degrees = getImageRotation(resolver, uri);
            bitmap = rotateBitmap(tmpBitmap, degrees);
            // rotateBitmap always builds a new bitmap for a non-null input, so the decoded one is
            // recycled here; a null decode skips this block.
            if (bitmap != tmpBitmap) {
                // We release the garbage
                tmpBitmap.recycle();

                // Swap if the orientation is sideways
                if (isOrientationSideways(degrees)) {
                    final int tmp = option.outHeight;
                    option.outHeight = option.outWidth;
                    option.outWidth = tmp;
                }
            }

            if (result != null) {
                result.options = option;
                // Compares the full-size height from decodeBounds with the decoded height; both
                // are in display orientation only when the swap above ran.
                result.sampleSize = Math.round((float) options.outHeight / option.outHeight);
            }
        } finally {
            // The descriptor is closed on every path, including the early null return.
            closeDescriptor(descriptor);
        }

        return bitmap;
    }
    
    /**
     * Returns null for a null input; otherwise always a new bitmap rotated about its centre, even
     * for zero degrees.
     */
    public static Bitmap rotateBitmap(final Bitmap b, final float degrees) {
        final Bitmap newImg;

        if (b == null) {
            newImg = null;
        } else {
            final Matrix m = new Matrix();
            m.setRotate(degrees, b.getWidth() / 2f, b.getHeight() / 2f);
            newImg = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        }

        return newImg;
    }
    
    public static Bitmap rotateAndRecycle(final Uri uri, final Bitmap b, final ContentResolver resolver) {
        // Rotate the bitmap if required
        final float degrees = getImageRotation(resolver, uri);
        final Bitmap tmpBitmap = rotateBitmap(b, degrees);
        final BitmapFactory.Options option = new BitmapFactory.Options();
        
        // The input bitmap is recycled, so callers must use only the returned bitmap afterwards.
        if (tmpBitmap != b) {
            // We release the garbage
            b.recycle();

            // Swap if the orientation is sideways
            if (isOrientationSideways(degrees)) {
                final int tmp = option.outHeight;
                option.outHeight = option.outWidth;
                option.outWidth = tmp;
            }
        }

        return tmpBitmap;
    }
    
    /**
     * Return size of original image, it takes into account the rotation.
     * Note: it DOES NOT decode the full bitmap, the bitmap won't be created.
     * @param uri
     * @param resolver
     * @return
     * @throws FileNotFoundException
     */
    public static BitmapFactory.Options decodeBounds(final Uri uri, final ContentResolver resolver)
            throws FileNotFoundException {
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = resolver.openFileDescriptor(uri, "r");
            if (descriptor == null) {
                throw new FileNotFoundException("openFileDescriptor() failed");
            }
            final FileDescriptor fileDescriptor = descriptor.getFileDescriptor();

            final BitmapFactory.Options option = new BitmapFactory.Options();
            // inJustDecodeBounds fills only outWidth and outHeight without allocating pixels.
            option.inSampleSize = 1;
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, option);

            final float degrees = getImageRotation(resolver, uri);

            if (isOrientationSideways(degrees)) {
                final int tmp = option.outHeight;
                option.outHeight = option.outWidth;
                option.outWidth = tmp;
            }

            // BitmapFactory leaves -1 in these fields when the stream cannot be decoded.
            if (option.outWidth == -1 || option.outHeight == -1) {
                throw new FileNotFoundException("invalid outWidth or outHeight");
            }

            return option;
        } catch (final Exception e) {
            throw new FileNotFoundException(e.getMessage());
        } finally {
            closeDescriptor(descriptor);
        }
    }
        
    /**
     * Returns a friendly delay period.
     * 
     * @param delay
     *            The time in milliseconds
     * @return The delay in the meaningful time unit.
     */
    public static String formatDuration(final long delay) {
        // Picks the largest whole unit and truncates, so 90 minutes shows as 1 hour and 59 seconds
        // as 59 seconds; seconds have no singular form.
        Context context = EprintApplication.getAppContext();

        long duration;
        int format;
        if (delay >= DateUtils.DAY_IN_MILLIS) {
            duration = delay / DateUtils.DAY_IN_MILLIS;
            if (duration == 1) {
                format = R.string.cNumberDay;
            } else {
                format = R.string.cNumberDays;
            }
        } else if (delay >= DateUtils.HOUR_IN_MILLIS) {
            duration = delay / DateUtils.HOUR_IN_MILLIS;
            if (duration == 1) {
                format = R.string.cNumberHour;
            } else {
                format = R.string.cNumberHours;
            }
        } else if (delay >= DateUtils.MINUTE_IN_MILLIS) {
            duration = delay / DateUtils.MINUTE_IN_MILLIS;
            if (duration == 1) {
                format = R.string.cNumberMin;
            } else {
                format = R.string.cNumberMins;
            }
        } else {
            duration = delay / DateUtils.SECOND_IN_MILLIS;
            format = R.string.cNumberSec;
        }

        return String.format(context.getString(format), duration);
    }
    
    /**
     * Generate a valid prefix for composing a filename using some words extracted from a document
     * in HTML format (web print) 
     * @param htmlText
     * @return
     */
    public static String htmlToFileNamePrefix(String htmlText) {
        String fileName = null;
        
        if (htmlText != null) {
            // Truncation happens after the HTML is converted to plain text, so markup does not
            // count toward the 30 characters.
            String str = Html.fromHtml(htmlText).toString();
            
            //Use the first 30 chars
            if (str.length() > 30) {
                str = str.substring(0, 30);
            }
            
            // Runs of non-alphanumerics become one underscore; accented letters were already
            // replaced, so removeAccents here has nothing left to strip.
            str = removeAccents(str.trim().toLowerCase(Locale.US).replaceAll("[^a-zA-Z0-9]+"," ").replace(" ", "_"));
            
            fileName = str + "_";
        }
                
        return fileName;
    }
    
    /**
     * Empty words from repeated dividers are dropped, so "a,,b" with "," gives "A,B"; divider is a
     * regular expression for split but joined back literally.
     */
    public static String capitalizeWords(final String string, final String divider) {
        String res = string;

        if (!TextUtils.isEmpty(res)) {
            // A single character is just upper-cased.
            if (string.length() < 2) {
                res = string.toUpperCase();
            } else {
                final String[] words = string.split(divider);
                res = "";

                for (final String word : words) {
                    if (!TextUtils.isEmpty(word)) {
                        if (res.length() == 0) {
                            res = capitalize(word);
                        } else {
                            res += divider + capitalize(word);
                        }
                    }
                }
            }
        }

        return res;
    }
    
    /**
     * Removes all accents from a string.
     * 
     * @param str
     * @return
     */
    public static String removeAccents(final String str) {
        if (str != null) {
            final String nrmlStr = Normalizer.normalize(str, Normalizer.Form.NFD);
            // NFD splits accented letters into base letter plus combining marks, and dropping
            // non-ASCII removes the marks, so "é" becomes "e"; other non-ASCII characters are
            // removed entirely.
            return nrmlStr.replaceAll("[^\\p{ASCII}]", "");
        } else {
            return null;
        }
    }
    
    /**
     * Capitalize a word (first character in upper case, the rest in lower case).
     * 
     * @param input
     * @return
     */
    public static String capitalize(final String input) {
        // Throws on null; an empty string stays empty.
        return input.length() > 1 ?
                input.substring(0, 1).toUpperCase() + input.substring(1).toLowerCase() :
                    input.toUpperCase();
    }
    
    public static void hideKeyboard(final Activity activity) {
        if (activity != null) {
            final View view = activity.getCurrentFocus();
            if (view != null) {
                // Works only when a view has focus, since its window token is needed.
                final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
    
    public static void closeDescriptor(final ParcelFileDescriptor descriptor) {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (final Throwable ex) {
                Logger.verbose(TAG, "Error closing ParcelFileDescriptor", ex);

            }
        }
    }
        
    /**
     * Set the image opacity; on api 16 and above the implementation is
     * different. We need to use setImageAlpha()
     * @param view
     * @param alpha 0 - 255
     */
    @SuppressLint("NewApi")
    public static void setImageOpacity(final ImageView view, final int alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageAlpha(alpha);
        } else {
            view.setAlpha(alpha);
        }
    }
    
    public static void closeStream(final Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (final IOException e) {
            Logger.warning(TAG, "Error closing stream.", e);
        }
    }

    /**
     * Return true if the absolute angle divided by 90 (integer division) is odd,
     * i.e. the image is turned sideways.
     * @param degrees
     * @return
     */
    public static boolean isOrientationSideways(final float degrees) {
        // Only multiples of 90 count, with truncation: 90 and 270 are sideways, 45 and 180 are
        // not.
        return (Math.abs((int)degrees) /90 ) % 2 == 1;
    }
    
    public static boolean isGooglePlayServicesAvailable(Context applicationContext) {
        return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }
    
    /**
     * Checks if the provided intent is for Web print..
     * @param intent
     * @return
     */
    public static boolean isWebPrintIntent(Intent intent) {
        // Returns false if the intent carries no type.
        String type = intent.getType();
        return type != null && (type.equals(FileType.EPRINT_WEB_LANDSCAPE.getMimeType()) || type.equals(FileType.EPRINT_WEB_PORTRAIT.getMimeType()));
    }
    
    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
    
    /**
     * Returns false when either collection is null.
     */
    public static <T> boolean containsAny(Collection<T> elem, Collection<T> another) {
        if (elem != null && another != null) {
            for (T temp : another) {
                if (elem.contains(temp)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Falls back to NORMAL when the query fails, returns no row or the cursor is null.
     */
    private static int getRotationFromMediaStore(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
        int degrees = ExifOrientation.NORMAL.getDegrees();

        try {
            cursor = MediaStore.Images.Media.query(resolver, uri, projection);
            if (cursor != null && cursor.moveToFirst()) {
                degrees = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.warning(TAG, "Unexpected error querying the image rotation: " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return degrees;
    }
    
   
    /**
     * Checks whether or not the specified url points to an image resource.
     *
     * @param url The url.
     * @return True if the the url points to an image; otherwise false.
     */
    public static boolean isImageUrl(String url) {
        String mimeType = getMimeType(url);
        // Substring test, so any mime type containing "image" matches.
        return (mimeType != null && mimeType.contains("image"));
    }

    /**
     * Returns the mime type of a resource pointed to by the specified url.
     *
     * @param url The url.
     * @return The mime type of the resource pointed to by the url.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // Returns null when no extension is found or no mime type is registered for it.
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }


}
