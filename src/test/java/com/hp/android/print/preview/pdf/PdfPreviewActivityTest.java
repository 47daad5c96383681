/*
 * Checks that a print request for a three-page PDF resolves to PdfPreviewActivity, that its
 * fragment counts three pages into the pager, and that a double tap opens PdfZoomActivity showing
 * a page image. Each step waits through PreviewTestSupport.idleUntil until the screen shows the
 * result of work done on other threads.
 */
package com.hp.android.print.preview.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.preview.PdfZoomActivity;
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
 * A PDF sent for printing opens in the PDF preview with its pages counted, and a page opens
 * zoomed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pPeers.class)
public class PdfPreviewActivityTest {

    @Before
    public void setUp() {
        // Accepts the data usage agreement before any screen is built.
        PreviewTestSupport.acceptDataUsage();
    }

    @Test
    public void aPdfShowsItsPagesAndOpensAPageZoomed() throws Exception {
        File pdf = PreviewTestSupport.pdf("letter.pdf", 3, "0 0 612 792");
        Intent print = PreviewTestSupport.printIntent("application/pdf", pdf);
        // The manifest must route the print request for a PDF to the PDF preview.
        assertEquals(PdfPreviewActivity.class.getName(), PreviewTestSupport.resolve(print));

        PdfPreviewActivity activity = Robolectric.buildActivity(PdfPreviewActivity.class, print).setup().get();
        final Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(fragment instanceof PdfPreviewFragment);
        final TextView total = (TextView) fragment.getView().findViewById(R.id.preview_doc_lbl_total_page);
        // Holds once the total label reads 3, that is once the pages have been counted.
        PreviewTestSupport.idleUntil(new PreviewTestSupport.Condition() {
            @Override
            public boolean holds() {
                return "3".contentEquals(total.getText());
            }
        });
        ViewPager pages = (ViewPager) fragment.getView().findViewById(R.id.preview_pager);
        // The pager must have one page per PDF page.
        assertEquals(3, pages.getAdapter().getCount());

        ((PdfPagerAdapter) pages.getAdapter()).onDoubleTap(null);
        // The double tap above, given a null event, must have started the zoom screen.
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfZoomActivity.class.getName(), zoom.getComponent().getClassName());
        // The zoom screen is built from the intent the adapter started.
        PdfZoomActivity zoomed = Robolectric.buildActivity(PdfZoomActivity.class, zoom).setup().get();
        final ImageView image = (ImageView) zoomed.findViewById(R.id.image_zoom);
        // Waits until the zoom view has been given a drawable for the page.
        PreviewTestSupport.idleUntil(new PreviewTestSupport.Condition() {
            @Override
            public boolean holds() {
                return image.getDrawable() != null;
            }
        });
        assertNotNull(image.getDrawable());
    }
}
