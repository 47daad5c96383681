/*
 * Stands up a fake media store under Robolectric and drives the photo picker and MediaLoader
 * against it. setUp writes a 400 by 300 PNG into the DCIM directory of mounted external storage
 * and installs MediaStoreProvider with it, so each test starts with one photo in one album.
 * MediaStoreProvider and thumbnail are public and static so that other tests can install their own
 * photos and wait for the grid's thumbnails.
 */
package com.hp.android.print.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.welcome.StartProgram;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The photo picker lists the media store's albums, shows an album's photos and prints the chosen
 * ones.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumGalleryListTest {

    private static File photo;

    /** The device's media store, holding the given photos in the "Camera" album. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Every query reads this static field, so install must run before any query, or query
         * reads a null array.
         */
        private static File[] photos;

        public static void install(File... albumPhotos) {
            photos = albumPhotos;
            // the thumbnail the media store keeps of a photo, here of the first
            ShadowMediaStore.setStubBitmapForThumbnails(BitmapFactory.decodeFile(albumPhotos[0].getPath()));
            // Registers this provider under the media store's authority, so the app's queries to
            // MediaStore URIs reach query below.
            Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri, selection, arguments and order are ignored; each query returns one row per
            // installed photo with the requested columns. For install(beach, hills) the rows carry
            // _ID 7 and 8, both have BUCKET_ID 42 and the name Camera, and each has its photo's
            // path as DATA.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int p = 0; p < photos.length; p++) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // Columns are matched by name, and any column not listed here comes back null.
                    row[i] = MediaStore.Images.ImageColumns._ID.equals(column) ? 7 + p
                            : MediaStore.Images.ImageColumns.BUCKET_ID.equals(column) ? 42
                            : MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME.equals(column) ? "Camera"
                            : MediaStore.Images.ImageColumns.DATA.equals(column) ? photos[p].getPath() : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        // The file is kept in a static field so a test can compare the printed URI with it.
        photo = new File(dir, "beach.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaStoreProvider.install(photo);
    }

    /** The album photo's thumbnail at the position, once it is made. */
    public static View thumbnail(GridView grid, int position) throws InterruptedException {
        View thumb = grid.getChildAt(position).findViewById(R.id.img_thumb);
        // Polls at most 200 times, sleeping 10 ms and running the main looper each time, about two
        // seconds in all. The view is returned even if it never shows, and the caller's tap then
        // acts on it as it is.
        for (int i = 0; i < 200 && !thumb.isShown(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return thumb;
    }

    @Test
    public void choosingAnAlbumPhotoPrintsIt() throws Exception {
        // launcher, agreement, home, Photos
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity home = StartProgram.startHomeThroughAgreement();
        StartProgram.tap(home.findViewById(R.id.home_screen_ctn_photos));
        AlbumGalleryList gallery = (AlbumGalleryList) StartProgram.startActivity(shadowOf(home).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();

        ListView albums = (ListView) gallery.findViewById(R.id.list);
        // The fake store holds one photo, so the album list has exactly one entry.
        assertEquals(1, albums.getAdapter().getCount());
        assertEquals("Camera", ((ImageBucket) albums.getAdapter().getItem(0)).getBucketName());

        albums.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid);
        assertNotNull(grid);
        StartProgram.tap(thumbnail(grid, 0));

        TextView print = (TextView) gallery.findViewById(R.id.txt_btn_print);
        // Tapping the thumbnail chooses the photo, after which Print must be enabled.
        assertTrue(print.isEnabled());
        StartProgram.tap(print);

        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals("org.ralvino.intent.action.PRINT", intent.getAction());
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
        // The printed URI is the file URI of the path that the store's DATA column gave for the
        // photo.
        assertEquals(Uri.fromFile(photo), uris.get(0));
    }

    @Test
    public void releasingPreviewsDropsTheThumbnails() throws Exception {
        MediaLoader loader = new MediaLoader(RuntimeEnvironment.getApplication());
        loader.load();
        ImageObject image = loader.getPreview(0).getItem(0);
        Drawable shown = image.getThumbnail();

        loader.releasePreviews();
        // assertNotSame compares identity only, so either a new drawable or null after the release
        // passes.
        assertNotSame(shown, image.getThumbnail());
    }
}
