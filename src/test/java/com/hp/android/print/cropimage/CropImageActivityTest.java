package com.hp.android.print.cropimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.hp.android.print.R;
import com.hp.eprint.printer.data.MediaSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The crop screen, started as the preview starts it, returns the cropped photo's file.
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void savingReturnsTheCroppedPhoto() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
                .putExtra("image-path", photo.getPath())
                .putExtra("scale", false)
                .putExtra("return-data", true)
                .putExtra("minimumX", 150)
                .putExtra("minimumY", 150)
                .putExtra("media-size", MediaSize.SIZE_4x6.toString());
        final CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return crop.mCrop != null;
            }
        });

        crop.findViewById(R.id.save).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return crop.isFinishing();
            }
        });

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String saved = shadowOf(crop).getResultIntent().getStringExtra(CropImageActivity.DATA_PATH);
        assertTrue(crop.getFileStreamPath(saved).length() > 0);
    }
}
