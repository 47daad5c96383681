/*
 * Drives CropImageActivity under Robolectric with intents built the way its callers build them,
 * then checks what a save leaves behind. Each test builds and shows the activity and waits until
 * its mCrop field is set before touching it. It then clicks a button and waits on a condition: the
 * screen finishing, a file with the tmp_eprint_edit_img_ prefix appearing in the app's files
 * directory, or the save's dialog closing. ShadowPixelBitmap is applied to the whole class through
 * @Config, so every createBitmap call with a config in these tests goes through it.
 */
package com.hp.android.print.cropimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.hp.android.print.R;
import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.eprint.printer.data.MediaSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The photo preview's edit button opens the crop screen on one photo and asks for the cropped
 * image back; saving hands back the file of the cropped page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CropImageActivityTest.ShadowPixelBitmap.class)
public class CropImageActivityTest {

    /**
     * Robolectric's bitmaps copy pixels only between 32-bit bitmaps, so the 16-bit bitmaps the crop
     * screen draws its page into are made 32-bit here; on a device both kinds draw.
     */
    @Implements(Bitmap.class)
    public static class ShadowPixelBitmap extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
            // Only RGB_565 is swapped. createBitmap(100, 50, RGB_565) yields a 100 by 50 ARGB_8888
            // bitmap, while ARGB_8888 or any other config passes through unchanged.
            return ShadowLegacyBitmap.createBitmap(width, height,
                    config == Bitmap.Config.RGB_565 ? Bitmap.Config.ARGB_8888 : config);
        }
    }

    @Test
    public void savingReturnsTheCroppedImage() throws Exception {
        File photo = PreviewTestSupport.image("beach.jpg", 800, 600);
        // what the photo preview's edit button sends
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
                .putExtra("image-path", photo.getPath())
                .putExtra("scale", false)
                .putExtra("return-data", true)
                .putExtra("minimumX", 150)
                .putExtra("minimumY", 150)
                .putExtra("media-size", MediaSize.SIZE_4x6.toString());
        final CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, edit)
                .setup().visible().get();
        // Save is clicked only after mCrop is set, so the click reaches an activity whose crop
        // already exists.
        PreviewTestSupport.idleUntil(() -> activity.mCrop != null);

        activity.findViewById(R.id.save).performClick();
        PreviewTestSupport.idleUntil(activity::isFinishing);

        ShadowActivity screen = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, screen.getResultCode());
        // With return-data true, the result carries the cropped file's path under DATA_PATH. The
        // path is also the message of the isFile assertion, so a failure names the missing file.
        String path = screen.getResultIntent().getStringExtra(CropImageActivity.DATA_PATH);
        assertNotNull(path);
        File cropped = new File(path);
        assertTrue(path, cropped.isFile());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the header is decoded. BitmapFactory leaves outWidth and outHeight at -1 when the
        // file can't be decoded, so the check below fails for an empty or non-image file.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cropped.getPath(), size);
        assertTrue(size.outWidth > 0 && size.outHeight > 0);
    }

    /** The edit screen opened on a photo, with no data asked back, once its crop is set up. */
    private static CropImageActivity editedWithNoDataAskedBack() throws Exception {
        File photo = PreviewTestSupport.image("beach.jpg", 800, 600);
        // Only the image path and media size are sent; there is no return-data, scale or minimum
        // size, unlike the first test.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
                .putExtra("image-path", photo.getPath())
                .putExtra("media-size", MediaSize.SIZE_4x6.toString());
        final CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, edit)
                .setup().visible().get();
        PreviewTestSupport.idleUntil(() -> activity.mCrop != null);
        return activity;
    }

    @Test
    public void savingWithNoDataAskedBackWritesTheCroppedImage() throws Exception {
        final CropImageActivity activity = editedWithNoDataAskedBack();

        activity.findViewById(R.id.save).performClick();
        // No result intent is checked here; the test waits instead for the written file to show up
        // in the files directory.
        PreviewTestSupport.idleUntil(() -> activity.getFilesDir()
                .listFiles((dir, name) -> name.startsWith("tmp_eprint_edit_img_")).length > 0);
    }

    @Test
    public void anImageThatCannotBeReadClosesTheScreen() throws Exception {
        // gone.jpg is never created, so the activity starts on a path with no file behind it and
        // has to finish with RESULT_CANCELED.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
                .putExtra("image-path", new File(PreviewTestSupport.dir(), "gone.jpg").getPath())
                .putExtra("return-data", true)
                .putExtra("media-size", MediaSize.SIZE_4x6.toString());
        ActivityController<CropImageActivity> screen =
                Robolectric.buildActivity(CropImageActivity.class, edit).setup().visible();
        PreviewTestSupport.idleUntil(screen.get()::isFinishing);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        screen.destroy();
    }

    @Test
    public void savingAScaledImageWithNoDataAskedBackKeepsItOnThePage() throws Exception {
        final CropImageActivity activity = editedWithNoDataAskedBack();
        // After the scale click the test waits for mImageOnPage to hold a drawable, so the save
        // runs on the scaled image shown on the page.
        activity.findViewById(R.id.scale).performClick();
        PreviewTestSupport.idleUntil(() -> activity.mImageOnPage.getDrawable() != null);

        activity.findViewById(R.id.save).performClick();
        // the save's progress dialog goes once the page is written
        PreviewTestSupport.idleUntil(() -> activity.getFilesDir()
                .listFiles((dir, name) -> name.startsWith("tmp_eprint_edit_img_")).length > 0
                && !ShadowDialog.getLatestDialog().isShowing());

        // the screen stays open, and a device's next draw of a recycled bitmap throws
        Bitmap shown = ((BitmapDrawable) activity.mImageOnPage.getDrawable()).getBitmap();
        assertFalse(shown.isRecycled());
    }
}
