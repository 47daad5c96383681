/*
 * Checks that a print intent of the browser's web content type, with two page images, resolves to
 * WebPreviewActivity. Its WebPreviewFragment must then show two pages in the pager and "2" as the
 * total page label.
 */
package com.hp.android.print.preview.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.preview.PreviewTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.hp.android.print.printer.discovery.p2p.ShadowWifiP2pPeers;

/**
 * A web page the browser cut into page images opens as its print preview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pPeers.class)
public class WebPreviewActivityTest {

    @Before
    public void setUp() {
        PreviewTestSupport.acceptDataUsage();
    }

    @Test
    public void theBrowsersPagesShowAsTheWebPreview() throws Exception {
        // The portrait variant of the web content type, where each image is one page.
        Intent print = PreviewTestSupport.printIntent("ePrintWebContent/portrait",
                PreviewTestSupport.image("web-1.png", 850, 1100),
                PreviewTestSupport.image("web-2.png", 850, 1100));
        // The manifest must route this type to the web preview.
        assertEquals(WebPreviewActivity.class.getName(), PreviewTestSupport.resolve(print));

        WebPreviewActivity activity = Robolectric.buildActivity(WebPreviewActivity.class, print).setup().get();
        // The condition is always true, so this waits only as long as idleUntil does before its
        // first check.
        PreviewTestSupport.idleUntil(new PreviewTestSupport.Condition() {
            @Override
            public boolean holds() {
                return true;
            }
        });

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(fragment instanceof WebPreviewFragment);
        ViewPager pages = (ViewPager) fragment.getView().findViewById(R.id.preview_pager);
        assertEquals(2, pages.getAdapter().getCount());
        // The total page label must agree with the pager's count.
        assertEquals("2", ((TextView) fragment.getView().findViewById(R.id.preview_doc_lbl_total_page)).getText().toString());
    }
}
