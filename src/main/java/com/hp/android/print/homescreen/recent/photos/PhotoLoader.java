/*
 * Builds the recent-photos list from the MediaStore images table, newest modified first, on a
 * pooled background thread. Each row's media id gives a GalleryImage path. Rows without a path,
 * under 150 px on either side, or not JPEG or PNG are skipped, and the scan stops at 15 kept
 * photos. The result goes straight to the provider passed to load, and an empty list is sent as a
 * NO_FILES_AVAILABLE failure. One shared instance serves all callers.
 */
package com.hp.android.print.homescreen.recent.photos;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.gallery.GalleryImage;
import com.hp.android.print.homescreen.recent.EntityLoader;
import com.hp.android.print.homescreen.recent.EntityProvider;
import com.hp.android.print.homescreen.recent.FailureReason;
import com.hp.android.print.utils.ExternalStorageStateOverseer;
import com.hp.android.print.utils.FileType;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class responsible for loading photos for the "recent photos" section.
 */
public class PhotoLoader extends EntityLoader<EntityProvider<RecentPhoto>> {

    /**
     * Smallest width and height in pixels a photo may have to be kept.
     */
    public static final int THUMBNAIL_SIZE = 150;

    private static PhotoLoader instance;

    private static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * Only the id and MIME type columns are read; the file path comes from GalleryImage.
     */
    private static final String[] projection = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE};
    /**
     * Newest first, so the first 15 accepted rows are the most recently modified images.
     */
    private static final String SORT_ORDER = MediaStore.Images.Media.DATE_MODIFIED + " DESC";

    /**
     * Holds only the task started last, since each load overwrites it.
     */
    private AsyncTask task = null;

    private PhotoLoader() {
    }

    /**
     * Decodes only the bounds, so no pixels are loaded. For example, a 200x100 image fails because
     * 100 is below 150, before its type is looked at. A file that cannot be decoded leaves its
     * bounds below 150 and is rejected.
     */
    private boolean isValidImage(String path, String mimeType) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        if (options.outHeight < THUMBNAIL_SIZE || options.outWidth < THUMBNAIL_SIZE) {
            return false;
        }

        FileType type = FileType.fromMimeType(mimeType);

        if (type == FileType.JPEG || type == FileType.PNG) {
            return true;
        }

        return false;
    }

    /**
     * Created on the first call, and every later call returns the same loader, so all callers
     * share its task field.
     */
    public static PhotoLoader getInstance() {
        if (instance == null) {
            instance = new PhotoLoader();
        }

        return instance;
    }

    @Override
    public void cancel() {
        // Only asks the task to stop; a cancelled AsyncTask skips onPostExecute, so its provider
        // is not called.
        if(task != null) {
            task.cancel(true);
        }
    }

    @Override
    public void load(final EntityProvider<RecentPhoto> provider) {
        // Every call starts a new task; callers cancel the old one first with cancel().
        task = new AsyncTask<Void, Void, List<RecentPhoto>>() {
            @Override
            protected List<RecentPhoto> doInBackground(Void... params) {
                // Missing external storage yields an empty list, which onPostExecute reports as
                // NO_FILES_AVAILABLE.
                if(!ExternalStorageStateOverseer.isAvailable()) {
                    return new ArrayList<RecentPhoto>();
                }

                Context context = EprintApplication.getAppContext();

                Cursor cursor = context.getContentResolver().query(imageUri, projection, null, null, SORT_ORDER);

                if (cursor == null) {
                    return new ArrayList<RecentPhoto>();
                }

                // The loop counts rows by index and moves the cursor itself, so every path through
                // the body that continues must call moveToNext.
                cursor.moveToFirst();

                // Sized to the row count, though at most 15 entries are added.
                List<RecentPhoto> photos = new ArrayList<RecentPhoto>(cursor.getCount());

                for (int i = 0; i < cursor.getCount(); i++) {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));

                    GalleryImage image = new GalleryImage(id);

                    String filePath = image.getPath(context);

                    // An image without a resolvable path is skipped and the scan goes on.
                    if (filePath == null) {
                        cursor.moveToNext();
                        continue;
                    }

                    String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));

                    if (isValidImage(filePath, mimeType)) {
                        photos.add(new RecentPhoto(id, filePath));
                    }

                    // Stops once 15 photos are kept; rows beyond that are never checked.
                    if (photos.size() == 15) {
                        break;
                    }

                    cursor.moveToNext();
                }

                cursor.close();

                return photos;
            }

            @Override
            protected void onPostExecute(List<RecentPhoto> photos) {

                // Runs on the main thread; there is no null check, and each branch calls the
                // provider once.
                if (photos.isEmpty()) {
                    provider.setFailure(FailureReason.NO_FILES_AVAILABLE);
                } else {
                    provider.setEntities(photos);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
