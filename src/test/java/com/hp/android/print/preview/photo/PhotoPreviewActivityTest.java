/*
 * Checks that a print request carrying two JPEG files resolves to PhotoPreviewActivity. Once the
 * activity is set up and the main looper has run its pending work, the fragment in R.id.fragment
 * must be a PhotoPreviewFragment whose pager has one page per file.
 */
package com.hp.android.print.preview.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.hp.android.print.R;
import com.hp.android.print.preview.PreviewTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.hp.android.print.printer.discovery.p2p.ShadowWifiP2pPeers;

import java.io.File;

/**
 * Photos sent for printing open in the photo preview, one page a photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pPeers.class)
public class PhotoPreviewActivityTest {

    @Before
    public void setUp() {
        // Data usage is accepted before each test, so the preview does not depend on that choice.
        PreviewTestSupport.acceptDataUsage();
    }

    @Test
    public void photosOfAPrintRequestShowAsPages() throws Exception {
        File first = PreviewTestSupport.image("first.jpg", 1200, 800);
        File second = PreviewTestSupport.image("second.jpg", 800, 1200);
        Intent print = PreviewTestSupport.printIntent("image/jpeg", first, second);
        assertEquals(PhotoPreviewActivity.class.getName(), PreviewTestSupport.resolve(print));

        PhotoPreviewActivity activity = Robolectric.buildActivity(PhotoPreviewActivity.class, print).setup().get();
        // Runs the queued main-thread work so the fragment and its pager exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(fragment instanceof PhotoPreviewFragment);
        ViewPager pages = (ViewPager) fragment.getView().findViewById(R.id.preview_pager);
        // Two files in the intent give two pages, one in landscape and one in portrait.
        assertEquals(2, pages.getAdapter().getCount());
    }
}
