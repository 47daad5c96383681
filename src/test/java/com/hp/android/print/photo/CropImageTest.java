package com.hp.android.print.photo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.hp.android.print.preview.PreviewTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The older crop screen, opened on a photo; Android keeps the state it saves when the screen is
 * turned or sent to the background.
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageTest {

    @Test
    public void theSavedStateOfAPhotoFitsInOneTransaction() throws Exception {
        Intent crop = new Intent(PreviewTestSupport.context(), CropImage.class)
                .setData(Uri.fromFile(PreviewTestSupport.image("beach.jpg", 2000, 1500)));
        ActivityController<CropImage> screen = Robolectric.buildActivity(CropImage.class, crop).setup();

        Bundle state = new Bundle();
        screen.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        // the most a binder transaction carries
        assertTrue(parcel.dataSize() + " bytes", parcel.dataSize() < 1024 * 1024);

        // the screen made again from that state shows the photo once more
        assertNotNull(Robolectric.buildActivity(CropImage.class, crop).setup(state).get().image);
    }
}
