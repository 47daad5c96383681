/*
 * Checks where ShareProxyActivity sends what it receives. A shared JPEG and a two-file print
 * intent both go on to PhotoPreviewActivity, and shared text holding a web link opens
 * WebBrowserActivity on that link. Each test builds the proxy with the incoming intent and reads
 * the next activity it started through nextStarted, which idles until one appears.
 */
package com.hp.android.print.preview.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.android.print.preview.photo.PhotoPreviewActivity;
import com.hp.android.print.webbrowser.WebBrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.hp.android.print.printer.discovery.p2p.ShadowWifiP2pPeers;

import java.io.File;
import java.util.ArrayList;

/**
 * A photo another app shares is taken by the share proxy and passed on to its preview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pPeers.class)
public class ShareProxyActivityTest {

    @Before
    public void setUp() {
        PreviewTestSupport.acceptDataUsage();
        // Read access to external storage is granted up front, since the shared items are file
        // URIs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void aSharedPhotoGoesOnToThePhotoPreview() throws Exception {
        File photo = PreviewTestSupport.image("shared.jpg", 1200, 800);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // The share intent must resolve to the proxy through the manifest before the proxy is
        // built with it.
        assertEquals(ShareProxyActivity.class.getName(), PreviewTestSupport.resolve(share));

        final ShareProxyActivity proxy = Robolectric.buildActivity(ShareProxyActivity.class, share).setup().get();
        Intent forwarded = nextStarted(proxy);
        assertNotNull(forwarded);
        assertEquals(PhotoPreviewActivity.class.getName(), PreviewTestSupport.resolve(forwarded));
    }

    @Test
    public void twoPhotosSentTogetherGoOnToThePhotoPreview() throws Exception {
        Intent print = PreviewTestSupport.printIntent("image/jpeg",
                PreviewTestSupport.image("first.jpg", 1200, 800), PreviewTestSupport.image("second.jpg", 800, 1200));
        // Unlike the single share, this intent is addressed to the proxy explicitly rather than
        // resolved.
        print.setClass(RuntimeEnvironment.getApplication(), ShareProxyActivity.class);

        final ShareProxyActivity proxy = Robolectric.buildActivity(ShareProxyActivity.class, print).setup().get();
        Intent forwarded = nextStarted(proxy);
        assertEquals(PhotoPreviewActivity.class.getName(), PreviewTestSupport.resolve(forwarded));
        // The forwarded intent carries both file URIs as one list under this extra.
        ArrayList<Uri> files = forwarded.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
        assertEquals(2, files.size());
        // The proxy finishes once it has handed the files on.
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void sharedTextWithALinkToAPageOpensThePageInTheBrowser() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "Have a look at http://www.example.com/news/today");

        final ShareProxyActivity proxy = Robolectric.buildActivity(ShareProxyActivity.class, share).setup().get();
        Intent opened = nextStarted(proxy);
        assertEquals(WebBrowserActivity.class.getName(), opened.getComponent().getClassName());
        // Only the link, cut out of the surrounding text, reaches the browser under URI_KEY.
        assertEquals(Uri.parse("http://www.example.com/news/today"), opened.getParcelableExtra(WebBrowserActivity.URI_KEY));
    }

    /**
     * Polls through idleUntil until the proxy has started an activity, then returns that intent.
     * getNextStartedActivity takes the intent off the shadow's queue, so a second call would see
     * the next one.
     */
    private static Intent nextStarted(final ShareProxyActivity proxy) throws InterruptedException {
        // A one-element array lets the anonymous Condition hand its result out, because it can
        // only capture final locals.
        final Intent[] started = new Intent[1];
        PreviewTestSupport.idleUntil(new PreviewTestSupport.Condition() {
            @Override
            public boolean holds() {
                started[0] = shadowOf(proxy).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }
}
