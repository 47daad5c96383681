/*
 * Wraps one GalleryImage with a Context, builds a 150-pixel thumbnail drawable on first request
 * and caches it, and records whether the image turned out to be unusable. Every path lookup goes
 * through item.getPath(context); getFile, getFileSize and the format check build on that path.
 * getThumbnail and getBitmap call generateThumbnail only while no drawable is cached, and
 * releaseThumbnail clears the cache so the next request rebuilds it. Selection state is read from
 * and written to the wrapped GalleryImage.
 */
package com.hp.android.print.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.hp.android.print.R;
import com.hp.android.print.cropimage.CropImageUtils;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.AndroidUtils;

import java.io.File;

public class ImageObject {

    private static final String TAG = ImageObject.class.getName();

    /**
     * Both sides, in pixels, of the square thumbnails made by extractThumbnail and
     * createThumbnail.
     */
    private static final int THUMBNAIL_SIZE = 150; // pixels

    private Context context;

    private GalleryImage item;

    /**
     * Cached thumbnail; null means not generated yet, released, or the last attempt ran out of
     * memory.
     */
    private BitmapDrawable thumbnail;

    /**
     * Set by generateThumbnail when the format check fails or no bitmap could be loaded;
     * generateThumbnail never clears it, only setUnsupported can.
     */
    private boolean unsupported;

    public ImageObject(final GalleryImage item, final Context context) {
        this.context = context;
        this.item = item;
        thumbnail = null;
        unsupported = false;
    }

    /**
     * Checks if this image is supported by the app.
     */
    private boolean isSupportedImage() {
        // Exceptions from this check, for example when the file is gone, propagate to
        // generateThumbnail, which treats them as unsupported.
        File tempImageFile = getFile();

        Uri mediaUri = Uri.fromFile(tempImageFile);

        // Only JPEG and PNG pass; a file of either type must then also pass the size check to
        // count as supported.
        if (!GalleryImageUtils.isJpeg(mediaUri) && !GalleryImageUtils.isPng(mediaUri)) {
            return false;
        }

        return GalleryImageUtils.isLargeEnough(mediaUri.getPath());
    }

    public long getFileSize() {
        File file = getFile();
        // Length in bytes; 0 when the path cannot be resolved, and File.length also gives 0 for a
        // missing file.
        return (file != null) ? file.length() : 0;
    }

    public Bitmap getBrokenThumbnail(int resId) {
        // Decodes the bundled broken-thumbnail drawable that stands in for images that cannot be
        // shown.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.broken_thumbnail);
    }

    public void setUnsupported(boolean unsupported) {
        this.unsupported = unsupported;
    }

    public File getFile() {
        // File(String) throws NullPointerException when given null, so an unresolved path gives null.
        String path = getPath();
        return path != null ? new File(path) : null;
    }

    public void setSelected(boolean isSelected) {
        item.setSelected(isSelected);
    }

    public String getPath() {
        return item.getPath(context);
    }

    public void releaseThumbnail() {
        // Dropping the reference makes the next getThumbnail or getBitmap call regenerate the
        // thumbnail.
        if (null != thumbnail) {
            thumbnail = null;
        }
    }

    public Drawable getThumbnail() {
        if (null == thumbnail) {
            generateThumbnail();
        }
        return thumbnail;
    }

    /**
     * creates the thumbnail from the image
     */
    public void generateThumbnail() {

        // Guard so repeated calls reuse the cached drawable instead of decoding again.
        if (null == thumbnail) {
            Bitmap thumb = null;
            BitmapFactory.Options options = new BitmapFactory.Options();

            boolean supportedImage = false;
            try {
                supportedImage = isSupportedImage();
            } catch (Exception e) {
                // any failure here (e.g. a deleted file) marks the image as not supported
                Logger.warning(TAG,
                        "ImageObject::Something went wrong (maybe user deleted the image using the gallery?? Noticing image as non supported", e);
            }

            // Unsupported images get the broken placeholder and are flagged, with no attempt to
            // decode them.
            if (!supportedImage) {
                Logger.verbose(TAG, "ImageObject::format is not supported by the app");
                unsupported = true;

                try {
                    thumb = getBrokenThumbnail(-1);
                } catch (OutOfMemoryError oom) {
                    Logger.verbose(TAG, "ImageObject::genThumbnail OutOfMemoryError ", oom);
                    // On OutOfMemoryError the method returns without caching anything, so
                    // thumbnail stays null and a later call retries.
                    System.gc();
                    return;
                }
            } else {
                String filePath = item.getPath(context);
                // With an unresolved path the type is null, so findInGallery stays true and the
                // MediaStore lookup by id is used.
                FileType fileType = filePath != null ? FileType.fromFileName(filePath) : null;

                boolean findInGallery = true;
                if (FileType.JPEG.equals(fileType)) {
                    // JPEGs are looked up in the gallery only when their EXIF can be read
                    findInGallery = (CropImageUtils.readExif(filePath) != null);
                }

                if (findInGallery) {
                    try {
                        // Fetches the MINI_KIND thumbnail for the item's MediaStore id and crops
                        // it to 150x150; the result then goes with the file Uri through
                        // AndroidUtils.rotateAndRecycle, whose return value replaces it.
                        thumb = ThumbnailUtils.extractThumbnail(MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), item.getId(), MediaStore.Images.Thumbnails.MINI_KIND, options),
                                THUMBNAIL_SIZE, THUMBNAIL_SIZE);
                        thumb = AndroidUtils.rotateAndRecycle(Uri.fromFile(new File(item.getPath(context))), thumb, context.getContentResolver());
                    } catch (OutOfMemoryError oom) {
                        Logger.verbose(TAG, "ImageObject::genThumbnail OutOfMemoryError ", oom);
                        System.gc();
                        return;
                    }
                } else if (filePath != null) {
                    try {
                        thumb = CropImageUtils.createThumbnail(filePath, THUMBNAIL_SIZE);
                    } catch (OutOfMemoryError oom) {
                        Logger.verbose(TAG, "ImageObject::genThumbnail OutOfMemoryError ", oom);
                        System.gc();
                        return;
                    }
                }

                // Any branch that produced no bitmap falls back to the placeholder and flags the
                // image as unsupported.
                if (thumb == null) {
                    Logger.warning(TAG, "ImageObject::gen could not load mDThumbnail");
                    unsupported = true;
                    try {
                        thumb = getBrokenThumbnail(-1);
                    } catch (OutOfMemoryError oom) {
                        Logger.verbose(TAG, "ImageObject::genThumbnail OutOfMemoryError ", oom);
                        System.gc();
                        return;
                    }
                }
            }

            // From here the drawable stays cached until releaseThumbnail is called.
            thumbnail = new BitmapDrawable(thumb);

        }
    }

    public GalleryImage getItem() {
        return item;
    }

    // FIXME possible null pointer exception if the thumbnail could not be generated
    public Bitmap getBitmap() {
        if (null == thumbnail)
            generateThumbnail();
        return thumbnail.getBitmap();
    }

    public boolean isUnsupported() {
        return unsupported;
    }

    public boolean isSelected() {
        return item.isSelected();
    }

}
